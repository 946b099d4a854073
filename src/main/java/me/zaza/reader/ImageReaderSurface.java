/*
 * Adapts a `NativeReader` to the `ReaderSurface` interface for image chapters. Snapshots store the
 * page, the in-page anchor, the wide-page half, the zoom, and pan and scroll as fractions, in a
 * JSON object. A restore that arrives before the reader is ready and laid out is kept and replayed
 * from the wrapped `onReady` callback. While any restore is pending or running, position callbacks
 * are muted and `atEnd` reports false. The auto-reading methods return whether anything moved, so
 * a caller can tell when motion has stalled.
 */
package me.zaza.reader;

import android.view.View;

import org.json.JSONObject;

final class ImageReaderSurface implements ReaderSurface {
    final NativeReader reader;
    /**
     * `pendingRestore` holds a restore that came too early. `restoring` is true only while
     * `applyRestore` runs.
     */
    private boolean pendingRestore, pendingBeginning, restoring;
    private ReaderState pendingState;

    ImageReaderSurface(NativeReader reader) {
        this.reader = reader;
        // The reader counts as restoring until it is ready, so early positions are not reported.
        reader.restoring = !reader.ready;
    }

    @Override public View view() { return reader; }
    @Override public ContentKind kind() { return ContentKind.IMAGE; }
    @Override public ContentProgress progress() {
        return ContentProgress.image(reader.chapter.optString("id"), reader.page(),
                reader.pages.length(), atEnd());
    }
    @Override public ReaderState snapshot() {
        // While a restore is pending (and not a jump to the beginning), the requested state is
        // returned. Saving then does not overwrite it with the not-yet-restored layout.
        if (pendingRestore && !pendingBeginning && pendingState != null) return pendingState;
        try {
            float maxPan = reader.maxPan();
            // Pan and scroll are stored as fractions of their current maximum, so they can be
            // rescaled after a size change. Both are 0 when there is no room to move.
            float panFraction = maxPan > 0 ? reader.pan / maxPan : 0f;
            float scrollMax = Math.max(0, reader.getContentHeight() - reader.getHeight());
            float scrollFraction = scrollMax > 0 ? reader.positionY() / scrollMax : 0f;
            JSONObject visual = new JSONObject().put("page", reader.page())
                    .put("anchor", reader.pageFraction())
                    .put("widePart", reader.widePart).put("zoom", reader.zoom)
                    .put("panFraction", panFraction)
                    .put("scrollFraction", scrollFraction);
            return new ReaderState(progress(), visual);
        } catch (Exception e) {
            throw new IllegalStateException("Не удалось сохранить состояние изображений", e);
        }
    }
    @Override public void restore(ReaderState state, boolean beginning) {
        if (reader.closed) return;
        // States from another chapter or content kind are ignored. A null state is still allowed
        // through.
        if (state != null && !state.belongsTo(reader.chapter.optString("id"), ContentKind.IMAGE)) return;
        reader.stopMotion();
        // Without readiness or a non-zero size there is no layout to restore into. Only the latest
        // request is kept for `onReady`, and a later call replaces an earlier one.
        if (!reader.ready || reader.getWidth() == 0 || reader.getHeight() == 0) {
            pendingState = state;
            pendingBeginning = beginning;
            pendingRestore = true;
            reader.restoring = true;
            return;
        }
        pendingRestore = false;
        pendingState = null;
        restoring = true;
        // The `restoring` flag is cleared in a `finally` block, so a failing restore cannot leave
        // position reports muted. One position report follows the restore.
        try { applyRestore(state, beginning); }
        finally { restoring = false; }
        reader.onPositionChanged.run();
    }
    private void applyRestore(ReaderState state, boolean beginning) {
        JSONObject visual = state == null ? null : state.visual;
        float panFraction = visual == null ? 0f
                : finite(visual.optDouble("panFraction", 0), 0f, 0f, 1f);
        // Zoom is clamped to 1..4. A non-finite value falls back to 1, and a missing one keeps the
        // current zoom.
        if (visual != null) reader.zoom = finite(visual.optDouble("zoom", reader.zoom), 1f, 1f, 4f);
        if (beginning) {
            reader.pan = 0f;
            reader.pageTo(0);
            return;
        }
        // The sources are tried in order: the saved page plus anchor, then the progress position,
        // then the whole-content scroll fraction.
        if (visual != null && visual.has("page"))
            reader.restoreAnchor(visual.optInt("page", 0),
                    finite(visual.optDouble("anchor", 0), 0f, 0f, 1f));
        else if (state != null && state.progress != null && state.progress.kind == ContentKind.IMAGE)
            reader.pageTo((int) Math.min(Integer.MAX_VALUE, state.progress.position));
        else if (visual != null && visual.has("scrollFraction")) {
            float maximum = Math.max(0, reader.getContentHeight() - reader.getHeight());
            reader.positionTo((float) visual.optDouble("scrollFraction", 0) * maximum);
        }
        // The wide half is kept only while splitting is active, and clamped to 0 or 1. Otherwise
        // it resets to 0.
        reader.widePart = reader.splitActive() && visual != null
                ? Math.max(0, Math.min(1, visual.optInt("widePart", 0))) : 0;
        // Pan is recomputed from the saved fraction against the current maximum pan.
        reader.pan = panFraction * reader.maxPan();
        if (reader.splitActive() && reader.zoom == 1f) reader.selectPart(reader.widePart);
        reader.clamp();
        reader.invalidate();
    }
    @Override public void callbacks(Runnable onReady, Runnable onPosition, Runnable onNext) {
        // The pending restore is replayed before the caller hears that the reader is ready. The
        // `finally` block clears the restoring flag and reports the position even if a step
        // throws.
        reader.onReady = () -> {
            if (reader.closed) return;
            try {
                if (pendingRestore) restore(pendingState, pendingBeginning);
                reader.restoring = false;
                safe(onReady).run();
            } finally { reader.restoring = false; reader.onPositionChanged.run(); }
        };
        reader.onPositionChanged = () -> {
            // Position updates are dropped while the reader is closed or any restore phase is
            // active.
            if (!reader.closed && !isRestoring()) safe(onPosition).run();
        };
        reader.onNextChapter = () -> { if (canCheckpoint()) safe(onNext).run(); };
    }
    @Override public void moveViewport(int direction) {
        if (direction == 0) return;
        // At zoom 1 in paged mode, a whole page is turned. Otherwise the view scrolls by 85% of
        // its height, leaving some overlap on screen.
        if (reader.paged && reader.zoom == 1f) reader.turn(direction);
        else reader.forward(direction * reader.getHeight() * .85f);
    }
    @Override public boolean supportsAutoReading() { return true; }
    @Override public boolean autoScrollPixels(int pixels) {
        if (pixels <= 0 || reader.atEnd()) return false;
        float beforeOffset = reader.offset;
        int beforePage = reader.page(), beforeWide = reader.widePart;
        // This is the largest offset within the current page's scroll range: its base plus
        // whatever part of its length does not fit in one view.
        float maximum = reader.scrollBase()
                + Math.max(0, reader.scrollLength() - reader.getHeight());
        // In paged mode, once within 1 pixel of the page's end, the reader turns to the next page
        // instead of scrolling.
        if (reader.paged && beforeOffset >= maximum - 1f) reader.turn(1);
        else reader.positionTo(beforeOffset + pixels);
        return reader.offset > beforeOffset || reader.page() != beforePage
                || reader.widePart != beforeWide;
    }
    @Override public boolean autoTurnPage() {
        if (reader.atEnd()) return false;
        int beforePage = reader.page(), beforeWide = reader.widePart;
        float beforeOffset = reader.offset;
        // On the last page (its second half, when split), there is no page to turn to, so the
        // reader scrolls to the very end instead.
        if (beforePage == reader.pages.length() - 1
                && (!reader.splitActive() || beforeWide == 1))
            reader.positionTo(reader.total() - reader.getHeight());
        else reader.turn(1);
        return reader.page() != beforePage || reader.widePart != beforeWide
                || reader.offset > beforeOffset;
    }
    @Override public void stopMotion() { reader.stopMotion(); }
    @Override public void resourcesActive(boolean active) { reader.resourcesActive(active); }
    @Override public String resourceStatus() { return reader.pageFiles.status(reader.page()); }
    @Override public void resourceStatusListener(Runnable listener) {
        reader.onResourceStatus = listener == null ? () -> {} : listener;
    }
    @Override public void retryCurrentPage() {
        reader.errorShown = false; reader.pageFiles.retry(reader.page());
    }
    @Override public boolean isReady() { return reader.ready; }
    /**
     * Counts as restoring during any phase: running, pending, or flagged on the reader.
     */
    @Override public boolean isRestoring() { return restoring || pendingRestore || reader.restoring; }
    @Override public boolean isInteracting() { return reader.isInteracting(); }
    @Override public boolean isClosed() { return reader.closed; }
    /**
     * `atEnd` stays false during a restore, so a passing position is not taken as finishing the
     * chapter.
     */
    @Override public boolean atEnd() { return !isRestoring() && reader.atEnd(); }
    @Override public void destroy() { pendingRestore = false; pendingState = null; reader.destroy(); }
    @Override public void applyReadingPreferences() { reader.applyReadingPreferences(); }
    /**
     * Non-finite values take the fallback, and finite ones are clamped into range.
     */
    private static float finite(double value, float fallback, float minimum, float maximum) {
        return Double.isFinite(value)
                ? Math.max(minimum, Math.min(maximum, (float) value)) : fallback;
    }
    private static Runnable safe(Runnable callback) { return callback == null ? () -> {} : callback; }
}
