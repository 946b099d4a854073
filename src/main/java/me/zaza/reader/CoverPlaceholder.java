/*
 * Fills its whole bounds with one solid colour and draws a fixed-size icon centred on top, with
 * both layers faded by the same stored alpha value.
 */
package me.zaza.reader;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

final class CoverPlaceholder extends Drawable {
    final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    final HubTheme.Icon icon;
    final int size;
    int alpha = 255;
    /**
     * The icon is built from the application context rather than from the caller's context.
     */
    CoverPlaceholder(Context context) {
        context = context.getApplicationContext();
        size = HubTheme.dp(context, 21);
        icon = new HubTheme.Icon(context, "cover", 0xFFA2B2BC);
    }
    @Override public void draw(Canvas canvas) {
        Rect bounds = getBounds();
        paint.setColor(HubTheme.color(0xFF243E3A));
        // Alpha is applied after the colour because Paint.setColor also replaces the paint's alpha
        // with the colour's own.
        paint.setAlpha(alpha);
        canvas.drawRect(bounds, paint);
        // Integer centring: with 100 px bounds and a 63 px icon, the left offset is (100 - 63) / 2
        // = 18. If the bounds are smaller than the icon, the offset goes negative and the icon
        // spills out equally on both sides.
        int left = bounds.left + (bounds.width() - size) / 2, top = bounds.top + (bounds.height() - size) / 2;
        icon.setBounds(left, top, left + size, top + size);
        icon.setAlpha(alpha);
        icon.draw(canvas);
    }
    /**
     * The value is only stored here. The next draw applies it to both the background paint and the
     * icon.
     */
    @Override public void setAlpha(int alpha) { this.alpha = alpha; invalidateSelf(); }
    @Override public void setColorFilter(ColorFilter filter) { paint.setColorFilter(filter); icon.setColorFilter(filter); invalidateSelf(); }
    @Override public int getOpacity() { return PixelFormat.TRANSLUCENT; }
}
