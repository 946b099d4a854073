/*
 * Guards automatic tracker progress: valid checks that a stored tracker record has the expected
 * shape and value ranges, and completedNext decides whether finishing a chapter may advance
 * progress by exactly one. completedNext works from the chapter list of one work, parsed through
 * ReadOrder, and returns -1 whenever that list is ambiguous, inconsistent or incomplete, so
 * callers act only on a non-negative result.
 */
package me.zaza.reader;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

final class HubTrackerPolicy {
    /**
     * Rejects null. listId must be 36 characters of hex digits and hyphens, entryId must name an
     * anime or manga with a positive id of up to twenty digits, and autoProgress must be a real
     * boolean, not a string.
     */
    static boolean valid(JSONObject tracker) {
        if (tracker == null
            || !"shikimori".equals(tracker.optString("provider"))
            || !tracker.optString("listId").matches("[0-9a-fA-F-]{36}")
            || !tracker.optString("entryId").matches("shikimori:(anime|manga):[1-9][0-9]{0,19}")
            || !(tracker.opt("autoProgress") instanceof Boolean)) {
            return false;
        }
        if (!Arrays.asList("planned", "current", "completed", "on_hold", "dropped", "repeating")
            .contains(tracker.optString("status"))) {
            return false;
        }
        // Each numeric field must be a whole, non-negative number. Score is capped at 100 and must
        // be a multiple of 10, so 70 passes and 75 fails; progress and volumes may reach 1000000.
        for (String field : new String[] {"progress", "volumes", "score"}) {
            Object value = tracker.opt(field);
            if (!(value instanceof Number)) {
                return false;
            }
            double number = ((Number) value).doubleValue();
            if (number != Math.floor(number) || number < 0 || number > (field.equals("score") ? 100 : 1000000)
                || (field.equals("score") && number % 10 != 0)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Returns the chapter number to store, which is always progress + 1, or -1 to leave progress
     * unchanged.
     */
    static int completedNext(String manga, JSONArray source, String chapterUrl, int progress) {
        if (progress < 0 || progress >= 1000000 || source == null || source.length() == 0 || source.length() > 100000) {
            return -1;
        }
        ReadOrder.Point completed = ReadOrder.point(chapterUrl);
        if (completed == null || !manga.equals(completed.work)) {
            return -1;
        }
        // When the URL alone lacks number or volume, resolve them from the matching chapter entries.
        boolean canonical = completed.number != null && completed.volume != null;
        // Every entry sharing the finished chapter's key must agree on number and volume; the
        // branch and source id of the last match then pin the one translation the whole list must
        // belong to.
        String branch = "";
        String source_id = "";
        if (!canonical) {
            ReadOrder.Point resolved = null;
            for (int index = 0; index < source.length(); index++) {
                JSONObject chapter = source.optJSONObject(index);
                if (chapter == null || !completed.key.equals(ReadOrder.key(chapter.optString("url")))) {
                    continue;
                }
                ReadOrder.Point point = ReadOrder.point(chapter);
                if (point == null || point.number == null || point.volume == null) {
                    return -1;
                }
                if (resolved != null && (point.number.compareTo(resolved.number) != 0
                    || point.volume.compareTo(resolved.volume) != 0)) {
                    return -1;
                }
                branch = chapter.optString("translationBranch");
                source_id = chapter.optString("sourceExternalId");
                resolved = point;
            }
            if (resolved == null || branch.isEmpty() || source_id.isEmpty()) {
                return -1;
            }
            completed = resolved;
        }
        // intValueExact rejects fractional numbers such as 12.5 as well as values outside int
        // range.
        int complete;
        try {
            complete = completed.number.intValueExact();
        } catch (ArithmeticException malformed) {
            return -1;
        }
        // Only the next chapter counts: with progress 11, the finished chapter must be number 12.
        if (complete != progress + 1) {
            return -1;
        }
        Map<Integer, BigDecimal> volumes = new HashMap<>();
        Map<Integer, String> selected = new HashMap<>();
        boolean selectedCompleted = false;
        // Every entry must parse, belong to this work and carry a number and volume; one bad entry
        // rejects the whole list.
        for (int index = 0; index < source.length(); index++) {
            JSONObject chapter = source.optJSONObject(index);
            ReadOrder.Point point = chapter == null
                ? null : (canonical ? ReadOrder.point(chapter.optString("url")) : ReadOrder.point(chapter));
            if (point == null || point.number == null || point.volume == null || !manga.equals(point.work)) {
                return -1;
            }
            if (!canonical && (!branch.equals(chapter.optString("translationBranch"))
                || !source_id.equals(chapter.optString("sourceExternalId")))) {
                return -1;
            }
            int number;
            try {
                number = point.number.intValueExact();
            } catch (ArithmeticException malformed) {
                return -1;
            }
            if (number < 1 || number > 1000000) {
                return -1;
            }
            // A chapter number may repeat only with the same volume; otherwise the numbering is
            // ambiguous.
            BigDecimal previous = volumes.putIfAbsent(number, point.volume);
            if (previous != null && previous.compareTo(point.volume) != 0) {
                return -1;
            }
            if (!canonical) {
                // Without canonical URLs each number must map to one chapter key, so two different
                // chapters both numbered 12 reject the list.
                String spine = selected.putIfAbsent(number, point.key);
                if (spine != null && !spine.equals(point.key)) {
                    return -1;
                }
            }
            // Records that the finished chapter itself is present in the list at its number and
            // volume.
            if (number == complete && point.volume.compareTo(completed.volume) == 0
                && (canonical || completed.key.equals(point.key))) {
                selectedCompleted = true;
            }
        }
        if (!selectedCompleted || volumes.size() == 0) {
            return -1;
        }
        // The distinct numbers must run from 1 to N without gaps: {1,2,3} passes, while {1,2,4}
        // fails because 3 is missing with size 3.
        for (int number = 1; number <= volumes.size(); number++) {
            if (!volumes.containsKey(number)) {
                return -1;
            }
        }
        return complete;
    }
}
