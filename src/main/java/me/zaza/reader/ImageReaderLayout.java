/*
 * Geometry rules of the image reader, shared by NativeReader and ImagePageIndex. Cropping trims 2%
 * of a side from each edge. Continuous mode fits the page width; paged mode with fit-to-screen
 * fits the whole page. A page narrower than the view is centred, a wider one is moved by pan,
 * which runs from 0 (left edge shown) to the overflow (right edge shown).
 */
package me.zaza.reader;

final class ImageReaderLayout {
    private ImageReaderLayout() {
    }

    /**
     * Pixels trimmed from each edge of a side. Example: 2000 with crop on gives 40.
     */
    static int cropInset(int size, boolean crop) {
        return crop ? size / 50 : 0;
    }

    /**
     * The side left after trimming both edges, never below 1. Example: 2000 gives 1920.
     */
    static int croppedSize(int size, boolean crop) {
        return Math.max(1, size - 2 * cropInset(size, crop));
    }

    /**
     * Scale at zoom 1. Example: an 800x1600 page in a 400x600 view gives 0.5 fitting the width,
     * or 0.375 when paged with fit-to-screen.
     */
    static float baseScale(int width, int height, int viewWidth, int viewHeight, boolean paged,
                           boolean fitScreen) {
        float scale = viewWidth / (float) Math.max(1, width);
        if (paged && fitScreen) scale = Math.min(scale, viewHeight / (float) Math.max(1, height));
        return scale;
    }

    static float left(float pageWidth, int viewWidth, float pan) {
        return pageWidth <= viewWidth ? (viewWidth - pageWidth) / 2f : -pan;
    }

    static float maxPan(float pageWidth, int viewWidth) {
        return Math.max(0f, pageWidth - viewWidth);
    }

    /**
     * Pan that keeps the point under x in place while the page width changes. Example: a page at
     * left 0 grows from 1000 to 2000; the point at x 300 (30%) lands at 600, so pan is 300.
     */
    static float panForZoom(float x, float oldLeft, float oldWidth, float newWidth,
                            int viewWidth) {
        if (newWidth <= viewWidth) return 0f;
        float fraction = (x - oldLeft) / Math.max(1f, oldWidth);
        return fraction * newWidth - x;
    }

    /**
     * A swipe to the left turns forward (+1) and to the right back (-1); right-to-left reading
     * reverses both.
     */
    static int pageStep(float downX, float upX, boolean rtl) {
        int step = upX < downX ? 1 : -1;
        return rtl ? -step : step;
    }
}
