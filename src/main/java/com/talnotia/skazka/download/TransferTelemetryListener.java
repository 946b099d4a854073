/*
 * Receives transfer telemetry events; NOOP drops them.
 */
package com.talnotia.skazka.download;

/** Sink for transfer telemetry. */
public interface TransferTelemetryListener {
    TransferTelemetryListener NOOP = event -> { };

    void event(TransferTelemetryEvent event);
}
