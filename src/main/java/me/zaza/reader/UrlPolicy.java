/*
 * Decides which URLs the reader may navigate to or load as images, asking per-source manifests and
 * URL helpers first. chapterImage() is the strictest path. For known sources, the image must match
 * the same source's chapter and image rules. Only for other chapters that chapterUrl() accepts
 * does it fall back to a generic public-hostname check.
 */
package me.zaza.reader;

import java.net.URI;
import java.util.Locale;

public final class UrlPolicy {
    public static boolean site(String s) { return ApiSourceUrls.site(s) || GroupleSources.forUrl(s) != null; }
    public static String chapterUrl(String s) { return GroupleSources.require(s).canonicalChapter(s); }
    public static boolean navigation(String url) {
        for (SourceAdapter adapter : SourceAdapters.all().values()) {
            if (adapter.manifest() != null && adapter.manifest().navigationUrl(url)) return true;
        }
        return MangaLibUrls.navigation(url) || site(url) || SourceRuntime.current().navigationUrl(url);
    }
    public static boolean image(String url) {
        if (SourceAdapters.forImage(url) != null) return true;
        if (RemangaUrls.image(url) || MangaLibUrls.image(url)) return true;
        for (GroupleSources.Site site : GroupleSources.all())
            if (site.manifest().imageUrl(url)) return true;
        return false;
    }
    public static boolean chapterImage(String image, String chapter) {
        SourceManifest manifest = SourceAdapters.forUrl(chapter);
        // A manifest with ota set decides alone, so a matching chapter with a foreign image is
        // rejected instead of falling through.
        if (manifest != null && manifest.ota != null)
            return manifest.chapterUrl(chapter) && manifest.imageUrl(image);
        if (RemangaUrls.site(chapter))
            return RemangaUrls.chapterUrl(chapter) && RemangaUrls.image(image);
        if (MangaLibUrls.site(chapter))
            return MangaLibUrls.chapterUrl(chapter) && MangaLibUrls.image(image);
        if (image(image)) return true;
        try {
            // The result is unused; if chapterUrl() throws for this chapter, the catch returns
            // false.
            chapterUrl(chapter);
            URI u = URI.create(image);
            if (!"https".equalsIgnoreCase(u.getScheme())
                    || u.getRawUserInfo() != null
                    || u.getPort() != -1 && u.getPort() != 443) return false;
            String h = u.getHost();
            if (h == null) return false;
            h = h.toLowerCase(Locale.ROOT);
            if (h.length() < 4 || h.length() > 253
                    || !h.contains(".") || h.indexOf(':') >= 0
                    || h.endsWith(".") || h.matches("[0-9.]+")) return false;
            // "localhost" must match exactly, the dotted entries are suffixes
            for (String blocked : new String[]{"localhost", ".localhost",
                    ".local", ".localdomain", ".internal", ".home", ".lan",
                    ".invalid", ".test"})
                if (blocked.startsWith(".") ? h.endsWith(blocked) : h.equals(blocked)) return false;
            // Each label must be 1 to 63 lowercase letters, digits or hyphens, and may not start
            // or end with a hyphen.
            for (String label : h.split("\\.")) {
                if (label.isEmpty() || label.length() > 63
                        || label.startsWith("-") || label.endsWith("-")
                        || !label.matches("[a-z0-9-]+")) return false;
            }
            return true;
        }catch (Exception ignored) { return false; }
    }
    private UrlPolicy() {}
}
