/*
 * Names why a transfer failed, so callers can decide on retry, failover or a message without
 * parsing exception text. The HTTP transfer client raises the rule-based categories (policy,
 * redirect, status, range, type, size, cancellation, truncation); the others belong to the
 * storage, mirror and segmented parts of the engine.
 */
package com.talnotia.skazka.download;

/** Category of a failed download step. */
public enum DownloadErrorCategory {
    URI_REJECTED,
    REDIRECT_ERROR,
    HTTP_RETRYABLE,
    HTTP_FATAL,
    RANGE_INVALID,
    CONTENT_TYPE_MISMATCH,
    CONTENT_CHANGED,
    CONTENT_TRUNCATED,
    HASH_MISMATCH,
    SIZE_LIMIT,
    DNS_FAILURE,
    CONNECT_TIMEOUT,
    READ_TIMEOUT,
    TLS_FAILURE,
    IO_FAILURE,
    CANCELLED,
    STORAGE_FULL,
    PERMISSION_DENIED,
    ATOMIC_COMMIT,
    MIRRORS_EXHAUSTED
}
