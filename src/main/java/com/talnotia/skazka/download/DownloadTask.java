/*
 * The lifecycle part of one queued download: its id (the queue record key), state, the number of
 * failed attempts, the time of its next retry and the time of its last change. Tasks are
 * immutable; withState gives the changed copy. Equality covers every field, so a store can skip
 * writing tasks that did not change.
 */
package com.talnotia.skazka.download;

import java.util.Objects;

/** Immutable lifecycle snapshot of one download. */
public final class DownloadTask {
    private final String id;
    private final DownloadState state;
    private final int retries;
    private final long retryAt;
    private final long updatedAt;

    /** A retryAt of 0 means no retry is scheduled; a null id becomes "". */
    public DownloadTask(String id, DownloadState state, int retries, long retryAt, long updatedAt) {
        this.id = id == null ? "" : id;
        this.state = state;
        this.retries = retries;
        this.retryAt = retryAt;
        this.updatedAt = updatedAt;
    }

    public String id() { return id; }
    public DownloadState state() { return state; }
    public int retries() { return retries; }
    public long retryAt() { return retryAt; }
    public long updatedAt() { return updatedAt; }

    /** Same id, new lifecycle fields. */
    public DownloadTask withState(DownloadState state, int retries, long retryAt, long updatedAt) {
        return new DownloadTask(id, state, retries, retryAt, updatedAt);
    }

    @Override public boolean equals(Object other) {
        if (this == other) return true;
        if (!(other instanceof DownloadTask that)) return false;
        return id.equals(that.id) && state == that.state && retries == that.retries
                && retryAt == that.retryAt && updatedAt == that.updatedAt;
    }

    @Override public int hashCode() { return Objects.hash(id, state, retries, retryAt, updatedAt); }
}
