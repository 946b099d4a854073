/*
 * Names the step of a transfer that a telemetry event reports.
 */
package com.talnotia.skazka.download;

/** Step of a transfer reported to a TransferTelemetryListener. */
public enum TransferTelemetryStage {
    /** The Android runtime chose where a task runs (job, foreground or deferred work). */
    EXECUTION_BACKEND
}
