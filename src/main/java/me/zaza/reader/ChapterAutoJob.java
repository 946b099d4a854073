/*
 * Runs queued chapter downloads as a JobScheduler job, one queue row at a time, for the queue
 * selected by queuePrefix and automatic. The static schedulePrepared methods read the settings and
 * the queue head to decide whether a job should be pending and when it should wake. Once started,
 * prepareNext picks a candidate on the DownloadQueueIo thread and screens it through a chain of
 * skip, done and pause checks. A row that passes is downloaded through a source executor, a cached
 * copy, a page loader, or finally a hidden WebView polled with an extraction script. Worker
 * results return to the main thread through handler, and each callback compares its captured token
 * with generation so stale work is dropped. Every outcome writes a state for currentKey, clears
 * current and calls next, until MAX_ROUNDS rows are counted, no candidate is left, or finish ends
 * the job.
 */
package me.zaza.reader;

import android.content.ComponentName;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.PersistableBundle;
import android.webkit.CookieManager;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.talnotia.skazka.download.DownloadState;
import com.talnotia.skazka.download.QueuePlan;
import com.talnotia.skazka.source.SourceResult;

import java.io.InterruptedIOException;
import java.lang.ref.WeakReference;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.json.JSONObject;
import org.json.JSONTokener;

public class ChapterAutoJob extends android.app.job.JobService {
    /**
     * Fixed id shared by schedule, cancel and getPendingJob, so at most one instance of this job
     * is ever pending.
     */
    private static final int JOB_ID = 531;
    /**
     * Cap on counted outcomes per run; prepareNext finishes with a reschedule once completed
     * reaches it, so a long queue continues in a fresh job. Rows that are paused or retried do not
     * count.
     */
    private static final int MAX_ROUNDS = 10;
    /**
     * Maps a queue prefix to the job presenting that queue; the weak reference does not keep a
     * destroyed service alive.
     */
    private static final ConcurrentHashMap<String,WeakReference<ChapterAutoJob>> presentationOwners =
        new ConcurrentHashMap<>();

    /**
     * Returns the key of the row being downloaded for the prefix, or an empty string when there is
     * no owner, it was collected, it has stopped, or it holds no row. prepareNext registers the
     * owner just before marking a row running.
     */
    static String presentationKey(String queuePrefix) {
        WeakReference<ChapterAutoJob> ref = presentationOwners.get(queuePrefix);
        ChapterAutoJob job = ref == null ? null : ref.get();
        return job != null && !job.stopped && job.current != null ? job.currentKey : "";
    }

    /**
     * The enable check runs on the caller's thread so that turning the feature off cancels at
     * once; the queue reads are moved off the main looper.
     */
    static void schedule(Context context) {
        Context app = context.getApplicationContext();
        boolean enabled = AppSettings.prefs(app).getBoolean("autoNewChapters", false) &&
            !ChapterUpdates.prefs(app).getBoolean("paused", false);
        if (!enabled) {
            app.getSystemService(android.app.job.JobScheduler.class).cancel(JOB_ID);
            return;
        }
        if (Looper.myLooper() == Looper.getMainLooper()) {
            DownloadQueueIo.execute(() -> schedulePrepared(app));
        } else {
            schedulePrepared(app);
        }
    }

    static void schedulePrepared(Context app) {
        schedulePrepared(app, false);
    }

    /**
     * When refreshPending is true, an existing pending job is always replaced;
     * scheduleContinuation uses this after a run ends.
     */
    static void schedulePrepared(Context app, boolean refreshPending) {
        android.app.job.JobScheduler scheduler =
            app.getSystemService(android.app.job.JobScheduler.class);
        boolean enabled = AppSettings.prefs(app).getBoolean("autoNewChapters", false) &&
            !ChapterUpdates.prefs(app).getBoolean("paused", false);
        if (!enabled) {
            scheduler.cancel(JOB_ID);
            return;
        }
        List<JSONObject> rows = DownloadQueue.scheduledRows(app);
        JSONObject head = DownloadQueue.head(rows);
        // Work exists only when the head row is automatic and its state counts as active; a manual
        // head belongs to the other queue.
        boolean hasWork = head != null && !DownloadQueue.manual(head) &&
            DownloadQueue.active(head.optString("state"));
        if (!hasWork) {
            scheduler.cancel(JOB_ID);
            // A manual head is passed to DownloadQueue.handoff while this job stays cancelled.
            if (head != null && DownloadQueue.manual(head)) {
                DownloadQueue.handoff(app, head);
            }
            return;
        }
        QueuePlan plan = DownloadQueue.plan(rows, System.currentTimeMillis());
        // Zero when the plan has no wake-up time, which makes the minimum latency below max(1000,
        // -now), i.e. one second.
        long wakeAt = plan.hasWakeUp() ? plan.wakeAt() : 0;
        android.app.job.JobInfo pending = scheduler.getPendingJob(JOB_ID);
        // Leaves a pending job alone while the head is running or verifying, or when its stored
        // queueWakeAt already equals the new wake time, so repeated calls do not keep pushing the
        // start back.
        if (!refreshPending && pending != null && (
            Arrays.asList("running", "verifying").contains(head.optString("state")) ||
                pending.getExtras().getLong("queueWakeAt") == wakeAt)) {
            return;
        }
        PersistableBundle extras = new PersistableBundle();
        extras.putLong("queueWakeAt", wakeAt);
        // Example: a wake time five minutes ahead gives a latency of 300000 ms, while one already
        // past gives 1000 ms. The job survives reboots, and the 30 s exponential backoff applies
        // when onStopJob asks the platform to reschedule.
        scheduler.schedule(new android.app.job.JobInfo.Builder(JOB_ID,
            new ComponentName(app, ChapterAutoJob.class))
            .setPersisted(true)
            .setExtras(extras)
            .setRequiredNetworkType(android.app.job.JobInfo.NETWORK_TYPE_ANY)
            .setRequiresStorageNotLow(true)
            .setMinimumLatency(Math.max(1000, wakeAt - System.currentTimeMillis()))
            .setBackoffCriteria(30000, android.app.job.JobInfo.BACKOFF_POLICY_EXPONENTIAL)
            .build());
    }

    /**
     * All result handling, polling, controlTick and finish run on the main looper through this
     * handler.
     */
    final Handler handler = new Handler(Looper.getMainLooper());
    android.app.job.JobParameters job;
    ExecutorService worker;
    /**
     * Volatile because the worker, the IO executor and the main thread all read and replace these
     * fields.
     */
    volatile Future<?> task;
    volatile LocalState db;
    volatile JSONObject current;
    /**
     * Never null; an empty string means no row, and state and rememberContent then write nothing.
     */
    volatile String currentKey = "";
    /**
     * Once set, every callback and IO task checks it and does nothing further.
     */
    volatile boolean stopped;
    /**
     * Counts rows that reached a final outcome in this run (done, skipped, error, handed to the
     * manual queue), checked against MAX_ROUNDS.
     */
    int completed;
    /**
     * Created lazily by the first WebView fallback, reused for later rows, and destroyed by
     * cleanup or after a renderer crash.
     */
    WebView web;

    // Bumped to invalidate callbacks that belong to an abandoned download.
    volatile long generation;
    // Token of the download whose page the WebView is loading or polling; 0 when it is idle.
    volatile long webToken;

    @Override
    public boolean onStartJob(android.app.job.JobParameters params) {
        // Per-run fields are reset, and a new worker is made because cleanup shuts the previous
        // one down.
        job = params;
        stopped = false;
        completed = 0;
        current = null;
        currentKey = "";
        task = null;
        worker = Executors.newSingleThreadExecutor();
        // If the job stops or generation moves before the IO task runs, the first call to next is
        // skipped.
        long token = ++generation;
        DownloadQueueIo.execute(() -> {
            // LocalState is opened on the IO thread; until it exists, db is null and state and
            // next do nothing.
            db = new LocalState(this);
            // DownloadQueueState.recoverInterrupted runs on this queue's rows before the first
            // candidate is picked.
            DownloadQueueState.recoverInterrupted(db, queuePrefix());
            if (!stopped && token == generation) next();
        });
        // Starts the 500 ms loop that watches for a user pause or cancel.
        handler.post(controlTick);
        // True because the work goes on asynchronously; the job ends only through jobFinished in
        // finish.
        return true;
    }

    /**
     * Hooks returning fixed values here; prepareNext, state handling and scheduleContinuation
     * branch on automatic().
     */
    String queuePrefix() { return "autoqueue:"; }
    boolean automatic() { return true; }

    boolean enabled() {
        return AppSettings.prefs(this).getBoolean("autoNewChapters", false) &&
            !ChapterUpdates.prefs(this).getBoolean("paused", false);
    }

    /**
     * The key is captured before any thread hop, so a later reset of currentKey cannot redirect
     * the write. On the main looper the write is queued onto DownloadQueueIo.
     */
    void state(String value, String reason) {
        String key = currentKey;
        if (current == null || key.isEmpty() || db == null) return;
        if (Looper.myLooper() == Looper.getMainLooper()) {
            DownloadQueueIo.execute(() -> stateAt(key, value, reason));
            return;
        }
        stateAt(key, value, reason);
    }

    /**
     * A "done" row that DownloadQueue.saved does not confirm is removed rather than marked. Done
     * rows are reported to HubDownloadQuota, "manual" goes through special and every other value
     * through transition, and a pause carrying quotaReason schedules HubPersonalJob.
     */
    void stateAt(String key, String value, String reason) {
        JSONObject row = db.get(key);
        if (value.equals("done") && !DownloadQueue.saved(this, row)) {
            db.remove(key);
            return;
        }
        if (value.equals("done")) HubDownloadQuota.completed(this, row);
        if ("manual".equals(value)) DownloadQueueState.special(db, key, value, reason);
        else DownloadQueueState.transition(db, key, value, reason);
        if (value.equals("paused") && db.get(key).has("quotaReason")) HubPersonalJob.schedule(this);
    }

    /**
     * Captures generation at call time, so a cancel, a new download or cleanup in between stops
     * prepareNext from running.
     */
    void next() {
        long token = generation;
        DownloadQueueIo.execute(() -> {
            if (!stopped && db != null && token == generation) prepareNext();
        });
    }

    /**
     * Runs on the DownloadQueueIo thread. The checks run from cheapest and most final to the
     * actual download, and each early exit clears current before moving on.
     */
    void prepareNext() {
        if (stopped) return;
        // Disabled means finishing without a continuation; hitting MAX_ROUNDS finishes with one so
        // the rest of the queue runs in a new job.
        if (!enabled()) { finish(false); return; }
        if (completed >= MAX_ROUNDS) { finish(true); return; }
        current = null;
        currentKey = "";
        List<JSONObject> rows = DownloadQueue.scheduledRows(this);
        long now = System.currentTimeMillis();
        QueuePlan plan = DownloadQueue.plan(rows, now);
        JSONObject visible = DownloadQueue.head(rows, now);
        // If the visible head's manual flag equals automatic(), it belongs to the other queue
        // here: it is handed off and this run stops.
        if (visible != null && DownloadQueue.manual(visible) == automatic()) {
            DownloadQueue.handoff(this, visible);
            finish(false);
            return;
        }
        JSONObject next = DownloadQueue.candidate(rows, plan);
        // With no candidate, a continuation is scheduled only when the plan has a wake-up time for
        // rows that are waiting.
        if (next == null) { finish(plan.hasWakeUp()); return; }
        try {
            current = next;
            currentKey = current.optString("queueKey");
            // Rows without a stored queueKey get a derived one; the field is removed from current
            // and only put back briefly for quota preparation.
            if (currentKey.isEmpty()) currentKey = DownloadQueue.autoKey(current);
            current.remove("queueKey");
            // An automatic download of a chapter already read is skipped and counted.
            if (automatic() && !DownloadReadGuard.automaticAllowed(this, current)) {
                state("skipped", "Глава уже прочитана");
                completed++;
                current = null;
                currentKey = "";
                handler.post(this::next);
                return;
            }
            ContentDownloadSpec spec = ContentDownloadSpec.fromQueue(current);
            // A site URL whose source connection is disabled is paused and not counted, so it
            // stays in the queue.
            if (UrlPolicy.site(current.optString("url")) &&
                !SourceConnections.urlEnabled(this, current.optString("url"))) {
                state("paused", "Источник отключён");
                current = null;
                currentKey = "";
                handler.post(this::next);
                return;
            }
            // Not downloadable now and no executor for the plan: marked as an error and counted.
            if (!spec.downloadableNow() && !ContentDownloadExecutors.available(spec.plan)) {
                state("error", spec.errorMessage());
                completed++;
                current = null;
                currentKey = "";
                next();
                return;
            }
            // When the current network is not allowed, the job waits in the "network" state and
            // reschedules.
            if (!DownloadNetwork.allowed(this)) {
                state("network", DownloadNetwork.waitingMessage(this));
                finish(true);
                return;
            }
            String url = spec.canonicalUrl();
            String chapterJobKey = DownloadQueue.workKey(current);
            // Source routes first look for content already stored; if found, it is remembered
            // against the row and marked done.
            JSONObject existing = sourceRoute(spec.plan.route) ?
                ContentDownloadExecutors.findExisting(this, spec.plan) : null;
            if (existing != null) {
                rememberContent(existing);
                state("done", "");
                completed++;
                current = null;
                currentKey = "";
                next();
                return;
            }
            // A chapter that is already saved counts as done.
            if (DownloadQueue.saved(this, current)) {
                state("done", "");
                completed++;
                current = null;
                currentKey = "";
                next();
                return;
            }
            // Automatic only: skipped when no other downloads of this work remain on the device.
            if (automatic() && !ChapterUpdates.hasDownloads(this, chapterJobKey)) {
                state("skipped", "На телефоне больше нет глав этого произведения");
                completed++;
                current = null;
                currentKey = "";
                next();
                return;
            }
            // The manual queue's row for the same canonical URL; if it is active, this row is
            // marked "manual" and counted, leaving the download to that queue.
            JSONObject waiting = db.get("queue:" + url);
            if (automatic() && DownloadQueue.active(waiting.optString("state"))) {
                // The same chapter is already active in the manual queue.
                state("manual", "Добавлено в обычную очередь");
                completed++;
                current = null;
                currentKey = "";
                next();
                return;
            }
            String uploadOwner = HubCommunityClient.owner(this);
            // queueKey is present only for this call so the quota preparation can identify the
            // row.
            current.put("queueKey", currentKey);
            HubDownloadQuota.Preparation limit = HubDownloadQuota.preparation(this, current);
            current.remove("queueKey");
            // A quota message stops the row: with a retryAt it is scheduled for retry at that
            // time, otherwise it is paused. Either way it is not counted.
            if (!limit.message.isEmpty()) {
                if (limit.retryAt > 0)
                    DownloadQueueState.afterFailure(db, currentKey, limit.message, limit.retryAt);
                else state("paused", limit.message);
                HubDownloadQuota.recordPreparation(this, db, currentKey, limit, uploadOwner);
                current = null;
                currentKey = "";
                next();
                return;
            }
            // Registered before the running state is written, so presentationKey reports this row
            // as soon as it runs.
            presentationOwners.put(queuePrefix(), new WeakReference<>(this));
            state("running", "");
            // A fresh generation makes callbacks from any earlier download ignore themselves.
            // TEXT_SOURCE and MIXED_SOURCE go to runSource, all others to cacheOrWeb.
            long token = ++generation;
            if (sourceRoute(spec.plan.route)) runSource(token, spec);
            else cacheOrWeb(url, token);
        } catch (Exception error) {
            // Any exception while preparing goes through fail(String), where afterFailure decides
            // between retry, error and finishing.
            fail("Не удалось подготовить загрузку");
        }
    }

    /**
     * Captures the key before a possible hop to DownloadQueueIo and writes nothing when no row is
     * active.
     */
    void rememberContent(JSONObject content) {
        String key = currentKey;
        if (key.isEmpty()) return;
        if (Looper.myLooper() == Looper.getMainLooper()) {
            DownloadQueueIo.execute(() -> DownloadQueueState.rememberContent(db, key, content));
            return;
        }
        DownloadQueueState.rememberContent(db, key, content);
    }

    static boolean sourceRoute(ContentDownloadPlan.Route route) {
        return route == ContentDownloadPlan.Route.TEXT_SOURCE ||
            route == ContentDownloadPlan.Route.MIXED_SOURCE;
    }

    void runSource(long token, ContentDownloadSpec spec) {
        // The executor polls the stop predicate, which becomes true when the job stops, generation
        // moves, the feature is disabled or the thread is interrupted by task.cancel(true).
        // Progress is written only while the token is current.
        task = worker.submit(HubDownloadQuota.worker(this, current, () -> {
            try {
                JSONObject data = ContentDownloadExecutors.execute(this, spec.plan,
                    () -> stopped || token != generation || !enabled() ||
                        Thread.currentThread().isInterrupted(),
                    (done, total) -> {
                        if (token == generation)
                            DownloadQueueState.bytes(db, currentKey, done, total);
                    });
                handler.post(() -> {
                    if (stopped || token != generation) return;
                    // A row paused or cancelled during the download ends the job with a reschedule
                    // instead of being marked done.
                    if (current != null && Arrays.asList("paused", "cancelled")
                        .contains(db.get(currentKey).optString("state"))) {
                        finish(true);
                        return;
                    }
                    rememberContent(data);
                    state("done", "");
                    completed++;
                    current = null;
                    currentKey = "";
                    next();
                });
            } catch (Exception error) {
                handler.post(() -> {
                    if (stopped || token != generation) return;
                    fail(error, "Не удалось получить контент");
                });
            }
        }));
    }

    /**
     * API chapter URLs use only the page loader and ChapterStore. All other URLs try a cached
     * copy, then the page loader, then the WebView.
     */
    void cacheOrWeb(String url, long token) {
        if (ApiSourceUrls.chapter(url)) {
            // Item and key are captured so the worker does not read fields that prepareNext or
            // controlTick may reset.
            JSONObject sourceItem = current;
            String sourceKey = currentKey;
            task = worker.submit(HubDownloadQuota.worker(this, current, () -> {
                boolean pageLoad = false;
                try {
                    // Disabling is turned into an exception so it passes through the normal
                    // failure path.
                    if (!enabled()) throw new InterruptedIOException();
                    JSONObject data = ReaderSourcePages.load(this, sourceItem);
                    pageLoad = true;
                    new ChapterStore(this).download(data,
                        InstalledVersion.sourceUserAgent(this), new ChapterStore.Progress() {
                            @Override public void update(int done, int total) {
                                if (token == generation)
                                    DownloadQueueState.pages(db, sourceKey, done, total);
                            }
                            @Override public void verifying() {
                                if (token == generation) state("verifying", "");
                            }
                        });
                    handler.post(() -> {
                        if (stopped || token != generation) return;
                        if (current != null && Arrays.asList("paused", "cancelled")
                            .contains(db.get(currentKey).optString("state"))) {
                            finish(true);
                            return;
                        }
                        state("done", "");
                        completed++;
                        current = null;
                        currentKey = "";
                        next();
                    });
                } catch (Exception error) {
                    // download_list means the page list was never obtained, download_pages means
                    // pages failed afterwards; fail uses this to tag 404 and 410.
                    String stage = pageLoad ? "download_pages" : "download_list";
                    handler.post(() -> {
                        if (stopped || token != generation) return;
                        fail(error, "Не удалось получить главу", stage);
                    });
                }
            }));
            return;
        }
        JSONObject sourceItem = current;
        task = worker.submit(HubDownloadQuota.worker(this, current, () -> {
            // Stays null when the restore throws or finds nothing, which sends the row on to the
            // page loader.
            JSONObject saved = null;
            try {
                String localTitle = ContentCacheClient.localWorkTitle(this, url);
                JSONObject hubAction = new JSONObject()
                    .put("url", url)
                    .put("title", sourceItem.optString("title", "Глава"))
                    .put("workTitle", localTitle);
                saved = new ContentCacheClient(this).tryRestore(new ChapterStore(this),
                    hubAction, (done, total) -> {
                        if (token == generation)
                            DownloadQueueState.pages(db, currentKey, done, total);
                    });
            } catch (Exception ignored) {
                // Without a cached copy the chapter is loaded from the source below.
            }
            // The loader is skipped when the restore succeeded or the work is stale or
            // interrupted; the main-thread post below checks the token again.
            if (saved == null && !stopped && token == generation &&
                !Thread.currentThread().isInterrupted()) {
                boolean pageLoad = false;
                try {
                    if (!enabled()) throw new InterruptedIOException();
                    JSONObject data = ReaderSourcePages.load(this, sourceItem);
                    pageLoad = true;
                    // Captured so progress keeps going to this row even after currentKey is reset.
                    String progressKey = currentKey;
                    saved = new ChapterStore(this).download(data,
                        InstalledVersion.sourceUserAgent(this), new ChapterStore.Progress() {
                            @Override public void update(int done, int total) {
                                if (token == generation)
                                    DownloadQueueState.pages(db, progressKey, done, total);
                            }
                            @Override public void verifying() {
                                if (token == generation) state("verifying", "");
                            }
                        });
                } catch (Exception error) {
                    // Failures of stale or interrupted work are dropped without touching the row.
                    if (Thread.currentThread().isInterrupted() || stopped || token != generation)
                        return;
                    // Known source failures drop the cached page list and fail the
                    // chapter; other errors fall back to the WebView below.
                    if (pageLoad || error instanceof HubSourceFailure ||
                        error instanceof HubSourceFailure.AuthenticationRequired ||
                        error instanceof SourceHttp.ChapterUnavailable ||
                        error instanceof SourceHttp.AccessConfirmationRequired ||
                        error instanceof SourceHttp.HttpStatusException ||
                        error instanceof SourceHttp.UntrustedRedirect) {
                        // The cached page list for the URL is forgotten only while the network is
                        // allowed.
                        if (DownloadNetwork.allowed(this)) ReaderSourcePages.forget(url);
                        String stage = pageLoad ? "download_pages" : "download_list";
                        handler.post(() -> {
                            if (stopped || token != generation) return;
                            fail(error, "Не удалось получить главу", stage);
                        });
                        return;
                    }
                }
            }
            // Effectively final copy so the main-thread lambda can read it.
            JSONObject finalSaved = saved;
            handler.post(() -> {
                if (stopped || token != generation) return;
                if (finalSaved != null) {
                    state("done", "");
                    completed++;
                    current = null;
                    currentKey = "";
                    next();
                    return;
                }
                // Built on the main thread. JavaScript and DOM storage are on for the extractor,
                // while file and content access, mixed content and third-party cookies are off.
                if (web == null) {
                    web = createWebView();
                    web.getSettings().setJavaScriptEnabled(true);
                    web.getSettings().setDomStorageEnabled(true);
                    web.getSettings().setAllowFileAccess(false);
                    web.getSettings().setAllowContentAccess(false);
                    web.getSettings().setMixedContentMode(
                        WebSettings.MIXED_CONTENT_NEVER_ALLOW);
                    CookieManager.getInstance().setAcceptThirdPartyCookies(web, false);
                    web.setWebViewClient(new WebViewClient() {
                        @Override
                        public boolean onRenderProcessGone(WebView failedWeb,
                                                           RenderProcessGoneDetail detail) {
                            // The crashed instance is destroyed and the field cleared so the next
                            // fallback builds a fresh one; returning true reports the crash as
                            // handled so the app process is not killed.
                            boolean active = current != null && webToken == generation;
                            failedWeb.destroy();
                            web = null;
                            if (active) {
                                webToken = 0;
                                generation++;
                                fail("Веб-модуль остановлен");
                            }
                            return true;
                        }

                        @Override
                        public boolean shouldOverrideUrlLoading(WebView view,
                                                                WebResourceRequest request) {
                            // Returning true cancels the load, so main-frame navigations to URLs
                            // that UrlPolicy.site rejects are blocked while subresources load
                            // normally.
                            return request.isForMainFrame() &&
                                !UrlPolicy.site(request.getUrl().toString());
                        }
                    });
                }
                webToken = token;
                web.loadUrl(url);
                // Polling starts at attempt 0 right after the load begins.
                poll(token, 0);
            });
        }));
    }

    /**
     * The only place a WebView is constructed; overriding it changes what cacheOrWeb uses.
     */
    WebView createWebView() { return new WebView(this); }

    // Wraps the bundled extractor with the source's extraction configuration.
    String extractionScript() throws Exception {
        // The asset is read as UTF-8 and wrapped in a function that defines the source's config
        // constant and returns the script's value. A missing asset or unknown source throws, and
        // poll then fails the row.
        try (java.io.InputStream input = getAssets().open("extract.js")) {
            String script = new String(Streams.read(input), java.nio.charset.StandardCharsets.UTF_8);
            String config = GroupleSources.require(current.optString("url"))
                .chapterExtractionJson().toString();
            return "(function(){const __SKAZKA_EXTRACT_CONFIG=" + config +
                ";return " + script + "})()";
        }
    }

    /**
     * Each attempt rechecks pause or cancel, the enable setting and the network, then runs the
     * script 700 ms later. 60 attempts at 700 ms give about 42 seconds before the row fails.
     */
    void poll(long token, int attempt) {
        if (stopped || token != generation) return;
        if (current != null && java.util.Arrays.asList("paused", "cancelled")
            .contains(db.get(currentKey).optString("state"))) {
            finish(true);
            return;
        }
        if (!enabled()) {
            state("waiting", "");
            finish(false);
            return;
        }
        if (!DownloadNetwork.allowed(this)) {
            state("network", DownloadNetwork.waitingMessage(this));
            finish(true);
            return;
        }
        if (attempt >= 60) {
            webToken = 0;
            fail("Не удалось получить главу. Проверьте вход на сайт.");
            return;
        }
        handler.postDelayed(() -> {
            if (stopped || token != generation) return;
            if (current != null && java.util.Arrays.asList("paused", "cancelled")
                .contains(db.get(currentKey).optString("state"))) {
                finish(true);
                return;
            }
            try {
                // evaluateJavascript returns the result JSON-encoded, so JSONTokener first unwraps
                // the string and JSONObject then parses its contents; a non-string result throws
                // and counts as another attempt.
                web.evaluateJavascript(extractionScript(), value -> {
                    if (stopped || token != generation) return;
                    if (current != null && java.util.Arrays.asList("paused", "cancelled")
                        .contains(db.get(currentKey).optString("state"))) {
                        finish(true);
                        return;
                    }
                    try {
                        String text = (String) new JSONTokener(value).nextValue();
                        JSONObject data = new JSONObject(text);
                        // Polling continues until the page reports complete and its URL normalises
                        // to the same chapter URL as the row, so partial loads and redirected
                        // pages are retried.
                        if (!data.optBoolean("complete") || !UrlPolicy.chapterUrl(data.optString("url"))
                            .equals(UrlPolicy.chapterUrl(current.optString("url")))) {
                            poll(token, attempt + 1);
                            return;
                        }
                        // Pages are fetched with the WebView's own user agent, which is the one
                        // that produced the extracted data.
                        String userAgent = web.getSettings().getUserAgentString();
                        String progressKey = currentKey;
                        webToken = 0;
                        task = worker.submit(HubDownloadQuota.worker(this, current, () -> {
                            try {
                                if (!enabled()) throw new InterruptedIOException();
                                new ChapterStore(this).download(data, userAgent, new ChapterStore.Progress() {
                                    @Override public void update(int done, int total) {
                                        if (token == generation)
                                            DownloadQueueState.pages(db, progressKey, done, total);
                                    }
                                    @Override public void verifying() {
                                        if (token == generation) state("verifying", "");
                                    }
                                });
                                handler.post(() -> {
                                    if (stopped || token != generation) return;
                                    if (current != null && java.util.Arrays.asList("paused", "cancelled")
                                        .contains(db.get(currentKey).optString("state"))) {
                                        finish(true);
                                        return;
                                    }
                                    state("done", "");
                                    completed++;
                                    current = null;
                                    currentKey = "";
                                    next();
                                });
                            } catch (Exception error) {
                                handler.post(() -> {
                                    if (stopped || token != generation) return;
                                    fail(error, "Загрузка прервана", "download_pages");
                                });
                            }
                        }));
                    } catch (Exception error) {
                        // Any parse failure is treated as a page that is not ready yet.
                        poll(token, attempt + 1);
                    }
                });
            } catch (Exception error) {
                // Reached when the extraction script cannot be built.
                webToken = 0;
                fail("Не удалось открыть загрузчик");
            }
        }, 700);
    }

    void fail(Exception error, String fallback) {
        fail(error, fallback, "");
    }

    /**
     * Always runs on DownloadQueueIo. The order matters: a cancelled source waits uncounted, an
     * action handled by sourceAction is counted, an untrusted redirect is parked for mirror
     * recovery and counted, and only the rest are throttled and failed with a reason.
     */
    void fail(Exception error, String fallback, String phase) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            DownloadQueueIo.execute(() -> fail(error, fallback, phase));
            return;
        }
        if (error instanceof HubSourceFailure &&
            ((HubSourceFailure) error).error == SourceResult.Error.CANCELLED) {
            state("waiting", "");
            current = null;
            currentKey = "";
            next();
            return;
        }
        if (current != null && !stopped && DownloadQueueState.sourceAction(db, currentKey, error, phase)) {
            completed++;
            current = null;
            currentKey = "";
            next();
            return;
        }
        if (error instanceof SourceHttp.UntrustedRedirect && current != null && !stopped) {
            SourceMirrorRecovery.pending(db, currentKey, (SourceHttp.UntrustedRedirect) error);
            completed++;
            current = null;
            currentKey = "";
            next();
            return;
        }
        if (current != null) {
            SourceMirrorRecovery.clearPending(db, currentKey);
            DownloadThrottle.sourceFailure(this, current.optString("url"), error);
        }
        // The exception message wins over the fallback. Example: an HttpStatusException with code
        // 410 and message m during download_pages gives the reason "page_transfer:" followed by m.
        String reason = error.getMessage() == null ? fallback : error.getMessage();
        if ("download_pages".equals(phase) && error instanceof SourceHttp.HttpStatusException) {
            int code = ((SourceHttp.HttpStatusException) error).code;
            if (code == 404 || code == 410) reason = "page_transfer:" + reason;
        }
        fail(reason);
    }

    /**
     * Disabled rows wait without a continuation, and a disallowed network waits with one.
     * Otherwise the throttle's backoff time (0 with no row) goes to afterFailure: RETRY moves on
     * uncounted, ERROR is counted, and any other result ends the job with a reschedule.
     */
    void fail(String reason) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            DownloadQueueIo.execute(() -> fail(reason));
            return;
        }
        if (stopped) return;
        if (!enabled()) {
            state("waiting", "");
            finish(false);
            return;
        }
        if (!DownloadNetwork.allowed(this)) {
            state("network", "Ожидание разрешённой сети");
            finish(true);
            return;
        }
        long retryAt = current == null ? 0 :
            DownloadThrottle.backoffUntil(this, current.optString("url"));
        DownloadState disposition = DownloadQueueState.afterFailure(db, currentKey, reason, retryAt);
        if (disposition == DownloadState.RETRY) {
            current = null;
            currentKey = "";
            next();
        } else if (disposition == DownloadState.ERROR) {
            completed++;
            current = null;
            currentKey = "";
            next();
        } else finish(true);
    }

    /**
     * Runs on DownloadQueueIo with refreshPending set, so the new wake time replaces any pending
     * job; a non-automatic job uses ManualDownloadJob's scheduler instead.
     */
    void scheduleContinuation() {
        Context app = getApplicationContext();
        boolean confirmedManual = !automatic();
        DownloadQueueIo.execute(() -> {
            if (confirmedManual) ManualDownloadJob.schedulePrepared(app, true);
            else schedulePrepared(app, true);
        });
    }

    /**
     * The only call to jobFinished.
     */
    void platformFinished(boolean reschedule) {
        jobFinished(job, reschedule);
    }

    /**
     * Runs only on the main thread and only once, guarded by stopped. jobFinished always passes
     * false; a needed continuation is scheduled through scheduleContinuation at the queue's own
     * wake time instead of the platform backoff.
     */
    void finish(boolean reschedule) {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            handler.post(() -> finish(reschedule));
            return;
        }
        if (stopped) return;
        stopped = true;
        cleanup();
        platformFinished(false);
        if (reschedule && enabled()) scheduleContinuation();
    }

    /**
     * Every 500 ms it checks whether the user paused or cancelled the running row. Bumping
     * generation silences all in-flight callbacks, the interrupt stops the worker, the WebView
     * stops, and the queue moves on without counting the row.
     */
    final Runnable controlTick = new Runnable() {
        @Override public void run() {
            if (stopped) return;
            if (current != null) {
                JSONObject row = db.get(currentKey);
                if (Arrays.asList("paused", "cancelled").contains(row.optString("state"))) {
                    generation++;
                    if (task != null) task.cancel(true);
                    if (web != null) web.stopLoading();
                    current = null;
                    currentKey = "";
                    next();
                }
            }
            if (!stopped) handler.postDelayed(this, 500);
        }
    };

    /**
     * generation is bumped first so callbacks already running stop at their token check; removing
     * all callbacks also ends controlTick and any pending poll, and shutdownNow interrupts the
     * worker.
     */
    void cleanup() {
        generation++;
        handler.removeCallbacksAndMessages(null);
        if (task != null) task.cancel(true);
        if (worker != null) worker.shutdownNow();
        if (web != null) {
            web.stopLoading();
            web.destroy();
            web = null;
        }
    }

    @Override
    public boolean onStopJob(android.app.job.JobParameters params) {
        // A row caught running or verifying is set back to waiting so a later run picks it up;
        // returning enabled() asks for a platform reschedule only while the feature is on.
        if (!stopped && current != null && Arrays.asList("running", "verifying")
            .contains(db.get(currentKey).optString("state")))
            state("waiting", "");
        stopped = true;
        cleanup();
        return enabled();
    }

    @Override
    public void onDestroy() {
        // Marks the job stopped, signals a change on "source-runtime" through LocalState, then
        // releases the worker and WebView.
        stopped = true;
        LocalState.changed("source-runtime");
        cleanup();
        super.onDestroy();
    }
}
