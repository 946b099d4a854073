/*
 * Builds display text for an episode link from its raw caption: label() cleans the caption or
 * falls back to "Серия N". heading() prefers "Серия N" whenever the link carries a number, and
 * subtitle() keeps what remains of the label after that heading.
 */
package me.zaza.reader;

import java.net.URI;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class EpisodeTitle {
    /**
     * Matches a trailing series segment; path "/show/series12_5/" captures "12_5", which number()
     * turns into "12.5".
     */
    static final Pattern NUMBER = Pattern.compile("/series([0-9]+(?:[._][0-9]+)?)/?$");

    // Episode number taken from a ".../seriesN" or ".../seriesN_M" link path; empty when absent or unparsable.
    static String number(String link) {
        try {
            // A malformed or null link makes URI.create throw, and that yields an empty number.
            Matcher m = NUMBER.matcher(URI.create(link).getPath());
            return m.find() ? m.group(1).replace('_', '.') : "";
        } catch (Exception ignored) { return ""; }
    }

    static String label(String link, String raw) {
        String text = raw == null ? "" : raw.replaceAll("\\s+", " ").trim();
        if (text.equalsIgnoreCase("Все серии")) return text;
        String n = number(link);
        if (text.isEmpty() || text.startsWith("/") || text.startsWith("http")
                || text.matches("(?iu)(?:смотреть|читать).*(?:первой|последней).*"))
            return n.isEmpty() ? "Серия" : "Серия " + n;
        return text.replaceFirst("(?iu)^Смотреть:\\s*", "");
    }

    static String heading(String link, String raw) {
        String title = label(link, raw);
        String n = number(link);
        return !title.equalsIgnoreCase("Все серии") && !title.equalsIgnoreCase("Смотреть фильм")
                && !n.isEmpty() ? "Серия " + n : title;
    }

    /**
     * The heading is quoted so it matches literally; label "Серия 3 - Пилот" under heading "Серия
     * 3" leaves "Пилот".
     */
    static String subtitle(String link, String raw) {
        return label(link, raw)
                .replaceFirst("(?iu)^" + Pattern.quote(heading(link, raw)) + "\\s*[-–—:]?\\s*", "")
                .trim();
    }

    // 3 for the current entry, 1 for a real title text, 0 for paths or generic "watch/read" captions.
    static int quality(String text, boolean current) {
        if (current) return 3;
        if (text.isEmpty() || text.startsWith("/")
                || text.matches("(?iu)(?:смотреть|читать).*")) return 0;
        return 1;
    }
    private EpisodeTitle() {}
}
