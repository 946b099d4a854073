/*
 * Builds accent- and case-insensitive search text from library item JSON and checks that every
 * query word appears in it. Queries and item text go through the same normalize step, so matching
 * is a plain substring test on both.
 */
package me.zaza.reader;

import java.text.Normalizer;
import java.util.Arrays;
import java.util.Locale;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

final class LibrarySearch {
    private static final Pattern MARKS = Pattern.compile("\\p{M}+");

    /**
     * NFKD splits accented letters into base plus combining marks, which are then stripped, so
     * "Éclair" becomes "eclair"; ё is also folded to е. Null reads as empty.
     */
    static String normalize(String value) {
        return MARKS.matcher(Normalizer.normalize(value == null ? "" : value,
                        Normalizer.Form.NFKD)).replaceAll("")
                .toLowerCase(Locale.ROOT).replace('ё', 'е');
    }

    /**
     * Joins the listed string fields and at most 256 entries of each array, then recurses into
     * metadataOverrides; values that are neither strings nor arrays are skipped.
     */
    static String text(JSONObject value) {
        if (value == null) {
            return "";
        }
        StringBuilder out = new StringBuilder();
        for (String name : new String[] {
                "title", "alternativeTitles", "authors", "artists", "tags",
                "genres", "formats", "source", "sourceId", "language", "lang"}) {
            Object item = value.opt(name);
            if (item instanceof JSONArray array) {
                int count = Math.min(256, array.length());
                for (int index = 0; index < count; index++) {
                    out.append(' ').append(array.optString(index));
                }
            } else if (item instanceof String text) {
                out.append(' ').append(text);
            }
        }
        JSONObject overrides = value.optJSONObject("metadataOverrides");
        if (overrides != null) {
            out.append(' ').append(text(overrides));
        }
        return normalize(out.toString());
    }

    /**
     * Splits on runs of anything but letters and digits, drops empties and repeats, and keeps at
     * most 20 terms.
     */
    static String[] terms(String query) {
        return Arrays.stream(normalize(query).split("[^\\p{L}\\p{N}]+", -1))
                .filter(term -> !term.isEmpty()).distinct().limit(20)
                .toArray(String[]::new);
    }

    /**
     * No terms matches everything; otherwise every term must occur. The stored librarySearch text
     * is added as it stands, without normalizing here.
     */
    static boolean matches(JSONObject item, String[] terms) {
        if (terms.length == 0) {
            return true;
        }
        String haystack = item.optString("librarySearch") + " " + text(item);
        for (String term : terms) {
            if (!haystack.contains(term)) {
                return false;
            }
        }
        return true;
    }

    private LibrarySearch() {
    }
}
