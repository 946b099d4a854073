/*
 * Describes what is handed to the client: kind, reference id, MIME type, pixel size and byte size,
 * built from either the source image or a stored derivative.
 */
package com.talnotia.skazka.media.pipeline.runtime;

import com.talnotia.skazka.media.pipeline.ImageSource;

import java.util.Objects;

public record MediaDeliveryRef(DeliveryKind kind, String referenceId, String mimeType, int width, int height,
        long bytes) {
    public MediaDeliveryRef {
        kind = Objects.requireNonNull(kind, "kind");
        // Ids are trimmed before the blank check, so "  " is rejected the same way as "".
        referenceId = Objects.requireNonNull(referenceId, "referenceId").trim();
        mimeType = Objects.requireNonNull(mimeType, "mimeType").trim();
        if (referenceId.isEmpty() || mimeType.isEmpty()) {
            throw new IllegalArgumentException("delivery identifiers must not be blank");
        }
        // All three must be positive, so a source or derivative that reports 0 bytes makes either
        // factory throw.
        if (width <= 0 || height <= 0 || bytes <= 0) {
            throw new IllegalArgumentException("delivery dimensions and size must be positive");
        }
    }

    public static MediaDeliveryRef original(ImageSource source) {
        Objects.requireNonNull(source, "source");
        return new MediaDeliveryRef(DeliveryKind.ORIGINAL, source.canonicalId(), source.mimeType(), source.width(),
                source.height(), source.bytes());
    }

    public static MediaDeliveryRef cached(StoredDerivative stored) {
        Objects.requireNonNull(stored, "stored");
        // The reference id is the store's asset id, and the MIME type comes from the derivative's
        // format, not from the source.
        return new MediaDeliveryRef(DeliveryKind.CACHED_DERIVATIVE, stored.assetId(),
                stored.derivative().format().mimeType(), stored.derivative().width(), stored.derivative().height(),
                stored.derivative().bytes());
    }
}
