/*
 * Holds a reader's progress together with renderer-specific visual JSON, writes them as one object
 * and rebuilds it from both the nested layout and the flat layout. Null parts are replaced with
 * defaults.
 */
package me.zaza.reader;

import org.json.JSONObject;

public final class ReaderState {
    public final ContentProgress progress;
    public final JSONObject visual;

    public ReaderState(ContentProgress progress, JSONObject visual) {
        // The visual object is deep-copied through its string form, so the caller's later edits do
        // not reach this state.
        this.progress = progress == null ? ContentProgress.fromJson(null) : progress;
        try {
            this.visual = visual == null ? new JSONObject() : new JSONObject(visual.toString());
        } catch (Exception e) {
            throw new IllegalArgumentException("Некорректное состояние renderer");
        }
    }

    public JSONObject toJson() {
        try {
            return new JSONObject().put("progress", progress.toJson()).put("visual", visual);
        } catch (Exception e) {
            throw new IllegalStateException("Не удалось сохранить состояние чтения", e);
        }
    }

    /**
     * A null or empty id never matches, even when the saved progress has the same empty id.
     */
    public boolean belongsTo(String contentId, ContentKind kind) {
        return contentId != null && !contentId.isEmpty() &&
                contentId.equals(progress.contentId) && kind == progress.kind;
    }

    public static ReaderState fromJson(JSONObject value) {
        if (value == null) return new ReaderState(ContentProgress.fromJson(null), null);
        JSONObject progress = value.optJSONObject("progress");
        // Older saves kept the progress fields at the top level
        if (progress == null && (value.has("position") || value.has("page"))) {
            // The whole object then becomes the progress source, while visual is still read from
            // its own key.
            progress = value;
        }
        return new ReaderState(ContentProgress.fromJson(progress), value.optJSONObject("visual"));
    }
}
