package me.zaza.reader;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Page geometry of the image reader: crop, fit, centring, pan under zoom and swipe direction. */
public class ImageReaderLayoutTest {
    @Test
    public void cropAndFitShapeThePages() {
        ImagePageIndex index = new ImagePageIndex(new int[] {2000, 800}, new int[] {3000, 1600});
        // Continuous mode fits the cropped width (1920 of 2000) even with fit-to-screen on.
        index.configure(400, 600, false, true, true, 1f);
        assertEquals(400f, index.width(0), 0.01f);
        assertEquals(2880 * 400f / 1920, index.height(0), 0.01f);
        // Paged with fit-to-screen fits the whole page: 800x1600 in 400x600 becomes 300x600.
        index.configure(400, 600, true, true, false, 1f);
        assertEquals(300f, index.width(1), 0.01f);
        assertEquals(600f, index.height(1), 0.01f);
        // Paged without it fits the width.
        index.configure(400, 600, true, false, false, 1f);
        assertEquals(400f, index.width(1), 0.01f);
    }

    @Test
    public void panKeepsTheZoomAnchorAndSwipesTurnByDirection() {
        // A page narrower than the view is centred whatever the pan; a wider one moves by pan.
        assertEquals(50f, ImageReaderLayout.left(300, 400, 120), 0.01f);
        assertEquals(-120f, ImageReaderLayout.left(800, 400, 120), 0.01f);
        assertEquals(0f, ImageReaderLayout.maxPan(300, 400), 0.01f);
        assertEquals(400f, ImageReaderLayout.maxPan(800, 400), 0.01f);
        // Zooming a 400 wide page to 800 around x 300 keeps the same page point under x.
        float pan = ImageReaderLayout.panForZoom(300, 0, 400, 800, 400);
        assertEquals(300f, ImageReaderLayout.left(800, 400, pan) + 0.75f * 800, 0.01f);
        assertEquals(0f, ImageReaderLayout.panForZoom(300, 0, 400, 380, 400), 0.01f);

        assertEquals(1, ImageReaderLayout.pageStep(300, 100, false));
        assertEquals(-1, ImageReaderLayout.pageStep(100, 300, false));
        assertEquals(-1, ImageReaderLayout.pageStep(300, 100, true));
    }
}
