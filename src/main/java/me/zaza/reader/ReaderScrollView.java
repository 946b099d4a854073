/*
 * A ScrollView whose subclass supplies the paging hooks: a quick, mostly vertical upward swipe
 * that starts and ends while canAdvance() is true calls requestNext. dispatchTouchEvent records
 * the down state, tracks multitouch and the touching flag, and calls positionSettled after every
 * release or cancel.
 */
package me.zaza.reader;

import android.content.Context;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ScrollView;

abstract class ReaderScrollView extends ScrollView {

    private float downX, downY;
    private boolean endAtDown, multiplePointers, touching;

    ReaderScrollView(Context context) {
        super(context);
    }

    abstract void requestNext();

    abstract boolean canAdvance();

    abstract void positionSettled();

    boolean isInteracting() {
        return touching;
    }

    @Override
    public void scrollTo(int x, int y) {
        if (getChildCount() > 0) {
            View content = getChildAt(0);
            int width = Math.max(0, getWidth() - getPaddingLeft() - getPaddingRight());
            int height = Math.max(0, getHeight() - getPaddingTop() - getPaddingBottom());
            // Clamps into the content's scroll range, so callers may pass any offsets, including
            // negative ones.
            x = Math.max(0, Math.min(x, Math.max(0, content.getWidth() - width)));
            y = Math.max(0, Math.min(y, Math.max(0, content.getHeight() - height)));
        }
        super.scrollTo(x, y);
    }

    void stopReadingMotion() {
        touching = false;
        endAtDown = false;
        long now = SystemClock.uptimeMillis();
        // A synthetic cancel passed through the ScrollView's interception ends its drag handling
        // for the current gesture.
        MotionEvent cancel = MotionEvent.obtain(now, now, MotionEvent.ACTION_CANCEL, 0, 0, 0);
        try {
            super.onInterceptTouchEvent(cancel);
        } finally {
            cancel.recycle();
        }
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        int action = ev.getActionMasked();
        if (action == MotionEvent.ACTION_DOWN) {
            touching = true;
            downX = ev.getX();
            downY = ev.getY();
            // The swipe counts only if the view could already advance when the finger went down.
            endAtDown = canAdvance();
            multiplePointers = false;
        }
        if (ev.getPointerCount() > 1) multiplePointers = true;
        boolean result = super.dispatchTouchEvent(ev);
        if (action == MotionEvent.ACTION_UP) {
            touching = false;
            float touchSlop = getResources().getDisplayMetrics().density * 48f;
            float rise = downY - ev.getY();
            float drift = Math.abs(ev.getX() - downX);
            // The threshold is 48 dp, so at density 2 the rise must exceed 96 px, beat 1.5 times
            // the sideways drift, and finish within 600 ms.
            boolean completed = endAtDown && !multiplePointers && canAdvance()
                    && rise > touchSlop && rise > drift * 1.5f
                    && ev.getEventTime() - ev.getDownTime() < 600;
            endAtDown = false;
            if (completed) {
                stopReadingMotion();
                requestNext();
            }
        }
        if (action == MotionEvent.ACTION_CANCEL) {
            endAtDown = false;
            touching = false;
        }
        if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL)
            positionSettled();
        return result;
    }
}
