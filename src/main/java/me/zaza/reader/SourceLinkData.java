/*
 * Checks and edits the JSON links that tie a work in one source to the same work in another, and
 * uses a link to map a source chapter to its target chapter. Links are six-key objects built by
 * link, replaced or dropped by put and remove, and vetted by valid. The query variant on each side
 * must match the one the link records, and checkpoint combines these checks to confirm a chapter
 * checkpoint in a sync record.
 */
package me.zaza.reader;

import java.math.BigDecimal;
import java.net.URI;
import java.text.Normalizer;
import java.util.HashSet;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

final class SourceLinkData {
    static final int LIMIT = 8;

    /**
     * Matches when the expected key occurs inside the key of the title or of any alternative
     * title; a blank expected title matches anything.
     */
    static boolean matchesTitle(JSONObject manga, String expected) {
        var key = titleKey(expected);
        if (key.isEmpty()) return true;
        if (titleKey(manga.optString("title")).contains(key)) return true;
        var names = manga.optJSONArray("alternativeTitles");
        if (names != null) {
            for (int i = 0; i < names.length(); i++) {
                if (titleKey(names.optString(i)).contains(key)) return true;
            }
        }
        return false;
    }

    /**
     * NFKC folds compatibility forms such as full-width letters, then runs of whitespace collapse,
     * so " Foo\t Bar " becomes "foo bar".
     */
    static String titleKey(String value) {
        return Normalizer.normalize(value, Normalizer.Form.NFKC)
                .toLowerCase(Locale.ROOT).trim().replaceAll("\\s+", " ");
    }

    /**
     * The first checker that claims the URL and sees a work URL supplies the id, with manifest
     * adapters tried first; the result is empty when none does.
     */
    static String source(String value) {
        var manifest = SourceAdapters.forUrl(value);
        if (manifest != null && manifest.workUrl(value)) return manifest.id;
        if (RemangaUrls.workUrl(value)) return "remanga";
        if (MangaLibUrls.workUrl(value)) return "mangalib";
        var grouple = GroupleSources.forUrl(value);
        if (grouple != null && grouple.manifest().workUrl(value)) return grouple.id;
        return "";
    }

    /**
     * True only for a recognised source whose URL already equals its canonical work form; any
     * failure gives false.
     */
    static boolean work(String value) {
        try {
            return !source(value).isEmpty() && value.equals(SyncPolicy.work(value));
        } catch (Exception ignored) {
            return false;
        }
    }

    /**
     * Raw query of the canonical chapter URL, or empty when there is none or the URL cannot be
     * parsed.
     */
    static String variant(String value) {
        try {
            var query = URI.create(UrlPolicy.chapterUrl(value)).getRawQuery();
            return query == null ? "" : query;
        } catch (Exception ignored) {
            return "";
        }
    }

    /**
     * When present, the manifest's identity rules decide; sources outside the three listed ids use
     * the defaults instead. The defaults declare no parameters, so they accept only an empty
     * query.
     */
    static boolean variantValid(String source, String query) {
        var manifest = SourceAdapters.policy(source);
        if (manifest != null && manifest.ota != null
                && (manifest.ota.identityRules != null
                || !"zazaza".equals(source)
                && !"mangalib".equals(source)
                && !"remanga".equals(source)))
            return (manifest.ota.identityRules == null ? SourceIdentityRulesDefault.RULES
                    : manifest.ota.identityRules).variant(query);
        // Otherwise fixed patterns apply: one listed id takes only an empty query, another also
        // accepts a positive bid, and every other source also accepts d with an optional tran, or
        // tran alone.
        if ("remanga".equals(source)) return query.isEmpty();
        return query.isEmpty() || ("mangalib".equals(source)
                ? query.matches("bid=[1-9][0-9]{0,11}")
                : query.matches("(?:d=[A-Za-z0-9_-]{1,100}(?:&tran=[0-9]{1,12})?|tran=[0-9]{1,12})"));
    }

    /**
     * An empty array is valid. Each link needs exactly the six keys that link writes, a canonical
     * target in a different source, a target not seen before, confirmed literally true, a Boolean
     * numberingConfirmed, and variants valid for their own sources; a missing key or wrong type
     * throws and gives false.
     */
    static boolean valid(String sourceUrl, JSONArray links) {
        if (!work(sourceUrl) || links == null || links.length() > LIMIT) return false;
        var seen = new HashSet<String>();
        try {
            for (int i = 0; i < links.length(); i++) {
                var link = links.getJSONObject(i);
                var target = link.getString("work");
                if (link.length() != 6 || !work(target) || sourceUrl.equals(target)
                        || source(sourceUrl).equals(source(target)) || !seen.add(target)
                        || !(link.get("confirmed") instanceof Boolean)
                        || !link.getBoolean("confirmed")
                        || !(link.get("numberingConfirmed") instanceof Boolean)
                        || !variantValid(source(sourceUrl), link.getString("sourceVariant"))
                        || !variantValid(source(target), link.getString("targetVariant")))
                    return false;
                var time = link.get("confirmedAt");
                // Only integral JSON numbers pass; a Double or String timestamp fails.
                if (!(time instanceof Long) && !(time instanceof Integer)) return false;
                long confirmedAt = link.getLong("confirmedAt");
                // Allows one day (86400000 ms) of future clock skew; zero or negative times fail.
                if (confirmedAt < 1L || confirmedAt > System.currentTimeMillis() + 86400000L)
                    return false;
            }
            return true;
        } catch (Exception ignored) {
            return false;
        }
    }

    static JSONObject link(String targetUrl, boolean numbered, String sourceVariant,
                           String targetVariant) throws Exception {
        // Writes exactly the six keys that valid requires, stamped with the current time.
        return new JSONObject().put("work", targetUrl).put("confirmed", true)
                .put("numberingConfirmed", numbered).put("sourceVariant", sourceVariant)
                .put("targetVariant", targetVariant).put("confirmedAt", System.currentTimeMillis());
    }

    /**
     * Replaces any link to the same work by appending the new one last, so each target appears
     * once and the others keep their order.
     */
    static JSONArray put(JSONArray existing, JSONObject link) throws Exception {
        var output = new JSONArray();
        if (existing != null) {
            for (int i = 0; i < existing.length(); i++) {
                var current = existing.getJSONObject(i);
                if (!current.optString("work").equals(link.getString("work")))
                    output.put(current);
            }
        }
        return output.put(link);
    }

    static JSONArray remove(JSONArray existing, String targetUrl) throws Exception {
        var output = new JSONArray();
        if (existing != null) {
            for (int i = 0; i < existing.length(); i++) {
                var current = existing.getJSONObject(i);
                if (!current.optString("work").equals(targetUrl)) output.put(current);
            }
        }
        return output;
    }

    /**
     * Returns the one target chapter, in the link's work and target variant, whose volume and
     * number equal the source URL's by value, so 2 matches 2.0. Unconfirmed numbering, a different
     * source variant, or two distinct matching URLs give null; the same URL listed twice counts
     * once.
     */
    static JSONObject mappedChapter(String sourceUrl, JSONObject link, JSONArray targetChapters) {
        if (!link.optBoolean("confirmed") || !link.optBoolean("numberingConfirmed")
                || !variant(sourceUrl).equals(link.optString("sourceVariant"))) return null;
        var source = ReadOrder.point(sourceUrl);
        if (source == null || source.volume == null || source.number == null
                || targetChapters == null) return null;
        var target = new HashSet<String>();
        JSONObject match = null;
        for (int i = 0; i < targetChapters.length(); i++) {
            var chapter = targetChapters.optJSONObject(i);
            if (chapter == null) continue;
            var chapterUrl = chapter.optString("url");
            var point = ReadOrder.point(chapterUrl);
            if (point != null && point.volume != null && point.number != null
                    && point.work.equals(link.optString("work"))
                    && variant(chapterUrl).equals(link.optString("targetVariant"))
                    && source.volume.compareTo(point.volume) == 0
                    && source.number.compareTo(point.number) == 0
                    && target.add(chapterUrl)) {
                if (match != null) return null;
                match = chapter;
            }
        }
        return match;
    }

    /**
     * Only type 0 records flagged chapterCheckpoint qualify, and the proof must validate as a link
     * of the canonical work of sourceLinkedFrom. The url is then mapped through SourceChapterData
     * when sourceChapterMatch exists, or else through mappedChapter with url as the only
     * candidate; any missing key or parse failure gives false.
     */
    static boolean checkpoint(JSONObject sync, int type) {
        if (!sync.optBoolean("chapterCheckpoint") || type != 0) return false;
        try {
            var sourceUrl = sync.getString("sourceLinkedFrom");
            var targetUrl = SyncPolicy.work(sourceUrl);
            var url = sync.getString("url");
            var link = sync.getJSONObject("sourceLinkProof");
            if (!valid(targetUrl, new JSONArray().put(link))) return false;
            var mapped = sync.has("sourceChapterMatch") ? SourceChapterData.checkpoint(sync, sourceUrl, link)
                    ? new JSONObject().put("url", url) : null
                    : mappedChapter(sourceUrl, link, new JSONArray()
                    .put(new JSONObject().put("url", url)));
            var target = ReadOrder.point(sync);
            var meta = sync.getJSONObject("syncMeta");
            // Number-only fallback: with confirmed numbering and matching variants, a target
            // number at or below the source's is accepted without comparing volumes, so source 10
            // accepts 9.5 or 10 but not 11.
            if (!sync.has("sourceChapterMatch") && sync.optBoolean("sourceChapterNumberMatch")) {
                var linked = ReadOrder.point(sourceUrl);
                if (link.optBoolean("numberingConfirmed") && linked != null
                        && linked.number != null && target != null && target.number != null
                        && target.work.equals(link.optString("work"))
                        && variant(sourceUrl).equals(link.optString("sourceVariant"))
                        && variant(url).equals(link.optString("targetVariant"))
                        && target.number.compareTo(linked.number) <= 0)
                    mapped = new JSONObject().put("url", url);
            }
            // vol and num go through toString, so 3 and 3.0 both equal a target of 3.
            return mapped != null && target != null && target.volume != null
                    && target.number != null && target.volume.compareTo(
                    new BigDecimal(meta.get("vol").toString())) == 0
                    && target.number.compareTo(
                    new BigDecimal(meta.get("num").toString())) == 0;
        } catch (Exception ignored) {
            return false;
        }
    }

    private SourceLinkData() {
    }
}
