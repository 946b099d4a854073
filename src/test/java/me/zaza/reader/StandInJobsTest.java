/*
 * Robolectric tests, under Russian resources, of background and menu jobs run with Stubs started:
 * runtime pack and source package refresh, registry reporting, app update and package migration,
 * translation catalog and suggestions, the support page and diagnostics. open starts Stubs,
 * launches the host, skips the first screen and walks a menu path, while backgroundStart moves the
 * main looper past the delayed start. The jobs finish off the test thread, so each test waits on
 * stored preferences, a toast or visible text before it asserts.
 */
package me.zaza.reader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.job.JobScheduler;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.concurrent.ExecutorService;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/**
 * Jobs served by the small stand-ins of stubs/: update check, package migration, runtime
 * pack, source packages, source registry, translations, support page, telemetry.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "ru")
public class StandInJobsTest {
    /**
     * Walks the items in order: "Меню" opens the menu, an item starting with "*" is picked from
     * the menu by its text without the star, and anything else is a plain tap.
     */
    private static Activity open(String... menu) throws Exception {
        Stubs.start();
        Activity activity = Host.start(Host.launcher());
        Host.tap("Пропустить");
        for (String item : menu) {
            if (item.equals("Меню")) Host.tap(item);
            else if (item.startsWith("*")) Host.tapItem(item.substring(1));
            else Host.tap(item);
        }
        return activity;
    }

    /**
     * Runs the app's delayed background start (Host reports free memory): the first start after
     * install waits 30 s, then runs the runtime pack and update check, at 33 s translations.
     */
    private static void backgroundStart(Activity activity) {
        // 34 s is past both delays named above, 30 s and 33 s, so a single idle runs the runtime
        // pack, update check and translations.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(34));
    }

    private static boolean toast(String text) {
        // Only the latest toast is compared, so an earlier toast cannot satisfy a wait.
        return text.equals(ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void sourceUpdateCheckRefusesTheUnsignedPackAndKeepsTheFixedRoutes() throws Exception {
        Activity activity = open("Меню", "*Источники и аккаунты", "Проверить обновления источников");
        // A lastFetchAt above 0 shows the background fetch has finished, whatever its result.
        Host.until("timed out", () -> RuntimePackStore.prefs(activity).getLong("lastFetchAt", 0) > 0);

        // Both hosts answered an envelope whose signature fails; no pack is stored.
        assertEquals("HOSTKEY и Cloudflare недоступны; Vercel fallback отключён",
                RuntimePackStore.prefs(activity).getString("error", null));
        // activeRevision 0 and a null pack show the refused pack was not stored, so the support
        // base stays on FALLBACK.
        assertEquals(0, RuntimePackStore.prefs(activity).getInt("activeRevision", 0));
        assertNull(RuntimePackManager.get(activity));
        assertEquals(SupportLinks.FALLBACK, SupportLinks.base(activity));
        // A direct fetch fails with IOException, and its first suppressed exception carries the
        // signature error.
        IOException refused = assertThrows(IOException.class, () -> RuntimePackClient.fetch(activity));
        assertEquals("Подпись пакета недействительна", refused.getSuppressed()[0].getMessage());
    }

    @Test
    public void startupPackageRefreshShowsThatTheSignedRegistryWasRefused() throws Exception {
        Activity activity = open();
        // The background start refreshes the runtime pack, then the source packages.
        backgroundStart(activity);
        Context app = activity.getApplicationContext();
        // The source package refresh writes lastFetchAt to "source-ota-registry"; indexRevision
        // still 0 there shows that no index was accepted.
        Host.until("timed out", () -> app.getSharedPreferences("source-ota-registry", Context.MODE_PRIVATE).getLong("lastFetchAt", 0) > 0);

        Host.tap("Меню");
        Host.tapItem("Источники и аккаунты");
        Host.waitFor("Не удалось обновить источники. Сохранена последняя проверенная версия.");
        // Each source's row shows its status under its name.
        Host.until("no source status", () -> Host.texts().stream().filter(t -> t.startsWith("Пакет не установлен\n")).count() == 3);
        assertEquals(0, app.getSharedPreferences("source-ota-registry", Context.MODE_PRIVATE).getLong("indexRevision", 0));
    }

    @Test
    public void registryJobReportsTheRedirectHostAndStoresTheRegistryRows() throws Exception {
        Activity activity = open();
        // A chapter redirected to a host that is not a known mirror, and a page loaded from the canonical host.
        SourceRegistry.observeUnknownRedirect("https://mirror-one.example.org/some_title/vol1/1");
        SourceRegistry.markSuccess("https://a.zazaza.me/some_title");
        // The observation is posted on the reporter's own thread; the job reads the scores after it.
        ReflectionHelpers.<ExecutorService>getStaticField(SourceObservationReporter.class, "IO").submit(() -> {}).get();

        // The job is started by hand with the parameters of the pending job with id 0x21d,
        // scheduled by the activity's launch.
        Robolectric.setupService(SourceRegistryJob.class).onStartJob(
                Host.parameters(activity.getSystemService(JobScheduler.class).getPendingJob(0x21d)));
        Host.until("timed out", () -> AppSettings.prefs(activity).getString("sourceRegistryRows.v1", "").contains("mirror-one"));

        // The redirect host is marked sent in "source-candidates-v1", and the stored rows list the
        // canonical host first with survivalScore 100, then the reported host as CANDIDATE.
        assertTrue(activity.getSharedPreferences("source-candidates-v1", Context.MODE_PRIVATE)
                .getString("mirror-one.example.org", "").contains("\"state\":\"sent\""));
        JSONArray rows = new JSONArray(AppSettings.prefs(activity).getString("sourceRegistryRows.v1", ""));
        assertEquals("a.zazaza.me", rows.getJSONObject(0).getString("host"));
        assertEquals(100, rows.getJSONObject(0).getInt("survivalScore"));
        assertEquals("CANDIDATE", rows.getJSONObject(1).getString("status"));
    }

    @Test
    public void updateCheckShowsTheAppsOwnRefusalOfItsPackage() throws Exception {
        Activity activity = open("Меню", "*Обновление приложения");
        // The menu item starts another activity; Host.start opens it from the recorded intent so
        // the taps go to it.
        Host.start(shadowOf(activity).getNextStartedActivity());
        Host.tap("Проверить обновления");
        Host.until("timed out", () -> Host.texts().contains("Не удалось обновить приложение: The published legacy package bridge is immutable"));
    }

    @Test
    public void migrationDownloadsThePublishedApkAndRefusesIt() throws Exception {
        // The maker publishes a release of the new package (a file that is no signed APK of it).
        Stubs.start();
        // The release folder is keyed by the https.proxyPort system property; its .apk holds plain
        // text, so the download completes and the package check then refuses it.
        File release = new File("target/stubs-" + System.getProperty("https.proxyPort") + "/package-migration/v2.0.0");
        release.mkdirs();
        Files.writeString(new File(release, "release.json").toPath(), "{\"versionCode\":200,\"versionName\":\"2.0.0\",\"minSdk\":33}");
        Files.write(new File(release, "SkazkaHub-2.0.0.apk").toPath(), "PK not an archive".getBytes(StandardCharsets.UTF_8));

        open("Меню", "*Настройки", "Переезд Skazka Hub", "Проверить canonical APK");
        Host.waitFor("Canonical Skazka Hub 2.0.0");
        Host.tap("Скачать и проверить");
        Host.until("timed out", () -> toast("Не удалось подготовить canonical APK: APK не является canonical Skazka Hub"));
    }

    @Test
    public void catalogRefreshAndTranslationSuggestionGoToModeration() throws Exception {
        Activity activity = open();
        backgroundStart(activity);
        // After the background start the translation fetch leaves an empty error and version 0.
        Host.until("timed out", () -> LocalizationClient.prefs(activity).getLong("lastFetchAt", 0) > 0);
        assertEquals("", LocalizationClient.prefs(activity).getString("error", null));
        assertEquals(0, LocalizationClient.prefs(activity).getLong("version", -1));

        Host.tap("Меню");
        Host.tapItem("Поддержка / сообщить о проблеме");
        Host.tap("Предложить исправление перевода");
        String key = Localization.suggestionKeys(activity).get(0);
        // Fields are located by hint across every window Host lists, not only the activity's
        // content.
        field(activity, "Начните вводить ключ или текст").setText(key);
        field(activity, "Предложенный вариант").setText("Новый текст");
        Host.tap("Отправить на модерацию");
        Host.until("timed out", () -> toast("TR-1 · На проверке"));
        Host.waitFor("TR-1  ›");
        // The moderation id TR-1 shows in a toast and in the list, and is stored as a JSON array
        // under suggestionIds.
        assertEquals("[\"TR-1\"]", LocalizationClient.prefs(activity).getString("suggestionIds", ""));
    }

    @Test
    public void supportOpensTheHelpDeskPageWithTheContext() throws Exception {
        Activity activity = open("Меню", "*Поддержка / сообщить о проблеме", "Сообщить о проблеме");
        // peek checks the started intent without removing it from the queue.
        assertEquals(Intent.ACTION_VIEW, shadowOf(activity).peekNextStartedActivity().getAction());
        Browser.browse(activity);
        // The URL starts at FALLBACK with category support, then carries version, screen,
        // operation and androidVersion 35; the page answers with request number 1 and echoes
        // manual-report.
        assertTrue(Browser.url, Browser.url.startsWith(SupportLinks.FALLBACK + "?category=support&version="));
        assertTrue(Browser.url, Browser.url.contains("&screen=settings&operation=manual-report&androidVersion=35"));
        assertTrue(Browser.page, Browser.page.contains("<h1>Обращение № 1</h1>") && Browser.page.contains("<td>manual-report</td>"));
    }

    @Test
    public void connectionCheckIsAcceptedByTheCollector() throws Exception {
        open("Меню", "*Поддержка / сообщить о проблеме", "Проверить связь с Skazka Core");
        Host.until("timed out", () -> toast("Диагностика отправлена"));
    }

    /**
     * Searches each window depth first and fails with an AssertionError when no visible EditText
     * has the hint.
     */
    private static EditText field(Activity activity, String hint) {
        for (View window : Host.windows()) {
            EditText found = field(window, hint);
            if (found != null) return found;
        }
        throw new AssertionError("no field " + hint);
    }

    private static EditText field(View view, String hint) {
        // isShown skips hidden fields with the same hint; String.valueOf turns a null hint into
        // "null", so contentEquals is never handed null.
        if (view instanceof EditText && view.isShown() && hint.contentEquals(String.valueOf(((EditText) view).getHint())))
            return (EditText) view;
        // Recurses into each child of a group, returning the first match in child order.
        if (view instanceof ViewGroup group)
            for (int i = 0; i < group.getChildCount(); i++) {
                EditText found = field(group.getChildAt(i), hint);
                if (found != null) return found;
            }
        return null;
    }
}
