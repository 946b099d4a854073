/*
 * Draws the user's wallpaper behind a screen, scaled to cover the view, shifted by a focus point,
 * optionally blurred and dimmed by a dark overlay. screen sets the current screen name and reload
 * reads appearance options from HubAppearanceStore. The view is hidden on the reader screen or
 * when the wallpaper target does not match. Bitmaps are decoded on HubAppearanceAssets.EXEC and
 * applied on the UI thread via post. The request counter discards results that a later reload has
 * made stale.
 */
package me.zaza.reader;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RenderEffect;
import android.graphics.Shader;
import android.view.View;

import java.io.File;

import org.json.JSONObject;

final class HubAppearanceBackdrop extends View {
    final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    Bitmap bitmap;
    JSONObject options = new JSONObject();
    String owner = "", screen = "other", signature = "";
    /**
     * Captured when a decode starts; a result is applied only if no later reload has bumped it
     * since.
     */
    int request;

    HubAppearanceBackdrop(Context context) {
        super(context);
        setTag("hub:wallpaper");
        setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);
    }
    void screen(String next) {
        screen = next;
        reload();
    }
    void reload() {
        HubAppearanceStore store = new HubAppearanceStore(getContext());
        options = store.appearance();
        String target = options.optString("wallpaperTarget", "library");
        // Example: target "library" shows only on the library screen, and "all" shows on every
        // screen except reader.
        boolean visible = !screen.equals("reader")
                && (target.equals("all") || target.equals(screen));
        File file = store.asset(options.optJSONObject("wallpaper"));
        if (!visible || file == null) {
            // Bumping request makes any pending decode stale, so a late result cannot reappear on
            // a hidden view.
            request++;
            bitmap = null;
            signature = "";
            setVisibility(GONE);
            return;
        }
        setVisibility(VISIBLE);
        String value = store.owner + ":" + file.getName();
        int blur = options.optInt("wallpaperBlur", 0);
        // Applied on every reload, even when the image is unchanged, so a blur change needs no new
        // decode.
        setRenderEffect(blur > 0
                ? RenderEffect.createBlurEffect(blur, blur, Shader.TileMode.CLAMP)
                : null);
        // Signature is owner plus file name; the same image only redraws, which picks up dim or
        // focus changes.
        if (value.equals(signature)) { invalidate(); return; }
        signature = value;
        owner = store.owner;
        // Clears the old image so it is not drawn while the new one loads.
        bitmap = null;
        int current = ++request;
        HubAppearanceAssets.EXEC.execute(() -> {
            Bitmap loaded = null;
            // A decode error leaves loaded null, so nothing is drawn until another reload.
            try { loaded = HubAppearanceAssets.image(file, 1440); }
            catch (Exception ignored) {}
            Bitmap decoded = loaded;
            // Drop results from stale requests or a different owner
            post(() -> {
                if (current != request || !store.owner.equals(
                        HubAppearanceStore.owner(getContext()))) return;
                bitmap = decoded;
                if (decoded == null) signature = "";
                invalidate();
            });
        });
    }
    @Override protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (bitmap == null) return;
        // The larger scale makes the image cover the whole view. Example: view 1000x2000, bitmap
        // 1440x1440: scale = max(0.694, 1.389) = 1.389, image width 2000, and x = (1000-2000)*0.5
        // = -500.
        float scaleX = getWidth() / (float) bitmap.getWidth();
        float scaleY = getHeight() / (float) bitmap.getHeight();
        float scale = Math.max(scaleX, scaleY);
        // Focus is a percentage clamped to 0..1; 0 keeps the left or top edge visible, 100 the
        // right or bottom edge.
        float xFocus = Math.max(0f, Math.min(1f, options.optInt("wallpaperX", 50) / 100f));
        float yFocus = Math.max(0f, Math.min(1f, options.optInt("wallpaperY", 50) / 100f));
        float x = (getWidth() - bitmap.getWidth() * scale) * xFocus;
        float y = (getHeight() - bitmap.getHeight() * scale) * yFocus;
        Matrix matrix = new Matrix();
        matrix.setScale(scale, scale);
        matrix.postTranslate(x, y);
        paint.setAlpha(255);
        canvas.drawBitmap(bitmap, matrix, paint);
        // Dim is capped at 90 percent so the image never fully disappears; the default 65 gives
        // alpha 65*255/100 = 165.
        int dim = Math.max(0, Math.min(90, options.optInt("wallpaperDim", 65)));
        paint.setColor(HubTheme.color(0xff10171c));
        paint.setAlpha(dim * 255 / 100);
        canvas.drawRect(0, 0, getWidth(), getHeight(), paint);
        paint.setAlpha(255);
    }
}
