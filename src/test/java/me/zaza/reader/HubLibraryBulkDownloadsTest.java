/*
 * Checks, under the Russian locale, that the bulk download action reports busy until the main
 * looper runs its pending work. For a selected work with no unread chapters outside downloads and
 * the queue, it then shows a notice, leaves selection mode on and adds no queue rows.
 */
package me.zaza.reader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

/** The bulk action is busy while it reads the works and keeps the selection when nothing is left. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "ru")
public class HubLibraryBulkDownloadsTest {
    @Test
    public void busyWhilePreparingAndNothingQueuedWithoutUnreadChapters() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        LibraryUi library = activity.library;
        library.selectWorks();
        // The URL is added straight to selectedWorks after selection mode is on, so no card has to
        // be tapped.
        library.selectedWorks.add("https://a.zazaza.me/some_work");
        HubLibraryBulkDownloads.start(library);
        // Busy is already true before the looper idles, so start does not finish its preparation
        // synchronously.
        assertTrue(HubLibraryBulkDownloads.busy(library));
        // Idling the main looper runs the posted work that ends the busy state and shows the
        // toast.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(HubLibraryBulkDownloads.busy(library));
        assertEquals("Нет непрочитанных глав вне загрузок и очереди", ShadowToast.getTextOfLatestToast());
        assertTrue(library.currentWorkSelection());
        assertEquals(0, DownloadQueue.rows(activity).size());
    }
}
