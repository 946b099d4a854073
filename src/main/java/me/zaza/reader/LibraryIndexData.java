/*
 * Builds a library index record for a novel. It starts from a copy of the saved record and adds
 * search text, a reading recipe, and one slim row per chapter with its reading-order key, work,
 * volume and number.
 */
package me.zaza.reader;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** Builds the library index record for a novel. */
final class LibraryIndexData {
    static JSONObject project(JSONObject novel, JSONObject saved) throws JSONException {
        // Copied through its JSON text, so edits to the index never touch `saved`.
        JSONObject index = new JSONObject(saved.toString());
        index.put("librarySearch", LibrarySearch.text(novel))
                .put("libraryReadingIndex", 2)
                .put("libraryReadingRecipe", ReadOrder.recipe(novel.optString("url")));
        if (novel.has("chapterListComplete"))
            index.put("chapterListComplete", novel.optBoolean("chapterListComplete"));
        JSONArray chapters = novel.optJSONArray("chapters");
        if (chapters != null) {
            JSONArray projected = new JSONArray();
            String firstWork = "";
            for (int i = 0; i < chapters.length(); i++) {
                JSONObject chapter = chapters.optJSONObject(i);
                // Unusable entries become JSON null rather than being skipped, so row positions
                // still match the novel's chapter positions.
                if (chapter == null) { projected.put(JSONObject.NULL); continue; }
                JSONObject in = new JSONObject();
                // Only identity fields are copied, which keeps each row small.
                for (String key : new String[]{"url", "id", "sourceId", "sourceContentId"})
                    if (chapter.has(key)) in.put(key, chapter.get(key));
                ReadOrder.Point point = ReadOrder.point(chapter.optString("url"));
                if (point != null) {
                    // The first chapter whose URL yields a point fixes the base work. Chapters
                    // before it that yield no point get no reading fields.
                    if (firstWork.isEmpty()) {
                        firstWork = point.work;
                        index.put("libraryReadingWork", firstWork);
                    }
                    // Rows of the first work store an empty work value.
                    in.put("readingKey", point.key)
                            .put("readingWork", point.work.equals(firstWork) ? "" : point.work);
                    // Volume and number are written as strings, and only when present.
                    if (point.volume != null) in.put("readingVolume", point.volume.toString());
                    if (point.number != null) in.put("readingNumber", point.number.toString());
                }
                projected.put(in);
            }
            index.put("chapters", projected);
        }
        return index;
    }
    private LibraryIndexData() {}
}
