/*
 * Turns release-note Markdown for one language into either plain text or a structured Document.
 * localizedMarkdown caps the input at 32,000 characters and, if language headings are present,
 * keeps only the section for the requested language. Both text and document start from that
 * result. text drops headings, images, link targets and emphasis marks and turns list markers into
 * bullets. document splits the lines into a leading summary paragraph and item lists grouped under
 * recognized headings. Both stop at a screenshots or verification heading.
 */
package com.talnotia.skazka.update;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Turns release-note Markdown into safe, user-facing localized notes. */
public final class ReleaseNotes {
    /**
     * Matches a line that holds only a language label, optionally after one to six '#' marks, such
     * as "## EN / English" or "Русский"; group 1 holds the label, and a label starting with "en"
     * counts as English.
     */
    private final static Pattern LANGUAGE_HEADING = Pattern.compile(
            "^[ \\t]*(?:#{1,6}[ \\t]+)?(RU(?:[ \\t]*[/—-][ \\t]*Русский)?|Русский(?:[ \\t]*[/—-][ \\t]*RU)?|EN(?:[ \\t]*[/—-][ \\t]*English)?|English(?:[ \\t]*[/—-][ \\t]*EN)?)[ \\t]*#*[ \\t]*$",
            Pattern.UNICODE_CASE | Pattern.MULTILINE | Pattern.CASE_INSENSITIVE);

    private ReleaseNotes() { }

    /** Selects only the contiguous section whose declared language matches the requested one. */
    public static String localizedMarkdown(String markdown, boolean english) {
        String bounded = markdown == null
                ? ""
                : markdown.substring(0, Math.min(markdown.length(), 32_000))
                .replace("\r\n", "\n");
        Matcher matcher = LANGUAGE_HEADING.matcher(bounded);
        // selectedStart stays -1 until the heading for the wanted language is found; selectedEnd
        // defaults to the end of the text.
        int selectedStart = -1;
        int selectedEnd = bounded.length();
        boolean hasLanguageSections = false;
        while (matcher.find()) {
            hasLanguageSections = true;
            // Once a section is selected, the next heading of either language ends it, so with RU,
            // EN, RU headings and english false, only the text between the first RU and the EN
            // heading is returned.
            if (selectedStart >= 0) {
                selectedEnd = matcher.start();
                break;
            }
            boolean sectionEnglish = matcher.group(1)
                    .toLowerCase(java.util.Locale.ROOT).startsWith("en");
            // The first matching heading wins, and its body begins right after the heading line.
            if (sectionEnglish == english) selectedStart = matcher.end();
        }
        if (selectedStart >= 0) return bounded.substring(selectedStart, selectedEnd).trim();
        // Notes with no language markers remain intact. A localized note never
        // falls back to the opposite language merely because the selected heading is absent.
        return hasLanguageSections ? "" : bounded;
    }

    /** Picks, localizes and safely converts Markdown; unknown formatting is plain text only. */
    public static String text(String russian, String english, boolean englishLocale) {
        // A null text for the chosen language passes through, and localizedMarkdown treats null as
        // empty.
        String selected = englishLocale ? english : russian;
        return text(selected, englishLocale);
    }

    public static Document document(String russian, String english, boolean englishLocale) {
        return document(englishLocale ? english : russian, englishLocale);
    }

    /** Converts one locale to typed, sanitized content. */
    public static Document document(String markdown, boolean englishLocale) {
        String localized = localizedMarkdown(markdown, englishLocale);
        StringBuilder summary = new StringBuilder();
        List<Section> sections = new ArrayList<>();
        List<String> items = new ArrayList<>();
        String currentKind = "changes";
        boolean summaryDone = false;
        boolean canContinue = false;
        // Plain lines go into the summary until a blank line follows summary text, a list item
        // appears, or a recognized heading appears; after that, lines become items of the current
        // kind, which starts as "changes".
        for (String rawLine : localized.split("\n")) {
            String line = rawLine.trim();
            if (line.matches("(?i)#{1,6}\\s*(Screenshots|Скриншоты|Verification|Проверка)"
                    + ".*")) break;
            if (line.isEmpty()) {
                // A blank line closes the summary once it has text, and it stops the next plain
                // line from joining the previous item.
                if (summary.length() > 0) summaryDone = true;
                canContinue = false;
                continue;
            }
            if (line.startsWith("#")) {
                String heading = heading(line.replaceFirst("^#{1,6}[ \t]*", ""));
                // Unrecognized headings are skipped without changing the kind; a recognized one
                // first closes the pending items into a section of the old kind.
                if (heading != null) {
                    if (!items.isEmpty()) {
                        sections.add(new Section(currentKind, items));
                        items = new ArrayList<>();
                    }
                    currentKind = heading;
                    summaryDone = true;
                    canContinue = false;
                }
                continue;
            }
            if (line.startsWith("Подписанный APK")
                    || line.startsWith("The exact signed APK")) continue;
            boolean item = line.startsWith("- ") || line.startsWith("* ")
                    || line.startsWith("• ");
            // Images are removed entirely, [label](url) keeps only the label, and bold marks and
            // backticks are dropped.
            String safe = line
                    .replaceAll("!\\[[^\\]\\r\\n]*\\]\\([^)]*\\)", "")
                    .replaceAll("\\[([^\\]]+)\\]\\([^)]*\\)", "$1")
                    .replace("**", "").replace("`", "").trim();
            // Drops the two-character list marker, so "- Fixed crash" becomes "Fixed crash".
            if (item && safe.length() >= 2) safe = safe.substring(2).trim();
            if (safe.isEmpty()) continue;
            if (summaryDone || item) {
                summaryDone = true;
                // A plain line right after an item, with no blank line between, is a wrapped
                // continuation and is appended to that item with a space.
                if (!item && canContinue && !items.isEmpty()) {
                    int last = items.size() - 1;
                    items.set(last, items.get(last) + " " + safe);
                } else {
                    items.add(safe);
                }
                canContinue = true;
            } else {
                if (summary.length() > 0) summary.append(' ');
                summary.append(safe);
            }
        }
        if (!items.isEmpty()) sections.add(new Section(currentKind, items));
        return new Document(summary.toString(), sections);
    }

    private static String heading(String rawTitle) {
        // Leading non-letters such as emoji or digits are removed before matching, so "✨ Added"
        // and "New" both map to "new"; unknown titles give null.
        String title = rawTitle.replaceFirst("^[^\\p{L}]+", "").trim()
                .toLowerCase(java.util.Locale.ROOT);
        return switch (title) {
            case "новое", "добавлено", "new", "added" -> "new";
            case "улучшено", "улучшения", "improved", "improvements" -> "improved";
            case "исправлено", "исправления", "fixed", "fixes" -> "fixed";
            case "важно", "important" -> "important";
            case "изменено", "изменения", "что нового", "changes", "changed", "what's new" ->
                    "changes";
            default -> null;
        };
    }

    public static String text(String markdown, boolean englishLocale) {
        String localized = localizedMarkdown(markdown, englishLocale);
        StringBuilder plain = new StringBuilder();
        for (String rawLine : localized
                .replaceAll("!\\[[^\\]\\r\\n]*\\]\\([^)]*\\)", "").split("\n")) {
            String line = rawLine.trim();
            if (line.matches("(?i)#{1,6}\\s*(Screenshots|Скриншоты|Verification|Проверка)"
                    + ".*")) break;
            // Every heading is skipped, so section kinds are lost in plain text, and APK notice
            // lines are skipped as well.
            if (line.startsWith("#") || line.startsWith("Подписанный APK")
                    || line.startsWith("The exact signed APK")) continue;
            line = line
                    // Keep the human text of [label](url); never expose or chase the URL.
                    .replaceAll("\\[([^\\]]+)\\]\\([^)]*\\)", "$1")
                    .replace("**", "")
                    .replace("`", "");
            // Only "- " and "* " become bullets; lines that already start with "• " stay as
            // written.
            if (line.startsWith("- ") || line.startsWith("* ")) {
                line = "• " + line.substring(2);
            }
            if (!line.isEmpty()) {
                // Non-empty lines are joined with single newlines, so blank lines between
                // paragraphs disappear.
                if (plain.length() > 0) plain.append('\n');
                plain.append(line);
            }
        }
        return plain.toString();
    }

    /** Pure data, safe to retain after the source Markdown is gone. */
    public record Document(String summary, List<Section> sections) {
        /**
         * List.copyOf makes the section list unmodifiable and throws on null elements.
         */
        public Document { sections = List.copyOf(sections); }

        /**
         * A Document is empty only when it has no summary text and no sections.
         */
        public boolean isEmpty() { return summary.isEmpty() && sections.isEmpty(); }
    }

    public record Section(String kind, List<String> items) {
        public Section { items = List.copyOf(items); }
    }
}
