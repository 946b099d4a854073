/*
 * Serves download tasks to the downloader from LocalState JSON records, chosen either by key
 * prefixes or by a fixed set of keys. load() parses the records into tasks and keeps them as a
 * snapshot. replace() compares the new task list with that snapshot, writes only the lifecycle
 * fields into each existing record and keeps its other fields. It also deletes queue records whose
 * tasks were dropped. Field patches queued through patch() are applied during the next replace()
 * and then discarded. Both calls hold LocalState.LOCK, and replace() can only remove tasks that
 * the last load() or replace() saw.
 */
package me.zaza.reader;

import com.talnotia.skazka.download.DownloadState;
import com.talnotia.skazka.download.DownloadTask;
import com.talnotia.skazka.download.QueueStore;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.json.JSONObject;

/** Persists only the lifecycle subset of each task and retains the other record fields. */
final class LocalStateQueueStore implements QueueStore {
    /**
     * Callback that changes a record's extra fields while it is being written; an exception it
     * throws aborts the whole replace().
     */
    interface RecordPatch {
        void apply(JSONObject record) throws Exception;
    }

    private final LocalState db;
    private final String[] prefixes;
    private final Collection<String> keys;
    /**
     * Snapshot of the last loaded or replaced tasks, keyed by record key; removals in replace()
     * are decided against it.
     */
    private final LinkedHashMap<String, DownloadTask> loaded = new LinkedHashMap<>();
    private final LinkedHashMap<String, RecordPatch> patches = new LinkedHashMap<>();

    LocalStateQueueStore(LocalState db, String... prefixes) {
        if (db == null) throw new IllegalArgumentException("LocalState обязателен");
        this.db = db;
        this.keys = null;
        // An empty or null prefix list falls back to the two queue prefixes, and the caller's
        // array is cloned so later changes to it have no effect.
        this.prefixes = prefixes == null || prefixes.length == 0
                ? new String[] { "queue:", "autoqueue:" }
                : prefixes.clone();
    }

    LocalStateQueueStore(LocalState db, Collection<String> keys) {
        if (db == null) throw new IllegalArgumentException("LocalState обязателен");
        this.db = db;
        this.prefixes = new String[0];
        // Null becomes an empty set and duplicate keys collapse. The empty prefixes make load()
        // use only these keys.
        this.keys = new LinkedHashSet<>(keys == null ? Collections.emptyList() : keys);
    }

    /** Attach a field mutation applied when the task's record is next written. */
    void patch(String key, RecordPatch patch) {
        // Keys are trimmed, blank keys and null patches are ignored, and a later patch for the
        // same key replaces an earlier one.
        if (key != null && !key.trim().isEmpty() && patch != null)
            patches.put(key.trim(), patch);
    }

    @Override public Collection<DownloadTask> load() {
        synchronized (LocalState.LOCK) {
        // Records with no "url" or an unknown state give no task and are left out of the snapshot.
        loaded.clear();
        if (keys != null) {
            for (String key : keys) {
                DownloadTask task = task(key, db.get(key));
                if (task != null) loaded.put(task.id(), task);
            }
        } else for (String prefix : prefixes) db.forEach(prefix, (key, value) -> {
            DownloadTask task = task(key, value);
            if (task != null) loaded.put(task.id(), task);
        });
            return new ArrayList<>(loaded.values());
        }
    }

    @Override public void replace(Collection<DownloadTask> tasks) throws IOException {
        synchronized (LocalState.LOCK) {
        LinkedHashMap<String, DownloadTask> next = new LinkedHashMap<>();
        // Null tasks and blank ids are dropped, and for a repeated id the last task wins.
        if (tasks != null) for (DownloadTask task : tasks)
            if (task != null && !task.id().isBlank()) next.put(task.id(), task);
        LinkedHashMap<String, JSONObject> writes = new LinkedHashMap<>();
        Set<String> remove = new LinkedHashSet<>();
        // Only tasks in the snapshot that are missing from the new list are candidates for
        // removal.
        for (String key : loaded.keySet()) {
            if (next.containsKey(key)) continue;
            JSONObject value = db.get(key);
            // Only queue records may be removed here.
            if (value.has("url") && state(value.optString("state")) != null) remove.add(key);
        }
        for (Map.Entry<String, DownloadTask> entry : next.entrySet()) {
            String key = entry.getKey();
            DownloadTask task = entry.getValue();
            DownloadTask before = loaded.get(key);
            RecordPatch patch = patches.get(key);
            // Unchanged tasks with no pending patch are not rewritten; this depends on
            // DownloadTask equality.
            if (task.equals(before) && patch == null) continue;
            JSONObject value = db.get(key);
            if (!value.has("url")) continue;
            try {
                value.put("state", task.state().name().toLowerCase(Locale.ROOT));
                // Both retry field names are written, matching task(), which reads the larger of
                // the two.
                value.put("retry", task.retries()).put("retries", task.retries());
                // A retryAt of zero or below is removed rather than stored.
                if (task.retryAt() > 0) value.put("retryAt", task.retryAt());
                else value.remove("retryAt");
                value.put("updatedAt", task.updatedAt());
                // The patch runs after the lifecycle fields, so it can overwrite them.
                if (patch != null) patch.apply(value);
                writes.put(key, value);
            }
            catch (Exception e) {
                // A failure throws before any write, because every write is collected first.
                throw new IOException("Не удалось объединить состояние очереди: " + key, e);
            }
        }
        // Persist the state changes together with the patched fields.
        if (!writes.isEmpty()) db.batch(writes);
        // Removals run after the batch write.
        if (!remove.isEmpty()) db.removeAll(remove);
        loaded.clear();
        // The new list becomes the snapshot, including tasks that were skipped for lacking "url".
        loaded.putAll(next);
            // Patches for keys that were not written are discarded too.
            patches.clear();
        }
    }

    /**
     * Matching ignores case and surrounding spaces, so " failed " resolves like "FAILED"; null or
     * an unknown name gives null.
     */
    static DownloadState state(String raw) {
        if (raw == null) return null;
        try { return DownloadState.valueOf(raw.trim().toUpperCase(Locale.ROOT)); }
        catch (Exception ignored) { return null; }
    }

    private static DownloadTask task(String key, JSONObject value) {
        if (value == null || !value.has("url")) return null;
        DownloadState taskState = state(value.optString("state"));
        if (taskState == null) return null;
        // With retry 2 and retries 3 the task gets 3. A missing retryAt or updatedAt reads as 0.
        int retries = Math.max(value.optInt("retry"), value.optInt("retries"));
        return new DownloadTask(key, taskState, retries, value.optLong("retryAt"), value.optLong("updatedAt"));
    }
}
