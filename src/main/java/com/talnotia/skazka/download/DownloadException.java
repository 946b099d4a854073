/*
 * An IOException that carries a DownloadErrorCategory and, when a response was seen, its HTTP
 * status. Callers walk cause chains for it to tell a size limit or a cancellation from a plain
 * network failure.
 */
package com.talnotia.skazka.download;

import java.io.IOException;

/** Categorised transfer failure. */
public class DownloadException extends IOException {
    private final DownloadErrorCategory category;
    private final int httpStatus;

    public DownloadException(DownloadErrorCategory category, String message) {
        this(category, 0, message);
    }

    /** A status of 0 means no HTTP response was involved. */
    public DownloadException(DownloadErrorCategory category, int httpStatus, String message) {
        this(category, httpStatus, message, null);
    }

    public DownloadException(DownloadErrorCategory category, int httpStatus, String message,
            Throwable cause) {
        super(message, cause);
        this.category = category;
        this.httpStatus = httpStatus;
    }

    public DownloadErrorCategory category() {
        return category;
    }

    public int httpStatus() {
        return httpStatus;
    }

    /**
     * True when a later attempt may succeed: a server's temporary refusal, a network failure, or a
     * partial or changed body whose next attempt continues or starts over. Rule, integrity,
     * storage and cancellation failures would fail the same way again.
     */
    public boolean retryable() {
        return switch (category) {
            case HTTP_RETRYABLE, RANGE_INVALID, CONTENT_CHANGED, CONTENT_TRUNCATED, DNS_FAILURE,
                    CONNECT_TIMEOUT, READ_TIMEOUT, IO_FAILURE, MIRRORS_EXHAUSTED -> true;
            default -> false;
        };
    }
}
