/*
 * Result of begin or complete that carries a non-null delivery reference for the caller.
 */
package com.talnotia.skazka.media.pipeline.runtime;

import java.util.Objects;

public record DeliveryReady(MediaDeliveryRef delivery) implements PipelineBeginResult {
    public DeliveryReady {
        delivery = Objects.requireNonNull(delivery, "delivery");
    }
}
