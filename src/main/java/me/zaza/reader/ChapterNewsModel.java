/*
 * Turns a flat list of chapter-update JSON items into per-work groups for display. Each item
 * becomes a Row whose volume and number come from ReadOrder.point on its URL, then from its
 * "volume" and "number" fields, then from its title pattern. group() drops duplicates, collects
 * rows per work, orders each work's chapters and puts works with the newest detection first.
 * occupied() tells whether a row's state is one of the in-progress download states.
 */
package me.zaza.reader;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

final class ChapterNewsModel {
    /**
     * Matches an optional "том", a volume, a separator (a dash, an en dash, a middle dot or
     * "глава"), an optional second "глава", then a chapter number, and ignores the rest; for
     * example, "2 - 15.5 Пролог" gives volume 2 and number 15.5.
     */
    private static final Pattern NUMBERED = Pattern.compile("(?iu)(?:том\\s*)?([0-9]+(?:[.,][0-9]+)?)\\s*(?:[-–·]|глава)\\s*(?:глава\\s*)?([0-9]+(?:[.,][0-9]+)?).*");
    static final class Row {
        final JSONObject item; final String url; final BigDecimal volume; final BigDecimal number; final String title; JSONObject local; String state = "";
        Row(JSONObject value) {
            item = value; url = value.optString("url"); ReadOrder.Point order = ReadOrder.point(url);
            BigDecimal volumeValue = order == null ? null : order.volume; BigDecimal numberValue = order == null ? null : order.number;
            if (numberValue == null) { volumeValue = decimal(value.optString("volume")); numberValue = decimal(value.optString("number")); }
            String text = value.optString("title").trim();
            if (numberValue == null) { Matcher match = NUMBERED.matcher(text); if (match.matches()) {
                volumeValue = decimal(match.group(1)); numberValue = decimal(match.group(2)); } }
            // The volume defaults to 1 only when a number was found, and stays null otherwise, so
            // the sort only checks number. Trailing zeros are stripped in the title, e.g. 2.50
            // shows as 2.5.
            volume = numberValue == null ? null : (volumeValue == null ? BigDecimal.ONE : volumeValue); number = numberValue;
            title = number == null ? (text.isEmpty() ? "Глава" : text) : "Том " + volume.stripTrailingZeros().toPlainString()
                    + " · глава " + number.stripTrailingZeros().toPlainString();
        }
    }
    static final class Group {
        final String work; String title = ""; String source = ""; JSONObject cover = new JSONObject(); long latest;
        final List<Row> rows = new ArrayList<>(); Group(String value) { work = value; }
    }

    static BigDecimal decimal(String value) {
        // Accepts up to nine digits on each side of a comma or dot; "12,5" becomes 12.5, while
        // "1e3" or "-1" gives null.
        try { return value.trim().matches("[0-9]{1,9}(?:[.,][0-9]{1,9})?") ?
                new BigDecimal(value.trim().replace(',', '.')) : null; }
        catch (Exception error) { return null; }
    }
    static List<Group> group(List<JSONObject> items) {
        Map<String, Group> works = new LinkedHashMap<>(); Set<String> unique = new HashSet<>();
        for (JSONObject item : items) { String work = item.optString("work"); String url = item.optString("url");
            // Items without a work or URL are skipped. Repeats of the same work and URL keep only
            // the first, and the newline separator keeps those pairs distinct.
            if (work.isEmpty() || url.isEmpty() || !unique.add(work + "\n" + url)) continue;
            Group group = works.computeIfAbsent(work, Group::new); group.rows.add(new Row(item));
            group.latest = Math.max(group.latest, item.optLong("detectedAt"));
            // The first non-empty workTitle seen for the work wins.
            if (group.title.isEmpty()) group.title = item.optString("workTitle"); }
        // Numbered rows come first, by volume and then number. Unnumbered rows follow, and ties
        // break on translationBranch and then URL so the order is deterministic.
        for (Group group : works.values()) group.rows.sort((first, second) -> {
            if (first.number != null && second.number != null) {
                int branch = first.volume.compareTo(second.volume); if (branch != 0) return branch;
                branch = first.number.compareTo(second.number); if (branch != 0) return branch;
            } else if (first.number != null || second.number != null) return first.number != null ? -1 : 1;
            int source = first.item.optString("translationBranch").compareTo(second.item.optString("translationBranch"));
            return source == 0 ? first.url.compareTo(second.url) : source;
        });
        List<Group> result = new ArrayList<>(works.values());
        // latest is the largest detectedAt, or 0 when absent. Works are sorted newest first, and
        // equal times fall back to the work id in ascending order.
        result.sort(Comparator.comparingLong((Group item) -> item.latest).reversed().thenComparing(item -> item.work));
        return result;
    }
    /**
     * The empty default state of a Row is not in the list, so it counts as free.
     */
    static boolean occupied(String state) {
        return Arrays.asList("waiting", "running", "verifying", "retry", "network", "paused").contains(state);
    }
    private ChapterNewsModel() {}
}
