/*
 * Decides whether cached work details need refetching: first by per-source minimum
 * metadataSourceSchema values, then by an empty chapter list not marked complete.
 */
package me.zaza.reader;

import org.json.JSONArray;
import org.json.JSONObject;

final class WorkDetailsPolicy {
    static boolean missing(JSONObject cached) {
        // An entry without a url counts as not missing. A RemangaUrls work at schema 2 with no
        // chapters and chapterListComplete false still counts as missing.
        if (cached == null || !cached.has("url")) return false;
        if (cached.optInt("metadataSourceSchema") < 1) return true;
        boolean declarative = "zazaza".equals(cached.optString("sourceId"))
                || cached.optString("url").startsWith("https://a.zazaza.me/");
        if (declarative && cached.optInt("metadataSourceSchema") < 3)
            return true;
        if (("mangalib".equals(cached.optString("sourceId"))
                || MangaLibUrls.workUrl(cached.optString("url")))
                && cached.optInt("metadataSourceSchema") < 3) return true;
        if (("remanga".equals(cached.optString("sourceId"))
                || RemangaUrls.workUrl(cached.optString("url")))
                && cached.optInt("metadataSourceSchema") < 2) return true;
        JSONArray chapters = cached.optJSONArray("chapters");
        return (chapters == null || chapters.length() == 0)
                && !cached.optBoolean("chapterListComplete", false);
    }

    private WorkDetailsPolicy() {}
}
