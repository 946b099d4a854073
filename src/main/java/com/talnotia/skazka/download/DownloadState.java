/*
 * Lifecycle states of one queued download. Queue records store them as lower-case names
 * ("waiting", "retry", ...), so the names are part of the stored format.
 */
package com.talnotia.skazka.download;

/** State of a download task; QueuePolicy decides the moves between them. */
public enum DownloadState {
    /** Queued and ready to start. */
    WAITING,
    /** The body is being transferred. */
    RUNNING,
    /** The transfer finished and the files are being checked and committed. */
    VERIFYING,
    /** Failed and scheduled to start again at retryAt. */
    RETRY,
    /** Held until an allowed network is available. */
    NETWORK,
    /** Stopped by the user or the system until resumed. */
    PAUSED,
    /** Failed for good until the user retries it. */
    ERROR,
    /** Not needed any more, for example because the chapter was already read. */
    SKIPPED,
    /** Cancelled by the user. */
    CANCELLED,
    /** Downloaded and stored. */
    DONE
}
