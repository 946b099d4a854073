/*
 * Turns a raw JSON text or HTML item into one record stored for offline reading. TextDocument.from
 * supplies the title, body and format. normalize rejects an empty body or one over 16 MiB, derives
 * a stable id by hashing the item's identity, and copies selected fields into a new object. hash
 * is package-visible so other code can compute the same ids.
 */
package me.zaza.reader;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Locale;

import org.json.JSONObject;

/** Converts HTML or text content into one offline record. */
final class TextContentRecord {
    /**
     * Measured in UTF-8 bytes of the body, not in characters.
     */
    static final long MAX_BYTES = 16L * 1024 * 1024;

    static JSONObject normalize(JSONObject raw) {
        if (raw == null) throw new IllegalArgumentException("Пустой текстовый контент");
        TextDocument document = TextDocument.from(raw);
        if (document.empty()) throw new IllegalArgumentException("Текст отсутствует");
        byte[] bytes = document.body.getBytes(StandardCharsets.UTF_8);
        if (bytes.length > MAX_BYTES) {
            throw new IllegalArgumentException("Текст превышает лимит 16 МБ");
        }
        // The raw "sourceId" is stored under "sourceId", but the raw "id" is stored as
        // "sourceContentId".
        String journeyId = raw.optString("sourceId").trim();
        String sourceId = raw.optString("id").trim();
        String url = raw.optString("url").trim();
        // Example: sourceId "j1", id "" and url "u" give "j1|u". Only when all three are empty
        // does the result equal "|", which is rejected; a sourceId alone is enough.
        String identity = journeyId + "|" + (sourceId.isEmpty() ? url : sourceId);
        if (identity.equals("|")) {
            throw new IllegalArgumentException("У контента нет устойчивого идентификатора");
        }
        try {
            // The id is the SHA-256 hex of the identity, so the same item maps to the same id on
            // every import.
            JSONObject stored = new JSONObject()
                    .put("id", hash(identity))
                    .put("sourceContentId", sourceId)
                    .put("sourceId", journeyId)
                    .put("url", url)
                    .put("title", document.title.trim().isEmpty() ? "Глава" : document.title.trim())
                    .put("workTitle", raw.optString("workTitle"))
                    .put("contentKind", ContentKind.TEXT.name())
                    .put("bytes", bytes.length);
            copy(raw, stored, "work");
            copy(raw, stored, "workId");
            // These fields are copied unchanged, whatever their JSON type.
            for (String key : new String[]{"syncMeta", "syncParagraphs"}) {
                if (raw.has(key)) stored.put(key, raw.get(key));
            }
            if (document.format == TextDocument.Format.HTML) {
                stored.put("html", document.body);
            } else {
                stored.put("text", document.body);
            }
            return stored;
        } catch (Exception error) {
            throw new IllegalStateException("Не удалось подготовить текст для офлайна", error);
        }
    }

    /**
     * Returns 64 lowercase hex characters.
     */
    static String hash(String value) {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256")
                    .digest(value.getBytes(StandardCharsets.UTF_8));
            StringBuilder result = new StringBuilder();
            for (byte item : digest) result.append(String.format(Locale.ROOT, "%02x", item & 0xff));
            return result.toString();
        } catch (Exception error) {
            throw new IllegalStateException("SHA-256 недоступен", error);
        }
    }

    /**
     * Copies only non-blank values, trimmed; an absent or blank key adds no entry.
     */
    private static void copy(JSONObject from, JSONObject to, String key) throws Exception {
        String value = from.optString(key).trim();
        if (!value.isEmpty()) to.put(key, value);
    }

    private TextContentRecord() {}
}
