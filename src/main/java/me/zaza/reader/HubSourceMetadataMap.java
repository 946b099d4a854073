/*
 * Maps raw source labels to the app's type and genre ids through per-source tables, falling back
 * to HubTaxonomy for unknown sources or unmatched labels. Lookups fold the raw label first, so
 * table keys only match when they are already in folded form.
 */
package me.zaza.reader;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/** Metadata dictionaries per source package. */
final class HubSourceMetadataMap {

    /** Closed per-source maps keyed by the folded package vocabulary. */
    static final Map<String, Map<String, String>> TYPES = new HashMap<>();
    static final Map<String, Map<String, String>> GENRES = new HashMap<>();

    static {
        // Vocabulary built from the app taxonomy plus source-specific aliases.
        Map<String, String> zt = new HashMap<>();
        Map<String, String> zg = new HashMap<>();
        // Each taxonomy type is stored under its folded id and its folded Russian and English
        // names; when two folds collide, the later put wins.
        for (int i = 0; i < HubTaxonomy.TYPES.length; i++)
            for (String alias : new String[]{HubTaxonomy.TYPES[i], HubTaxonomy.TYPE_RU[i], HubTaxonomy.TYPE_EN[i]})
                zt.put(HubTaxonomy.folded(alias), HubTaxonomy.TYPES[i]);
        // These aliases are added after the taxonomy loop, so they override it on collision, and
        // they are stored unfolded, so they match only if they already equal the fold of the
        // incoming label.
        zt.put("\u043c\u0430\u043d\u044c\u0445\u0432\u0430", "manhwa"); zt.put("web comic", "webtoon");
        zt.put("\u0432\u0435\u0431 \u043a\u043e\u043c\u0438\u043a\u0441", "webtoon");
        zt.put("\u043a\u043e\u043c\u0438\u043a\u0441\u044b", "comic"); zt.put("\u0440\u043e\u043c\u0430\u043d", "novel");
        // Genre aliases are copied from HubTaxonomy first, so the two entries that follow override
        // any alias with the same key.
        zg.putAll(HubTaxonomy.ALIASES);
        zg.put("\u0448\u043a\u043e\u043b\u044c\u043d\u0430\u044f \u0436\u0438\u0437\u043d\u044c", "school");
        zg.put("\u0441\u0432\u0435\u0440\u0445\u0435\u0441\u0442\u0435\u0441\u0442\u0432\u0435\u043d\u043d\u043e\u0435", "supernatural");
        // The inner tables are read-only views, but TYPES and GENRES themselves are plain HashMaps
        // and can still be modified.
        TYPES.put("zazaza", Collections.unmodifiableMap(zt));
        GENRES.put("zazaza", Collections.unmodifiableMap(zg));
    }

    /**
     * getOrDefault evaluates HubTaxonomy.type(raw) eagerly on every call, even when the table has
     * a match.
     */
    static String type(String sourceId, String raw) {
        return TYPES.getOrDefault(sourceId, Collections.emptyMap())
                .getOrDefault(HubTaxonomy.folded(raw), HubTaxonomy.type(raw));
    }

    /**
     * The same lookup as type, but the fallback is HubTaxonomy.genreId.
     */
    static String genre(String sourceId, String raw) {
        return GENRES.getOrDefault(sourceId, Collections.emptyMap())
                .getOrDefault(HubTaxonomy.folded(raw), HubTaxonomy.genreId(raw));
    }
}
