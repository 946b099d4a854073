/*
 * Decides whether a library work record passes the compound filter rule, and checks that a stored
 * rule has only known keys within size and value limits. matches tests the preset, type,
 * publication, genre, author, source and offline conditions in turn and rejects on the first one
 * that fails. It uses hasUnread and continuable for the reading presets. values folds JSON string
 * arrays into sets, so genre and author comparisons see folded text on both sides.
 * legacyTypeMatches compares a free-text stored type against a work.
 */
package me.zaza.reader;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Library filtering rules over work records and the stored compound rule.
 */
final class HubLibraryFilters {
    /**
     * Preferences key under which HubLibraryRuleStore keeps the rule as a JSON string.
     */
    static final String KEY = "libraryCompoundRule";

    // A stored value that maps to a known type (or to `unknown` itself) must match the work's type exactly;
    // anything else falls back to a substring match on the work's raw kind text.
    static boolean legacyTypeMatches(JSONObject w, String stored) {
        // A null or blank stored value filters nothing, so every work passes.
        if (stored == null || stored.trim().isEmpty()) return true;
        String canonical = HubTaxonomy.type(stored);
        String storedFold = HubTaxonomy.folded(stored);
        // The two label checks catch the unknown type picked by its short or long label, so that
        // choice also demands an exact type match instead of a substring search.
        if (!canonical.equals("unknown")
            || storedFold.equals("unknown")
            || storedFold.equals(HubTaxonomy.folded(HubTaxonomy.typeLabel("unknown", false)))
            || storedFold.equals(HubTaxonomy.folded(HubTaxonomy.typeLabel("unknown", true)))) {
            return canonical.equals(HubWorkModel.type(w));
        }
        // In the substring fallback, the kind text is widened with libraryRawKind and the source
        // metadata kind only when the work's own type is unknown; a typed work is matched on its
        // kind alone.
        String raw = w.optString("kind");
        if (HubWorkModel.type(w).equals("unknown")) {
            raw += " " + w.optString("libraryRawKind");
            JSONObject work = w.optJSONObject("workModel");
            JSONObject meta = work == null ? null : work.optJSONObject("sourceMetadata");
            if (meta != null) raw += " " + meta.optString("kind");
        }
        return HubTaxonomy.folded(raw).contains(storedFold);
    }

    /**
     * Every condition is optional: absent keys read as empty strings, false or 0 and are skipped.
     * downloads, fresh, resume and reading come from the caller, and mostly only their sign
     * matters here.
     */
    static boolean matches(JSONObject w, JSONObject r, int downloads, int fresh, int resume, long reading) {
        // A null or empty rule accepts every work.
        if (r == null || r.length() == 0) return true;
        String preset = r.optString("preset");
        if (preset.equals("continue") && !continuable(w, resume, reading)) return false;
        if (preset.equals("unread") && !hasUnread(w, resume, reading)) return false;
        if (preset.equals("news") && fresh <= 0) return false;
        if (preset.equals("offline") && downloads <= 0) return false;
        // Type and publication are exact string comparisons; a work with no publicationStatus
        // counts as unknown, so a rule publication of unknown matches it.
        if (!r.optString("type").isEmpty() && !r.optString("type").equals(HubWorkModel.type(w))) return false;
        if (!r.optString("publication").isEmpty()
            && !r.optString("publication").equals(w.optString("publicationStatus", "unknown"))) return false;
        if (r.optBoolean("genreMissing") && HubWorkModel.genreIds(w).length() > 0) return false;
        if (r.optBoolean("authorMissing") && HubTaxonomy.strings(w.opt("authors")).length() > 0) return false;
        // includeGenres requires all listed genres and excludeGenres rejects any overlap; for
        // example, includeGenres [a, b] against work genres {a} fails on b.
        Set<String> genres = values(HubWorkModel.genreIds(w));
        for (String id : values(r.optJSONArray("includeGenres"))) if (!genres.contains(id)) return false;
        for (String id : values(r.optJSONArray("excludeGenres"))) if (genres.contains(id)) return false;
        String author = r.optString("author");
        // The rule author is folded and must equal one folded author name exactly, not a
        // substring.
        if (!author.isEmpty() && !values(HubTaxonomy.strings(w.opt("authors"))).contains(HubTaxonomy.folded(author)))
            return false;
        String source = r.optString("source");
        if (!source.isEmpty()) {
            // A source matches the work's own sourceId or any sourceId among the workModel
            // sourceBindings; a non-object binding compares as an empty string and never matches a
            // non-empty source.
            boolean match = source.equals(w.optString("sourceId"));
            JSONObject work = w.optJSONObject("workModel");
            JSONArray a = work == null ? null : work.optJSONArray("sourceBindings");
            if (a != null) for (int i = 0; i < a.length(); i++) match |= source.equals(a.optJSONObject(i) == null
                ? "" : a.optJSONObject(i).optString("sourceId"));
            if (!match) return false;
        }
        // offline 0 ignores downloads, 1 keeps works with downloads and 2 keeps works with none;
        // any other value rejects every work, and valid bounds it to 0..2.
        int offline = r.optInt("offline");
        return offline == 0 || (offline == 1 && downloads > 0) || (offline == 2 && downloads == 0);
    }

    /**
     * A positive resume count is enough. Otherwise the work counts as unread only when
     * libraryKnownCount is not positive, reading is positive and libraryLastComplete is false.
     */
    static boolean hasUnread(JSONObject w, int resume, long reading) {
        if (resume > 0) return true;
        int known = w.optInt("libraryKnownCount");
        return known <= 0 && reading > 0 && !w.optBoolean("libraryLastComplete");
    }

    /**
     * Adds a reading > 0 requirement to hasUnread, so a work with a resume count but no reading
     * value is unread but not continuable.
     */
    static boolean continuable(JSONObject w, int resume, long reading) {
        return reading > 0 && hasUnread(w, resume, reading);
    }

    static boolean valid(JSONObject r) {
        // Rejects null and any rule with more than 12 keys before scanning.
        if (r == null || r.length() > 12) return false;
        Set<String> keys = new HashSet<>(Arrays.asList("preset", "type", "publication", "includeGenres", "excludeGenres",
            "author", "source", "offline", "genreMissing", "authorMissing"));
        // Each key is checked by its kind. Genre lists must be arrays of at most 64 strings of up
        // to 160 chars, the missing flags must be booleans and offline an integer. Every other key
        // must be a string of up to 160 chars, and type, publication and preset are further
        // limited to their known values, empty included.
        for (Iterator<String> it = r.keys(); it.hasNext(); ) {
            String k = it.next();
            if (!keys.contains(k)) return false;
            Object v = r.opt(k);
            if (k.equals("includeGenres") || k.equals("excludeGenres")) {
                if (!(v instanceof JSONArray) || ((JSONArray) v).length() > 64) return false;
                JSONArray a = (JSONArray) v;
                for (int i = 0; i < a.length(); i++) if (!(a.opt(i) instanceof String)
                    || a.optString(i).length() > 160) return false;
            } else if (k.equals("genreMissing") || k.equals("authorMissing")) {
                if (!(v instanceof Boolean)) return false;
            } else if (k.equals("offline")) {
                // offline must be integral and within 0 to 2, so 1.5 fails the doubleValue and
                // intValue comparison and 3 fails the range check.
                if (!(v instanceof Number) || ((Number) v).doubleValue() != ((Number) v).intValue()
                    || r.optInt(k) < 0 || r.optInt(k) > 2) return false;
            } else if (!(v instanceof String) || ((String) v).length() > 160) return false;
            else if (k.equals("type") && !((String) v).isEmpty()
                && !Arrays.asList(HubTaxonomy.TYPES).contains(v)) return false;
            else if (k.equals("publication") && !Arrays.asList("", "unknown", "ongoing", "completed", "hiatus", "cancelled")
                .contains(v)) return false;
            else if (k.equals("preset") && !Arrays.asList("", "continue", "unread", "news", "offline").contains(v))
                return false;
        }
        return true;
    }

    /**
     * A null array gives an empty set, and duplicates that fold to the same text collapse into one
     * entry.
     */
    static Set<String> values(JSONArray a) {
        Set<String> values = new HashSet<>();
        if (a != null) for (int i = 0; i < a.length(); i++) values.add(HubTaxonomy.folded(a.optString(i)));
        return values;
    }
}
