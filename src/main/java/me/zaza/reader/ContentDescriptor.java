/*
 * Reduces a page's JSON object to an id, a url and a single ContentKind. An explicit contentKind
 * or contentType is used as is. Otherwise from gathers evidence into a set from the MIME type,
 * assets, blocks, media, pages and inline text, and a MIXED hint counts as both TEXT and IMAGE.
 * One distinct kind in the set is returned as is, two or more become MIXED, and none gives
 * UNKNOWN. Null arguments are replaced by empty strings or UNKNOWN, so the fields are never null.
 */
package me.zaza.reader;

import java.util.EnumSet;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/** Канонический контракт страницы: id + url + один ContentKind. */
public final class ContentDescriptor {
    public final String id;
    public final String url;
    public final ContentKind kind;

    public ContentDescriptor(String id, String url, ContentKind kind) {
        this.id = id == null ? "" : id;
        this.url = url == null ? "" : url;
        this.kind = kind == null ? ContentKind.UNKNOWN : kind;
    }

    /**
     * Worked example: with no explicit kind, a mimeType of "image/png" and a non-blank text field,
     * the set is {IMAGE, TEXT}, its size is 2, and the result is MIXED.
     */
    public static ContentDescriptor from(JSONObject content) {
        if (content == null) return new ContentDescriptor("", "", ContentKind.UNKNOWN);
        String id = content.optString("id");
        String url = content.optString("url");
        // Canonical contract has one explicit kind and must be preserved as-is.
        ContentKind explicit = ContentKind.parse(first(content, "contentKind", "contentType"));
        if (explicit != ContentKind.UNKNOWN) return new ContentDescriptor(id, url, explicit);
        EnumSet<ContentKind> kinds = EnumSet.noneOf(ContentKind.class);
        // mimeType is read first, and mime is used only when mimeType is absent.
        add(kinds, fromMime(content.optString("mimeType", content.optString("mime"))));
        collect(kinds, content.optJSONArray("assets"));
        collect(kinds, content.optJSONArray("blocks"));
        collect(kinds, content.optJSONObject("media"));
        JSONArray pages = content.optJSONArray("pages");
        // A non-empty pages array alone counts as image content, and its elements are never
        // inspected.
        if (pages != null && pages.length() > 0) kinds.add(ContentKind.IMAGE);
        if (!content.optString("text").trim().isEmpty()
                || !content.optString("html").trim().isEmpty()) kinds.add(ContentKind.TEXT);
        // add never inserts UNKNOWN or MIXED, so these removals only guard the size check below.
        kinds.remove(ContentKind.UNKNOWN);
        kinds.remove(ContentKind.MIXED);
        ContentKind resolved = kinds.size() > 1
                ? ContentKind.MIXED
                : (kinds.isEmpty() ? ContentKind.UNKNOWN : kinds.iterator().next());
        return new ContentDescriptor(id, url, resolved);
    }

    /**
     * Returns the first key whose trimmed value is non-blank, or "" when no key has a value.
     */
    private static String first(JSONObject content, String... keys) {
        for (String key : keys) {
            String value = content.optString(key).trim();
            if (!value.isEmpty()) return value;
        }
        return "";
    }

    /**
     * Elements that are neither objects nor strings, such as numbers or nested arrays, are
     * ignored.
     */
    private static void collect(EnumSet<ContentKind> kinds, JSONArray items) {
        if (items == null) return;
        for (int i = 0; i < items.length(); i++) {
            Object item = items.opt(i);
            if (item instanceof JSONObject) collect(kinds, (JSONObject) item);
            else if (item instanceof String) add(kinds, ContentKind.parse((String) item));
        }
    }

    /**
     * Tries the explicit kind keys, then the MIME type, then text or html, then image hints
     * (pages, image, or both width and height). An item that matches none of these adds nothing.
     */
    private static void collect(EnumSet<ContentKind> kinds, JSONObject item) {
        if (item == null) return;
        ContentKind kind = ContentKind.parse(first(item, "contentKind", "contentType", "type", "kind"));
        if (kind == ContentKind.UNKNOWN) {
            kind = fromMime(item.optString("mimeType", item.optString("mime")));
        }
        if (kind == ContentKind.UNKNOWN) {
            if (!item.optString("text").trim().isEmpty() || !item.optString("html").trim().isEmpty()) {
                kind = ContentKind.TEXT;
            } else if (item.has("pages") || item.has("image")
                    || (item.has("width") && item.has("height"))) {
                kind = ContentKind.IMAGE;
            }
        }
        add(kinds, kind);
    }

    /**
     * MIXED is expanded into TEXT and IMAGE, so a mixed asset combined with any other evidence
     * still resolves to MIXED and never collapses to a single kind.
     */
    private static void add(EnumSet<ContentKind> kinds, ContentKind kind) {
        if (kind == ContentKind.MIXED) {
            kinds.add(ContentKind.TEXT);
            kinds.add(ContentKind.IMAGE);
        } else if (kind != ContentKind.UNKNOWN) {
            kinds.add(kind);
        }
    }

    /**
     * Matching is by prefix and ignores case after trimming, so " Text/HTML" gives TEXT. Any other
     * type, such as application/pdf, gives UNKNOWN.
     */
    private static ContentKind fromMime(String value) {
        String mime = value == null ? "" : value.trim().toLowerCase(Locale.ROOT);
        if (mime.startsWith("text/")) return ContentKind.TEXT;
        if (mime.startsWith("image/")) return ContentKind.IMAGE;
        if (mime.startsWith("audio/")) return ContentKind.AUDIO;
        if (mime.startsWith("video/")) return ContentKind.VIDEO;
        return ContentKind.UNKNOWN;
    }
}
