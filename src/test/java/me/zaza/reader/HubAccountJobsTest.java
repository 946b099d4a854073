package me.zaza.reader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.WindowManager;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.json.JSONObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

/** Jobs of the Skazka account against the hub stand-in (stubs/account.py). */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "ru")
public class HubAccountJobsTest {
    /** Sign in through the browser and the callback, then sign out. */
    @Test
    public void signInAndSignOut() throws Exception {
        Stubs.start();
        Activity activity = Host.start(Host.launcher());
        assertSame(activity, HubSignIn.signIn(activity, "telegram"));
        SkazkaAccountStore store = new SkazkaAccountStore(activity);
        assertEquals("telegram", store.provider());
        assertEquals("https://route-one.example", store.sessionBase());
        assertTrue(Host.texts().contains("@telegram_reader"));

        HubSignIn.signOut();
        assertEquals("", new SkazkaAccountStore(activity).userId());

        // A callback link whose state is not the pending one is refused and leaves that sign-in pending.
        Host.waitFor("Войти через Google");
        Host.tap("Войти через Google");
        String pending = activity.getSharedPreferences(SkazkaAccountStore.PREFS, 0).getString("pendingState", "");
        Host.start(new Intent(Intent.ACTION_VIEW, Uri.parse("skazkahub://auth/callback?state=wrong&code=stolen")));
        assertEquals("Ссылка входа устарела или не принадлежит этому устройству", ShadowToast.getTextOfLatestToast());
        assertEquals(pending, activity.getSharedPreferences(SkazkaAccountStore.PREFS, 0).getString("pendingState", ""));
        assertTrue(pending.length() == 43);
    }

    /** The telegram account's policy opens the account-bound features and keeps screen capture off. */
    @Test
    public void accountScreenOpensTheFeaturesThePolicyGrants() throws Exception {
        // Signs in, turns on exchange between devices and waits for its first exchange.
        Activity activity = HubCloudSyncJobsTest.syncedInstance();
        List<String> texts = Host.texts();
        assertTrue(texts.toString(), texts.containsAll(List.of("Снимки и запись экрана запрещены", "Личные списки и трекеры")));
        assertTrue(!texts.contains("Эта функция отключена для вашего аккаунта"));
        assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_SECURE) != 0);
        // The exchange confirmed the extended kinds: the shared offline library opens.
        activity.onBackPressed();
        Host.tap("Аккаунт Skazka");
        Host.tap("Общая офлайн-библиотека");
        Host.waitFor("Включить общую офлайн-библиотеку");
    }

    /** The google account's basic plan allows screen capture and refuses device sync. */
    @Test
    public void basicPlanRefusesDeviceSyncAndAllowsScreenCapture() throws Exception {
        Activity activity = HubSignIn.signIn("google");
        Host.waitFor("Эта функция отключена для вашего аккаунта");
        Host.waitFor("Снимки и запись экрана разрешены для этого аккаунта");
        assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_SECURE) == 0);
        assertTrue(!Host.texts().contains("Личные списки и трекеры"));
        Host.tap("Включить обмен между устройствами");
        assertTrue(Host.texts().contains("Эта функция отключена для вашего аккаунта"));
        assertTrue(!SkazkaCloudSync.selected(activity, new SkazkaAccountStore(activity).userId()));
    }

    /** Export the account's data to a chosen file, then delete the account; each after signing in again. */
    @Test
    public void exportAccountDataThenDeleteTheAccount() throws Exception {
        Activity activity = HubSignIn.signIn("telegram");
        String user = new SkazkaAccountStore(activity).userId();
        Host.tap("Аккаунт и данные");
        Host.waitFor("Выгрузить свои данные");
        Host.tap("Выгрузить свои данные");
        Host.tap("Подтвердить через Telegram");
        Browser.browse(activity);
        File file = new File(activity.getCacheDir(), "export.jsonl");
        ShadowActivity.IntentForResult picker = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, picker.intent.getAction());
        shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
        Host.waitFor("Готово");
        List<String> lines = Files.readAllLines(file.toPath());
        assertEquals("skazka-account-export-v1", new JSONObject(lines.get(0)).getString("format"));
        JSONObject account = new JSONObject(lines.get(1));
        assertEquals("account", account.getString("dataset"));
        assertEquals(user, account.getJSONObject("record").getString("userId"));
        assertTrue(new JSONObject(lines.get(lines.size() - 1)).getBoolean("complete"));

        activity.onBackPressed();
        confirmDeletion(activity);
        Host.tap("Удалить");
        Host.waitFor("Гостевой режим");
        assertEquals("Аккаунт удалён. Локальные файлы сохранены.", ShadowToast.getTextOfLatestToast());
        // The account is gone on the hub: signing in with the same provider makes a new one.
        HubSignIn.signIn(activity, "telegram");
        assertTrue(!user.equals(new SkazkaAccountStore(activity).userId()));
    }

    /** An account deletion that the hub confirms after the screen was closed still signs out locally. */
    @Test
    public void deletionConfirmedAfterClosingSignsOut() throws Exception {
        Activity activity = HubSignIn.signIn("telegram");
        Host.tap("Аккаунт и данные");
        confirmDeletion(activity);
        // The screen closes as the request goes out, before the hub's answer comes back.
        activity.finish();
        Host.tap("Удалить");
        Host.until("signed out", () -> new SkazkaAccountStore(activity).userId().isEmpty());
    }

    /** Asks to delete the account and confirms through the Telegram stand-in, up to the last step. */
    private static void confirmDeletion(Activity activity) throws Exception {
        Host.waitFor("Удалить аккаунт Skazka");
        Host.tap("Удалить аккаунт Skazka");
        Host.tap("Подтвердить через Telegram");
        Browser.browse(activity);
        Host.waitFor("Удалить аккаунт");
        Host.tap("Удалить аккаунт");
    }
}
