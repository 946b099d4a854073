/*
 * Computes how soon the foreground UI loop should check a retrying download.
 */
package me.zaza.reader;

final class DownloadRetryPolicy {
    private static final long FOREGROUND_WINDOW_MS = 120000L;

    /** Возвращает короткую задержку UI-цикла или -1, когда срок повтора вне окна. */
    static long foregroundDelay(long now, long retryAt) {
        // A due retry gets 250 ms. A retry 90000 ms away returns 90000, one 100 ms away returns
        // 250, and one 150000 ms away returns -1.
        if (retryAt <= now) return 250L;
        long delay = retryAt - now;
        return delay > 0 && delay <= FOREGROUND_WINDOW_MS
                ? Math.max(250L, delay)
                : -1L;
    }

    private DownloadRetryPolicy() {
    }
}
