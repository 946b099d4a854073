package me.zaza.reader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.os.Looper;

import java.time.Duration;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * Cloud sync between two app instances of one account (stubs/account.py). Robolectric gives every
 * test method a fresh application with empty storage (its own data directory, preferences and
 * databases) while the stand-in server lives for the whole class: so each "a" method is the first
 * instance, and the "b" method after it (methods run in name order) a fresh install of the app
 * signed in to the same account. A "b" method needs its "a" method to have run before it.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "ru")
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class HubCloudSyncJobsTest {
    static final String WORK = "https://a.zazaza.me/naruto";

    /** Signs in to the telegram account, turns on exchange between devices and waits for a finished exchange. */
    static Activity syncedInstance() throws Exception {
        Stubs.start();
        Activity activity = HubSignIn.signIn(Host.start(Host.launcher()), "telegram");
        Host.waitFor("Включить обмен между устройствами");
        Host.tap("Включить обмен между устройствами");
        long end = System.currentTimeMillis() + 10_000;
        while (!Host.texts().contains("Обмен завершён\nОжидают отправки: 0")) {
            if (System.currentTimeMillis() > end) throw new AssertionError(Host.texts().toString());
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        }
        return activity;
    }

    /** J57, first instance: a library work and the reading position in its second chapter go to the account. */
    @Test
    public void j57a_firstInstanceSendsLibraryAndReading() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        LocalState db = new LocalState(context);
        JSONArray chapters = new JSONArray();
        for (int i = 1; i <= 3; i++) chapters.put(new JSONObject().put("url", WORK + "/vol1/" + i).put("title", "Глава " + i));
        db.catalog(new JSONObject().put("url", WORK).put("title", "Naruto").put("chapters", chapters));
        db.member(WORK);
        ReadingHistory.record(context, new JSONObject().put("id", "naruto-2").put("url", WORK + "/vol1/2")
                .put("work", WORK).put("title", "Глава 2"), ContentProgress.image("naruto-2", 7, 20, false), false);
        syncedInstance();
    }

    /** J57, fresh instance signed in to the same account: the work is back in the library with its reading position. */
    @Test
    public void j57b_freshInstanceGetsLibraryAndReadingBack() throws Exception {
        Activity activity = syncedInstance();
        LocalState db = new LocalState(activity);
        assertTrue(db.get("work:" + WORK).optBoolean("libraryMember"));
        assertEquals("Naruto", db.get("work:" + WORK).optString("title"));
        JSONObject position = db.get("cloud:position:" + WORK);
        assertEquals(7, position.optInt("page"));
        activity.onBackPressed();
        activity.onBackPressed();
        Host.waitFor("Naruto");
    }
}
