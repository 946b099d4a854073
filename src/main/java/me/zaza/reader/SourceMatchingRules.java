/*
 * Holds per-source limits for automatic work matching, read from JSON with defaults, plus a name
 * normaliser applying them. forWork picks the rules from a work's source manifest or DEFAULT, and
 * allowed requires both works' sources to permit automatic matching.
 */
package me.zaza.reader;

import java.io.IOException;

import org.json.JSONObject;

final class SourceMatchingRules {
    /**
     * Built from an empty object, so every field takes its fallback; the fallbacks lie inside
     * their ranges, so the error branch is not reached.
     */
    static final SourceMatchingRules DEFAULT;
    final boolean automatic;
    final boolean foldYo;
    final boolean stripPunctuation;
    final int minNames;
    final int minSharedChapters;
    final int overlapPercent;

    static {
        try {
            DEFAULT = new SourceMatchingRules(new JSONObject());
        } catch (Exception impossible) {
            throw new ExceptionInInitializerError(impossible);
        }
    }

    SourceMatchingRules(JSONObject value) throws IOException {
        automatic = value.optBoolean("automatic", true);
        foldYo = value.optBoolean("foldYo", true);
        stripPunctuation = value.optBoolean("stripPunctuation", true);
        minNames = bounded(value, "minNames", 2, 64);
        minSharedChapters = bounded(value, "minSharedChapters", 3, 1000);
        overlapPercent = bounded(value, "overlapPercent", 80, 100);
    }

    /**
     * The fallback is also the lower bound: overlapPercent accepts 80 to 100, so 75 or 101 throws
     * IOException and the whole rule set is rejected.
     */
    static int bounded(JSONObject value, String key, int fallback, int max)
            throws IOException {
        int result = value.optInt(key, fallback);
        if (result < fallback || result > max) throw new IOException("invalid_source_matching_rule");
        return result;
    }

    static SourceMatchingRules forWork(JSONObject work) {
        SourceManifest manifest = SourceAdapters.forUrl(work.optString("url"));
        return manifest == null || manifest.ota == null ? DEFAULT : manifest.ota.matching;
    }

    static boolean allowed(JSONObject first, JSONObject second) {
        return forWork(first).automatic && forWork(second).automatic;
    }

    /**
     * After titleKey, ё is folded to е and each run of punctuation or separator characters becomes
     * one space before trimming; with both options on, "a, – b" becomes "a b".
     */
    String name(String value) {
        String result = SourceLinkData.titleKey(value);
        if (foldYo) result = result.replace('ё', 'е');
        return stripPunctuation ? result.replaceAll("[\\p{P}\\p{Z}]+", " ").trim() : result;
    }
}
