/*
 * Draws a fading scroll thumb near the right edge of the owner view and lets the user drag it to
 * seek. The owner passes scroll state to metrics, which clamps it and calls show to restart the
 * idle timer. draw rebuilds the thumb rectangle through geometry on every frame, and the fade
 * runnable keeps posting redraws until alpha reaches zero. touch turns a press on the thumb into a
 * drag that sends progress to Host.seek, and a label bubble is drawn beside the thumb while the
 * drag lasts.
 */
package me.zaza.reader;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowInsets;

import java.util.Collections;

final class ScrollIndicator {
    /**
     * Owner callbacks: label gives the bubble text, color resolves paint colors by role, seek
     * receives a progress clamped to 0..1, and dragging reports the start and end of a drag (it
     * does nothing by default).
     */
    interface Host {
        String label();

        int color(ReaderHost.ColorRole role);

        void seek(float progress);

        default void dragging(boolean active) {}
    }
    /**
     * The thumb stays fully opaque for IDLE_MS after the last show, then fades linearly over
     * FADE_MS.
     */
    static final long FADE_MS = 250, IDLE_MS = 1200;
    final Host host;
    final View owner;
    final boolean compactEdge;
    final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * These rectangles are reused and rewritten by geometry and draw, so nothing is allocated per
     * frame.
     */
    final RectF thumb = new RectF(), bubble = new RectF();
    /**
     * Holds the last exclusion rectangle given to the system, so an unchanged rectangle is not
     * resubmitted every frame.
     */
    final Rect exclusion = new Rect();
    /**
     * Posted IDLE_MS after show, then reposted on each animation frame by ownerInvalidate to drive
     * the fade.
     */
    final Runnable fade = this::ownerInvalidate;
    /**
     * fraction is the scroll position in 0..1, extent is the visible share of the content used to
     * size the thumb, and grab is the finger's vertical offset inside the thumb when a drag
     * starts.
     */
    float fraction, extent, grab;
    long shownAt;
    boolean available, dragging;

    ScrollIndicator(View owner, Host host, boolean compactEdge) {
        this.owner = owner; this.host = host; this.compactEdge = compactEdge;
    }

    ScrollIndicator(View owner, Host host) { this(owner, host, false); }

    float dp(float value) {
        return value * owner.getResources().getDisplayMetrics().density;
    }

    /**
     * Gap between the thumb's right edge and the view's right edge. Outside compact mode it clears
     * the right system gesture inset plus 4dp, and never falls below 6dp, which also applies
     * before root insets exist.
     */
    float endInset() {
        if (compactEdge) return dp(6);
        WindowInsets insets = owner.getRootWindowInsets();
        return Math.max(dp(6), insets == null ? 0 : insets.getSystemGestureInsets().right + dp(4));
    }

    float railWidth() {
        return compactEdge ? dp(12) : Math.max(dp(24), endInset() + dp(14));
    }

    // Keeps system edge gestures from taking over drags that start on the thumb.
    void edgeExclusion(boolean active) {
        if (!compactEdge) return;
        // The band runs from 48dp left of the thumb's right edge to 4dp past it, the same area hit
        // accepts, clipped to the view. Inactive calls produce an empty rect, which clears the
        // exclusion.
        Rect rect = active ? new Rect(Math.max(0, (int) Math.floor(thumb.right - dp(48))),
                Math.max(0, (int) Math.floor(thumb.top)),
                Math.min(owner.getWidth(), (int) Math.ceil(thumb.right + dp(4))),
                Math.min(owner.getHeight(), (int) Math.ceil(thumb.bottom))) : new Rect();
        // This early return matters because draw calls this method on every frame.
        if (exclusion.equals(rect)) return;
        exclusion.set(rect);
        owner.setSystemGestureExclusionRects(rect.isEmpty() ? Collections.emptyList() : Collections.singletonList(rect));
    }

    /**
     * Non-finite progress becomes 0 and non-finite visibleFraction becomes 1. For example,
     * progress 1.3 clamps to 1.
     */
    void metrics(float progress, float visibleFraction, boolean scrollable) {
        float next = Float.isFinite(progress) ? Math.max(0, Math.min(1, progress)) : 0;
        // changed is computed before the fields are overwritten, so it compares against the
        // previous state. Moves smaller than 0.00001 do not re-show the thumb.
        boolean changed = available != scrollable || Math.abs(next - fraction) > 0.00001f;
        fraction = next;
        extent = Float.isFinite(visibleFraction) ? Math.max(0, Math.min(1, visibleFraction)) : 1;
        // A view 64dp tall or shorter never shows the indicator, even when its content scrolls.
        available = scrollable && owner.getHeight() > dp(64);
        if (!available) { if (dragging) finish(); owner.removeCallbacks(fade); return; }
        if (changed) show();
    }

    void geometry() {
        // The track is the view height minus an 8dp margin at the top and bottom. The thumb height
        // is extent × track, clamped to 48..96dp but never larger than the track. Example at
        // density 1: track 1000 and extent 0.02 give 20, which is raised to 48; fraction 0.5 then
        // gives top = 8 + 952 × 0.5 = 484.
        float inset = dp(8), track = Math.max(0, owner.getHeight() - dp(16));
        float height = Math.min(track, Math.max(dp(48), Math.min(dp(96), extent * track)));
        float width = dp(dragging ? 10 : 6), right = owner.getWidth() - endInset();
        float top = inset + (track - height) * fraction;
        thumb.set(right - width, top, right, top + height);
    }

    void show() {
        shownAt = SystemClock.uptimeMillis();
        owner.removeCallbacks(fade);
        owner.postDelayed(fade, IDLE_MS);
        owner.invalidate();
    }

    /**
     * Returns 1 during a drag. Otherwise it stays at 1 until IDLE_MS after shownAt, then falls
     * linearly to 0; for example, 1325 ms after show gives 1 − 125/250 = 0.5.
     */
    float alpha() {
        return dragging ? 1 : Math.max(0, Math.min(1, 1 -
                (SystemClock.uptimeMillis() - shownAt - IDLE_MS) / (float) FADE_MS));
    }

    /**
     * Reposts itself each animation frame while the fade runs, and stops once alpha reaches 0 or a
     * drag holds the thumb opaque.
     */
    void ownerInvalidate() { if (!available) return; owner.invalidate(); if (!dragging && alpha() > 0) owner.postOnAnimation(fade); }

    /**
     * The touch target is wider than the drawn thumb: it spans 48dp left of the right edge to 4dp
     * past it, over the thumb's height.
     */
    boolean hit(float x, float y) {
        if (!available || alpha() <= 0) return false;
        geometry();
        return x >= thumb.right - dp(48) && x <= thumb.right + dp(4) &&
                y >= thumb.top && y <= thumb.bottom;
    }

    /**
     * Returns true when the event belongs to the indicator. A down is claimed only on the thumb,
     * and later events only while a drag is active.
     */
    boolean touch(MotionEvent event) {
        int action = event.getActionMasked();
        if (action == MotionEvent.ACTION_DOWN) {
            if (!hit(event.getX(), event.getY())) return false;
            // geometry runs after dragging is set, so grab is measured against the wider drag-time
            // thumb.
            dragging = true; geometry(); grab = event.getY() - thumb.top;
            owner.removeCallbacks(fade); host.dragging(true); owner.invalidate(); return true;
        }
        if (!dragging) return false;
        if (action == MotionEvent.ACTION_POINTER_DOWN || action == MotionEvent.ACTION_CANCEL ||
                action == MotionEvent.ACTION_UP) { finish(); return true; }
        if (action == MotionEvent.ACTION_MOVE && event.getPointerCount() == 1) {
            geometry();
            // Here the track is how far the thumb's top can travel, floored at 1 so the division
            // is never by zero. Example: y 500, grab 20, dp(8)=8 and a travel of 952 give a
            // fraction of (500−20−8)/952 ≈ 0.496.
            float track = Math.max(1, owner.getHeight() - dp(16) - thumb.height());
            fraction = Math.max(0, Math.min(1, (event.getY() - grab - dp(8)) / track));
            host.seek(fraction); owner.invalidate();
        }
        return true;
    }

    /**
     * Ends a drag only once, notifies the host, and restarts the idle timer so the thumb lingers
     * before fading.
     */
    void finish() { if (!dragging) return; dragging = false; host.dragging(false); show(); }

    /**
     * Full reset: ends any drag, stops the fade, zeroes shownAt and withdraws the gesture
     * exclusion.
     */
    void cancel() { finish(); owner.removeCallbacks(fade); shownAt = 0; edgeExclusion(false); }

    void draw(Canvas canvas) {
        if (!available || alpha() <= 0) { edgeExclusion(false); return; }
        geometry();
        edgeExclusion(true);
        paint.setColor(host.color(ReaderHost.ColorRole.ACCENT));
        paint.setAlpha(Math.round(alpha() * 255));
        canvas.drawRoundRect(thumb, dp(5), dp(5), paint);
        if (!dragging) return;
        String label = host.label();
        if (label == null || label.isEmpty()) return;
        paint.setTextSize(dp(16) * owner.getResources().getConfiguration().fontScale);
        // The bubble fits the text plus 28dp of padding with a 48dp minimum, but is capped to the
        // space left of the thumb minus 16dp.
        float width = Math.min(Math.max(dp(48), paint.measureText(label) + dp(28)), Math.max(dp(48), thumb.left - dp(16)));
        float height = Math.max(dp(48), paint.getFontSpacing() + dp(20));
        float left = Math.max(dp(4), thumb.left - dp(12) - width);
        // The bubble sits 12dp left of the thumb, vertically centred on it and kept at least 4dp
        // inside the view.
        float top = Math.max(dp(4), Math.min(owner.getHeight() - height - dp(4), thumb.centerY() - height / 2));
        bubble.set(left, top, left + width, top + height);
        paint.setColor(host.color(ReaderHost.ColorRole.SURFACE));
        canvas.drawRoundRect(bubble, dp(12), dp(12), paint);
        paint.setStyle(Paint.Style.STROKE); paint.setStrokeWidth(dp(1));
        paint.setColor(host.color(ReaderHost.ColorRole.BORDER));
        canvas.drawRoundRect(bubble, dp(12), dp(12), paint);
        paint.setStyle(Paint.Style.FILL); paint.setColor(host.color(ReaderHost.ColorRole.TEXT));
        paint.setTextAlign(Paint.Align.CENTER);
        // The clip keeps a long label inside the bubble when its width was capped.
        int save = canvas.save(); canvas.clipRect(bubble);
        // Shifting by half of ascent+descent centres the glyphs vertically in the bubble.
        canvas.drawText(label, bubble.centerX(), bubble.centerY() - (paint.ascent() + paint.descent()) / 2, paint);
        // The alignment is reset so the shared paint starts the next frame left-aligned.
        canvas.restoreToCount(save); paint.setTextAlign(Paint.Align.LEFT);
    }
}
