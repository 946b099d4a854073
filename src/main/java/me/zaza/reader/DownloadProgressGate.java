/*
 * Keeps the last published done, total and time for one transfer to decide whether a new progress
 * value is shown; the first call always passes.
 */
package me.zaza.reader;

/** Drops repeated progress and throttles unfinished progress to one update per 250 ms. */
final class DownloadProgressGate {
    private boolean published;
    private long lastDone;
    private long lastTotal;
    private long lastAt;

    /**
     * After 100 of 1000 is published at t=0, 200 of 1000 at t=100 is dropped, but 1000 of 1000 at
     * t=100 passes because it finishes. A changed total, or a clock that moves backwards, also
     * passes.
     */
    boolean accept(long done, long total, long now) {
        if (published && done == lastDone && total == lastTotal) return false;
        // While the total is unchanged and the transfer unfinished, publish at most once per 250 ms.
        boolean throttled = published && total == lastTotal && (total <= 0 || done < total)
                && now >= lastAt && now - lastAt < 250;
        if (throttled) return false;
        published = true;
        lastDone = done;
        lastTotal = total;
        lastAt = now;
        return true;
    }
}
