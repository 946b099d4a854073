/*
 * Persists a bounded copy of the library home index as a JSON file and restores it later. write
 * ranks works by recent activity, trims them to row and byte caps and replaces the file
 * atomically. read accepts the file only if the schema, scope and age match and every row passes
 * its caps, and returns null otherwise. All file access, including invalidate, runs under the
 * shared LOCK, so reads and writes never overlap.
 */
package me.zaza.reader;

import android.content.Context;
import android.util.AtomicFile;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

final class HubStartupCache {
    /**
     * Byte cap for the whole file, checked before reading and before writing.
     */
    static final int LIMIT = 512 * 1024;
    static final int ROWS = 250;
    static final Object LOCK = new Object();

    static File file(Context context) {
        return new File(context.getFilesDir(), "library-startup.json");
    }

    /**
     * Hashes the owner plus each site's enabled flag, for example "owner|a:true|b:false". Changing
     * either one makes a saved file's scope differ, so read rejects that file.
     */
    static String scope(Context context) {
        var source = new StringBuilder(HubAppearanceStore.owner(context));
        for (var site : GroupleSources.all())
            source.append('|').append(site.id).append(':')
                    .append(SourceConnections.enabled(context, site.id));
        return HubAppearanceStore.hash(source.toString());
    }

    static void invalidate(Context context) {
        synchronized (LOCK) { new AtomicFile(file(context)).delete(); }
    }

    static LibraryUi.HomeIndex read(Context context) {
        synchronized (LOCK) {
            try {
                var atomic = new AtomicFile(file(context));
                var source = file(context);
                // Size is checked before opening, and LIMIT is also passed to transfer.
                if (!source.isFile() || source.length() > LIMIT) return null;
                byte[] bytes;
                try (var input = atomic.openRead(); var output = new ByteArrayOutputStream()) {
                    HubAppearanceSync.transfer(input, output, LIMIT); bytes = output.toByteArray();
                }
                var root = new JSONObject(new String(bytes, StandardCharsets.UTF_8));
                // Rejects a wrong schema, a different scope, or a file saved more than 7 days ago
                // (604,800,000 ms).
                if (root.optInt("schema") != 1 || !scope(context).equals(root.optString("scope"))
                        || System.currentTimeMillis() - root.optLong("savedAt") > 7L * 24 * 60 * 60 * 1000)
                    return null;
                var rows = root.getJSONArray("works");
                if (rows.length() > ROWS) return null;
                var index = new LibraryUi.HomeIndex();
                for (int i = 0; i < rows.length(); i++) {
                    var row = rows.getJSONObject(i);
                    var url = row.optString("url");
                    // A single row with an empty url or of excessive size rejects the whole file,
                    // not just that row.
                    if (url.isEmpty() || row.toString().length() > 32 * 1024) return null;
                    index.indexedWorks.put("work:" + url, row);
                    // Negative counts are clamped to 0.
                    index.homeDownloads.put(url, Math.max(0, row.optInt("startupDownloads")));
                    index.homeNews.put(url, Math.max(0, row.optInt("startupNews")));
                    index.homeLastRead.put(url, row.optLong("startupReadAt"));
                    var position = row.optString("startupPosition");
                    if (!position.isEmpty()) index.homePositions.put(url, position);
                    var history = row.optJSONObject("startupHistory");
                    if (history != null) index.homeLatestHistory.put(url, history);
                }
                return index;
            } catch (Exception rejected) { return null; }
        }
    }

    static void write(Context context, LibraryUi.HomeIndex source) {
        synchronized (LOCK) {
            var atomic = new AtomicFile(file(context));
            FileOutputStream output = null;
            try {
                // Indexed works come first, then offline works not already indexed, matched with
                // the same "work:" key prefix that read uses.
                var ordered = new ArrayList<JSONObject>(source.indexedWorks.values());
                for (var work : source.offlineWorks.values())
                    if (!source.indexedWorks.containsKey("work:" + work.optString("url"))) ordered.add(work);
                // Sorted in descending order by the later of last-read time and addedAt. For
                // example, a work read at 500 and added at 100 ranks above one added at 400 and
                // never read.
                ordered.sort((a, b) -> Long.compare(
                        Math.max(source.homeLastRead.getOrDefault(b.optString("url"), 0L), b.optLong("addedAt")),
                        Math.max(source.homeLastRead.getOrDefault(a.optString("url"), 0L), a.optLong("addedAt"))));
                var works = new JSONArray();
                int bytes = 0;
                for (var work : ordered) {
                    if (works.length() >= ROWS) break;
                    var url = work.optString("url");
                    // Re-parsing produces a fresh object, so the startup fields never modify the
                    // source entries.
                    var row = new JSONObject(work.toString())
                            .put("startupDownloads", source.homeDownloads.getOrDefault(url, 0))
                            .put("startupNews", source.homeNews.getOrDefault(url, 0))
                            .put("startupReadAt", source.homeLastRead.getOrDefault(url, 0L))
                            .put("startupPosition", source.homePositions.getOrDefault(url, ""));
                    var latest = source.homeLatestHistory.get(url);
                    if (latest != null) {
                        var minimal = new JSONObject();
                        // Only these history keys are kept, to keep rows small.
                        for (var name : new String[]{"url", "work", "page", "readAt", "complete"})
                            if (latest.has(name)) minimal.put(name, latest.get(name));
                        row.put("startupHistory", minimal);
                    }
                    int size = row.toString().getBytes(StandardCharsets.UTF_8).length;
                    // Rows over 32 KiB, or rows that would push the total past LIMIT minus 2 KiB,
                    // are skipped, while later, smaller rows may still fit. The final length check
                    // still guards the complete document.
                    if (size <= 32 * 1024 && bytes + size <= LIMIT - 2 * 1024) {
                        works.put(row); bytes += size;
                    }
                }
                byte[] data = new JSONObject().put("schema", 1).put("scope", scope(context))
                        .put("savedAt", System.currentTimeMillis()).put("works", works)
                        .toString().getBytes(StandardCharsets.UTF_8);
                if (data.length > LIMIT) return;
                output = atomic.startWrite();
                output.write(data); atomic.finishWrite(output);
            } catch (Exception rejected) {
                // Any failure after startWrite discards the partial write, so the previous file
                // stays intact.
                if (output != null) atomic.failWrite(output);
            }
        }
    }
}
