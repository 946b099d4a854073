/*
 * Builds an immutable text view of a stored content record by taking the first non-blank source in
 * order: plain "text", then raw "html", then the text of non-media "blocks" joined by blank lines.
 * Plain sources go through normalize, while HTML is kept verbatim with format HTML. Every field is
 * non-null, so empty and length never need null checks.
 */
package me.zaza.reader;

import org.json.JSONArray;
import org.json.JSONObject;

public final class TextDocument {
    public enum Format { PLAIN, HTML }

    public final String id;
    public final String title;
    public final String body;
    public final Format format;

    public TextDocument(String id, String title, String body, Format format) {
        this.id = id == null ? "" : id;
        this.title = title == null ? "" : title;
        this.body = body == null ? "" : body;
        this.format = format == null ? Format.PLAIN : format;
    }

    public static TextDocument from(JSONObject item) {
        if (item == null) return new TextDocument("", "", "", Format.PLAIN);
        String id = item.optString("id");
        String title = item.optString("title", "Глава");
        String text = item.optString("text");
        // A value made only of whitespace counts as missing; for example, a "text" of "  " falls
        // through to "html".
        if (!text.trim().isEmpty()) return new TextDocument(id, title, normalize(text), Format.PLAIN);

        String html = item.optString("html");
        if (!html.trim().isEmpty()) return new TextDocument(id, title, html, Format.HTML);

        JSONArray blocks = item.optJSONArray("blocks");
        if (blocks == null) return new TextDocument(id, title, "", Format.PLAIN);
        StringBuilder joined = new StringBuilder();
        for (int index = 0; index < blocks.length(); index++) {
            JSONObject block = blocks.optJSONObject(index);
            if (block == null) continue;
            ContentKind kind = ContentKind.parse(first(block, "contentKind", "contentType", "type", "kind"));
            // Only image, audio and video blocks are dropped; a block whose kind is missing or
            // unrecognized still contributes its text.
            if (kind == ContentKind.IMAGE || kind == ContentKind.AUDIO || kind == ContentKind.VIDEO) continue;
            String blockText = first(block, "text", "content");
            if (blockText.trim().isEmpty()) continue;
            // Blocks are separated by exactly one blank line, and each block is trimmed before it
            // is appended.
            if (joined.length() > 0) joined.append("\n\n");
            joined.append(blockText.trim());
        }
        return new TextDocument(id, title, normalize(joined.toString()), Format.PLAIN);
    }

    public boolean empty() {
        return body.trim().isEmpty();
    }

    public int length() {
        // Counts UTF-16 code units of the body, not characters as displayed.
        return body.length();
    }

    /**
     * Returns the first value that is not blank, untrimmed, checking names in the order given.
     */
    private static String first(JSONObject item, String... names) {
        for (String name : names) {
            String value = item.optString(name);
            if (!value.trim().isEmpty()) return value;
        }
        return "";
    }

    /**
     * Unifies line endings, strips trailing spaces and tabs, caps blank runs at one empty line,
     * then trims; for example, "a \r\n\r\n\r\nb" becomes "a \n\n\nb", then "a\n\n\nb", then
     * "a\n\nb".
     */
    private static String normalize(String text) {
        return text.replace("\r\n", "\n")
                .replace('\r', '\n')
                .replaceAll("[ \\t]+\\n", "\n")
                .replaceAll("\\n{3,}", "\n\n")
                .trim();
    }
}
