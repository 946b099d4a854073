/*
 * The rules of the download queue: which states count as active, pending or terminal, when a task
 * may start, how long a failed task waits before its next attempt, and which state a user command
 * or a failure leads to. Retries back off exponentially from 30 s, doubling per failed attempt up
 * to 30 min. A command that does not fit the task's state is refused with an
 * IllegalStateException, so callers can dry-run a command to see whether it applies.
 */
package com.talnotia.skazka.download;

/** Stateless queue rules shared by the queue runner, the jobs and the downloads screen. */
public final class QueuePolicy {
    private static final long RETRY_BASE_MILLIS = 30_000L;
    private static final long RETRY_MAX_MILLIS = 30L * 60L * 1_000L;

    private QueuePolicy() {
    }

    /**
     * Active tasks are the ones the downloader still works on by itself: queued, held for the
     * network or a retry, or in transfer. Null (an unknown state) is not active.
     */
    public static boolean isActive(DownloadState state) {
        return state == DownloadState.WAITING || state == DownloadState.RUNNING
                || state == DownloadState.VERIFYING || state == DownloadState.RETRY
                || state == DownloadState.NETWORK;
    }

    /**
     * A pending task has not reached an outcome and is not stopped by an error or a pause, which
     * is the same set as the active states.
     */
    public static boolean isPending(DownloadState state) {
        return isActive(state);
    }

    /**
     * Terminal tasks never run again without being queued anew. ERROR and PAUSED are not terminal:
     * the user can retry or resume them.
     */
    public static boolean isTerminal(DownloadState state) {
        return state == DownloadState.DONE || state == DownloadState.SKIPPED
                || state == DownloadState.CANCELLED;
    }

    /**
     * Waiting and network-held tasks may start at once; a retry only once its retryAt has come.
     */
    public static boolean isEligible(DownloadTask task, long now) {
        if (task == null) return false;
        if (task.state() == DownloadState.WAITING || task.state() == DownloadState.NETWORK) return true;
        return task.state() == DownloadState.RETRY && task.retryAt() <= now;
    }

    /**
     * Time of the next attempt after the given number of failed attempts: 30 s after the first,
     * 60 s after the second, 120 s after the third, capped at 30 min. Fewer than one counts as
     * one.
     */
    public static long retryAt(int retries, long now) {
        int exponent = Math.max(1, Math.min(16, retries)) - 1;
        long delay = Math.min(RETRY_MAX_MILLIS, RETRY_BASE_MILLIS << exponent);
        return now > Long.MAX_VALUE - delay ? Long.MAX_VALUE : now + delay;
    }

    /**
     * Counts one more failed attempt. While the count stays within maxRetries the task goes to
     * RETRY at retryAt(count, now); the failure after that makes it an ERROR with no retry time.
     * With maxRetries 3, the first three failures retry and the fourth is an error.
     */
    public static DownloadTask afterFailure(DownloadTask task, int maxRetries, long now) {
        int attempts = task.retries() + 1;
        if (attempts <= maxRetries) {
            return task.withState(DownloadState.RETRY, attempts, retryAt(attempts, now), now);
        }
        return task.withState(DownloadState.ERROR, attempts, 0L, now);
    }

    /**
     * PAUSE stops an active task and keeps its attempt count. RESUME puts a paused task back in
     * the queue and RETRY a failed one, both with a fresh attempt count. CANCEL ends any task that
     * is not done or already cancelled. Every move clears the retry time.
     *
     * @throws IllegalStateException when the command does not apply to the task's state
     */
    public static DownloadTask apply(DownloadTask task, DownloadCommand command, long now) {
        DownloadState state = task.state();
        switch (command) {
            case PAUSE:
                if (isActive(state)) return task.withState(DownloadState.PAUSED, task.retries(), 0L, now);
                break;
            case RESUME:
                if (state == DownloadState.PAUSED) return task.withState(DownloadState.WAITING, 0, 0L, now);
                break;
            case RETRY:
                if (state == DownloadState.ERROR) return task.withState(DownloadState.WAITING, 0, 0L, now);
                break;
            case CANCEL:
                if (state != DownloadState.DONE && state != DownloadState.CANCELLED) {
                    return task.withState(DownloadState.CANCELLED, task.retries(), 0L, now);
                }
                break;
        }
        throw new IllegalStateException(command + " does not apply to a " + state + " task");
    }
}
