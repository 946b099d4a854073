/*
 * Paces transfers by reserving time slots on a shared global schedule and on optional per-group
 * schedules, each measured in bytes per second. Under one lock, acquire picks a start time that is
 * the latest of now and the next free slot of every active schedule. It then moves each active
 * schedule forward by the time this request's bytes take at that schedule's rate, and returns the
 * wait as start minus now. The caller sleeps outside the lock, so other threads can reserve later
 * slots at the same moment. The global next slot, the group next slots and the total wait are
 * shared mutable state guarded by this instance's monitor.
 */
package com.talnotia.skazka.download;

import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.locks.LockSupport;

/**
 * Shared global and bulk-transfer-group limits in an explicitly injected coordination domain.
 *
 * <p>The limiter self-clocks waiting time in {@code nanoTime - nextAllowed} form, so waits are
 * derived from reserved schedule slots rather than accumulated sleep durations.</p>
 */
public final class BandwidthLimiter implements BandwidthController {
    /** Monotonic nanosecond source; injected in tests for deterministic waits. */
    public interface TimeSource { long nanoTime(); }

    /** Blocking sleeper which must abort with {@link InterruptedException} when interrupted. */
    public interface Sleeper { void sleepNanos(long nanos) throws InterruptedException; }

    private static final TimeSource SYSTEM_TIME = System::nanoTime;
    /**
     * parkNanos does not throw when the thread is interrupted; it just returns early. The
     * interrupt check after the sleep in acquire is what turns that into a cancellation.
     */
    private static final Sleeper SYSTEM_SLEEPER = LockSupport::parkNanos;

    private final long globalBytesPerSecond;
    private final Map<String, Long> groupBytesPerSecond;
    private final TimeSource time;
    private final Sleeper sleeper;
    /**
     * Holds the next free slot only for groups that have a positive configured rate; a group not
     * yet seen counts as slot zero.
     */
    private final Map<String, Long> groupNextNanos = new LinkedHashMap<>();
    private long globalNextNanos;
    private long totalThrottledNanos;

    /** Creates a limiter using the platform monotonic clock and park. */
    public BandwidthLimiter(long globalBytesPerSecond, Map<String, Long> groupBytesPerSecond) {
        this(globalBytesPerSecond, groupBytesPerSecond, SYSTEM_TIME, SYSTEM_SLEEPER);
    }

    /** Creates a limiter with deterministic injected monotonic time and sleeping. */
    public BandwidthLimiter(long globalBytesPerSecond, Map<String, Long> groupBytesPerSecond,
                            TimeSource time, Sleeper sleeper) {
        // A rate of zero is allowed here and turns the limit off; only negative rates are
        // rejected.
        if (globalBytesPerSecond < 0L) throw new IllegalArgumentException("globalBytesPerSecond must be >= 0");
        if (time == null || sleeper == null) throw new IllegalArgumentException("Time source and sleeper are required");
        LinkedHashMap<String, Long> groups = new LinkedHashMap<>();
        if (groupBytesPerSecond != null) {
            for (Map.Entry<String, Long> entry : groupBytesPerSecond.entrySet()) {
                // Group ids are trimmed, so two keys that differ only in whitespace collapse into
                // one, and the later entry in iteration order wins.
                String id = clean(entry.getKey());
                Long limit = entry.getValue();
                if (id.isEmpty() || limit == null || limit < 0L) {
                    throw new IllegalArgumentException("Group limits require non-empty id and non-negative rate");
                }
                groups.put(id, limit);
            }
        }
        this.globalBytesPerSecond = globalBytesPerSecond;
        // The constructor copies the caller's map, so later changes to that map do not change the
        // limits.
        this.groupBytesPerSecond = Map.copyOf(groups);
        this.time = time;
        this.sleeper = sleeper;
    }

    /**
     * Reserves all bytes atomically in global and group schedules, then sleeps outside the limiter
     * monitor. A rate of zero means the corresponding limit is disabled.
     */
    @Override
    public void acquire(TransferQoS qos, int bytes) throws IOException {
        // Zero or negative byte counts reserve nothing and never wait.
        if (bytes <= 0) return;
        TransferQoS value = qos == null ? TransferQoS.DEFAULT : qos;
        long waitNanos;
        synchronized (this) {
            long now = time.nanoTime();
            long start = now;
            // Only schedules with a positive rate can delay the start, so a request waits for the
            // later of the two slots it shares.
            if (globalBytesPerSecond > 0L) start = Math.max(start, globalNextNanos);
            long groupLimit = groupBytesPerSecond.getOrDefault(value.groupId(), 0L);
            if (groupLimit > 0L) start = Math.max(start, groupNextNanos.getOrDefault(value.groupId(), 0L));
            // Both schedules advance from the same start, so one request holds a matching slot in
            // each; for example 500 bytes at 1000 B/s moves the slot 500_000_000 ns past start.
            if (globalBytesPerSecond > 0L) {
                globalNextNanos = saturatedAdd(start, durationNanos(bytes, globalBytesPerSecond));
            }
            if (groupLimit > 0L) {
                groupNextNanos.put(value.groupId(), saturatedAdd(start, durationNanos(bytes, groupLimit)));
            }
            // When no schedule is ahead of now, start equals now and the wait is zero.
            waitNanos = Math.max(0L, start - now);
        }
        if (waitNanos <= 0L) return;
        // The lock is taken again because the reservation lock has already been released; the wait
        // is counted before sleeping, even if the sleep is later interrupted.
        synchronized (this) {
            totalThrottledNanos = saturatedAdd(totalThrottledNanos, waitNanos);
        }
        try {
            sleeper.sleepNanos(waitNanos);
        } catch (InterruptedException interrupted) {
            // Restores the interrupt flag that the caught exception cleared, so code further up
            // can still see the cancellation.
            Thread.currentThread().interrupt();
            throw new DownloadException(DownloadErrorCategory.CANCELLED, 0, "Bandwidth wait interrupted",
                    interrupted);
        }
        // Catches an early return from a sleeper such as parkNanos that signals interruption only
        // through the thread's flag.
        if (Thread.currentThread().isInterrupted()) {
            throw new DownloadException(DownloadErrorCategory.CANCELLED, "Bandwidth wait interrupted");
        }
    }

    /** Clears all self-clocked reservations without cancelling threads that already hold grants. */
    public synchronized void reset() {
        globalNextNanos = 0L;
        totalThrottledNanos = 0L;
        groupNextNanos.clear();
    }
    /** Total shaping wait time accounted to grants, recorded before each wait starts. */
    @Override
    public synchronized long totalThrottledNanos() { return totalThrottledNanos; }
    /** Configured shared global rate. */
    public long globalBytesPerSecond() { return globalBytesPerSecond; }
    /** Immutable configured shared bulk-group rates. */
    public Map<String, Long> groupBytesPerSecond() { return groupBytesPerSecond; }

    /**
     * Rounds up so a request never takes less time than its rate allows; for example 1 byte at 3
     * B/s gives (1e9 + 2) / 3 = 333_333_334 ns, and the result is at least 1 ns.
     */
    private static long durationNanos(int bytes, long rate) {
        if (rate <= 0L) return 0L;
        if (bytes > Long.MAX_VALUE / 1_000_000_000L) return Long.MAX_VALUE;
        long numerator = bytes * 1_000_000_000L;
        return Math.max(1L, (numerator + rate - 1L) / rate);
    }

    /**
     * Clamps to Long.MAX_VALUE when adding a positive amount would overflow; this keeps a huge
     * duration from wrapping around to a slot in the past.
     */
    private static long saturatedAdd(long left, long right) {
        if (right > 0L && left > Long.MAX_VALUE - right) return Long.MAX_VALUE;
        return left + right;
    }

    private static String clean(String value) { return value == null ? "" : value.trim(); }
}
