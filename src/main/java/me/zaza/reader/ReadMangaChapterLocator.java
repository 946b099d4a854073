/*
 * Works out and checks chapter addresses for the "zazaza" source. It decides whether an address is
 * on one of the active manifest's websites, removes the "d" query parameter, and compares chapters
 * by key with that parameter gone. It reads the inline scripts of a chapter page for exactly one
 * current_user_id and one user_hash assignment, and builds a refreshed chapter address that
 * carries the hash as "d". It also parses the reader init array to spot pages that point at the
 * deleted-page image on the same origin. Every check reads the manifest from
 * SourceRuntime.current(), so results follow whichever source is active.
 */
package me.zaza.reader;

import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;

final class ReadMangaChapterLocator {
    /**
     * Group 1 holds the tag attributes and group 2 the inline body; matching ignores case and
     * spans lines.
     */
    private static final Pattern SCRIPT = Pattern.compile("(?is)<script\\b([^>]*)>(.*?)</script\\s*>");
    /**
     * Matches only an assignment that starts a statement or line, with the same quote on both
     * sides through backreference \1, and a value of 1 to 256 unreserved characters in group 2.
     */
    private static final Pattern HASH = Pattern.compile("(?:^|[;\\r\\n])\\s*window\\.user_hash\\s*=\\s*(['\"])([A-Za-z0-9._~-]{1,256})\\1\\s*;");
    /**
     * Accepts a decimal id of up to 20 digits with no leading zero, assigned through either var or
     * window.
     */
    private static final Pattern OWNER = Pattern.compile(
            "(?:^|[;\\r\\n])\\s*(?:var\\s+|window\\.)current_user_id\\s*=\\s*([1-9][0-9]{0,19})\\s*;");

    private ReadMangaChapterLocator() {
    }

    /**
     * True only when the active source id is "zazaza", the address has an origin, and that origin
     * equals canonicalBase or, when an ota block exists, appears in ota.websites.
     */
    static boolean website(String address) {
        SourceManifest m = SourceRuntime.current();
        String origin = GroupleSources.origin(address);
        return "zazaza".equals(m.id) && !origin.isEmpty()
                && (m.ota == null ? m.canonicalBase.equals(origin) : m.ota.websites.contains(origin));
    }

    static boolean trustedChapter(JSONObject chapter) {
        try {
            SourceManifest m = SourceRuntime.current();
            String url = chapter.optString("url");
            String source = chapter.optString("sourceId");
            String work = chapter.optString("work");
            // An empty or missing sourceId passes, because optString returns "" for absent keys. A
            // non-empty sourceId must equal "zazaza".
            if (!"zazaza".equals(m.id) || !source.isEmpty() && !"zazaza".equals(source)
                    || !m.chapterUrl(url)) {
                return false;
            }
            // The work link is optional. When it is present, it must be a work URL and reduce to
            // the same canonical work as the chapter.
            if (!work.isEmpty()) {
                if (!m.workUrl(work)
                        || !m.canonicalWork(url).equals(m.canonicalWork(work))) {
                    return false;
                }
            }
            return true;
        } catch (IllegalArgumentException ignored) {
            return false;
        }
    }

    static String withoutToken(String value) {
        // Only addresses that SourceRegistry.site accepts are rebuilt; any other address comes
        // back unchanged.
        return SourceRegistry.site(value) ? safeAddress(value) : value;
    }

    static boolean hasToken(String value) {
        // Any difference produced by the rebuild counts, not only a removed "d". URI.create throws
        // IllegalArgumentException on malformed input.
        return !safeAddress(value).equals(value);
    }

    static String safeAddress(String value) {
        URI u = URI.create(value);
        List<String> q = new ArrayList<>();
        if (u.getRawQuery() != null) for (String p : u.getRawQuery().split("&")) {
            if (!locatorKey(p.split("=", 2)[0])) q.add(p);
        }
        return u.getScheme() + "://" + u.getRawAuthority()
                + (u.getRawPath() == null ? "" : u.getRawPath())
                + (q.isEmpty() ? "" : "?" + String.join("&", q))
                + (u.getRawFragment() != null ? "#" + u.getRawFragment() : "");
    }

    private static boolean locatorKey(String key) {
        try {
            return "d".equals(URLDecoder.decode(key, "UTF-8"));
        } catch (IllegalArgumentException | UnsupportedEncodingException ignored) {
            return false;
        }
    }

    static String identity(String value) {
        // Addresses that differ only in their "d" token therefore get the same identity.
        return ZazaSource.chapterKey(withoutToken(value));
    }

    static boolean sameChapter(String requested, String current) {
        String expected = identity(requested);
        // An empty identity never matches, not even another empty one.
        return !expected.isEmpty() && expected.equals(identity(current));
    }

    static String owner(String body) {
        return literal(body, OWNER, 1);
    }

    /**
     * Returns the group only when exactly one match exists across all inline scripts. No match, or
     * two or more matches (even identical ones), gives "". For example, user_hash set in two
     * separate scripts makes count reach 2 and returns "".
     */
    private static String literal(String body, Pattern pattern, int group) {
        Matcher scripts = SCRIPT.matcher(body);
        int count = 0;
        String result = "";
        while (scripts.find()) {
            // Scripts that have a src attribute are skipped, so only inline code is read.
            if (Pattern.compile("(?i)\\bsrc\\s*=").matcher(scripts.group(1)).find()) continue;
            Matcher m = pattern.matcher(scripts.group(2));
            while (m.find()) {
                if (++count > 1) return "";
                result = m.group(group);
            }
        }
        return result;
    }

    static String refreshed(String body, String requested) {
        // A refresh requires a chapter URL on a manifest website and a single owner id on the
        // page, then a single hash.
        if (!website(requested) || !SourceRuntime.current().chapterUrl(requested)
                || owner(body).isEmpty()) return "";
        String hash = literal(body, HASH, 2);
        if (hash.isEmpty()) return "";
        URI u = URI.create(withoutToken(requested));
        String candidate = u.getScheme() + "://" + u.getRawAuthority() + u.getRawPath()
                + (u.getRawQuery() == null || u.getRawQuery().isEmpty() ? "?" : "?" + u.getRawQuery() + "&")
                + "d=" + hash;
        // The candidate is returned only if it still resolves to the requested chapter on the same
        // origin; otherwise the result is "".
        return sameChapter(requested, candidate)
                && GroupleSources.origin(requested).equals(GroupleSources.origin(candidate))
                ? candidate : "";
    }

    static boolean placeholder(String body, String chapterAddress) {
        try {
            Matcher init = Pattern.compile(
                    "\\brm_h\\.readerInit\\(\\s*chapterInfo\\s*,\\s*(\\[)").matcher(body);
            if (!init.find()) return false;
            // Parsing starts at the captured "[" and JSONTokener stops at the end of that array,
            // so the script text after it is ignored.
            Object parsed = new JSONTokener(
                    body.substring(init.start(1))).nextValue();
            if (!(parsed instanceof JSONArray)) return false;
            JSONArray pages = (JSONArray) parsed;
            // Only arrays of 1 to 1000 entries are examined.
            if (pages.length() < 1 || pages.length() > 1000) return false;
            for (int i = 0; i < pages.length(); i++) {
                JSONArray page = pages.optJSONArray(i);
                if (page == null || page.length() < 3) continue;
                // An entry needs at least three elements. Elements 0 and 2 are joined and resolved
                // against the chapter address.
                String pageAddress = ZazaSource.resolve(chapterAddress,
                        page.optString(0) + page.optString(2));
                URI pageUri = URI.create(pageAddress);
                // Returns true as soon as any page on the chapter's origin has exactly the path
                // /static/deleted1.png.
                if (GroupleSources.origin(chapterAddress).equals(
                        GroupleSources.origin(pageAddress))
                        && "/static/deleted1.png".equals(pageUri.getPath())) return true;
            }
        } catch (Exception ignored) {
            // Any parse or URI failure counts as no placeholder.
            return false;
        }
        return false;
    }
}
