/*
 * Tracks one catalog search call against a 60-second limit on the elapsed-realtime clock, with
 * state shared between the searching thread and any thread that cancels or expires it. The worker
 * calls check, budget and awaitRetry between steps and registers its live connection with attach
 * and detach. cancel or expire marks the call terminal, wakes awaitRetry and disconnects the
 * attached connection in the background. finish and stop compete on the terminal flag, so only the
 * first caller gets true.
 */
package me.zaza.reader;

import android.os.SystemClock;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.HttpURLConnection;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

final class CatalogSearchCall {
    static final long LIMIT_MS = 60_000L;
    /**
     * A single daemon thread runs disconnects one at a time and never keeps the process alive.
     */
    private static final ExecutorService CANCELLATIONS =
            Executors.newSingleThreadExecutor(task -> {
                Thread thread = new Thread(task, "HubSearchCancel");
                thread.setDaemon(true);
                return thread;
            });
    final long startedAt = SystemClock.elapsedRealtime();
    final long deadline = startedAt + LIMIT_MS;
    volatile boolean warming;
    private HttpURLConnection active;
    private boolean terminal;
    private boolean cancelled;
    private boolean expired;

    static final class Deadline extends InterruptedIOException {
        Deadline() { super("search_deadline"); }
    }

    static final class Cancelled extends InterruptedIOException {
        Cancelled() { super("search_cancelled"); }
    }

    synchronized boolean ended() { return terminal; }

    synchronized void check() throws IOException {
        // The deadline is tested first, so an expired call throws Deadline even though stop also
        // sets cancelled.
        if (expired || SystemClock.elapsedRealtime() >= deadline) throw new Deadline();
        if (cancelled || Thread.currentThread().isInterrupted()) throw new Cancelled();
    }

    synchronized int budget(int maxMillis) throws IOException {
        check();
        // Clamps a timeout to the time left and never returns 0; e.g. maxMillis 15000 with 4000 ms
        // left gives 4000.
        return (int) Math.max(1L, Math.min(maxMillis, deadline - SystemClock.elapsedRealtime()));
    }

    synchronized void attach(HttpURLConnection connection) throws IOException {
        check();
        // check runs under the same lock as stop, so no connection can be attached after the call
        // has ended and then be missed by the disconnect.
        active = connection;
    }

    synchronized void detach(HttpURLConnection connection) {
        // Clears the slot only if it still holds this connection, so a late detach cannot drop a
        // newer one.
        if (active == connection) active = null;
    }

    synchronized void awaitRetry(long delay) throws IOException {
        // The wait is at least 1 ms and capped at the time left; e.g. a delay of 5000 with 2000 ms
        // left waits about 2000 ms, after which check throws Deadline.
        long target = SystemClock.elapsedRealtime() + Math.min(Math.max(1L, delay),
                Math.max(1L, deadline - SystemClock.elapsedRealtime()));
        while (true) {
            check();
            long remaining = target - SystemClock.elapsedRealtime();
            if (remaining <= 0L) return;
            try {
                // wait releases the monitor so stop can run; its notifyAll wakes this loop, and
                // check then throws.
                wait(remaining);
            } catch (InterruptedException error) {
                Thread.currentThread().interrupt();
                throw new Cancelled();
            }
        }
    }

    /**
     * Marks normal completion; after it, cancel and expire do nothing and return false.
     */
    synchronized boolean finish() {
        if (terminal) return false;
        terminal = true;
        return true;
    }

    void cancel() { stop(false); }

    boolean expire() { return stop(true); }

    private boolean stop(boolean deadline) {
        HttpURLConnection connection;
        synchronized (this) {
            if (terminal) return false;
            terminal = true;
            cancelled = true;
            // Only an end by deadline sets expired, which makes check throw Deadline instead of
            // Cancelled.
            expired = deadline;
            connection = active;
            active = null;
            notifyAll();
        }
        // Disconnect off the caller's thread, since it may block.
        if (connection != null) CANCELLATIONS.execute(() -> {
            try {
                connection.disconnect();
            } catch (RuntimeException ignored) {
            }
        });
        return true;
    }
}
