/*
 * Fixed budgets and pure static helpers that decide whether to fetch, how many tiles to prefetch,
 * how many bytes a decode may use, and which power-of-two sample or width to render at. Every
 * helper clamps its inputs instead of throwing, except sampleForBytes.
 */
package me.zaza.reader;

public final class ReaderResourcePolicy {

    public static final int TILE_DECODE_BYTES = 4 * 1024 * 1024;
    public static final int PREVIEW_DECODE_BYTES = 2 * 1024 * 1024;
    public static final int PREFETCH_DECODE_BYTES = 1024 * 1024;
    public static final int BITMAP_BUDGET_BYTES = 24 * 1024 * 1024;
    public static final int MAX_PENDING_TILES = 24;
    public static final int MAX_PREFETCH_TILES = 2;
    public static final long FAILURE_BACKOFF_MS = 30_000L;
    public static final long QUALITY_SETTLE_MS = 350L;

    private ReaderResourcePolicy() {}

    public static final class Demand {
        public final int page, lastPage, direction, viewportWidth;
        public final float zoom;
        public final boolean fast, lowMemory, highQuality;

        /**
         * Normalizes every field so callers need no checks: page is at least 0, lastPage never
         * falls below page, direction is only -1 or 1, and width is at least 1.
         */
        public Demand(int page, int lastPage, int direction, int viewportWidth,
                      float zoom, boolean fast, boolean lowMemory, boolean highQuality) {
            this.page = Math.max(0, page);
            this.lastPage = Math.max(this.page, lastPage);
            this.direction = direction < 0 ? -1 : 1;
            this.viewportWidth = Math.max(1, viewportWidth);
            // A non-finite zoom becomes 1; any other zoom is held to 1..4.
            this.zoom = Float.isFinite(zoom) ? Math.max(1f, Math.min(4f, zoom)) : 1f;
            this.fast = fast;
            this.lowMemory = lowMemory;
            this.highQuality = highQuality;
        }

        public boolean wantsHq(int sourceWidth) {
            // High quality needs a zoom of at least 1.35 and a viewport more than 8% wider than
            // the source; a 1000-pixel source needs a viewport over 1080.
            return highQuality && !fast && !lowMemory && zoom >= 1.35f
                    && viewportWidth > Math.max(1, sourceWidth) * 1.08d;
        }
    }

    public static boolean mayFetch(boolean active, boolean online, boolean interacting,
                                   boolean promoted) {
        // A promoted request may fetch during interaction; other requests wait until interaction
        // ends.
        return active && online && (promoted || !interacting);
    }

    public static int prefetchBudget(boolean enabled, boolean lowPower, boolean interacting) {
        return enabled && !lowPower && !interacting ? MAX_PREFETCH_TILES : 0;
    }

    public static int decodeAllowance(long codecUsed, long tilesUsed,
                                      boolean hrTile, boolean lowMemory) {
        // Usage is clamped to 0..budget, so the subtraction below cannot overflow, and the outer
        // max keeps the result from going negative.
        long codec = Math.min(BITMAP_BUDGET_BYTES, Math.max(0, codecUsed));
        long tiles = Math.min(BITMAP_BUDGET_BYTES, Math.max(0, tilesUsed));
        int wanted = hrTile ? (lowMemory ? PREVIEW_DECODE_BYTES : TILE_DECODE_BYTES)
                : PREFETCH_DECODE_BYTES;
        // With 20 MiB used by the codec and 2 MiB by tiles, 2 MiB remain, so a 4 MiB
        // high-resolution request gets 2 MiB.
        return (int) Math.min(wanted, Math.max(0, BITMAP_BUDGET_BYTES - codec - tiles));
    }

    public static long decodedBytes(int width, int height, int sample) {
        int step = Math.max(1, sample);
        // Ceiling division, so 1001 pixels at sample 2 count as 501.
        long w = (Math.max(1, width) + step - 1L) / step;
        long h = (Math.max(1, height) + step - 1L) / step;
        // Saturates to Long.MAX_VALUE when 4 * w * h would overflow.
        return w > Long.MAX_VALUE / 4L / h ? Long.MAX_VALUE : 4L * w * h;
    }

    public static int sampleForBytes(int width, int height, int maxBytes) {
        if (maxBytes < 4) throw new IllegalArgumentException("Bitmap allowance is empty");
        int sample = 1;
        // Doubles the sample until the size fits or the sample reaches 1 << 30, then throws if it
        // still does not fit.
        while (decodedBytes(width, height, sample) > maxBytes && sample < (1 << 30))
            sample *= 2;
        if (decodedBytes(width, height, sample) > maxBytes)
            throw new IllegalArgumentException("Bitmap dimensions exceed the allowance");
        return sample;
    }

    public static int renderWidthBucket(float requestedWidth) {
        float wanted = Float.isFinite(requestedWidth)
                ? Math.max(1f, Math.min((float) (1 << 30), requestedWidth)) : 1f;
        int width = 1;
        while (width < wanted && width < (1 << 30)) width *= 2;
        return width;
    }
}
