/*
 * Serves the image file for each page of one chapter to a reader host, returning a higher-quality
 * cached file when one exists and the stored page otherwise. In the background it fetches a wider
 * variant for the page in view, or repairs a page whose stored file could not be read. Per-page
 * state lives in atomic arrays indexed by page, shared by the host's calling thread, the single
 * network worker and main-looper posts. viewport debounces consider, consider may launch one Job,
 * and the Job posts finish to the main looper, which records the outcome and bumps the page
 * revision so the host reloads. close ends all of this and should be the last call.
 */
package me.zaza.reader;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import java.io.File;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.util.Locale;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicIntegerArray;
import java.util.concurrent.atomic.AtomicReferenceArray;

import org.json.JSONObject;

final class HubReaderPages implements ReaderHost.PageFiles {
    /**
     * Lets a supplied implementation replace the policy check, page-map load and download; when
     * one is supplied, no connectivity callback is registered.
     */
    interface Backend {
        boolean allowed(boolean repair);
        JSONObject source() throws Exception;
        void download(JSONObject page, File out, String profile) throws Exception;
    }

    final Context context;
    final JSONObject chapter;
    final File folder;
    final ChapterStorage.Pages local;
    final Handler main = new Handler(Looper.getMainLooper());
    /**
     * One worker thread with an unbounded queue, so at most one Job executes at a time; cancel
     * purges queued jobs that were cancelled.
     */
    final ThreadPoolExecutor network =
            new ThreadPoolExecutor(1, 1, 0, TimeUnit.MILLISECONDS, new LinkedBlockingQueue<Runnable>());
    /**
     * Bumped whenever the file that get returns for a page may have changed, so the host can
     * compare revision(i) with what it last loaded.
     */
    final AtomicIntegerArray revisions;
    /**
     * Verified width of the file held in quality, or 0 when there is none.
     */
    final AtomicIntegerArray qualityWidths;
    /**
     * Widest viewport for which a fetch finished or proved pointless; consider skips while the
     * current viewport is not wider, e.g. 1080 recorded skips 1080 but tries 1440.
     */
    final AtomicIntegerArray completedDemands;
    /**
     * Seeded from sourceWidth and overwritten by the width from the verified page map inside Job;
     * 0 means unknown.
     */
    final AtomicIntegerArray originalWidths;
    final AtomicReferenceArray<File> quality;
    final AtomicReferenceArray<String> states;
    // 0 = not checked, 1 = checking, 2 = checked
    final AtomicIntegerArray cacheChecked;
    /**
     * Holds revision + 1 from the last reported decode failure, so each revision is reported at
     * most once.
     */
    final AtomicIntegerArray failedRevisions;
    /**
     * Set to 1 by a STORAGE failure and cleared by a successful repair; while set, consider tries
     * a repair instead of HQ.
     */
    final AtomicIntegerArray storageFailures;
    /**
     * Set to 1 when an automatic repair is launched and never reset here, so each page gets one
     * automatic repair per instance; retry does not check it.
     */
    final AtomicIntegerArray automaticRepairs;
    final AtomicIntegerArray storageReports;
    /**
     * Time of the last failed job per page, used for the 30 second backoff; 0 means no recent
     * failure.
     */
    final long[] failures;
    final Backend backend;
    final ConnectivityManager connectivity;
    ConnectivityManager.NetworkCallback networkCallback;
    volatile boolean active = true;
    volatile boolean closed;
    /**
     * Host callback taken from viewport; notifyChanged always runs it through the main looper.
     */
    Runnable changed = () -> {};
    ReaderResourcePolicy.Demand demand;
    Job running;
    boolean scheduled;
    /**
     * Stage name of the most recent failed job.
     */
    String lastResourceFailure = "";

    HubReaderPages(Context context, JSONObject chapter, File folder) {
        this(context, chapter, folder, null);
    }

    HubReaderPages(Context context, JSONObject chapter, File folder, Backend controlledBackend) {
        this.context = context.getApplicationContext();
        this.chapter = chapter;
        this.folder = folder;
        this.local = new ChapterStorage.Pages(this.context, chapter, folder);
        // All per-page arrays are sized from the chapter's pages array, so every index must be
        // below this count.
        int count = chapter.optJSONArray("pages").length();
        this.revisions = new AtomicIntegerArray(count);
        this.qualityWidths = new AtomicIntegerArray(count);
        this.completedDemands = new AtomicIntegerArray(count);
        this.originalWidths = new AtomicIntegerArray(count);
        for (int i = 0; i < count; i++) {
            this.originalWidths.set(i, chapter.optJSONArray("pages")
                    .optJSONObject(i).optInt("sourceWidth"));
        }
        this.quality = new AtomicReferenceArray<>(count);
        this.states = new AtomicReferenceArray<>(count);
        this.cacheChecked = new AtomicIntegerArray(count);
        this.failedRevisions = new AtomicIntegerArray(count);
        this.storageFailures = new AtomicIntegerArray(count);
        this.automaticRepairs = new AtomicIntegerArray(count);
        this.storageReports = new AtomicIntegerArray(count);
        this.failures = new long[count];
        // May be null; the default backend then treats the network as metered and no callback is
        // registered.
        this.connectivity = this.context.getSystemService(ConnectivityManager.class);
        this.backend = controlledBackend != null ? controlledBackend : new Backend() {
            @Override public boolean allowed(boolean repair) {
                boolean metered = connectivity == null || connectivity.isActiveNetworkMetered();
                // Operator precedence makes this repair || (mediaPipeline && rate == 0), so an HQ
                // fetch also needs the media pipeline setting and a zero download meter rate,
                // while a repair needs only the policy and the budget.
                return ReaderResourcePolicy.mayFetch(active && !closed,
                        DownloadNetwork.allowed(HubReaderPages.this.context), metered, repair)
                        && ReaderPrefetchBudget.allowed(HubReaderPages.this.context, repair)
                        && (repair || AppSettings.mediaPipeline(HubReaderPages.this.context)
                        && DownloadMeter.rate() == 0L);
            }

            @Override public JSONObject source() throws Exception {
                return ReaderSourcePages.load(HubReaderPages.this.context, chapter);
            }

            @Override public void download(JSONObject page, File out, String profile)
                    throws Exception {
                new ChapterStore(HubReaderPages.this.context).fetchReaderVariant(
                        page, chapter.getString("url"), out, profile);
            }
        };
        if (controlledBackend == null && connectivity != null) {
            try {
                networkCallback = new ConnectivityManager.NetworkCallback() {
                    @Override
                    public void onCapabilitiesChanged(Network network,
                                                      NetworkCapabilities capabilities) {
                        // Callbacks arrive on a system thread; posting keeps running, cancel and
                        // consider on the main looper.
                        main.post(() -> {
                            if (closed) return;
                            // A capability change may revoke permission for the running job or
                            // grant it for a new one, so it cancels first and then reconsiders.
                            if (running != null && !backend.allowed(running.repair)) cancel();
                            consider();
                        });
                    }

                    // Losing a network only cancels a job that is no longer allowed; it never
                    // starts one.
                    @Override public void onLost(Network network) {
                        main.post(() -> {
                            if (closed || running == null
                                    || backend.allowed(running.repair)) return;
                            cancel();
                        });
                    }
                };
                connectivity.registerDefaultNetworkCallback(networkCallback);
            } catch (RuntimeException ignored) {
                // If registration fails, pages still load, but network changes are no longer
                // noticed.
                networkCallback = null;
            }
        }
    }

    @Override public File get(int i) throws Exception {
        return get(i, false);
    }

    /**
     * With preferQuality, a ready HQ file wins; otherwise, or when none exists, the stored page
     * from local is returned.
     */
    @Override public File get(int i, boolean preferQuality) throws Exception {
        if (closed) throw new InterruptedIOException("Reader closed");
        if (preferQuality) {
            if (cacheChecked.compareAndSet(i, 0, 1)) {
                try {
                    File ready = ReaderImageFiles.cached(context, chapter, i);
                    // compareAndSet from null keeps a file already installed by finish from being
                    // replaced by the cached one.
                    if (ready != null && quality.compareAndSet(i, null, ready)) {
                        qualityWidths.set(i, ReaderImageFiles.width(ready));
                        revisions.incrementAndGet(i);
                        states.set(i, "hq");
                        notifyChanged();
                    }
                } finally { cacheChecked.set(i, 2); }
            }
            File ready = quality.get(i);
            if (ready != null && ready.isFile()) return ready;
            // The HQ file disappeared from the cache: fall back to the stored page.
            if (ready != null && quality.compareAndSet(i, ready, null)) {
                qualityWidths.set(i, 0);
                completedDemands.set(i, 0);
                revisions.incrementAndGet(i);
                cacheChecked.set(i, 0);
                states.set(i, "local");
                notifyChanged();
            }
        }
        try {
            return local.get(i);
        } catch (Exception e) {
            // Interruptions are rethrown without a report, since they come from cancel or close
            // rather than from storage.
            if (e instanceof InterruptedIOException || Thread.currentThread().isInterrupted())
                throw e;
            // Worked example: at revision 3 the first failure stores 4 and reports, a repeat sees
            // 4 and stays silent, and after the revision becomes 4 the tag is 5, so the next
            // failure reports again.
            int revision = revisions.get(i) + 1;
            // Report each revision of a page only once.
            if (storageReports.getAndSet(i, revision) != revision)
                SkazkaReporter.error(context, "reader.storage", e, "reader_page_file_open");
            throw e;
        }
    }

    @Override public int revision(int i) { return revisions.get(i); }

    @Override
    public void viewport(ReaderResourcePolicy.Demand current, Runnable notify) {
        if (closed) return;
        changed = notify == null ? () -> {} : notify;
        boolean pageChanged = demand == null || demand.page != current.page;
        demand = current;
        // A repair is cancelled only by a page change; an HQ job is also cancelled by fast
        // scrolling, low memory or a demand without high quality.
        if (running != null && (running.repair && pageChanged
                || !running.repair && (pageChanged || current.fast
                || current.lowMemory || !current.highQuality))) {
            cancel();
        }
        // A page change restarts the timer, so consider runs 350 ms after the last change while
        // paging quickly.
        if (pageChanged && scheduled) {
            main.removeCallbacks(consider);
            scheduled = false;
        }
        // Nothing is scheduled while a job runs; a successful HQ finish calls consider itself.
        if (!scheduled && running == null) {
            scheduled = true;
            main.postDelayed(consider, 350);
        }
    }

    /**
     * A single Runnable instance is kept so removeCallbacks can remove the pending post.
     */
    final Runnable consider = this::consider;

    void consider() {
        scheduled = false;
        if (closed || !active || demand == null || running != null) return;
        int index = demand.page;
        if (index >= quality.length()) return;
        // A storage failure takes precedence over HQ: the page is repaired once automatically, and
        // only when not scrolling fast or low on memory.
        if (storageFailures.get(index) != 0) {
            if (!demand.fast && !demand.lowMemory && backend.allowed(true)
                    && automaticRepairs.compareAndSet(index, 0, 1)) launch(index, true);
            return;
        }
        // Best width already available, e.g. stored 800 and HQ 1600 gives 1600; the HQ width
        // counts only while an HQ file is held.
        int have = Math.max(chapter.optJSONArray("pages").optJSONObject(index)
                .optInt("width"), quality.get(index) == null ? 0 : qualityWidths.get(index));
        if (!demand.wantsHq(have)) return;
        // If the original is known and no wider than what is held, nothing better exists, so only
        // the status is updated.
        if (originalWidths.get(index) > 0 && originalWidths.get(index) <= have) {
            setStatus(index, quality.get(index) == null ? "original" : "hq");
            return;
        }
        if (demand.viewportWidth <= completedDemands.get(index)) return;
        if (!backend.allowed(false)) {
            setStatus(index, "local-policy");
            return;
        }
        // Back off for a while after a failed HQ attempt.
        if (failures[index] > 0
                && SystemClock.elapsedRealtime() - failures[index] < 30_000) return;
        // Worked example: a failure recorded at 100000 ms still blocks at 120000 (20 s elapsed)
        // and allows a launch from 130000 on.
        launch(index, false);
    }

    @Override public void failed(int i) {
        failed(i, ReaderHost.PageFailure.BITMAP);
    }

    /**
     * Marks the page damaged; a STORAGE failure also schedules a repair when that page is the one
     * in view.
     */
    @Override public void failed(int i, ReaderHost.PageFailure failure) {
        if (closed || i < 0 || i >= states.length()) return;
        states.set(i, "damaged");
        int revision = revisions.get(i) + 1;
        if (failure == ReaderHost.PageFailure.STORAGE) {
            storageFailures.set(i, 1);
            // Posted because scheduling fields belong to the main looper; an HQ job is cancelled
            // so the repair can start, but a running repair is kept.
            main.post(() -> {
                if (closed || !active || demand == null || demand.page != i) return;
                if (running != null && !running.repair) cancel();
                if (!scheduled && running == null) {
                    scheduled = true;
                    main.postDelayed(consider, 350);
                }
            });
        }
        if (failedRevisions.getAndSet(i, revision) != revision)
            SkazkaReporter.feature(context, "reader.page.decode", "failed",
                    failure.name().toLowerCase(Locale.ROOT), 0, 1);
        notifyChanged();
    }

    @Override public void retry(int i) {
        // User-requested repair: it skips the automaticRepairs limit, clears the backoff and
        // cancels whatever job is running, even a repair.
        if (closed || !active || i < 0 || i >= quality.length()) return;
        if (!backend.allowed(true)) {
            states.set(i, "blocked");
            notifyChanged();
            return;
        }
        cancel();
        failures[i] = 0;
        launch(i, true);
    }

    /**
     * running is set before submitting, so viewport and consider see the job at once and do not
     * start another.
     */
    private void launch(int page, boolean repair) {
        Job job = new Job(page, repair);
        running = job;
        states.set(page, repair ? "repairing" : "loading-hq");
        job.future = network.submit(job);
        notifyChanged();
    }

    /**
     * Flags the job and interrupts its thread; finish then drops its result, because running no
     * longer matches and cancelled is set.
     */
    private void cancel() {
        if (running == null) return;
        running.cancelled = true;
        if (running.future != null) running.future.cancel(true);
        states.set(running.page, quality.get(running.page) != null ? "hq" : "local");
        running = null;
        network.purge();
    }

    private void finish(Job job, File saved, Exception error) {
        // Runs on the main looper and drops results of stale, cancelled or closed jobs.
        if (running != job || closed || job.cancelled) return;
        running = null;
        // Not a failure: the target width is recorded so the same viewport does not fetch again,
        // and no backoff is set.
        if (error instanceof NoAdditionalDetail) {
            completedDemands.set(job.page, Math.max(completedDemands.get(job.page),
                    job.targetWidth));
            states.set(job.page, quality.get(job.page) == null ? "original" : "hq");
            notifyChanged();
            return;
        }
        if (error != null) {
            // Sets the backoff, drops the remembered source page map so the next attempt loads it
            // again, and keeps the stage for reports.
            failures[job.page] = SystemClock.elapsedRealtime();
            states.set(job.page, job.repair ? "repair-failed" : "hq-failed");
            ReaderSourcePages.forget(chapter.optString("url"));
            lastResourceFailure = job.stage;
            SkazkaReporter.feature(context, "reader.resource",
                    job.repair ? "repair_failed" : "hq_failed",
                    job.stage + "_" + error.getClass().getSimpleName(), 0, 1);
        } else {
            // saved is null on the repair path, so only HQ results change quality and its width.
            if (saved != null) {
                quality.set(job.page, saved);
                qualityWidths.set(job.page, job.verifiedWidth);
                completedDemands.set(job.page, Math.max(completedDemands.get(job.page),
                        job.targetWidth));
                cacheChecked.set(job.page, 2);
            }
            if (job.repair) storageFailures.set(job.page, 0);
            revisions.incrementAndGet(job.page);
            states.set(job.page, job.repair ? "repaired" : "hq");
            SkazkaReporter.feature(context, "reader.resource",
                    job.repair ? "repaired" : "hq_ready", "verified", 0, 1);
        }
        notifyChanged();
        // A wider viewport that arrived during the job did not cancel it and was not scheduled, so
        // consider runs again here.
        if (error == null && !job.repair) consider();
    }

    @Override public String status(int i) {
        // Maps the state key to a user message; a page never touched counts as "local".
        String state = states.get(i);
        if (state == null) state = "local";
        switch (state) {
            case "hq":
                return "HQ готово и доступно без сети, пока сохранено в кэше";
            case "loading-hq":
                return "Загружается HQ; сохранённая страница остаётся доступной";
            case "original":
                return "Уже сохранён исходник максимального разрешения";
            case "local-policy":
                return "Сохранённая страница; HQ ожидает разрешённую сеть";
            case "repairing":
                return "Восстанавливается только эта страница";
            case "repaired":
                return "Страница восстановлена и сохранена для чтения без сети";
            case "damaged":
                return "Страница не читается. Повторите загрузку этой страницы";
            case "blocked":
                return "Для восстановления нужен интернет с учётом настройки Wi-Fi";
            case "hq-failed":
                return "HQ недоступно; используется сохранённая страница";
            case "repair-failed":
                return "Восстановление не удалось; остальные страницы сохранены";
            default:
                return "Страница сохранена для чтения без сети";
        }
    }

    private void setStatus(int page, String value) {
        // Notifies only when the value really changes, so repeated consider passes don't flood the
        // host.
        if (!value.equals(states.getAndSet(page, value))) notifyChanged();
    }

    private void notifyChanged() {
        // The closed and active checks run when the post executes, so a callback queued before
        // close does nothing.
        main.post(() -> { if (!closed && active) changed.run(); });
    }

    @Override public void active(boolean enabled) {
        // Disabling cancels the job and unschedules consider; enabling reconsiders at once.
        active = enabled;
        if (!enabled) {
            cancel();
            main.removeCallbacks(consider);
            scheduled = false;
        } else consider();
    }

    @Override public void close() {
        if (closed) return;
        // The flags are set at once so get throws and pending posts do nothing; the rest of the
        // cleanup runs on the main looper, while local is closed right away.
        closed = true;
        active = false;
        main.post(() -> {
            cancel();
            main.removeCallbacks(consider);
            scheduled = false;
            changed = () -> {};
            if (networkCallback != null && connectivity != null) {
                try { connectivity.unregisterNetworkCallback(networkCallback); }
                catch (RuntimeException ignored) {}
            }
            // Interrupts the worker; a running Job then fails its next check, and finish ignores
            // the result because closed is set.
            network.shutdownNow();
        });
        local.close();
    }

    /**
     * One fetch for one page; stage names the step that was last reached, for failure reports.
     */
    private final class Job implements Runnable {
        final int page;
        final boolean repair;
        final int targetWidth;
        volatile boolean cancelled;
        Future<?> future;
        int verifiedWidth;
        String stage = "source";
        Job(int page, boolean repair) {
            this.page = page;
            this.repair = repair;
            // The viewport width is captured when the job is created, or 0 without a demand.
            targetWidth = demand == null ? 0 : demand.viewportWidth;
        }
        /**
         * Called between steps: cancel, close, deactivation or interruption raise
         * InterruptedIOException, and a revoked policy raises IOException.
         */
        void check() throws IOException {
            if (cancelled || closed || !active || Thread.currentThread().isInterrupted())
                throw new InterruptedIOException();
            if (!backend.allowed(repair)) throw new IOException("Reader network policy changed");
        }
        @Override public void run() {
            File saved = null, temp = null;
            long temporaryBytes = 0;
            Exception error = null;
            try {
                check();
                JSONObject source = backend.source();
                check();
                stage = "page_map";
                // Works on a copy, so adding readerTargetWidth doesn't touch the verified page
                // map.
                JSONObject request = new JSONObject(
                        ReaderSourcePages.verifiedPage(chapter, source, page).toString());
                originalWidths.set(page, request.optInt("width", 0));
                int have = Math.max(chapter.getJSONArray("pages").getJSONObject(page)
                        .optInt("width"), qualityWidths.get(page));
                // Worked example: original 1200 and stored 1000 go on to download; an original of
                // 1000, or 0 when unknown, ends with NoAdditionalDetail.
                if (!repair && originalWidths.get(page) <= have)
                    throw new NoAdditionalDetail();
                // Only HQ requests carry a target width; a repair downloads with the READER
                // profile.
                if (!repair) request.put("readerTargetWidth", targetWidth);
                stage = "cache";
                File dir = ReaderImageFiles.cacheRoot(context);
                temp = File.createTempFile("transfer-", ".img", dir);
                stage = "download";
                backend.download(request, temp, repair ? "READER" : "HQ");
                // The size is read before check, so the budget charge in finally still sees it if
                // a later step throws.
                temporaryBytes = temp.length();
                check();
                stage = "verify";
                JSONObject meta = ReaderImageFiles.verify(temp, chapter.getJSONArray("pages")
                        .getJSONObject(page));
                verifiedWidth = meta.getInt("width");
                check();
                stage = "save";
                if (repair) {
                    ReaderImageFiles.repair(chapter, folder, page, temp);
                    local.invalidate(page);
                } else {
                    // Read again after the download, because get may have installed a cached HQ
                    // file meanwhile.
                    int currentWidth = Math.max(chapter.getJSONArray("pages")
                            .getJSONObject(page).optInt("width"), qualityWidths.get(page));
                    if (meta.getInt("width") <= currentWidth)
                        throw new IOException("Source cannot improve resolution");
                    saved = ReaderImageFiles.saveHq(context, chapter, page, temp, meta);
                }
            } catch (Exception e) {
                error = e;
            } finally {
                // The downloaded temporary file is always charged to the HQ budget and removed.
                if (temp != null) {
                    // Only HQ downloads are charged, using the larger of the recorded and current
                    // sizes; repair downloads are not charged.
                    if (!repair) ReaderPrefetchBudget.spent(context,
                            Math.max(temporaryBytes, temp.length()));
                    temp.delete();
                }
            }
            File result = saved;
            Exception finalError = error;
            // Only the outcome leaves the worker; all state changes happen in finish on the main
            // looper.
            main.post(() -> finish(Job.this, result, finalError));
        }
    }

    /**
     * Marker that flows through the catch like any IOException; finish treats it as a completed
     * demand rather than a failure.
     */
    private static final class NoAdditionalDetail extends IOException {}
}
