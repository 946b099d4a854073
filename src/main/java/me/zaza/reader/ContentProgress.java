/*
 * Holds one reading or playback position per content item, in a unit that depends on its kind, and
 * converts it to a completion fraction and to JSON and back. The factory methods fix kind and unit
 * for each format and stamp the current time. fromJson also accepts records keyed by page, total,
 * id and readAt.
 */
package me.zaza.reader;

import org.json.JSONObject;

/** Модель прогресса. Она не содержит интерфейсных полей. */
public final class ContentProgress {
    public enum Unit { TEXT_OFFSET, IMAGE_PAGE, MEDIA_TIME_MS, BLOCK }

    public final String contentId;
    public final ContentKind kind;
    public final Unit unit;
    public final long position;
    public final long total;
    public final boolean complete;
    public final long updatedAt;

    public ContentProgress(String contentId, ContentKind kind, Unit unit,
                           long position, long total, boolean complete, long updatedAt) {
        // Nulls and negatives are normalized here, so every path, fromJson included, yields an
        // empty id, UNKNOWN kind or BLOCK unit instead of null, and positions of at least zero.
        this.contentId = contentId == null ? "" : contentId;
        this.kind = kind == null ? ContentKind.UNKNOWN : kind;
        this.unit = unit == null ? Unit.BLOCK : unit;
        this.position = Math.max(0L, position);
        this.total = Math.max(0L, total);
        this.complete = complete;
        // A zero or negative timestamp is treated as unknown and replaced by the current time.
        this.updatedAt = updatedAt <= 0L ? System.currentTimeMillis() : updatedAt;
    }

    public static ContentProgress text(String id, long offset, long length, boolean complete) {
        return new ContentProgress(id, ContentKind.TEXT, Unit.TEXT_OFFSET,
                offset, length, complete, System.currentTimeMillis());
    }

    public static ContentProgress image(String id, long page, long total, boolean complete) {
        return new ContentProgress(id, ContentKind.IMAGE, Unit.IMAGE_PAGE,
                page, total, complete, System.currentTimeMillis());
    }

    public static ContentProgress audio(String id, long milliseconds, long duration, boolean complete) {
        return new ContentProgress(id, ContentKind.AUDIO, Unit.MEDIA_TIME_MS,
                milliseconds, duration, complete, System.currentTimeMillis());
    }

    public static ContentProgress video(String id, long milliseconds, long duration, boolean complete) {
        return new ContentProgress(id, ContentKind.VIDEO, Unit.MEDIA_TIME_MS,
                milliseconds, duration, complete, System.currentTimeMillis());
    }

    public static ContentProgress mixed(String id, long completedUnits, long totalUnits, boolean complete) {
        return new ContentProgress(id, ContentKind.MIXED, Unit.BLOCK,
                completedUnits, totalUnits, complete, System.currentTimeMillis());
    }

    public double fraction() {
        // Without a total, only the complete flag decides the result.
        if (total <= 0L) return complete ? 1.0 : 0.0;
        // Image pages are zero-based, so the current page counts as read: page 4 of 10 gives (4 +
        // 1) / 10 = 0.5, while text offset 250 of 1000 gives 0.25. Clamping makes a position past
        // the total give 1.0.
        double normalized = unit == Unit.IMAGE_PAGE ? position + 1.0 : position;
        return Math.max(0.0, Math.min(1.0, normalized / total));
    }

    public JSONObject toJson() {
        try {
            return new JSONObject()
                    .put("contentId", contentId)
                    .put("contentKind", kind.name())
                    .put("positionUnit", unit.name())
                    .put("position", position)
                    .put("positionTotal", total)
                    .put("complete", complete)
                    .put("updatedAt", updatedAt);
        } catch (Exception error) {
            throw new IllegalStateException(
                    "Не удалось сериализовать прогресс", error);
        }
    }

    public static ContentProgress fromJson(JSONObject source) {
        if (source == null)
            return new ContentProgress("", ContentKind.UNKNOWN, Unit.BLOCK, 0L, 0L,
                    false, System.currentTimeMillis());
        ContentKind kind = enumKind(source.optString("contentKind"));
        Unit unit = enumUnit(source.optString("positionUnit"));
        // position falls back to page and total to total when the newer keys are absent; keys
        // missing entirely read as 0.
        long position = source.has("position") ? source.optLong("position")
                : source.optLong("page");
        long total = source.optLong(source.has("positionTotal") ? "positionTotal" : "total");
        // A record with a page key becomes an image position when its kind did not resolve, and
        // gets the IMAGE_PAGE unit when it names no unit.
        if (kind == ContentKind.UNKNOWN && source.has("page")) kind = ContentKind.IMAGE;
        if (!source.has("positionUnit") && source.has("page")) unit = Unit.IMAGE_PAGE;
        // contentId falls back to id, and updatedAt to readAt and then to the current time.
        return new ContentProgress(source.optString("contentId", source.optString("id")),
                kind, unit, position, total, source.optBoolean("complete"),
                source.optLong("updatedAt", source.optLong("readAt", System.currentTimeMillis())));
    }

    private static ContentKind enumKind(String value) {
        // Exact enum names are tried first; any other spelling goes through ContentKind.parse.
        try { return ContentKind.valueOf(value); } catch (Exception ignored) {}
        return ContentKind.parse(value);
    }

    private static Unit enumUnit(String value) {
        // An empty or unknown unit name becomes BLOCK instead of failing the whole record.
        try { return Unit.valueOf(value); } catch (Exception ignored) {
            return Unit.BLOCK;
        }
    }
}
