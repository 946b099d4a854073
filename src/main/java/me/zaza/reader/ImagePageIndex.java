/*
 * Lays out image pages as one vertical column. The constructor keeps clamped copies of the source
 * sizes. `configure` turns them into a per-page scale, drawn size and slot height, plus a running
 * array of slot tops. Until `configure` has run once, scales and tops are all zero, so the
 * geometry getters only mean something after it. `pageAt` binary-searches the tops. `contentTop`,
 * `fractionAt` and `offsetFor` let a position be saved as a page plus a fraction and later turned
 * back into a scroll offset.
 */
package me.zaza.reader;

/** Vertical page geometry for a list of image pages. */
public final class ImagePageIndex {
    private final int[] widths, heights;
    /**
     * `tops` has one more entry than there are pages, so `tops[size()]` is the end of the last
     * slot. It is a double so the running sum does not drift over many pages.
     */
    private final double[] tops;
    private final float[] scales, pageWidths, pageHeights, slots;
    /**
     * The -1 sizes, and the -1 zoom below, can never equal the clamped inputs, which are at least
     * 1. So the first `configure` call always rebuilds.
     */
    private int viewWidth = -1, viewHeight = -1, gap;
    private boolean paged, fitScreen, crop, splitWide;
    private float zoom = -1f;
    /**
     * Counters only: the number of rebuilds `configure` has done, and the loop count of the latest
     * `pageAt` search.
     */
    int rebuilds, searchSteps;

    public ImagePageIndex(int[] widths, int[] heights) {
        if (widths == null || heights == null || widths.length != heights.length)
            throw new IllegalArgumentException("Mismatched page dimensions");
        // The arrays are cloned before clamping, so changes to the caller's arrays later cannot
        // alter the layout.
        this.widths = widths.clone();
        this.heights = heights.clone();
        tops = new double[widths.length + 1];
        scales = new float[widths.length];
        pageWidths = new float[widths.length];
        pageHeights = new float[widths.length];
        slots = new float[widths.length];
        for (int i = 0; i < this.widths.length; i++) {
            // Sizes below 1 become 1, so no page has a zero width or height in the scale math.
            this.widths[i] = Math.max(1, this.widths[i]);
            this.heights[i] = Math.max(1, this.heights[i]);
        }
    }

    public void configure(int width, int height, boolean paged, boolean fitScreen,
                          boolean crop, float zoom) {
        configure(width, height, paged, fitScreen, crop, zoom, false, 0);
    }

    public void configure(int width, int height, boolean paged, boolean fitScreen,
                          boolean crop, float zoom, boolean splitWide, int gap) {
        int nextWidth = Math.max(1, width), nextHeight = Math.max(1, height);
        // Zoom is clamped to 1..4, and NaN or infinity becomes 1. For example, 6 becomes 4 and 0.5
        // becomes 1.
        float nextZoom = Float.isFinite(zoom) ? Math.max(1f, Math.min(4f, zoom)) : 1f;
        // The gap is clamped to 0..64 pixels. It is only used between pages in continuous mode.
        int nextGap = Math.max(0, Math.min(64, gap));
        // Skip the rebuild when nothing that affects the layout has changed.
        if (nextWidth == viewWidth && nextHeight == viewHeight && this.paged == paged
                && this.fitScreen == fitScreen && this.crop == crop && this.zoom == nextZoom
                && this.splitWide == splitWide && this.gap == nextGap) return;
        viewWidth = nextWidth;
        viewHeight = nextHeight;
        this.paged = paged;
        this.fitScreen = fitScreen;
        this.crop = crop;
        this.zoom = nextZoom;
        this.splitWide = splitWide;
        this.gap = nextGap;
        tops[0] = 0;
        for (int i = 0; i < widths.length; i++) {
            int sourceWidth = ImageReaderLayout.croppedSize(widths[i], crop);
            int sourceHeight = ImageReaderLayout.croppedSize(heights[i], crop);
            // A split page is scaled to fit half its width, rounded up: width 1001 gives 501. The
            // drawn width below still uses the full source width, so the page is drawn about twice
            // the view-fit width.
            int partWidth = split(i) ? Math.max(1, (sourceWidth + 1) / 2) : sourceWidth;
            scales[i] = ImageReaderLayout.baseScale(partWidth, sourceHeight,
                    viewWidth, viewHeight, paged, fitScreen) * this.zoom;
            pageWidths[i] = sourceWidth * scales[i];
            pageHeights[i] = sourceHeight * scales[i];
            // In paged mode each slot is at least one view tall, so every page fills a screen.
            slots[i] = this.paged ? Math.max(viewHeight, pageHeights[i]) : pageHeights[i];
            // The gap is added in continuous mode only, and never after the last page. With slots
            // 800 and 900 and a gap of 16, tops become 0, 816, 1716.
            tops[i + 1] = tops[i] + slots[i] + (this.paged || i >= widths.length - 1 ? 0 : nextGap);
        }
        rebuilds++;
    }

    public int size() { return widths.length; }
    public boolean split(int page) {
        // A page splits only when the option is on, the mode is paged, the view is portrait, and
        // the page is more than 1.2 times as wide as tall. At height 1000, width 1300 splits but
        // width 1200 does not.
        return splitWide && paged && viewWidth < viewHeight && widths[page] > heights[page] * 1.2;
    }
    public int sourceWidth(int page) { return widths[page]; }
    public int sourceHeight(int page) { return heights[page]; }
    public float scale(int page) { return scales[page]; }
    public float width(int page) { return pageWidths[page]; }
    public float height(int page) { return pageHeights[page]; }
    public float slot(int page) { return slots[page]; }
    public float top(int page) { return (float) tops[page]; }
    public float contentTop(int page) {
        // In paged mode the image is centred in its slot. A slot of 1000 and a height of 600 put
        // the content 200 below the slot top.
        return (float) (tops[page] + (paged ? Math.max(0, slots[page] - pageHeights[page]) / 2 : 0));
    }
    public float total() {
        if (size() == 0) return 0f;
        double total = tops[size()];
        // In continuous mode, padding is added so the last page can still scroll up to the top of
        // the view. With a view of 1000 and a last page of 400, 600 is added.
        if (!paged) total += Math.max(0, viewHeight - pageHeights[size() - 1]);
        return (float) total;
    }
    /** Paged mode keeps the clamped fallback page; continuous mode looks the page up by position. */
    public int focusPage(float offset, float overscrollY, int fallbackPage) {
        if (size() == 0) return -1;
        // Offset and overscroll are summed as doubles before the search. In paged mode the
        // fallback is only clamped into 0..size-1.
        return paged ? Math.max(0, Math.min(size() - 1, fallbackPage))
                : pageAt((double) offset + overscrollY);
    }
    /** Returns the content-local coordinate normalized to the actual rendered image. */
    public float fractionAt(int page, float localY) {
        if (size() == 0) return 0f;
        // Measures from the drawn image's top, not the slot's, and divides by at least 1. The
        // result is clamped to 0..1, and NaN becomes 0.
        float result = (localY - contentTop(page)) / Math.max(1f, height(page));
        return Float.isFinite(result) ? Math.max(0f, Math.min(1f, result)) : 0f;
    }
    /** Returns the reader scroll value whose mapped point occupies `screenY`. */
    public float offsetFor(int page, float fraction, float screenY) {
        if (size() == 0) return 0f;
        float result = Float.isFinite(fraction)
                ? Math.max(0f, Math.min(1f, fraction)) : 0f;
        float y = Float.isFinite(screenY) ? screenY : 0f;
        // This is the inverse of `fractionAt`. It takes the document y of the fractional point on
        // the page and subtracts `screenY`, so that point ends up at `screenY`.
        return contentTop(page) + height(page) * result - y;
    }
    public int pageAt(double y) {
        if (size() == 0) return -1;
        if (Double.isNaN(y)) y = 0;
        int low = 0, high = size() - 1;
        searchSteps = 0;
        while (low < high) {
            int middle = (low + high) >>> 1;
            searchSteps++;
            // Finds the first page whose slot end is past y. With tops 0, 816, 1716, y = 816 gives
            // page 1. A negative y gives 0, and a y past the end gives the last page.
            if (tops[middle + 1] <= y) low = middle + 1; else high = middle;
        }
        return low;
    }
}
