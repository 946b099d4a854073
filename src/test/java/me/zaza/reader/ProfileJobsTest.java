/*
 * Robolectric tests of the profile hub under a Russian locale. One test applies a dark theme and a
 * violet accent through the appearance screen, then checks the stored values and the window
 * background's luminance. The other writes a 65-minute session and three finished chapters
 * straight into the stores, then checks the totals on the statistics screen. windowColour expects
 * the decor view's background to be a ColorDrawable.
 */
package me.zaza.reader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;

import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** Jobs opened from the profile hub: appearance and reading statistics. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "ru")
public class ProfileJobsTest {
    @Test
    public void appliedDarkThemeAndAccentStayAndRecolourTheWindow() throws Exception {
        Activity activity = Host.start(Host.launcher());
        Host.tap("Пропустить");
        // Before any change the window is light: its luminance is above 0.5 on Color's 0 to 1
        // scale.
        assertTrue(Color.luminance(windowColour(activity)) > 0.5f);
        Host.tap("Аватар профиля");
        Host.tap("Оформление профиля");
        Host.tap("Тема: Как на устройстве");
        Host.tapItem("Тёмная");
        Host.tap("Акцентный цвет: Skazka");
        Host.tapItem("Фиолетовый");
        Host.tap("Применить");

        // Waiting for the profile title makes sure Применить has returned to the hub before the
        // mode and accent are read.
        Host.waitFor("Профиль");
        assertEquals("dark", HubTheme.mode(activity));
        assertEquals("violet", new HubAppearanceStore(activity).appearance().getString("accent"));
        // The colour is read from the same activity object as before, so the window was recoloured
        // in place to a luminance below 0.1.
        assertTrue(Color.luminance(windowColour(activity)) < 0.1f);
    }

    @Test
    public void statisticsShowTheStoredReadingTimeAndCompletedChapters() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        LocalState state = new LocalState(app);
        String work = "https://a.zazaza.me/naruto";
        state.catalog(new JSONObject().put("url", work).put("title", "Naruto").put("chapters", new JSONArray()));
        state.member(work);
        // endedAt is now and startedAt is 3,900,000 ms earlier; 3,900,000 / 60,000 = 65 minutes,
        // which the screen must render as "1 ч 5 мин".
        long end = System.currentTimeMillis();
        // One 65-minute session, saved as the reader's recorder saves it.
        ReadingStatisticsRecorder.saveSnapshot(state, "", new JSONObject().put("id", UUID.randomUUID().toString())
                .put("work", work).put("durationMs", 3_900_000L).put("startedAt", end - 3_900_000L)
                .put("endedAt", end).put("liveRevision", 1).put("origin", "live"));
        // Two chapters and an imported one read to the end, recorded off the main thread as the
        // reader records them.
        String book = ArchiveImport.PREFIX + "a".repeat(64);
        Thread reader = new Thread(() -> {
            for (String url : new String[]{work + "/vol1/1", work + "/vol1/2", book + "/chapter/1"}) {
                try {
                    // Only the third URL starts with book, so that chapter is filed under the
                    // imported book and the other two under work.
                    ReadingHistory.record(app, new JSONObject().put("id", url).put("url", url)
                            .put("work", url.startsWith(book) ? book : work), 9, true, false);
                } catch (Exception error) {
                    // A Runnable cannot throw checked exceptions, so the JSON exception is
                    // rethrown unchecked.
                    throw new IllegalStateException(error);
                }
            }
        });
        reader.start();
        // join blocks until all three records are written, so the screen opened next can see them.
        reader.join();

        Host.start(Host.launcher());
        Host.tap("Пропустить");
        Host.tap("Аватар профиля");
        Host.tap("Статистика чтения");
        Host.waitFor("1 ч 5 мин");
        // Three counts every chapter read to the end, the imported one included.
        assertTrue(Host.texts().contains("Прочитано глав: 3"));
        assertFalse(Host.texts().contains("Загружаем статистику…"));
    }

    /**
     * Casts the decor background to ColorDrawable; a background of any other type throws
     * ClassCastException.
     */
    static int windowColour(Activity activity) {
        return ((ColorDrawable) activity.getWindow().getDecorView().getBackground()).getColor();
    }
}
