/*
 * Stores text chapters as one JSON file per 64-character lowercase hex id in a private
 * "content-text" folder and reads them back, either in full (list, find) or as lighter summaries
 * (forEachSummary, summaries). save normalizes the record, stamps savedAt and writes it
 * atomically, then signals LocalState and HubChapterAlerts; delete sends the same kind of signal
 * after a removal. Every read re-checks each file: the stored id must equal the file name, and
 * full reads also require kind TEXT and a non-blank body. Any file that fails these checks is
 * skipped and the rest are still returned.
 */
package me.zaza.reader;

import android.content.Context;
import android.util.AtomicFile;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.function.Consumer;

import org.json.JSONObject;

final class TextContentStore {
    private final Context context;
    private final File root;

    TextContentStore(Context context) {
        // Keeps the application context rather than the caller's, because the store holds it for
        // later HubChapterAlerts.request calls.
        this.context = context.getApplicationContext();
        root = new File(context.getFilesDir(), "content-text");
        // Creating the folder here lets write and listFiles rely on it existing; an already
        // existing folder is not an error.
        root.mkdirs();
    }

    JSONObject save(JSONObject item) {
        JSONObject stored = TextContentRecord.normalize(item);
        try {
            // savedAt is overwritten on every save and is the only key list and summaries sort by.
            stored.put("savedAt", System.currentTimeMillis());
            TextContentStore.write(file(stored.getString("id")), stored);
            // Change signals go out only after the write has returned, so listeners never react to
            // a record that failed to persist.
            LocalState.contentChanged(DownloadQueue.workKey(stored));
            HubChapterAlerts.request(context);
            return stored;
        } catch (Exception e) {
            // Unchecked failures pass through unchanged; checked JSON or I/O failures are wrapped,
            // so callers only ever see unchecked exceptions.
            throw e instanceof RuntimeException runtime ? runtime
                    : new IllegalStateException("Не удалось сохранить текст", e);
        }
    }

    List<JSONObject> list() {
        List<JSONObject> result = new ArrayList<>();
        File[] files = root.listFiles((dir, name) -> name.matches("[a-f0-9]{64}\\.json"));
        if (files != null) {
            for (File file : files) {
                try {
                    // Bounds are 2 bytes (the shortest JSON object, "{}") up to 16,777,216 +
                    // 65,536 = 16,842,752 bytes; files outside that range are skipped without
                    // being read.
                    if (file.length() < 2 || file.length() > 16L * 1024 * 1024 + 64 * 1024) continue;
                    JSONObject item = new JSONObject(new String(
                            Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
                    // The first 64 characters of the name are the id, so a file copied or renamed
                    // under another id is not returned.
                    String expected = file.getName().substring(0, 64);
                    TextDocument document = TextDocument.from(item);
                    // Any parse or validation failure in the try block skips just this file
                    // through the empty catch.
                    if (expected.equals(item.optString("id"))
                            && ContentDescriptor.from(item).kind == ContentKind.TEXT
                            && !document.empty()) result.add(item);
                } catch (Exception ignored) {
                }
            }
        }
        // optLong yields 0 when savedAt is missing, so such records sort after every stamped one.
        result.sort(Comparator.comparingLong((JSONObject item) -> item.optLong("savedAt")).reversed());
        return result;
    }

    long summaryRevision() {
        return ContentSummaryReader.revision(root);
    }

    void forEachSummary(Consumer<JSONObject> consumer) {
        if (consumer == null) return;
        File[] files = root.listFiles((dir, name) -> name.matches("[a-f0-9]{64}\\.json"));
        if (files == null) return;
        for (File file : files) {
            try {
                // Unlike list, this path checks only the id-to-name match; kind filtering is left
                // to ContentSummaryReader.read.
                JSONObject item = ContentSummaryReader.read(file, ContentKind.TEXT);
                if (file.getName().substring(0, 64).equals(item.optString("id"))) {
                    consumer.accept(item);
                }
            } catch (Exception ignored) {
                // Невалидная запись пропускается, остальные записи продолжают читаться.
            }
        }
    }

    List<JSONObject> summaries() {
        List<JSONObject> result = new ArrayList<>();
        forEachSummary(result::add);
        result.sort(Comparator.comparingLong((JSONObject item) -> item.optLong("savedAt")).reversed());
        return result;
    }

    JSONObject find(String id) {
        // Only a 64-character lowercase hex string becomes a file name; anything else, including
        // null, returns null without touching the disk.
        if (id == null || !id.matches("[a-f0-9]{64}")) return null;
        try {
            File file = file(id);
            if (!file.isFile()) return null;
            JSONObject item = new JSONObject(new String(
                    Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
            if (id.equals(item.optString("id"))
                    && ContentDescriptor.from(item).kind == ContentKind.TEXT
                    && !TextDocument.from(item).empty()) return item;
            // A file that exists but fails any check is reported as absent, the same as a missing
            // file.
            return null;
        } catch (Exception ignored) {
            return null;
        }
    }


    boolean delete(String id) {
        if (id == null || !id.matches("[a-f0-9]{64}")) return false;
        File file = file(id);
        JSONObject item = null;
        boolean existed = file.exists();
        if (existed) {
            try {
                // The record is read before deletion so its work key is still available for the
                // change signal.
                item = ContentSummaryReader.read(file, ContentKind.TEXT);
            } catch (Exception ignored) {
                // Невалидный файл тоже удаляется как полная запись.
            }
        }
        // A missing file counts as removed, so delete returns true but sends no change signal.
        boolean removed = !existed || file.delete();
        if (removed && existed) {
            // When the file could not be parsed, there is no work key to derive, so the generic
            // "work:" key is signalled instead.
            if (item != null) LocalState.contentChanged(DownloadQueue.workKey(item));
            else LocalState.changed("work:");
        }
        return removed;
    }

    private File file(String id) {
        return new File(root, id + ".json");
    }

    private static void write(File file, JSONObject item) throws Exception {
        // finishWrite commits the new bytes; failWrite discards the partial write and leaves the
        // previous content in place.
        AtomicFile out = new AtomicFile(file);
        FileOutputStream stream = null;
        try {
            stream = out.startWrite();
            stream.write(item.toString().getBytes(StandardCharsets.UTF_8));
            out.finishWrite(stream);
        } catch (Exception e) {
            // A null stream means startWrite itself failed, so there is nothing to roll back.
            if (stream != null) out.failWrite(stream);
            throw e;
        }
    }
}
