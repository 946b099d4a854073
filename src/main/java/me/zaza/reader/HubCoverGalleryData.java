/*
 * Builds cover-gallery image lists for works, first from a fetched page and later from stored work
 * JSON. parse collects img tags in the hero poster block that follow an element carrying a
 * positive preview id. It pairs each id with an entry from an inline script object and emits one
 * object per distinct full URL, holding its preview and optional size. images reads a work's
 * stored "coverGallery" list and falls back to a single entry built from
 * CatalogCoverPolicy.url(work). merged concatenates images across works and tags each one with its
 * work. Every method swallows failures and returns whatever it collected.
 */
package me.zaza.reader;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

final class HubCoverGalleryData {
    /**
     * Caps the hero images stored, the script poster entries examined and the stored gallery
     * entries read per work.
     */
    static final int MAX = 512;

    /**
     * The hero block comes from page, while the preview script is searched in html; base resolves
     * image addresses. An empty array comes back when no hero block is found, and a partial one if
     * an exception stops the final loop.
     */
    static JSONArray parse(String html, String page, String base) {
        JSONArray out = new JSONArray();
        try {
            String hero = ZazaMetadata.classContent(page, "div", "cr-hero-poster", 24000);
            if (hero.isEmpty()) return out;
            // Insertion order keeps images in page order, and putIfAbsent keeps only the first
            // preview seen for an id.
            LinkedHashMap<Long, String> picturePreviews = new LinkedHashMap<>();
            Matcher tags = ZazaSource.TAG.matcher(hero);
            // The preview id is carried over from the enclosing tag to the images that follow it.
            long id = 0;
            while (tags.find()) {
                String tag = tags.group();
                Map<String,String> a = ZazaSource.attrs(tag);
                // An unparsable id resets to 0, which disqualifies the following images until
                // another tag supplies a valid id.
                if (a.containsKey("data-picture-preview-id"))
                    try { id = Long.parseLong(a.get("data-picture-preview-id")); } catch (Exception ignored) { id = 0; }
                // Only img tags with the hero image class and a positive carried-over id are kept.
                if (!ZazaMetadata.opens(tag.toLowerCase(Locale.ROOT), "img") ||
                        !ZazaMetadata.hasClass(a, "cr-hero-poster__img") ||
                        id <= 0) continue;
                // Once MAX ids are stored, later images are skipped, but the scan still runs to
                // the end of the block.
                if (picturePreviews.size() >= MAX) continue;
                // data-src is preferred, and src is used only when cover() returns an empty string
                // for data-src.
                String preview = ZazaSource.cover(base, a.get("data-src"));
                if (preview.isEmpty()) preview = ZazaSource.cover(base, a.get("src"));
                if (!preview.isEmpty())
                    picturePreviews.putIfAbsent(id, preview);
            }
            Map<Long, JSONObject> picturePreview = new HashMap<>();
            // Comments are stripped first so a commented-out script cannot match. The lazy group
            // captures up to 65536 characters of the object literal and ends at the first closing
            // brace followed by an optional semicolon and the script end tag.
            Matcher previews = Pattern.compile(
                    "(?is)<script\\b[^>]{0,16000}>\\s*window\\.PICTURE_PREVIEWS_DATA\\s*=\\s*(\\{.{1,65536}?\\})\\s*;?\\s*</script>")
                    .matcher(html.replaceAll("(?is)<!--.*?-->", ""));
            // Only the first matching script is read. A malformed object leaves picturePreview
            // empty, so every image falls back to its preview URL.
            if (previews.find()) try {
                JSONObject data = new JSONObject(previews.group(1));
                JSONArray array = data.optJSONArray("poster");
                if (array != null) for (int index = 0; index < Math.min(MAX, array.length()); index++) {
                    JSONObject poster = array.optJSONObject(index);
                    // Entries are kept only for ids already found in the hero block. A missing id
                    // gives optLong 0, which never matches because stored ids are positive.
                    if (poster != null && picturePreviews.containsKey(poster.optLong("id")))
                        picturePreview.put(poster.optLong("id"), poster);
                }
            } catch (Exception ignored) {}
            Set<String> urls = new HashSet<>();
            // Iterating the ordered map makes the output follow hero image order, not script
            // order.
            for (Map.Entry<Long, String> entry : picturePreviews.entrySet()) {
                JSONObject source = picturePreview.get(entry.getKey());
                // Without a script entry or a usable src, the preview URL serves as both url and
                // preview.
                String full = source == null ? "" : ZazaSource.cover(base, source.optString("src"));
                if (full.isEmpty()) full = entry.getValue();
                // A full URL already emitted is dropped even when it came from a different id, so
                // the first occurrence wins.
                if (!urls.add(full)) continue;
                JSONObject image = new JSONObject().put("url", full).put("preview", entry.getValue());
                if (source != null) {
                    // Missing dimensions read as 0 and are omitted, as are values above 16384.
                    int width = source.optInt("width"), height = source.optInt("height");
                    // Only plausible dimensions are kept.
                    if (width > 0 && height > 0 && width <= 16384 &&
                            height <= 16384)
                        image.put("width", width).put("height", height);
                }
                out.put(image);
            }
        } catch (Exception ignored) {}
        return out;
    }

    /**
     * An entry survives only if UrlPolicy accepts its url and that url hasn't been seen. A
     * rejected preview is replaced by the url, so every returned entry has a usable preview.
     */
    static JSONArray images(JSONObject work) {
        JSONArray out = new JSONArray();
        JSONArray gallery = work.optJSONArray("coverGallery");
        Set<String> seen = new HashSet<>();
        try {
            if (gallery != null) for (int index = 0;
                    index < Math.min(MAX, gallery.length()); index++) {
                JSONObject image = gallery.optJSONObject(index);
                if (image != null && UrlPolicy.image(image.optString("url")) &&
                        seen.add(image.optString("url"))) {
                    // Each entry is copied through its string form, so editing the preview never
                    // changes the stored gallery.
                    JSONObject copy = new JSONObject(image.toString());
                    if (!UrlPolicy.image(copy.optString("preview")))
                        copy.put("preview", copy.optString("url"));
                    out.put(copy);
                }
            }
            // The catalog cover is used only when no gallery entry survived.
            if (out.length() == 0 && UrlPolicy.image(CatalogCoverPolicy.url(work)))
                out.put(new JSONObject()
                        .put("url", CatalogCoverPolicy.url(work))
                        .put("preview", CatalogCoverPolicy.url(work)));
        } catch (Exception ignored) {}
        return out;
    }

    /**
     * Output stops growing at 2048 entries. URLs repeated across works are kept once, under the
     * first work that has them.
     */
    static JSONArray merged(Collection<JSONObject> works) {
        JSONArray out = new JSONArray();
        Set<String> seen = new HashSet<>();
        try {
            for (JSONObject work : works) {
                JSONArray gallery = images(work);
                for (int index = 0;
                        index < gallery.length() && out.length() < 2048; index++) {
                    JSONObject image = gallery.getJSONObject(index);
                    if (seen.add(image.optString("url")))
                        out.put(new JSONObject(image.toString())
                                .put("workUrl", work.optString("url"))
                                .put("sourceId", work.optString("sourceId")));
                }
            }
        } catch (Exception ignored) {}
        return out;
    }

    private HubCoverGalleryData() {}
}
