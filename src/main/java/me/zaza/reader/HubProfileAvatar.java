/*
 * Draws a round profile avatar: a filled disc, then either the loaded picture scaled to cover the
 * disc or the upper-cased first letter of the name, then an optional ring frame. reload() reads
 * the frame, the name and the avatar descriptor from HubAppearanceStore, and load() decodes the
 * picture on HubAppearanceAssets.EXEC and hands it back to the UI thread with post(). A request
 * counter ties each result to the newest load, so an older, slower decode cannot replace a newer
 * picture.
 */
package me.zaza.reader;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Shader;
import android.view.View;

import java.io.File;
import java.util.Locale;

import org.json.JSONObject;

final class HubProfileAvatar extends View {
    Bitmap bitmap;
    /**
     * Incremented by every load(); a decoded bitmap is applied only while this still equals the
     * token that load captured.
     */
    int request;
    final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    String frame = "none", name = "";

    HubProfileAvatar(Context context) {
        super(context);
        setLayerType(LAYER_TYPE_SOFTWARE, null);
        setContentDescription(Localization.text(context, "Аватар профиля"));
        reload();
    }

    void reload() {
        HubAppearanceStore store = new HubAppearanceStore(getContext());
        JSONObject appearance = store.profile();
        frame = appearance.optString("frame", "none");
        name = store.name();
        load(store, appearance.optJSONObject("avatar"));
    }

    void load(HubAppearanceStore store, JSONObject avatar) {
        // Example: loads with tokens 1 and 2 start one after the other; if load 1 finishes last,
        // its token 1 differs from request 2 and its bitmap is dropped.
        int token = ++request;
        // Cleared at once so the plain disc or the initial shows during decoding instead of the
        // previous picture.
        bitmap = null;
        invalidate();
        HubAppearanceAssets.EXEC.execute(() -> {
            Bitmap loaded = null;
            try {
                File file = store.asset(avatar);
                // A stored file is used first and decoded at 256; otherwise a preset named by the
                // descriptor's "preset" field is used, or "fox" when there is no descriptor, at
                // 256 when the view is wider than 128 px and 128 otherwise. Any exception leaves
                // loaded null, so the initial is drawn.
                loaded = file != null ? HubAppearanceAssets.image(file, 256)
                    : HubAppearanceAssets.preset(getContext(),
                        avatar != null ? avatar.optString("preset", "fox") : "fox",
                        getWidth() > 128 ? 256 : 128);
            } catch (Exception ignored) {
            }
            Bitmap result = loaded;
            post(() -> {
                // Runs on the UI thread, where request is also written, so the comparison sees the
                // latest load.
                if (token != request) return;
                bitmap = result;
                invalidate();
            });
        });
    }

    @Override protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Side of the largest square inside the padding; the disc and all sizes below derive from
        // it.
        float size = Math.min(getWidth() - getPaddingLeft() - getPaddingRight(),
            getHeight() - getPaddingTop() - getPaddingBottom());
        // A framed avatar shrinks by 3 px so the ring stroke stays inside the view; e.g. size 96
        // with a frame gives radius 45.
        float radius = Math.max(0f, size / 2f - (frame.equals("none") ? 0f : 3f));
        float cx = getPaddingLeft() + (getWidth() - getPaddingLeft() - getPaddingRight()) / 2f;
        float cy = getPaddingTop() + (getHeight() - getPaddingTop() - getPaddingBottom()) / 2f;
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(HubTheme.color(0xff243e3a));
        canvas.drawCircle(cx, cy, radius, paint);
        if (bitmap != null) {
            BitmapShader shader = new BitmapShader(bitmap,
                Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
            Matrix matrix = new Matrix();
            // The shorter bitmap side is stretched to the diameter so the picture covers the whole
            // disc; e.g. a 256x200 bitmap at radius 48 gets scale 0.48, becomes 122.88x96 and is
            // centred, with the overflow cut off by the circle.
            float scale = radius * 2f / Math.min(bitmap.getWidth(), bitmap.getHeight());
            matrix.setScale(scale, scale);
            matrix.postTranslate(cx - bitmap.getWidth() * scale / 2f,
                cy - bitmap.getHeight() * scale / 2f);
            shader.setLocalMatrix(matrix);
            paint.setShader(shader);
            canvas.drawCircle(cx, cy, radius, paint);
            // Cleared because the paint is shared, and the ring would otherwise be stroked with
            // the picture.
            paint.setShader(null);
        } else if (!name.isEmpty()) {
            paint.setColor(HubTheme.color(0xff9cdecb));
            paint.setTextSize(size * .38f);
            paint.setTextAlign(Paint.Align.CENTER);
            // Shifting by half of ascent plus descent centres the glyph box on cy rather than
            // placing the baseline there.
            canvas.drawText(name.substring(0, 1).toUpperCase(Locale.ROOT), cx, cy
                - (paint.ascent() + paint.descent()) / 2f, paint);
        }
        if (!frame.equals("none")) {
            paint.setColor(frame.equals("gold") ? 0xffffc86c : HubTheme.color(0xff9cdecb));
            paint.setStyle(Paint.Style.STROKE);
            // Stroke width grows with size but is at least 2 px; the same value sets the radius of
            // the star dots.
            paint.setStrokeWidth(Math.max(2f, size * .035f));
            canvas.drawCircle(cx, cy, radius, paint);
            if (frame.equals("stars")) {
                paint.setStyle(Paint.Style.FILL);
                for (int i = 0; i < 6; i++) {
                    // Six dots 60 degrees apart, starting at the right-hand point of the ring.
                    double angle = i * Math.PI / 3;
                    canvas.drawCircle(cx + (float) Math.cos(angle) * radius,
                        cy + (float) Math.sin(angle) * radius, Math.max(2f, size * .035f), paint);
                }
            }
            paint.setStyle(Paint.Style.FILL);
        }
    }
}
