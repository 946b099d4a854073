/*
 * Outcome of a finished transfer: the size of the target file, resumed bytes included.
 */
package com.talnotia.skazka.download;

/** Result of HttpTransferClient.download. */
public final class HttpTransferResult {
    private final long bytes;

    public HttpTransferResult(long bytes) {
        this.bytes = bytes;
    }

    public long bytes() { return bytes; }
}
