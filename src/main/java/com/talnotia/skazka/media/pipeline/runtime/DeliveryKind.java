/*
 * Tells whether a delivery points at the source image or at a stored derivative.
 */
package com.talnotia.skazka.media.pipeline.runtime;

public enum DeliveryKind {
    ORIGINAL,
    CACHED_DERIVATIVE
}
