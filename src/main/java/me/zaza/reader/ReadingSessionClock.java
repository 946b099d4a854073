/*
 * Sums the monotonic time that falls between samples while reading was active.
 */
package me.zaza.reader;

/** Accumulates monotonic time spent while reading is marked active. */
public final class ReadingSessionClock {
    private long total;
    private long previous = -1;
    private boolean active;

    /** Sample a monotonic clock reading and return total active duration. */
    public long sample(long monotonicMillis, boolean authoritativeReadingActive) {
        if (monotonicMillis < 0) throw new IllegalArgumentException("Negative monotonic time");
        // The flag passed with the previous sample decides whether an interval counts. For
        // example, sample(1000,true) then sample(1600,false) gives 600. A clock that goes
        // backwards adds nothing and only resets the baseline.
        if (previous >= 0 && monotonicMillis >= previous && active) {
            total += monotonicMillis - previous;
        }
        previous = monotonicMillis;
        active = authoritativeReadingActive;
        return total;
    }

    public long duration() {return total;}
    public void reset() {total = 0; active = false; previous = -1;}
}
