/*
 * Drives a single media player through preparation, seeking, playback, buffering, completion and
 * timed retries. It controls the player through Driver, sets timers through Scheduler and reports
 * to Listener. Every open gets a fresh attempt number, and each player callback passes that number
 * back, so accepts drops callbacks from a released player. begin, failure, surfaceLost and close
 * all increment attempt, which also makes any queued timeout task a no-op. phase is a summary for
 * the listener, while the private flags prepared, seeking, started and buffering are what the
 * transitions actually test.
 */
package me.zaza.reader;

final class MediaPlayback {
    static final long PREPARE_TIMEOUT_MS = 30_000L;
    static final long SEEK_TIMEOUT_MS = 15_000L;
    static final long BUFFER_TIMEOUT_MS = 30_000L;
    /**
     * Counts automatic retries. sample resets the count after sustained playback, and retry(true)
     * resets it as well.
     */
    static final int MAX_AUTO_RETRIES = 2;

    enum Phase { IDLE, PREPARING, RESTORING, READY, PLAYING, PAUSED, BUFFERING, RETRY_WAIT, FAILED, COMPLETE, CLOSED }

    interface Driver { void open(long attempt); float start(float speed); void pause(); void seek(long position); long position(); void release(); }
    interface Scheduler { long now(); void post(Runnable runnable, long delayMs); void cancel(Runnable runnable); }
    interface Listener { void changed(); void ready(); void completed(); }

    private final Driver driver;
    private final Scheduler scheduler;
    private final Listener listener;
    /**
     * When true, prepare, seek and buffer timeouts become retryable failures, while exceptions
     * thrown by the driver never do.
     */
    private final boolean retryTimeout;

    Phase phase = Phase.IDLE;
    long attempt;
    long position;
    long duration;
    float speed = 1f;
    int retries;
    boolean wantPlay;
    boolean complete;
    boolean active = true;

    private boolean prepared;
    private boolean seeking;
    private boolean buffering;
    private boolean started;
    /**
     * Set by pause so that a timeout failing while paused does not reopen the player by itself;
     * cleared by play and retry.
     */
    private boolean automaticBlocked;
    private boolean retryable;
    private long desiredSeek;
    private long inFlightSeek;
    /**
     * Scheduler time at which steady unbuffered playback began, or -1 while playback is not
     * steady.
     */
    private long stableSince = -1L;
    private Runnable prepareTask;
    private Runnable seekTask;
    private Runnable retryTask;
    private Runnable bufferTask;
    private boolean readyReported;
    /**
     * True only while listener.ready runs. Seeks and settles requested from inside that callback
     * are deferred, and prepared applies them after ready returns.
     */
    private boolean notifyingReady;
    boolean played;

    MediaPlayback(Driver driver, Scheduler scheduler, Listener listener, boolean retryTimeout) {
        this.driver = driver;
        this.scheduler = scheduler;
        this.listener = listener;
        this.retryTimeout = retryTimeout;
    }

    boolean closed() { return phase == Phase.CLOSED; }
    boolean ready() { return prepared && !closed(); }
    boolean restoring() { return seeking; }
    boolean playing() { return started && wantPlay && !closed(); }

    boolean accepts(long callbackAttempt) {
        return !closed() && callbackAttempt == attempt;
    }

    void prepare() {
        // Does nothing once prepared or while a prepare or a scheduled retry is pending; IDLE and
        // FAILED fall through to a new open.
        if (closed() || !active || prepared || phase == Phase.PREPARING || phase == Phase.RETRY_WAIT) return;
        begin();
    }

    /**
     * Tears down any previous player first, so at most one driver instance and one set of timeouts
     * is live. The timeout closure captures this attempt's id and fails only if that same attempt
     * is still preparing.
     */
    private void begin() {
        cancelTasks();
        release();
        long id = ++attempt;
        phase = Phase.PREPARING;
        buffering = false;
        stableSince = -1L;
        prepareTask = () -> {
            if (accepts(id) && phase == Phase.PREPARING) failure(id, retryTimeout);
        };
        scheduler.post(prepareTask, PREPARE_TIMEOUT_MS);
        listener.changed();
        // A synchronous throw from open counts as a hard failure rather than a timeout, so it
        // never schedules an automatic retry.
        try { driver.open(id); }
        catch (RuntimeException error) { failure(id, false); }
    }

    void prepared(long callbackAttempt, long mediaDuration) {
        if (!accepts(callbackAttempt) || phase != Phase.PREPARING) return;
        cancelPrepare();
        prepared = true;
        // A negative duration becomes 0, which clamp treats as unknown, leaving positions
        // unbounded above.
        duration = Math.max(0L, mediaDuration);
        position = clamp(position);
        desiredSeek = position;
        phase = complete ? Phase.COMPLETE : Phase.READY;
        if (!readyReported) {
            readyReported = true;
            notifyingReady = true;
            try { listener.ready(); }
            finally { notifyingReady = false; }
        }
        // listener.ready may have closed or failed the player, which changes attempt or clears
        // prepared, and then nothing more applies to this attempt.
        if (!accepts(callbackAttempt) || !prepared) return;
        // A saved or requested position is applied before playback starts; in that case settle
        // runs later from sought.
        if (position > 0L) requestSeek(); else settle();
        listener.changed();
    }

    void restore(long requestedPosition, long mediaDuration, boolean completed) {
        if (closed()) return;
        // Before preparation, the caller's duration is the only bound available for clamping;
        // after preparation, the player's duration is kept.
        if (!prepared) duration = Math.max(0L, mediaDuration);
        position = clamp(requestedPosition);
        desiredSeek = position;
        complete = completed;
        // A completed position drops any play intent, as completed does.
        if (completed) wantPlay = false;
        if (prepared && !notifyingReady) requestSeek();
        listener.changed();
    }

    void seek(long requestedPosition) {
        if (closed()) return;
        position = clamp(requestedPosition);
        desiredSeek = position;
        complete = false;
        if (prepared && !notifyingReady) requestSeek();
        listener.changed();
    }

    private long clamp(long rawPosition) {
        long result = Math.max(0L, rawPosition);
        return duration > 0L ? Math.min(duration, result) : result;
    }

    /**
     * Only one seek is in flight at a time, and later requests only move desiredSeek. For example,
     * with a seek to 5000 in flight, seek(9000) leaves the seek alone; sought then sees 9000 !=
     * 5000 and issues a second seek instead of settling.
     */
    private void requestSeek() {
        if (seeking) return;
        seeking = true;
        inFlightSeek = desiredSeek;
        phase = Phase.RESTORING;
        stableSince = -1L;
        long id = attempt;
        seekTask = () -> {
            if (accepts(id) && seeking) failure(id, retryTimeout);
        };
        scheduler.post(seekTask, SEEK_TIMEOUT_MS);
        try { driver.seek(inFlightSeek); }
        catch (RuntimeException error) { failure(id, false); }
    }

    void sought(long callbackAttempt, long landingPosition) {
        if (!accepts(callbackAttempt) || !prepared || !seeking) return;
        cancelSeek();
        seeking = false;
        if (desiredSeek != inFlightSeek) {
            requestSeek();
            return;
        }
        // The player's reported landing position becomes current, clamped to the known duration,
        // rather than the requested target.
        position = clamp(landingPosition);
        settle();
        listener.changed();
    }

    void play() {
        if (closed() || !active) return;
        wantPlay = true;
        automaticBlocked = false;
        // Playing from the end restarts at zero; seek clears complete and starts that seek if the
        // player is prepared.
        if (complete) {
            complete = false;
            seek(0L);
        }
        // A failed or waiting player is reopened at once, and begin cancels any pending retry
        // delay.
        if (phase == Phase.FAILED || phase == Phase.RETRY_WAIT) {
            retry(false);
            return;
        }
        if (phase == Phase.IDLE) {
            begin();
            return;
        }
        // While preparing or seeking, only wantPlay is recorded, and settle runs once that step
        // finishes.
        if (prepared && !seeking && !notifyingReady) settle();
        listener.changed();
    }

    void pause() {
        if (closed()) return;
        // Reads the position before the driver pauses, so a later reopen resumes from here.
        capture();
        wantPlay = false;
        automaticBlocked = true;
        stableSince = -1L;
        cancelBuffer();
        if (started) {
            try { driver.pause(); } catch (RuntimeException ignored) { }
            started = false;
        }
        // Pausing abandons a scheduled automatic retry and leaves the player FAILED until play or
        // retry.
        if (phase == Phase.RETRY_WAIT) {
            cancelRetry();
            phase = Phase.FAILED;
        } else if (prepared && !seeking) {
            phase = complete ? Phase.COMPLETE : Phase.PAUSED;
        }
        listener.changed();
    }

    /**
     * The one place that starts the player or leaves it idle. It refuses to act while unprepared,
     * seeking or inside the ready callback, and each of those paths calls it again when it ends.
     */
    private void settle() {
        if (!prepared || seeking || closed() || notifyingReady) return;
        if (wantPlay && active) {
            try {
                float result = driver.start(speed);
                // A negative result from start means the player declined to play, so the play
                // intent is dropped and the phase becomes PAUSED rather than FAILED.
                if (result < 0f) {
                    if (started) {
                        try { driver.pause(); } catch (RuntimeException ignored) { }
                    }
                    wantPlay = false;
                    started = false;
                    phase = Phase.PAUSED;
                    return;
                }
                // The speed the player reports is snapped onto the supported list.
                speed = MediaPlaybackPreferences.validSpeed(result);
                started = true;
                played = true;
                phase = buffering ? Phase.BUFFERING : Phase.PLAYING;
                stableSince = buffering ? -1L : scheduler.now();
                if (buffering) watchBuffer();
            } catch (RuntimeException error) {
                failure(attempt, false);
            }
        } else {
            started = false;
            // A prepared player that has never played stays READY; after any playback it shows
            // PAUSED.
            phase = complete ? Phase.COMPLETE : (played ? Phase.PAUSED : Phase.READY);
        }
    }

    void speed(float requested) {
        if (closed()) return;
        speed = MediaPlaybackPreferences.validSpeed(requested);
        // Calling settle again reissues start with the new speed on a running player.
        if (started && wantPlay && !seeking) settle();
        listener.changed();
    }

    void buffering(long callbackAttempt, boolean value) {
        if (!accepts(callbackAttempt) || !prepared) return;
        buffering = value;
        stableSince = value ? -1L : scheduler.now();
        // During a seek the phase stays RESTORING, but the buffering flag is still recorded for
        // settle to use.
        if (!seeking) phase = wantPlay && started
                ? (value ? Phase.BUFFERING : Phase.PLAYING)
                : (complete ? Phase.COMPLETE : Phase.PAUSED);
        if (value && wantPlay && started) watchBuffer();
        else cancelBuffer();
        listener.changed();
    }

    /**
     * Only one buffer watchdog exists at a time. It clears itself when it runs, so a later stall
     * can arm a new one.
     */
    private void watchBuffer() {
        if (bufferTask != null) return;
        long id = attempt;
        bufferTask = () -> {
            bufferTask = null;
            if (accepts(id) && prepared && buffering && wantPlay) failure(id, retryTimeout);
        };
        scheduler.post(bufferTask, BUFFER_TIMEOUT_MS);
    }

    void sample(long playerPosition) {
        if (!prepared || seeking || notifyingReady || closed()) return;
        long now = clamp(playerPosition);
        // Reset the retry budget only after ten seconds of steady forward playback.
        if (started && wantPlay && !buffering && now > position &&
                stableSince >= 0L && scheduler.now() - stableSince >= 10_000L) {
            // For example, with stableSince at 2000 and scheduler time at 12500 while the position
            // advances, 10500 ms have passed, so the count returns to zero.
            retries = 0;
        }
        position = now;
        listener.changed();
    }

    void capture() {
        // Skipped when complete, so the player does not overwrite the end position that completed
        // set.
        if (!prepared || seeking || notifyingReady || complete || closed()) return;
        try { position = clamp(driver.position()); } catch (RuntimeException ignored) { }
    }

    /**
     * Discards the current player and increments attempt, so its late callbacks are ignored. Only
     * timeouts retry automatically, and only while active and not paused: the first retry waits
     * 1000 ms, the second 3000 ms, and after that the player stays FAILED.
     */
    void failure(long callbackAttempt, boolean timeout) {
        if (!accepts(callbackAttempt)) return;
        capture();
        cancelTasks();
        release();
        attempt++;
        // Exposed through retryable() so callers can tell a timed-out failure from a hard one.
        retryable = timeout;
        stableSince = -1L;
        phase = Phase.FAILED;
        if (timeout && active && !automaticBlocked && retries < MAX_AUTO_RETRIES) {
            long delay = retries == 0 ? 1_000L : 3_000L;
            retries++;
            phase = Phase.RETRY_WAIT;
            long id = attempt;
            retryTask = () -> {
                retryTask = null;
                // Rechecks that no newer attempt, deactivation or pause superseded the retry
                // during the delay.
                if (accepts(id) && active && phase == Phase.RETRY_WAIT) begin();
            };
            scheduler.post(retryTask, delay);
        }
        listener.changed();
    }

    boolean retryable() { return retryable; }

    void retry(boolean resetRetryBudget) {
        if (closed() || !active) return;
        if (phase != Phase.FAILED && phase != Phase.RETRY_WAIT) return;
        // Resetting the count makes the automatic retries available again after this manual one.
        if (resetRetryBudget) retries = 0;
        automaticBlocked = false;
        begin();
    }

    void completed(long callbackAttempt) {
        if (!accepts(callbackAttempt) || !prepared || seeking || complete) return;
        cancelBuffer();
        started = false;
        wantPlay = false;
        complete = true;
        // With an unknown duration, the last sampled position is kept.
        position = duration > 0L ? duration : position;
        phase = Phase.COMPLETE;
        // changed fires before completed, so listeners already see the COMPLETE phase.
        listener.changed();
        listener.completed();
    }

    void active(boolean value) {
        if (closed()) return;
        active = value;
        if (!value) pause();
    }

    /**
     * Unlike close, this leaves the object usable: from IDLE, the next play or prepare opens a new
     * player.
     */
    void surfaceLost() {
        if (closed()) return;
        pause();
        cancelTasks();
        release();
        attempt++;
        phase = Phase.IDLE;
        listener.changed();
    }

    void close() {
        if (closed()) return;
        // pause runs first so the position is captured and the driver paused before release.
        pause();
        cancelTasks();
        release();
        attempt++;
        phase = Phase.CLOSED;
        listener.changed();
    }

    /**
     * The flags are cleared before the driver call, so a release that throws still leaves the
     * state unprepared.
     */
    private void release() {
        prepared = false;
        started = false;
        seeking = false;
        try { driver.release(); } catch (RuntimeException ignored) { }
    }

    private void cancelPrepare() { if (prepareTask != null) { scheduler.cancel(prepareTask); prepareTask = null; } }
    private void cancelSeek() { if (seekTask != null) { scheduler.cancel(seekTask); seekTask = null; } }
    private void cancelRetry() { if (retryTask != null) { scheduler.cancel(retryTask); retryTask = null; } }
    private void cancelBuffer() { if (bufferTask != null) { scheduler.cancel(bufferTask); bufferTask = null; } }
    private void cancelTasks() { cancelPrepare(); cancelSeek(); cancelRetry(); cancelBuffer(); }
}
