package me.zaza.reader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ClipData;
import android.content.Intent;
import android.net.Uri;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;
import javax.imageio.ImageIO;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * The hub's content cache and server backups against the stand-ins
 * stubs/cache.py and stubs/backups.py, signed in through the app. Each test signs in with its own
 * provider where the stand-in's lists would otherwise mix (the stand-in lives as long as the JVM).
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "ru")
public class HubCacheBackupJobsTest {
    static final String WORK = "https://a.zazaza.me/test_work";
    final Application app = RuntimeEnvironment.getApplication();
    final LocalState state = new LocalState(app);
    Activity activity;

    /**
     * A chapter that a download stored is shared into the content cache by the app's upload
     * job, which leaves the outbox only when the cache reports it stored. Installing a chapter from
     * the cache (DownloadService.tryCache, ChapterAutoJob) comes after the queue's check that the
     * source is enabled, which needs a verified source package, so that side does not run here.
     */
    @Test
    public void downloadedChapterIsUploadedToTheContentCache() throws Exception {
        signIn("telegram");
        JSONObject chapter = downloaded(WORK + "/vol1/1");
        ContentCacheClient.enqueueUpload(app, chapter);
        JobInfo scheduled = app.getSystemService(JobScheduler.class).getPendingJob(ContentCacheClient.JOB_ID);
        ContentCacheUploadJob job = Robolectric.setupService(ContentCacheUploadJob.class);
        assertTrue(job.onStartJob(Host.parameters(scheduled)));
        assertTrue(job.worker.awaitTermination(30, TimeUnit.SECONDS));
        assertTrue(shadowOf(job).getIsJobFinished());
        assertFalse(shadowOf(job).getIsRescheduleNeeded());
        assertFalse(ContentCacheClient.hasPending(app));
    }

    /** The daily schedule with server copies on runs BackupJob, which uploads a copy. */
    @Test
    public void scheduledBackupUploadsACopyToTheServer() throws Exception {
        library();
        signIn("google");
        backups();
        recoveryKey();
        Host.tap("Автоматически сохранять зашифрованную копию на HOSTKEY + Telegram");
        Host.tap("Расписание: выключено");
        Host.tapItem("Ежедневно");
        JobInfo scheduled = app.getSystemService(JobScheduler.class).getPendingJob(520);
        assertEquals(24 * 3600_000L, scheduled.getIntervalMillis());
        BackupJob job = Robolectric.setupService(BackupJob.class);
        assertTrue(job.onStartJob(Host.parameters(scheduled)));
        job.task.get(30, TimeUnit.SECONDS);
        Host.waitFor("Готово · Плановая резервная копия завершена и проверена");
        backups();
        waitForEnd(" · Telegram: сохранено в Telegram");
        waitForEnd(" · стандартная · HOSTKEY + Telegram");
    }

    /** A server copy made now is listed, restores the lost library, and is deleted. */
    @Test
    public void serverCopyIsListedRestoredAndDeleted() throws Exception {
        String url = library();
        signIn("telegram");
        backups();
        recoveryKey();
        serverCopy();
        backups();
        waitForEnd(" · стандартная · HOSTKEY + Telegram");

        state.remove("work:" + url);
        Host.tap("Восстановить эту копию");
        Host.waitFor("Восстановить серверную копию?");
        Host.tap("Восстановить");
        Host.waitFor("Готово · Добавлено записей: 1");
        assertTrue(state.get("work:" + url).optBoolean("libraryMember"));

        Host.tap("Удалить с HOSTKEY / из списка");
        Host.tap("Удалить");
        Host.waitFor("Готово · Копия удалена с HOSTKEY");
        backups();
        Host.waitFor("Серверных копий пока нет");
    }

    /**
     * The parts and manifest that the server sent to the user's Telegram restore the copy.
     * TelegramBackupImport.restore has no caller in the app; it is given the files as a picker
     * returns several.
     */
    @Test
    public void backupSplitIntoTelegramPartsIsRestored() throws Exception {
        String url = library();
        signIn("google");
        backups();
        recoveryKey();
        serverCopy();
        String id = BackupJob.prefs(app).getString("remoteLastId", "");
        File chat = new File("target/stubs-" + System.getProperty("https.proxyPort") + "/telegram",
                new SkazkaAccountStore(app).userId());
        File[] files = chat.listFiles((folder, name) -> name.startsWith(id + "."));
        assertTrue(Arrays.toString(files), files.length > 2);
        ClipData picked = ClipData.newRawUri("", Uri.fromFile(files[0]));
        for (int i = 1; i < files.length; i++) picked.addItem(new ClipData.Item(Uri.fromFile(files[i])));

        Intent result = new Intent();
        result.setClipData(picked);

        state.remove("work:" + url);
        assertEquals("Добавлено записей: 1", TelegramBackupImport.restore(activity, result, new BackupKeyStore(app).get()));
        assertTrue(state.get("work:" + url).optBoolean("libraryMember"));
    }

    /** The result banner is process-wide state; cleared so it does not take room on later tests' screens. */
    @After
    public void dismissResult() {
        BackupOperation.dismiss();
    }

    void signIn(String provider) throws Exception {
        activity = HubSignIn.signIn(provider);
    }

    /** A work in the library, as the library stores it. */
    String library() throws Exception {
        String url = "https://a.zazaza.me/naruto";
        state.catalog(new JSONObject().put("url", url).put("title", "Naruto").put("chapters", new JSONArray()));
        state.member(url);
        return url;
    }

    /** Opens the backups screen (again, so its server list is read anew). */
    void backups() {
        Host.tap("Меню");
        Host.tapItem("Резервные копии");
    }

    void recoveryKey() throws Exception {
        Host.tap("Создать Recovery Key");
        Host.waitFor("Новый Recovery Key");
        Host.tap("Закрыть");
    }

    void serverCopy() throws Exception {
        Host.tap("Создать стандартную серверную копию сейчас");
        Host.waitFor("Готово · Зашифрованная копия сохранена на HOSTKEY; Telegram получит независимую копию автоматически");
    }

    /** Runs the main looper until a shown text ends with suffix (the start holds a date). */
    static void waitForEnd(String suffix) throws InterruptedException {
        Host.until("no view ends with " + suffix, () -> Host.texts().stream().anyMatch(text -> text.endsWith(suffix)));
    }

    /** Chapter url with two pages, as ChapterStore.download stores it. */
    JSONObject downloaded(String url) throws Exception {
        String id = ChapterStore.id(url);
        File folder = new ChapterStore(app).folder(id);
        folder.mkdirs();
        JSONArray pages = new JSONArray();
        for (int page = 0; page < 2; page++) {
            String name = String.format("%04d.img", page);
            ImageIO.write(new BufferedImage(20, 30, BufferedImage.TYPE_INT_RGB), "png", new File(folder, name));
            pages.put(new JSONObject().put("name", name).put("width", 20).put("height", 30).put("mime", "image/png"));
        }
        JSONObject chapter = new JSONObject().put("id", id).put("url", url).put("title", "Глава 1")
                .put("contentKind", "IMAGE").put("pages", pages).put("workTitle", "Тестовая работа")
                .put("work", WORK).put("sourceId", "zazaza").put("savedAt", System.currentTimeMillis());
        Files.write(new File(folder, "chapter.json").toPath(), chapter.toString().getBytes(StandardCharsets.UTF_8));
        return chapter;
    }
}
