/*
 * A ScrollView that hides the platform scrollbars and draws its own ScrollIndicator over the
 * content, which the user can drag to seek. metrics() recomputes the position fraction, thumb
 * proportion and visibility on layout, on scroll and on every draw. A touch sequence whose DOWN
 * lands on the indicator is intercepted and routed to the indicator until UP or CANCEL, and the
 * ScrollView's own drag handling is cancelled when dragging begins.
 */
package me.zaza.reader;

import android.content.Context;
import android.graphics.Canvas;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ScrollView;

/** Scroll view with a draggable scroll indicator drawn over its content. */
final class HubScrollView extends ScrollView {
    /**
     * True from a DOWN that hits the indicator until that sequence ends with UP or CANCEL or the
     * view detaches.
     */
    boolean barSequence;
    final ScrollIndicator indicator = new ScrollIndicator(this, new ScrollIndicator.Host() {
        @Override public int color(ReaderHost.ColorRole role) { return HubReaderHost.INSTANCE.color(role); }
        // Rounds the fraction to a percentage, so 0.456 shows "46%".
        @Override public String label() { return Math.round(indicator.fraction * 100) + "%"; }
        // Maps the fraction onto the scroll range: with a range of 2000, 0.25 scrolls to y 500.
        @Override public void seek(float fraction) { scrollTo(0, Math.round(range() * fraction)); }
        @Override public void dragging(boolean active) {
            if (active) {
                // Stops any running fling, then feeds the superclass a synthetic ACTION_CANCEL so
                // its own drag tracking resets and the content does not scroll with the finger.
                fling(0);
                long now = SystemClock.uptimeMillis();
                MotionEvent cancel = MotionEvent.obtain(now, now, MotionEvent.ACTION_CANCEL, 0, 0, 0);
                try { HubScrollView.super.onInterceptTouchEvent(cancel); } finally { cancel.recycle(); }
            }
        }
    }, true);

    HubScrollView(Context context) {
        super(context);
        setVerticalScrollBarEnabled(false); setHorizontalScrollBarEnabled(false);
        setFillViewport(true); setTag("hub:screen-scroll");
    }

    /**
     * Range is the first child's height plus its vertical margins minus the padded viewport
     * height, floored at 0. A 3000 px child in a 1000 px viewport without padding or margins gives
     * 2000.
     */
    int range() {
        if (getChildCount() == 0) return 0;
        View child = getChildAt(0);
        ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) child.getLayoutParams();
        return Math.max(0, child.getHeight() + params.topMargin + params.bottomMargin
                - (getHeight() - getPaddingTop() - getPaddingBottom()));
    }

    void metrics() {
        int range = range();
        // Track is floored at 1 to avoid a zero-size thumb ratio. A 1000 px track with a 2000 px
        // range gives a thumb of 1000/3000, one third.
        int track = Math.max(1, getHeight() - getPaddingTop() - getPaddingBottom());
        // While dragging, the indicator keeps its own fraction so the thumb does not jump back to
        // the scroll position. It is shown only when there is range and the "scrollbar.other"
        // preference, default true, allows it.
        indicator.metrics(indicator.dragging ? indicator.fraction : range == 0 ? 0 : (float) getScrollY() / range,
                (float) track / (track + range), range > 0 && AppSettings.prefs(getContext()).getBoolean("scrollbar.other", true));
    }

    @Override protected void onLayout(boolean changed, int l, int t, int r, int b) { super.onLayout(changed, l, t, r, b); metrics(); }
    /**
     * The null check covers calls before the field initializer runs, since fields are assigned
     * only after the ScrollView constructor returns.
     */
    @Override protected void onScrollChanged(int l, int t, int oldL, int oldT) { super.onScrollChanged(l, t, oldL, oldT); if (indicator != null) metrics(); }

    @Override protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas); metrics();
        // The canvas is shifted by the scroll offset so the indicator stays fixed in the viewport
        // instead of moving with the content.
        int save = canvas.save(); canvas.translate(getScrollX(), getScrollY()); indicator.draw(canvas); canvas.restoreToCount(save);
    }

    @Override public boolean onInterceptTouchEvent(MotionEvent event) {
        // The hit test runs only on DOWN; every later event of the sequence reuses that decision.
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN) barSequence = indicator.hit(event.getX(), event.getY());
        return barSequence || super.onInterceptTouchEvent(event);
    }

    @Override public boolean onTouchEvent(MotionEvent event) {
        if (!barSequence) return super.onTouchEvent(event);
        indicator.touch(event);
        // The flag is cleared only after the indicator has seen the UP or CANCEL, so it can finish
        // its drag.
        if (event.getActionMasked() == MotionEvent.ACTION_UP || event.getActionMasked() == MotionEvent.ACTION_CANCEL) barSequence = false;
        return true;
    }

    /**
     * Cancels any drag in progress and clears the flag so a reattached view does not resume a
     * stale sequence.
     */
    @Override protected void onDetachedFromWindow() { indicator.cancel(); barSequence = false; super.onDetachedFromWindow(); }
}
