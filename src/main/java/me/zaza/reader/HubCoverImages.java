/*
 * Loads gallery images into ImageViews on worker threads with a disk cache and tracks which
 * request each view currently answers to. bind records a Binding for the view in a weak map,
 * reuses a bitmap already shown or handed over as a Preview, and loads once the view is attached;
 * attach and detach callbacks restart or cancel the request. load runs readCached or read on a
 * two-thread pool and posts the result through the activity handler, where a revision counter and
 * current() discard stale results. read falls back from the disk cache to a network fetch, stores
 * the bytes through a temp file and prunes the cache directory to its size cap.
 */
package me.zaza.reader;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.ImageView;

import java.io.File;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.lang.ref.WeakReference;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.function.BooleanSupplier;

final class HubCoverImages {
    /**
     * LIMIT bounds one cached file or download at 20 MiB. CACHE_LIMIT is the total that prune
     * trims the cache directory down to.
     */
    static final int LIMIT = 20 * 1024 * 1024, CACHE_LIMIT = 48 * 1024 * 1024;
    /**
     * Shared by all bindings, so at most two reads or downloads run at once.
     */
    static final ExecutorService IO = Executors.newFixedThreadPool(2);
    /**
     * The entry for a view names the binding allowed to update it, and current() checks it.
     * Replacing the entry silently voids an older binding's pending results, and weak keys let
     * discarded views be collected without unbinding.
     */
    static final Map<ImageView, Binding> bindings = new WeakHashMap<>();

    /**
     * Snapshot of an on-screen thumbnail together with the work, URL and owner it was loaded for,
     * so another view can show it without reloading.
     */
    static final class Preview {
        final String work, url, owner;
        final Bitmap bitmap;

        Preview(Binding binding, Bitmap bitmap) {
            this.work = binding.work;
            this.url = binding.url;
            this.owner = binding.owner;
            this.bitmap = bitmap;
        }

        /**
         * Reusable only for the same work and URL, while the activity identity still equals the
         * one captured at load time and the bitmap isn't recycled.
         */
        boolean matches(MainActivity activity, String work, String preview) {
            return this.work.equals(work) && url.equals(preview) &&
                    owner.equals(ReaderStateWrites.identity(activity)) && !bitmap.isRecycled();
        }
    }

    /**
     * Returns null for full-size bindings, stale bindings and views not showing a bitmap, so only
     * a live thumbnail is offered.
     */
    static Preview preview(ImageView imageView) {
        Binding old = bindings.get(imageView);
        if (old == null || old.full || !old.current(imageView) ||
                !(imageView.getDrawable() instanceof BitmapDrawable)) return null;
        Bitmap bitmap = ((BitmapDrawable) imageView.getDrawable()).getBitmap();
        if (bitmap == null || bitmap.isRecycled()) return null;
        return new Preview(old, bitmap);
    }

    /**
     * Per-view request state. revision rises on every load and cancel, and each callback compares
     * it with the value captured when it was scheduled, so only the newest request may touch the
     * view. The view is held weakly.
     */
    static final class Binding implements View.OnAttachStateChangeListener {
        final MainActivity activity;
        final WeakReference<ImageView> view;
        final String work, url, previewUrl, owner;
        final boolean full;
        final BooleanSupplier scope;
        final long generation;
        Future<?> pending;
        int revision;
        /**
         * Runnable returned by CoverLoader.afterPending. It is run once and cleared when a load
         * succeeds or the binding is cancelled.
         */
        Runnable waiting;
        boolean loaded, failed;

        Binding(MainActivity activity, ImageView view, String work, String url, boolean full,
                String previewUrl, BooleanSupplier scope) {
            this.activity = activity;
            this.view = new WeakReference<>(view);
            this.work = work;
            this.url = url;
            this.full = full;
            this.previewUrl = previewUrl;
            this.scope = scope;
            owner = ReaderStateWrites.identity(activity);
            // Without a scope supplier, the binding stays current only while
            // activity.openGeneration keeps this value.
            generation = activity.openGeneration;
        }

        /**
         * Everything must hold: the activity is alive with an unchanged identity, the view is
         * attached and still mapped to this binding, and either the scope supplier returns true or
         * the generation is unchanged.
         */
        boolean current(ImageView imageView) {
            return !activity.isDestroyed() && !activity.isFinishing() &&
                    owner.equals(ReaderStateWrites.identity(activity)) &&
                    imageView != null && imageView.isAttachedToWindow() &&
                    bindings.get(imageView) == this &&
                    (scope == null ? generation == activity.openGeneration : scope.getAsBoolean());
        }

        void load() {
            if (!current(view.get())) return;
            // expected identifies this request. Any later load or cancel bumps revision and voids
            // it.
            int expected = ++revision;
            // When afterPending returns a Runnable, this thumbnail request reads only the caches.
            // The callback passed in reloads later if the binding is still current and no newer
            // request has started.
            if (!full) waiting = CoverLoader.afterPending(work, url, () -> {
                waiting = null;
                if (current(view.get()) && revision == expected) load();
            });
            boolean cacheOnly = waiting != null;
            pending = IO.submit(() -> {
                Bitmap bitmap = null;
                try {
                    bitmap = cacheOnly ? readCached(activity, work, url, full)
                            : read(activity, work, url, full);
                } catch (OutOfMemoryError e) {
                    StartupMemoryPolicy.markOom(activity);
                } catch (Exception ignored) {}
                // A cache-only miss posts nothing, so the view waits for the afterPending callback
                // instead of showing a failure.
                if (cacheOnly && bitmap == null) return;
                Bitmap result = bitmap;
                activity.handler.post(() -> {
                    ImageView imageView = view.get();
                    // Runs on the handler after the worker finishes. A stale result is recycled
                    // because no view will show it.
                    if (!current(imageView) || revision != expected) { if (result != null) result.recycle(); return; }
                    if (result != null) {
                        if (waiting != null) { waiting.run(); waiting = null; }
                        loaded = true; failed = false;
                        imageView.setImageBitmap(result);
                    } else {
                        failed = true;
                        imageView.setContentDescription(Localization.text(activity, "Не удалось загрузить изображение"));
                        // Both kinds of image get the failure description, but only thumbnails
                        // also raise a toast.
                        if (!full) activity.toast("Не удалось загрузить изображение");
                    }
                });
            });
        }

        @Override public void onViewAttachedToWindow(View v) {
            // A binding replaced while the view was detached removes itself. Otherwise reattaching
            // restores the map entry that detaching removed, then reloads because detach cleared
            // loaded.
            Binding mapped = bindings.get(v);
            if (mapped != null && mapped != this) { v.removeOnAttachStateChangeListener(this); return; }
            bindings.put((ImageView) v, this);
            if (!loaded) load();
        }

        @Override public void onViewDetachedFromWindow(View v) {
            // Detaching cancels the request, clears the drawable and resets loaded, so the next
            // attach fetches again. The map entry is removed only if it still points here.
            cancel();
            loaded = false;
            if (bindings.get(v) == this) bindings.remove(v);
            release((ImageView) v);
        }

        void cancel() {
            // Bumping revision voids posted results and queued callbacks. cancel(true) interrupts
            // the worker, which read checks before fetching and decoding.
            revision++;
            if (waiting != null) { waiting.run(); waiting = null; }
            if (pending != null) pending.cancel(true);
        }

        /**
         * Passing false leaves the drawable in place for a new binding that inherits it.
         */
        void dispose(boolean releaseBitmap) {
            cancel();
            ImageView imageView = view.get();
            if (imageView != null) {
                imageView.removeOnAttachStateChangeListener(this);
                if (releaseBitmap) release(imageView);
            }
        }
    }

    /**
     * Thumbnail binding whose preview URL equals its URL.
     */
    static void bind(MainActivity activity, ImageView imageView, String work, String url,
            boolean full) { bind(activity, imageView, work, url, full, null); }

    static void bind(MainActivity activity, ImageView imageView, String work, String url,
            boolean full, Preview preview) { bind(activity, imageView, work, url, full,
            url, preview, null); }

    /**
     * Full-size binding with a separate preview URL. A non-null scope replaces the generation
     * check in current().
     */
    static void bindOriginal(MainActivity activity, ImageView imageView, String work,
            String url, String previewUrl, Preview preview, BooleanSupplier scope) {
        bind(activity, imageView, work, url, true, previewUrl, preview, scope);
    }

    private static void bind(MainActivity activity, ImageView imageView, String work, String url,
            boolean full, String previewUrl, Preview preview, BooleanSupplier scope) {
        // A full-size rebind matching the old binding's work, url and previewUrl keeps the bitmap
        // already shown. Otherwise a Preview matching previewUrl is inherited.
        Binding old = bindings.get(imageView);
        Bitmap inherited = null;
        if (full && old != null && old.full && old.work.equals(work) &&
                old.url.equals(url) && old.previewUrl.equals(previewUrl) &&
                old.current(imageView) && imageView.getDrawable() instanceof BitmapDrawable) {
            Bitmap bitmap = ((BitmapDrawable) imageView.getDrawable()).getBitmap();
            if (bitmap != null && !bitmap.isRecycled()) inherited = bitmap;
        }
        if (inherited == null && preview != null && preview.matches(activity, work, previewUrl))
            inherited = preview.bitmap;
        boolean hasInheritedBitmap = inherited != null;
        // The old binding is unmapped and disposed before the new one exists. The drawable is
        // cleared only when nothing is inherited.
        bindings.remove(imageView);
        if (old != null) old.dispose(!hasInheritedBitmap);
        else if (!hasInheritedBitmap) release(imageView);
        Binding current = new Binding(activity, imageView, work, url, full, previewUrl, scope);
        // A thumbnail with an inherited bitmap counts as loaded and isn't fetched. A full-size
        // binding always loads, showing the inherited preview until the original arrives.
        current.loaded = !full && hasInheritedBitmap;
        bindings.put(imageView, current);
        // The bitmap is set only if the view isn't already showing that exact bitmap.
        if (hasInheritedBitmap && (!(imageView.getDrawable() instanceof BitmapDrawable) ||
                ((BitmapDrawable) imageView.getDrawable()).getBitmap() != inherited))
            imageView.setImageBitmap(inherited);
        imageView.addOnAttachStateChangeListener(current);
        // An unattached view loads later from onViewAttachedToWindow.
        if (imageView.isAttachedToWindow() && !current.loaded) current.load();
    }

    static void release(ImageView imageView) { imageView.setImageDrawable(null); }

    static File cache(Context context, String imageUrl) throws Exception {
        return cache(context, imageUrl, true);
    }

    /**
     * The name hashes the URL with an original or preview prefix, so both copies of one URL get
     * separate files. The directory is created on demand, and failing to create it throws.
     */
    static File cache(Context context, String imageUrl, boolean original) throws Exception {
        File dir = new File(context.getCacheDir(), "work-gallery");
        if (!dir.isDirectory() && !dir.mkdirs()) throw new IOException("gallery_cache");
        return new File(dir, ChapterStore.id((original ? "original:" : "preview:") + imageUrl) + ".image");
    }

    /**
     * Lookup order is the exact cache file, then for previews the original's file decoded in
     * preview mode, then under LocalState.LOCK the saved catalog cover if CatalogCoverPolicy
     * matches its source to url. Files that fail to decode are deleted. Null means every step
     * missed.
     */
    static Bitmap readCached(MainActivity activity, String work, String url,
            boolean original) throws Exception {
        if (!UrlPolicy.image(url)) throw new IOException("gallery_address");
        File file = cache(activity, url, original);
        if (file.isFile() && file.length() > 0 && file.length() <= LIMIT)
            try { return HubArtworkDecoder.decode(file, original); }
            catch (IOException ignored) { file.delete(); }
        if (!original) {
            File full = cache(activity, url, true);
            if (full.isFile() && full.length() > 0 && full.length() <= LIMIT)
                try { return HubArtworkDecoder.decode(full, false); }
                catch (IOException ignored) { full.delete(); }
        }
        synchronized (LocalState.LOCK) {
            if (!original && CatalogCoverPolicy.cacheMatches(url,
                    CoverLoader.savedSource(activity, work))) {
                Bitmap fallback = CoverLoader.read(CoverLoader.saved(activity, work));
                if (fallback != null) return fallback;
            }
            return null;
        }
    }

    /**
     * The network is used only after every cache misses, and the call throws if interrupted,
     * offline or the source is disabled. Bytes are decoded before writing, so a decode failure
     * throws before anything is cached.
     */
    static Bitmap read(MainActivity activity, String work, String url, boolean original) throws Exception {
        Bitmap cached = readCached(activity, work, url, original);
        if (cached != null) return cached;
        File file = cache(activity, url, original);
        if (Thread.currentThread().isInterrupted() || !SyncStatus.online(activity) ||
                !SourceConnections.urlEnabled(activity, work)) throw new IOException("gallery_offline");
        byte[] data = fetch(activity, work, url, original);
        if (data.length < 1 || data.length > LIMIT) throw new IOException("gallery_size");
        if (Thread.currentThread().isInterrupted()) throw new InterruptedIOException();
        Bitmap bitmap = HubArtworkDecoder.decode(data, original);
        // The file is written to a temp file in the same directory, then moved over the cache
        // file. Write failures are ignored because the bitmap is already decoded, and finally
        // removes the temp file if it is still there.
        File tmp = File.createTempFile("gallery-", ".tmp", file.getParentFile());
        try {
            Files.write(tmp.toPath(), data);
            Files.move(tmp.toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING);
            prune(file.getParentFile());
        } catch (IOException ignored) {
        } finally { tmp.delete(); }
        return bitmap;
    }

    /**
     * Originals are fetched directly with SourceHttp.get. Previews go through
     * SkazkaMediaClient.previewOrDirect with the work address passed as siteUrl.
     */
    static byte[] fetch(MainActivity activity, String siteUrl, String url, boolean original) throws Exception {
        String userAgent = InstalledVersion.sourceUserAgent(activity);
        return original
                ? SourceHttp.get(url, "", userAgent, true)
                : new SkazkaMediaClient(activity).previewOrDirect(url, siteUrl, userAgent);
    }

    /**
     * Deletes files oldest by lastModified until the total is within CACHE_LIMIT. For example, 50
     * MiB with a 3 MiB oldest file gives 47 MiB and stops. Only deletions that succeed lower the
     * total.
     */
    static void prune(File dir) {
        File[] files = dir.listFiles(file -> file.getName().endsWith(".image"));
        if (files == null) return;
        Arrays.sort(files, Comparator.comparingLong(File::lastModified));
        long total = 0;
        for (File file : files) total += file.length();
        for (File file : files) {
            if (total <= CACHE_LIMIT) break;
            long size = file.length();
            if (file.delete()) total -= size;
        }
    }

    private HubCoverImages() {}
}
