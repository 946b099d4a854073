/*
 * Robolectric tests that drive MainActivity from the launcher through Host taps, under a Russian
 * locale on a 360×640 dp screen. The first test records chapter news directly through
 * ChapterUpdates and then checks what the "Новое" tab shows. The second test sets notification
 * choices through the UI and reads them back from AppSettings preferences. Both tests lean on
 * DownloadsJobsTest for the shared work URL, an imported archive and settling background work.
 */
package me.zaza.reader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/** The "New" tab and the notification settings, run from the app's start. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "ru-w360dp-h640dp-xhdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class NewChaptersJobsTest {
    /**
     * Robolectric's application context, passed to every store that the tests write or read
     * directly.
     */
    final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void newTabLoadsAndWithholdsNewsOfUninstalledSources() throws Exception {
        String work = DownloadsJobsTest.WORK;
        JSONObject old = new JSONObject().put("url", work).put("title", "Тестовая работа")
                .put("chapters", new JSONArray().put(chapter(1)));
        // The new copy is rebuilt from old's JSON string, so it is a separate object; it lists
        // chapters 1 to 3 against old's chapter 1, and the two added chapters give the two
        // chapter-news: entries asserted next.
        ChapterUpdates.record(context, old, new JSONObject(old.toString())
                .put("chapters", new JSONArray().put(chapter(1)).put(chapter(2)).put(chapter(3))));
        assertEquals(2, new LocalState(context).all("chapter-news:").size());
        // The activity starts from the launcher intent as a user's would, and the intro is skipped
        // before the tab is picked.
        MainActivity activity = (MainActivity) Host.start(Host.launcher());
        Host.focus(activity);
        Host.tap("Пропустить");
        Host.tap("Новое");
        // Texts are read only after DownloadsJobsTest.settle returns, so a list that is still
        // loading is not taken as the result.
        DownloadsJobsTest.settle();
        // The list is loaded; the news of a source whose package is not installed (the bundled
        // seeds carry no valid signature) is not shown, so the empty state is.
        List<String> shown = Host.texts();
        assertFalse(shown.contains("Загружаем данные…"));
        assertTrue(shown.contains("Новых глав пока нет"));
        assertFalse(shown.contains("Тестовая работа"));
    }

    @Test
    public void notificationChoicesAreSavedGloballyAndPerWork() throws Exception {
        // Imports an archive titled Мой том so that a work exists whose card the second half can
        // long-press; the Downloads tab that is then open holds the actions menu.
        new DownloadsJobsTest().imported("Мой том.cbz");
        MainActivity activity = DownloadsJobsTest.downloads();
        Host.tap("Действия загрузок");
        Host.tap("Уведомления");
        SharedPreferences prefs = AppSettings.prefs(context);
        // One tap turns the new-chapters switch off; the read uses true as its default, so false
        // can only come from a stored value.
        Host.tap("Новые главы");
        assertFalse(prefs.getBoolean("notifyNewChapters", true));
        Host.tap("Тихие часы");
        Host.tap("В выбранное время уведомления появляются без звука.");
        Host.tap("Готово");
        assertTrue(prefs.getBoolean("quietHours", false));
        // Turning quiet hours on stores a 23:00 to 07:00 window as minutes from midnight: 23 * 60
        // = 1380 and 7 * 60 = 420; the 0 defaults mean both values were written.
        assertEquals(23 * 60, prefs.getInt("quietStart", 0));
        assertEquals(7 * 60, prefs.getInt("quietEnd", 0));

        // The work card's long-pressed menu mutes one work.
        Host.back();
        Host.tap("Библиотека");
        Host.tap("Мой том");
        Host.hold("Действия с произведением");
        Host.tap("Уведомления произведения");
        Host.tapItem("Без уведомлений");
        // Muted works are kept as a JSON array string; the "[]" default would fail the size check
        // below if nothing was written.
        String muted = prefs.getString("notificationMutedWorks", "[]");
        // Exactly one work is muted, and its key starts with ArchiveImport.PREFIX, the prefix of
        // the imported archive's work.
        assertTrue(muted, HubChapterAlerts.strings(muted).size() == 1
                && HubChapterAlerts.strings(muted).iterator().next().startsWith(ArchiveImport.PREFIX));
    }

    /**
     * URLs follow WORK/vol1/n, so chapters differ only by number and each one gives a distinct
     * entry.
     */
    static JSONObject chapter(int number) throws Exception {
        return new JSONObject().put("url", DownloadsJobsTest.WORK + "/vol1/" + number).put("title", "Глава " + number);
    }
}
