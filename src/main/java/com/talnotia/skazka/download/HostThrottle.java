/*
 * Spaces out requests to each host and holds a host back after it refused work. before() blocks
 * the calling thread until the host's stored backoff deadline has passed and at least the request
 * delay has gone by since the last request slot given out for that host. rejected() turns a 429
 * or 503 into a deadline: the Retry-After wait when the reply has one, else 30 s (at least the
 * request delay), never more than one hour ahead. Deadlines live in a BackoffStore, so they outlive
 * the process; request slots are kept in memory only.
 */
package com.talnotia.skazka.download;

import java.io.InterruptedIOException;
import java.net.URI;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/** Per-host request spacing and 429/503 backoff. */
public final class HostThrottle {
    /** Per-host backoff deadlines in wall-clock milliseconds; 0 means none. */
    public interface BackoffStore {
        long read(String host);
        void write(String host, long until);
        void remove(String host);
    }

    private static final long DEFAULT_BACKOFF_MILLIS = 30_000L;
    private static final long MAX_BACKOFF_MILLIS = 60L * 60L * 1_000L;

    private final BackoffStore store;
    /** Lower-cased host to the earliest time its next request may start. */
    private final Map<String, Long> nextSlot = new HashMap<>();

    public HostThrottle(BackoffStore store) {
        this.store = store;
    }

    /**
     * Waits for the host, then takes the next request slot. A deadline found already passed is
     * removed from the store.
     *
     * @throws InterruptedIOException when the thread is interrupted while it waits; the interrupt
     *         flag is set again
     */
    public void before(URI uri, long delayMillis) throws InterruptedIOException {
        String host = host(uri);
        long now = System.currentTimeMillis();
        long until = store.read(host);
        // Re-read after each wait: another request may have pushed the deadline later meanwhile.
        while (until > now) {
            sleep(until - now);
            now = System.currentTimeMillis();
            until = store.read(host);
        }
        if (until > 0L) {
            synchronized (nextSlot) {
                long current = store.read(host);
                if (current > 0L && current <= now) store.remove(host);
            }
        }
        long slot;
        synchronized (nextSlot) {
            slot = Math.max(now, nextSlot.getOrDefault(host, 0L));
            nextSlot.put(host, slot + Math.max(0L, delayMillis));
        }
        if (slot > now) sleep(slot - now);
    }

    /** Other statuses are not throttling replies and leave the host alone. */
    public void rejected(URI uri, int status, String retryAfter, long delayMillis) {
        if (status != 429 && status != 503) return;
        long now = System.currentTimeMillis();
        long wait = RetryAfter.millis(retryAfter, now);
        if (wait <= 0L) wait = Math.max(DEFAULT_BACKOFF_MILLIS, delayMillis);
        synchronized (nextSlot) {
            store.write(host(uri), now + Math.min(MAX_BACKOFF_MILLIS, wait));
        }
    }

    private static String host(URI uri) {
        return uri.getHost().toLowerCase(Locale.ROOT);
    }

    private static void sleep(long millis) throws InterruptedIOException {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException interrupted) {
            Thread.currentThread().interrupt();
            throw new InterruptedIOException("Host throttle wait interrupted");
        }
    }
}
