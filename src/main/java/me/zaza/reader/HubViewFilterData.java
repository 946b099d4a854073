/*
 * Validates the JSON record that holds one account's view filters, and builds changed copies of
 * it. valid checks the whole record: schema must be exactly 1, there is a size cap, and only the
 * library, downloads and news sections are allowed, each checked key by key with the text, source,
 * integer and rule helpers. withSection copies a base record, swaps in one section and throws
 * unless valid accepts the result, so any record it returns satisfies valid.
 */
package me.zaza.reader;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class HubViewFilterData {
    static final String KEY = "hubViewFilters";
    /**
     * These are the only values the downloads section's filter key may hold. HubViewSettings falls
     * back to "Все" when a stored value is not one of them.
     */
    static final Set<String> DOWNLOADS = new HashSet<>(Arrays.asList(
            "Все", "В работе", "Незавершённые", "Скачиваются",
            "Ожидают", "Требуют внимания", "Готово"));

    /**
     * True only for a String of at most max characters with no control character from U+0000 to
     * U+001F. The (?s) flag lets the pattern match across line breaks, so "a\nb" is rejected.
     * Null, numbers and JSONObject.NULL fail the instanceof test.
     */
    static boolean text(Object value, int max) {
        return value instanceof String text && text.length() <= max
                && !text.matches("(?s).*[\\x00-\\x1f].*");
    }

    /**
     * Accepts the empty string or a lowercase identifier of 2 to 64 characters: one letter, then 1
     * to 63 of a-z, digits, underscore, dot or hyphen. For example, "ab" and "x.y-1" pass, while
     * "a" and "Ab" fail.
     */
    static boolean source(Object value) {
        return text(value, 64) && (((String) value).isEmpty()
                || ((String) value).matches("[a-z][a-z0-9_.-]{1,63}"));
    }

    /**
     * Requires a whole number from 0 to max. Comparing the double with the int value rejects
     * fractions and values too large for an int. For example, 2.5 compares 2.5 with 2, and a long
     * of 4294967296 narrows to 0, so both fail, while 1.0 passes.
     */
    static boolean integer(Object value, int max) {
        return value instanceof Number number
                && number.doubleValue() == number.intValue()
                && number.intValue() >= 0 && number.intValue() <= max;
    }

    /**
     * Checks a compound library rule of at most 10 keys; an empty object passes. Genre lists are
     * arrays of up to 64 texts, the two missing flags must be real Booleans, offline runs from 0
     * to 2, and the other known keys are texts. Any unknown key fails the whole rule.
     */
    static boolean rule(JSONObject object) {
        if (object == null || object.length() > 10) return false;
        for (Iterator<String> keys = object.keys(); keys.hasNext();) {
            String key = keys.next();
            Object value = object.opt(key);
            if (Arrays.asList("includeGenres", "excludeGenres").contains(key)) {
                if (!(value instanceof JSONArray array) || array.length() > 64)
                    return false;
                for (int index = 0; index < array.length(); index++)
                    if (!text(array.opt(index), 160)) return false;
            } else if (Arrays.asList("genreMissing", "authorMissing")
                    .contains(key)) {
                if (!(value instanceof Boolean)) return false;
            } else if (key.equals("offline")) {
                if (!integer(value, 2)) return false;
            } else if (!Arrays.asList("preset", "type", "publication", "author",
                    "source").contains(key) || !text(value, 160)) return false;
        }
        return true;
    }

    static boolean valid(JSONObject value) {
        // The integer check runs before optInt, so 1.5 or the string "1" are rejected before
        // optInt could round or parse them. The size cap applies to the serialized record.
        if (value == null || !integer(value.opt("schema"), 1)
                || value.optInt("schema") != 1
                || value.toString().length() > 32768) return false;
        for (Iterator<String> sections = value.keys(); sections.hasNext();) {
            String section = sections.next();
            if (section.equals("schema")) continue;
            JSONObject body = value.optJSONObject(section);
            // Every key other than schema must hold an object, and a section name not handled
            // below fails the record.
            if (body == null) return false;
            if (section.equals("library")) {
                for (Iterator<String> keys = body.keys(); keys.hasNext();) {
                    String key = keys.next();
                    Object item = body.opt(key);
                    if (Arrays.asList("download", "unread", "news", "sort",
                            "mode").contains(key)) {
                        // Upper bounds are 5 for sort, 3 for mode and 2 for download, unread and
                        // news.
                        if (!integer(item, key.equals("sort") ? 5
                                : key.equals("mode") ? 3 : 2))
                            return false;
                    } else if (key.equals("rule")) {
                        // optJSONObject yields null for a value that is not an object, and rule
                        // rejects null.
                        if (!rule(body.optJSONObject(key))) return false;
                    } else if (key.equals("source")) {
                        if (!text(item, 160)) return false;
                    } else if (!Arrays.asList("category", "status", "kind",
                            "tag", "language", "selection").contains(key)
                            || !text(item, 160))
                        return false;
                }
            } else if (section.equals("downloads")) {
                // The section must hold exactly one key, filter. A lone key with any other name
                // makes opt return null, which the set does not contain.
                if (body.length() != 1
                        || !DOWNLOADS.contains(body.opt("filter")))
                    return false;
            } else if (section.equals("news")) {
                JSONArray sources = body.optJSONArray("sources");
                if (body.length() != 1 || sources == null
                        || sources.length() > 64)
                    return false;
                Set<String> seen = new HashSet<>();
                for (int index = 0; index < sources.length(); index++) {
                    Object source = sources.opt(index);
                    if (!source(source)) return false;
                    String sourceValue = (String) source;
                    // Entries must be non-empty and distinct, so ["a1","a1"] fails.
                    if (sourceValue.isEmpty() || !seen.add(sourceValue))
                        return false;
                }
            } else {
                return false;
            }
        }
        return true;
    }

    static JSONObject withSection(JSONObject base, String section, JSONObject body)
            throws JSONException {
        // A null or empty base starts a fresh record with schema 1. Otherwise the base is parsed
        // again from its string form, so the caller's object is left unchanged.
        JSONObject result = base == null || base.length() == 0
                ? new JSONObject().put("schema", 1)
                : new JSONObject(base.toString());
        result.put(section, new JSONObject(body.toString()));
        // For example, adding downloads {"filter":"Готово"} to an empty base returns a valid
        // record, while {"filter":"x"} throws here.
        if (!valid(result)) throw new IllegalArgumentException("invalid_view_filters");
        return result;
    }
}
