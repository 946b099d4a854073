package me.zaza.reader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.widget.EditText;

import java.awt.image.BufferedImage;
import java.io.File;
import java.time.Duration;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import javax.imageio.ImageIO;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;

/**
 * Cloud sync between two app instances of one account (stubs/account.py). Robolectric gives every
 * test method a fresh application with empty storage (its own data directory, preferences and
 * databases) while the stand-in server lives for the whole class: so each "first" method is the first
 * instance, and the "fresh" method after it (methods run in name order) a fresh install of the app
 * signed in to the same account. A "fresh" method needs its "first" method to have run before it.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "ru")
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class HubCloudSyncJobsTest {
    static final String WORK = "https://a.zazaza.me/naruto";

    /** Signs in to the telegram account, turns on exchange between devices and waits for a finished exchange. */
    static Activity syncedInstance() throws Exception {
        Activity activity = HubSignIn.signIn("telegram");
        Host.waitFor("Включить обмен между устройствами");
        Host.tap("Включить обмен между устройствами");
        until(() -> Host.texts().contains("Обмен завершён\nОжидают отправки: 0"));
        return activity;
    }

    /** Adds a work with three chapters to the local library, as adding it from the catalog does. */
    static void libraryWork(Context context, String url, String title) throws Exception {
        JSONArray chapters = new JSONArray();
        for (int i = 1; i <= 3; i++) chapters.put(new JSONObject().put("url", url + "/vol1/" + i).put("title", "Глава " + i));
        LocalState db = new LocalState(context);
        db.catalog(new JSONObject().put("url", url).put("title", title).put("chapters", chapters));
        db.member(url);
    }

    /** The first shown text that starts with prefix, waiting for it as Host.waitFor does. */
    static String shownStartingWith(String prefix) throws Exception {
        Host.until("no text starts with " + prefix, () -> Host.texts().stream().anyMatch(text -> text.startsWith(prefix)));
        return Host.texts().stream().filter(text -> text.startsWith(prefix)).findFirst().get();
    }

    /**
     * Moves the main looper's clock 200 ms per 20 ms until the condition holds, for at most 10 s of
     * work on the app's threads (Host.until runs the looper without moving its clock).
     */
    static void until(java.util.function.BooleanSupplier condition) throws Exception {
        long end = System.currentTimeMillis() + 10_000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError(Host.texts().toString());
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        }
    }

    static final String PIECE = "https://a.zazaza.me/one_piece";

    /** First instance: the shared offline library is turned on and a chapter is queued for download. */
    @Test
    public void downloads_firstInstanceSharesItsOfflinePolicyAndQueue() throws Exception {
        libraryWork(RuntimeEnvironment.getApplication(), PIECE, "One Piece");
        Activity activity = syncedInstance();
        activity.onBackPressed();
        Host.tap("Аккаунт Skazka");
        Host.waitFor("Общая офлайн-библиотека");
        Host.tap("Общая офлайн-библиотека");
        Host.tap("Включить общую офлайн-библиотеку");
        Host.tap("Сохранить");
        // The chapter's download button hands it to the download queue, which refuses it here: zazaza
        // has no source package (SourcePackageManager.available), so the queue's own call of
        // publish, made after it stores the row, is made for it.
        JSONArray chapter = new JSONArray().put(new JSONObject().put("url", PIECE + "/vol1/3")
                .put("title", "Глава 3").put("work", PIECE).put("workTitle", "One Piece"));
        DownloadService.enqueue(activity, chapter);
        LocalState db = new LocalState(activity);
        assertEquals(0, db.count("queue:"));
        SharedOfflineLibrary.publish(activity, chapter);
        String user = new SkazkaAccountStore(activity).userId();
        until(() -> db.count(SharedOfflineLibrary.prefix(user) + "downloads:") == 1
                && db.count(SkazkaCloudSync.pendingPrefix(user)) == 0);
    }

    /** Fresh instance of the same account: the shared policy and the chapter's download command arrive. */
    @Test
    public void downloads_freshInstanceGetsThePolicyAndTheQueuedChapter() throws Exception {
        Activity activity = syncedInstance();
        String user = new SkazkaAccountStore(activity).userId();
        LocalState db = new LocalState(activity);
        until(() -> db.count(SharedOfflineLibrary.prefix(user) + "downloads:") == 1);
        assertTrue(SharedOfflineLibrary.policy(activity).optBoolean("enabled"));
        JSONObject command = db.all(SharedOfflineLibrary.prefix(user) + "downloads:").get(0);
        assertEquals(PIECE + "/vol1/3", command.getJSONArray("chapters").getJSONObject(0).getString("url"));
        // This instance takes the command up (it participates) and stops where it needs zazaza's
        // source package (SourceConnections.urlEnabled): nothing is queued and the command stays
        // unapplied, to be queued once the package is there.
        SharedOfflineLibrary.EXEC.submit(() -> {}).get();
        assertTrue(SharedOfflineLibrary.participating(activity));
        assertEquals(0, db.count("queue:"));
        assertEquals(0, db.count("offline-applied:"));
    }

    /** The sync change history lists what the account's exchange recorded, with its fields. */
    @Test
    public void exchange_syncHistoryShowsTheRecordedChanges() throws Exception {
        libraryWork(RuntimeEnvironment.getApplication(), "https://a.zazaza.me/bleach", "Bleach");
        syncedInstance();
        Host.tap("История изменений синхронизации");
        Host.tap(shownStartingWith("Начальное состояние · Bleach\n"));
        assertTrue(Host.texts().toString(), shownStartingWith("Состояние на момент включения журнала").contains("Название: Bleach"));
    }

    /** First instance: a library work and the reading position in its second chapter go to the account. */
    @Test
    public void library_firstInstanceSendsLibraryAndReading() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        libraryWork(context, WORK, "Naruto");
        ReadingHistory.record(context, new JSONObject().put("id", "naruto-2").put("url", WORK + "/vol1/2")
                .put("work", WORK).put("title", "Глава 2"), ContentProgress.image("naruto-2", 7, 20, false), false);
        syncedInstance();
    }

    /** Fresh instance signed in to the same account: the work is back in the library with its reading position. */
    @Test
    public void library_freshInstanceGetsLibraryAndReadingBack() throws Exception {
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

    /** First instance: a nickname, a cover image and a dark theme set in the profile editors go to the account. */
    @Test
    public void profile_firstInstanceSavesProfileAndAppearance() throws Exception {
        Activity activity = HubSignIn.signIn("telegram");
        activity.onBackPressed();
        Host.tap("Оформление приложения");
        Host.tap(shownStartingWith("Тема: "));
        Host.tapItem("Тёмная");
        Host.tap("Применить");
        Host.tap("Изменить профиль");
        // A cover image picked from a file: it is uploaded to the account as an asset.
        File cover = new File(activity.getCacheDir(), "cover.png");
        ImageIO.write(new BufferedImage(64, 40, BufferedImage.TYPE_INT_RGB), "png", cover);
        Host.tap("Обложка профиля");
        ShadowActivity.IntentForResult picker = shadowOf(activity).getNextStartedActivityForResult();
        shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(cover)));
        Host.waitFor("Убрать обложку");
        ((EditText) activity.getWindow().getDecorView().findViewWithTag("hub:profile-field:Ник")).setText("Лисёнок");
        Host.tap("Применить");
        HubAppearanceStore store = new HubAppearanceStore(activity);
        until(() -> store.prefs.getLong("profileRevision", 0) > 0 && store.prefs.getLong("appearanceRevision", 0) > 0
                && !store.prefs.getBoolean("profileDirty", true) && !store.prefs.getBoolean("appearanceDirty", true));
    }

    /** Fresh instance of the same account: the nickname, the cover image and the theme come back from the account. */
    @Test
    public void profile_freshInstanceGetsProfileAndAppearanceBack() throws Exception {
        Activity activity = HubSignIn.signIn("telegram");
        HubAppearanceStore store = new HubAppearanceStore(activity);
        until(() -> store.name().equals("Лисёнок") && store.asset(store.profile().optJSONObject("banner")) != null);
        assertEquals("dark", AppSettings.prefs(activity).getString("themeMode", ""));
        activity.onBackPressed();
        Host.tap("Аккаунт Skazka");
        Host.waitFor("Лисёнок");
    }

    /** A title override on a work stored under an address with a query goes to the account under the work's own address. */
    @Test
    public void work_metadataOverrideIsSentForTheNormalizedWork() throws Exception {
        Activity activity = syncedInstance();
        String user = new SkazkaAccountStore(activity).userId();
        Map<String, String> pending = new HashMap<>();
        HubPersonalSync.capture(activity, "work:" + WORK + "?mtr=1", new JSONObject(),
                new JSONObject().put("metadataOverrides", new JSONObject().put("title", "Наруто")), pending);
        assertEquals(Set.of(SkazkaCloudSync.pendingPrefix(user) + HubPersonalData.metadataKey(WORK, "title")), pending.keySet());
    }
}
