/*
 * Stores a page speed of 100 and a screen speed of 1, and checks that AutoReadingUi.seconds reads
 * them back held to 60 and 10. It then starts a page-turning run twice on a MainActivity with no
 * reader open. Before the first start runs, the activity's autoReadingRequest counter is bumped,
 * so that start must end without a toast. The second start has nothing in its way and shows the
 * refusal toast.
 */
package me.zaza.reader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.SharedPreferences;
import android.os.Looper;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

/** Stored speeds are held to the scroller's ranges, and a pending start yields to any reader move. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "ru")
public class AutoReadingUiTest {
    @Test
    public void speedsStayInRangeAndAReaderMoveCancelsAPendingStart() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        SharedPreferences prefs = AppSettings.prefs(activity);
        prefs.edit().putInt(AutoReadingUi.PAGE, 100).putInt(AutoReadingUi.SCREEN, 1).apply();
        // The stored 100 comes back as 60 for PAGES and the stored 1 as 10 for CONTINUOUS, so each
        // mode clamps to its own range.
        assertEquals(60, AutoReadingUi.seconds(prefs, ReaderAutoScroll.PAGES));
        assertEquals(10, AutoReadingUi.seconds(prefs, ReaderAutoScroll.CONTINUOUS));

        AutoReadingUi ui = new AutoReadingUi(activity);
        ShadowToast.reset();
        ui.start(ReaderAutoScroll.PAGES, 8);
        // Bumping the request counter before the delayed start runs stands for a reader move, and
        // the start must give way silently.
        activity.autoReadingRequest++;
        // Three seconds of main-looper time let the pending start run, so the toast check below
        // sees its outcome.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertNull(ShadowToast.getTextOfLatestToast());
        // Without a reader open the start is refused once it runs.
        ui.start(ReaderAutoScroll.PAGES, 8);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertEquals("Автолистание сейчас недоступно", ShadowToast.getTextOfLatestToast());
    }
}
