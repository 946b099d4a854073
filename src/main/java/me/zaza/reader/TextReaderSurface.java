/*
 * Adapts a NativeTextReader view to the ReaderSurface interface so the generic reader host can
 * drive text chapters. Most calls forward directly to the reader's fields and methods. snapshot
 * and restore translate between ReaderState and the reader's offset-plus-lineFraction position.
 * Host callbacks are replaced by no-ops when null, so the reader can invoke them without checks.
 */
package me.zaza.reader;

import android.view.View;

import org.json.JSONObject;

final class TextReaderSurface implements ReaderSurface {
    final NativeTextReader reader;

    TextReaderSurface(NativeTextReader reader) {
        this.reader = reader;
    }

    @Override
    public View view() {
        return reader;
    }

    @Override
    public ContentKind kind() {
        return ContentKind.TEXT;
    }

    @Override
    public ContentProgress progress() {
        return reader.progress();
    }

    @Override
    public ReaderState snapshot() {
        try {
            // The visual part holds a fixed coordinate tag and the reader's lineFraction; restore
            // reads back only lineFraction.
            return new ReaderState(progress(), new JSONObject()
                    .put("textCoordinates", "rendered-utf16-v1")
                    .put("lineFraction", reader.lineFraction()));
        } catch (Exception e) {
            // JSONObject.put declares a checked exception, which is wrapped so snapshot stays
            // unchecked.
            throw new IllegalStateException("Cannot save text position", e);
        }
    }

    @Override
    public void restore(ReaderState state, boolean moveToNextChapter) {
        // A state saved for another document or kind is ignored outright and the current position
        // is kept; a null state falls through and restores to the start.
        if (state != null && !state.belongsTo(reader.document.id, ContentKind.TEXT)) return;
        long position = 0;
        float lineFraction = 0;
        // Moving to the next chapter, a null state, or non-text progress all restore to offset 0
        // with fraction 0.
        if (!moveToNextChapter && state != null && state.progress.kind == ContentKind.TEXT) {
            position = state.progress.position;
            lineFraction = (float) state.visual.optDouble("lineFraction", 0);
        }
        reader.restoreOffset(position, lineFraction);
    }

    @Override
    public void callbacks(Runnable onReady, Runnable onPositionChanged, Runnable onNextChapter) {
        reader.onReady = safe(onReady);
        reader.onPositionChanged = safe(onPositionChanged);
        reader.onNextChapter = safe(onNextChapter);
    }

    @Override
    public void moveViewport(int direction) {
        // Pages by 85% of the view height, keeping some lines visible across the jump; for
        // example, height 1000 and direction -1 gives forward(-850).
        if (direction != 0) reader.forward(direction * reader.getHeight() * .85f);
    }

    @Override
    public boolean supportsAutoReading() {
        return true;
    }

    @Override
    public boolean autoScrollPixels(int deltaY) {
        // Non-positive deltas and a reader already at the end report no progress without
        // scrolling.
        if (deltaY <= 0 || reader.atEnd()) return false;
        int beforeY = reader.getScrollY();
        reader.scrollBy(0, deltaY);
        // Success is judged by actual movement, so a scroll clamped at the bottom returns false.
        return reader.getScrollY() > beforeY;
    }

    @Override
    public boolean autoTurnPage() {
        // At least 1 pixel is requested, so a zero-height view still asks for a real step.
        return autoScrollPixels(Math.max(1, (int) (reader.getHeight() * .85f)));
    }

    @Override
    public void stopMotion() {
        reader.stopReadingMotion();
    }

    @Override
    public void applyReadingPreferences() {
        reader.applySettings();
    }

    @Override
    public boolean isRestoring() {
        return reader.restoring;
    }

    @Override
    public boolean isInteracting() {
        return reader.isInteracting();
    }

    @Override
    public boolean isReady() {
        return reader.ready;
    }

    @Override
    public boolean isClosed() {
        return reader.closed;
    }

    @Override
    public boolean atEnd() {
        return reader.atEnd();
    }

    @Override
    public void destroy() {
        reader.destroy();
    }

    private static Runnable safe(Runnable callback) {
        return callback == null ? () -> { } : callback;
    }
}
