package me.zaza.reader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.SharedPreferences;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** Jobs of the overflow menu's settings: settings sections and interface language. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "ru")
public class SettingsJobsTest {
    @Test
    public void downloadSettingsKeepTheChosenNetworkAndThreads() throws Exception {
        Activity activity = Host.start(Host.launcher());
        Host.tap("Пропустить");
        Host.tap("Меню");
        Host.tapItem("Настройки");
        Host.tap("Настройки загрузки");
        Host.tap("Только по Wi-Fi");
        Host.tap("Одновременная загрузка изображений");
        Host.tapItem("3");

        SharedPreferences prefs = AppSettings.prefs(activity);
        assertTrue(prefs.getBoolean("downloadWifiOnly", false));
        assertEquals(3, AppSettings.threads(activity));
        // The rebuilt page shows the new value under its row.
        List<String> texts = Host.texts();
        assertEquals("3", texts.get(texts.indexOf("Одновременная загрузка изображений") + 1));

        // The sources section lists every catalog provider with its content type.
        Host.back();
        Host.tap("Источники и аккаунты сайтов");
        Host.tap("Подключение источников");
        Host.waitFor("MangaLib");
        assertTrue(Host.texts().contains("Манга и комиксы"));
    }

    @Test
    public void choosingEnglishShowsTheInterfaceInEnglish() throws Exception {
        Host.start(Host.launcher());
        Host.tap("Пропустить");
        assertTrue(Host.texts().contains("Библиотека"));
        Host.tap("Меню");
        Host.tapItem("Настройки");
        Host.tap("Язык приложения");
        Host.tapItem("English");
        // The new application locale is a configuration change: the host recreates the activity.
        Host.settle();

        List<String> texts = Host.texts();
        assertTrue(texts.toString(), texts.containsAll(List.of("Library", "New", "Catalog", "Downloads", "Community")));
    }
}
