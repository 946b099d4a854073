/*
 * One downloadable asset listed in a chapter item's "assets" array. Object entries carry their
 * size in "sizeBytes"; string entries (a bare kind such as "IMAGE") and negative sizes count as
 * size 0. ContentDownloadSpec sums the sizes and counts the entries.
 */
package me.zaza.reader;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/** An asset of a content item, as far as download planning needs it. */
final class ContentAsset {
    final long sizeBytes;

    private ContentAsset(long sizeBytes) {
        this.sizeBytes = Math.max(0L, sizeBytes);
    }

    /** A missing "assets" array gives an empty list; other entry types are skipped. */
    static List<ContentAsset> from(JSONObject item) {
        List<ContentAsset> assets = new ArrayList<>();
        JSONArray array = item == null ? null : item.optJSONArray("assets");
        if (array == null) return assets;
        for (int i = 0; i < array.length(); i++) {
            Object entry = array.opt(i);
            if (entry instanceof JSONObject) assets.add(new ContentAsset(((JSONObject) entry).optLong("sizeBytes")));
            else if (entry instanceof String) assets.add(new ContentAsset(0L));
        }
        return assets;
    }
}
