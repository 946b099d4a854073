/*
 * Runs HubUpdateFeed.parse on one feed entry built by feed() for this app's package and checks the
 * selection it returns: channel, access, version, binding evidence and English notes. It also
 * checks that the entry's "allowed" flag can revoke access, that an entry naming another package
 * is refused, and how assignedChannel maps raw channel values.
 */
package me.zaza.reader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import com.talnotia.skazka.update.android.UpdateAdapter;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The channel and access a feed entry gives this app. */
@RunWith(RobolectricTestRunner.class)
public class UpdateFeedChannelTest {
    private static JSONObject feed() throws Exception {
        return new JSONObject().put("schema", 1).put("packageName", "me.zaza.reader").put("versionCode", 42)
                .put("versionName", "2.0").put("minSdk", 33).put("size", 1024).put("sha256", "b".repeat(64))
                .put("apkUrl", "https://github.com/example-owner/example-releases/releases/download/v2.0/app.apk")
                .put("channel", "preview").put("notes", "## RU\nНовое\n## EN\nNew");
    }

    @Test
    public void legacyPackageIsAlwaysStableAndAFeedCanRevokeIt() throws Exception {
        // With an empty third argument, the binding id checked below is empty as well.
        UpdateAdapter.Selection selection = HubUpdateFeed.parse(feed().toString(), "me.zaza.reader", "", 1_000L);
        // Only the managed package follows the feed's channel and node.
        assertEquals("stable", selection.channel());
        // The entry has no "allowed" key, and access is still ALLOWED.
        assertEquals(UpdateAdapter.Access.ALLOWED, selection.access());
        assertEquals(42, selection.identity().versionCode());
        assertEquals("", selection.evidence().bindingId());
        // The notes hold a "## RU" and a "## EN" part, and en() returns only the text under the
        // second heading.
        assertEquals("New", selection.notes().en());
        // Adding "allowed": false is enough to turn the same entry into REVOKED.
        assertEquals(UpdateAdapter.Access.REVOKED, HubUpdateFeed.parse(feed().put("allowed", false).toString(),
                "me.zaza.reader", "", 1_000L).access());
        // A packageName other than the one asked for fails the parse instead of giving a
        // selection.
        assertThrows(Exception.class, () -> HubUpdateFeed.parse(feed().put("packageName", "other.app").toString(),
                "me.zaza.reader", "", 1_000L));

        assertEquals("preview", HubUpdateFeed.assignedChannel("preview"));
        // A value outside the known channels, whether an unknown string or a number, becomes
        // "unknown".
        assertEquals("unknown", HubUpdateFeed.assignedChannel("beta"));
        assertEquals("unknown", HubUpdateFeed.assignedChannel(5));
    }
}
