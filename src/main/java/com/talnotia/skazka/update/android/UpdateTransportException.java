/*
 * An update transfer failed below HTTP: no connection, a timeout, a refused URL or a closed gate.
 * retryable is true only for timeouts and dropped connections, which a second attempt may cure.
 */
package com.talnotia.skazka.update.android;

import java.io.IOException;

public final class UpdateTransportException extends IOException {
    private final boolean retryable;

    public UpdateTransportException(String message, Throwable cause, boolean retryable) {
        super(message, cause);
        this.retryable = retryable;
    }

    public boolean retryable() { return retryable; }
}
