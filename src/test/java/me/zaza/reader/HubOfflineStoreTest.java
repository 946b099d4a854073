package me.zaza.reader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Offline pages and queues kept per owner survive on disk until that owner's data is cleared. */
@RunWith(RobolectricTestRunner.class)
public class HubOfflineStoreTest {
    @Test
    public void bucketsKeepTheNewestEntriesPerOwnerUntilCleared() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        String owner = "https://hub.example\n42", other = "https://hub.example\n7";
        // Signed out there is no owner.
        assertEquals("", HubOfflineStore.owner(context));

        HubOfflineStore.put(context, owner, "pages", "a", new JSONObject().put("n", 1), 2);
        Thread.sleep(2);
        HubOfflineStore.put(context, owner, "pages", "b", new JSONObject().put("n", 2), 2);
        Thread.sleep(2);
        HubOfflineStore.put(context, owner, "pages", "c", new JSONObject().put("n", 3), 2);
        // The oldest entry went over the limit of two.
        assertNull(HubOfflineStore.get(context, owner, "pages", "a"));
        JSONObject c = HubOfflineStore.get(context, owner, "pages", "c");
        assertEquals(3, c.getInt("n"));
        assertTrue(c.getLong("offlineSavedAt") > 0);
        // The raw document holds the same entries under "value", as outbox code reads it.
        JSONObject raw = HubOfflineStore.read(context, owner, "pages");
        assertEquals(2, raw.getJSONObject("b").getJSONObject("value").getInt("n"));
        HubOfflineStore.remove(context, owner, "pages", "b");
        assertFalse(HubOfflineStore.read(context, owner, "pages").has("b"));

        HubOfflineStore.write(context, owner, "outbox", new JSONObject().put("items", 1));
        HubOfflineStore.write(context, other, "outbox", new JSONObject().put("items", 2));
        assertEquals(1, HubOfflineStore.read(context, owner, "outbox").getInt("items"));
        HubOfflineStore.clearPrivateCache(context, owner);
        assertEquals(0, HubOfflineStore.read(context, owner, "outbox").length());
        assertNull(HubOfflineStore.get(context, owner, "pages", "c"));
        assertEquals(2, HubOfflineStore.read(context, other, "outbox").getInt("items"));

        // Query keys separate their parts, so shifted text never collides.
        assertNotEquals(HubOfflineStore.queryKey("ab", "c", "", "", owner),
                HubOfflineStore.queryKey("a", "bc", "", "", owner));
    }
}
