/*
 * Measures the combined transfer rate of the downloads in progress. start and end bracket one
 * transfer per key (calls may nest for the same key); add records bytes received. The rate is the
 * bytes of the last five seconds divided by the time measured, at least one second. With no
 * transfer in progress the rate is 0 and the samples are dropped.
 */
package com.talnotia.skazka.download;

import java.util.ArrayDeque;
import java.util.HashMap;
import java.util.Map;

/** Sliding-window byte rate over all active transfers. */
public final class TransferRateMeter {
    private static final long WINDOW_NANOS = 5_000_000_000L;
    private static final long SECOND_NANOS = 1_000_000_000L;

    private final Map<String, Integer> active = new HashMap<>();
    /** Pairs of {nanoTime, bytes}, oldest first. */
    private final ArrayDeque<long[]> samples = new ArrayDeque<>();
    private long since;

    public synchronized void start(String key) {
        if (active.isEmpty()) {
            samples.clear();
            since = System.nanoTime();
        }
        active.merge(key, 1, Integer::sum);
    }

    public synchronized void add(String key, int bytes) {
        if (bytes <= 0) return;
        long now = System.nanoTime();
        samples.addLast(new long[] { now, bytes });
        prune(now);
    }

    public synchronized void end(String key) {
        active.computeIfPresent(key, (ignored, count) -> count > 1 ? count - 1 : null);
        if (active.isEmpty()) samples.clear();
    }

    public synchronized long rateBytesPerSecond() {
        if (active.isEmpty()) return 0L;
        long now = System.nanoTime();
        prune(now);
        long bytes = 0L;
        for (long[] sample : samples) bytes += sample[1];
        long span = Math.max(SECOND_NANOS, Math.min(WINDOW_NANOS, now - since));
        return (long) (bytes * (double) SECOND_NANOS / span);
    }

    private void prune(long now) {
        while (!samples.isEmpty() && now - samples.peekFirst()[0] > WINDOW_NANOS) samples.removeFirst();
    }
}
