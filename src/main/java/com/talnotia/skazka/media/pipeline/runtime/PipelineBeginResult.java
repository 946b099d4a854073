/*
 * Marker type for begin's results: DeliveryReady or ProcessingRequired.
 */
package com.talnotia.skazka.media.pipeline.runtime;

public interface PipelineBeginResult {}
