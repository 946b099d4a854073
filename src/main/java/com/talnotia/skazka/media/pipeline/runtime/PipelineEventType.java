/*
 * Steps that begin and complete report to telemetry.
 */
package com.talnotia.skazka.media.pipeline.runtime;

public enum PipelineEventType {
    PASS_THROUGH,
    CACHE_HIT,
    CACHE_MISS,
    PROCESS_REQUESTED,
    DERIVATIVE_ACCEPTED,
    DERIVATIVE_REJECTED
}
