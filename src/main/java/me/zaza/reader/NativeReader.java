/*
 * Shows a downloaded chapter's page images in a zoomable view that either scrolls continuously or
 * shows one page at a time. Each page is decoded as 512-row tiles plus a small whole-page preview.
 * Layout comes from an ImagePageIndex that every geometry call reconfigures from the current size,
 * zoom and reading flags. Touch, pinch, fling, taps and the scroll indicator all move offset and
 * pan and then clamp them. Each onDraw draws cached bitmaps, queues missing tiles through request,
 * prunes unwanted jobs and prefetches in the reading direction. One decode at a time runs on a
 * background thread, and complete caches its result on the main thread and starts the next job.
 */
package me.zaza.reader;

import android.app.ActivityManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapRegionDecoder;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.LruCache;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.OverScroller;

import java.io.File;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.PriorityBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.stream.IntStream;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A custom View that owns the page caches, the decode queue and the scroll state for one chapter;
 * destroy must be called to release its file handles and its decoder thread.
 */
final class NativeReader extends View {
    /**
     * Guards activeIds, which is shared by every reader instance in the process.
     */
    static final Object ACTIVE_LOCK = new Object();
    /**
     * Holds the chapter ids of readers that have been constructed but not yet destroyed; the
     * constructor adds the id and destroy removes it, both under ACTIVE_LOCK.
     */
    static final Set<String> activeIds = new HashSet<>();
    final JSONObject chapter;
    final File folder;
    final ReaderHost host;
    boolean hqEnabled;
    boolean paged, rtl;
    boolean fitScreen;
    boolean cropEdges;
    boolean splitWide;
    int gap, tapProfile;
    final ReaderHost.PageFiles pageFiles;
    final ReaderRegionFiles regionFiles;
    final JSONArray pages;
    final ImagePageIndex pageIndex;
    /**
     * Incremented only when the crop-edges setting changes; it starts every tile key and is copied
     * into each task, so bitmaps decoded under the old crop are thrown away in complete and their
     * jobs are dropped by pruneTiles.
     */
    int cropGeneration;
    /**
     * Keys of jobs that are queued or decoding; request refuses new work once 24 are pending, and
     * preload stops at more than 12.
     */
    final Set<String> pending = new HashSet<>();
    /**
     * Insertion-ordered so that complete can drop the oldest key once more than 128 preview
     * failures are remembered; a key listed here is never requested again.
     */
    final Set<String> failedPreviews = new LinkedHashSet<>();
    /**
     * Decode history per tile key, read by upgradeTile and pumpDecoder to decide whether a sharper
     * re-decode is worth trying.
     */
    final Map<String, TileQuality> tileQuality = new HashMap<>();
    /**
     * Increments once per created task, giving a FIFO tie-break among tasks of equal priority.
     */
    long tileSequence;
    Runnable onReady = () -> {}, onPositionChanged = () -> {},
        onNextChapter = () -> {}, onControls = () -> {};
    /**
     * Sized by allocation bytes, so the 20 MiB cap bounds real bitmap memory; entryRemoved also
     * fires when a key is replaced by put, which drops the old quality record, and complete
     * therefore stores the new record only after the put.
     */
    final LruCache<String, Bitmap> tiles = new LruCache<String, Bitmap>(20 * 1024 * 1024) {
        @Override protected int sizeOf(String key, Bitmap value) { return value.getAllocationByteCount(); }
        @Override protected void entryRemoved(boolean evicted, String key, Bitmap oldValue, Bitmap newValue) { tileQuality.remove(key); }
    };
    /**
     * Whole-page low-resolution previews, capped at 2 MiB, that are drawn under the tiles while
     * those tiles load.
     */
    final LruCache<String, Bitmap> previews = new LruCache<String, Bitmap>(2 * 1024 * 1024) {
        @Override protected int sizeOf(String key, Bitmap value) { return value.getAllocationByteCount(); }
    };
    final OverScroller scroller;
    final Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
    final RectF drawRect = new RectF();
    final ScrollIndicator indicator;
    final ScaleGestureDetector pinch;
    final GestureDetector gestures;
    VelocityTracker velocity;
    /**
     * Reused by lowMemory so the system memory query allocates nothing per frame.
     */
    final ActivityManager.MemoryInfo memoryInfo = new ActivityManager.MemoryInfo();
    boolean lowRamDevice;
    boolean systemLowMemory;
    /**
     * Elapsed-realtime of the last system query; 0 means the system has never been queried.
     */
    long memoryChecked;
    /**
     * zoom stays within 1 to 4; pan is the horizontal scroll in view pixels and offset is the
     * vertical scroll into the total content height.
     */
    float zoom = 1f, pan;
    float offset;
    /**
     * +1 or -1 depending on the last significant vertical move; it selects which side preload and
     * pruneTiles treat as ahead.
     */
    int readingDirection = 1;
    float downX, downY, lastOffset;
    long lastFrame, lastMovement;
    boolean touching;
    boolean scaledGesture;
    boolean barSequence, draggingBar;
    boolean restoring;
    boolean motionInProgress;
    boolean fastMotion;
    /**
     * endAtDown records whether the gesture began at the chapter end, so a single drag cannot both
     * reach the end and trigger the next chapter.
     */
    boolean moved, endAtDown, ready;
    float releaseVelocity;
    /**
     * Volatile because TileTask.run reads it on the decoder thread.
     */
    volatile boolean closed;
    boolean resourcesActive = true;
    Runnable onResourceStatus = () -> {};
    /**
     * Handed to pageFiles.viewport as the callback for resource changes; it reports status and
     * redraws unless the reader is closed.
     */
    final Runnable resourcesChanged = () -> {
        if (!closed) {
            onResourceStatus.run();
            invalidate();
        }
    };
    /**
     * Posted 350 ms after the last movement, so a frame is drawn after fastMotion has expired and
     * the deferred work can run.
     */
    final Runnable settled = () -> {
        if (!closed) invalidate();
    };
    /**
     * Posted by onDraw while some tile could still be decoded sharper, so that upgradeTile is
     * checked again without any user input.
     */
    final Runnable qualityRefresh = () -> {
        if (!closed && resourcesActive) invalidate();
    };
    boolean errorShown;
    /**
     * The one task currently on the decoder thread; pumpDecoder starts nothing while it is
     * non-null, and complete clears it.
     */
    TileTask decoding;
    /**
     * reservedBytes is the byte limit of the running task; peakBitmapBytes records the highest sum
     * of cached bytes and that reservation.
     */
    int reservedBytes, peakBitmapBytes;
    /**
     * In paged mode currentPage decides what is shown; widePart is 0 or 1 and says which half of a
     * split wide page is in view.
     */
    int currentPage, widePart;

    /**
     * Reads every per-chapter setting from the host, opens the page files and builds the layout
     * index; the order matters because the gesture listeners and the indicator read these fields.
     */
    NativeReader(Context context, JSONObject chapter, File folder, ReaderHost host) {
        super(context);
        // Registered before anything else, so the id is listed for as long as this instance can be
        // used.
        synchronized (ACTIVE_LOCK) { activeIds.add(chapter.optString("id")); }
        this.chapter = chapter;
        this.folder = folder;
        this.host = Objects.requireNonNull(host, "host");
        hqEnabled = host.flag(context, chapter, "readerHqOnZoom", true);
        paged = host.flag(context, chapter, "pagedReader", false);
        rtl = host.flag(context, chapter, "readerRtl", false);
        fitScreen = host.flag(context, chapter, "readerFitScreen", false);
        cropEdges = host.flag(context, chapter, "readerCropEdges", false);
        splitWide = host.flag(context, chapter, "readerSplitWide", false);
        gap = host.flag(context, chapter, "readerPageGaps", false)
            ? Math.round(context.getResources().getDisplayMetrics().density * 8f) : 0;
        tapProfile = host.number(context, chapter, "readerTapProfile", 0);
        pageFiles = host.openPages(context, chapter, folder);
        regionFiles = new ReaderRegionFiles(context);
        pages = chapter.optJSONArray("pages");
        // Missing or zero-sized page metadata falls back to 1, which keeps the layout from
        // dividing by zero.
        pageIndex = new ImagePageIndex(
            IntStream.range(0, pages.length()).map(i -> pages.optJSONObject(i).optInt("width", 1)).toArray(),
            IntStream.range(0, pages.length()).map(i -> pages.optJSONObject(i).optInt("height", 1)).toArray());
        host.background(this, ReaderHost.ColorRole.BACKGROUND);
        scroller = new OverScroller(context);
        setContentDescription(host.text(getContext(),
            "Скачанная глава. Прокрутка и масштабирование двумя пальцами."));
        setFocusable(true);
        // Connects the scroll indicator to the reader's colours, its page label and its position.
        indicator = new ScrollIndicator(this, new ScrollIndicator.Host() {
            @Override public int color(ReaderHost.ColorRole role) { return host.color(role); }

            @Override public String label() {
                return host.text(getContext(), "Страница ") + (page() + 1)
                    + host.text(getContext(), " из ") + pages.length();
            }

            @Override public void seek(float fraction) {
                // Maps the indicator fraction onto the scrollable range; in paged mode with page
                // top 3000, page height 2400 and view height 800, a fraction of 0.5 gives 3000 +
                // 0.5 × 1600 = 3800.
                positionTo(scrollBase() + fraction * Math.max(0,
                    scrollLength() - getHeight()));
            }

            // Any fling stops while the bar is held; on release the velocity tracker is dropped so
            // that onTouchEvent cannot fling from the bar's motion.
            @Override public void dragging(boolean active) {
                draggingBar = active;
                scroller.forceFinished(true);
                if (!active) {
                    if (velocity != null) {
                        velocity.recycle();
                        velocity = null;
                    }
                    onPositionChanged.run();
                }
            }
        });

        pinch = new ScaleGestureDetector(context,
            new ScaleGestureDetector.SimpleOnScaleGestureListener() {
                // Marks the gesture as scaled, which blocks scrolling, taps and flinging until the
                // next ACTION_DOWN.
                @Override public boolean onScaleBegin(ScaleGestureDetector detector) {
                    scroller.forceFinished(true);
                    scaledGesture = true;
                    return true;
                }

                @Override public boolean onScale(ScaleGestureDetector detector) {
                    // The pinch factor is compounded on the current zoom and clamped to 1–4 before
                    // changeZoom keeps the focus point fixed.
                    float next = Math.max(1f, Math.min(4f, zoom * detector.getScaleFactor()));
                    changeZoom(next, detector.getFocusX(), detector.getFocusY());
                    return true;
                }
            });
        // Quick scale is off, so a double tap followed by a drag does not zoom; onDoubleTap
        // handles double taps instead.
        pinch.setQuickScaleEnabled(false);
        gestures = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override public boolean onDown(MotionEvent event) { return true; }

            @Override public boolean onSingleTapConfirmed(MotionEvent event) {
                // Taps are ignored while inactive, after a pinch, or while a touch sequence is
                // still open.
                if (closed || !resourcesActive) return true;
                if (scaledGesture || touching) return true;
                int action = ReaderInputPolicy.tap(tapProfile, event.getX(), event.getY(),
                    getWidth(), getHeight(), paged && rtl);
                // A tap action of 2 opens the controls; any other non-zero action is a direction.
                // Paged and unzoomed turns the page, otherwise the view scrolls 85 % of its
                // height, for example 850 px in a 1000 px view.
                if (action == 2) performClick();
                else if (action != 0) {
                    if (paged && zoom == 1f) turn(action);
                    else forward(action * getHeight() * 0.85f);
                }
                return true;
            }

            @Override public void onLongPress(MotionEvent event) {
                // Only a long press in the central area opens the controls.
                if (closed || !resourcesActive || scaledGesture ||
                    !ReaderInputPolicy.centre(event.getX(), event.getY(), getWidth(),
                        getHeight())) return;
                performClick();
            }

            @Override public boolean onScroll(MotionEvent first, MotionEvent second,
                                             float distanceX, float distanceY) {
                // Single-finger scroll is suppressed for the whole gesture once a second pointer
                // has appeared.
                if (pinch.isInProgress() || scaledGesture) return true;
                // GestureDetector reports the previous position minus the current one, so dragging
                // the finger up increases offset and moves forward through the chapter.
                offset += distanceY;
                pan += distanceX;
                clamp();
                onPositionChanged.run();
                invalidate();
                return true;
            }

            @Override public boolean onDoubleTap(MotionEvent event) {
                // The setting is read on each double tap, so a change takes effect at once.
                if (closed || !resourcesActive ||
                    !host.flag(getContext(), chapter, "doubleTapZoom", true)) return true;
                // Toggles between 1× and 2× around the tap point.
                changeZoom(zoom > 1f ? 1f : 2f, event.getX(), event.getY());
                return true;
            }
        });
    }

    // The system memory state is refreshed at most every 750 ms.
    boolean lowMemory() {
        // memoryChecked of 0 forces the first query. Between queries the cached systemLowMemory
        // and lowRamDevice values are reused.
        long now = SystemClock.elapsedRealtime();
        if (memoryChecked == 0 || now - memoryChecked >= 750) {
            memoryChecked = now;
            ActivityManager manager = getContext().getSystemService(ActivityManager.class);
            if (manager != null) {
                manager.getMemoryInfo(memoryInfo);
                lowRamDevice = manager.isLowRamDevice();
                // A low-RAM device is treated as permanently under memory pressure.
                systemLowMemory = memoryInfo.lowMemory || lowRamDevice;
            }
        }
        // The heap test runs on every call: with a 256 MiB maximum and 240 MiB in use, only 16 MiB
        // remain, which is below 24 MiB and reports low memory.
        Runtime runtime = Runtime.getRuntime();
        return systemLowMemory || runtime.maxMemory() - (runtime.totalMemory()
            - runtime.freeMemory()) < 24 * 1024 * 1024;
    }

    String tileKey(int page, int from, int sample) {
        // The detail flag is 1 once the effective zoom reaches 1.35, so zoomed tiles never share
        // keys with unzoomed ones.
        int detail = qualityZoom(page) >= 1.35f ? 1 : 0;
        // The key includes the crop generation, the file revision, the tile start row, the sample
        // and the width bucket, so a change to any of them makes old tiles unreachable; pruneTiles
        // then cancels their jobs.
        return cropGeneration + ":" + detail + ":" + pageFiles.revision(page) + ":" + page + ":" +
            from + ":" + sample + ":" + ReaderResourcePolicy.renderWidthBucket(pageWidth(page));
    }

    String baselineKey(int page, int from, int sample) {
        // Rebuilds the key the same tile would have had at zoom 1, with detail and revision set to
        // 0 and the width bucket taken at pageWidth / zoom, so onDraw can show that
        // lower-resolution tile while a zoomed one loads.
        return cropGeneration + ":0:0:" + page + ":" + from + ":" + sample + ":" +
            ReaderResourcePolicy.renderWidthBucket(pageWidth(page) / zoom);
    }

    static int tileSample(int sourceWidth, int sourceHeight, float displayWidth,
                          int limit) {
        // Doubles the sample while half the width still covers the display width; a 2000 px source
        // shown at 600 px gives 2, since 1000 ≥ 600 but 500 < 600. The 1 << 30 bound stops the
        // shift from overflowing.
        int sample = 1;
        while (sourceWidth / (sample * 2.0) >= displayWidth && sample < (1 << 30))
            sample *= 2;
        // The byte-based sample wins when it is larger, so the decoded bitmap stays within limit.
        return Math.max(sample, ReaderResourcePolicy.sampleForBytes(sourceWidth,
            sourceHeight, limit));
    }

    /**
     * Previews use start row -1 and sample 1, which keeps their keys apart from tile keys.
     */
    String previewKey(int page) { return tileKey(page, -1, 1); }

    ImagePageIndex geometry() {
        // Every geometry accessor goes through this call, so the index always matches the current
        // size, zoom and flags and never needs a separate invalidation step.
        pageIndex.configure(getWidth(), getHeight(), paged, fitScreen, cropEdges, zoom,
            splitWide, gap);
        return pageIndex;
    }

    int sourceWidth(int page) { return pageIndex.sourceWidth(page); }
    int sourceHeight(int page) { return pageIndex.sourceHeight(page); }
    int cropX(int page) { return ImageReaderLayout.cropInset(sourceWidth(page), cropEdges); }
    int cropY(int page) { return ImageReaderLayout.cropInset(sourceHeight(page), cropEdges); }
    int imageWidth(int page) { return ImageReaderLayout.croppedSize(sourceWidth(page), cropEdges); }
    int imageHeight(int page) { return ImageReaderLayout.croppedSize(sourceHeight(page), cropEdges); }
    float pageScale(int page) { return geometry().scale(page); }
    float pageWidth(int page) { return geometry().width(page); }
    float pageHeight(int page) { return geometry().height(page); }
    float pageTop(int page) { return geometry().top(page); }
    float slotHeight(int page) { return geometry().slot(page); }
    float pageContentTop(int page) { return geometry().contentTop(page); }
    /**
     * The horizontal position depends on pan and on the page being wider or narrower than the
     * view.
     */
    float pageLeft(int page) { return ImageReaderLayout.left(pageWidth(page), getWidth(), pan); }

    float maxPan() {
        // With no pages there is nothing to pan, and page() would not point to a valid page.
        if (pages.length() == 0) return 0f;
        return ImageReaderLayout.maxPan(pageWidth(page()), getWidth());
    }

    /**
     * Changes the zoom while keeping the content under the anchor point fixed on screen, both
     * vertically through a page fraction and horizontally through pan.
     */
    void changeZoom(float requested, float anchorX, float anchorY) {
        if (pages.length() == 0 || !Float.isFinite(requested)) return;
        // Anchors are clamped into the view so a focus point outside it cannot push the position
        // past the content.
        float x = Math.max(0f, Math.min(getWidth(), anchorX));
        float y = Math.max(0f, Math.min(getHeight(), anchorY));
        // The old layout is measured before zoom changes; the geometry() call after the assignment
        // rebuilds the index at the new zoom.
        ImagePageIndex geometry = geometry();
        int anchorPage = geometry.focusPage(offset, y, currentPage);
        float fraction = geometry.fractionAt(anchorPage, offset + y);
        float oldWidth = geometry.width(anchorPage);
        float oldLeft = pageLeft(anchorPage);
        zoom = Math.max(1f, Math.min(4f, requested));
        // Places the same page fraction back under anchor y, for example the point 40 % down the
        // page stays at y.
        offset = geometry().offsetFor(anchorPage, fraction, y);
        pan = ImageReaderLayout.panForZoom(x, oldLeft, oldWidth,
            pageWidth(anchorPage), getWidth());
        clamp();
        onPositionChanged.run();
        invalidate();
    }

    float pageFraction() {
        return geometry().fractionAt(page(), offset);
    }

    void restoreAnchor(int page, float fraction) {
        // A wide-page half selection only carries over when the page stays the same.
        if (page != currentPage) widePart = 0;
        currentPage = Math.max(0, Math.min(pages.length() - 1, page));
        positionTo(geometry().offsetFor(currentPage, fraction, 0f));
    }

    boolean splitActive() { return pages.length() > 0 && geometry().split(page()); }
    /**
     * Split pages count as double zoom, because each half fills the view at twice its normal
     * scale; that value decides both the detail keys and the 1.35 threshold.
     */
    float qualityZoom(int page) { return zoom * (geometry().split(page) ? 2 : 1); }

    void selectPart(int part) {
        // Outside a split page widePart is forced to 0.
        widePart = splitActive() ? Math.max(0, Math.min(1, part)) : 0;
        // Left-to-right shows part 0 with pan 0 and part 1 at maxPan; right-to-left reverses this,
        // so part 0 starts at the right edge.
        pan = splitActive() && (widePart == 0) == rtl ? maxPan() : 0f;
        clamp();
        onPositionChanged.run();
        invalidate();
    }

    /**
     * Inside an unzoomed split page a turn first moves between halves; only after the second half,
     * or before the first, does it change pages.
     */
    void turn(int direction) {
        if (direction == 0) return;
        if (splitActive() && zoom == 1f && (direction > 0 && widePart == 0 ||
            direction < 0 && widePart == 1)) {
            selectPart(widePart + direction);
            return;
        }
        // On the last page a forward turn never wraps around; it asks for the next chapter only
        // when atEnd holds.
        if (direction > 0 && page() == pages.length() - 1) {
            if (atEnd()) nextChapter();
            return;
        }
        pageTo(Math.max(0, Math.min(pages.length() - 1, page() + direction)));
        // Going back onto a split page lands on its second half, which keeps the reading order
        // continuous.
        if (direction < 0 && splitActive()) selectPart(1);
    }

    void nextChapter() {
        if (host.flag(getContext(), chapter, "autoNextChapter", true)) onNextChapter.run();
    }

    void forward(float distance) {
        // A forward tap at the very end moves to the next chapter instead of scrolling, when the
        // host setting allows it.
        if (distance > 0 && atEnd()) nextChapter();
        else positionTo(offset + distance);
    }

    @Override public boolean performClick() {
        // Keeps the accessibility click event and then opens the reader controls.
        super.performClick();
        onControls.run();
        return true;
    }

    /**
     * Re-reads the settings while keeping the reading position: page, fraction, horizontal ratio
     * and wide half are captured before any flag changes the layout and are reapplied afterwards.
     */
    void applyReadingPreferences() {
        int page = page();
        float fraction = pageFraction();
        float horizontal = maxPan() > 0 ? pan / maxPan() : 0f;
        int wide = widePart;
        scroller.forceFinished(true);
        hqEnabled = host.flag(getContext(), chapter, "readerHqOnZoom", true);
        paged = host.flag(getContext(), chapter, "pagedReader", false);
        rtl = host.flag(getContext(), chapter, "readerRtl", false);
        fitScreen = host.flag(getContext(), chapter, "readerFitScreen", false);
        splitWide = host.flag(getContext(), chapter, "readerSplitWide", false);
        gap = host.flag(getContext(), chapter, "readerPageGaps", false)
            ? Math.round(getResources().getDisplayMetrics().density * 8f) : 0;
        tapProfile = host.number(getContext(), chapter, "readerTapProfile", 0);
        boolean crop = host.flag(getContext(), chapter, "readerCropEdges", false);
        // A crop change alters every tile's source rectangle, so the generation is bumped and both
        // caches are emptied.
        if (cropEdges != crop) {
            cropEdges = crop;
            cropGeneration++;
            tiles.evictAll();
            previews.evictAll();
        }
        restoreAnchor(page, fraction);
        widePart = splitActive() ? wide : 0;
        // pan is restored as a ratio of maxPan, so with a new maxPan of 400 a ratio of 0.5 gives
        // 200.
        pan = horizontal * maxPan();
        if (splitActive() && zoom == 1f) selectPart(widePart);
        clamp();
        invalidate();
    }

    float total() { return geometry().total(); }

    void clamp() {
        // Non-finite values are reset first, because Math.min and Math.max would pass NaN through.
        if (!Float.isFinite(offset)) offset = 0f;
        if (!Float.isFinite(pan)) pan = 0f;
        offset = Math.max(0, Math.min(Math.max(0, total() - getHeight()), offset));
        pan = Math.max(0, Math.min(maxPan(), pan));
        if (paged) {
            float top = pageTop(currentPage);
            // In paged mode offset stays within the current page; with top 2000, page height 1500
            // and view height 1000 the range is 2000 to 2500.
            offset = Math.max(top, Math.min(top + Math.max(0, pageHeight(currentPage) -
                getHeight()), offset));
        }
    }

    /**
     * Always 1: zoom is applied inside the layout, not as a view scale.
     */
    float getScale() { return 1f; }
    int getContentHeight() { return (int) Math.ceil(total()); }
    int positionY() { return (int) offset; }

    /**
     * Stops any fling first so that computeScroll cannot overwrite the new offset.
     */
    void positionTo(float value) {
        scroller.forceFinished(true);
        offset = value;
        clamp();
        invalidate();
        onPositionChanged.run();
    }

    /**
     * Jumps to a page's top; on a split page it also moves to part 0 and the matching pan.
     */
    void pageTo(int page) {
        currentPage = Math.max(0, Math.min(pages.length() - 1, page));
        widePart = 0;
        positionTo(pageTop(currentPage));
        if (splitActive()) selectPart(0);
    }

    int page() {
        if (paged) return currentPage;
        // In scrolling mode, once the bottom is within 2 px of the end, the last page counts as
        // current even if it is too short to reach the top of the view.
        if (offset > 0 && offset + getHeight() >= total() - 2)
            return pages.length() - 1;
        // The 2 px nudge means that resting exactly on a page boundary counts as the lower page.
        return geometry().pageAt(offset + 2);
    }

    boolean atEnd() {
        // Requires a laid-out view, the last page, its second half when split, and the bottom
        // within 2 px of the total height.
        return ready && !closed && (!splitActive() || widePart == 1) && getWidth() > 0 &&
            getHeight() > 0 && page() == pages.length() - 1 &&
            offset + getHeight() >= total() - 2;
    }

    @Override protected void onSizeChanged(int width, int height, int oldWidth, int oldHeight) {
        // Measures the position against the old size before super runs, since the index is still
        // configured for the old dimensions only here.
        int page = 0;
        float fraction = 0f, horizontal = 0f;
        if (oldWidth > 0 && oldHeight > 0) {
            pageIndex.configure(oldWidth, oldHeight, paged, fitScreen, cropEdges, zoom,
                splitWide, gap);
            page = paged ? currentPage : pageIndex.pageAt(offset + 2);
            // The fraction is taken from the content top and clamped to 0–1; with content top
            // 1000, height 2000 and offset 1500 it is 0.25.
            fraction = Math.max(0, Math.min(1, (offset - pageIndex.contentTop(page)) /
                Math.max(1, pageIndex.height(page))));
            float overflow = Math.max(0, pageIndex.width(page) - oldWidth);
            // pan is kept as a share of the old overflow and reapplied to the new overflow.
            horizontal = overflow > 0 ? pan / overflow : 0f;
        }
        super.onSizeChanged(width, height, oldWidth, oldHeight);
        // Reconfigure the page index for the new size.
        geometry();
        scroller.forceFinished(true);
        if (oldWidth > 0 && oldHeight > 0) {
            currentPage = page;
            offset = pageIndex.contentTop(page) + fraction * pageIndex.height(page);
            pan = horizontal * Math.max(0, pageIndex.width(page) - width);
        }
        clamp();
        if (!splitActive()) widePart = 0;
        else if (zoom == 1f) selectPart(widePart);
        // ready is set once, on the first non-zero size. onReady is posted so that it runs after
        // the current layout pass.
        if (width > 0 && height > 0 && !ready) {
            ready = true;
            post(() -> { if (!closed) onReady.run(); });
        }
    }

    /**
     * In paged mode the indicator covers only the current page, measured from its top.
     */
    float scrollBase() { return paged ? pageTop(currentPage) : 0f; }
    /**
     * At least the view height, so the indicator never divides by a range smaller than the view.
     */
    float scrollLength() { return paged ? Math.max(getHeight(), pageHeight(currentPage)) : total(); }

    void updateBar() {
        // Passes the scroll position fraction, the thumb size as a fraction of the content, and
        // whether the bar shows at all, which needs the setting and more than 1 px of overflow.
        indicator.metrics((offset - scrollBase()) / Math.max(1f, scrollLength() - getHeight()),
            getHeight() / Math.max(1f, scrollLength()),
            host.flag(getContext(), chapter, "readerScrollbar", true) && scrollLength() > getHeight() + 1);
    }

    /**
     * Refreshes the metrics and thumb geometry before reading the thumb, so callers never see
     * stale values.
     */
    float barHeight() { updateBar(); indicator.geometry(); return indicator.thumb.height(); }

    float barTop() {
        updateBar(); indicator.geometry(); return indicator.thumb.top;
    }

    /**
     * A running fling counts as interaction even after the finger has lifted.
     */
    boolean isInteracting() { return touching || !scroller.isFinished(); }

    /**
     * Resets every gesture flag. The synthetic ACTION_CANCEL makes both detectors drop a
     * half-finished gesture, such as a pending long press or tap, so nothing fires after the
     * motion stops.
     */
    void stopMotion() {
        scroller.forceFinished(true);
        motionInProgress = false;
        touching = barSequence = draggingBar = false;
        indicator.cancel();
        if (velocity != null) {
            velocity.recycle();
            velocity = null;
        }
        long time = SystemClock.uptimeMillis();
        MotionEvent cancel = MotionEvent.obtain(time, time, MotionEvent.ACTION_CANCEL,
            0, 0, 0);
        try {
            pinch.onTouchEvent(cancel);
            gestures.onTouchEvent(cancel);
        } finally {
            cancel.recycle();
        }
    }

    /**
     * Pausing cancels and forgets every queued job and stops motion. A running decode still
     * finishes, and complete then discards its result as cancelled. Resuming redraws and restarts
     * the decoder.
     */
    void resourcesActive(boolean active) {
        resourcesActive = active;
        pageFiles.active(active);
        if (!active) {
            // A pending quality refresh would only invalidate again, so it is removed.
            main.removeCallbacks(qualityRefresh);
            stopMotion();
            jobs.values().forEach(job -> job.cancelled = true);
            jobs.clear();
            pending.clear();
            return;
        }
        invalidate();
        pumpDecoder();
    }

    /**
     * Advances the fling each frame. When it ends, one more position change is reported so
     * listeners see the final resting place.
     */
    @Override public void computeScroll() {
        if (closed) return;
        if (scroller.computeScrollOffset()) {
            offset = scroller.getCurrY();
            pan = scroller.getCurrX();
            clamp();
            motionInProgress = true;
            onPositionChanged.run();
            postInvalidateOnAnimation();
        } else if (motionInProgress) {
            motionInProgress = false;
            onPositionChanged.run();
        }
    }

    /**
     * Returning false when not ready or restoring also refuses the rest of the gesture, because no
     * later events reach a view that rejected ACTION_DOWN.
     */
    @Override public boolean onTouchEvent(MotionEvent event) {
        int action = event.getActionMasked();
        float density = getResources().getDisplayMetrics().density;
        if (closed || !resourcesActive || !ready || restoring) return false;
        if (action == MotionEvent.ACTION_DOWN) {
            scroller.forceFinished(true);
            motionInProgress = false;
            touching = true;
            scaledGesture = moved = false;
            // Captured at the start so the swipe-to-next-chapter check below needs the gesture to
            // begin at the end.
            endAtDown = atEnd();
            downX = event.getX();
            downY = event.getY();
            if (velocity != null) velocity.recycle();
            velocity = VelocityTracker.obtain();
            updateBar();
            // If the touch starts on the indicator, the whole sequence goes to it and the
            // detectors never see it.
            barSequence = indicator.touch(event);
        }
        if (barSequence) {
            if (action != MotionEvent.ACTION_DOWN) indicator.touch(event);
            if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
                barSequence = touching = false;
                onPositionChanged.run();
            }
            return true;
        }
        // A second finger marks the gesture as scaled, which blocks tap, scroll, swipe and fling
        // handling until the next ACTION_DOWN.
        if (action == MotionEvent.ACTION_POINTER_DOWN) {
            scaledGesture = true;
            scroller.forceFinished(true);
        }
        if (velocity != null) velocity.addMovement(event);
        // moved becomes true only past the system touch slop, so small jitters cannot start a
        // fling.
        if (action == MotionEvent.ACTION_MOVE && Math.hypot(event.getX() - downX,
            event.getY() - downY) > ViewConfiguration.get(getContext()).getScaledTouchSlop())
            moved = true;
        pinch.onTouchEvent(event);
        gestures.onTouchEvent(event);
        if (action == MotionEvent.ACTION_CANCEL) scroller.forceFinished(true);
        if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
            touching = false;
            boolean consumed = false;
            if (action == MotionEvent.ACTION_UP && !paged && endAtDown && atEnd() &&
                !scaledGesture) {
                float upward = downY - event.getY();
                // The next chapter needs an upward swipe of more than 48 dp that is 1.5 times
                // steeper than its horizontal move; at density 2 that is at least 96 px up.
                consumed = upward > 48 * density &&
                    upward > Math.abs(event.getX() - downX) * 1.5f;
                if (consumed) nextChapter();
            }
            // In paged mode at 1×, a horizontal swipe over 48 dp that is 1.5 times wider than its
            // vertical move turns the page in the direction given by pageStep and rtl.
            if (action == MotionEvent.ACTION_UP && paged && !scaledGesture &&
                zoom == 1f && Math.abs(event.getX() - downX) > 48 * density &&
                Math.abs(event.getX() - downX) > Math.abs(event.getY() - downY) * 1.5f) {
                consumed = true;
                turn(ImageReaderLayout.pageStep(downX, event.getX(), rtl));
            }
            if (action == MotionEvent.ACTION_UP && !consumed && velocity != null && moved &&
                !scaledGesture) {
                ViewConfiguration configuration = ViewConfiguration.get(getContext());
                // Velocity is measured in pixels per second and capped at the system maximum.
                velocity.computeCurrentVelocity(1000,
                    configuration.getScaledMaximumFlingVelocity());
                float xVelocity = velocity.getXVelocity(event.getPointerId(0));
                float yVelocity = velocity.getYVelocity(event.getPointerId(0));
                releaseVelocity = yVelocity;
                if (Math.max(Math.abs(xVelocity), Math.abs(yVelocity)) >=
                    configuration.getScaledMinimumFlingVelocity()) {
                    // Velocities are negated because offset and pan move opposite to the finger.
                    // The vertical bounds are the current page in paged mode and the whole chapter
                    // otherwise.
                    scroller.fling((int) pan, (int) offset, (int) -xVelocity,
                        (int) -yVelocity, 0, (int) maxPan(), paged
                            ? (int) pageTop(currentPage) : 0,
                        (int) (paged ? pageTop(currentPage) + Math.max(0, pageHeight(currentPage) - getHeight())
                            : Math.max(0, total() - getHeight())));
                    motionInProgress = true;
                    postInvalidateOnAnimation();
                }
            }
            if (velocity != null) {
                velocity.recycle();
                velocity = null;
            }
            onPositionChanged.run();
        }
        return true;
    }

    /**
     * Called from each onDraw. It derives the reading direction and speed from the change in
     * offset since the last frame, then reports the visible range and conditions to pageFiles and
     * prunes jobs.
     */
    void updateResources(int firstVisible, int lastVisible) {
        long now = SystemClock.elapsedRealtime();
        float delta = offset - lastOffset;
        if (Math.abs(delta) > 0.5f) {
            readingDirection = delta < 0 ? -1 : 1;
            long elapsed = Math.max(1, now - lastFrame);
            // Fast means over three view heights per second: with a 1000 px view, 60 px in 16 ms
            // is 3750 px/s, which counts as fast.
            fastMotion = Math.abs(delta) * 1000f / elapsed > Math.max(1, getHeight()) * 3f;
            lastMovement = now;
            main.removeCallbacks(settled);
            main.postDelayed(settled, 350);
        }
        lastOffset = offset;
        lastFrame = now;
        // fastMotion expires 350 ms after the last movement, the same delay as settled.
        if (now - lastMovement >= 350) fastMotion = false;
        boolean memoryPressure = lowMemory();
        pageFiles.viewport(new ReaderResourcePolicy.Demand(page(), lastVisible,
            readingDirection, (int) Math.ceil(pageWidth(page())), qualityZoom(page()),
            fastMotion, memoryPressure, hqEnabled), resourcesChanged);
        pruneTiles();
    }

    /**
     * Draws each visible page as a stretched preview with tiles over it. It queues missing pieces
     * and schedules a quality refresh when a sharper tile is still possible.
     */
    @Override protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (closed || getWidth() == 0) return;
        main.removeCallbacks(qualityRefresh);
        boolean pendingQuality = false;
        ImagePageIndex geometry = geometry();
        // In scrolling mode one page above the view is included, so the page that ends just above
        // it takes part in resource demand.
        int first = paged ? currentPage : Math.max(0, geometry.pageAt(offset) - 1);
        int last = paged ? currentPage : geometry.pageAt(offset + getHeight());
        updateResources(first, last);
        for (int page = first; page <= last; page++) {
            float pageTop = geometry.top(page);
            int width = imageWidth(page), height = imageHeight(page);
            float pageHeight = pageHeight(page), scale = pageScale(page);
            // Paged pages shorter than their slot are centred vertically in it.
            if (paged) pageTop += Math.max(0, slotHeight(page) - pageHeight) / 2f;
            float left = pageLeft(page);
            float targetWidth = pageWidth(page);
            if (paged && page != currentPage || pageTop + pageHeight <= offset ||
                pageTop >= offset + getHeight()) continue;
            // Converts the view top into source rows and rounds down to a 512-row boundary; with
            // offset 3000, page top 1000 and scale 2 that is row 1000, which rounds down to 512.
            int from = Math.max(0, (int) ((offset - pageTop) / scale) / 512 * 512);
            // The end row is exclusive and capped at the page height; with an 800 px view, (3000 +
            // 800 − 1000) / 2 gives 1400.
            int to = Math.min(height, (int) Math.ceil((offset + getHeight() - pageTop) / scale));
            int sample = 1;
            while (width / (sample * 2) >= targetWidth) sample *= 2;
            Bitmap preview = previews.get(previewKey(page));
            // While zoomed, the unzoomed preview stands in until the detailed one arrives.
            if (preview == null && qualityZoom(page) >= 1.35f)
                preview = previews.get(baselineKey(page, -1, 1));
            if (preview != null) {
                drawRect.set(left, pageTop - offset, left + targetWidth, pageTop - offset + pageHeight);
                canvas.drawBitmap(preview, null, drawRect, paint);
            }
            // Asked for on every frame, but request ignores keys that are already queued, and
            // requestPreview skips those already cached or known to fail.
            requestPreview(page);
            for (int y = from; y < to; y += 512) {
                int bottom = Math.min(height, y + 512);
                String key = tileKey(page, y, sample);
                Bitmap bitmap = tiles.get(key);
                drawRect.set(left, pageTop + y * scale - offset, left + targetWidth,
                    pageTop + bottom * scale - offset);
                if (bitmap != null) {
                    canvas.drawBitmap(bitmap, null, drawRect, paint);
                    // An existing tile may still be decoded again at higher resolution; the result
                    // decides whether a delayed refresh is posted.
                    pendingQuality |= upgradeTile(key, page, y, bottom, sample);
                } else {
                    // Fall back to the baseline tile; fill only when nothing else covers the region.
                    Bitmap baseline = qualityZoom(page) >= 1.35f
                        ? tiles.get(baselineKey(page, y, sample)) : null;
                    if (baseline != null) canvas.drawBitmap(baseline, null, drawRect, paint);
                    else if (preview == null) {
                        paint.setColor(host.color(ReaderHost.ColorRole.PLACEHOLDER));
                        canvas.drawRect(drawRect, paint);
                    }
                    request(key, page, y, bottom, sample);
                }
            }
        }
        preload();
        drawBar(canvas);
        if (pendingQuality && resourcesActive && !closed)
            main.postDelayed(qualityRefresh, 1000);
    }

    /**
     * Tries to sharpen a cached tile. It requests a re-decode when the current memory limit would
     * beat the recorded quality and retries are allowed, and then returns whether refreshing
     * should continue.
     */
    boolean upgradeTile(String key, int page, int from, int to, int sample) {
        if (closed || !resourcesActive) return false;
        TileQuality quality = tileQuality.get(key);
        // Tiles with no quality record, such as error placeholders, are never upgraded.
        if (quality == null) return false;
        boolean memoryPressure = lowMemory();
        int limit = memoryPressure ? 1024 * 1024 : 4 * 1024 * 1024;
        float displayWidth = ReaderResourcePolicy.renderWidthBucket(pageWidth(page));
        long now = SystemClock.elapsedRealtime();
        int totalAllowance = regionFiles.allowance(limit);
        if (quality.improves(displayWidth, limit, totalAllowance) &&
            quality.mayAttempt(limit, now)) {
            request(key, page, from, to, sample, true);
        }
        // A queued or running job will invalidate when it completes, so no timed refresh is
        // needed.
        if (jobs.containsKey(key)) return false;
        // The further check uses the pressure-free limit, 1 MiB on low-RAM devices and 4 MiB
        // otherwise, so refreshes continue while a better decode may become possible once pressure
        // eases.
        int nextLimit = lowRamDevice ? 1024 * 1024 : 4 * 1024 * 1024;
        totalAllowance = regionFiles.allowance(nextLimit);
        // Keep refreshing only while a better decode is still possible.
        return quality.improves(displayWidth, nextLimit, totalAllowance) &&
            quality.hasAttempt(nextLimit);
    }

    /**
     * Refreshes the metrics on every frame so the bar follows offset.
     */
    void drawBar(Canvas canvas) {
        updateBar();
        indicator.draw(canvas);
    }

    /**
     * Returns the first source row to prefetch on a page, rounded down to 512. Paged reading
     * backwards starts one screen above the bottom of the page; forwards it starts at row 0.
     */
    int prefetchFrom(int page) {
        float scale = pageScale(page);
        float front = readingDirection > 0
            ? offset + getHeight() : Math.max(0, offset - getHeight());
        if (paged) {
            float view = readingDirection <= 0
                ? Math.max(0, imageHeight(page) - getHeight() / scale) : 0;
            return (int) (view / 512.0) * 512;
        }

        // In scrolling mode the band starts at the next screen ahead in the reading direction:
        // below the view going down, one screen above the view going up.
        float top = Math.max(0, (front - pageContentTop(page)) / scale);
        return (int) (top / 512.0) * 512;
    }

    /**
     * Returns the exclusive end row of the prefetch band, always extended by one extra 512-row
     * tile and capped at the page height.
     */
    int prefetchTo(int page) {
        float scale = pageScale(page);
        float front = readingDirection > 0
            ? offset + getHeight() : Math.max(0, offset - getHeight());
        float behind = readingDirection > 0 ? front + getHeight() : offset;
        // Paged mode prefetches the whole page when reading backwards, and one screen plus a tile
        // from the top when reading forwards.
        if (paged) return (int) Math.min(imageHeight(page), readingDirection <= 0
            ? imageHeight(page)
            : Math.ceil(getHeight() / scale) + 512);
        return (int) Math.min(imageHeight(page),
            Math.ceil((behind - pageContentTop(page)) / scale) + 512);
    }

    /**
     * Queues background tiles ahead of the view in the reading direction until the budget or the
     * queue limits stop it.
     */
    void preload() {
        int prefetchBudget = ReaderResourcePolicy.prefetchBudget(host.flag(getContext(), chapter,
            "readerPreload", true), fastMotion, lowMemory());
        if (prefetchBudget == 0) return;
        // Keep the pending queue bounded.
        if (pending.size() > 12) return;
        ImagePageIndex geometry = geometry();
        int nextPage = currentPage + readingDirection;
        // Paged prefetch covers only the adjacent page and stops at either end of the chapter.
        if (paged && (nextPage < 0 || nextPage >= pages.length())) return;
        float front = readingDirection > 0
            ? offset + getHeight() : Math.max(0, offset - getHeight());
        float behind = readingDirection > 0 ? front + getHeight() : offset;
        int first = paged ? nextPage : Math.max(0, geometry.pageAt(front));
        int last = paged ? nextPage : geometry.pageAt(behind);
        // Pages are visited in reading order, so the nearest page is queued first in either
        // direction.
        for (int page = readingDirection > 0 ? first : last; page >= first && page <= last;
                page += readingDirection) {
            int pageHeight = imageHeight(page), top = prefetchFrom(page),
                bottom = prefetchTo(page), sample = 1;
            while (imageWidth(page) / (sample * 2) >= pageWidth(page)) sample *= 2;
            // Reading backwards starts at the tile holding the last row, for example bottom 1500
            // gives (1499 / 512) × 512 = 1024, and steps up towards top.
            int start = readingDirection > 0
                ? top : Math.max(top, (bottom - 1) / 512 * 512);
            for (int y = start; y >= top && y < bottom;
                    y += readingDirection * 512) {
                String key = tileKey(page, y, sample);
                if (tiles.get(key) == null) {
                    request(key, page, y, Math.min(pageHeight, y + 512), sample, false);
                }
                // At most two background jobs are in flight at once, so prefetching cannot crowd
                // out visible tiles.
                if (jobs.values().stream().filter(job -> !job.visible).count() >= 2L) return;
            }
        }
    }

    /**
     * Callers without a visibility flag are treated as on screen.
     */
    void request(String key, int page, int from, int to, int sample) {
        request(key, page, from, to, sample, true);
    }

    void requestPreview(int page) {
        String key = previewKey(page);
        // Previews that failed once are not requested again for the same key.
        if (previews.get(key) == null && !failedPreviews.contains(key))
            request(key, page, -1, imageHeight(page), 1, true);
    }

    /**
     * Adds one decode job unless it is already queued. A repeat request for a job can only raise
     * it to visible, never lower it. New jobs are refused above 24 pending or beyond two
     * background jobs.
     */
    void request(String key, int page, int from, int to, int sample, boolean visible) {
        if (closed || !resourcesActive) return;
        TileTask existingJob = jobs.get(key);
        if (existingJob != null) {
            if (visible && !existingJob.visible) existingJob.visible = true;
            return;
        }
        if (pending.size() >= 24) return;
        if (!visible && jobs.values().stream().filter(job -> !job.visible).count() >= 2L) return;
        TileTask task = new TileTask(key, page, from, to, sample, visible);
        jobs.put(key, task);
        pending.add(key);
        pumpDecoder();
    }

    /**
     * Counts cached bytes only; the running decode's reservation is added by the callers.
     */
    int retainedBitmapBytes() { return tiles.size() + previews.size(); }

    /**
     * Starts the best queued task if none is running. It sets that task's byte limit from memory
     * pressure and current cache use, or drops the task when re-decoding could not improve the
     * tile.
     */
    void pumpDecoder() {
        if (closed || !resourcesActive || decoding != null) return;
        TileTask next = null;
        // The lowest compareTo wins: visible previews, then visible tiles, then background work,
        // each in creation order.
        for (TileTask task : jobs.values())
            if (!task.cancelled && (next == null || task.compareTo(next) < 0)) next = task;
        if (next == null) return;
        boolean memoryPressure = lowMemory();
        // Under memory pressure background work waits; the task stays queued for a later pump.
        if (memoryPressure && !next.visible) return;
        // The get marks the task's existing tile as most recently used, so the trims below evict
        // other tiles before it.
        if (!next.preview) tiles.get(next.key);
        int limit = next.preview ? 2 * 1024 * 1024 : 4 * 1024 * 1024;
        if (memoryPressure) {
            limit = Math.min(limit, 1024 * 1024);
            previews.trimToSize(1024 * 1024);
            tiles.trimToSize(6 * 1024 * 1024);
        }
        if (next.visible) {
            // For visible work the tile cache is trimmed until tiles, previews and the new decode
            // fit in 24 MiB; with 2 MiB of previews and a 4 MiB limit, tiles shrink to 18 MiB.
            tiles.trimToSize(Math.max(0, 24 * 1024 * 1024 - limit - previews.size()));
        }
        int allowed = ReaderResourcePolicy.decodeAllowance(retainedBitmapBytes(), 0L,
            next.visible, next.preview);
        limit = Math.min(limit, allowed);
        // Below 16 KiB the task is left queued rather than decoded too small; a later pump tries
        // again.
        if (limit < 16 * 1024) return;
        TileQuality quality = tileQuality.get(next.key);
        // A re-decode that cannot beat the recorded quality at this limit, or is still cooling
        // down after a failure, is dropped, and the next task is tried straight away.
        if (!next.preview && quality != null && (!quality.improves(next.displayWidth,
            limit, regionFiles.allowance(limit)) || !quality.mayAttempt(limit, SystemClock.elapsedRealtime()))) {
            jobs.remove(next.key);
            pending.remove(next.key);
            invalidate();
            pumpDecoder();
            return;
        }
        next.byteLimit = limit;
        reservedBytes = limit;
        decoding = next;
        peakBitmapBytes = Math.max(peakBitmapBytes, retainedBitmapBytes() + reservedBytes);
        // The executor has one thread, and the decoding gate means at most one task is handed over
        // at a time.
        decoder.execute(next);
    }

    /**
     * Cancels queued jobs that are neither on screen nor in the prefetch window, belong to an old
     * crop generation, or whose key no longer matches the current tileKey, for example after the
     * zoom has crossed a width bucket. Surviving jobs get their visibility updated.
     */
    void pruneTiles() {
        int prefetchBudget = ReaderResourcePolicy.prefetchBudget(host.flag(getContext(), chapter,
            "readerPreload", true), fastMotion, lowMemory());
        boolean wantsPreload = prefetchBudget > 0;
        ImagePageIndex geometry = geometry();
        int nextPage = currentPage + readingDirection;
        float front = readingDirection > 0
            ? offset + getHeight() : Math.max(0, offset - getHeight());
        float behind = readingDirection > 0 ? front + getHeight() : offset;
        int first = paged ? nextPage : Math.max(0, geometry.pageAt(front));
        int last = paged ? nextPage : geometry.pageAt(behind);
        Iterator<Map.Entry<String, TileTask>> iterator = jobs.entrySet().iterator();
        while (iterator.hasNext()) {
            TileTask job = iterator.next().getValue();
            float jobTop = pageContentTop(job.page) +
                Math.max(0, job.from) * pageScale(job.page);
            float bottom = pageContentTop(job.page) +
                job.to * pageScale(job.page);
            boolean current = (!paged || job.page == currentPage) && bottom > offset &&
                jobTop < offset + getHeight();
            // Previews are never kept for prefetch; they survive only while their page is on
            // screen.
            boolean preload = !job.preview && wantsPreload && job.page >= first && job.page <= last &&
                job.to > prefetchFrom(job.page) && job.from < prefetchTo(job.page);
            // In paged mode only the current page and the next one in the reading direction may
            // keep jobs.
            boolean wanted = (current || preload) && (!paged ||
                job.page == currentPage || job.page == currentPage + readingDirection);
            wanted = wanted && job.generation == cropGeneration &&
                job.key.equals(tileKey(job.page, job.from, job.sample));
            if (wanted) {
                job.visible = current;
            } else {
                job.cancelled = true;
                pending.remove(job.key);
                // A cancelled job that is already running still calls complete, which clears
                // decoding and discards the bitmap.
                iterator.remove();
            }
        }
    }

    /**
     * Counts entries through a snapshot copy, not bytes.
     */
    int cachedTiles() { return tiles.snapshot().size(); }

    /**
     * Shuts the reader down once. It stops gestures, replaces every callback with a no-op, cancels
     * jobs and hands the file closing to the decoder thread, so no running decode has its files
     * closed under it.
     */
    void destroy() {
        if (closed) return;
        // Runs before closed is set, while the detectors can still take the cancel event.
        stopMotion();
        closed = true;
        resourcesActive = false;
        indicator.cancel();
        onResourceStatus = () -> {};
        onReady = () -> {};
        onPositionChanged = () -> {};
        onNextChapter = () -> {};
        onControls = () -> {};
        pageFiles.active(false);
        main.removeCallbacks(settled);
        main.removeCallbacks(qualityRefresh);
        if (velocity != null) {
            velocity.recycle();
            velocity = null;
        }
        synchronized (ACTIVE_LOCK) { activeIds.remove(chapter.optString("id")); }
        jobs.values().forEach(job -> job.cancelled = true);
        // Emptying the queue first leaves the close task as the only work after any decode already
        // running.
        decoder.getQueue().clear();
        jobs.clear();
        pending.clear();
        // A task with page -1 has the lowest priority and only closes the region and page files
        // when it runs.
        decoder.execute(new TileTask("close", -1, 0, 0, 1, false));
        // shutdown still runs queued tasks, so the close task executes before the thread ends.
        decoder.shutdown();
        tiles.evictAll();
        previews.evictAll();
    }

    /**
     * Queued tasks are ordered by TileTask.compareTo through the priority queue.
     */
    final ThreadPoolExecutor decoder = new ThreadPoolExecutor(1, 1, 0,
        TimeUnit.MILLISECONDS, new PriorityBlockingQueue<>());
    /**
     * Decoder results and delayed redraws are posted here so that all cache and job state changes
     * on the main thread.
     */
    final Handler main = new Handler(Looper.getMainLooper());
    /**
     * Queued or running tasks by key, touched only on the main thread; a key is absent once its
     * task completes or is pruned.
     */
    final Map<String, TileTask> jobs = new HashMap<>();

    /**
     * One decode job, for a tile, a preview, or the close task when page is -1. Layout values are
     * copied on the main thread at creation, so run reads no view geometry.
     */
    final class TileTask implements Runnable, Comparable<TileTask> {
        final String key;
        final int page;
        final int from;
        final int to;
        final int sample;

        /**
         * Volatile because pruneTiles and request change it on the main thread after creation.
         */
        volatile boolean visible;
        final boolean preview, detail;
        final int revision;
        final int generation;
        final int baseWidth, baseHeight, insetX, insetY, contentWidth;
        /**
         * byteLimit is set by pumpDecoder just before execution; originalWidth and originalHeight
         * are filled in on the decoder thread.
         */
        int byteLimit, originalWidth, originalHeight;
        final float displayWidth;
        TileQuality resultQuality;
        final long order = tileSequence++;
        /**
         * Updated as run moves through its stages, so on failure it names the last stage reached:
         * STORAGE, DECODER, BITMAP or MEMORY.
         */
        ReaderHost.PageFailure failureReason = ReaderHost.PageFailure.BITMAP;
        volatile boolean cancelled;

        TileTask(String key, int page, int from, int to, int sample, boolean visible) {
            this.key = key;
            this.page = page;
            this.from = from;
            this.to = to;
            this.sample = sample;
            this.visible = visible;
            // from < 0 marks a preview; detail is fixed at creation from the zoom then in effect.
            preview = page >= 0 && from < 0;
            detail = page >= 0 && qualityZoom(page) >= 1.35f;
            revision = page < 0 ? 0 : pageFiles.revision(page);
            generation = cropGeneration;
            baseWidth = page < 0 ? 1 : sourceWidth(page);
            baseHeight = page < 0 ? 1 : sourceHeight(page);
            insetX = page < 0 ? 0 : cropX(page);
            insetY = page < 0 ? 0 : cropY(page);
            contentWidth = page < 0 ? 1 : imageWidth(page);
            displayWidth = page < 0 ? 1f : ReaderResourcePolicy.renderWidthBucket(pageWidth(page));
        }

        /**
         * 0 for visible previews, 1 for visible tiles, 2 for background tiles and 3 for the close
         * task.
         */
        int priority() { return page < 0 ? 3 : visible ? preview ? 0 : 1 : 2; }

        @Override public int compareTo(TileTask other) {
            int result = Integer.compare(priority(), other.priority());
            // Ties fall back to creation order, so equal-priority work runs first in, first out.
            return result == 0 ? Long.compare(order, other.order) : result;
        }

        @Override public void run() {
            // The close task only releases files; it never posts a completion.
            if (page < 0) {
                regionFiles.close();
                pageFiles.close();
                return;
            }
            Bitmap decoded = null;
            BitmapRegionDecoder regionDecoder = null;
            try {
                if (!closed && !cancelled) {
                    failureReason = ReaderHost.PageFailure.STORAGE;
                    // Fetching the file may block on storage, so cancellation is checked again
                    // before decoding.
                    File file = pageFiles.get(page, detail);
                    if (!cancelled && !closed) {
                        failureReason = ReaderHost.PageFailure.DECODER;
                        if (preview) {
                            decoded = decodePreview(file);
                        } else {
                            BitmapFactory.Options bounds = regionFiles.bounds(file,
                                regionFiles.identity(file, revision));
                            originalWidth = bounds.outWidth;
                            originalHeight = bounds.outHeight;
                            regionDecoder = regionFiles.open(file, revision, byteLimit);
                            failureReason = ReaderHost.PageFailure.BITMAP;
                            decoded = decodeTile(regionDecoder);
                            // When the primary decoder returns null, the fallback decoder is tried
                            // once; the first one is recycled before being replaced so both are
                            // never held.
                            if (decoded == null && !cancelled && !closed) {
                                regionDecoder.recycle();
                                regionDecoder = null;
                                regionDecoder = regionFiles.openFallback(file, revision, byteLimit);
                                decoded = decodeTile(regionDecoder);
                            }
                        }
                    }
                }
                // Any result over the reserved byte limit is discarded and reported as a memory
                // failure.
                if (decoded != null && decoded.getAllocationByteCount() > byteLimit) {
                    decoded.recycle();
                    decoded = null;
                    failureReason = ReaderHost.PageFailure.MEMORY;
                }
            } catch (OutOfMemoryError outOfMemory) {
                decoded = null;
                failureReason = ReaderHost.PageFailure.MEMORY;
            } catch (Exception ignored) {
                decoded = null;
            } finally {
                // The region decoder is released on every path, including errors.
                if (regionDecoder != null) regionDecoder.recycle();
            }
            Bitmap result = decoded;
            // The result, including null, goes back to the main thread, where complete updates all
            // shared state.
            main.post(() -> complete(result));
        }

        /**
         * Decodes the whole file at reduced size and then cuts out the cropped content. The size
         * target is the smaller of 1 MiB and half the byte limit, at 2 bytes per pixel in RGB_565.
         */
        Bitmap decodePreview(File file) {
            BitmapFactory.Options bounds = new BitmapFactory.Options();
            bounds.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(file.getPath(), bounds);
            // A bounds-only pass gives the dimensions without allocating pixels; unreadable files
            // end here with null.
            if (bounds.outWidth < 1 || bounds.outHeight < 1) return null;
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inSampleSize = ReaderResourcePolicy.sampleForBytes(
                bounds.outWidth, bounds.outHeight, Math.min(1024 * 1024, byteLimit / 2));
            options.inPreferredConfig = Bitmap.Config.RGB_565;
            Bitmap preview = BitmapFactory.decodeFile(file.getPath(), options);
            if (preview == null) return null;
            if (preview.getAllocationByteCount() > byteLimit / 2 || cancelled || closed) {
                preview.recycle();
                return null;
            }
            // Crop insets are scaled from source to preview pixels; with base width 2000, preview
            // width 500 and insetX 40, x is 10.
            int x = Math.min(preview.getWidth() - 1,
                (int) ((double) (insetX * preview.getWidth()) / baseWidth));
            int y = Math.min(preview.getHeight() - 1,
                (int) ((double) (insetY * preview.getHeight()) / baseHeight));
            int width = Math.max(1, Math.min(preview.getWidth() - x,
                (int) Math.ceil((double) (contentWidth * preview.getWidth()) / baseWidth)));
            // to is the cropped image height for previews, so the cut spans the full content
            // height.
            int height = Math.max(1, Math.min(preview.getHeight() - y,
                (int) Math.ceil((double) (to * preview.getHeight()) / baseHeight)));
            try {
                return Bitmap.createBitmap(preview, x, y, width, height);
            } finally {
                // createBitmap returns the source itself when the cut covers the whole immutable
                // bitmap, so the source is recycled only when a true subset was made.
                if (x != 0 || y != 0 || width != preview.getWidth() || height != preview.getHeight())
                    preview.recycle();
            }
        }

        /**
         * Decodes one tile from the region decoder, whose dimensions may be smaller than the
         * source page. It then records the quality reached, which later re-decodes are compared
         * against.
         */
        Bitmap decodeTile(BitmapRegionDecoder regionDecoder) {
            // Map the cropped tile into decoder coordinates, which may be scaled from the source size.
            double scaleX = (double) regionDecoder.getWidth() / baseWidth;
            double scaleY = (double) regionDecoder.getHeight() / baseHeight;
            int left = Math.max(0, (int) Math.floor(insetX * scaleX));
            // from and to are rows within the cropped image; with decoder scale 0.5, insetY 20 and
            // rows 512–1024, the region runs from floor(532 × 0.5) = 266 to ceil(1044 × 0.5) =
            // 522.
            int top = Math.max(0, (int) Math.floor((insetY + (preview ? 0 : from)) * scaleY));
            int right = Math.min(regionDecoder.getWidth(), (int) Math.ceil((insetX + contentWidth) * scaleX));
            int bottom = Math.min(regionDecoder.getHeight(), (int) Math.ceil((insetY + to) * scaleY));
            int decodedWidth = right - left, decodedHeight = bottom - top;
            // The sample follows both the display width and the byte limit, so a tight limit can
            // force a coarser tile than the display needs.
            int tileSample = tileSample(decodedWidth, decodedHeight, displayWidth, byteLimit);
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inSampleSize = tileSample;
            options.inPreferredConfig = Bitmap.Config.RGB_565;
            Bitmap tile = regionDecoder.decodeRegion(new Rect(left, top, right, bottom), options);
            if (tile != null) {
                // limited means the decoder worked from a smaller copy than the original file, so
                // a larger allowance could later give more detail.
                boolean limited = originalWidth > regionDecoder.getWidth() ||
                    originalHeight > regionDecoder.getHeight();
                int totalAllowance = limited
                    ? Math.max(regionFiles.allowance(byteLimit), regionFiles.convertedAllowance) : 0;
                resultQuality = new TileQuality(decodedWidth, decodedHeight, tileSample,
                    tile.getWidth(), limited, totalAllowance, byteLimit);
            }
            return tile;
        }

        /**
         * Runs on the main thread. It releases the decoder slot and the job entry, and then
         * caches, rejects or records the result. The finally block always starts the next decode
         * and redraws.
         */
        void complete(Bitmap bitmap) {
            if (decoding == this) {
                decoding = null;
                reservedBytes = 0;
            }
            // The job entry is removed only if it still belongs to this instance, so a newer job
            // under the same key stays queued.
            if (jobs.get(key) == this) {
                jobs.remove(key);
                pending.remove(key);
            }
            try {
                // Results from a closed reader, a cancelled job, an old crop generation or an
                // outdated file revision are recycled instead of cached.
                if (closed || cancelled || generation != cropGeneration ||
                    pageFiles.revision(page) != revision) {
                    if (bitmap != null) bitmap.recycle();
                    if (!closed) invalidate();
                    return;
                }
                Bitmap existing = preview ? null : tiles.get(key);
                TileQuality previous = tileQuality.get(key);
                if (bitmap == null) {
                    // A failed re-decode keeps the existing tile and only records the failure,
                    // which delays retries at this limit by 30 s.
                    if (existing != null && previous != null) {
                        previous.failed(byteLimit, SystemClock.elapsedRealtime());
                        return;
                    }
                    if (preview) {
                        failedPreviews.add(key);
                        // Only the oldest remembered preview failure is dropped when the set goes
                        // over 128.
                        if (failedPreviews.size() > 128) failedPreviews.remove(failedPreviews.iterator().next());
                        return;
                    }
                    pageFiles.failed(page, failureReason);
                    // The toast appears at most once per reader and only for visible tiles.
                    if (visible && !errorShown) {
                        errorShown = true;
                        android.widget.Toast.makeText(getContext(),
                            host.text(getContext(), "Страница не читается. Повторите загрузку этой страницы"),
                            android.widget.Toast.LENGTH_LONG).show();
                    }
                    // A 64×64 error-coloured bitmap is cached under the key, so the tile is not
                    // requested again and is drawn stretched over the region.
                    Bitmap error = Bitmap.createBitmap(64, 64, Bitmap.Config.RGB_565);
                    error.eraseColor(host.color(ReaderHost.ColorRole.ERROR));
                    tiles.put(key, error);
                    return;
                }
                // Previews are cached as they are. A tile replaces a cached one only if it is
                // larger in at least one dimension and smaller in neither.
                if (preview) previews.put(key, bitmap);
                else if (existing != null && previous != null &&
                        (bitmap.getWidth() < existing.getWidth() ||
                         bitmap.getHeight() < existing.getHeight() ||
                         bitmap.getWidth() <= existing.getWidth() &&
                             bitmap.getHeight() <= existing.getHeight())) {
                    // Never replace a cached tile with one of the same or lower resolution.
                    bitmap.recycle();
                    previous.succeeded(byteLimit);
                } else {
                    // The new record takes over earlier attempt and failure history, so retry
                    // limits carry over across decodes.
                    resultQuality.inherit(previous);
                    resultQuality.succeeded(byteLimit);
                    tiles.put(key, bitmap);
                    // The record is stored only if the cache actually kept the bitmap; the put
                    // itself removed the old record through entryRemoved.
                    if (tiles.get(key) == bitmap) tileQuality.put(key, resultQuality);
                }
            } finally {
                peakBitmapBytes = Math.max(peakBitmapBytes,
                    retainedBitmapBytes() + reservedBytes);
                pumpDecoder();
                invalidate();
            }
        }
    }

    /**
     * Describes how one cached tile was decoded and tracks re-decode attempts per byte allowance,
     * so pumpDecoder and upgradeTile retry only when a sharper result is possible and not too soon
     * after a failure.
     */
    static final class TileQuality {
        final int regionWidth, regionHeight, actualSample, decodedWidth, conversionAllowance;
        final boolean conversionLimited;
        int highestAttemptedAllowance, failedAllowance, failedAttempts;
        long retryAfter;

        TileQuality(int regionWidth, int regionHeight, int actualSample, int decodedWidth,
                    boolean conversionLimited, int conversionAllowance,
                    int highestAttemptedAllowance) {
            this.regionWidth = regionWidth;
            this.regionHeight = regionHeight;
            this.actualSample = actualSample;
            this.decodedWidth = decodedWidth;
            this.conversionLimited = conversionLimited;
            this.conversionAllowance = conversionAllowance;
            this.highestAttemptedAllowance = highestAttemptedAllowance;
        }

        /**
         * Improvement means either a smaller sample at the given byte limit, for example 2 instead
         * of 4 for a 2000 px region shown at 800 px, or a conversion-limited decode narrower than
         * the display that a larger allowance could now widen.
         */
        boolean improves(float displayWidth, int available, int totalAllowance) {
            return tileSample(regionWidth, regionHeight, displayWidth, available) < actualSample ||
                conversionLimited && decodedWidth < displayWidth &&
                    totalAllowance > conversionAllowance;
        }

        /**
         * Allows a try when the allowance exceeds any tried before, or equals the last failed one
         * with fewer than two failures.
         */
        boolean hasAttempt(int available) {
            return available > highestAttemptedAllowance ||
                failedAllowance == available && failedAttempts < 2;
        }

        boolean mayAttempt(int available, long now) {
            // After a failure at this exact allowance, a new try also waits until retryAfter has
            // passed.
            return hasAttempt(available) &&
                (failedAllowance != available || now >= retryAfter);
        }

        void inherit(TileQuality previous) {
            if (previous == null) return;
            highestAttemptedAllowance = Math.max(highestAttemptedAllowance,
                previous.highestAttemptedAllowance);
            // Failure history is copied as is, while the highest attempt keeps the larger value.
            failedAllowance = previous.failedAllowance;
            failedAttempts = previous.failedAttempts;
            retryAfter = previous.retryAfter;
        }

        void succeeded(int available) {
            highestAttemptedAllowance = Math.max(highestAttemptedAllowance, available);
            // Success at or above the failed allowance clears the failure record, since that
            // allowance is now known to work.
            if (failedAllowance <= available) {
                failedAllowance = 0;
                failedAttempts = 0;
                retryAfter = 0;
            }
        }

        /**
         * A failure at a new allowance restarts the count. Counts stop at 2, so after two failures
         * at 4 MiB with nothing higher tried, hasAttempt at 4 MiB is false. Each failure also sets
         * a 30 s wait.
         */
        void failed(int available, long now) {
            highestAttemptedAllowance = Math.max(highestAttemptedAllowance, available);
            if (failedAllowance != available) {
                failedAllowance = available;
                failedAttempts = 0;
            }
            failedAttempts = Math.min(2, failedAttempts + 1);
            retryAfter = now + 30000;
        }
    }
}
