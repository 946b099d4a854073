/*
 * Runs bookmark position sync passes for the current session and schedules the next one. kick,
 * manual and enqueue send requests to a single-thread executor. That executor calls run again and
 * again while rows or the import are still due. Afterwards it either re-enqueues a request that
 * came in meanwhile or sets a delayed timer through scheduleNext. The static flags RUNNING,
 * QUEUED, REQUESTED and MANUAL_REQUESTED are shared by callers, the executor task and run itself,
 * so only one pass works at a time and a request made during a pass is coalesced rather than
 * dropped. Writes to LocalState happen under LocalState.LOCK and are rechecked against session,
 * binding, connection revision and row revision, so a result that went stale mid-pass is
 * discarded.
 */
package me.zaza.reader;

import android.content.Context;
import android.os.SystemClock;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.BooleanSupplier;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds only static state, so every caller shares the same flags, executors and pending retry
 * timer.
 */
final class SyncEngine {

    /**
     * Taken by run through compareAndSet, so a second concurrent call to run returns at once
     * without doing work. Cleared only in run's innermost finally.
     */
    static final AtomicBoolean RUNNING = new AtomicBoolean();
    /**
     * One worker thread, so submitted sync batches run strictly one after another.
     */
    static final ExecutorService EXEC = Executors.newSingleThreadExecutor();
    /**
     * True from the moment enqueue submits a task until that task's finally clears it. Because of
     * the compareAndSet in enqueue, at most one task is submitted at a time.
     */
    static final AtomicBoolean QUEUED = new AtomicBoolean();
    /**
     * Records that a request arrived while a pass was running or queued. Consumed with getAndSet
     * in the finally blocks of enqueue's task and of run, which then enqueue exactly one
     * follow-up.
     */
    static final AtomicBoolean REQUESTED = new AtomicBoolean();
    /**
     * Remembers whether any of the coalesced requests was manual, so the follow-up enqueue runs in
     * manual mode.
     */
    static final AtomicBoolean MANUAL_REQUESTED = new AtomicBoolean();
    /**
     * Daemon thread, so a waiting retry timer does not by itself keep the JVM from exiting.
     */
    static final ScheduledExecutorService RETRY = Executors.newSingleThreadScheduledExecutor(runnable -> {
        Thread thread = new Thread(runnable, "site-progress-retry");
        thread.setDaemon(true);
        return thread;
    });
    /**
     * Read and replaced only under RETRY_LOCK. scheduleNext cancels it before setting a new one,
     * so at most one timer is pending.
     */
    static ScheduledFuture<?> scheduledRetry;
    static final Object RETRY_LOCK = new Object();

    /**
     * cancel(false) does not interrupt a retry that has already started. It only stops one that
     * has not fired yet.
     */
    static void cancelScheduled() {
        synchronized (RETRY_LOCK) {
            if (scheduledRetry != null) scheduledRetry.cancel(false);
            scheduledRetry = null;
        }
    }

    /**
     * Per-account key for the endpoint hold record that holdEndpoint writes: generation, origin,
     * retryCount, errorKind and retryAt.
     */
    static String endpointKey(String account) { return "sync-transport:" + account; }

    /**
     * Passes the stored hold plus the session's generation and API origin to SyncPlan. enqueue and
     * run treat a positive result as the endpoint still being held, while scheduleNext compares it
     * with now.
     */
    static long endpointRetryAt(LocalState local, SessionStore.Session session, long now, boolean manual) {
        return SyncPlan.endpointRetryAt(local.get(endpointKey(session.account)), session.generation, session.apiOrigin, now, manual);
    }

    /**
     * Stores a backoff for the whole endpoint after a row found it unavailable. It does nothing if
     * the session was replaced or the account binding changed in the meantime.
     */
    static void holdEndpoint(LocalState local, SessionStore store, SessionStore.Session session,
                             String account, String errorKind, long base) throws JSONException {
        synchronized (LocalState.LOCK) {
            if (!store.current(session) || !SkazkaAccountAccess.current(local.context, account)) return;
            JSONObject previous = local.get(endpointKey(session.account));
            // The retry count carries over only when the stored hold is for the same session
            // generation and API origin. Otherwise it starts again at 1.
            boolean same = previous.optLong("generation", -1) == session.generation
                    && session.apiOrigin.equals(previous.optString("origin"));
            // Clamped so retries is always 1 to 20. Same hold with stored retryCount 3 gives 4. A
            // stored 25 clamps to 19, giving 20. A different origin gives 1.
            int retries = 1 + Math.min(19, Math.max(0, same ? previous.optInt("retryCount") : 0));
            local.put(endpointKey(session.account), new JSONObject()
                    .put("generation", session.generation).put("origin", session.apiOrigin)
                    .put("retryCount", retries).put("errorKind", errorKind)
                    .put("retryAt", System.currentTimeMillis() + SyncPlan.retryDelayMs(retries, base)));
        }
    }

    /**
     * Always cancels the pending timer first, then possibly sets a new one. Nothing is scheduled
     * when background sync is off, the feature check fails, there is no session, or the account is
     * empty.
     */
    static void scheduleNext(Context context) {
        Context app = context.getApplicationContext();
        cancelScheduled();
        if (!AppSettings.background(app)
                || !SkazkaFeatureUi.allowed(app,
                "\u0421\u0438\u043d\u0445\u0440\u043e\u043d\u0438\u0437\u0430\u0446\u0438\u044f \u0437\u0430\u043a\u043b\u0430\u0434\u043e\u043a")) return;
        SessionStore.Session session = new SessionStore(app).get();
        if (session == null || session.account.isEmpty()) return;
        String account = session.account;
        LocalState local = new LocalState(app);
        long now = System.currentTimeMillis();
        // An endpoint hold that is still in the future wins. Only when it is not later than now
        // does the earliest row or import retry decide the time.
        long due = endpointRetryAt(local, session, now, false);
        if (due <= now) {
            due = SyncPlan.nextRetryAt(
                    SourceConnections.syncRows(app, local.syncRows("sync:" + account + ":")),
                    local.get("import:" + account), now);
        }
        // Long.MAX_VALUE means there is nothing to wait for, so no timer is set.
        if (due == Long.MAX_VALUE) return;
        synchronized (RETRY_LOCK) {
            if (scheduledRetry != null) scheduledRetry.cancel(false);
            // The delay is at least one second. A due time already past, or now+300 ms, fires
            // after 1000 ms, while now+60000 fires after 60000 ms. Background is checked again
            // when the timer fires because the setting may have changed.
            scheduledRetry = RETRY.schedule(() -> {
                if (AppSettings.background(app)) kick(app);
            }, Math.max(1000, due - now), TimeUnit.MILLISECONDS);
        }
    }

    static void kick(Context context) { enqueue(context, false); }

    static void manual(Context context) { enqueue(context, true); }

    /**
     * If run is active or a task is already queued, only the flags are set and the active pass's
     * finally turns them into one more enqueue. Otherwise the compareAndSet here claims QUEUED for
     * the new task.
     */
    static void enqueue(Context context, boolean manual) {
        if (RUNNING.get() || !QUEUED.compareAndSet(false, true)) {
            REQUESTED.set(true);
            if (manual) MANUAL_REQUESTED.set(true);
            // The pass may have ended between the check above and setting the flags, in which
            // case nobody else will consume them.
            if (!RUNNING.get() && !QUEUED.get() && REQUESTED.getAndSet(false)) {
                enqueue(context, MANUAL_REQUESTED.getAndSet(false));
            }
            return;
        }
        Context app = context.getApplicationContext();
        EXEC.execute(() -> {
            try {
                // Repeat while rows or the import are still due, for at most 20 passes.
                int batches = 0;
                String account;
                LocalState local;
                boolean importDue;
                do {
                    // If some other caller is inside run, RUNNING makes this call return without
                    // work. The checks below still decide whether to loop.
                    run(app, manual);
                    account = new SessionStore(app).account();
                    // The loop stops completely on a failed feature check, an empty account,
                    // background turned off for a non-manual request, or an endpoint hold.
                    if (!SkazkaFeatureUi.allowed(app,
                            "\u0421\u0438\u043d\u0445\u0440\u043e\u043d\u0438\u0437\u0430\u0446\u0438\u044f \u0437\u0430\u043a\u043b\u0430\u0434\u043e\u043a")
                            || account.isEmpty() || !manual && !AppSettings.background(app)) return;
                    local = new LocalState(app);
                    SessionStore.Session session = new SessionStore(app).get();
                    if (session != null
                            && endpointRetryAt(local, session, System.currentTimeMillis(), manual) > 0) return;
                    JSONObject importState = local.get("import:" + account);
                    // The import is due only when it is incomplete and its retryAt is not in the
                    // future. A missing retryAt reads as 0 and so counts as due.
                    importDue = !importState.optBoolean("complete")
                            && importState.optLong("retryAt") <= System.currentTimeMillis();
                } while ((!SyncPlan.due(SourceConnections.syncRows(app,
                        local.syncRows("sync:" + account + ":")), System.currentTimeMillis()).isEmpty()
                        || importDue)
                        && SyncStatus.reason(app, account).isEmpty()
                        && !Thread.currentThread().isInterrupted() && ++batches < 20);
            } finally {
                // QUEUED must be cleared before the follow-up enqueue. Otherwise that enqueue's
                // compareAndSet would fail, it would only set REQUESTED again, and the follow-up
                // pass would never start.
                QUEUED.set(false);
                if (REQUESTED.getAndSet(false)) enqueue(app, MANUAL_REQUESTED.getAndSet(false));
                else scheduleNext(app);
            }
        });
    }

    /**
     * Makes everything retryable now for a manual sync. The whole read-modify-write holds
     * LocalState.LOCK so no other writer can interleave.
     */
    static void manualRetry(LocalState local, SessionStore store, SessionStore.Session session) {
        synchronized (LocalState.LOCK) {
            if (!SkazkaFeatureUi.allowed(local.context,
                    "\u0421\u0438\u043d\u0445\u0440\u043e\u043d\u0438\u0437\u0430\u0446\u0438\u044f \u0437\u0430\u043a\u043b\u0430\u0434\u043e\u043a")
                    || !store.current(session)) return;
            Map<String, JSONObject> writes = new LinkedHashMap<>();
            for (JSONObject row : local.syncRows("sync:" + session.account + ":")) {
                // SyncPlan.manualRetry reports whether it changed the row. If so, dropping retryAt
                // makes the row due immediately.
                boolean changed = SyncPlan.manualRetry(row);
                if (changed) row.remove("retryAt");
                // A conflicted row whose local and remote differ in translation but match on
                // chapter loses checkedAt, so it is checked again.
                if (SyncPlan.hasConflict(row)
                        && SyncPolicy.differentTranslation(row.optString("local"), row.optString("remote"))
                        && SyncContentMatch.sameChapter(row.optString("local"), row.optString("remote"))) {
                    row.remove("checkedAt");
                    changed = true;
                }
                // Only changed rows are collected. The LinkedHashMap keeps row order and they are
                // written in one batch at the end.
                if (changed) writes.put(local.syncKey(session.account, row.optString("work")), row);
            }
            JSONObject importState = local.get("import:" + session.account);
            // The import state is reset only when it belongs to this session generation and is
            // still incomplete.
            if (importState.optLong("generation", -1) == session.generation
                    && !importState.optBoolean("complete")
                    && SyncPlan.manualRetry(importState)) {
                importState.remove("retryAt");
                writes.put("import:" + session.account, importState);
            }
            if (!writes.isEmpty()) local.batch(writes);
        }
    }

    static JSONObject transaction(JSONObject row, JSONObject chapter,
                                  SyncTransaction.Transport transport,
                                  SyncTransaction.Guard guard) throws Exception {
        // Only one transaction at a time among all holders of the shared transport lock.
        synchronized (ReadMangaLists.TRANSPORT_LOCK) {
            return SyncTransaction.run(row, chapter, transport, guard);
        }
    }

    /**
     * Removes the five pending-write fields that writing() sets, for example after a confirmed
     * result or a rejected position.
     */
    static void clearPending(JSONObject row) {
        for (String name : new String[]{"pendingPosition", "pendingBaseline", "pendingUntil",
                "pendingPrevious", "pendingWrites"}) row.remove(name);
    }

    /**
     * Fills in reading progress from history entries for rows that SyncPolicy.needsPhoneReading
     * flags. The result has the same rows in the same order, with recovered rows replaced by their
     * updated stored copies.
     */
    static List<JSONObject> recoverPhoneReading(LocalState local, List<JSONObject> rows,
                                                BooleanSupplier current)
            throws JSONException {
        Map<String, JSONObject> needed = new HashMap<>();
        Map<String, JSONObject> history = new HashMap<>();
        for (JSONObject row : rows) {
            // Keyed by work id, so if two rows share a work, the later one is the one checked.
            if (SyncPolicy.needsPhoneReading(row)) needed.put(row.optString("work"), row);
        }
        // Nothing needs recovery, so the caller's own list is returned unchanged.
        if (needed.isEmpty()) return rows;
        local.forEach("history:", (key, value) -> {
            String id = value.optString("work");
            JSONObject row = needed.get(id);
            if (row == null) return;
            try {
                // SyncPolicy.recoverPhoneReading returning the same instance means this history
                // entry adds nothing, so the entry is ignored. The test is identity, not equality.
                if (SyncPolicy.recoverPhoneReading(row, value) == row) return;
            } catch (JSONException error) {
                // The lambda cannot throw the checked JSONException, so it is wrapped in an
                // unchecked exception carrying the history cause.
                throw new IllegalStateException("phone_progress_history", error);
            }
            JSONObject best = history.get(id);
            // Keeps the entry with the largest readAt per work. On equal readAt the first one seen
            // stays.
            if (best == null || value.optLong("readAt") > best.optLong("readAt")) history.put(id, value);
        });
        List<JSONObject> changed = new ArrayList<>();
        for (JSONObject row : rows) {
            JSONObject entry = history.get(row.optString("work"));
            if (entry == null) { changed.add(row); continue; }
            // The rows were read earlier without the lock, so the stored copy is read again here
            // and the recovery is applied only if nothing changed.
            synchronized (LocalState.LOCK) {
                String key = local.syncKey(row.optString("account"), row.optString("work"));
                JSONObject stored = local.get(key);
                // The row is skipped, but kept in the result, if the guard fails, the work's URL
                // is disabled, or the stored revision or local position differs from the row that
                // was scanned.
                if (!current.getAsBoolean()
                        || !SourceConnections.urlEnabled(local.context, row.optString("work"))
                        || stored.optLong("revision") != row.optLong("revision")
                        || !stored.optString("local").equals(row.optString("local"))) {
                    changed.add(row);
                    continue;
                }
                JSONObject recovered = SyncPolicy.recoverPhoneReading(stored, entry);
                // Identity check again: only an actually recovered row is written, and it replaces
                // the row in the returned list.
                if (recovered != stored) { local.put(key, recovered); row = recovered; }
                changed.add(row);
            }
        }
        return changed;
    }

    static boolean run(Context context) { return run(context, false); }

    /** Runs one sync pass; true means nothing is left to retry. */
    static boolean run(Context context, boolean manual) {
        // Skipped passes return true too: feature check failing, sync disabled, background off for
        // a non-manual pass, or another pass holding RUNNING.
        SkazkaAccountAccess.refreshForWork(context);
        if (!SkazkaFeatureUi.allowed(context,
                "\u0421\u0438\u043d\u0445\u0440\u043e\u043d\u0438\u0437\u0430\u0446\u0438\u044f \u0437\u0430\u043a\u043b\u0430\u0434\u043e\u043a")) return true;
        // The binding is captured once. Every later check compares against it, so the pass stops
        // writing if the account binding changes mid-run.
        String binding = SkazkaAccountAccess.binding(context);
        // The RUNNING compareAndSet comes last and before the try. A pass that does not take the
        // flag therefore never reaches the finally that clears it.
        if (!AppSettings.prefs(context).getBoolean("source.sync.enabled.zazaza", true)
                || (!manual && !AppSettings.background(context)) || !RUNNING.compareAndSet(false, true))
            return true;
        // elapsedRealtime is monotonic, so the duration stored at the end is not affected by
        // wall-clock changes.
        long syncStarted = SystemClock.elapsedRealtime();
        // A fresh two-slot counter per pass. The finally stores slot 0 as the request count and
        // slot 1 as network time.
        BookmarkApi.metrics.set(new long[2]);
        LocalState local = new LocalState(context);
        SessionStore store = new SessionStore(context);
        String account = store.account();
        // Whether the run status is written when this pass ends.
        boolean report = false;
        // Passed to SyncStatus.finished. It becomes true only on the fully successful path near
        // the end.
        boolean complete = false;
        // An empty reason means no failure. Otherwise it holds the kind, such as auth, network,
        // interrupted, or a failure kind from SyncStatus.failure.
        String reason = "";
        // Stays null when there is no session. The finally then skips the SyncRun cleanup.
        SessionStore.Session runSession = null;
        try {
            SyncStatus.presentationChanged();
            SessionStore.Session session = store.get();
            if (session == null) {
                report = true;
                reason = "auth";
                return false;
            }
            runSession = session;
            account = session.account;
            long now = System.currentTimeMillis();
            // An endpoint hold ends the pass quietly: report is still false, so no status is
            // written.
            if (endpointRetryAt(local, session, now, manual) > 0) return false;
            if (manual) manualRetry(local, store, session);
            // The guard is rechecked for each recovered row, so recovery stops writing once the
            // session, binding or feature check changes.
            List<JSONObject> rows = recoverPhoneReading(local,
                    SourceConnections.syncRows(context, local.syncRows("sync:" + account + ":")),
                    () -> store.current(session) && SkazkaAccountAccess.current(context, binding)
                            && SkazkaFeatureUi.allowed(context,
                            "\u0421\u0438\u043d\u0445\u0440\u043e\u043d\u0438\u0437\u0430\u0446\u0438\u044f \u0437\u0430\u043a\u043b\u0430\u0434\u043e\u043a"));
            if (manual) for (JSONObject row : rows) SourceWorkMatcher.kick(context, row.optString("work"));
            List<JSONObject> due = SyncPlan.due(rows, now, manual);
            JSONObject state = local.get("import:" + account);
            // The import is needed if the stored state is from another session generation, has a
            // schema other than 5, or is incomplete with retryAt already reached. For example, a
            // complete import from an older generation still needs to run.
            boolean needsImport = state.optLong("generation", -1) != session.generation
                    || state.optInt("schema") != 5
                    || !state.optBoolean("complete") && state.optLong("retryAt") <= now;
            // Nothing is due. A leftover run record is only closed if it says running or waiting,
            // or issues that SyncRunPolicy reports as changed. Because && binds tighter than ||,
            // that policy check applies only to the issues state.
            if (due.isEmpty() && !needsImport) {
                JSONObject importRun = SyncRun.read(context, account);
                if (importRun.optString("state").equals("running")
                        || importRun.optString("state").equals("waiting")
                        || importRun.optString("state").equals("issues")
                        && SyncRunPolicy.changed(importRun, rows)) {
                    SyncRun.finish(context, session, state.optBoolean("complete"), 0, SyncStatus.reason(context, account));
                }
                // true only when the import is complete and no row is retryable.
                return state.optBoolean("complete") && SyncPlan.retryable(rows) == 0;
            }
            // From here on the finally writes run status and metrics however the pass ends.
            report = true;
            SyncRun.begin(context, session, due);
            SyncStatus.start(account, SyncRun.total(SyncRun.read(context, account)));
            SyncStatus.done = SyncRun.done(SyncRun.read(context, account));
            // Going offline ends the pass with reason network before any row is tried.
            if (!SyncStatus.online(context)) {
                reason = "network";
                return false;
            }
            boolean endpointBlocked = false;
            boolean errorReported = false;
            boolean allClean = true;
            // At most 100 due rows are handled per pass. The rest wait for the next loop in
            // enqueue or the next scheduled run.
            for (JSONObject readRow : due.subList(0, Math.min(100, due.size()))) {
                // Checked before every row, so cancellation, background being switched off, or a
                // session, binding or feature change stops the pass between rows.
                if (Thread.currentThread().isInterrupted() || !manual && !AppSettings.background(context)
                        || !store.current(session)
                        || !SkazkaAccountAccess.current(context, binding)
                        || !SkazkaFeatureUi.allowed(context,
                        "\u0421\u0438\u043d\u0445\u0440\u043e\u043d\u0438\u0437\u0430\u0446\u0438\u044f \u0437\u0430\u043a\u043b\u0430\u0434\u043e\u043a")) {
                    reason = "interrupted";
                    return false;
                }
                String workId = readRow.optString("work");
                String key = local.syncKey(session.account, workId);
                long revision = readRow.optLong("revision");
                String sourceId = GroupleSources.require(workId).id;
                // Snapshot of the source connection revision. It is compared again before each
                // write, so a reconnection during the transaction discards the result.
                long connectionRevision = SourceConnections.revision(context, sourceId);
                // A new BookmarkApi per row. Its endpointUnavailable flag, read after the
                // transaction, decides whether the endpoint hold is set or cleared.
                BookmarkApi api = new BookmarkApi(context, session.token,
                        context.getSharedPreferences("reader-settings", 0).getString("userAgent",
                                InstalledVersion.sourceUserAgent(context)));
                boolean stopRows = false;
                try {
                    boolean repairRejected = false;
                    JSONObject chapter = readRow.optJSONObject("chapter");
                    if (SyncChapterRecord.needsMetadata(chapter)) {
                        JSONObject repaired = SyncChapterRecord.recoverMetadata(chapter,
                                new ChapterStore(context).findUrl(readRow.optString("local")),
                                local.get("work:" + workId).optJSONObject("syncMeta"));
                        // The repaired chapter is stored only if all checks still hold under the
                        // lock. Otherwise repairRejected skips the transaction and records no
                        // result for this row.
                        if (repaired != chapter) synchronized (LocalState.LOCK) {
                            if (!(store.current(session) && SkazkaAccountAccess.current(context, binding)
                                    && SkazkaFeatureUi.allowed(context,
                                    "\u0421\u0438\u043d\u0445\u0440\u043e\u043d\u0438\u0437\u0430\u0446\u0438\u044f \u0437\u0430\u043a\u043b\u0430\u0434\u043e\u043a")
                                    && SourceConnections.urlEnabled(context, workId)
                                    && SourceConnections.revision(context, sourceId)
                                    == connectionRevision
                                    && local.get(key).optLong("revision") == revision)) {
                                repairRejected = true;
                            } else {
                                JSONObject stored = local.get(key);
                                stored.put("chapter", repaired);
                                local.put(key, stored);
                                // readRow is rebuilt through a toString copy, so the object in the
                                // due list is not modified.
                                readRow = new JSONObject(readRow.toString()).put("chapter", repaired);
                            }
                        }
                    }
                    if (!repairRejected) {
                        JSONObject referenceChapter = readRow.optJSONObject("chapter");
                        // Sync metadata comes from the row's chapter first and falls back to the
                        // work record's syncMeta.
                        JSONObject refMeta = referenceChapter == null ? null
                                : referenceChapter.optJSONObject("syncMeta");
                        if (refMeta == null) refMeta = local.get("work:" + workId).optJSONObject("syncMeta");
                        JSONObject result = transaction(readRow, refMeta, api, new SyncTransaction.Guard() {
                            // Any false condition means the transaction's outcome must not be
                            // applied. writing() throws StateChanged on it.
                            @Override public boolean valid() {
                                return SkazkaAccountAccess.current(context, binding)
                                        && SkazkaFeatureUi.allowed(context,
                                        "\u0421\u0438\u043d\u0445\u0440\u043e\u043d\u0438\u0437\u0430\u0446\u0438\u044f \u0437\u0430\u043a\u043b\u0430\u0434\u043e\u043a")
                                        && !Thread.currentThread().isInterrupted()
                                        && AppSettings.prefs(context).getBoolean("source.sync.enabled." + sourceId, true)
                                        && SourceWorkLinks.currentCheckpoint(context, referenceChapter)
                                        && SourceConnections.urlEnabled(context, workId)
                                        && SourceConnections.revision(context, sourceId) == connectionRevision
                                        && (manual || AppSettings.background(context))
                                        && store.current(session)
                                        && local.get(key).optLong("revision") == revision;
                            }

                            // Records the position as pending under the lock, or throws
                            // StateChanged if the pass is no longer valid. The catch below turns
                            // that into a pending result instead of an error.
                            @Override public void writing(String position, String baseline) throws Exception {
                                synchronized (LocalState.LOCK) {
                                    if (!valid()) throw new SyncTransaction.StateChanged();
                                    JSONObject stored = local.get(key);
                                    JSONArray history = stored.optJSONArray("pendingPrevious");
                                    JSONArray values = new JSONArray();
                                    String currentPending = stored.optString("pendingPosition");
                                    // pendingPrevious keeps at most 8 earlier positions: first the
                                    // old pending one if it differs from the new one, then old
                                    // history entries that are not equal to the new position.
                                    if (!currentPending.isEmpty() && !currentPending.equals(position)) {
                                        values.put(currentPending);
                                    }
                                    if (history != null) {
                                        for (int historyIndex = 0; historyIndex < history.length()
                                                && values.length() < 8; historyIndex++) {
                                            if (!position.equals(history.optString(historyIndex))) {
                                                values.put(history.optString(historyIndex));
                                            }
                                        }
                                    }
                                    // The chained puts run in order, so pendingUntil reads the
                                    // already updated pendingWrites. Old pending "p" with count 2
                                    // and new position "p" gives count 3 and the delay for 3. A
                                    // different position resets the count to 1.
                                    stored.put("pendingPrevious", values)
                    .put("pendingWrites", currentPending.equals(position)
                            ? Math.min(19, stored.optInt("pendingWrites") + 1) : 1)
                                            .put("pendingPosition", position)
                                            .put("pendingBaseline", baseline)
                                            .put("pendingUntil", System.currentTimeMillis()
                                                    + SyncPlan.writeDelayMs(stored.optInt("pendingWrites")))
                                            .put("baseline", baseline)
                                            .put("baselineKnown", true);
                                    local.put(key, stored);
                                }
                            }

                            // Clears pending only if it is still this exact position, so a newer
                            // pending write recorded meanwhile is not wiped.
                            @Override public void rejected(String position) {
                                synchronized (LocalState.LOCK) {
                                    JSONObject stored = local.get(key);
                                    if (store.current(session) && SkazkaAccountAccess.current(context, binding)
                                            && SkazkaFeatureUi.allowed(context,
                                            "\u0421\u0438\u043d\u0445\u0440\u043e\u043d\u0438\u0437\u0430\u0446\u0438\u044f \u0437\u0430\u043a\u043b\u0430\u0434\u043e\u043a")
                                            && position.equals(stored.optString("pendingPosition"))) {
                                        clearPending(stored);
                                        local.put(key, stored);
                                    }
                                }
                            }
                        });
                        synchronized (LocalState.LOCK) {
                            // The endpoint was reachable, so any earlier hold for this account is
                            // dropped.
                            if (!api.endpointUnavailable && store.current(session)) {
                                local.remove(endpointKey(session.account));
                            }
                            // Returning here still goes through the finally, which closes the run
                            // record and status.
                            if (!store.current(session) || !SkazkaAccountAccess.current(context, binding)
                                    || !SkazkaFeatureUi.allowed(context,
                                    "\u0421\u0438\u043d\u0445\u0440\u043e\u043d\u0438\u0437\u0430\u0446\u0438\u044f \u0437\u0430\u043a\u043b\u0430\u0434\u043e\u043a")) {
                                return false;
                            }
                            // A disabled URL or a changed connection revision leaves the stored
                            // row untouched. So does a changed row revision, tested just below.
                            if (SourceConnections.urlEnabled(context, workId)
                                    && SourceConnections.revision(context, sourceId) == connectionRevision) {
                                JSONObject stored = local.get(key);
                                if (stored.optLong("revision") == revision) {
                                    String action = result.getString("action");
                                    String remote = result.getString("remote");
                                    JSONObject verifiedChapter = readRow.optJSONObject("chapter");
                                    // The chapter is stored, compacted, only when it has a
                                    // non-empty content fingerprint.
                                    if (verifiedChapter != null
                                            && !SyncContentMatch.fingerprint(verifiedChapter).isEmpty()) {
                                        stored.put("chapter", SyncChapterRecord.compact(verifiedChapter));
                                    }
                                    if (!api.endpointUnavailable) SyncStatus.verified(context, account);
                                    // WAITING keeps the pending write. For a readback-only row,
                                    // retryAt is never moved earlier than the stored value. Other
                                    // rows get now plus the confirmation delay for the current
                                    // pendingWrites.
                                    if (action.equals("WAITING")) {
                                        long retry = System.currentTimeMillis() + SyncPlan.confirmationDelayMs(
                                                stored.optInt("pendingWrites"));
                                        stored.put("remote", remote).put("checkedAt", System.currentTimeMillis())
                                                .put("retryAt", Math.max(readRow.optBoolean("readbackOnly")
                                                        ? stored.optLong("retryAt") : 0, retry))
                                                .remove("error");
                                        stored.remove("errorKind");
                                        local.put(key, stored);
                                        SourceWorkMatcher.kick(context, workId);
                                        SyncRun.result(context, session, workId, "pending");
                                        String trigger = readRow.optBoolean("readbackOnly")
                                                ? "manual-readback"
                                                : "background";
                                        // At least 1 is reported even when pendingWrites is
                                        // missing.
                                        int attempts = Math.max(1, stored.optInt("pendingWrites"));
                                        long remaining = Math.max(0, stored.optLong("retryAt")
                                                - System.currentTimeMillis());
                                        SkazkaReporter.feature(context, "sync.confirmation", trigger, "waiting", remaining, attempts);
                                        allClean = false;
                                    } else {
                                        // An ACKNOWLEDGE that found a pending write counts as a
                                        // confirmed readback.
                                        if (action.equals("ACKNOWLEDGE") && !stored.optString("pendingPosition").isEmpty()) {
                                            SkazkaReporter.feature(context, "sync.confirmation", "readback", "confirmed", -1, 1);
                                        }
                                        clearPending(stored);
                                        if (result.has("contentMatch")) {
                                            stored.put("contentMatch", result.getJSONObject("contentMatch"));
                                        } else stored.remove("contentMatch");
                                        stored.put("remote", remote).put("checkedAt", System.currentTimeMillis()).remove("error");
                                        stored.remove("errorKind");
                                        stored.remove("contentMismatchLocal");
                                        stored.remove("contentMismatchRemote");
                                        stored.remove("retryAt");
                                        stored.remove("retryCount");
                                        // CONFLICT keeps the old baseline. Every other action
                                        // adopts the remote position as the known baseline.
                                        if (action.equals("CONFLICT")) stored.put("conflict", true);
                                        else {
                                            stored.put("baseline", remote).put("baselineKnown", true).put("conflict", false);
                                            if (action.equals("ACKNOWLEDGE") || action.equals("ACCEPT_REMOTE")) {
                                                stored.put("dirty", false);
                                                stored.remove("progressIntent");
                                                stored.remove("rewindFrom");
                                            }
                                            // When the remote position really differs,
                                            // ACCEPT_REMOTE copies it into local and bumps the
                                            // revision. Any other in-flight work holding the old
                                            // revision then fails its revision check.
                                            if (action.equals("ACCEPT_REMOTE") && !SyncPolicy.samePosition(stored.optString("local"), remote)) {
                                                stored.put("local", remote).put("revision", revision + 1);
                                            }
                                        }
                                        local.put(key, stored);
                                        SourceWorkMatcher.kick(context, workId);
                                        // By precedence the row is changed for any ACKNOWLEDGE, or
                                        // for ACCEPT_REMOTE whose remote differs from the local
                                        // position. Every other non-conflict action is unchanged.
                                        SyncRun.result(context, session, workId, action.equals("CONFLICT") ? "conflict" : (action.equals("ACKNOWLEDGE") || action.equals("ACCEPT_REMOTE") && !readRow.optString("local").equals(remote) && !SyncPolicy.samePosition(readRow.optString("local"), remote) ? "changed" : "unchanged"));
                                    }
                                }
                            }
                        }
                    }
                } catch (SyncTransaction.StateChanged changed) {
                    // State changed mid-transaction, so the row counts as pending and gets no
                    // error or backoff.
                    SyncRun.result(context, session, workId, "pending");
                    allClean = false;
                } catch (Exception error) {
                    String failureKind = SyncStatus.failure(error);
                    reason = failureKind;
                    // Only the first error of a pass is reported. Every failing row still gets its
                    // own result and backoff.
                    if (!errorReported) {
                        SkazkaReporter.error(context, "bookmark_sync", error, "sync_position");
                        errorReported = true;
                    }
                    SyncRun.result(context, session, workId, "error");
                    synchronized (LocalState.LOCK) {
                        JSONObject failed = local.get(key);
                        // The failure is written only if the session, binding and feature check
                        // still hold and the row revision is unchanged. A newer local edit
                        // therefore keeps its clean state.
                        if (store.current(session) && SkazkaAccountAccess.current(context, binding)
                                && SkazkaFeatureUi.allowed(context,
                                "\u0421\u0438\u043d\u0445\u0440\u043e\u043d\u0438\u0437\u0430\u0446\u0438\u044f \u0437\u0430\u043a\u043b\u0430\u0434\u043e\u043a")
                                && failed.optLong("revision") == revision) {
                            // Clamped to 1..20. Stored retryCount 5 gives 6, 30 gives 20, and a
                            // missing value gives 1.
                            int attempts = Math.min(19, Math.max(0, failed.optInt("retryCount"))) + 1;
                            long retryAfterMs = 0;
                            // A server-supplied retry-after is passed as the base for the backoff
                            // delay.
                            if (error instanceof BookmarkApi.Failure) retryAfterMs =
                                    ((BookmarkApi.Failure) error).retryAfterMs;
                            if (error instanceof SyncTransaction.Unconfirmed) failed.put("remote",
                                    ((SyncTransaction.Unconfirmed) error).remote).put("checkedAt",
                                    System.currentTimeMillis());
                            // A content mismatch is stored as a conflict, together with both sides
                            // of the mismatch for display.
                            if (error instanceof SyncTransaction.DifferentContent) {
                                SyncTransaction.DifferentContent mismatch =
                                        (SyncTransaction.DifferentContent) error;
                                failed.put("conflict", true).put("remote", mismatch.remote)
                                        .put("checkedAt", System.currentTimeMillis())
                                        .put("contentMismatchLocal", mismatch.local)
                                        .put("contentMismatchRemote", mismatch.remote);
                            }
                            failed.put("error", SyncStatus.help(failureKind))
                                    .put("errorKind", failureKind)
                                    .put("retryCount", attempts)
                                    .put("retryAt", System.currentTimeMillis()
                                            + SyncPlan.retryDelayMs(attempts, retryAfterMs));
                            local.put(key, failed);
                        }
                    }
                    allClean = false;
                    // Auth and rate failures would hit every row the same way, so the remaining
                    // rows are skipped.
                    if (failureKind.equals("auth") || failureKind.equals("rate")) stopRows = true;
                } finally {
                    // Runs after success and failure alike. An unavailable endpoint sets the pass
                    // reason, stores a hold unless the thread was interrupted, and stops further
                    // rows.
                    if (api.endpointUnavailable) {
                        reason = api.endpointErrorKind;
                        if (!Thread.currentThread().isInterrupted()) {
                            holdEndpoint(local, store, session, binding, reason, api.endpointRetryAfterMs);
                        }
                        endpointBlocked = true;
                    }
                    // Progress is refreshed from the run record after every row, whatever the
                    // outcome.
                    SyncStatus.done = SyncRun.done(SyncRun.read(context, account));
                }
                if (stopRows || endpointBlocked) break;
            }
            SyncStatus.phase = "import";
            boolean imported = false;
            // The import is skipped after an endpoint hold, a binding change, auth or rate
            // failures, or when background is off for a non-manual pass.
            if (!endpointBlocked && SkazkaAccountAccess.current(context, binding)
                    && SkazkaFeatureUi.allowed(context,
                    "\u0421\u0438\u043d\u0445\u0440\u043e\u043d\u0438\u0437\u0430\u0446\u0438\u044f \u0437\u0430\u043a\u043b\u0430\u0434\u043e\u043a")
                    && !reason.equals("auth") && !reason.equals("rate")
                    && (manual || AppSettings.background(context)))
                imported = BookmarkImport.run(context, session, !manual);
            // A failed import with no earlier reason takes the import state's own errorKind.
            if (!imported && reason.isEmpty())
                reason = local.get("import:" + session.account).optString("errorKind");
            // Rows are read again because the transactions and the import above may have changed
            // their retry state.
            List<JSONObject> afterImport = SourceConnections.syncRows(context,
                    local.syncRows("sync:" + session.account + ":"));
            int retry = SyncPlan.due(afterImport, System.currentTimeMillis()).size();
            if (!imported || retry > 0 || SyncPlan.retryable(afterImport) > 0)
                SyncJob.schedule(context, true);
            // complete needs a successful import, no pending or failed rows in this pass, nothing
            // still due, and no unresolved rows.
            complete = imported && allClean && retry == 0
                    && SyncPlan.unresolved(afterImport) == 0;
            SyncRun.finish(context, session, imported, retry, reason);
            return complete;
        } catch (Exception error) {
            // An unexpected failure still reaches the finally, which closes the run record with
            // this reason.
            reason = SyncStatus.failure(error);
            return false;
        } finally {
            try {
                if (report) {
                    // A run record left in running, for example by an early return, is closed with
                    // one retry pending, so it never stays running.
                    if (SkazkaAccountAccess.current(context, binding) && runSession != null
                            && store.current(runSession)
                            && "running".equals(SyncRun.read(context, account).optString("state"))) {
                        SyncRun.finish(context, runSession, false, 1, reason);
                    }
                    if (SkazkaAccountAccess.current(context, binding)
                            && (runSession == null || store.current(runSession)))
                        SyncStatus.finished(context, account, complete, reason);
                    // Metrics are saved only while the binding is unchanged, keyed by the account
                    // the pass started with.
                    if (SkazkaAccountAccess.current(context, binding))
                        context.getSharedPreferences("sync-status", 0).edit()
                            .putLong("duration:" + account, SystemClock.elapsedRealtime() - syncStarted)
                            .putLong("requests:" + account, BookmarkApi.metrics.get()[0])
                            .putLong("networkMs:" + account, BookmarkApi.metrics.get()[1]).apply();
                }
            } finally {
                // RUNNING is released in the innermost finally, so even a failing report cannot
                // leave it set.
                RUNNING.set(false);
                SyncStatus.presentationChanged();
                // If an executor task is queued, its own finally handles REQUESTED. Only a run
                // called directly, outside enqueue, consumes it here or schedules the next timer.
                if (!QUEUED.get()) {
                    if (REQUESTED.getAndSet(false)) enqueue(context, MANUAL_REQUESTED.getAndSet(false));
                    else scheduleNext(context);
                }
            }
        }
    }
}
