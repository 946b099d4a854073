/*
 * Decides whether a mirror failure lets the caller move on to another mirror, and how long a
 * failed mirror stays out of rotation. Integrity failures always get one fixed cooldown. Other
 * failures get a cooldown that starts from a base and doubles with each consecutive failure,
 * capped by a maximum. Instances are immutable once built.
 */
package com.talnotia.skazka.download;

/**
 * Deterministic retry policy for mirror selection failures.
 *
 * <p>Normal transport/status failures use bounded exponential cooldown. Integrity failures receive
 * the penalty cooldown but the caller may still choose another mirror because a different mirror may
 * serve the correct bytes. Size limit, storage, permission, cancellation and commit failures do not
 * fail over to another source.</p>
 */
public final class MirrorHealthPolicy {
    private final long baseCooldownMillis;
    private final long maxCooldownMillis;
    private final long integrityCooldownMillis;

    public MirrorHealthPolicy(long baseCooldownMillis, long maxCooldownMillis,
                              long integrityCooldownMillis) {
        // The maximum must not be below the base, so the cap can never cut the first cooldown
        // short.
        if (baseCooldownMillis <= 0L
                || maxCooldownMillis < baseCooldownMillis
                || integrityCooldownMillis <= 0L) {
            throw new IllegalArgumentException("Invalid mirror cooldown policy");
        }
        this.baseCooldownMillis = baseCooldownMillis;
        this.maxCooldownMillis = maxCooldownMillis;
        this.integrityCooldownMillis = integrityCooldownMillis;
    }

    public static MirrorHealthPolicy defaults() {
        // The defaults are a 5 s base, a 5 min cap and a 10 min integrity cooldown.
        return new MirrorHealthPolicy(5_000L, 5L * 60L * 1_000L, 10L * 60L * 1_000L);
    }

    public boolean mayFailOver(DownloadErrorCategory category) {
        // A failure with no category is treated as retryable elsewhere.
        if (category == null) return true;
        return switch (category) {
            case CANCELLED,
                    SIZE_LIMIT,
                    STORAGE_FULL,
                    PERMISSION_DENIED,
                    ATOMIC_COMMIT -> false;
            default -> true;
        };
    }

    public long cooldownMillis(DownloadErrorCategory category, int consecutiveFailures) {
        // These categories ignore the failure count, so repeated hash mismatches never grow past
        // the integrity cooldown.
        if (category == DownloadErrorCategory.HASH_MISMATCH
                || category == DownloadErrorCategory.CONTENT_TYPE_MISMATCH
                || category == DownloadErrorCategory.CONTENT_CHANGED) {
            return integrityCooldownMillis;
        }
        // The count is clamped to 1..10 and the multiplier to 2^8; with the defaults, 3 failures
        // give 5000 × 4 = 20_000 ms, and 7 failures give 320_000 ms, which is capped to 300_000.
        int exponent = Math.max(1, Math.min(10, consecutiveFailures)) - 1;
        long multiplier = 1L << Math.min(8, exponent);
        // Guards against overflow before multiplying, so an extreme base saturates and the maximum
        // then applies.
        long value = baseCooldownMillis > Long.MAX_VALUE / multiplier
                ? Long.MAX_VALUE : baseCooldownMillis * multiplier;
        return Math.min(maxCooldownMillis, value);
    }

    public long baseCooldownMillis() { return baseCooldownMillis; }
    public long maxCooldownMillis() { return maxCooldownMillis; }
    public long integrityCooldownMillis() { return integrityCooldownMillis; }
}
