/*
 * Picks a catalog cover URL only when catalogCover equals the cover field and passes
 * UrlPolicy.image; otherwise it returns an empty string.
 */
package me.zaza.reader;

import org.json.JSONObject;

final class CatalogCoverPolicy {
    static String url(JSONObject source) {
        if (source == null) return "";
        String catalog = source.optString("catalogCover");
        return catalog.equals(source.optString("cover")) && UrlPolicy.image(catalog)
                ? catalog : "";
    }

    /**
     * An empty stored value never matches, even when the catalog value is empty too.
     */
    static boolean cacheMatches(String stored, String catalog) {
        return !stored.isEmpty() && stored.equals(catalog) && UrlPolicy.image(stored);
    }
}
