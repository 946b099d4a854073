/*
 * Decodes the images of a mixed reading view one at a time on a single background thread, within a
 * shared 20 MiB budget for decoded pixels. update picks the images from one screen above to one
 * screen below the visible area, orders them visible first and then by distance from the viewport
 * centre, releases the rest, and calls pump to start the next decode. Each Job posts its result
 * back to finish on the main looper, which discards stale results, installs good ones and pumps
 * again. desired, retained, reserved and inFlight are shared without locks, so update and release
 * are expected on that same thread.
 */
package me.zaza.reader;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/** Общий лимит декодированной памяти для MIXED-изображений. */
final class MixedImageLoader {
    /**
     * Total budget of 20 MiB, and at most 2 MiB for any one decoded image.
     */
    static final long BUDGET = 20L << 20, IMAGE_LIMIT = 2L << 20;
    final ExecutorService decoder = Executors.newSingleThreadExecutor();
    final Handler main = new Handler(Looper.getMainLooper());
    private List<NativeMixedReader.BlockImage> desired = new ArrayList<>();
    /**
     * retained is the size of the installed bitmaps and reserved is the budget held for the
     * running job; decoded, staleResults, peakBytes and decodedOnMain only count.
     */
    private long retained, reserved; private Job inFlight; private volatile boolean closed; int decoded,staleResults; long peakBytes; volatile boolean decodedOnMain;

    void update(List<NativeMixedReader.BlockImage> ordered, int visibleTop, int height) {
        if (closed || height <= 0) return;
        long top = visibleTop, bottom = top + height;
        // With top 1000 and height 800, images are kept from 200 down to 2600.
        long prefetchTop = top - height, prefetchBottom = top + (long) height * 2L;
        int scan = 0, last = ordered.size();
        // Binary search for the first image whose bottom reaches prefetchTop; ordered must be
        // sorted by position.
        while (scan < last) {
            int mid = (scan + last) >>> 1;
            if (ordered.get(mid).getBottom() < prefetchTop) scan = mid + 1; else last = mid;
        }
        List<NativeMixedReader.BlockImage> next = new ArrayList<>();
        for (int i = scan; i < ordered.size(); i++) {
            NativeMixedReader.BlockImage item = ordered.get(i);
            // Stops at the first image below the window, relying on the same order.
            if (item.getTop() > prefetchBottom) break;
            item.visible = item.getBottom() >= visibleTop && item.getTop() <= bottom;
            next.add(item);
        }
        next.sort(Comparator.comparingInt((NativeMixedReader.BlockImage item) -> item.visible?0:1)
                .thenComparingLong(item -> Math.abs(item.getTop() + (long) item.getBottom() - top * 2 - height)));
        Set<NativeMixedReader.BlockImage> kept = new HashSet<>(next);
        for (NativeMixedReader.BlockImage old : desired) if (!kept.contains(old)) release(old);
        desired = next;
        // The per-image cap shrinks as more images are wanted: 20 images get 1 MiB each, while 5
        // images stay at the 2 MiB limit.
        long cap = Math.min(IMAGE_LIMIT, BUDGET / Math.max(1, desired.size()));
        // An image is dropped for decoding again when the width it was decoded for has changed, or
        // when its bitmap is over the new cap.
        for (NativeMixedReader.BlockImage item : desired)
            if (item.loadedWidth != item.getWidth()
                    || (item.bitmap != null && item.bitmap.getAllocationByteCount() > cap)) release(item);
        // A running off-screen decode is cancelled when a visible image still has no bitmap, so
        // visible images come first; the cancelled job still reaches finish, which pumps again.
        if (inFlight != null && !inFlight.image.visible) for (NativeMixedReader.BlockImage item : desired)
            if (item.visible && item.bitmap == null && !item.failed) { inFlight.cancelled = true; break; }
        pump();
    }

    /**
     * Clearing failed here is the only way an image that failed to decode gets tried again.
     */
    void release(NativeMixedReader.BlockImage item) {
        if (inFlight != null && inFlight.image == item) inFlight.cancelled = true;
        if (item.bitmap != null) { retained -= item.bitmap.getAllocationByteCount(); item.setImageDrawable(null); item.bitmap = null; }
        item.failed = false;
    }
    long accountedBytes() { return retained + reserved; }

    private void pump() {
        if (closed || inFlight != null) return;
        long cap = Math.min(IMAGE_LIMIT, BUDGET / Math.max(1, desired.size()));
        for (NativeMixedReader.BlockImage item : desired) if (item.bitmap == null && !item.failed && item.getWidth() > 0) {
            // afford is the smaller of the cap and the budget left; below 4 bytes pump stops
            // completely until a release frees memory.
            long afford = Math.min(cap, BUDGET - retained); if (afford < 4) return;
            // loadedWidth is set when the job starts, so a later width change is caught by update.
            inFlight = new Job(item, item.getWidth(), afford); item.loadedWidth = inFlight.width;
            // Only one job runs at a time, and reserved holds its share of the budget until
            // finish.
            reserved = afford; peakBytes = Math.max(peakBytes, accountedBytes()); decoder.execute(inFlight); return;
        }
    }

    private void finish(Job job, Bitmap bitmap) {
        decoded++; reserved = 0; inFlight = null;
        // A result is stale when the loader is closed, the job was cancelled, the image left the
        // window or its width changed.
        boolean stale = closed || job.cancelled || !desired.contains(job.image) || job.image.getWidth() != job.width;
        if (stale) {
            staleResults++; if (bitmap != null) bitmap.recycle();
        } else if (bitmap == null) {
            // Не декодируем повторно, пока release() не сбросит отметку.
            job.image.failed = true;
        } else {
            job.image.bitmap = bitmap; retained += bitmap.getAllocationByteCount();
            peakBytes = Math.max(peakBytes, accountedBytes()); job.image.setImageBitmap(bitmap);
        }
        pump();
    }

    void close() {
        if (closed) return; closed = true;
        for (NativeMixedReader.BlockImage item : desired) release(item); desired.clear();
        if (inFlight != null) inFlight.cancelled = true; decoder.shutdown();
    }

    private final class Job implements Runnable {
        final NativeMixedReader.BlockImage image; final File file; final int width; final long cap;
        volatile boolean cancelled;
        Job(NativeMixedReader.BlockImage item, int width, long cap) { this.image=item; file=item.file; this.width=width; this.cap=cap; }
        @Override public void run() {
            // Records whether a decode ever ran on the main looper.
            decodedOnMain |= Looper.myLooper() == Looper.getMainLooper();
            Bitmap bitmap = null;
            try {
                if (!cancelled && !closed && file.isFile()) {
                    BitmapFactory.Options bounds = new BitmapFactory.Options(); bounds.inJustDecodeBounds = true;
                    BitmapFactory.decodeFile(file.getPath(), bounds);
                    if (bounds.outWidth > 0 && bounds.outHeight > 0) {
                        int sample = 1;
                        // Doubles the sample size until the width is at most twice the view width
                        // and the pixel count is at most cap/4; a 4000×3000 image with width 1000
                        // and a 2 MiB cap (524288 pixels) stops at 8, giving 500×375.
                        while (sample < (1<<30)) {
                            long sw=(bounds.outWidth+(long)sample-1)/sample, sh=(bounds.outHeight+(long)sample-1)/sample;
                            if (sw <= (long) width * 2 && sw * sh <= cap / 4) break; sample *= 2;
                        }
                        BitmapFactory.Options options = new BitmapFactory.Options();
                        // At 2 bytes per RGB_565 pixel, the cap/4 pixel limit yields a bitmap of
                        // about half the cap.
                        options.inSampleSize = sample; options.inPreferredConfig = Bitmap.Config.RGB_565;
                        bitmap = !cancelled && !closed ? BitmapFactory.decodeFile(file.getPath(), options) : null;
                        // The real allocation is still checked against the cap after decoding.
                        if (bitmap != null && bitmap.getAllocationByteCount() > cap) { bitmap.recycle(); bitmap=null; }
                    }
                }
            } catch (RuntimeException|OutOfMemoryError failed) { if (bitmap != null) bitmap.recycle(); bitmap=null; }
            // A result is always posted, even null, so finish always clears inFlight.
            Bitmap result=bitmap; main.post(() -> finish(this, result));
        }
    }
}
