/*
 * An update transfer answered with an HTTP status other than success. The status stays readable
 * so an adapter can retry only the temporary ones.
 */
package com.talnotia.skazka.update.android;

import java.io.IOException;

public final class UpdateHttpException extends IOException {
    private final int status;

    public UpdateHttpException(int status, Throwable cause) {
        super("Unexpected HTTP status " + status, cause);
        this.status = status;
    }

    public int status() { return status; }
}
