/*
 * An ImageView that draws its drawable through its own matrix. Users can pinch, double-tap and
 * drag to zoom up to five times the fitted size, and a horizontal swipe made while the image is
 * fitted runs the previous or next callback. Both gesture detectors change the shared transform
 * and zoom, and every change ends in constrain, which centres or clamps the image and applies the
 * matrix. When the bitmap or view size changes, center and place keep the same image point at the
 * view centre. The optional changed callback runs through signal when the image, description or
 * attachment changes.
 */
package me.zaza.reader;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.os.SystemClock;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;

final class HubArtworkZoom extends ImageView {
    final Runnable previous;
    final Runnable next;
    /**
     * Maps intrinsic drawable pixels to view pixels; the view only sees it when constrain calls
     * setImageMatrix.
     */
    final Matrix transform = new Matrix();
    final ScaleGestureDetector scale;
    final GestureDetector gestures;
    /**
     * Minimum horizontal travel in pixels for a page swipe, 35dp converted by activity.dp.
     */
    final int swipeDistance;

    /**
     * Multiplier over the fit-to-view scale, kept in [1, 5] by place and resize; 1 means the whole
     * image fits.
     */
    float zoom = 1;
    /**
     * Optional callback run by signal; while it is null nothing is notified.
     */
    Runnable changed;
    float downX;
    float downY;
    /**
     * Per-touch-sequence flags, all reset on ACTION_DOWN and read on ACTION_UP to decide whether
     * the sequence was a swipe.
     */
    boolean gestureActive;
    boolean startedFitted;
    boolean hadMultiplePointers;
    boolean cancelled;
    boolean turned;

    HubArtworkZoom(MainActivity activity, Runnable previous, Runnable next) {
        super(activity);
        this.previous = previous;
        this.next = next;
        swipeDistance = activity.dp(35);
        setScaleType(ScaleType.MATRIX);
        scale = new ScaleGestureDetector(activity,
                new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                // getScaleFactor is the ratio since the previous scale event, so multiplying it
                // into zoom accumulates the pinch; resize clamps the product, e.g. 4.8 × 1.1 =
                // 5.28 becomes 5.
                resize(zoom * detector.getScaleFactor(), detector.getFocusX(), detector.getFocusY());
                return true;
            }
        });
        gestures = new GestureDetector(activity, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent event) {
                // Returning true here lets GestureDetector go on to report scrolls and double taps
                // for this sequence.
                return true;
            }

            @Override
            public boolean onDoubleTap(MotionEvent event) {
                // Toggles: from any zoom above 1 it returns to fit, otherwise it zooms to 2.5
                // around the tapped point.
                resize(zoom > 1 ? 1 : 2.5f, event.getX(), event.getY());
                return true;
            }

            @Override
            public boolean onScroll(MotionEvent first, MotionEvent event, float x, float y) {
                // Panning is skipped while a pinch runs or while fitted, so a fitted image stays
                // still during a page swipe; x and y are the distances since the last scroll, so
                // translating by their negatives moves the image with the finger.
                if (!scale.isInProgress() && zoom > 1) {
                    transform.postTranslate(-x, -y);
                    constrain();
                }
                return true;
            }
        });
    }

    HubArtworkZoom(MainActivity activity) {
        this(activity, null, null);
    }

    void signal() {
        if (changed != null && isAttachedToWindow())
            changed.run();
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Posted so the callback runs after attachment completes; signal checks attachment again,
        // so a detach before the post runs means nothing fires.
        post(this::signal);
    }

    @Override
    protected void onDetachedFromWindow() {
        // Sends a synthetic ACTION_CANCEL so both detectors drop any half-finished pinch or
        // pending double tap, and marks the sequence cancelled so no swipe can fire from it.
        gestureActive = false;
        cancelled = true;
        long time = SystemClock.uptimeMillis();
        MotionEvent cancel = MotionEvent.obtain(time, time, MotionEvent.ACTION_CANCEL, 0, 0, 0);
        scale.onTouchEvent(cancel);
        gestures.onTouchEvent(cancel);
        cancel.recycle();
        super.onDetachedFromWindow();
    }

    @Override
    public void setImageDrawable(android.graphics.drawable.Drawable drawable) {
        super.setImageDrawable(drawable);
        signal();
    }

    @Override
    public void setContentDescription(CharSequence description) {
        super.setContentDescription(description);
        signal();
    }

    /**
     * Returns the image point under the centre of a width × height view, as fractions of the
     * intrinsic size, by inverting transform. Example: view 1000×800, transform scale 2 then
     * translate (-500, -400); the centre (500, 400) maps back to (500, 400) in a 1000×800 image,
     * giving (0.5, 0.5). Returns null without a drawable, with a zero size, or when the matrix
     * cannot be inverted.
     */
    float[] center(int width, int height) {
        android.graphics.drawable.Drawable image = getDrawable();
        if (image == null || width <= 0 || height <= 0 ||
                image.getIntrinsicWidth() <= 0 || image.getIntrinsicHeight() <= 0) {
            return null;
        }
        Matrix inverse = new Matrix();
        if (!transform.invert(inverse))
            return null;
        float[] focus = new float[] {width / 2f, height / 2f};
        inverse.mapPoints(focus);
        focus[0] /= image.getIntrinsicWidth();
        focus[1] /= image.getIntrinsicHeight();
        return focus;
    }

    @Override
    public void setImageBitmap(Bitmap bitmap) {
        // The focus and zoom are read before the bitmap is replaced, so the new bitmap is shown at
        // the same relative point and zoom; with no usable focus it is simply fitted.
        float[] focus = center(getWidth(), getHeight());
        float savedZoom = zoom;
        super.setImageBitmap(bitmap);
        if (focus == null)
            fit();
        else
            place(savedZoom, focus[0], focus[1]);
        signal();
    }

    @Override
    protected void onSizeChanged(int width, int height, int oldWidth, int oldHeight) {
        // The old dimensions are used because transform was still built for the old size.
        float[] focus = center(oldWidth, oldHeight);
        float savedZoom = zoom;
        super.onSizeChanged(width, height, oldWidth, oldHeight);
        if (focus == null)
            fit();
        else
            place(savedZoom, focus[0], focus[1]);
    }

    void fit() {
        place(1, .5f, .5f);
    }

    /**
     * Sets zoom to requested clamped to [1, 5], scales by the fit scale times zoom, and shifts the
     * image so the fractional focus point lands at the view centre. Example: view 1000×500, image
     * 2000×2000: base = min(0.5, 0.25) = 0.25, zoom 2 gives 0.5, and focus (0.5, 0.5) translates
     * by (0, -250). constrain then leaves the 1000-pixel-wide image centred and the
     * 1000-pixel-tall image overflowing evenly.
     */
    void place(float requested, float focusX, float focusY) {
        android.graphics.drawable.Drawable image = getDrawable();
        if (image == null || getWidth() == 0 || getHeight() == 0 ||
                image.getIntrinsicWidth() <= 0 || image.getIntrinsicHeight() <= 0) {
            // Before layout, zoom and the matrix are left untouched; onSizeChanged calls back here
            // once a size exists.
            return;
        }
        zoom = Math.max(1, Math.min(5, requested));
        float base = Math.min(getWidth() / (float) image.getIntrinsicWidth(),
                getHeight() / (float) image.getIntrinsicHeight());
        float actual = base * zoom;
        transform.setScale(actual, actual);
        transform.postTranslate(
                getWidth() / 2f - Math.max(0, Math.min(1, focusX)) *
                        image.getIntrinsicWidth() * actual,
                getHeight() / 2f - Math.max(0, Math.min(1, focusY)) *
                        image.getIntrinsicHeight() * actual);
        constrain();
    }

    void resize(float requested, float focusX, float focusY) {
        if (getDrawable() == null)
            return;
        float actual = Math.max(1, Math.min(5, requested));
        // Scales by the ratio of new to old zoom around the focus, so the point under the fingers
        // stays put; e.g. going from 2 to 2.5 post-scales by 1.25.
        transform.postScale(actual / zoom, actual / zoom, focusX, focusY);
        zoom = actual;
        constrain();
    }

    /**
     * Maps the image bounds through transform, then corrects each axis on its own. An axis smaller
     * than the view is centred; a larger one is shifted so no gap shows at an edge. Example: view
     * width 1000 with bounds left 100 and right 1600 gives x = -100, moving the left edge to 0.
     */
    void constrain() {
        android.graphics.drawable.Drawable image = getDrawable();
        if (image == null) {
            return;
        }
        RectF bounds = new RectF(0, 0, image.getIntrinsicWidth(), image.getIntrinsicHeight());
        transform.mapRect(bounds);
        float x = 0;
        float y = 0;
        if (bounds.width() <= getWidth())
            x = (getWidth() - bounds.width()) / 2 - bounds.left;
        else if (bounds.left > 0)
            x = -bounds.left;
        else if (bounds.right < getWidth())
            x = getWidth() - bounds.right;
        if (bounds.height() <= getHeight())
            y = (getHeight() - bounds.height()) / 2 - bounds.top;
        else if (bounds.top > 0)
            y = -bounds.top;
        else if (bounds.bottom < getHeight())
            y = getHeight() - bounds.bottom;
        transform.postTranslate(x, y);
        setImageMatrix(transform);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        int mask = event.getActionMasked();
        if (mask == MotionEvent.ACTION_DOWN) {
            gestureActive = true;
            // Records whether the sequence began fitted; a swipe also needs it to end fitted, so
            // pinching during the gesture cancels a turn.
            startedFitted = zoom <= 1.001f;
            hadMultiplePointers = false;
            cancelled = false;
            turned = false;
            downX = event.getX();
            downY = event.getY();
            if (getParent() != null) {
                // Keeps the parent from taking the touch stream mid-gesture; released on ACTION_UP
                // or ACTION_CANCEL.
                getParent().requestDisallowInterceptTouchEvent(true);
            }
        }
        // Any second finger marks the sequence, so a pinch that ends with one finger never counts
        // as a swipe.
        if (event.getPointerCount() > 1 || mask == MotionEvent.ACTION_POINTER_DOWN) {
            hadMultiplePointers = true;
        }
        if (mask == MotionEvent.ACTION_CANCEL) {
            cancelled = true;
        }
        // Both detectors see every event, scale first, so isInProgress is current when onScroll
        // checks it.
        scale.onTouchEvent(event);
        gestures.onTouchEvent(event);
        if (mask == MotionEvent.ACTION_UP) {
            float changeX = event.getX() - downX;
            float changeY = event.getY() - downY;
            // A turn needs one finger, no cancel, fitted at start and end, and horizontal travel
            // above swipeDistance and over 1.5 times the vertical. E.g. with swipeDistance 105, a
            // move of (-150, 60) passes (150 > 105, 150 > 90) and runs next; leftward travel means
            // next.
            if (gestureActive && !cancelled && !hadMultiplePointers && !turned &&
                    startedFitted && zoom <= 1.001f && Math.abs(changeX) > swipeDistance &&
                    Math.abs(changeX) > Math.abs(changeY) * 1.5f) {
                // turned ensures at most one page turn per touch sequence.
                turned = true;
                Runnable action = changeX < 0 ? next : previous;
                if (action != null)
                    action.run();
            }
        }
        if (mask == MotionEvent.ACTION_UP || mask == MotionEvent.ACTION_CANCEL) {
            gestureActive = false;
            if (getParent() != null) {
                getParent().requestDisallowInterceptTouchEvent(false);
            }
        }
        return true;
    }
}
