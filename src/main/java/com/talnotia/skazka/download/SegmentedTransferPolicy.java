/*
 * Holds a validated configuration and decides whether a transfer of a given byte size is split
 * into 1, 2 or 4 segments. Only `segmentsFor` uses the thresholds. The factories give a fixed-off
 * policy and an adaptive one capped at four segments. Equality and hashing cover all five fields.
 */
package com.talnotia.skazka.download;

import java.util.Objects;

/** Conservative policy for choosing the number of physical segments. */
public final class SegmentedTransferPolicy {
    private static final long MIB = 1024L * 1024L;

    private final boolean enabled; private final int maxSegments;
    private final long twoSegmentThresholdBytes;
    private final long fourSegmentThresholdBytes; private final long minSegmentBytes;

    public SegmentedTransferPolicy(boolean enabled, int maxSegments, long twoSegmentThresholdBytes,
            long fourSegmentThresholdBytes, long minSegmentBytes) {
        // The constructor accepts up to 8, but `segmentsFor` never returns more than 4, so any
        // value from 4 to 8 behaves the same.
        if (maxSegments < 1 || maxSegments > 8) throw new IllegalArgumentException("maxSegments must be 1..8");
        if (twoSegmentThresholdBytes <= 0 || fourSegmentThresholdBytes < twoSegmentThresholdBytes || minSegmentBytes <= 0)
            throw new IllegalArgumentException("Invalid segmented thresholds");
        this.enabled = enabled; this.maxSegments = maxSegments;
        this.twoSegmentThresholdBytes = twoSegmentThresholdBytes;
        this.fourSegmentThresholdBytes = fourSegmentThresholdBytes; this.minSegmentBytes = minSegmentBytes;
    }

    /**
     * `enabled` is false, so `segmentsFor` always returns 1; the thresholds are only there to pass
     * validation.
     */
    public static SegmentedTransferPolicy disabled() { return new SegmentedTransferPolicy(false, 1, 8 * MIB, 64 * MIB, 4 * MIB); }
    public static SegmentedTransferPolicy adaptive() { return new SegmentedTransferPolicy(true, 4, 8 * MIB, 64 * MIB, 4 * MIB); }

    public boolean enabled() { return enabled; } public int maxSegments() { return maxSegments; }
    public long twoSegmentThresholdBytes() { return twoSegmentThresholdBytes; }
    public long fourSegmentThresholdBytes() { return fourSegmentThresholdBytes; }
    public long minSegmentBytes() { return minSegmentBytes; }

    /**
     * Checks the larger split first, and each split also needs every segment to be at least
     * `minSegmentBytes`. With `adaptive()`: 100 MiB gives 4 (25 MiB per segment), 10 MiB gives 2
     * (5 MiB each), and 6 MiB gives 1. Zero, negative or unknown sizes always give 1.
     */
    public int segmentsFor(long totalBytes) {
        if (!enabled || totalBytes <= 0 || maxSegments == 1) return 1;
        // With custom values this size check can fail even above the threshold. For example, with
        // a 4 MiB minimum, 10 MiB split four ways is 2.5 MiB, so the method drops to the
        // two-segment check.
        if (maxSegments >= 4 && totalBytes >= fourSegmentThresholdBytes && totalBytes / 4 >= minSegmentBytes) return 4;
        if (maxSegments >= 2 && totalBytes >= twoSegmentThresholdBytes && totalBytes / 2 >= minSegmentBytes) return 2;
        return 1;
    }

    @Override public boolean equals(Object other) {
        if (this == other) return true;
        if (!(other instanceof SegmentedTransferPolicy that)) return false;
        return enabled == that.enabled && maxSegments == that.maxSegments
                && twoSegmentThresholdBytes == that.twoSegmentThresholdBytes
                && fourSegmentThresholdBytes == that.fourSegmentThresholdBytes
                && minSegmentBytes == that.minSegmentBytes;
    }
    @Override public int hashCode() { return Objects.hash(enabled, maxSegments, twoSegmentThresholdBytes, fourSegmentThresholdBytes, minSegmentBytes); }
}
