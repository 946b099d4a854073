/*
 * Shows a bitmap under a dimmed overlay with a circular or square window, and lets the user pan,
 * pinch-zoom and rotate it in 90-degree steps. cropped then renders the same framing into a
 * 512-by-512 bitmap. Both the screen and the export use matrix(), so the saved image matches what
 * the window showed. Pan offsets are kept in view pixels and rescaled to the export size. clamp
 * runs after every pan or zoom so the window never leaves the image.
 */
package me.zaza.reader;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;

final class HubCropView extends View {
    final Bitmap bitmap; final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    /**
     * shiftX and shiftY offset the image centre from the view centre in screen pixels, and lastX
     * and lastY hold the previous touch point for the drag.
     */
    final Matrix transform = new Matrix(); final ScaleGestureDetector pinch; float shiftX, shiftY, lastX, lastY;
    float zoom = 1f; int rotation; boolean dragging;
    boolean circle = true;

    HubCropView(Context context, Bitmap source) {
        super(context); bitmap = source; setMinimumHeight(HubTheme.dp(context, 280));
        pinch = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override public boolean onScale(ScaleGestureDetector detector) {
                // Zoom stays within 1 to 5. clamp follows because zooming out shrinks the allowed
                // pan range.
                zoom = Math.max(1f, Math.min(5f, zoom * detector.getScaleFactor()));
                clamp();
                invalidate();
                return true;
            }
        });
        setContentDescription(Localization.text(context,
                "Перетащите изображение и измените масштаб двумя пальцами"));
    }

    /**
     * Side of the crop window, for example 516 px in a 1000-by-600 view.
     */
    float side() { return Math.min(getWidth(), getHeight()) * 0.86f; }
    /**
     * Width and height swap at 90 and 270 degrees, so the bounds follow the rotated image.
     */
    int width() { return rotation % 180 == 0 ? bitmap.getWidth() : bitmap.getHeight(); }
    int height() { return rotation % 180 == 0 ? bitmap.getHeight() : bitmap.getWidth(); }
    /**
     * At zoom 1 the shorter rotated side exactly fills the window. A 2000-by-1000 bitmap with side
     * 516 gets scale 0.516 and a 1032-by-516 image.
     */
    float scale() { return side() / Math.min(width(), height()) * zoom; }

    /**
     * Limits the offset to plus or minus half the image extent minus half the window. In the
     * example above, shiftX stays within -258 to 258 and shiftY must be 0.
     */
    void clamp() {
        float half = side() / 2f;
        shiftX = Math.max(half - width() * scale() / 2f,
                Math.min(width() * scale() / 2f - half, shiftX));
        shiftY = Math.max(half - height() * scale() / 2f,
                Math.min(height() * scale() / 2f - half, shiftY));
    }

    /**
     * Pan and zoom reset because the old offsets refer to the axes before the swap.
     */
    void rotate() { rotation = (rotation + 90) % 360; shiftX = shiftY = 0; zoom = 1f; invalidate(); }

    /**
     * Moves the bitmap centre to the origin, rotates it, scales it so the shorter side fills side
     * times zoom, then moves it to x, y plus the offset scaled by side over side(). Exporting at
     * 512 from a 516 window gives a factor of about 0.992, and max(1, …) avoids dividing by zero
     * before layout.
     */
    void matrix(Matrix matrix, float x, float y, float side) {
        float scale = side / Math.min(width(), height()) * zoom;
        matrix.reset();
        matrix.postTranslate(-bitmap.getWidth() / 2f, -bitmap.getHeight() / 2f);
        matrix.postRotate(rotation);
        matrix.postScale(scale, scale);
        float factor = side / Math.max(1, side());
        matrix.postTranslate(x + shiftX * factor, y + shiftY * factor);
    }

    @Override protected void onDraw(Canvas canvas) {
        super.onDraw(canvas); canvas.drawColor(HubTheme.color(0xFF10171C)); matrix(transform,
                getWidth()/2f, getHeight()/2f, side()); canvas.drawBitmap(bitmap, transform, paint);
        // The even-odd rule makes the inner shape a hole, so the window stays clear and the rest
        // is dimmed.
        Path overlay = new Path(); overlay.setFillType(Path.FillType.EVEN_ODD); overlay.addRect(0,0,getWidth(),getHeight(), Path.Direction.CW);
        float side = side(), x = getWidth()/2f, y = getHeight()/2f;
        if (circle) overlay.addCircle(x, y, side / 2f, Path.Direction.CW);
        else overlay.addRect(x - side / 2f, y - side / 2f, x + side / 2f, y + side / 2f,
                Path.Direction.CW);
        // The paint is shared with the bitmap draw, so its style goes back to FILL after the
        // outline.
        paint.setColor(0xAA000000); canvas.drawPath(overlay, paint); paint.setColor(
                HubTheme.color(0xFF9CDECB)); paint.setStyle(Paint.Style.STROKE); paint.setStrokeWidth(3); if (circle)
            canvas.drawCircle(x, y, side / 2f, paint); else canvas.drawRect(x - side / 2f,
                            y - side / 2f, x + side / 2f, y + side / 2f, paint);
        paint.setStyle(Paint.Style.FILL);
    }

    @Override public boolean onTouchEvent(MotionEvent event) {
        pinch.onTouchEvent(event);
        // A press starts a drag and stops the parent from intercepting, so a scrolling container
        // can't take the pan.
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
            lastX = event.getX(); lastY = event.getY();
            dragging = true;
            getParent().requestDisallowInterceptTouchEvent(true);
            return true;
        }
        // Lifting a finger moves the drag reference to a finger that stays down.
        if (event.getActionMasked() == MotionEvent.ACTION_POINTER_UP) {
            int index = event.getActionIndex() == 0 ? 1 : 0;
            lastX = event.getX(index); lastY = event.getY(index);
            return true;
        }
        // A move pans only with one finger and while no pinch is running.
        if (event.getActionMasked() == MotionEvent.ACTION_MOVE && dragging &&
                !pinch.isInProgress() && event.getPointerCount() == 1) {
            shiftX += event.getX() - lastX; shiftY += event.getY() - lastY;
            lastX = event.getX(); lastY = event.getY();
            clamp();
            invalidate();
            return true;
        }
        // Releasing or cancelling returns interception to the parent, and a release also performs
        // a click for accessibility.
        if (event.getActionMasked() == MotionEvent.ACTION_UP ||
                event.getActionMasked() == MotionEvent.ACTION_CANCEL) {
            dragging = false;
            getParent().requestDisallowInterceptTouchEvent(false);
            if (event.getActionMasked() == MotionEvent.ACTION_UP) performClick();
        }
        return true;
    }

    @Override public boolean performClick() {
        super.performClick();
        return true;
    }

    /**
     * The output is always square. The circle setting only changes the overlay, and any area
     * outside the image stays transparent.
     */
    Bitmap cropped() {
        Bitmap result = Bitmap.createBitmap(512, 512, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(result);
        Matrix matrix = new Matrix(); matrix(matrix, 256, 256, 512); canvas.drawBitmap(bitmap, matrix, paint);
        return result;
    }
}
