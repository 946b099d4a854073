/*
 * Extracts descriptive metadata for a work page from its HTML into a JSONObject: people by role,
 * genres, tags, category kind, language, publication and translation status, and alternative
 * titles. parse walks one bounded slice of markup tag by tag with ZazaSource.TAG and reads
 * attributes and text through ZazaSource helpers. Between an opening and a closing anchor it
 * remembers which set the link text feeds. The helpers opens, closes, content and classContent
 * pull out the inner markup of a balanced element, which parse uses for person cards.
 */
package me.zaza.reader;

import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

final class ZazaMetadata {

    /**
     * Returns only the keys for which something was found, so a page with none of the markers
     * gives an empty object. The sets keep first-seen order and drop exact duplicates.
     */
    static JSONObject parse(String html) throws Exception {
        int box = html.indexOf("id=\"mangaBox\"");
        if (box < 0) box = html.indexOf("id='mangaBox'");
        // Without the mangaBox marker the scan starts at the top of the page, and the
        // 160000-character cap bounds the regex work on very large pages.
        box = Math.max(0, box);
        String source = html.substring(box, Math.min(html.length(), box + 160_000));
        JSONObject meta = new JSONObject();
        LinkedHashSet<String> genres = new LinkedHashSet<>();
        LinkedHashSet<String> tags = new LinkedHashSet<>();
        LinkedHashSet<String> authors = new LinkedHashSet<>();
        LinkedHashSet<String> writers = new LinkedHashSet<>();
        LinkedHashSet<String> artists = new LinkedHashSet<>();
        LinkedHashSet<String> alt = new LinkedHashSet<>();
        int stop = source.length();
        // Cutting at the earliest of these sections keeps genre, tag and author links in chapter
        // lists, comments or reviews out of the results. Both quote styles are listed because the
        // attribute may use either.
        for (String marker : new String[]{
            "id=\"chapter-list\"", "id=\"chapters-list\"", "id=\"comments\"", "id=\"manga-reviews\"",
            "id='chapter-list'", "id='chapters-list'", "id='comments'", "id='manga-reviews'"}) {
            int index = source.indexOf(marker);
            if (index >= 0) stop = Math.min(stop, index);
        }
        source = source.substring(0, stop);
        Matcher m = ZazaSource.TAG.matcher(source);
        // target names the set the open anchor feeds, and start is the offset just after its
        // opening tag. start stays -1 while no wanted anchor is open.
        String target = "";
        int start = -1;
        while (m.find()) {
            String tag = m.group();
            String lower = tag.toLowerCase(Locale.ROOT);
            Map<String, String> attrs = ZazaSource.attrs(tag);
            if (opens(lower, "div") && hasClass(attrs, "cr-main-person-item")) {
                // The card's inner markup is read with nested divs balanced, up to 5000
                // characters. An unclosed card gives empty role and name.
                String person = content(source, m.end(), "div", 5000);
                String role = ZazaSource.text(classContent(person, "div", "cr-main-person-item__role", 500)).toLowerCase(Locale.ROOT);
                String name = ZazaSource.text(classContent(person, "span", "cr-main-person-item__name", 2000));
                // Writer roles count as both writers and authors, author roles only as authors,
                // and artist roles only as artists. Any other role is ignored.
                if (Arrays.asList("сценарист", "писатель", "writer").contains(role)) {
                    HubTaxonomy.add(writers, name);
                    HubTaxonomy.add(authors, name);
                } else if (Arrays.asList("автор", "author").contains(role)) {
                    HubTaxonomy.add(authors, name);
                } else if (Arrays.asList("художник", "иллюстратор", "artist", "illustrator").contains(role)) {
                    HubTaxonomy.add(artists, name);
                }
            }
            if (lower.startsWith("<meta ")) {
                String prop = attrs.getOrDefault("itemprop", "");
                String value = attrs.getOrDefault("content", "").trim();
                if (prop.equals("alternativeHeadline")) HubTaxonomy.add(alt, value);
                // A later inLanguage value replaces an earlier one, while the two status
                // attributes below keep the first non-empty value found on any tag.
                if (prop.equals("inLanguage") && !value.isEmpty()) meta.put("language", value);
            }
            String production = attrs.getOrDefault("data-production-status", "");
            if (!production.isEmpty() && !meta.has("publicationStatus")) {
                meta.put("publicationStatus", production);
            }
            String translation = attrs.getOrDefault("data-translation-status", "");
            if (!translation.isEmpty() && !meta.has("translationStatus")) {
                meta.put("translationStatus", translation);
            }

            if (lower.startsWith("<a ")) {
                String href = attrs.getOrDefault("href", "");
                String cls = attrs.getOrDefault("class", "");
                // The class list and the href prefix choose the target set, and kind is taken only
                // while it is unset. Any other anchor clears the target so its text is not
                // collected.
                if (Arrays.asList(cls.split("\\s+")).contains("creation-element-tags__item") && href.startsWith("/list/genre/")) {
                    target = "genres";
                } else if (Arrays.asList(cls.split("\\s+")).contains("creation-element-tags__item") && href.startsWith("/list/tag/")) {
                    target = "tags";
                } else if (Arrays.asList(cls.split("\\s+")).contains("element-link") && href.startsWith("/list/category/") && !meta.has("kind")) {
                    target = "kind";
                } else if ("author".equals(attrs.get("itemprop"))
                    || Arrays.asList(cls.split("\\s+")).contains("cr-info-details-item__element") && href.startsWith("/list/author/")) {
                    target = "authors";
                } else {
                    target = "";
                }
                start = target.isEmpty() ? -1 : m.end();
            }
            if (lower.startsWith("</a") && start >= 0) {
                String value = ZazaSource.text(source.substring(start, m.start()));
                // Text over 160 characters is dropped. For tags a leading hash and the spaces
                // after it are removed, so "# Action" becomes "Action".
                if (value.length() <= 160) {
                    if (target.equals("genres")) HubTaxonomy.add(genres, value);
                    else if (target.equals("tags")) HubTaxonomy.add(tags, value.replaceFirst("^#\\s*", ""));
                    else if (target.equals("authors")) HubTaxonomy.add(authors, value);
                    else if (target.equals("kind") && !value.isEmpty()) meta.put("kind", value);
                }
                start = -1;
            }
        }
        // Titles under this heading are read from the next 6000 characters, one per div whose
        // class is exactly py-1. Each body is limited to 500 characters and ends at the first
        // closing div.
        int altStart = source.indexOf("Альтернативные названия");
        if (altStart >= 0) {
            String altHtml = source.substring(altStart, Math.min(source.length(), altStart + 6000));
            Matcher a = Pattern
                .compile("(?is)<div\\b[^>]*class=['\"]py-1['\"][^>]*>(.{0,500}?)</div>")
                .matcher(altHtml);
            while (a.find()) HubTaxonomy.add(alt, ZazaSource.text(a.group(1)));
        }
        if (!genres.isEmpty()) meta.put("genres", new JSONArray(genres));
        if (!tags.isEmpty()) meta.put("tags", new JSONArray(tags));
        if (!authors.isEmpty()) meta.put("authors", new JSONArray(authors));
        if (!writers.isEmpty()) meta.put("writers", new JSONArray(writers));
        if (!artists.isEmpty()) meta.put("artists", new JSONArray(artists));
        if (!alt.isEmpty()) meta.put("alternativeTitles", new JSONArray(alt));
        return meta;
    }

    /**
     * Expects a lowercased tag and matches all of it, so for div both "<div>" and "<div class=x>"
     * match, but "<divider>" does not.
     */
    static boolean opens(String tag, String name) {
        return tag.matches("<" + name + "(?:\\s[^>]*|)>");
    }

    /**
     * Allows whitespace before the bracket, as in "</div >".
     */
    static boolean closes(String tag, String name) {
        return tag.matches("</" + name + "\\s*>");
    }

    static boolean hasClass(Map<String, String> attrs, String value) {
        return Arrays.asList(attrs.getOrDefault("class", "").split("\\s+")).contains(value);
    }

    /**
     * Returns the markup between begin and the close that balances an already open element,
     * searching at most limit characters. depth counts same-name opens, so for
     * "<div>a</div>b</div>" it goes 2, 1, 0 and returns "<div>a</div>b". Returns an empty string
     * when no balancing close lies within the limit.
     */
    static String content(String source, int begin, String name, int limit) {
        String part = source.substring(begin, Math.min(source.length(), limit + begin));
        Matcher m = ZazaSource.TAG.matcher(part);
        int depth = 1;
        while (m.find()) {
            String tag = m.group().toLowerCase(Locale.ROOT);
            if (opens(tag, name)) {
                depth++;
            } else if (closes(tag, name) && --depth == 0) {
                return part.substring(0, m.start());
            }
        }
        return "";
    }

    /**
     * Finds the first opening tag of this name whose space-separated classes include value, and
     * returns its balanced content, or an empty string if there is none.
     */
    static String classContent(String source, String name, String value, int limit) {
        Matcher m = ZazaSource.TAG.matcher(source);
        while (m.find()) {
            if (opens(m.group().toLowerCase(Locale.ROOT), name) && hasClass(ZazaSource.attrs(m.group()), value)) {
                return content(source, m.end(), name, limit);
            }
        }
        return "";
    }
}
