/*
 * Holds a provider call as a required URI plus an unmodifiable copy of its headers; null entries
 * are rejected.
 */
package com.talnotia.skazka.media.pipeline;

import java.net.URI;
import java.util.Map;
import java.util.Objects;

public record ProviderRequest(URI uri, Map<String, String> headers) {
    public ProviderRequest {
        uri = Objects.requireNonNull(uri, "uri");
        headers = Map.copyOf(Objects.requireNonNull(headers, "headers"));
    }
}
