/*
 * Converts release-note markdown into plain display text and a short list of screenshot links for
 * one language. text() picks the section under the matching language heading, drops image markup
 * and everything from a screenshots or verification heading onward, and flattens the remaining
 * markdown. screenshots() scans the same IMAGE links, and both screenshotUrl overloads apply one
 * host, port and per-version path rule.
 */
package me.zaza.reader;

import java.net.URI;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class UpdateNotes {
    /**
     * Group 1 is the alt text, at most 200 characters on one line. Group 2 is an https URL ending
     * at whitespace or the closing parenthesis.
     */
    static final Pattern IMAGE = Pattern.compile("!\\[([^\\]\\r\\n]{0,200})\\]\\((https://[^\\s)]+)\\)");
    static final Pattern LANGUAGE = Pattern.compile("(?m)^\\s*##\\s+(RU|EN)\\s*$");
    private static final String SCREENSHOT_RELEASE_PATH =
            "/open-source/releases/example-releases/v";
    static final class Shot {
        final String label;
        final String url;
        Shot(String label, String url) { this.label = label; this.url = url; }
    }

    static String text(String source, boolean english) {
        if (source == null) return "";
        String raw = source.replace("\r\n", "\n"), wanted = english ? "EN" : "RU";
        Matcher language = LANGUAGE.matcher(raw);
        int start = -1, end = raw.length();
        // The first heading of the wanted language sets start, and the next language heading after
        // it sets end. For "## RU\nА\n## EN\nB", Russian gets the text between the two headings
        // and English gets everything after the EN heading. With no matching heading, the whole
        // input is used.
        while (language.find()) {
            if (start >= 0) { end = language.start(); break; }
            if (wanted.equals(language.group(1))) start = language.end();
        }
        String selected = start >= 0 ? raw.substring(start, end) : raw;
        selected = IMAGE.matcher(selected).replaceAll("");
        StringBuilder result = new StringBuilder(); boolean verification = false;
        for (String line : selected.split("\n")) {
            String text = line.trim();
            if (text.matches("(?i)#{1,6}\\s*(Screenshots|Скриншоты|Verification|Проверка).*"))
                break;
            if (text.startsWith("#")) continue;
            // the qualification block is skipped up to the next blank line
            if (text.startsWith("Full reserve/failover qualification"))
                verification = true;
            if (verification) {
                if (text.isEmpty()) verification = false;
                continue;
            }
            text = text.replaceAll("\\[([^\\]]+)\\]\\([^)]*\\)", "$1")
                    .replace("**", "").replace("__", "")
                    .replace(String.valueOf((char) 96), "");
            if (text.startsWith("- ") || text.startsWith("* ")) text = "• " + text.substring(2);
            // Each kept line is preceded by '\n', so a blank line is dropped at the start and
            // after another blank line. The lines a, "", "", b become "a\n\nb".
            if (text.isEmpty() && (result.length() == 0
                    || result.charAt(result.length() - 1) == '\n')) continue;
            if (result.length() > 0) result.append('\n');
            result.append(text);
        }
        return result.toString().trim();
    }

    static List<Shot> screenshots(String markdown, String version, boolean english) {
        List<Shot> result = new ArrayList<>(); Set<String> seen = new HashSet<>();
        Matcher images = IMAGE.matcher(markdown == null ? "" : markdown);
        // Stops at six accepted shots. Duplicates and rejected URLs do not count toward that
        // limit.
        while (images.find() && result.size() < 6) {
            String url = images.group(2);
            if (!screenshotUrl(url, version) || !seen.add(url)) continue;
            String[] parts = images.group(1).split(" / ", 2);
            // Alt text such as "ru / en" gives the part after " / " for English and the part
            // before it for Russian. Text without the separator is used for both.
            String label = parts.length == 2 ? parts[english ? 1 : 0] : parts[0];
            if (label.trim().isEmpty())
                label = english ? "Screenshot" : "Скриншот";
            result.add(new Shot(label.trim(), url));
        }
        return result;
    }

    static boolean screenshotUrl(URI uri) {
        String path = uri.getRawPath();
        if (path == null
                || !path.startsWith(SCREENSHOT_RELEASE_PATH)) return false;
        // The version is the path segment right after the prefix, which ends in "v". So
        // ".../v1.2/screenshots/a.png" yields "1.2", and a path with no later slash is rejected.
        int end = path.indexOf('/', SCREENSHOT_RELEASE_PATH.length());
        return end >= 0 && screenshotUrl(uri.toString(),
                path.substring(SCREENSHOT_RELEASE_PATH.length(), end));
    }

    static boolean screenshotUrl(String url, String version) {
        try {
            if (version == null || !version.matches("[0-9A-Za-z._-]{1,64}")) return false;
            URI uri = URI.create(url); String host = uri.getHost();
            boolean managed = "updates.example".equals(host)
                    || "legacy-updates.example".equals(host);
            if (!"https".equals(uri.getScheme()) || !managed
                    || uri.getUserInfo() != null || uri.getQuery() != null
                    || uri.getFragment() != null
                    || uri.getPort() != -1 && uri.getPort() != 443) return false;
            String prefix = SCREENSHOT_RELEASE_PATH + version + "/screenshots/";
            String decoded = uri.getPath();
            // Equal decoded and raw paths mean no percent-escapes, so the prefix and file-name
            // checks see exactly what is requested.
            return decoded != null && decoded.equals(uri.getRawPath())
                    && decoded.startsWith(prefix)
                    && decoded.substring(prefix.length()).matches(
                    "[A-Za-z0-9][A-Za-z0-9._-]{0,100}\\.(png|jpg|jpeg|webp)");
        } catch (Exception ignored) { return false; }
    }
}
