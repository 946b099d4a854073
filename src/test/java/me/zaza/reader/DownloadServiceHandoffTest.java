package me.zaza.reader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

/** While the download service runs the manual queue, the background job leaves the queue to it. */
@RunWith(RobolectricTestRunner.class)
public class DownloadServiceHandoffTest {
    @Test
    public void jobDeclinesWhileTheServiceRuns() {
        ServiceController<DownloadService> service = Robolectric.buildService(DownloadService.class).create();
        assertTrue(DownloadService.running);
        assertFalse(new ManualDownloadJob().onStartJob(null));
        // Idle: no row belongs to the service on the downloads screen.
        assertEquals("", DownloadService.presentationKey());
        service.destroy();
        assertFalse(DownloadService.running);
    }
}
