/*
 * Stores reading history in LocalState. Opening a work updates its "work:" record. Recording
 * chapter progress updates the chapter's "history:" record and reports the first completion to
 * HubTrackerReading. When ReaderStateWrites.main() is true, both entry points resubmit themselves
 * through ReaderStateWrites.submitForSource, keyed by the url, and return, so the write happens in
 * a later call. Each read-modify-write runs under LocalState.LOCK.
 */
package me.zaza.reader;

import android.content.Context;

import org.json.JSONException;
import org.json.JSONObject;

final class ReadingHistory {
    static void opened(Context context, String url, String title, long now) {
        // Empty urls are ignored and nothing is written.
        if (url.isEmpty()) return;
        Context app = context.getApplicationContext();
        if (ReaderStateWrites.main()) {
            ReaderStateWrites.submitForSource(app, url, () -> opened(app, url, title, now));
            return;
        }
        var state = new LocalState(app);
        synchronized (LocalState.LOCK) {
            try {
                var work = state.get("work:" + url);
                work.put("url", url).put("readAt", now);
                // A title already stored is kept; the given title only fills a missing or empty
                // one.
                if (work.optString("title").isEmpty()) work.put("title", title);
                state.put("work:" + url, work);
            } catch (JSONException e) {throw new IllegalStateException("work_open_save", e);}
        }
    }

    static void record(Context context, JSONObject chapter, int page,
        boolean complete, boolean imported) {
        var imagePages = chapter.optJSONArray("pages");
        int total = imagePages == null ? 0 : imagePages.length();
        // Clamps the page into the chapter's image range when one exists. For example, with 10
        // pages, page 15 becomes 9 and page -3 becomes 0. Without pages, total is 0 and page 5
        // stays 5.
        int safeIndex = Math.max(0, total > 0 ? Math.min(total - 1, page) : page);
        record(context, chapter, ContentProgress.image(
                chapter.optString("id"), safeIndex, total, complete), imported);
    }

    static void record(Context context, JSONObject chapter,
        ContentProgress progressSnapshot, boolean imported) {
        if (ReaderStateWrites.main()) {
            JSONObject stable;
            try {
                // Copies only these five keys into a new object, so the deferred write reads this
                // snapshot rather than the caller's object.
                stable = new JSONObject(chapter, new String[]{"id", "url", "work",
                    "workId", "title"});
            } catch (JSONException e) {throw new IllegalStateException("reading_snapshot", e);}
            Context app = context.getApplicationContext();
            ReaderStateWrites.submitForSource(app, stable.optString("url"),
                    () -> record(app, stable, progressSnapshot, imported));
            return;
        }
        var state = new LocalState(context);
        synchronized (LocalState.LOCK) {
        try {
            String chapterId = chapter.optString("id", progressSnapshot.contentId);
            // optString returns the fallback only when "id" is absent, so an id that is present
            // but empty is replaced here.
            if (chapterId.isEmpty()) chapterId = progressSnapshot.contentId;
            String id = "history:" + chapterId;
            var current = state.get(id);
            // Completion is sticky: once stored as complete, a later incomplete snapshot cannot
            // clear it.
            boolean completed = current.optBoolean("complete") || progressSnapshot.complete;
            // Prefers "position" and falls back to the older "page" key, using -1 when neither
            // exists.
            long existing = current.optLong(current.has("position") ? "position" : "page", -1);
            // A non-imported update with the same position and completion state writes nothing.
            if (!imported && existing == progressSnapshot.position && current.optBoolean(
                    "complete") == completed) return;
            var progress = new ContentProgress(chapterId, progressSnapshot.kind,
                    progressSnapshot.unit, progressSnapshot.position, progressSnapshot.total,
                    completed, progressSnapshot.updatedAt);
            var item = progress.toJson();
            String url = chapter.optString("url");
            item.put("id", chapterId).put("url", url).put("work",
                    work(chapter, url)).put("title", chapter.optString("title", "Глава"))
                    .put("readAt", progress.updatedAt);
            if (progress.unit == ContentProgress.Unit.IMAGE_PAGE) {
                item.put("page", progress.position).put("total", progress.total);
            }
            state.put(id, item);
            // Fires only on the transition from incomplete to complete, not on every complete
            // save.
            if (completed && !current.optBoolean("complete")) {
                HubTrackerReading.completed(context, state, item);
            }
        } catch (Exception e) {throw new IllegalStateException("reading_save", e);}
        }
    }

    private static String work(JSONObject chapter, String url) {
        String explicit = chapter.optString("work").trim();
        if (!explicit.isEmpty()) return explicit;
        explicit = chapter.optString("workId").trim();
        if (!explicit.isEmpty()) return explicit;
        // Precedence is the explicit "work" key, then "workId", then the work derived from the
        // url. If derivation throws, the url itself is used.
        try {return SyncPolicy.work(url);} catch (Exception ignored) {return url;}
    }
}
