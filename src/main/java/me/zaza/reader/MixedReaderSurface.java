/*
 * Adapts NativeMixedReader to the reader's ReaderSurface contract, mostly by delegation. A
 * position is saved as the block index in the progress plus a fraction within that block in the
 * visual JSON, and restore passes both back to restoreBlock.
 */
package me.zaza.reader;

import android.view.View;

import org.json.JSONObject;

/** Явный адаптер смешанной ленты под общий контракт жизненного цикла читалки. */
final class MixedReaderSurface implements ReaderSurface {
    final NativeMixedReader reader;
    MixedReaderSurface(NativeMixedReader reader) { this.reader = reader; }

    @Override public View view() { return reader; }
    @Override public ContentKind kind() { return ContentKind.MIXED; }
    @Override public ContentProgress progress() { return reader.progress(); }
    @Override public ReaderState snapshot() {
        try { return new ReaderState(progress(), new JSONObject().put("blockFraction", reader.blockFraction())); }
        catch (Exception fail) { throw new IllegalStateException("Не удалось сохранить MIXED позицию", fail); }
    }
    @Override public void restore(ReaderState saved, boolean overrideProgress) {
        // State saved for another record is ignored entirely; a null state restores to the start.
        if (saved != null && !saved.belongsTo(reader.item.optString("id"), ContentKind.MIXED)) return;
        // When progress is overridden or the saved progress is not MIXED, both block and fraction
        // fall back to 0, the start of the first block.
        long block = overrideProgress || saved == null || saved.progress.kind != ContentKind.MIXED ? 0
                : saved.progress.position;
        float fraction = overrideProgress || saved == null || saved.progress.kind != ContentKind.MIXED ? 0
                : (float) saved.visual.optDouble("blockFraction", 0);
        reader.restoreBlock(block, fraction);
    }
    @Override public void callbacks(Runnable ready, Runnable changed, Runnable nextChapter) {
        // Null callbacks become no-ops, so the reader can call them without checks.
        reader.onReady = safe(ready); reader.onPositionChanged = safe(changed);
        reader.onNextChapter = safe(nextChapter);
    }
    @Override public void moveViewport(int pages) {
        // One page is 85% of the view height, so pages overlap a little; with height 1000, pages
        // -1 moves back 850 pixels.
        if (pages != 0) reader.forward(pages * reader.getHeight() * 0.85f);
    }
    @Override public boolean supportsAutoReading() { return true; }
    @Override public boolean autoScrollPixels(int pixels) {
        if (pixels <= 0 || reader.atEnd()) return false;
        // Reports whether the scroll actually moved, which is false when it is clamped at the end.
        int before = reader.getScrollY(); reader.scrollBy(0, pixels); return reader.getScrollY() > before;
    }
    @Override public boolean autoTurnPage() {
        // Scrolls at least 1 pixel even when the view height is still 0.
        return autoScrollPixels(Math.max(1, (int)(reader.getHeight() * 0.85f)));
    }
    @Override public void stopMotion() { reader.stopReadingMotion(); }
    @Override public void applyReadingPreferences() { reader.applyReadingPreferences(); }
    @Override public boolean isRestoring() { return reader.restoring; }
    @Override public boolean isInteracting() { return reader.isInteracting(); }
    @Override public boolean isReady() { return reader.ready; }
    @Override public boolean isClosed() { return reader.closed; }
    @Override public boolean atEnd() { return reader.atEnd(); }
    @Override public void destroy() { reader.destroy(); }
    private static Runnable safe(Runnable value) { return value == null ? () -> {} : value; }
}
