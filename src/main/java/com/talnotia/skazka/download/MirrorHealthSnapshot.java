/*
 * Immutable health record for one mirror endpoint: success and failure counts, the run of
 * consecutive failures, a cooldown deadline, a smoothed latency and the name of the last failure
 * category. afterSuccess and afterFailure return new records instead of changing this one. Callers
 * compare coolingDown against wall-clock milliseconds, so the deadline is in the same units.
 */
package com.talnotia.skazka.download;

import java.util.Objects;

public final class MirrorHealthSnapshot {
    private final String endpointId;
    private final long successes;
    private final long failures;
    private final int consecutiveFailures;
    private final long cooldownUntil;
    private final long lastLatencyMillis;
    private final String lastFailureCategory;

    public MirrorHealthSnapshot(String endpointId, long successes, long failures,
                                int consecutiveFailures, long cooldownUntil,
                                long lastLatencyMillis, String lastFailureCategory) {
        // Normalizes every input: null text becomes empty and negative numbers become zero, so a
        // stored or hand-built record can never hold a negative counter or deadline.
        this.endpointId = endpointId == null ? "" : endpointId.trim();
        this.successes = Math.max(0L, successes);
        this.failures = Math.max(0L, failures);
        this.consecutiveFailures = Math.max(0, consecutiveFailures);
        this.cooldownUntil = Math.max(0L, cooldownUntil);
        this.lastLatencyMillis = Math.max(0L, lastLatencyMillis);
        this.lastFailureCategory = lastFailureCategory == null ? "" : lastFailureCategory.trim();
    }

    public static MirrorHealthSnapshot healthy(String endpointId) {
        return new MirrorHealthSnapshot(endpointId, 0L, 0L, 0, 0L, 0L, "");
    }

    public String endpointId() { return endpointId; }
    public long successes() { return successes; }
    public long failures() { return failures; }
    public int consecutiveFailures() { return consecutiveFailures; }
    public long cooldownUntil() { return cooldownUntil; }
    public long lastLatencyMillis() { return lastLatencyMillis; }
    public String lastFailureCategory() { return lastFailureCategory; }

    /**
     * A deadline of zero means no cooldown for any non-negative now; the deadline itself counts as
     * already expired.
     */
    public boolean coolingDown(long nowMillis) {
        return cooldownUntil > nowMillis;
    }

    public MirrorHealthSnapshot afterSuccess(long latencyMillis) {
        // Zero latency means nothing has been measured, so the first sample is taken as is. After
        // that the new value is three quarters old plus one quarter new; for example an old 100
        // and a new 200 give (300 + 200) / 4 = 125.
        long ewma = lastLatencyMillis <= 0L
                ? Math.max(0L, latencyMillis)
                : Math.max(0L, ((lastLatencyMillis * 3L) + latencyMillis) / 4L);
        // A success clears the failure run, the cooldown and the last category, but keeps the
        // total failure count.
        return new MirrorHealthSnapshot(endpointId, successes + 1L, failures, 0, 0L, ewma, "");
    }

    public MirrorHealthSnapshot afterFailure(DownloadErrorCategory category, long cooldownUntil) {
        // A failure keeps the smoothed latency unchanged and records the deadline exactly as the
        // caller computed it.
        return new MirrorHealthSnapshot(endpointId, successes, failures + 1L,
                consecutiveFailures + 1, cooldownUntil, lastLatencyMillis,
                category == null ? "" : category.name());
    }

    /**
     * Equality covers every field, including the endpoint id, so two healthy records for different
     * endpoints are not equal.
     */
    @Override
    public boolean equals(Object other) {
        if (this == other) return true;
        if (!(other instanceof MirrorHealthSnapshot that)) return false;
        return successes == that.successes && failures == that.failures
                && consecutiveFailures == that.consecutiveFailures
                && cooldownUntil == that.cooldownUntil
                && lastLatencyMillis == that.lastLatencyMillis
                && endpointId.equals(that.endpointId)
                && lastFailureCategory.equals(that.lastFailureCategory);
    }

    @Override
    public int hashCode() {
        return Objects.hash(endpointId, successes, failures, consecutiveFailures,
                cooldownUntil, lastLatencyMillis, lastFailureCategory);
    }
}
