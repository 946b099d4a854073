/*
 * Holds the process-wide runner and telemetry listener in volatile static fields. configure must
 * be called before any scheduled task reaches run, or run throws IllegalStateException.
 */
package com.talnotia.skazka.download.android.runtime;

import com.talnotia.skazka.download.TransferTelemetryListener;

/** Process singleton that connects scheduling facts to Skazka business execution. */
public final class AndroidDownloadRuntime {
    private static volatile AndroidDownloadRunner runner;
    /**
     * Never null: it starts as NOOP, and configureTelemetry maps null back to NOOP.
     */
    private static volatile TransferTelemetryListener telemetry = TransferTelemetryListener.NOOP;

    private AndroidDownloadRuntime() {}

    public static void configure(AndroidDownloadRunner value) {
        if (value == null) {
            throw new IllegalArgumentException("Runner is required");
        }
        runner = value;
    }

    public static boolean isConfigured() {
        return runner != null;
    }

    /** Configures the telemetry listener; null restores the no-op listener. */
    public static void configureTelemetry(TransferTelemetryListener listener) {
        telemetry = listener == null ? TransferTelemetryListener.NOOP : listener;
    }

    static TransferTelemetryListener telemetry() {
        return telemetry;
    }

    public static void clearForTests() {
        runner = null;
        telemetry = TransferTelemetryListener.NOOP;
    }

    static AndroidRuntimeResult run(
            String taskId,
            AndroidRuntimeControl control
    ) throws Exception {
        // Reading the field once into a local keeps the null check and the call on the same
        // runner, even if another thread reconfigures or clears it in between.
        AndroidDownloadRunner current = runner;
        if (current == null) {
            throw new IllegalStateException("AndroidDownloadRuntime runner is not configured");
        }
        AndroidRuntimeResult result = current.run(taskId, control);
        // A runner that returns null is treated as FAILURE.
        return result == null ? AndroidRuntimeResult.FAILURE : result;
    }
}
