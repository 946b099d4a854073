/*
 * Shows book cover bitmaps in ImageViews only once a view is actually visible, and keeps the work
 * off the main thread. A Binding stored as the view's tag listens for attach and pre-draw events.
 * When the view is visible, it either takes a bitmap from the in-memory LRU cache or joins the one
 * Job per work URL kept in JOBS. A Job first tries disk copies on the single LOCAL thread, and
 * only on a miss moves to the two-thread EXEC pool to resolve, download, decode and persist the
 * cover. finish then posts back to the main thread to fill every waiting view, schedule retries
 * and run completion callbacks. Disk state and cache writes that must agree are guarded by
 * LocalState.LOCK.
 */
package me.zaza.reader;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.LruCache;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.ImageView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Pattern;

import org.json.JSONObject;

final class CoverLoader {
    static final Handler MAIN = new Handler(Looper.getMainLooper());
    static final ExecutorService LOCAL = Executors.newSingleThreadExecutor();
    static final ExecutorService EXEC = Executors.newFixedThreadPool(2);
    /**
     * Per work URL, the elapsedRealtime moment before which a non-forced resolve must not fetch
     * metadata again: six hours after a success, 30 seconds after a failure.
     */
    static final ConcurrentHashMap<String, Long> retryAfter = new ConcurrentHashMap<>();
    /**
     * Bounded at 8 MiB, counted by each bitmap's allocation bytes rather than by entry count.
     */
    static final LruCache<String, Bitmap> MEMORY = new LruCache<String, Bitmap>(8 * 1024 * 1024) {
        @Override protected int sizeOf(String key, Bitmap value) { return value.getAllocationByteCount(); }
    };
    /**
     * Holds at most one in-flight Job per work URL. finish removes an entry only if it is still
     * the same Job.
     */
    static final Map<String, Job> JOBS = new HashMap<>();

    /**
     * Attaches a callback to the pending job for a work, but only while that job has not settled
     * on a different cover (usedCover empty or equal to candidate). Returns a Runnable that
     * detaches the callback, or null when the callback was not attached.
     */
    static Runnable afterPending(String work, String candidate, Runnable completed) {
        Job job = JOBS.get(work); if (job == null) return null; String used = job.usedCover;
        if (used.isEmpty() || candidate.equals(used)) { job.completed.add(completed); return () -> job.completed.remove(completed); }
        return null;
    }

    static void load(MainActivity activity, ImageView view, JSONObject item) {
        Object tag = view.getTag();
        boolean replace = false;
        boolean keep = false;
        if (tag instanceof Binding) {
            Binding binding = (Binding) tag;
            boolean sameWork = binding.item.optString("url").equals(item.optString("url"));
            boolean sameCover = sameWork && CatalogCoverPolicy.url(binding.item).equals(CatalogCoverPolicy.url(item));
            // The same cover is already being loaded for this still-current binding, so rebinding
            // would only restart the work.
            if (sameCover && binding.current() && !binding.ready) return;
            // The same work still has a live bitmap on screen, so it is kept instead of flashing
            // the placeholder.
            if (sameWork && view.getDrawable() instanceof BitmapDrawable) {
                Bitmap drawn = ((BitmapDrawable) view.getDrawable()).getBitmap();
                keep = drawn != null && !drawn.isRecycled();
                replace = keep && sameCover && binding.ready;
                if (replace && binding.current()) return;
            }
            // Removes the old binding's listeners so it can no longer react to this view.
            binding.dispose();
        }
        Binding binding = new Binding(activity, view, item); view.setTag(binding);
        // The displayed bitmap is already the right cover. The new binding is marked ready without
        // listeners, so it never triggers a load.
        if (replace) { binding.ready = true; return; }
        Bitmap cached = MEMORY.get(memoryKey(item.optString("url"), CatalogCoverPolicy.url(item)));
        if (cached != null) { view.setImageBitmap(cached); binding.ready = true; return; }
        if (!keep) view.setImageDrawable(new CoverPlaceholder(activity));
        view.addOnAttachStateChangeListener(binding);
        // If the view is not attached yet, the attach listener adds the pre-draw listener later.
        if (view.isAttachedToWindow()) view.getViewTreeObserver().addOnPreDrawListener(binding);
    }

    /**
     * The newline separator lets invalidate drop every cover of one work by the prefix url + "\n",
     * whatever the cover URL was.
     */
    static String memoryKey(String url, String cover) { return url + "\n" + cover; }

    static void invalidate(Context context, String url) {
        synchronized (LocalState.LOCK) {
            // Iterates a snapshot so that removing entries does not change the collection being
            // walked.
            for (String key : MEMORY.snapshot().keySet()) if (key.startsWith(url + "\n")) MEMORY.remove(key);
        }
    }

    static void trimMemory() { MEMORY.evictAll(); }

    static String resolve(MainActivity activity, String work, String known, String userAgent) throws Exception {
        return resolve(activity, work, known, userAgent, false);
    }

    /**
     * Returns "" for URLs that are not works or whose source is disabled. Without force, it
     * returns an already valid stored cover URL without touching the network. On a failure it
     * backs off for 30 seconds and prefers the stale URL over throwing. For example, a failure at
     * 100000 ms sets 130000, so a call at 120000 returns the stale value straight away.
     */
    static String resolve(MainActivity activity, String work, String known, String userAgent, boolean force) throws Exception {
        if (!ZazaSource.workUrl(work) || !SourceConnections.urlEnabled(activity, work)) return "";
        String stale = CatalogCoverPolicy.url(new LocalState(activity).get("work:" + work));
        if (!force && UrlPolicy.image(stale)) return stale;
        long now = SystemClock.elapsedRealtime();
        if (!force && now < retryAfter.getOrDefault(work, 0L)) return stale;
        try {
            JSONObject metadata = force ? WorkDetailsLoader.refresh(activity, work) : WorkDetailsLoader.automatic(activity, work);
            // The cover from fresh metadata wins; the stored one is only a fallback, and having
            // neither is an error.
            String cover = CatalogCoverPolicy.url(metadata); if (!UrlPolicy.image(cover)) cover = stale; if (!UrlPolicy.image(cover)) throw new IOException("Обложка не найдена на странице");
            retryAfter.put(work, now + 6 * 60 * 60 * 1000L); return cover;
        } catch (Exception error) { retryAfter.put(work, SystemClock.elapsedRealtime() + 30_000L); if (UrlPolicy.image(stale)) return stale; throw error; }
    }

    /**
     * The base file names a family of files: the image itself lives in "<base>.g.<hash>.jpg", and
     * "<base>.source" points to it.
     */
    static File base(Context context, String url) {
        try { return new File(new File(context.getFilesDir(), "covers"), ChapterStore.id(url) + ".jpg"); }
        catch (Exception error) { throw new IllegalStateException("Не удалось определить файл обложки", error); }
    }

    /**
     * Reads the sidecar, which may be at most 8192 bytes. Plain text is taken as a bare source URL
     * with no file. JSON is accepted only if its file field names a generation file of this exact
     * base, so the pointer can never lead outside that family.
     */
    static JSONObject pointer(File cover) {
        try {
            File source = new File(cover.getPath() + ".source"); if (!source.isFile() || source.length() > 8192L) return null;
            String raw = new String(Files.readAllBytes(source.toPath()), StandardCharsets.UTF_8).trim();
            if (!raw.startsWith("{")) return new JSONObject().put("url", raw);
            JSONObject value = new JSONObject(raw); String file = value.optString("file");
            return file.matches(Pattern.quote(cover.getName()) + "[.]g[.][0-9a-f]{64}[.]jpg") ? value : null;
        } catch (Exception error) { return null; }
    }

    static File saved(Context context, String url) {
        // Falls back to the base path when there is no pointer, or when the pointer names no file.
        synchronized (LocalState.LOCK) { File base = base(context, url); JSONObject value = pointer(base); return value == null || !value.has("file") ? base : new File(base.getParentFile(), value.optString("file")); }
    }

    static Bitmap read(File file) {
        try {
            // Rejects missing files, empty files and files over 20 MiB before decoding anything.
            if (file == null || !file.isFile() || file.length() < 1L || file.length() > 20L * 1024L * 1024L) return null;
            BitmapFactory.Options bounds = new BitmapFactory.Options(); bounds.inJustDecodeBounds = true; BitmapFactory.decodeFile(file.getPath(), bounds);
            // Decodes only the bounds first, then doubles the sample size until the image fits
            // 256x384. For example, 1000x1600 goes 1, 2, 4 (250x400, still too tall), 8 (125x200).
            if (bounds.outWidth <= 0 || bounds.outHeight <= 0) return null; BitmapFactory.Options options = new BitmapFactory.Options(); options.inSampleSize = 1;
            while (bounds.outWidth / options.inSampleSize > 256 || bounds.outHeight / options.inSampleSize > 384) options.inSampleSize *= 2; return BitmapFactory.decodeFile(file.getPath(), options);
        } catch (OutOfMemoryError ignored) { StartupMemoryPolicy.onMemoryPressure(); MEMORY.evictAll(); return null; } catch (Exception ignored) { return null; }
    }

    /**
     * Returns "" when there is no readable pointer.
     */
    static String savedSource(Context context, String url) { synchronized (LocalState.LOCK) { JSONObject value = pointer(base(context, url)); return value == null ? "" : value.optString("url"); } }

    /**
     * By default the owner source is the cover currently recorded for this work.
     */
    static void store(Context context, String url, Bitmap bitmap) throws IOException { store(context, url, bitmap, CatalogCoverPolicy.url(new LocalState(context).get("work:" + url))); }

    /**
     * Writes a temp JPEG in the same directory and fsyncs it. It then atomically renames it to a
     * file named by its content hash, syncs the directory, and only then rewrites the pointer.
     * Other generation files are deleted last, except the new one and the previous one. A crash at
     * any point therefore leaves the pointer naming a complete file.
     */
    static void store(Context context, String url, Bitmap bitmap, String ownerSource) throws IOException {
        synchronized (LocalState.LOCK) {
        File destination = base(context, url); File parent = destination.getParentFile();
        if (!parent.isDirectory() && !parent.mkdirs()) throw new IOException("Не удалось сохранить обложку");
        File previous = saved(context, url); File next = File.createTempFile("cover-", ".tmp", parent);
        File written = null;
        try {
            try (FileOutputStream out = new FileOutputStream(next)) {
                if (!bitmap.compress(Bitmap.CompressFormat.JPEG, 88, out)) throw new IOException("Не удалось сохранить обложку");
                out.getFD().sync();
            }
            // Identical images hash to the same name, which is why REPLACE_EXISTING is needed.
            File target = new File(parent, destination.getName() + ".g." + ChapterDownloadCheckpoint.hash(next) + ".jpg");
            written = target;
            Files.move(next.toPath(), target.toPath(), StandardCopyOption.ATOMIC_MOVE, StandardCopyOption.REPLACE_EXISTING);
            ChapterStorage.syncDirectory(parent);
            JSONObject pointer = new JSONObject().put("url", ownerSource).put("file", target.getName());
            ChapterDownloadCheckpoint.write(new File(destination.getPath() + ".source"), pointer.toString().getBytes(StandardCharsets.UTF_8), ChapterStorage::syncDirectory);
            File[] old = parent.listFiles(file -> file.getName().startsWith(destination.getName() + ".g.") && !file.equals(target) && !file.equals(previous));
            if (old != null) for (File leftover : old) leftover.delete();
        } catch (Exception error) {
            // The new file is deleted only if neither the old pointer nor the current one refers
            // to it; an identical hash may already be in use.
            if (written != null && !written.equals(previous) && !written.equals(saved(context, url))) written.delete();
            if (error instanceof IOException) throw (IOException) error;
            throw new IOException("Не удалось сохранить обложку", error);
        } finally { next.delete(); new File(destination.getPath() + ".source.writing").delete(); }
        }
    }

    /**
     * Mirrors read for downloaded bytes: the 20 MiB limit and the same power-of-two sampling down
     * to 256x384.
     */
    static Bitmap decode(byte[] bytes) {
        if (bytes == null || bytes.length < 1 || bytes.length > 20_971_520) return null;
        try {
            BitmapFactory.Options bounds = new BitmapFactory.Options(); bounds.inJustDecodeBounds = true; BitmapFactory.decodeByteArray(bytes, 0, bytes.length, bounds);
            if (bounds.outWidth <= 0 || bounds.outHeight <= 0) return null; BitmapFactory.Options options = new BitmapFactory.Options(); options.inSampleSize = 1;
            while (bounds.outWidth / options.inSampleSize > 256 || bounds.outHeight / options.inSampleSize > 384) options.inSampleSize *= 2;
            return BitmapFactory.decodeByteArray(bytes, 0, bytes.length, options);
        } catch (OutOfMemoryError ignored) { StartupMemoryPolicy.onMemoryPressure(); MEMORY.evictAll(); return null; }
    }

    /**
     * Shared by every Binding waiting on one work. targets is copy-on-write because the main
     * thread adds to it while worker threads iterate it. usedCover is volatile because the network
     * thread replaces it.
     */
    static final class Job {
        final MainActivity activity; final String work; final String known; final String agent; final boolean refresh; final CopyOnWriteArrayList<Binding> targets = new CopyOnWriteArrayList<>(); volatile String usedCover; final java.util.List<Runnable> completed = new java.util.ArrayList<>();
        /**
         * refresh is set when the first binding is on its last allowed attempt (attempts == 2), so
         * that attempt forces fresh metadata.
         */
        Job(Binding first) { activity = first.activity; refresh = first.attempts == 2; work = first.item.optString("url"); known = CatalogCoverPolicy.url(first.item); agent = activity.getSharedPreferences("reader-settings", Context.MODE_PRIVATE).getString("userAgent", InstalledVersion.sourceUserAgent(activity)); usedCover = known; targets.add(first); }
        String latestCover() { return CatalogCoverPolicy.url(new LocalState(activity).get("work:" + work)); }
        /**
         * True when the stored record now names a different valid cover than the one this job
         * fetched.
         */
        boolean obsolete() { String latest = latestCover(); return UrlPolicy.image(latest) && !latest.equals(usedCover); }
        /**
         * The check and the write share the lock, so a newer cover recorded in between is never
         * overwritten.
         */
        void storeCurrent(Bitmap bitmap) throws IOException { synchronized (LocalState.LOCK) { if (!obsolete()) store(activity, work, bitmap, usedCover); } }
        boolean wanted() { for (Binding target : targets) if (target.visible) return true; return false; }

        /**
         * Tries, in order: the disk copy saved for exactly the known cover, then the cache-dir
         * copy of the known URL (persisted if found), then the network. A disk copy from another
         * source is shown meanwhile as a stale placeholder.
         */
        void local() {
            if (!wanted()) { finish(null, false); return; }
            Bitmap bitmap = null;
            synchronized (LocalState.LOCK) {
            String claimed = savedSource(activity, work);
            boolean exact = CatalogCoverPolicy.cacheMatches(known, claimed);
            if (exact) bitmap = read(saved(activity, work));
            if (!exact && UrlPolicy.image(claimed)) { Bitmap stale = read(saved(activity, work)); if (stale != null) showStale(stale, claimed); }
            }
            if (bitmap == null && UrlPolicy.image(known)) {
                try { bitmap = read(new File(new File(activity.getCacheDir(), "covers"), ChapterStore.id(known))); if (bitmap != null) storeCurrent(bitmap); } catch (Exception ignored) {}
            }
            if (bitmap != null) finish(bitmap, false); else EXEC.execute(this::network);
        }

        /**
         * Sets the stale image only on bindings that are still current, visible and not ready. It
         * is cached under its real source, and recycled if no view took it.
         */
        void showStale(Bitmap bitmap, String source) { MAIN.post(() -> { boolean shown = false; for (Binding target : targets) if (target.current() && target.visible && !target.ready) { ImageView view = target.target.get(); if (view != null) { view.setImageBitmap(bitmap); shown = true; } } if (shown) MEMORY.put(memoryKey(work, source), bitmap); else bitmap.recycle(); }); }

        void network() {
            // Offline or disabled with a visible target means retry later. With no visible target
            // there is no retry.
            if (!wanted() || !SyncStatus.online(activity) || !SourceConnections.urlEnabled(activity, work)) { finish(null, wanted()); return; }
            try {
                // A forced refresh, or a known URL that is not a usable image, makes the job
                // resolve the cover from work metadata.
                String cover = known; if (refresh || !UrlPolicy.image(cover)) cover = resolve(activity, work, "", agent, refresh); usedCover = cover;
                Bitmap bitmap = fetch(cover); storeCurrent(bitmap); finish(bitmap, false);
            } catch (OutOfMemoryError ignored) { StartupMemoryPolicy.markOom(activity); trimMemory(); finish(null, true); } catch (Exception ignored) { finish(null, true); }
        }

        Bitmap fetch(String url) throws Exception {
            if (!UrlPolicy.image(url)) throw new IOException("Обложка пока недоступна"); byte[] bytes = new SkazkaMediaClient(activity).previewOrDirect(url, work, agent);
            Bitmap bitmap = decode(bytes); if (bitmap == null) throw new IOException("Источник не вернул изображение обложки"); return bitmap;
        }

        void finish(Bitmap bitmap, boolean retry) {
            // A bitmap the memory policy refuses is dropped, and it causes a 5-second retry that
            // does not count as an attempt.
            boolean oversized = bitmap != null && !StartupMemoryPolicy.allowVisibleCover(activity);
            synchronized (LocalState.LOCK) {
                if (bitmap != null && (oversized || obsolete())) { bitmap.recycle(); bitmap = null; }
                if (bitmap != null) MEMORY.put(memoryKey(work, usedCover), bitmap); retry = retry || oversized;
            } Bitmap finalBitmap = bitmap; boolean nextRetry = retry; boolean nextOversized = oversized;
            MAIN.post(() -> {
                if (JOBS.get(work) == this) JOBS.remove(work);
                for (Binding target : targets) {
                    // If the stored cover changed meanwhile, the item's cover fields are rewritten
                    // and the counters reset, so check starts a fresh load.
                    target.pending = false; if (!target.current()) continue; String latest = latestCover();
                    if (UrlPolicy.image(latest) && !latest.equals(usedCover)) { try { target.item.put("cover", latest).put("catalogCover", latest); } catch (Exception ignored) {} target.ready = false; target.attempts = 0; target.nextAttempt = 0L; activity.handler.post(target::check); }
                    else if (finalBitmap != null) { try { target.item.put("cover", usedCover).put("catalogCover", usedCover); } catch (Exception ignored) {} target.target.get().setImageBitmap(finalBitmap); target.ready = true; }
                    else if (nextRetry) { if (!nextOversized) target.attempts++; long delay = nextOversized ? 5_000L : 30_000L; target.nextAttempt = SystemClock.elapsedRealtime() + delay - 500L; activity.handler.postDelayed(target::check, delay); }
                }
                // Callbacks are copied and cleared before they run, so one that registers again
                // does not disturb this loop.
                java.util.List<Runnable> callbacks = new java.util.ArrayList<>(completed); completed.clear(); for (Runnable callback : callbacks) callback.run();
            });
        }
    }

    /**
     * The view tag that ties an ImageView to one item. It holds the view weakly. generation
     * records activity.openGeneration, so bindings from an earlier opening stop being current.
     */
    static final class Binding implements ViewTreeObserver.OnPreDrawListener, View.OnAttachStateChangeListener {
        final MainActivity activity; final WeakReference<ImageView> target; final JSONObject item; final long generation; final Rect visibleBounds = new Rect();
        volatile boolean visible; boolean ready; boolean pending; int attempts; long nextAttempt;
        Binding(MainActivity activity, ImageView target, JSONObject item) { this.activity = activity; this.target = new WeakReference<>(target); this.item = item; generation = activity.openGeneration; }
        boolean current() { ImageView view = target.get(); return view != null && view.getTag() == this && !activity.isDestroyed() && generation == activity.openGeneration; }
        /**
         * Always returns true, so drawing is never held back.
         */
        @Override public boolean onPreDraw() { if (!ready) check(); return true; }
        void check() {
            // Recomputes visibility, then bails while the binding is loading, done, out of
            // attempts, or still waiting out a retry delay.
            ImageView view = target.get(); visible = current() && view.isAttachedToWindow() && view.isShown() && view.getGlobalVisibleRect(visibleBounds); if (!visible || pending || ready || attempts >= 3 || SystemClock.elapsedRealtime() < nextAttempt) return;
            // When covers are not allowed right now, it rechecks in 5 seconds. nextAttempt is
            // placed 500 ms earlier so that recheck passes.
            if (!StartupMemoryPolicy.allowVisibleCover(activity)) { nextAttempt = SystemClock.elapsedRealtime() + 4_500L; activity.handler.postDelayed(this::check, 5_000L); return; }
            String url = item.optString("url"); Bitmap memory = MEMORY.get(memoryKey(url, CatalogCoverPolicy.url(item))); if (memory != null) { view.setImageBitmap(memory); ready = true; return; }
            // pending stops repeated pre-draws from queuing this binding twice. A second view of
            // the same work joins the existing job instead of starting another.
            pending = true; Job existing = JOBS.get(url); if (existing != null) { existing.targets.add(this); return; } Job job = new Job(this); JOBS.put(url, job); LOCAL.execute(job::local);
        }
        @Override public void onViewAttachedToWindow(View view) { view.getViewTreeObserver().addOnPreDrawListener(this); }
        @Override public void onViewDetachedFromWindow(View view) { visible = false; view.getViewTreeObserver().removeOnPreDrawListener(this); }
        /**
         * Detaches both listeners so a replaced binding cannot start loads for a view it no longer
         * owns.
         */
        void dispose() { ImageView view = target.get(); visible = false; if (view != null) { view.removeOnAttachStateChangeListener(this); view.getViewTreeObserver().removeOnPreDrawListener(this); } }
    }
}
