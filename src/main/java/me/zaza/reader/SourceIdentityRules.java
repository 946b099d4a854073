/*
 * Parses a source's identity rules from JSON, throwing an IOException with a short code for any
 * setting out of range. It then uses them to filter work and catalog entries, to parse prefixed
 * chapter and volume numbers, and to reduce a URL query to its declared parameters in a fixed
 * order. All fields are set in the constructor and only read afterwards.
 */
package me.zaza.reader;

import java.io.IOException;
import java.math.BigDecimal;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.StringJoiner;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

final class SourceIdentityRules {
    /**
     * Same shape that number accepts after its prefix: an optional minus, 1 to 12 integer digits,
     * and optionally 1 to 6 fraction digits.
     */
    static final Pattern NUMBER = Pattern.compile("-?[0-9]{1,12}(?:\\.[0-9]{1,6})?");

    final String keyMode;
    final String volumePrefix;
    final String chapterPrefix;
    final String slugIdSeparator;
    final boolean chapterIdNumeric;
    final boolean allowNegativeChapter;
    final String catalogMode;
    final boolean numberedChapters;
    final BigDecimal defaultVolume;
    /**
     * Maps each parameter name to its kind; insertion order is the order that query emits.
     */
    final Map<String, String> query = new LinkedHashMap<>();
    /**
     * Stored lower-cased, so the lookup in accepts ignores case.
     */
    final Set<String> excluded = new HashSet<>();

    SourceIdentityRules(JSONObject root) throws Exception {
        keyMode = root.optString("keyMode", "url");
        volumePrefix = root.optString("volumePrefix", "");
        chapterPrefix = root.optString("chapterPrefix", "");
        slugIdSeparator = root.optString("slugIdSeparator", "");
        chapterIdNumeric = root.optBoolean("chapterIdNumeric", false);
        allowNegativeChapter = root.optBoolean("allowNegativeChapter", true);
        // An empty separator turns the slug-id check in accepts off.
        if (!slugIdSeparator.matches("[A-Za-z_-]{0,12}"))
            throw new IOException("invalid_source_slug_rule");
        catalogMode = root.optString("catalogMode", "merge");
        numberedChapters = root.optBoolean("numberedChapters", true);
        if (!Arrays.asList("path", "url").contains(keyMode)
                || !Arrays.asList("merge", "replace").contains(catalogMode)
                || !volumePrefix.matches("[A-Za-z_-]{0,12}")
                || !chapterPrefix.matches("[A-Za-z_-]{0,12}"))
            throw new IOException("invalid_source_identity_rule");
        // Parsed with no prefix; a malformed or negative value is rejected.
        defaultVolume = number(root.optString("defaultVolume", "1"), "");
        if (defaultVolume == null || defaultVolume.signum() < 0)
            throw new IOException("invalid_source_default_volume");
        var names = root.optJSONArray("query");
        if (names != null) {
            if (names.length() > 16) throw new IOException("source_query_limit");
            for (int i = 0; i < names.length(); i++) {
                var item = names.getJSONObject(i);
                var name = item.getString("name");
                var kind = item.getString("kind");
                // put returns the earlier kind for a repeated name, so a duplicate fails the same
                // way as an invalid entry.
                if (!name.matches("[A-Za-z][A-Za-z0-9_-]{0,31}")
                        || !Arrays.asList("integer", "positiveInteger", "token").contains(kind)
                        || query.put(name, kind) != null)
                    throw new IOException("invalid_source_query_rule");
            }
        }
        var excludedNames = root.optJSONArray("excludedWorkSlugs");
        if (excludedNames != null) {
            if (excludedNames.length() > 64) throw new IOException("source_slug_limit");
            for (int i = 0; i < excludedNames.length(); i++) {
                var slug = excludedNames.getString(i);
                if (!slug.matches("[A-Za-z0-9_.~-]{1,200}"))
                    throw new IOException("invalid_source_excluded_slug");
                excluded.add(slug.toLowerCase(Locale.ROOT));
            }
        }
    }

    /**
     * Numbers are parsed only for catalog entries with numbered chapters, and a missing volume
     * field becomes defaultVolume. With chapterPrefix "c", {"chapter":"c3"} gives chapter 3 and
     * volume 1. Otherwise both are null, which the other overload then ignores.
     */
    boolean accepts(JSONObject item, boolean catalog) {
        return item != null && accepts(item, catalog,
                catalog && numberedChapters
                        ? number(item.optString("chapter"), chapterPrefix) : null,
                catalog && numberedChapters ? item.has("volume")
                        ? number(item.optString("volume"), volumePrefix) : defaultVolume : null);
    }

    /**
     * Chapter and volume are checked only when catalog and numberedChapters are both set. In that
     * case both must parse, the volume must be non-negative, and a negative chapter needs
     * allowNegativeChapter.
     */
    boolean accepts(JSONObject item, boolean catalog, BigDecimal chapter, BigDecimal volume) {
        if (item == null || excluded.contains(item.optString("slug").toLowerCase(Locale.ROOT)))
            return false;
        var slug = item.optString("slug");
        if (slug.equals(".") || slug.equals("..")) return false;
        if (!slugIdSeparator.isEmpty()) {
            // Splits at the first occurrence: with "-", "123-my-title" passes, while "0-x" and
            // "-x" fail.
            var separator = slug.indexOf(slugIdSeparator);
            if (separator < 1
                    || !slug.substring(0, separator).matches("[1-9][0-9]{0,11}")
                    || !slug.substring(separator + slugIdSeparator.length())
                    .matches("[A-Za-z0-9_-]{1,180}")) return false;
        }
        // Tests the raw chapter field, prefix included, as a positive integer with no leading
        // zero.
        return !(catalog && chapterIdNumeric
                && !item.optString("chapter").matches("[1-9][0-9]{0,11}"))
                && (!catalog || !numberedChapters || (chapter != null
                        && volume != null && volume.signum() >= 0
                        && (allowNegativeChapter || chapter.signum() >= 0)));
    }

    /**
     * With prefix "ch", "ch12.5" gives 12.5 and "ch-3" gives -3. "ch12.", "ch1e5", "12", or more
     * than 12 integer digits give null; leading zeros such as "007" are kept.
     */
    static BigDecimal number(String raw, String prefix) {
        if (raw == null || !raw.startsWith(prefix)) return null;
        var value = raw.substring(prefix.length());
        int i = value.startsWith("-") ? 1 : 0;
        while (i < value.length() && value.charAt(i) >= '0' && value.charAt(i) <= '9') i++;
        if (i - (value.startsWith("-") ? 1 : 0) < 1
                || i - (value.startsWith("-") ? 1 : 0) > 12) return null;
        if (i < value.length()) {
            if (value.charAt(i++) != '.') return null;
            int fraction = i;
            while (i < value.length() && value.charAt(i) >= '0'
                    && value.charAt(i) <= '9') i++;
            if (i - fraction < 1 || i - fraction > 6) return null;
        }
        if (i != value.length()) return null;
        try {
            return new BigDecimal(value);
        } catch (Exception ignored) {
            return null;
        }
    }

    /**
     * Drops undeclared names, checks each declared value against its kind, and rebuilds the query
     * in declaration order. With page then lang declared, "lang=en&x=1&page=2" gives
     * "page=2&lang=en". A repeated name or a bad value throws; a name without "=" has an empty
     * value, which no kind accepts.
     */
    String query(String raw) {
        if (raw == null || raw.isEmpty()) return "";
        if (raw.length() > 2048) throw new IllegalArgumentException("source_query_too_large");
        var values = new HashMap<String, String>();
        for (var pair : raw.split("&", -1)) {
            var item = pair.split("=", 2);
            var kind = query.get(item[0]);
            if (kind == null) continue;
            var value = item.length == 2 ? item[1] : "";
            var pattern = kind.equals("token") ? "[A-Za-z0-9_-]{1,100}"
                    : kind.equals("positiveInteger") ? "[1-9][0-9]{0,11}" : "[0-9]{1,12}";
            if (!value.matches(pattern) || values.put(item[0], value) != null)
                throw new IllegalArgumentException("invalid_source_query");
        }
        var joined = new StringJoiner("&");
        for (var name : query.keySet()) {
            if (values.containsKey(name)) joined.add(name + "=" + values.get(name));
        }
        return joined.toString();
    }

    /**
     * True only when the query is already canonical, so any reordering, unknown name or bad value
     * fails; the empty string passes.
     */
    boolean variant(String raw) {
        try {
            return raw != null && raw.equals(query(raw));
        } catch (Exception ignored) {
            return false;
        }
    }

    /**
     * Delegates to the OTA rules, handing them these identity rules.
     */
    ReadOrder.Point point(SourceOtaRules rules, String url) {
        return rules.readingPoint(url, this);
    }
}
