/*
 * Streams a stored content JSON file and builds a small summary without loading the whole
 * document. Whitelisted top-level scalars are copied, the pages and blocks arrays are only
 * counted, and everything else is skipped. revision gives a cheap change marker for a folder from
 * its entries' names, modification times and sizes, without opening any file.
 */
package me.zaza.reader;

import android.util.JsonReader;
import android.util.JsonToken;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Set;

import org.json.JSONObject;

/** Читает только нужные поля и количество ключевых массивов без загрузки всего JSON. */
final class ContentSummaryReader {
    /**
     * Top-level keys copied into the summary; only string, boolean and number values are taken.
     */
    static final Set<String> COPY = new HashSet<>(Arrays.asList(
            "id", "url", "title", "work", "workId", "workTitle", "sourceId", "sourceContentId",
            "contentKind", "contentType", "bytes", "savedAt", "cover"));

    private ContentSummaryReader() {}

    static JSONObject read(File file, ContentKind fallback) throws Exception {
        JSONObject summary = new JSONObject();
        int pages = -1;
        int blocks = -1;
        try (JsonReader reader = new JsonReader(new InputStreamReader(
                new FileInputStream(file), StandardCharsets.UTF_8))) {
            reader.beginObject();
            while (reader.hasNext()) {
                String name = reader.nextName();
                // A pages or blocks value that is not an array leaves the count at -1, and then no
                // count key is written.
                if ("pages".equals(name)) pages = countArray(reader);
                else if ("blocks".equals(name)) blocks = countArray(reader);
                else if (COPY.contains(name)) copyScalar(reader, summary, name);
                else reader.skipValue();
            }
            reader.endObject();
        }
        // With a known fallback, an unknown contentKind takes contentType's kind, and the fallback
        // kind itself is written only when neither contentKind nor contentType parses to a known
        // kind.
        ContentKind type = ContentKind.parse(summary.optString("contentType"));
        if (ContentKind.parse(summary.optString("contentKind",
                summary.optString("contentType"))) == ContentKind.UNKNOWN
                && fallback != null && fallback != ContentKind.UNKNOWN)
            summary.put("contentKind", (type == ContentKind.UNKNOWN ? fallback : type).name());
        if (pages >= 0) summary.put("pageCount", pages);
        if (blocks >= 0) summary.put("blockCount", blocks);
        return summary;
    }

    static int countArray(JsonReader reader) throws Exception {
        if (reader.peek() != JsonToken.BEGIN_ARRAY) {
            reader.skipValue();
            return -1;
        }
        reader.beginArray();
        int count = 0;
        while (reader.hasNext()) {
            reader.skipValue();
            count++;
        }
        reader.endArray();
        return count;
    }

    static void copyScalar(JsonReader reader, JSONObject summary, String name) throws Exception {
        JsonToken token = reader.peek();
        if (token == JsonToken.STRING) summary.put(name, reader.nextString());
        else if (token == JsonToken.BOOLEAN) summary.put(name, reader.nextBoolean());
        else if (token == JsonToken.NUMBER) summary.put(name, reader.nextString());
        else if (token == JsonToken.NULL) reader.nextNull();
        else reader.skipValue();
    }

    static long revision(File root) {
        File[] children = root == null ? null : root.listFiles();
        // A missing or unreadable folder returns the bare seed value, so all such folders share
        // one revision.
        if (children == null) return 1469598103934665603L;
        // Sorting by name makes the result independent of the order listFiles returns.
        Arrays.sort(children, Comparator.comparing(File::getName));
        // The entry count goes in first, then each entry's name hash, modification time and
        // length, each followed by a multiply, so adding, removing, renaming, touching or resizing
        // a direct child changes the value; nested files are not read.
        long value = 1469598103934665603L ^ children.length;
        value *= 0x100000001b3L;
        for (File child : children) {
            value ^= child.getName().hashCode();
            value *= 0x100000001b3L;
            value ^= child.lastModified();
            value *= 0x100000001b3L;
            value ^= child.length();
            value *= 0x100000001b3L;
        }
        return value;
    }
}
