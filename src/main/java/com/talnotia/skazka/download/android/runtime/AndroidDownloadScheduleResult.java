/*
 * Reports which backend a schedule call chose, the system identifier it received, and whether
 * fallback was used.
 */
package com.talnotia.skazka.download.android.runtime;

import java.util.Objects;

/** Selected backend and fallback facts. */
public final class AndroidDownloadScheduleResult {
    private final AndroidDownloadBackend backend;
    private final String systemId;
    private final boolean fallbackUsed;

    public AndroidDownloadScheduleResult(
            AndroidDownloadBackend backend,
            String systemId,
            boolean fallbackUsed
    ) {
        this.backend = Objects.requireNonNull(backend, "backend");
        // A null system id is stored as the empty string, so systemId() never returns null.
        this.systemId = systemId == null ? "" : systemId;
        this.fallbackUsed = fallbackUsed;
    }

    public AndroidDownloadBackend backend() { return backend; }

    public String systemId() { return systemId; }

    public boolean fallbackUsed() { return fallbackUsed; }
}
