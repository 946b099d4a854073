/*
 * Tracks one live reading session at a time and saves it as a JSON snapshot. A one-second handler
 * tick and the lifecycle calls resume, pause and close drive sample, which gathers activity state
 * for sampleAt. sampleAt opens, continues, splits at midnight and closes sessions. Two
 * ReadingSessionClock instances hold visible time and active reward time. persist builds a
 * snapshot with a rising liveRevision and hands it to a SnapshotSink or queues it on
 * ReadingStatistics.EXEC, where saveSnapshot keeps whichever stored copy is ahead. The sink
 * constructor leaves activity null, so only paths that avoid activity, such as sampleAt and
 * persist, work with it.
 */
package me.zaza.reader;

import android.os.PowerManager;
import android.os.SystemClock;
import android.util.Log;

import java.util.BitSet;
import java.util.UUID;

import org.json.JSONObject;

/** Owns the live reading session measured from the real elapsed-time clock. */
final class ReadingStatisticsRecorder {
    /**
     * Gets the reward owner binding and the snapshot synchronously; persist rethrows its
     * exceptions as IllegalStateException.
     */
    interface SnapshotSink { void save(String owner, JSONObject snapshot) throws Exception; }

    final MainActivity activity;
    final SnapshotSink sink;
    /**
     * The flag is cleared before sampling so that sample's scheduleTimer can post the next tick.
     */
    final Runnable timer = () -> { timerScheduled = false; sample(false); };
    /**
     * clock counts time the reader is visible; rewardClock counts only eligible time, meaning
     * visible, recently touched and not auto-reading.
     */
    final ReadingSessionClock clock = new ReadingSessionClock();
    final ReadingSessionClock rewardClock = new ReadingSessionClock();
    boolean timerScheduled;
    String id = "";
    String work = "";
    String owner = "";
    String rewardOwner = "";
    JSONObject chapter;
    /**
     * Wall-clock start in epoch ms, used to detect a crossed day boundary; lastTick and lastSaved
     * are elapsed-realtime values.
     */
    long startedAt;
    long lastTick;
    long lastSaved;
    /**
     * Positions use the 0 to 10,000 scale from position(int).
     */
    int firstPosition;
    int lastPosition;
    /**
     * reset does not clear this, so a session continued after midnight starts from the last
     * observed position.
     */
    int lastObserved;
    boolean continuation;
    boolean wasReading;
    boolean wasEligible;
    boolean sequential = true;
    boolean lastComplete;
    /**
     * Incremented on each persist and written as liveRevision, so later snapshots of the same
     * session rank higher.
     */
    long saveRevision;
    /**
     * Indices of image pages seen during this session.
     */
    final BitSet viewed = new BitSet();
    String previousSessionId = "";
    /**
     * Cache for rewardBinding: the last input key and the owner computed for it.
     */
    String rewardBindingKey = "";
    String rewardBindingValue = "";

    ReadingStatisticsRecorder(MainActivity activity) {
        this.activity = activity; sink = null;
    }

    ReadingStatisticsRecorder(SnapshotSink sink) {
        activity = null; this.sink = sink;
    }

    /**
     * Touches the handler only when an activity exists, so sink-backed instances can call it.
     */
    void cancelTimer() { if (activity != null) activity.handler.removeCallbacks(timer); timerScheduled = false; }

    /**
     * Posts a single tick one second later, only when none is pending and a chapter is open in a
     * focused, unpaused reader; media-core surfaces are never timed.
     */
    void scheduleTimer() {
        if (timerScheduled || activity.readerPaused || activity.isDestroyed() || !activity.hasWindowFocus()
                || activity.activeChapter == null || activity.readerSurface == null
                || ContentEngine.usesMediaCore(activity.readerSurface.kind())) return;
        timerScheduled = true;
        activity.handler.postDelayed(timer, 1000);
    }

    /**
     * Samples right away, then sample reschedules the tick.
     */
    void resume() { cancelTimer(); sample(false); }

    /**
     * The finished sample stops both clocks at the current time before persist writes the
     * snapshot.
     */
    void pause() { cancelTimer(); sample(true); persist(); }

    void reset() {
        rewardBindingValue = "";
        rewardBindingKey = "";
        // Leaves startedAt, lastSaved, firstPosition, lastPosition and lastObserved untouched; the
        // next session start overwrites them.
        saveRevision = 0; previousSessionId = ""; rewardOwner = ""; id = work = owner = ""; chapter = null; clock.reset();
        rewardClock.reset(); viewed.clear(); sequential = true; continuation = wasEligible = wasReading = lastComplete = false;
        lastTick = 0;
    }

    /**
     * Flushes the session and then clears it; a persist after this does nothing because id is
     * empty.
     */
    void close() { cancelTimer(); sample(true); persist(); reset(); }

    /**
     * A missing PowerManager counts as not visible, as does a restoring activity or surface.
     */
    boolean visible() {
        var power = activity.getSystemService(PowerManager.class);
        return !activity.readerPaused && !activity.isDestroyed() && activity.hasWindowFocus()
                && power != null && power.isInteractive() && activity.activeChapter != null
                && activity.readerSurface != null && activity.readerSurface.isReady()
                && !activity.restoring && !activity.readerSurface.isRestoring()
                && !ContentEngine.usesMediaCore(activity.readerSurface.kind());
    }

    /**
     * Maps progress to 0 to 10,000. Image pages scale position over total minus 1, e.g. page 4 of
     * 9 gives 4 times 10,000 over 8, which is 5,000; a one-page chapter divides by 1. Other units
     * truncate fraction times 10,000.
     */
    int position(ContentProgress progress) {
        return progress.unit == ContentProgress.Unit.IMAGE_PAGE
                ? (int) Math.min(10_000L, progress.position * 10_000L / Math.max(1, progress.total - 1))
                : (int) (progress.fraction() * 10_000);
    }

    void sample(boolean finished) {
        if (finished) cancelTimer();
        var currentChapter = activity.activeChapter;
        // No chapter and no open session: stop ticking.
        if (currentChapter == null && id.isEmpty()) { cancelTimer(); return; }
        var now = SystemClock.elapsedRealtime();
        boolean visible = !finished && visible();
        boolean playing = activity.autoReading.running();
        var sessionStore = new SkazkaAccountStore(activity);
        long current = System.currentTimeMillis();
        ContentProgress progress = activity.readerSurface == null ? null : activity.readerSurface.progress();
        // Active, passed on as eligible, needs a reading interaction within the last 60 s; at 61 s
        // the reward clock stops while the visible clock keeps running.
        boolean active = visible && !playing && activity.lastReadingInteraction > 0
                && now - activity.lastReadingInteraction <= 60_000;
        sampleAt(now, current, sessionStore.userId(), rewardBinding(sessionStore, current),
                currentChapter == null ? "" : activity.workOf(currentChapter), currentChapter,
                progress, visible, active, playing);
        // For image content in the offline view, finds the first and last page in the viewport:
        // one page when paged, otherwise the pages from offset to offset plus height minus 1.
        if (active && activity.offline != null && progress != null && progress.kind == ContentKind.IMAGE) {
            int first = activity.offline.paged ? activity.offline.page()
                    : activity.offline.geometry().pageAt(activity.offline.offset);
            int last = activity.offline.paged ? first : activity.offline.geometry()
                    .pageAt(Math.max(activity.offline.offset,
                            activity.offline.offset + activity.offline.getHeight() - 1f));
            boolean before = lastComplete;
            imageViewport(first, last, progress, true);
            // Saves at once when the chapter first becomes complete, instead of waiting for the
            // 15-second save.
            if (!before && lastComplete) persist(current);
        }
        if (!finished) scheduleTimer();
    }

    /**
     * Marks pages first to last as viewed and ignores spans outside 0 to total minus 1. Completion
     * needs progress.complete, sequential reading and at least total marked pages.
     */
    void imageViewport(int first, int last, ContentProgress progress, boolean visible) {
        if (id.isEmpty() || !visible || progress == null || progress.unit != ContentProgress.Unit.IMAGE_PAGE
                || first < 0 || last < first || last >= progress.total) return;
        viewed.set(first, last + 1);
        if (progress.complete && sequential && viewed.cardinality() >= progress.total) {
            lastComplete = true;
            lastPosition = Math.max(lastPosition, 10_000);
        }
    }

    /**
     * HubReadingRewards.owner is recomputed only when the combined key changes. The key joins
     * account preferences, sign-in state, the active runtime revision and the backend
     * disabled-until time. The last part flips when now reaches that time, forcing a recompute at
     * that moment.
     */
    String rewardBinding(SkazkaAccountStore sessionStore, long now) {
        var values = activity.getSharedPreferences("grouple-account", android.content.Context.MODE_PRIVATE).getAll();
        long disabled = SkazkaBackendPolicy.vercelDisabledUntil(activity);
        String key = values.get("userId") + "\n" + values.get("sessionBase") + "\n"
                + values.get("readerOwnerEpoch") + "\n" + sessionStore.isSignedIn() + "\n"
                + RuntimePackStore.prefs(activity).getInt("activeRevision", 0) + "\n"
                + disabled + "\n" + (now >= disabled);
        if (!key.equals(rewardBindingKey)) {
            rewardBindingValue = HubReadingRewards.owner(activity);
            rewardBindingKey = key;
        }
        return rewardBindingValue;
    }

    void sampleAt(long now, long instant, String user, String rewardIdentity, String currentWork,
                  JSONObject current, ContentProgress progress, boolean visible,
                  boolean eligible, boolean playing) {
        String url = current == null ? "" : current.optString("url");
        // The session continues only while work, user, reward identity and chapter URL all match;
        // any change closes it below.
        boolean sameChapter = work.equals(currentWork) && owner.equals(user)
                && rewardOwner.equals(rewardIdentity)
                && chapter != null && chapter.optString("url").equals(url);
        boolean midnight = false;
        boolean splitVisible = false;
        boolean splitEligible = false;
        long startElapsed = now;
        long startInstant = instant;
        // A session that crosses midnight is closed at the day boundary and continued in a new one.
        if (!id.isEmpty() && Math.floorDiv(startedAt, 86_400_000L) != Math.floorDiv(instant, 86_400_000L)) {
            // midnightInstant is the start of the current UTC day. midnightElapsed moves it onto
            // the elapsed clock and is never earlier than lastTick; e.g. 5,000 ms past midnight
            // with now at 1,000,000 gives 995,000.
            long midnightInstant = instant - Math.floorMod(instant, 86_400_000L);
            long midnightElapsed = Math.max(lastTick, Math.max(0, now - Math.max(0, instant - midnightInstant)));
            clock.sample(midnightElapsed, false);
            rewardClock.sample(midnightElapsed, false);
            // The closed session's end is clamped between startedAt and midnight.
            persist(Math.max(startedAt, Math.min(instant, midnightInstant)));
            if (sameChapter) {
                // The new session links back to the old one only if the old one had reward time
                // and advanced its position.
                if (rewardClock.duration() > 0 && lastPosition > firstPosition) previousSessionId = id;
                continuation = true;
                id = "";
                clock.reset();
                rewardClock.reset();
                saveRevision = 0;
                lastComplete = false;
                // If the reader was reading at the last tick, the new session starts at midnight
                // with both clocks already running in their last states, so the seconds after
                // midnight still count.
                if (wasReading && midnightInstant >= startedAt && midnightElapsed <= now) {
                    splitVisible = wasReading;
                    splitEligible = wasEligible;
                    midnight = true;
                    startElapsed = midnightElapsed;
                    startInstant = midnightInstant;
                }
            } else reset();
        }
        // A changed chapter, work, user or reward identity closes the session up to now and clears
        // it; persist does nothing when no session is open.
        if (!sameChapter) {
            clock.sample(now, false); rewardClock.sample(now, false); persist(instant); reset();
        }
        // Caps a session at 12 hours of visible time; if the reader is still visible, a fresh
        // session opens below.
        if (!id.isEmpty() && clock.duration() >= 12L * 60 * 60 * 1000) {
            clock.sample(now, false);
            rewardClock.sample(now, false);
            persist(instant);
            reset();
        }
        // A session opens only while visible with progress; a continuation starts from
        // lastObserved rather than the current position.
        if (id.isEmpty() && visible && progress != null) {
            id = UUID.randomUUID().toString();
            this.work = currentWork;
            owner = user;
            rewardOwner = rewardIdentity;
            chapter = current;
            startedAt = startInstant;
            lastSaved = now;
            lastPosition = firstPosition = continuation ? lastObserved : position(progress);
            if (!continuation) lastObserved = firstPosition;
            // Clocks start at startElapsed and are already running only after a midnight split.
            clock.sample(startElapsed, midnight && splitVisible);
            rewardClock.sample(startElapsed, midnight && splitEligible);
        }
        if (!id.isEmpty()) {
            clock.sample(now, visible);
            rewardClock.sample(now, eligible);
            if (visible && progress != null) {
                int observed = position(progress);
                if (eligible) {
                    // When eligible, image pages mark the current page (indices from 100,000 up
                    // are skipped). Other units lose sequential on a jump of over 2,000, which is
                    // 20% of the scale. Auto-reading while not eligible also clears sequential.
                    if (progress.unit == ContentProgress.Unit.IMAGE_PAGE && progress.position < 100_000) {
                        viewed.set((int) progress.position);
                    } else if (Math.abs(observed - lastObserved) > 2_000) sequential = false;
                } else if (playing) sequential = false;
                // Non-image content needs no page queue; images need a positive total and at least
                // that many marked pages.
                boolean queueComplete = progress.unit != ContentProgress.Unit.IMAGE_PAGE
                        || progress.total > 0 && viewed.cardinality() >= progress.total;
                // Once set, completion stays set for the rest of the session.
                lastComplete = lastComplete || progress.complete && eligible && queueComplete && sequential;
                lastObserved = observed;
                // lastPosition never decreases and becomes 10,000 once the chapter is complete.
                lastPosition = Math.max(lastPosition, lastComplete ? 10_000 : observed);
            }
            // Saves every 15 s of elapsed time as well as on close.
            if (now - lastSaved >= 15_000) { persist(instant); lastSaved = now; }
        }
        // Remembered so that a later midnight split can restart the clocks in these states.
        wasReading = visible; wasEligible = eligible; lastTick = now;
    }

    /**
     * Runs under LocalState.LOCK. If the stored copy has a liveRevision no lower than the incoming
     * one, or is ahead on every progress field, the incoming copy is dropped and only a pending
     * reward capture for this session is recovered. Otherwise saveLive stores it.
     */
    static void saveSnapshot(LocalState state, String expectedOwner, JSONObject incoming) throws Exception {
        synchronized (LocalState.LOCK) {
            String id = incoming.getString("id");
            JSONObject existing = state.get(ReadingStatistics.PREFIX + id);
            // E.g. a retried snapshot with equal or lower times and position and the same flags is
            // ignored even when its liveRevision is higher.
            boolean protects = existing.optLong("rewardActiveMs") >= incoming.optLong("rewardActiveMs")
                    && existing.optLong("durationMs") >= incoming.optLong("durationMs")
                    && existing.optInt("lastPosition") >= incoming.optInt("lastPosition")
                    && existing.optBoolean("readingComplete") == incoming.optBoolean("readingComplete")
                    && existing.optBoolean("sequential") == incoming.optBoolean("sequential");
            if (existing.optLong("liveRevision") >= incoming.optLong("liveRevision") || protects) {
                String key = "reward-capture:" + HubOfflineStore.hash(expectedOwner) + ":" + id;
                JSONObject capture = state.get(key);
                if (capture.has("session")) HubReadingRewards.recover(state, key, capture);
                return;
            }
            HubReadingRewards.saveLive(state, expectedOwner, incoming);
        }
    }

    void persist() { persist(System.currentTimeMillis()); }

    void persist(long current) {
        // Nothing is written without a session, measured time and a chapter.
        if (id.isEmpty() || clock.duration() <= 0 || chapter == null) return;
        // Owner and chapter are captured now because reset can clear the fields before the queued
        // task runs.
        String binding = rewardOwner;
        var currentChapter = chapter;
        JSONObject snapshot; try {
            // duration is capped at one day so the stored event still passes
            // ReadingStatistics.valid.
            snapshot = new JSONObject().put("id", id).put("liveRevision", ++saveRevision)
                    .put("work", work).put("owner", owner)
                    .put("durationMs", Math.min(86_400_000L, clock.duration()))
                    .put("startedAt", startedAt).put("endedAt", Math.max(current, startedAt))
                    .put("origin", "live").put("chapter", chapter.optString("url"))
                    .put("rewardActiveMs", rewardClock.duration())
                    .put("firstPosition", firstPosition).put("lastPosition", lastPosition)
                    .put("sequential", lastComplete || sequential)
                    .put("readingComplete", lastComplete);
            if (!previousSessionId.isEmpty()) snapshot.put("previousSessionId", previousSessionId);
        } catch (Exception e) { throw new IllegalStateException(e); }
        // The sink path is synchronous and skips the kind, genre and title enrichment.
        if (sink != null) { try { sink.save(binding, snapshot); } catch (Exception e) { throw new IllegalStateException(e); } return; }
        // On the worker thread it adds kind, genres and title from the work entry, with title
        // falling back to the chapter's workTitle, then saves and kicks reward processing.
        ReadingStatistics.EXEC.execute(new Runnable() {
            int attempts;
            @Override public void run() {
                try {
                    var state = new LocalState(activity.getApplicationContext());
                    var work = state.get("work:" + snapshot.getString("work"));
                    snapshot.put("kind", ReadingStatistics.kind(work))
                            .put("genres", ReadingStatistics.genres(work))
                            .put("title", work.optString("title", currentChapter.optString("workTitle", "")));
                    saveSnapshot(state, binding, snapshot);
                    HubReadingRewards.kick(activity.getApplicationContext());
                } catch (Exception e) {
                    Log.w("ReadingStatistics", "save: " + e.getClass().getSimpleName());
                    // Retries the same Runnable, so attempts carries over: delays of 2, 4 and 6
                    // seconds, four tries in all.
                    if (++attempts < 4) activity.handler.postDelayed(() -> ReadingStatistics.EXEC.execute(this), attempts * 2_000L);
                }
            }
        });
    }
}
