/*
 * What the queue runner should do next: start the candidate task, or, with no candidate, sleep
 * until wakeAt when a retry is scheduled, or stop. allTerminal tells that every planned task has
 * reached an end state.
 */
package com.talnotia.skazka.download;

/** Result of QueuePlanner.plan. */
public final class QueuePlan {
    private final DownloadTask candidate;
    private final long wakeAt;
    private final boolean allTerminal;

    /** A null candidate means nothing may start now; a wakeAt of 0 means no wake-up is due. */
    public QueuePlan(DownloadTask candidate, long wakeAt, boolean allTerminal) {
        this.candidate = candidate;
        this.wakeAt = wakeAt;
        this.allTerminal = allTerminal;
    }

    public boolean hasCandidate() { return candidate != null; }
    public DownloadTask candidate() { return candidate; }
    public boolean hasWakeUp() { return wakeAt > 0; }
    public long wakeAt() { return wakeAt; }
    public boolean allTerminal() { return allTerminal; }
}
