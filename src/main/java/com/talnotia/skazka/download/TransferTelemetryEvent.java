/*
 * One telemetry fact about a transfer: its stage, where and how it went, the status and byte
 * counts seen, how long it took and waited, a failure category (null when none) and free-form
 * attributes. Fields that a stage does not have are passed as "" or 0.
 */
package com.talnotia.skazka.download;

import java.util.Map;

/** Telemetry event handed to a TransferTelemetryListener. */
public record TransferTelemetryEvent(TransferTelemetryStage stage, String endpoint, String transport,
        int httpStatus, long bytes, long resumedBytes, int segments, long durationMillis,
        long waitMillis, DownloadErrorCategory errorCategory, Map<String, String> attributes) {
}
