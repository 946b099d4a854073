/*
 * Produces sync-ready copies of library and reading-progress records and compares them. Library
 * entries keep a fixed set of fields plus tracker, source links and chapter matches that pass
 * their validators. The identity overload then drops owner-bound fields owned by someone else.
 * Progress is reduced to a normalized chapter position, and canonical text lets same compare
 * records while ignoring volatile fields.
 */
package me.zaza.reader;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class SkazkaCloudData {
    /**
     * Returns the key only when SourceLinkData.work accepts it; any exception also yields "".
     */
    static String work(String url) {
        try {
            String key = SyncPolicy.work(url);
            return SourceLinkData.work(key) ? key : "";
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * Source links default to owner "guest" and survive for guests or an exact identity match.
     * Chapter matches and tracker have no default and are kept only when their owner field equals
     * identity.
     */
    static JSONObject library(JSONObject item, String identity) throws JSONException {
        JSONObject safe = library(item);
        String owner = item.optString("sourceLinksOwner", "guest");
        if (!owner.equals("guest") && !owner.equals(identity)) {
            safe.remove("sourceLinks");
        }
        if (!identity.equals(item.optString("sourceChapterMatchesOwner"))) {
            safe.remove("sourceChapterMatches");
        }
        if (!identity.equals(item.optString("trackerOwner"))) {
            safe.remove("tracker");
        }
        return safe;
    }

    /**
     * Only the listed keys are copied, and nested tracker, links and chapter matches are re-parsed
     * from text so the result shares no nested objects with item. Titles longer than 500
     * characters are cut to 500.
     */
    static JSONObject library(JSONObject item) throws JSONException {
        JSONObject safe = new JSONObject();
        String[] keys = {
            "title", "category", "userCategories",
            "libraryMember", "hiddenFromLibrary",
            "readThrough", "addedAt"
        };
        for (String key : keys) {
            if (item.has(key)) safe.put(key, item.get(key));
        }
        if (HubTrackerPolicy.valid(item.optJSONObject("tracker"))) {
            safe.put("tracker", new JSONObject(
                    item.getJSONObject("tracker").toString()));
        }
        JSONArray links = item.optJSONArray("sourceLinks");
        if (SourceLinkData.valid(item.optString("url"), links)) {
            safe.put("sourceLinks", new JSONArray(links.toString()));
        }
        JSONArray chapters = item.optJSONArray("sourceChapterMatches");
        if (SourceChapterData.valid(item.optString("url"), chapters)) {
            safe.put("sourceChapterMatches", new JSONArray(chapters.toString()));
        }
        if (safe.optString("title").length() > 500) {
            safe.put("title",
                    safe.optString("title").substring(0, 500));
        }
        return safe;
    }

    /**
     * Returns null when the URL is not a recognized work or page is absent. Negative page and
     * readAt are raised to 0, and anchor is always 0.
     */
    static JSONObject progress(JSONObject item) throws JSONException {
        String chapterUrl = item.optString("url");
        if (work(chapterUrl).isEmpty() || !item.has("page")) return null;
        return new JSONObject()
                .put("url", UrlPolicy.chapterUrl(chapterUrl))
                .put("page", Math.max(0, item.optInt("page")))
                .put("readAt", Math.max(0L, item.optLong("readAt")))
                .put("complete", item.optBoolean("complete"))
                .put("anchor", 0);
    }

    /**
     * Object keys are sorted and every entry gets a trailing comma, so {"b":1,"a":[2]} becomes
     * {"a":[2,],"b":1,}. The result is meant for equality checks, not for parsing.
     */
    static String canonical(Object value) {
        if (value instanceof JSONObject) {
            JSONObject object = (JSONObject) value;
            List<String> keys = new ArrayList<>();
            object.keys().forEachRemaining(keys::add);
            Collections.sort(keys);
            StringBuilder out = new StringBuilder("{");
            for (String key : keys) {
                out.append(JSONObject.quote(key)).append(':')
                        .append(canonical(object.opt(key))).append(',');
            }
            return out.append('}').toString();
        }
        if (value instanceof JSONArray) {
            JSONArray array = (JSONArray) value;
            StringBuilder out = new StringBuilder("[");
            for (int index = 0; index < array.length(); index++) {
                out.append(canonical(array.opt(index))).append(',');
            }
            return out.append(']').toString();
        }
        return value instanceof String
                ? JSONObject.quote((String) value) : String.valueOf(value);
    }

    /**
     * Progress ignores readAt. Library ignores title and addedAt, and also any owner-bound field
     * the new record lacks, so dropping such a field is not a change but adding one is.
     */
    static boolean same(String type, JSONObject oldItem, JSONObject newItem)
            throws JSONException {
        // Copies are made so the removals below leave the caller's objects unchanged.
        JSONObject oldCopy = new JSONObject(oldItem.toString());
        JSONObject newCopy = new JSONObject(newItem.toString());
        if (type.equals("progress")) {
            oldCopy.remove("readAt");
            newCopy.remove("readAt");
        } else {
            oldCopy.remove("title");
            newCopy.remove("title");
            oldCopy.remove("addedAt");
            newCopy.remove("addedAt");
            for (String field : new String[] {
                    "sourceLinks", "sourceChapterMatches",
                    "tracker"
            }) {
                if (!newCopy.has(field)) oldCopy.remove(field);
            }
        }
        return canonical(oldCopy).equals(canonical(newCopy));
    }
}
