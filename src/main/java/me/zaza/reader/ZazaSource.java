/*
 * Turns a source's work pages and JSON search responses into JSON records for the reader.
 * Low-level helpers split markup into tags with TAG, read attributes with ATTR, decode character
 * references and flatten markup to text. work walks a page tag by tag under the rules of the
 * SourceManifest chosen for its URL, collects title, chapters, cover, description and sync ids,
 * and then merges in ZazaMetadata.parse. search maps JSON rows through the paths a manifest names.
 * Both check capabilities through SourceRuntime and pass each record through SourceRuntime.stamp.
 */
package me.zaza.reader;

import com.talnotia.skazka.source.SourceCapability;

import java.net.URI;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

final class ZazaSource {
    static final String BASE = "https://a.zazaza.me";
    /**
     * A tag runs from a less-than sign to the next greater-than sign, with at most 16000
     * characters between them, across newlines. A greater-than sign inside a comment or script
     * would end it early, which is why work strips those first.
     */
    static final Pattern TAG = Pattern.compile("<[^>]{1,16000}>", Pattern.DOTALL);
    /**
     * Groups 2, 3 and 4 hold a double-quoted, single-quoted or unquoted value. An attribute
     * without a value is not matched.
     */
    static final Pattern ATTR = Pattern.compile("([\\w:-]+)\\s*=\\s*(?:\"([^\"]*)\"|'([^']*)'|([^\\s>]+))");

    /**
     * Names are lowercased and values decoded. When a name repeats, the last value wins.
     */
    static Map<String, String> attrs(String tag) {
        Map<String, String> result = new HashMap<>();
        Matcher m = ATTR.matcher(tag);
        while (m.find()) {
            String value = m.group(2) != null ? m.group(2) : m.group(3) != null ? m.group(3) : m.group(4);
            result.put(m.group(1).toLowerCase(Locale.ROOT), decode(value));
        }
        return result;
    }

    /**
     * Numeric references are decoded first, and one that overflows int or names no valid code
     * point is left as written. &amp; is replaced last, so "&amp;lt;" ends as the literal "&lt;"
     * rather than "<".
     */
    static String decode(String value) {
        Matcher m = Pattern.compile("&#(x[0-9a-fA-F]+|[0-9]+);").matcher(value);
        StringBuffer sb = new StringBuffer();
        while (m.find()) {
            String output = m.group();
            try {
                String raw = m.group(1);
                int code = raw.startsWith("x") ? Integer.parseInt(raw.substring(1), 16) : Integer.parseInt(raw);
                if (Character.isValidCodePoint(code)) {
                    output = new String(Character.toChars(code));
                }
            } catch (Exception ignored) {}
            // quoteReplacement stops a decoded dollar sign or backslash from being read as a group
            // reference.
            m.appendReplacement(sb, Matcher.quoteReplacement(output));
        }
        m.appendTail(sb);
        return sb.toString()
            .replace("&mdash;", "—").replace("&ndash;", "–").replace("&laquo;", "«")
            .replace("&raquo;", "»").replace("&hellip;", "…").replace("&nbsp;", " ")
            .replace("&quot;", "\"").replace("&apos;", "'").replace("&lt;", "<")
            .replace("&gt;", ">").replace("&amp;", "&");
    }

    /**
     * Replacing each tag with a space keeps words from adjacent elements apart. For example,
     * "<b>One</b>&amp;<i>Two</i>" becomes "One & Two" after whitespace is collapsed and trimmed.
     */
    static String text(String html) {
        return decode(TAG.matcher(html).replaceAll(" ")).replaceAll("\\s+", " ").trim();
    }

    /**
     * A malformed base or href gives an empty string instead of an exception.
     */
    static String resolve(String base, String href) {
        try {
            return URI.create(base).resolve(href.trim()).toString();
        } catch (Exception e) {
            return "";
        }
    }

    static boolean workUrl(String url) {
        return UrlPolicy.site(url) && GroupleSources.require(url).workUrl(url);
    }


    /**
     * Throws IllegalStateException when the current source lacks search support.
     */
    static String searchUrl(String query) {
        require(SourceCapability.SEARCH);
        return SourceRuntime.current().searchUrl(query);
    }
    
    static JSONArray search(String json) throws Exception {
        return search(SourceRuntime.current(), json);
    }

    /**
     * A row is skipped when it is not an object, is refused by the manifest, does not link to a
     * work page, repeats a work already seen, or has no title. Links and covers resolve against
     * the active base for the zazaza source and against the canonical base for any other source.
     */
    static JSONArray search(SourceManifest manifest, String json) throws Exception {
        JSONObject root = new JSONObject(json);
        JSONArray rows = manifest.arrayAt(root, manifest.searchRowsPath);
        JSONArray result = new JSONArray();
        java.util.Set<String> seen = new HashSet<>();
        String base = "zazaza".equals(manifest.id) ? SourceRegistry.activeBase() + "/" : manifest.canonicalBase + "/";
        for (int i = 0; i < rows.length(); i++) {
            JSONObject row = rows.optJSONObject(i);
            if (row == null || !manifest.searchRowAllowed(row)) continue;
            String href = resolve(base, manifest.stringAt(row, manifest.searchLinkPath));
            if (!manifest.workUrl(href)) continue;
            // Deduplication uses the normalized work URL, so rows whose links normalize to the
            // same work keep only the first.
            String url = SyncPolicy.work(href);
            if (!seen.add(url)) continue;
            String title = manifest.stringAt(row, manifest.searchTitlePath);
            if (title.isEmpty()) continue;
            long externalId = manifest.longAt(row, manifest.searchExternalIdPath);
            JSONObject item = new JSONObject()
                .put("url", url)
                .put("sourceId", manifest.id)
                .put("contentKind", GroupleSources.forUrl(url).kind.name())
                .put("title", title)
                .put("kind", manifest.stringAt(row, manifest.searchKindPath))
                .put("syncMeta", new JSONObject()
                    .put("externalId", externalId)
                    .put("siteId", manifest.searchSiteIdValue)
                    .put("type", manifest.searchTypeValue));
            String cover = resolve(base, manifest.stringAt(row, manifest.searchCoverPath));
            if (SourceRuntime.supports(SourceCapability.COVERS) && UrlPolicy.image(cover)) {
                item.put("cover", cover).put("catalogCover", cover);
            }
            result.put(SourceRuntime.stamp(item));
        }
        return result;
    }

    /**
     * Strips slashes before the query or the end, so "/a/vol1/1//?p=2" becomes "/a/vol1/1?p=2".
     */
    static String chapterKey(String url) {
        return UrlPolicy.chapterUrl(url).replaceAll("/+(?=\\?|$)", "");
    }

    /**
     * Counts distinct paths, so copies that differ only in trailing slashes or query count once.
     * URLs that URI.create rejects are skipped instead of failing the count.
     */
    static int chapterCount(Collection<JSONObject> chapters) {
        Set<String> paths = new HashSet<>();
        for (JSONObject chapter : chapters) {
            try {
                paths.add(URI.create(chapterKey(chapter.optString("url"))).getPath());
            } catch (Exception ignored) {}
        }
        return paths.size();
    }

    /**
     * Blank input and results that fail the image check both give an empty string.
     */
    static String cover(String base, String value) {
        if (value == null || value.trim().isEmpty()) return "";
        String resolved = resolve(base, value);
        return UrlPolicy.image(resolved) ? resolved : "";
    }

    static JSONObject work(String html, String pageURL) throws Exception {
        SourceManifest manifest = GroupleSources.require(pageURL);
        if (!manifest.workUrl(pageURL)) throw new IllegalArgumentException("Нужна ссылка на произведение");
        // Comments, scripts and styles are removed first so their contents are not read as tags or
        // chapter links.
        String source = html.replaceAll("(?is)<!--.*?-->|<script\\b[^>]*>.*?</script\\s*>|<style\\b[^>]*>.*?</style\\s*>", "");
        String workUrl = SyncPolicy.work(pageURL);
        Matcher m = TAG.matcher(source);
        String title = "", description = "", cover = "", currentHref = "", currentTitle = "";
        boolean hasChapterMarker = false, coverImage = false, canonicalThis = false, cpLink = false;
        long externalId = 0;
        Map<String, JSONObject> chapters = new LinkedHashMap<>();
        Map<String, Integer> chapterQuality = new HashMap<>();
        int titleStart = -1, linkStart = -1;
        while (m.find()) {
            String tag = m.group(), lower = tag.toLowerCase(Locale.ROOT);
            Map<String, String> attrs = attrs(tag);
            // A later title element replaces an earlier title.
            if (opens(lower, manifest.titleTag)) titleStart = m.end();
            if (closes(lower, manifest.titleTag) && titleStart >= 0) {
                title = text(source.substring(titleStart, m.start()));
                titleStart = -1;
            }
            // The bookmark trigger sets the id only while none is set and only when its site-id
            // and type match the manifest. An unparsable id leaves the value unchanged.
            if (opens(lower, "app-bookmark-menu-trigger") && externalId == 0
                && manifest.searchSiteIdValue.equals(attrs.get("site-id"))
                && manifest.searchTypeValue.equals(attrs.get("type"))) {
                try {
                    externalId = Long.parseLong(attrs.getOrDefault("external-id", "0"));
                } catch (Exception ignored) {}
            }
            if (opens(lower, "link")
                && Arrays.asList(attrs.getOrDefault("rel", "").toLowerCase(Locale.ROOT).split("\\s+")).contains("canonical")
                && !attrs.getOrDefault("href", "").trim().isEmpty()) {
                String canonical = resolve(pageURL, attrs.get("href"));
                canonicalThis |= manifest.workUrl(canonical) && workUrl.equals(SyncPolicy.work(canonical));
            }
            if (opens(lower, "img") && hasClass(attrs, manifest.coverClass)) {
                coverImage = true;
            }
            // The chapter-list element marks the list as present, and its attribute replaces any
            // earlier id, becoming 0 when the attribute is absent.
            if (manifest.chaptersListId.equals(attrs.get("id"))) {
                hasChapterMarker = true;
                try {
                    externalId = Long.parseLong(attrs.getOrDefault(manifest.externalIdAttr, "0"));
                } catch (Exception ignored) {}
            }
            // data-src is preferred over src, and only the first usable cover is kept. coverImage
            // above is set even without cover support because validation needs it.
            if (SourceRuntime.supports(SourceCapability.COVERS) && opens(lower, "img") && hasClass(attrs, manifest.coverClass)) {
                String src = cover(pageURL, attrs.get("data-src"));
                if (src.isEmpty()) src = cover(pageURL, attrs.get("src"));
                if (cover.isEmpty() && !src.isEmpty()) cover = src;
            }
            if (opens(lower, "meta") && ("description".equals(attrs.get("name")) || "og:description".equals(attrs.get("property")))) {
                description = attrs.getOrDefault("content", "").replaceAll("\\s+", " ").trim();
            }
            // Only chapter-class anchors that point to a chapter of this same work start a
            // capture. Every other anchor ends a capture in progress.
            if (opens(lower, "a")) {
                if (hasClass(attrs, manifest.chapterClass)) {
                    String href = resolve(pageURL, attrs.getOrDefault("href", ""));
                    if (manifest.chapterUrl(href) && SyncPolicy.work(href).equals(workUrl)) {
                        currentHref = UrlPolicy.chapterUrl(href);
                        linkStart = m.end();
                        currentTitle = attrs.getOrDefault("title", "");
                        cpLink = hasClass(attrs, "cp-l");
                    } else {
                        currentHref = "";
                        linkStart = -1;
                    }
                } else {
                    currentHref = "";
                    linkStart = -1;
                }
            }
            if (closes(lower, "a") && linkStart >= 0) {
                // The chapterNew badge is dropped and the title attribute is the fallback. Video
                // sources get a label built from the URL, and otherwise an empty label becomes the
                // URL path.
                String linkText = chapterText(source.substring(linkStart, m.start()));
                if (linkText.isEmpty()) linkText = currentTitle;
                int quality = EpisodeTitle.quality(linkText, cpLink);
                if (GroupleSources.forUrl(pageURL).kind == ContentKind.VIDEO) {
                    linkText = EpisodeTitle.label(currentHref, linkText);
                } else if (linkText.isEmpty()) {
                    linkText = URI.create(currentHref).getPath();
                }
                // When a chapter appears twice, the later copy replaces the stored one only with
                // strictly higher quality. LinkedHashMap keeps the first-seen position.
                if (!chapters.containsKey(currentHref) || quality > chapterQuality.getOrDefault(currentHref, -1)) {
                    chapters.put(currentHref, new JSONObject().put("url", currentHref).put("title", linkText));
                    chapterQuality.put(currentHref, quality);
                }
                linkStart = -1;
            }
        }
        // A page needs a title plus a chapter list, a positive id, or a canonical link to this
        // work together with a cover image. For example, a titled page with no list, id 0 and a
        // matching canonical link but no cover image is rejected.
        if (title.isEmpty() || !hasChapterMarker && externalId < 1 && (!canonicalThis || !coverImage)) {
            throw new IllegalStateException("Сайт не вернул список глав. Возможно, нужен вход или изменился формат страницы.");
        }
        JSONArray chapterArray = new JSONArray();
        for (JSONObject chapter : chapters.values()) chapterArray.put(chapter);
        // chapterListComplete is true only when the chapter-list element was seen.
        JSONObject result = new JSONObject()
            .put("url", workUrl)
            .put("workTitle", title)
            .put("sourceId", manifest.id)
            .put("contentKind", GroupleSources.forUrl(pageURL).kind.name())
            .put("chapters", chapterArray)
            .put("chapterListComplete", hasChapterMarker);
        JSONArray gallery = HubCoverGalleryData.parse(html, source, pageURL);
        if (gallery.length() > 0) result.put("coverGallery", gallery);
        result.put("metadataSourceSchema", 3);
        // No metadata key coincides with a key set above, so copying only adds fields.
        JSONObject zazaza = ZazaMetadata.parse(source);
        Iterator<String> keys = zazaza.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            result.put(key, zazaza.get(key));
        }
        if (!description.isEmpty()) result.put("description", description);
        if (SourceRuntime.supports(SourceCapability.COVERS) && UrlPolicy.image(cover)) result.put("cover", cover).put("catalogCover", cover);
        // syncMeta appears only for a positive id and carries the same site id and type values
        // that search rows use.
        if (externalId > 0) {
            result.put("syncMeta", new JSONObject()
                .put("externalId", externalId).put("siteId", manifest.searchSiteIdValue).put("type", manifest.searchTypeValue));
        }
        return SourceRuntime.stamp(result);
    }

    private static String chapterText(String value) {
        // Removes a span whose class is exactly chapterNew, up to its first closing span, before
        // flattening.
        return text(value.replaceAll("(?is)<span\\b[^>]*\\bclass\\s*=\\s*['\\\"]chapterNew['\\\"][^>]*>.*?</span\\s*>", ""));
    }

    private static void require(SourceCapability capability) {
        if (!SourceRuntime.supports(capability)) {
            throw new IllegalStateException("Источник не поддерживает: " + capability.name());
        }
    }

    private static boolean hasClass(Map<String, String> attrs, String value) {
        return Arrays.asList(attrs.getOrDefault("class", "").split("\\s+")).contains(value);
    }

    /**
     * The name must be followed by a space or the closing bracket, so any other whitespace after
     * it does not match.
     */
    private static boolean opens(String lower, String name) {
        return lower.equals("<" + name + ">") || lower.startsWith("<" + name + " ");
    }

    private static boolean closes(String lower, String name) {
        return lower.startsWith("</" + name + ">") || lower.startsWith("</" + name + " ");
    }
}
