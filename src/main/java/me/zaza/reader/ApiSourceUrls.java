/*
 * Decides whether a raw URL belongs to a supported source, whether it is a chapter link, and which
 * source id it maps to. It asks SourceAdapters for a manifest first, then falls back to the
 * MangaLib and Remanga URL checks.
 */
package me.zaza.reader;

final class ApiSourceUrls {
    /**
     * A manifest counts unless its id is "zazaza" and its ota lacks any of the search, details or
     * pages operations.
     */
    private static boolean api(SourceManifest manifest) {
        return manifest != null && (!"zazaza".equals(manifest.id) ||
                manifest.ota != null && manifest.ota.operation("search") &&
                        manifest.ota.operation("details") && manifest.ota.operation("pages"));
    }

    static boolean site(String raw) {
        return api(SourceAdapters.forUrl(raw)) || MangaLibUrls.site(raw) ||
                RemangaUrls.site(raw);
    }

    static boolean chapter(String raw) {
        SourceManifest manifest = SourceAdapters.forUrl(raw);
        // Any manifest that is found decides the chapter answer, even one that api rejects; the
        // fallbacks run only when there is no manifest.
        return manifest != null ? manifest.chapterUrl(raw) :
                MangaLibUrls.chapterUrl(raw) || RemangaUrls.chapterUrl(raw);
    }

    static String id(String raw) {
        SourceManifest manifest = SourceAdapters.forUrl(raw);
        if (api(manifest)) return manifest.id;
        if (MangaLibUrls.site(raw)) return "mangalib";
        // An empty string means the URL matched no known source.
        return RemangaUrls.site(raw) ? "remanga" : "";
    }

    private ApiSourceUrls() {}
}
