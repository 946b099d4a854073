/*
 * Opens the manual read-chapter clean-up on a fresh MainActivity with nothing downloaded, and
 * checks that the review dialog's message says there are no read downloaded chapters.
 */
package me.zaza.reader;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

/** The manual clean-up reviews a fresh plan before anything is deleted. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "ru")
public class ReadChaptersCleanupUiTest {
    @Test
    public void withNothingDownloadedTheReviewSaysSo() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ReadChaptersCleanupUi.open(activity);
        // Waiting on an empty task submitted to StorageUi.EXEC, then idling the main looper, lets
        // the plan that open queued finish and post its dialog before that dialog is read.
        StorageUi.EXEC.submit(() -> {}).get();
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(shadowOf(dialog).getMessage().toString().contains("Прочитанных скачанных глав нет."));
    }
}
