/*
 * Cleans download state in two passes. Under the shared LocalState lock it scans queue and
 * autoqueue records, collects the folder ids of unfinished records, and deletes stale cancelled,
 * skipped or manual records. It then walks the chapters directory and deletes partial folders that
 * are no longer needed. Result accumulates the removed record and folder counts and the bytes
 * freed, and an explicit cleanup also prunes history and ignores the age limits.
 */
package me.zaza.reader;

import android.content.Context;

import java.io.File;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import org.json.JSONObject;

/** Removes stale queue records and leftover partial chapter folders. */
final class DownloadMaintenance {
    /**
     * Seven days in milliseconds; records and partial folders older than this count as stale.
     */
    static final long STALE = 7L * 24 * 60 * 60 * 1000;

    static final class Result {
        int records;
        int partials;
        long bytes;
    }

    static Result cleanup(Context context, boolean explicit) {
        Result result = new Result();
        ChapterStore store = new ChapterStore(context);
        if (explicit) {
            // History is only pruned on an explicit cleanup.
            store.pruneDownloadHistory();
        }
        LocalState state = new LocalState(context);
        Set<String> validPartIds = new HashSet<>();
        long now = System.currentTimeMillis();
        // One lock across the snapshot and removal.
        synchronized (LocalState.LOCK) {
            Set<String> garbage = new LinkedHashSet<>();
            for (Map.Entry<String, JSONObject> entry : state.entries("queue:", "autoqueue:").entrySet()) {
                String key = entry.getKey();
                try {
                    JSONObject item = entry.getValue();
                    String chapterState = item.optString("state");
                    String url = item.optString("url");
                    // Active, paused and error records keep their partial folders through the file
                    // pass below, even in an explicit cleanup.
                    if (!url.isEmpty() && (DownloadQueue.active(chapterState)
                            || Arrays.asList("paused", "error").contains(chapterState))) {
                        validPartIds.add(ChapterStore.id(DownloadQueue.canonical(url)));
                    }
                    if (Arrays.asList("cancelled", "skipped", "manual").contains(chapterState)) {
                        // Each present field overrides the previous one, so the age comes from the
                        // last available of detectedAt, created, cancelledAt and updatedAt. With
                        // none present, age stays 0 and the record is always removed.
                        long age = item.optLong("detectedAt", 0);
                        age = item.optLong("created", age);
                        age = item.optLong("cancelledAt", age);
                        age = item.optLong("updatedAt", age);
                        if (explicit || age == 0 || now - age > STALE) {
                            garbage.add(key);
                            result.records++;
                        }
                    }
                } catch (Exception ignored) {
                    // Unreadable records are only dropped on an explicit cleanup.
                    if (explicit) {
                        garbage.add(key);
                        result.records++;
                    }
                }
            }
            state.removeAll(garbage);
        }

        // The file pass runs outside the lock and uses the validPartIds snapshot collected above.
        File folder = new File(context.getFilesDir(), "chapters");
        File[] children = folder.listFiles();
        if (children == null) return result;
        for (File child : children) {
            String name = child.getName();
            // Only directories named with 64 lowercase hex characters plus .part qualify; the
            // completed folder uses the same id without the suffix.
            if (!child.isDirectory() || !name.matches("[a-f0-9]{64}\\.part")) continue;
            String id = name.substring(0, 64);
            File completed = new File(folder, id);
            boolean abandoned = now - child.lastModified() > STALE;
            // Unless the chapter is already complete, a temporary is kept while a record still
            // references it, or while it is recent and the cleanup is not explicit.
            boolean keep = !completed.isDirectory()
                    && (validPartIds.contains(id) || !explicit && !abandoned);
            if (keep) continue;
            // Bytes are counted before deletion, so a folder that fails to delete still adds to
            // bytes but not to partials.
            result.bytes += size(child);
            remove(child);
            if (!child.exists()) result.partials++;
        }
        return result;
    }

    /**
     * Sums a file or a whole tree recursively; a directory that cannot be listed adds 0.
     */
    static long size(File file) {
        if (file.isFile()) return file.length();
        long total = 0;
        File[] children = file.listFiles();
        if (children != null) for (File child : children) total += size(child);
        return total;
    }

    /**
     * Deletes depth-first so each directory is empty before its own delete. Failures are not
     * reported, so the caller checks exists() afterwards.
     */
    static void remove(File file) {
        File[] children = file.listFiles();
        if (children != null) for (File child : children) remove(child);
        if (file.exists()) file.delete();
    }
}
