/*
 * Drives the downloads screen and chapter storage through the running app under Robolectric. Each
 * test seeds state with the app's own helpers: queue rows in LocalState, archive imports and
 * installed cache bundles. It then launches MainActivity through Host, taps what the windows show,
 * and checks both the visible texts and what was persisted. Much of the work runs on background
 * executors and on the download queue's own thread. So after each step that posts work, settle()
 * drains the main looper and those executors in rounds; without it, assertions race the app.
 */
package me.zaza.reader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;
import javax.imageio.ImageIO;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

/** The downloads screen and the storage of downloaded chapters, run from the app's start. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "ru-w360dp-h640dp-xhdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class DownloadsJobsTest {
    /**
     * Prefix of every chapter URL the helpers build, so chapter n is WORK + "/vol1/" + n and its
     * queue key is "queue:" plus that URL.
     */
    static final String WORK = "https://a.zazaza.me/test_work";
    /**
     * The Robolectric application, so preference and file writes made here are seen by the
     * activity that the test starts later.
     */
    final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void downloadsScreenShowsTheQueueAndCancelsAChapter() throws Exception {
        // Rows are written straight into LocalState before launch, so the screen finds both on its
        // first load.
        queued(1);
        queued(2);
        MainActivity activity = downloads();
        // No source package is installed (the bundled seeds carry no valid signature), so the
        // screen holds both chapters paused with that reason.
        List<String> shown = Host.texts();
        assertTrue(shown.contains("Глава 1 · Тестовая работа"));
        assertTrue(shown.contains("Источник отключён"));
        // The counter line counts waiting, active, failed and paused rows; both seeded rows are
        // paused.
        assertTrue(shown.contains("Ожидают: 0 · Активны: 0 · Ошибки: 0 · Пауза: 2"));
        Host.tap("Детали");
        // The same label is tapped twice; tap searches the topmost window first, so the second tap
        // reaches the window showing it after the first tap.
        Host.tap("Отменить задание");
        Host.tap("Отменить задание");
        settle();
        // The cancelled row keeps its key in LocalState with state "cancelled" while it leaves the
        // visible list.
        assertEquals("cancelled", new LocalState(activity).get("queue:" + WORK + "/vol1/1").optString("state"));
        shown = Host.texts();
        assertFalse(shown.contains("Глава 1 · Тестовая работа"));
        assertTrue(shown.contains("Глава 2 · Тестовая работа"));
        assertTrue(shown.contains("Ожидают: 0 · Активны: 0 · Ошибки: 0 · Пауза: 1"));
    }

    @Test
    public void deletingASavedChapterRemovesItsFiles() throws Exception {
        // The screen later names this chapter by the archive name without ".cbz".
        JSONObject chapter = imported("Мой том.cbz");
        MainActivity activity = downloads();
        Host.tap("Скачанные");
        settle();
        assertTrue(Host.texts().contains("1 скачанная глава"));
        // Host finds this button by its content description, which find matches as well as shown
        // text.
        Host.tap("Удалить файл главы: Мой том");
        Host.tap("Удалить");
        settle();
        // Both the index record and the chapter folder must be gone, so no page files are left
        // behind.
        assertNull(activity.contentStore.find(chapter.getString("id")));
        assertFalse(activity.store.folder(chapter.getString("id")).exists());
        assertTrue(Host.texts().contains("0 скачанных глав"));
    }

    @Test
    public void readChaptersBeforeTheFinishedOneAreDeleted() throws Exception {
        List<JSONObject> chapters = new ArrayList<>();
        for (int number = 1; number <= 4; number++) chapters.add(cached(number));
        // Started directly rather than through downloads(), since only the stored chapters matter
        // here.
        MainActivity activity = (MainActivity) Host.start(Host.launcher());
        // The reader saves the last page of chapter 3 as read; the clean-up that the save
        // schedules keeps that chapter and the ones after it.
        JSONObject third = activity.contentStore.find(chapters.get(2).getString("id"));
        ReadingHistory.record(activity, third, 1, true, false);
        // The single-thread writer finishes this empty task only after the history write queued
        // before it.
        ReaderStateWrites.EXEC.submit(() -> {}).get(5, TimeUnit.SECONDS);
        // Advances the main looper's clock by 4 s so the delayed clean-up that the save posted
        // comes due.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        settle();
        List<String> left = new ArrayList<>();
        for (JSONObject saved : activity.contentStore.summaries()) left.add(saved.getString("url"));
        // The summaries' order is not part of the check, so the URLs are sorted before comparing.
        left.sort(null);
        assertEquals(List.of(WORK + "/vol1/3", WORK + "/vol1/4"), left);
    }

    @Test
    public void chosenFolderTakesPackedChaptersAndTheReportCountsThem() throws Exception {
        // The folder the picker will answer with; listFiles later shows what the app wrote there.
        File picked = new File(context.getCacheDir(), "picked");
        JSONObject chapter = imported("Мой том.cbz");
        MainActivity activity = downloads();
        Host.tap("Хранилище");
        Host.tap("Папка для новых глав");
        Host.tapItem("Выбрать папку телефона или SD-карты");
        // Host.pick answers with a tree URI only when the pending request is an open-document-tree
        // one.
        assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, shadowOf(activity).peekNextStartedActivityForResult().intent.getAction());
        Host.pick(activity, picked);
        settle();
        // The chosen tree is kept as the downloadTree preference in URI string form.
        assertEquals(TestDocumentsProvider.tree(picked).toString(),
                AppSettings.prefs(activity).getString("downloadTree", ""));
        assertTrue(Host.texts().contains("picked"));

        Host.tap("Упаковать скачанные главы");
        Host.tap("Упаковать");
        settle();
        // The report counts the one imported chapter as packed.
        assertEquals("Упаковано: 1", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        File[] works = picked.listFiles();
        assertEquals(1, works.length);
        // Packing writes one folder per work, and here that folder holds exactly one .cbz.
        assertEquals(1, works[0].listFiles((folder, name) -> name.endsWith(".cbz")).length);
        JSONObject storage = activity.store.find(chapter.getString("id")).getJSONObject("storage");
        // After packing, the chapter's storage record points at the archive instead of loose
        // pages.
        assertEquals("cbz", storage.getString("type"));

        // Closes the report dialog so the next lookup runs against the storage screen again.
        ShadowAlertDialog.getLatestAlertDialog().dismiss();
        Host.tap("Использование памяти и проверка файлов");
        settle();
        List<String> shown = Host.texts();
        // The shown list is the failure message, so a failed run prints what was on screen.
        assertTrue(shown.toString(), shown.contains("Мой том"));
    }

    @Test
    @Config(qualifiers = "ru-w900dp-h600dp-xhdpi")
    public void widePaneShowsMoreChaptersOnRequest() throws Exception {
        // 31 paused rows are more than the wide pane lists at first, and chapter 31 is expected
        // only after asking for more.
        for (int number = 1; number <= 31; number++) queued(number);
        downloads();
        Host.tap("Ещё 30 глав");
        assertTrue(Host.texts().stream().anyMatch(text -> text.startsWith("Глава 31 · Пауза")));
    }

    @Test
    public void cachedChapterLeavesNoPagesBehindWhenTheChosenFolderIsGone() throws Exception {
        File gone = new File(context.getCacheDir(), "gone");
        // The preference names a folder tree that is deleted on the next line.
        AppSettings.prefs(context).edit().putString("downloadTree", TestDocumentsProvider.tree(gone).toString()).commit();
        gone.delete();
        // Installing a cache bundle into the missing folder has to fail.
        assertThrows(Exception.class, () -> cached(1));
        // A failed install must leave no .cachepart file in the internal chapters folder.
        assertEquals(0, new File(context.getFilesDir(), "chapters").list((folder, name) -> name.endsWith(".cachepart")).length);
    }

    @Test
    public void textChapterWithAnEmptyTextFieldKeepsItsHtml() throws Exception {
        // A worker for source "text" on the text route returns an empty "text" field beside
        // non-empty HTML.
        ContentDownloadExecutors.install(new SourceDownloadWorker() {
            @Override public String sourceId() { return "text"; }
            @Override public ContentDownloadPlan.Route route() { return ContentDownloadPlan.Route.TEXT_SOURCE; }
            @Override public JSONObject fetch(Context c, ContentDownloadPlan plan, Cancellation cancellation, Progress progress) throws Exception {
                return new JSONObject().put("text", "").put("html", "<p>Текст главы</p>");
            }
        });
        try {
            JSONObject saved = ContentDownloadExecutors.execute(context, new ContentDownloadPlan(ContentDownloadPlan.Route.TEXT_SOURCE,
                    "text", "1", WORK + "/vol1/1", "Глава 1", WORK, "", "Тестовая работа", ContentKind.TEXT), null, null);
            // The empty text must not replace the HTML in the saved chapter.
            assertEquals("<p>Текст главы</p>", saved.getString("html"));
        } finally {
            // Removing the installed worker in finally keeps it from reaching other tests in the
            // same process.
            ContentDownloadExecutors.resetForTests();
        }
    }

    /** Starts the app as a launcher does and opens the Downloads tab. */
    static MainActivity downloads() throws Exception {
        MainActivity activity = (MainActivity) Host.start(Host.launcher());
        // Taps past the skip button shown at start before the tabs can be reached.
        Host.tap("Пропустить");
        Host.tap("Загрузки");
        settle();
        return activity;
    }

    /** Runs the main looper, the queue's state thread and the app's single-thread executors for eight rounds, enough for the posted work here. */
    static void settle() throws Exception {
        // Every one of these is single-threaded, so an empty task submitted to one finishes only
        // after all work queued before it.
        ExecutorService[] executors = {DownloadsUi.CLEAN, DownloadsUi.IO, StorageUi.EXEC,
                StorageManagementUi.EXEC, ChapterUpdatesUi.IO, ReaderStateWrites.EXEC, HubChapterAlerts.IO};
        // Finished work may post to the looper or to another executor, so draining repeats for
        // eight rounds.
        for (int round = 0; round < 8; round++) {
            // Each round moves the looper clock 200 ms, so delayed posts of up to 8 × 200 = 1600
            // ms come due.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
            // DownloadQueueIo::execute acts as an Executor here; waiting on the empty task drains
            // the queue's state thread the same way.
            CompletableFuture.runAsync(() -> {}, DownloadQueueIo::execute).get(5, TimeUnit.SECONDS);
            for (ExecutorService executor : executors) executor.submit(() -> {}).get(5, TimeUnit.SECONDS);
        }
        // Host.idle also starts and stops the services that the drained work asked for.
        Host.idle();
    }

    /** A queue row of chapter n of WORK, as DownloadService.enqueue writes it. */
    void queued(int number) throws Exception {
        JSONObject item = new JSONObject().put("url", WORK + "/vol1/" + number).put("title", "Глава " + number)
                .put("work", WORK).put("workTitle", "Тестовая работа");
        // Adding the chapter number gives each row a distinct, rising time: now+1, now+2 and so
        // on.
        JSONObject row = ContentDownloadSpec.fromItem(item).queueRecord(System.currentTimeMillis() + number)
                .put("downloadOrigin", "manual").put("state", "waiting").put("error", "");
        // queueKey equals the LocalState key the row is stored under.
        row.put("queueKey", "queue:" + row.getString("url"));
        new LocalState(context).put("queue:" + row.getString("url"), row);
    }

    /** Imports a CBZ of three pages as the storage screen's archive import does. */
    JSONObject imported(String name) throws Exception {
        File archive = new File(context.getCacheDir(), name);
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(archive))) {
            for (int page = 0; page < 3; page++) {
                zip.putNextEntry(new ZipEntry(String.format("%03d.png", page)));
                // Pages 000.png to 002.png are 20 wide and 30, 31 and 32 high, so no two pages are
                // the same image.
                ImageIO.write(new BufferedImage(20, 30 + page, BufferedImage.TYPE_INT_RGB), "png", zip);
            }
        }
        // The archive is read back through a file URI with the display name passed separately.
        return ArchiveImport.importUri(context, Uri.fromFile(archive), name);
    }

    /**
     * Chapter n of WORK as the content cache delivers it: a container made by
     * ChapterCacheBundle.create from another device's pages, installed by ChapterCacheBundle.install.
     */
    JSONObject cached(int number) throws Exception {
        // Each chapter has its own source folder, so bundles never share page files.
        File pages = new File(context.getCacheDir(), "uploaded-" + number);
        pages.mkdirs();
        JSONArray list = new JSONArray();
        for (int page = 0; page < 2; page++) {
            String name = String.format("%04d.img", page);
            // Width 20 + n differs per chapter; chapter 3's two pages are 23×30 and 23×31.
            ImageIO.write(new BufferedImage(20 + number, 30 + page, BufferedImage.TYPE_INT_RGB), "png", new File(pages, name));
            list.put(new JSONObject().put("name", name).put("mime", "image/png"));
        }
        File bundle = new File(context.getCacheDir(), number + ".gch");
        // The manifest lists 0000.img and 0001.img as image/png, matching the files in the pages
        // folder.
        ChapterCacheBundle.create(context, new JSONObject().put("pages", list), pages, bundle);
        return ChapterCacheBundle.install(context, new ChapterStore(context), new JSONObject()
                .put("url", WORK + "/vol1/" + number).put("title", "Глава " + number)
                .put("workTitle", "Тестовая работа"), bundle, null);
    }
}
