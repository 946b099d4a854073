package me.zaza.reader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.job.JobScheduler;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;
import javax.imageio.ImageIO;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

/** The library jobs run from the launcher: launch and restore, notification taps, home, filters,
 *  bulk edits, reading history and continue reading. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "ru-w360dp-h640dp-xhdpi")
public class LibraryJobsTest {
    static final String NARUTO = "https://a.zazaza.me/naruto", BLEACH = "https://a.zazaza.me/bleach";
    ActivityController<MainActivity> controller;
    MainActivity a;
    LocalState db;

    /** Two library works from the catalog; Naruto has its first two chapters saved as text. */
    @Before
    public void seed() throws Exception {
        Context c = RuntimeEnvironment.getApplication();
        db = new LocalState(c);
        for (String url : new String[]{NARUTO, BLEACH}) {
            JSONArray chapters = new JSONArray();
            for (int i = 1; i <= 3; i++) chapters.put(new JSONObject().put("url", url + "/vol1/" + i).put("title", "Chapter " + i));
            db.catalog(new JSONObject().put("url", url).put("title", url.equals(NARUTO) ? "Naruto" : "Bleach").put("chapters", chapters));
            db.member(url);
        }
        ContentStore store = new ContentStore(c);
        for (int i = 1; i <= 2; i++) {
            StringBuilder text = new StringBuilder();
            for (int p = 1; p <= 40; p++) text.append("Paragraph ").append(p).append(" of chapter ").append(i).append(".\n\n");
            store.saveText(new JSONObject().put("url", NARUTO + "/vol1/" + i).put("title", "Chapter " + i).put("work", NARUTO)
                    .put("workTitle", "Naruto").put("contentKind", "TEXT").put("text", text.toString()));
        }
    }

    /** Starts MainActivity with the launcher alias's intent and skips the intro. */
    void launch() {
        controller = Robolectric.buildActivity(MainActivity.class, Host.launcher()).setup();
        shown();
        if (shows("Пропустить")) Host.tap("Пропустить");
    }

    void shown() {
        a = controller.get();
        Host.focus(a);
    }

    /** Sends a notification's tap intent to the running activity (singleTask: onNewIntent). */
    void tapNotification(String action) throws Exception {
        HubNotifications.action(a, NARUTO, action).send();
        Intent sent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        controller.newIntent(sent);
        shown();
    }

    /** Runs the main looper until a shown text contains part, as Host.until does. */
    static void until(String part) throws InterruptedException {
        Host.until("no text shows " + part, () -> Host.texts().stream().anyMatch(text -> text.contains(part)));
    }

    static boolean shows(String text) {
        return Host.texts().contains(text);
    }

    /** Opens Naruto's second chapter from the library through its work card. */
    void openSecondChapter() throws InterruptedException {
        until("Naruto");
        Host.tap("Naruto");
        until("Главы");
        Host.tap("Главы");
        until("Глава 2");
        Host.tap("Глава 2");
        until("Paragraph 1 of chapter 2");
    }

    /** The first text field on the screen, such as the library search. */
    static EditText field(View view) {
        if (view instanceof EditText) return (EditText) view;
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                EditText found = field(group.getChildAt(i));
                if (found != null) return found;
            }
        }
        return null;
    }

    /** Presses back until the library home shows. */
    void backHome() throws InterruptedException {
        for (int i = 0; i < 4 && !shows("Моя библиотека"); i++) {
            a.onBackPressed();
            Host.idle();
        }
        until("Моя библиотека");
    }

    static String readerProgress() {
        for (String text : Host.texts()) if (text.startsWith("Прочитано: ")) return text;
        return "";
    }

    @Test
    public void launchRestoresTheOpenChapterOrTabAndRegistersBackgroundJobs() throws Exception {
        launch();
        until("Naruto");
        assertNotNull(a.getSystemService(JobScheduler.class).getPendingJob(HubPersonalJob.JOB));
        openSecondChapter();
        controller.recreate();
        shown();
        until("Paragraph 1 of chapter 2");
        assertTrue(shows("Глава 2"));
        // Back from the restored reader returns to the work card it was opened from.
        a.onBackPressed();
        until("Произведение");
        assertTrue(shows("Naruto"));

        backHome();
        Host.tap("Загрузки");
        until("Очередь");
        controller.recreate();
        shown();
        until("Очередь");
        assertEquals(MainActivity.NAV_DOWNLOADS, a.selectedNavigation);
    }

    @Test
    public void notificationTapsAndReturnsOpenTheirScreenOnce() throws Exception {
        launch();
        until("Naruto");
        tapNotification("details");
        until("Произведение");
        assertTrue(shows("Naruto"));
        // The bundled source package does not verify here, so the source is off: reading from a
        // notification is refused with a notice and the work's details open instead.
        backHome();
        tapNotification("read");
        until("Произведение");
        assertEquals("Источник отключён", ShadowToast.getTextOfLatestToast());

        Intent backups = new Intent(a, MainActivity.class).putExtra("openBackups", true);
        controller.newIntent(backups);
        shown();
        until("Резервные копии");
        // The extras were consumed: the same intent delivered again opens nothing.
        backHome();
        controller.newIntent(backups);
        shown();
        assertFalse(shows("Резервные копии"));
        // A sign-in return for an identity that is no longer current is dropped.
        controller.newIntent(new Intent(a, MainActivity.class).putExtra(MainActivity.EXTRA_OPEN_SKAZKA_ACCOUNT, true)
                .putExtra(MainActivity.EXTRA_SKAZKA_AUTH_IDENTITY, "stale"));
        shown();
        assertTrue(shows("Моя библиотека"));
    }

    @Test
    public void libraryHomeListsWorksWithBadgesAndSearches() throws Exception {
        launch();
        until("Naruto");
        List<String> home = Host.texts();
        assertTrue(home.containsAll(List.of("Bleach", "Есть непрочитанные главы", "Скачано: 2 главы", "Нет незавершённого чтения")));
        Host.type("ble");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        assertTrue(shows("Bleach"));
        assertFalse(shows("Naruto"));
        field(a.content).setText("");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        Host.tap("Действия библиотеки");
        assertTrue(Host.texts().containsAll(List.of("Выбрать произведения", "Списки и категории", "Добавить по ссылке", "Импорт CBZ или ZIP")));
    }

    @Test
    public void aColdLaunchShowsTheCachedShelfWhileTheFreshIndexWaits() throws Exception {
        launch();
        until("Naruto");
        assertTrue(HubStartupCache.file(a).isFile());
        controller.pause().stop().destroy();
        // Held on the main thread, so the worker's library migration and the fresh index after it wait.
        synchronized (LocalState.LOCK) {
            launch();
            until("Bleach");
        }
        // The fresh index lands once the lock is released, so its worker does not outlive the test.
        Host.until("no fresh index", () -> a.library.indexedRevision >= 0);
    }

    @Test
    public void filtersAndRulesNarrowTheLibraryAndAreSaved() throws Exception {
        launch();
        until("Naruto");
        Host.tap("Скачанные");
        until("Naruto");
        assertFalse(shows("Bleach"));
        assertEquals("offline", HubLibraryRuleStore.load(a).optString("preset"));
        Host.tap("Все");
        until("Bleach");
        assertEquals(0, HubLibraryRuleStore.load(a).length());

        Host.tap("Фильтры");
        until("Фильтры библиотеки");
        Host.tap("Скачанные");
        Host.tap("Применить");
        until("Naruto");
        assertFalse(shows("Bleach"));
        assertEquals(1, a.getPreferences(0).getInt("libraryDownloadFilter", 0));
        Host.tap("Фильтры");
        Host.tap("Сбросить");
        Host.tap("Применить");
        until("Bleach");
        assertTrue(shows("Naruto"));
    }

    @Test
    public void aStoredSortPastTheLastShowsTheLastSortInTheFilters() throws Exception {
        // The activity's own preferences under the launcher alias; the constructor clamps the value.
        RuntimeEnvironment.getApplication().getSharedPreferences("HubLauncher", 0).edit().putInt("librarySort", 9).apply();
        launch();
        until("Naruto");
        Host.tap("Фильтры");
        until("Фильтры библиотеки");
        Host.tap("Дополнительные условия");
        until("Сортировка: Непрочитанные");
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void selectedWorksAreEditedTogetherAndTheEditCanBeUndone() throws Exception {
        // A one-page CBZ imported as the storage screen's archive import does.
        File cbz = new File(RuntimeEnvironment.getApplication().getCacheDir(), "Vol 1.cbz");
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(cbz))) {
            zip.putNextEntry(new ZipEntry("p1.png"));
            ImageIO.write(new BufferedImage(20, 30, BufferedImage.TYPE_INT_RGB), "png", zip);
        }
        ArchiveImport.importUri(RuntimeEnvironment.getApplication(), Uri.fromFile(cbz), "Vol 1.cbz");
        launch();
        until("Naruto");
        Host.tap("Действия библиотеки");
        Host.tap("Выбрать произведения");
        Host.tap("Naruto");
        Host.tap("Bleach");
        assertTrue(shows("Выбрано: 2"));
        Host.tap("Другие действия");
        Host.tap("Отметить прочитанным");
        until("Отменить");
        assertEquals("Прочитано", db.get("work:" + NARUTO).optString("category"));
        assertEquals(BLEACH + "/vol1/3", db.get("work:" + BLEACH).optString("readThrough"));
        assertTrue(shows("Все главы прочитаны"));
        Host.tap("Отменить");
        until("Есть непрочитанные главы");
        assertFalse(db.get("work:" + NARUTO).has("category"));
        assertFalse(db.get("work:" + BLEACH).has("readThrough"));

        Host.tap("Действия библиотеки");
        Host.tap("Выбрать произведения");
        Host.tap("Bleach");
        Host.tap("Другие действия");
        Host.tap("Убрать из библиотеки");
        Host.tap("Убрать");
        until("Удалено из библиотеки");
        assertFalse(shows("Bleach"));
        assertFalse(db.get("work:" + BLEACH).optBoolean("libraryMember"));

        // An imported work marked read counts its one chapter read.
        Host.tap("Действия библиотеки");
        Host.tap("Выбрать произведения");
        Host.tap("Vol 1");
        Host.tap("Другие действия");
        Host.tap("Отметить прочитанным");
        until("Отменить");
        Host.tap("Vol 1");
        until("Прочитано 1 из 1 глав");
    }

    @Test
    public void historyListsTheLatestReadingAndReopensItAtItsPosition() throws Exception {
        JSONObject second = null;
        for (JSONObject item : new ContentStore(RuntimeEnvironment.getApplication()).summaries())
            if (item.optString("url").equals(NARUTO + "/vol1/2")) second = item;
        // The record the reader writes when it leaves the chapter halfway.
        ReadingHistory.record(RuntimeEnvironment.getApplication(), second,
                ContentProgress.text(second.getString("id"), 554, 1109, false), false);
        launch();
        until("Naruto");
        Host.tap("История");
        until("Глава 2 · текст · 50 %");
        Host.tap("Naruto");
        until("Paragraph 1 of chapter 2");
        assertEquals("Прочитано: 50%", readerProgress());
    }

    @Test
    public void continueReadingReopensTheLastChapterWhereReadingStopped() throws Exception {
        launch();
        openSecondChapter();
        // The reader is moved to the middle of the chapter, as reading there would.
        a.readerSurface.restore(new ReaderState(ContentProgress.text(a.activeChapter.optString("id"), 554, 1109, false), null), false);
        Host.idle();
        a.onBackPressed();
        a.onBackPressed();
        a.onBackPressed();
        until("текст · 50 %");
        Host.tap("Продолжить");
        until("Paragraph 1 of chapter 2");
        assertTrue(shows("Глава 2"));
        assertEquals("Прочитано: 50%", readerProgress());
    }
}
