/*
 * Serializes queue-state work on one low-priority thread, so submitted actions run one at a time,
 * in submission order, off the caller's thread.
 */
package me.zaza.reader;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/** Runs queue-state work in order on one low-priority background thread. */
final class DownloadQueueIo {
    private static final ExecutorService WORKER = Executors.newSingleThreadExecutor(runnable -> {
        Thread thread = new Thread(runnable, "hub-download-state");
        thread.setPriority(Thread.MIN_PRIORITY);
        return thread;
    });

    private DownloadQueueIo() {
    }

    static void execute(Runnable action) {
        WORKER.execute(action);
    }
}
