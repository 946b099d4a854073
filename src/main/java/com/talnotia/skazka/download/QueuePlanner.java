/*
 * Picks the one task the queue may start now. Only one download runs at a time, so while any task
 * is running or verifying there is no candidate. Otherwise tasks that are ready without waiting
 * (waiting or network-held) come before retries that have come due, each group in the order
 * given; due retries go by their retry time. The wake-up is the earliest retry still in the
 * future.
 */
package com.talnotia.skazka.download;

import java.util.Collection;

/** Orders and limits the download queue. */
public final class QueuePlanner {
    private QueuePlanner() {
    }

    public static QueuePlan plan(Collection<DownloadTask> tasks, long now) {
        DownloadTask ready = null;
        DownloadTask dueRetry = null;
        long wakeAt = 0L;
        boolean busy = false;
        boolean allTerminal = true;
        if (tasks != null) for (DownloadTask task : tasks) {
            if (task == null) continue;
            DownloadState state = task.state();
            if (!QueuePolicy.isTerminal(state)) allTerminal = false;
            if (state == DownloadState.RUNNING || state == DownloadState.VERIFYING) busy = true;
            if (state == DownloadState.RETRY && task.retryAt() > now
                    && (wakeAt == 0L || task.retryAt() < wakeAt)) wakeAt = task.retryAt();
            if (!QueuePolicy.isEligible(task, now)) continue;
            if (state != DownloadState.RETRY) {
                if (ready == null) ready = task;
            } else if (dueRetry == null || task.retryAt() < dueRetry.retryAt()) {
                dueRetry = task;
            }
        }
        DownloadTask candidate = busy ? null : ready != null ? ready : dueRetry;
        return new QueuePlan(candidate, wakeAt, allTerminal);
    }
}
