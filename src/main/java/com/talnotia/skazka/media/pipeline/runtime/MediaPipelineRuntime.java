/*
 * Decides how one image request is delivered: as the source, from the derivative cache, or after
 * provider processing. begin asks the quality gate for a plan and returns either DeliveryReady or
 * a ProcessingRequired that carries the provider request. The caller does that work and passes its
 * result to complete, which validates it, stores it and returns the delivery. Each branch records
 * one telemetry event, except a cache miss, which records two.
 */
package com.talnotia.skazka.media.pipeline.runtime;

import com.talnotia.skazka.media.pipeline.DerivativeCacheKey;
import com.talnotia.skazka.media.pipeline.ImageProcessingPlan;
import com.talnotia.skazka.media.pipeline.ImageQualityGate;
import com.talnotia.skazka.media.pipeline.ProcessingProvider;

import java.util.Objects;
import java.util.Optional;

public final class MediaPipelineRuntime {
    private final ProcessingProvider provider;
    private final DerivativeStore store;
    private final PipelineTelemetry telemetry;

    public MediaPipelineRuntime(ProcessingProvider provider, DerivativeStore store, PipelineTelemetry telemetry) {
        this.provider = Objects.requireNonNull(provider, "provider");
        this.store = Objects.requireNonNull(store, "store");
        this.telemetry = Objects.requireNonNull(telemetry, "telemetry");
    }

    public PipelineBeginResult begin(PipelineRequest request) {
        Objects.requireNonNull(request, "request");
        ImageProcessingPlan plan = ImageQualityGate.plan(request.source(), request.client(), request.policy());
        // Without transforms the source is served unchanged and the store is never consulted;
        // plan.reason() must be non-blank or the event constructor throws.
        if (!plan.transforms()) {
            record(PipelineEventType.PASS_THROUGH, request, "", "", plan.reason());
            return new DeliveryReady(MediaDeliveryRef.original(request.source()));
        }
        DerivativeCacheKey cacheKey = DerivativeCacheKey.fromPlan(plan, request.processingRevision());
        String stableKey = cacheKey.stableId();
        Optional<StoredDerivative> cached = store.find(cacheKey);
        if (cached.isPresent()) {
            record(PipelineEventType.CACHE_HIT, request, stableKey, "", "canonical derivative cache hit");
            return new DeliveryReady(MediaDeliveryRef.cached(cached.get()));
        }
        // A miss records CACHE_MISS and then PROCESS_REQUESTED before handing the work back; begin
        // never commits anything.
        record(PipelineEventType.CACHE_MISS, request, stableKey, "", "canonical derivative cache miss");
        record(PipelineEventType.PROCESS_REQUESTED, request, stableKey, provider.id(), "provider work requested behind internal boundary");
        return new ProcessingRequired(request, plan, cacheKey, provider.requestFor(plan));
    }

    public DeliveryReady complete(ProcessingRequired work, ProcessedDerivative processed) {
        Objects.requireNonNull(work, "work");
        Objects.requireNonNull(processed, "processed");
        // Rejection is checked before commit, so an invalid derivative is never stored and the
        // caller gets InvalidDerivativeException with the gate's reason.
        var rejection = ImageQualityGate.derivativeRejectionReason(work.plan(), processed.derivative(), work.request().client());
        if (rejection.isPresent()) {
            record(PipelineEventType.DERIVATIVE_REJECTED, work.request(), work.cacheKey().stableId(), provider.id(), rejection.get());
            throw new InvalidDerivativeException(rejection.get());
        }
        // A valid derivative that the gate finds no better than the source is logged as rejected,
        // the source is returned, and nothing is committed.
        if (ImageQualityGate.preferOriginalAfterTransform(work.plan(), processed.derivative(), work.request().client())) {
            record(PipelineEventType.DERIVATIVE_REJECTED, work.request(), work.cacheKey().stableId(), provider.id(),
                    "derivative did not materially improve the canonical original");
            return new DeliveryReady(MediaDeliveryRef.original(work.request().source()));
        }
        StoredDerivative stored = store.commit(work.cacheKey(), processed);
        // This throws after commit has returned, so no accepted event is recorded and no delivery
        // is returned.
        if (!stored.cacheKey().equals(work.cacheKey())) throw new IllegalStateException("store returned a mismatched cache key");
        record(PipelineEventType.DERIVATIVE_ACCEPTED, work.request(), work.cacheKey().stableId(), provider.id(),
                "derivative passed Quality Gate and entered Skazka cache");
        return new DeliveryReady(MediaDeliveryRef.cached(stored));
    }

    /**
     * Every event takes its id from the request's source and its profile from the policy, so both
     * must be non-null here.
     */
    private void record(PipelineEventType type, PipelineRequest request, String cacheKeyId, String providerId, String reason) {
        telemetry.record(new PipelineEvent(type, request.source().canonicalId(), request.policy().profile(), cacheKeyId, providerId, reason));
    }

    /**
     * Unchecked, so callers of complete must catch it to handle a rejected derivative.
     */
    public static final class InvalidDerivativeException extends RuntimeException {
        public InvalidDerivativeException(String reason) { super(reason); }
    }
}
