/*
 * Recognizes ReManga site addresses and rebuilds them in canonical form. site and image follow the
 * installed package's OTA rules when present and otherwise fall back to fixed host checks. The
 * other methods split the path into segments and return canonical work or chapter URLs on BASE,
 * throwing IllegalArgumentException for anything that is not a work or chapter link.
 */
package me.zaza.reader;

import java.net.URI;
import java.util.Arrays;

final class RemangaUrls {
    static final String ID = "remanga";
    static final String BASE = "https://remanga.org";
    static final String API = "https://api.remanga.org/api";
    static final String IMAGES = "https://img3.reimg2.org";

    /**
     * With an OTA policy the package decides which URLs belong to the site; otherwise only the
     * main site host passes.
     */
    static boolean site(String url) {
        SourceManifest policy = SourceAdapters.policy(ID);
        return policy != null && policy.ota != null ? policy.ota.site(url)
                : MangaLibUrls.host(url, "remanga.org");
    }

    static boolean image(String url) {
        SourceManifest policy = SourceAdapters.policy(ID);
        if (policy != null && policy.ota != null) return policy.ota.image(url);
        return MangaLibUrls.host(url, "api.remanga.org") && URI.create(url).getPath().startsWith("/media/")
                || MangaLibUrls.host(url, "img3.reimg2.org")
                || MangaLibUrls.host(url, "img.reimg.org");
    }

    static String[] parts(String url) {
        // Leading and trailing slashes are trimmed before splitting, so "/manga/abc/main/" gives
        // manga, abc, main.
        return URI.create(url).getPath().replaceAll("^/+|/+$", "").split("/");
    }

    static boolean slug(String value) {
        // A slug has 1 to 200 letters, digits, underscores or hyphens, starts with a letter or
        // digit, and is never one of the listed section names.
        return value != null && value.matches("[a-zA-Z0-9][a-zA-Z0-9_-]{0,199}")
            && !Arrays.asList("top", "main", "list", "hot-updates").contains(value);
    }

    static boolean workUrl(String url) {
        try {
            if (!site(url)) return false;
            String[] parts = parts(url);
            // Accepts /manga/slug and /manga/slug/main; short paths throw an index exception and
            // malformed URIs throw too, both caught and returned as false.
            return parts[0].equals("manga") && slug(parts[1])
                    && (parts.length == 2 || (parts.length == 3 && parts[2].equals("main")));
        } catch (Exception ignored) {
            return false;
        }
    }

    static boolean chapterUrl(String url) {
        try {
            if (!site(url)) return false;
            String[] parts = parts(url);
            // The last segment must be a positive integer of up to 12 digits with no leading zero.
            return parts.length == 3 && parts[0].equals("manga") && slug(parts[1])
                    && parts[2].matches("[1-9][0-9]{0,11}");
        } catch (Exception ignored) {
            return false;
        }
    }

    static String slugOf(String url) {
        if (!workUrl(url) && !chapterUrl(url)) throw new IllegalArgumentException("Нужна ссылка ReManga");
        return parts(url)[1];
    }

    static String work(String url) { return BASE + "/manga/" + slugOf(url) + "/main"; }

    static String workFor(String slug) {
        if (!slug(slug)) throw new IllegalArgumentException("Некорректный адрес ReManga");
        return BASE + "/manga/" + slug + "/main";
    }

    static String chapter(String url) {
        if (!chapterUrl(url)) throw new IllegalArgumentException("Нужна ссылка главы ReManga");
        return BASE + "/manga/" + slugOf(url) + "/" + parts(url)[2];
    }

    /**
     * Goes through chapter, so the slug and id are validated like a parsed URL and an id below 1
     * is rejected.
     */
    static String chapterFor(String slug, long id) { return chapter(BASE + "/manga/" + slug + "/" + id); }
    static String chapterId(String url) { return parts(chapter(url))[2]; }

    private RemangaUrls() {}
}
