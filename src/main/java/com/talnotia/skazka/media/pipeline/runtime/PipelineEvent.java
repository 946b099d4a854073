/*
 * One telemetry record of a pipeline step, with its text fields trimmed on construction.
 */
package com.talnotia.skazka.media.pipeline.runtime;

import com.talnotia.skazka.media.pipeline.ImageProfile;

import java.util.Objects;

public record PipelineEvent(PipelineEventType type, String canonicalId, ImageProfile profile, String cacheKeyId,
        String providerId, String reason) {
    public PipelineEvent {
        type = Objects.requireNonNull(type, "type");
        canonicalId = Objects.requireNonNull(canonicalId, "canonicalId").trim();
        profile = Objects.requireNonNull(profile, "profile");
        // Cache key and provider id are optional, and null becomes "", as in pass-through events.
        cacheKeyId = cacheKeyId == null ? "" : cacheKeyId.trim();
        providerId = providerId == null ? "" : providerId.trim();
        reason = Objects.requireNonNull(reason, "reason").trim();
        // Identity and reason are checked after trimming, so values made only of whitespace throw.
        if (canonicalId.isEmpty() || reason.isEmpty()) throw new IllegalArgumentException("event identity and reason must not be blank");
    }
}
