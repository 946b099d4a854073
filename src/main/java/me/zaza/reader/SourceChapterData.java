/*
 * Checks, builds and re-verifies JSON records that pair chapters of one work with chapters of a
 * work from another source, and proposes new pairings. valid and urls check the shape of a match
 * array. fingerprint hashes chapter facts so a stored entry can be tested against the current
 * chapter lists. current, match and mapped require the other book to hold the mirrored entry
 * before a chapter URL is mapped across, and checkpoint re-checks a saved mapping. suggestions
 * scores chapters by title, number and chapter ranges. All state lives in the JSON passed in.
 */
package me.zaza.reader;

import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class SourceChapterData {
    /**
     * These cap the entries in one match array, the chapter URLs on one side of an entry, and the
     * serialized UTF-8 size of the array.
     */
    static final int MAX_MATCHES = 32, MAX_GROUP = 4, MAX_BYTES = 32768;
    /**
     * valid requires the entry length to equal this set's size and every key to be in it, so an
     * entry has exactly these keys, no more and no fewer.
     */
    static final Set<String> FIELDS = new HashSet<>(Arrays.asList("id", "targetWork", "left", "right", "leftFingerprint", "rightFingerprint", "leftLink", "rightLink", "confirmedAt"));

    /**
     * Returns true only for 1 to MAX_GROUP distinct strings, each already in canonical chapterUrl
     * form, each belonging to owner's work, and all with one variant; a five-element array or any
     * exception gives false.
     */
    static boolean urls(String owner, JSONArray value) {
        if (value == null || value.length() < 1 || value.length() > MAX_GROUP) return false;
        Set<String> seen = new HashSet<>();
        String host = null;
        try {
            for (int i = 0; i < value.length(); i++) {
                Object item = value.get(i);
                if (!(item instanceof String)) return false;
                String url = (String) item;
                if (!url.equals(UrlPolicy.chapterUrl(url)) || !owner.equals(SyncPolicy.work(url)) || !seen.add(url)) return false;
                String current = SourceLinkData.variant(url);
                // The first URL fixes the variant, and every later URL must share it.
                if (host != null && !host.equals(current)) return false;
                host = current;
            }
            return true;
        } catch (Exception e) { return false; }
    }

    /**
     * Size checks run before any parsing; an empty array passes as long as owner is a work, while
     * null fails.
     */
    static boolean valid(String owner, JSONArray value) {
        if (!SourceLinkData.work(owner) || value == null || value.length() > MAX_MATCHES || value.toString().getBytes(StandardCharsets.UTF_8).length > MAX_BYTES) return false;
        Set<String> id = new HashSet<>(), left = new HashSet<>(), right = new HashSet<>();
        try {
            for (int i = 0; i < value.length(); i++) {
                JSONObject item = value.getJSONObject(i);
                String target = item.getString("targetWork"), proof = item.getString("id");
                // The id must be a lowercase UUID-shaped string that is unique in the array, and
                // the target must come from a different source than owner.
                if (item.length() != FIELDS.size() || !SourceLinkData.work(target) || SourceLinkData.source(owner).equals(SourceLinkData.source(target)) || !proof.matches("[0-9a-f]{8}(-[0-9a-f]{4}){3}-[0-9a-f]{12}") || !id.add(proof)) return false;
                for (Iterator<String> keys = item.keys(); keys.hasNext(); ) if (!FIELDS.contains(keys.next())) return false;
                if (!urls(owner, item.getJSONArray("left")) || !urls(target, item.getJSONArray("right")) || !item.getString("leftFingerprint").matches("[0-9a-f]{64}") || !item.getString("rightFingerprint").matches("[0-9a-f]{64}")) return false;
                JSONObject l = item.getJSONObject("leftLink"), r = item.getJSONObject("rightLink");
                // Each link must point back across the pair: leftLink names the target, rightLink
                // names owner, and each passes SourceLinkData.valid as a one-element array.
                if (!target.equals(l.optString("work")) || !owner.equals(r.optString("work")) || !SourceLinkData.valid(owner, new JSONArray().put(l)) || !SourceLinkData.valid(target, new JSONArray().put(r))) return false;
                // The doubleValue check against getLong rejects fractional values such as 1.5.
                Object time = item.get("confirmedAt");
                // integral positive timestamp, at most one day in the future
                if (!(time instanceof Number) || ((Number) time).doubleValue() != item.getLong("confirmedAt") || item.getLong("confirmedAt") < 1 || item.getLong("confirmedAt") > System.currentTimeMillis() + 86400000L) return false;
                // The keys join the target and the URL, so a chapter may sit on one side of only
                // one entry per target work; any repeat fails the whole array.
                for (int j = 0; j < item.getJSONArray("left").length(); j++) if (!left.add(target + "\n" + item.getJSONArray("left").getString(j))) return false;
                for (int j = 0; j < item.getJSONArray("right").length(); j++) if (!right.add(target + "\n" + item.getJSONArray("right").getString(j))) return false;
            }
            return true;
        } catch (Exception e) { return false; }
    }

    /**
     * Returns the one chapter whose url equals the argument, or null if there is no chapter list,
     * it has over 100000 items, there is no match, or the URL occurs twice.
     */
    static JSONObject chapter(JSONObject book, String url) {
        JSONArray list = book.optJSONArray("chapters");
        if (list == null || list.length() > 100000) return null;
        JSONObject found = null;
        for (int i = 0; i < list.length(); i++) {
            JSONObject current = list.optJSONObject(i);
            if (current != null && url.equals(current.optString("url"))) {
                if (found != null) return null;
                found = current;
            }
        }
        return found;
    }
    /**
     * The result is always 64 lowercase hex characters, which is the form valid demands of stored
     * fingerprints.
     */
    static String hash(String value) { try { byte[] b = MessageDigest.getInstance("SHA-256").digest(value.getBytes(StandardCharsets.UTF_8)); StringBuilder out = new StringBuilder(); for (byte item : b) out.append(String.format(Locale.ROOT, "%02x", item & 255)); return out.toString(); } catch (Exception e) { throw new IllegalStateException(e); } }
    /**
     * Hashes url, title, volume, number and displayNumber of each chapter in the order of urls, so
     * renaming, renumbering or reordering changes the result. On failure it returns an empty
     * string, which never equals a stored 64-character fingerprint.
     */
    static String fingerprint(JSONObject book, JSONArray urls) {
        if (!urls(book.optString("url"), urls)) return "";
        try {
            JSONArray facts = new JSONArray();
            for (int i = 0; i < urls.length(); i++) {
                String url = urls.getString(i);
                JSONObject chapter = chapter(book, url);
                if (chapter == null) return "";
                facts.put(new JSONArray().put(url).put(chapter.optString("title")).put(chapter.optString("volume")).put(chapter.optString("number")).put(chapter.optString("displayNumber")));
            }
            return hash(facts.toString());
        } catch (Exception e) { return ""; }
    }
    /**
     * Builds the mirrored entry expected on the other book: it swaps every left/right field and
     * sets targetWork to source, while id and confirmedAt carry over unchanged.
     */
    static JSONObject reversed(String source, JSONObject value) throws JSONException { return new JSONObject(value.toString()).put("targetWork", source).put("left", value.getJSONArray("right")).put("right", value.getJSONArray("left")).put("leftFingerprint", value.getString("rightFingerprint")).put("rightFingerprint", value.getString("leftFingerprint")).put("leftLink", value.getJSONObject("rightLink")).put("rightLink", value.getJSONObject("leftLink")); }
    static boolean contains(JSONArray array, String url) { if (array == null) return false; for (int i = 0; i < array.length(); i++) if (url.equals(array.optString(i))) return true; return false; }

    /**
     * The owner fields of both books must be the same non-empty, non-guest value. The incoming
     * book's source link back to leftBook must match the entry's rightLink.
     */
    static boolean current(JSONObject outgoing, JSONObject incoming, JSONObject outgoingLink, JSONObject entry) {
        try {
            String leftBook = outgoing.getString("url"), rightBook = incoming.getString("url");
            String library = outgoing.optString("sourceChapterMatchesOwner");
            if (library.isEmpty() || library.equals("guest") || !library.equals(outgoing.optString("sourceLinksOwner")) || !library.equals(incoming.optString("sourceChapterMatchesOwner")) || !library.equals(incoming.optString("sourceLinksOwner")) || !LinkedBookmarkData.sameProof(entry.optJSONObject("rightLink"), LinkedBookmarkData.link(incoming.optJSONArray("sourceLinks"), leftBook))) return false;
            // Both chapter lists must be complete, and both fingerprints are recomputed now, so
            // any change to the matched chapters makes a stored entry stale.
            if (!outgoing.optBoolean("chapterListComplete") || !incoming.optBoolean("chapterListComplete") || !valid(leftBook, new JSONArray().put(entry)) || !rightBook.equals(entry.getString("targetWork")) || !LinkedBookmarkData.sameProof(outgoingLink, entry.getJSONObject("leftLink")) || !entry.getString("leftFingerprint").equals(fingerprint(outgoing, entry.getJSONArray("left"))) || !entry.getString("rightFingerprint").equals(fingerprint(incoming, entry.getJSONArray("right")))) return false;
            JSONArray array = incoming.optJSONArray("sourceChapterMatches");
            // The incoming book's whole match array must be valid and must contain the reversal of
            // this entry.
            if (!valid(rightBook, array)) return false;
            JSONObject expected = reversed(leftBook, entry);
            for (int i = 0; i < array.length(); i++) if (LinkedBookmarkData.sameProof(expected, array.getJSONObject(i))) return true;
            return false;
        } catch (Exception e) { return false; }
    }

    /**
     * Returns the first valid entry whose left side holds the canonical form of url and that still
     * passes current, or null.
     */
    static JSONObject match(String url, JSONObject outgoingLink, JSONObject outgoing, JSONObject incoming) {
        JSONArray matches = outgoing.optJSONArray("sourceChapterMatches");
        if (!valid(outgoing.optString("url"), matches)) return null;
        final String chapter;
        try { chapter = UrlPolicy.chapterUrl(url); } catch (Exception e) { return null; }
        for (int i = 0; i < matches.length(); i++) { JSONObject entry = matches.optJSONObject(i); if (contains(entry.optJSONArray("left"), chapter) && current(outgoing, incoming, outgoingLink, entry)) return entry; }
        return null;
    }
    /**
     * Returns a copy of the incoming chapter named by the entry's first right URL, with a copy of
     * the entry under sourceChapterMatch. For a split entry whose right side is [a, b], this maps
     * to a.
     */
    static JSONObject mapped(String url, JSONObject outgoingLink, JSONObject outgoing, JSONObject incoming) { JSONObject entry = match(url, outgoingLink, outgoing, incoming); if (entry == null) return null; JSONObject match = chapter(incoming, entry.optJSONArray("right").optString(0)); if (match == null) return null; try { return new JSONObject(match.toString()).put("sourceChapterMatch", new JSONObject(entry.toString())); } catch (Exception e) { return null; } }
    /**
     * Re-checks a saved mapping: the entry must be valid for url's work and contain url on its
     * left, value must be the first right chapter, and linkProof must match leftLink.
     */
    static boolean checkpoint(JSONObject value, String url, JSONObject linkProof) {
        try {
            JSONObject entry = value.getJSONObject("sourceChapterMatch");
            return valid(SyncPolicy.work(url), new JSONArray().put(entry)) && contains(entry.getJSONArray("left"), UrlPolicy.chapterUrl(url)) && value.getString("url").equals(entry.getJSONArray("right").getString(0)) && LinkedBookmarkData.sameProof(linkProof, entry.getJSONObject("leftLink"));
        } catch (Exception e) { return false; }
    }

    /**
     * After titleKey and the ё to е swap, a marker with a number, such as "Chapter 3", becomes a
     * space. Runs of digits, punctuation and separators then collapse to single spaces.
     */
    static String title(String value) {
        return SourceLinkData.titleKey(value).replace('ё', 'е').replaceAll("(?iu)(?:глава|chapter|том|volume|часть|part|эпизод|episode)\\s*[-№#:]*\\s*\\d+(?:[.,]\\d+)?", " ").replaceAll("[\\p{N}\\p{P}\\p{Z}]+", " ").trim();
    }
    /**
     * A title like "Глава 5" normalizes to an empty string and fails the length check, so a
     * number-only title never counts as a title match.
     */
    static boolean substantive(String value) { String title = title(value); return title.length() >= 6 && !title.matches("(?iu)глава|chapter|том|volume|часть|part|экстра|extra|бонус|bonus|special|omake|без названия|untitled|эпизод|episode"); }
    /**
     * The English words must be whole words, but the Russian stems match anywhere, so inflected
     * forms also count.
     */
    static boolean extra(String value) { return Pattern.compile("(?iu)\\b(?:extra|bonus|special|omake|epilogue|prologue|side story)\\b|(?:экстра|бонус|дополнительн|спецвыпуск|эпилог|пролог|побочн)").matcher(value).find(); }
    /**
     * Prefers the number ReadOrder reads from the URL and falls back to parsing the number field;
     * it gives null when neither works.
     */
    static BigDecimal number(JSONObject chapter) { ReadOrder.Point point = ReadOrder.point(chapter.optString("url")); if (point != null && point.number != null) return point.number; try { return new BigDecimal(chapter.optString("number")); } catch (Exception e) { return null; } }

    /**
     * Keeps chapters with the given variant that belong to the book's work, dropping repeated URLs
     * and chapters whose URL makes SyncPolicy.work throw. They sort by the volume ReadOrder reads
     * from the URL, then by number; a missing volume or number sorts last.
     */
    static List<JSONObject> chapters(JSONObject book, String host) {
        List<JSONObject> result = new ArrayList<>(); JSONArray array = book.optJSONArray("chapters"); if (array == null || array.length() > 100000) return result; Set<String> seen = new HashSet<>();
        for (int i = 0; i < array.length(); i++) { JSONObject item = array.optJSONObject(i); if (item == null || !host.equals(SourceLinkData.variant(item.optString("url")))) continue; try { if (!book.optString("url").equals(SyncPolicy.work(item.optString("url"))) || !seen.add(item.optString("url"))) continue; result.add(item); } catch (Exception ignored) {} }
        result.sort(Comparator.comparing((JSONObject chapter) -> { ReadOrder.Point point = ReadOrder.point(chapter.optString("url")); return point == null ? null : point.volume; }, Comparator.nullsLast(Comparator.naturalOrder())).thenComparing(SourceChapterData::number, Comparator.nullsLast(Comparator.naturalOrder()))); return result;
    }
    /**
     * "Главы 10-12" yields [10, 11, 12]. Only spans of two to four numbers are kept, so "5-5" and
     * "1-10" yield an empty array.
     */
    static JSONArray range(JSONObject value) {
        Matcher match = Pattern.compile("(?iu)(?:глава|главы|chapters?|ch\\.?)\\s*(\\d{1,6})\\s*[-–—]\\s*(\\d{1,6})(?!\\d)").matcher(value.optString("title"));
        JSONArray result = new JSONArray();
        if (match.find()) { int left = Integer.parseInt(match.group(1)), right = Integer.parseInt(match.group(2)); if (right > left && right - left < 4) for (int i = left; i <= right; i++) result.put(i); }
        return result;
    }

    /**
     * Every suggestion needs review. A title match scores .95, and a number match scores .45 only
     * when titles do not match. Ranges in titles add merged or split groups at .85. The results
     * are sorted by score, deduplicated by left/right pair and capped at MAX_MATCHES.
     */
    static JSONArray suggestions(JSONObject leftChapter, JSONObject leftBook, JSONObject rightBook, String rightHost) throws JSONException {
        List<JSONObject> target = chapters(rightBook, rightHost);
        List<JSONObject> entries = new ArrayList<>();
        String leftTitle = title(leftChapter.optString("title"));
        for (JSONObject rightChapter : target) {
            // A chapter marked as extra is only ever paired with another extra chapter.
            if (extra(leftChapter.optString("title")) != extra(rightChapter.optString("title"))) continue;
            BigDecimal leftNumber = number(leftChapter), rightNumber = number(rightChapter);
            String reason = ""; double score = 0;
            if (substantive(leftChapter.optString("title")) && leftTitle.equals(title(rightChapter.optString("title")))) { reason = "title"; score = .95; }
            else if (leftNumber != null && rightNumber != null && leftNumber.compareTo(rightNumber) == 0) { reason = "number"; score = .45; }
            if (!reason.isEmpty()) entries.add(new JSONObject().put("left", new JSONArray().put(leftChapter.getString("url"))).put("right", new JSONArray().put(rightChapter.getString("url"))).put("reason", reason).put("score", score).put("requiresReview", true));
            JSONArray rightRange = range(rightChapter);
            // For example, left number 11 and a right title "Chapters 10-12" look for one left
            // chapter each for 10, 11 and 12 on the left chapter's variant.
            if (rightRange.length() > 1 && leftNumber != null && containsNumber(rightRange, leftNumber)) {
                List<JSONObject> outgoing = chapters(leftBook, SourceLinkData.variant(leftChapter.optString("url")));
                JSONArray group = groupForRange(outgoing, rightRange);
                // groupForRange returns an empty array on any gap or ambiguity, so the equal
                // length means every number in the range was found.
                if (group.length() == rightRange.length()) entries.add(new JSONObject().put("left", group).put("right", new JSONArray().put(rightChapter.getString("url"))).put("reason", "merged").put("score", .85).put("requiresReview", true));
            }
        }
        JSONArray leftRange = range(leftChapter);
        if (leftRange.length() > 1) {
            JSONArray group = groupForRange(target, leftRange);
            if (group.length() == leftRange.length()) entries.add(new JSONObject().put("left", new JSONArray().put(leftChapter.getString("url"))).put("right", group).put("reason", "split").put("score", .85).put("requiresReview", true));
        }
        // Because the sort is stable, equal scores keep insertion order. The dedupe below then
        // keeps the first, highest-scored copy of each pair.
        entries.sort((a, b) -> Double.compare(b.optDouble("score"), a.optDouble("score")));
        JSONArray result = new JSONArray(); Set<String> used = new HashSet<>();
        for (JSONObject item : entries) { if (!used.add(item.getJSONArray("left").toString() + "|" + item.getJSONArray("right").toString())) continue; result.put(item); if (result.length() == MAX_MATCHES) break; }
        return result;
    }
    /**
     * compareTo ignores scale, so 11.0 matches 11.
     */
    static boolean containsNumber(JSONArray array, BigDecimal value) { for (int i = 0; i < array.length(); i++) if (value.compareTo(BigDecimal.valueOf(array.optInt(i))) == 0) return true; return false; }
    /**
     * For each number in the range it needs exactly one non-extra chapter with that number. Zero
     * or two matches return an empty array, which callers detect by the length mismatch.
     */
    static JSONArray groupForRange(List<JSONObject> chapters, JSONArray range) { JSONArray result = new JSONArray(); for (int i = 0; i < range.length(); i++) { JSONObject found = null; for (JSONObject item : chapters) { BigDecimal value = number(item); if (value != null && value.compareTo(BigDecimal.valueOf(range.optInt(i))) == 0 && !extra(item.optString("title"))) { if (found != null) return new JSONArray(); found = item; } } if (found == null) return new JSONArray(); result.put(found.optString("url")); } return result; }
    private SourceChapterData() {}
}
