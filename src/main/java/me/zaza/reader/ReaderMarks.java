/*
 * Keeps per-chapter reading bookmarks in LocalState under "reader-mark:<chapter id>", each holding
 * a ReaderState snapshot and a creation time. toggle adds or removes a mark at the surface's
 * current position. show opens the navigation sheet over the same stored list, and thumb supplies
 * small page previews for it.
 */
package me.zaza.reader;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.File;
import java.io.InputStream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class ReaderMarks {
    static final String PREFIX = "reader-mark:";

    static String key(JSONObject chapter) {
        return PREFIX + chapter.optString("id");
    }

    static JSONArray list(MainActivity activity, JSONObject chapter) {
        JSONArray marks = new LocalState(activity).get(key(chapter)).optJSONArray("marks");
        // A chapter with no stored entry yields an empty array, so callers never see null.
        return marks == null ? new JSONArray() : marks;
    }

    /**
     * A mark counts only when its state names this chapter's id and content kind and its position
     * is non-negative. The position must also be below the total, unless the total is zero or less
     * and treated as unknown.
     */
    static boolean valid(JSONObject chapter, JSONObject mark) {
        ReaderState state = ReaderState.fromJson(mark.optJSONObject("state"));
        return chapter.optString("id").equals(state.progress.contentId)
                && state.progress.kind == ContentKind.parse(chapter.optString("contentKind"))
                && state.progress.position >= 0
                && (state.progress.total <= 0 || state.progress.position < state.progress.total);
    }

    static int current(MainActivity activity) {
        return activity.readerSurface == null
                ? 0 : (int) activity.readerSurface.snapshot().progress.position;
    }

    /**
     * Refuses while the surface is missing, not ready or restoring, since the snapshot might
     * belong to another chapter or a stale position.
     */
    static void toggle(MainActivity activity) {
        JSONObject chapter = activity.activeChapter;
        if (chapter == null || activity.readerSurface == null
                || !activity.readerSurface.isReady()
                || activity.readerSurface.isRestoring() || activity.restoring) return;
        ReaderState state = activity.readerSurface.snapshot();
        if (!chapter.optString("id").equals(state.progress.contentId)) {
            activity.toast("Позиция ещё не готова");
            return;
        }
        // Rebuilds the list and drops invalid marks along the way. Every mark at the current
        // position is removed, so duplicates vanish in one toggle.
        JSONArray all = list(activity, chapter), kept = new JSONArray();
        boolean removed = false;
        for (int index = 0; index < all.length(); index++) {
            JSONObject mark = all.optJSONObject(index);
            if (mark == null || !valid(chapter, mark)) continue;
            if (mark.optJSONObject("state").optJSONObject("progress").optLong("position")
                    == state.progress.position) {
                removed = true;
            } else kept.put(mark);
        }
        if (!removed) {
            // The 100-mark cap applies only to adding; removal always goes through.
            if (kept.length() >= 100) {
                activity.toast("Достигнут предел в 100 закладок");
                return;
            }
            try {
                kept.put(new JSONObject().put("state", state.toJson())
                        .put("created", System.currentTimeMillis()));
            } catch (Exception unavailable) {
                activity.toast("Не удалось сохранить закладку");
                return;
            }
        }
        try {
            // The chapter url is stored next to the marks each time the entry is rewritten.
            new LocalState(activity).put(key(chapter), new JSONObject()
                    .put("url", chapter.optString("url")).put("marks", kept));
            activity.toast(removed ? "Закладка удалена" : "Закладка добавлена");
        } catch (Exception unavailable) {
            activity.toast("Не удалось сохранить закладку");
        }
    }

    static void show(MainActivity activity) {
        if (activity.activeChapter == null || activity.readerSurface == null) return;
        // Marks and thumbnails use the chapter captured here, while chapter() reads the activity's
        // live field.
        JSONObject chapter = activity.activeChapter;
        new ReaderNavigationSheet(new ReaderNavigationSheet.Host() {
            @Override public Activity activity() { return activity; }
            @Override public ReaderHost readerHost() { return HubReaderHost.INSTANCE; }
            @Override public ReaderSettingsSheet.Ui ui() { return new HubReaderScreenHost(activity); }
            @Override public JSONObject chapter() { return activity.activeChapter; }
            @Override public ReaderSurface surface() { return activity.readerSurface; }
            @Override public JSONArray marks() { return ReaderMarks.list(activity, chapter); }
            @Override public void marks(JSONArray marks) {
                try {
                    new LocalState(activity).put(ReaderMarks.key(chapter),
                            new JSONObject().put("url", chapter.optString("url"))
                                    .put("marks", marks));
                } catch (JSONException unavailable) {
                    // The host interface cannot throw checked exceptions, so the JSON failure is
                    // wrapped.
                    throw new IllegalStateException(unavailable);
                }
            }
            @Override public Bitmap thumbnail(int index) {
                return ReaderMarks.thumb(activity, chapter, index);
            }
            @Override public void jump(ReaderState state) { activity.jumpReaderPosition(state); }
            @Override public void toast(String message) { activity.toast(message); }
            @Override public Dialog dialog() { return activity.quickReaderDialog; }
            @Override public void dialog(Dialog menu) { activity.quickReaderDialog = menu; }
        }).show();
    }

    static Bitmap thumb(MainActivity activity, JSONObject chapter, int index) {
        try {
            File folder = new ChapterStore(activity).folder(chapter.optString("id"));
            BitmapFactory.Options bounds = new BitmapFactory.Options();
            bounds.inJustDecodeBounds = true;
            // The page stream is opened twice because the bounds pass consumes it.
            try (InputStream input = ChapterStorage.page(activity, chapter, folder, index)) {
                BitmapFactory.decodeStream(input, null, bounds);
            }
            if (bounds.outWidth < 1 || bounds.outHeight < 1) return null;
            bounds.inJustDecodeBounds = false;
            bounds.inPreferredConfig = Bitmap.Config.RGB_565;
            bounds.inSampleSize = 1;
            // Doubles the sample size until the image fits 160x200. For a 1200x1800 page, 8 gives
            // 150x225, still too tall, so it ends at 16 (75x112).
            while (bounds.outWidth / bounds.inSampleSize > 160
                    || bounds.outHeight / bounds.inSampleSize > 200) bounds.inSampleSize *= 2;
            try (InputStream input = ChapterStorage.page(activity, chapter, folder, index)) {
                Bitmap image = BitmapFactory.decodeStream(input, null, bounds);
                // Decodes larger than 2 MiB are discarded. Any error, including running out of
                // memory, yields null instead of a thumbnail.
                if (image != null && image.getByteCount() > 2 << 20) { image.recycle(); return null; }
                return image;
            }
        } catch (Exception | OutOfMemoryError unavailable) {
            return null;
        }
    }

    static boolean marked(MainActivity activity, JSONObject chapter, int index) {
        JSONArray marks = list(activity, chapter);
        for (int position = 0; position < marks.length(); position++) {
            JSONObject mark = marks.optJSONObject(position);
            if (mark != null && valid(chapter, mark)
                    && ReaderState.fromJson(mark.optJSONObject("state")).progress.position == index) {
                return true;
            }
        }
        return false;
    }

    private ReaderMarks() { }
}
