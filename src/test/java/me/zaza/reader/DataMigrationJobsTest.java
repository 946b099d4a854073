package me.zaza.reader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import java.nio.file.Files;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The first start after an upgrade moves data an older version stored into the current form. */
@RunWith(RobolectricTestRunner.class)
public class DataMigrationJobsTest {
    @Test
    public void firstStartMigratesOldWorksAndThemeAfterBackingThemUp() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // What an older version left: a library work without the work model, and the theme kept
        // among the app settings.
        LocalState state = new LocalState(app);
        String url = "https://a.zazaza.me/naruto";
        state.catalog(new JSONObject().put("url", url).put("title", "Naruto").put("chapters", new JSONArray()));
        state.member(url);
        AppSettings.prefs(app).edit().putString("themeMode", "dark").commit();
        assertFalse(state.get("work:" + url).has("internalWorkId"));

        Host.start(Host.launcher());
        // The library's cold load runs the migrations on its own worker thread.
        Host.until("no migration", () -> AppSettings.prefs(app).getBoolean(HubLibraryMigration.PREF, false));

        JSONObject work = state.get("work:" + url);
        assertTrue(work.getBoolean("libraryMember"));
        assertEquals(work.getString("internalWorkId"), work.getJSONObject("workModel").getString("id"));
        assertEquals(1, state.get(HubLibraryMigration.MARKER).getInt("works"));
        // The backup written first holds the work as it was before.
        List<String> backup = Files.readAllLines(HubLibraryMigration.backupPath(app).toPath());
        JSONObject before = new JSONObject(backup.get(1));
        assertEquals("work:" + url, before.getString("key"));
        assertFalse(before.getJSONObject("value").has("internalWorkId"));
        assertEquals("dark", new HubAppearanceStore(app).appearance().getString("themeMode"));
    }
}
