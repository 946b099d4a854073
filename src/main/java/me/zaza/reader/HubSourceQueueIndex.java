/*
 * Keeps per-source download queue counts for hub screens, shared per database path and updated
 * from LocalState change notifications. onChanged records only the queue keys that changed; the
 * next snapshot rereads just those rows, refreshes its compact cache, and rebuilds the counts only
 * when something changed. observe and close form a reference count on the shared instance, and
 * read uses it when present.
 */
package me.zaza.reader;

import android.content.Context;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

/** Compact observer-backed queue counts for repeated hub reads. */
final class HubSourceQueueIndex implements AutoCloseable, LocalState.Listener {
    /**
     * Waiting, running, needs-action and paused totals for one source, as counted in snapshot.
     */
    static final class Counts {
        final int waiting, running, errors, paused;
        Counts(int waiting, int running, int errors, int paused) {
            this.waiting = waiting; this.running = running; this.errors = errors; this.paused = paused;
        }
        String summary(Context context) {
            return Localization.text(context,"Ожидают: ") + waiting + " · "
                    + Localization.text(context, "Скачиваются: ") + running + " · "
                    + Localization.text(context, "Нужны действия: ") + errors + " · "
                    + Localization.text(context, "Пауза: ") + paused;
        }
    }

    // Queue rows are cached and refreshed only for keys reported as changed,
    // so repeated reads need not reread and reparse the whole queue prefix.
    private static final Map<String, HubSourceQueueIndex> open = new HashMap<>();
    /**
     * Cached rows are compact projections keyed by queue key; insertion order keeps queue: rows
     * grouped ahead of autoqueue: rows after the first load.
     */
    private final LocalState db; private final Map<String, JSONObject> rows = new LinkedHashMap<>();
    private final Set<String> changed = new LinkedHashSet<>();
    /**
     * counts holds the last computed result and is replaced only when snapshot finds the cache
     * dirty.
     */
    private Map<String, Counts> counts = Collections.emptyMap(); private boolean initialized;
    /**
     * paused and active hold the service state seen at the last snapshot; users counts open
     * observe handles.
     */
    private boolean paused; private String active = ""; private int users;

    private HubSourceQueueIndex(Context context) { db = new LocalState(context); }

    /**
     * Registration happens only when the instance is created, and each observe raises users, so
     * every observe call must be matched by one close.
     */
    static synchronized HubSourceQueueIndex observe(Context context) {
        String key = context.getDatabasePath("reader-state-v2.db").getAbsolutePath();
        HubSourceQueueIndex q = open.get(key);
        if (q == null) {
            q = new HubSourceQueueIndex(context); open.put(key, q);
            q.db.register(q);
        }
        q.users++; return q;
    }

    static Counts read(Context context, String sourceId) {
        HubSourceQueueIndex q;
        synchronized (HubSourceQueueIndex.class) {
            q = open.get(context.getDatabasePath("reader-state-v2.db").getAbsolutePath());
        }
        // With no observed index, a throwaway instance is built that is never registered, so each
        // such read loads and parses both queues in full.
        if (q == null) q = new HubSourceQueueIndex(context);
        return q.snapshot(sourceId);
    }

    /**
     * Keys are only queued here; the rows are reread later in snapshot, under the same instance
     * lock.
     */
    @Override public void onChanged(String key) {
        if (key.startsWith("queue:") || key.startsWith("autoqueue:"))
            synchronized (HubSourceQueueIndex.this) { changed.add(key); }
    }

    /**
     * Only the fields used for counting and deduplication are kept, which keeps the cache small; a
     * JSONException here is rethrown as IllegalArgumentException.
     */
    private static JSONObject compact(JSONObject source) {
        JSONObject out = new JSONObject();
        try {
            for (String field : new String[]{"url", "sourceId", "sourceContentId", "id", "state",
                    "created", "detectedAt", "errorKind", "error"}) {
                if (source.has(field)) out.put(field, source.get(field));
            }
        } catch (JSONException invariant) {
            throw new IllegalArgumentException("source_queue_projection", invariant);
        }
        return out;
    }

    private synchronized Counts snapshot(String sourceId) {
        boolean wasPaused = ChapterUpdates.prefs(db.context).getBoolean("paused", false);
        // Service transitions are not data written by this observer, so their
        // presentation keys must also invalidate the index.
        String activeBefore = DownloadService.presentationKey() + "|"
                + ChapterAutoJob.presentationKey("queue:") + "|"
                + ChapterAutoJob.presentationKey("autoqueue:");
        // Counts are rebuilt when rows changed, the pause flag flipped, or any service
        // presentation key differs from the last snapshot.
        boolean dirty = !initialized || !changed.isEmpty() || paused != wasPaused
                || !active.equals(activeBefore);
        if (!initialized) {
            for (String prefix : new String[]{"queue:", "autoqueue:"})
                db.forEach(prefix, (key, row) -> rows.put(key, compact(row)));
            initialized = true;
        } else {
            for (String key : changed) {
                JSONObject row = db.get(key);
                // A changed row without a url is dropped from the cache, which is how removed rows
                // leave it.
                if (row.has("url")) rows.put(key, compact(row)); else rows.remove(key);
            }
        }
        // The recorded state is updated even when nothing is dirty, so the next call compares
        // against the current values.
        changed.clear(); paused = wasPaused; active = activeBefore;
        if (dirty) {
        List<JSONObject> live = new ArrayList<>();
        // Collect live rows of both queues, then let DownloadQueue reconcile duplicates.
        for (String prefix : new String[]{"queue:", "autoqueue:"}) for (Map.Entry<String, JSONObject> e
                : rows.entrySet()) {
            try {
                if (!e.getKey().startsWith(prefix)) continue;
                // Each row is copied so that adding queueKey leaves the cached projection
                // unchanged.
                JSONObject o = new JSONObject(e.getValue().toString());
                if (!o.has("url") || Arrays.asList("manual", "cancelled", "skipped")
                        .contains(o.optString("state"))) continue;
                o.put("queueKey", e.getKey());
                live.add(o);
            } catch (Exception ignored) {}
        }
        Map<String, int[]> parts = new LinkedHashMap<>();
        // Rows DownloadFailurePolicy confirms as unavailable are excluded from every count.
        for (JSONObject o : DownloadQueue.uniqueRows(live)) {
            if (DownloadFailurePolicy.confirmedUnavailable(o)) continue;
            int[] count = parts.computeIfAbsent(DownloadQueue.sourceId(o), ignored -> new int[4]);
            switch (o.optString("state")) {
                case "running": case "verifying":
                    // A running or verifying row counts as waiting while downloads are paused or
                    // when DownloadsUi does not own it; otherwise it counts as running.
                    if (paused || !DownloadsUi.owns(o)) count[0]++; else count[1]++; break;
                case "waiting": case "retry": case "network": count[0]++; break;
                // States not listed here are left out of all four totals.
                case "error": count[2]++; break;
                case "paused": count[3]++; break;
            }
        }
        Map<String, Counts> result = new LinkedHashMap<>();
        for (Map.Entry<String, int[]> e : parts.entrySet()) {
            int[] c = e.getValue();
            result.put(e.getKey(), new Counts(c[0], c[1], c[2], c[3]));
        }
        counts = Collections.unmodifiableMap(result);
        }
        // A source with no live rows gets all-zero counts rather than null.
        return counts.getOrDefault(sourceId, new Counts(0, 0, 0, 0));
    }

    @Override public void close() {
        synchronized (HubSourceQueueIndex.class) {
            // At zero users the listener is removed and the path mapping dropped, so the next
            // observe builds and loads a new index.
            if (--users <= 0) {
                db.unregister(this);
                open.remove(db.context.getDatabasePath("reader-state-v2.db").getAbsolutePath());
            }
        }
    }
}
