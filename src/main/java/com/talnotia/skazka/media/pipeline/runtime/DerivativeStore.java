/*
 * Looks up processed derivatives by cache key; commit returns the stored entry, whose key the
 * runtime checks against its own.
 */
package com.talnotia.skazka.media.pipeline.runtime;

import com.talnotia.skazka.media.pipeline.DerivativeCacheKey;

import java.util.Optional;

public interface DerivativeStore {
    Optional<StoredDerivative> find(DerivativeCacheKey key);
    StoredDerivative commit(DerivativeCacheKey key, ProcessedDerivative derivative);
}
