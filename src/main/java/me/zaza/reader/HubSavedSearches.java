/*
 * Stores and lists a user's saved searches as entries in one HubOfflineStore bucket per owner.
 * Each entry is keyed by a query key derived from the owner, query, source and search mode, so
 * saving the same search again refreshes it instead of duplicating it. The bucket holds at most 64
 * entries, and changes happen under HubOfflineStore.LOCK only while the caller's committed check
 * still passes.
 */
package me.zaza.reader;

import android.content.Context;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;

final class HubSavedSearches {
    static final int LIMIT = 64;
    static final String BUCKET = "source-saved-searches";

    static String key(String owner, String query, String source, boolean semantic) {
        // The mode tag differs, so the same query and source saved by meaning and by title become
        // two separate entries.
        return HubOfflineStore.queryKey(query, semantic ? "saved-meaning-1" : "saved-title-1", source, "", owner);
    }

    static boolean valid(JSONObject value) {
        String query = value.optString("query"), source = value.optString("source");
        // The query needs at least two non-space characters and at most 400 in total. The source
        // must be non-empty and at most 128 characters.
        return query.trim().length() >= 2 && query.length() <= 400
                && !source.isEmpty() && source.length() <= 128;
    }

    /**
     * Returns copies of the stored values with id and savedAt added, newest first. Entries that
     * are malformed or fail valid are skipped silently.
     */
    static List<JSONObject> list(Context context, String owner) throws Exception {
        synchronized (HubOfflineStore.LOCK) {
            JSONObject bucket = HubOfflineStore.read(context, owner, BUCKET);
            List<JSONObject> result = new ArrayList<>();
            for (Iterator<String> keys = bucket.keys(); keys.hasNext(); ) {
                String key = keys.next();
                JSONObject entry = bucket.optJSONObject(key);
                JSONObject value = entry == null ? null : entry.optJSONObject("value");
                if (value == null || !valid(value)) continue;
                result.add(new JSONObject(value.toString()).put("id", key).put("savedAt", entry.optLong("at")));
            }
            result.sort((first, second) -> Long.compare(second.optLong("savedAt"), first.optLong("savedAt")));
            return result;
        }
    }

    static boolean save(Context context, String owner, String query, String source,
                        boolean semantic, BooleanSupplier committed) throws Exception {
        String trimmed = query.trim();
        JSONObject value = new JSONObject().put("query", trimmed).put("source", source).put("byMeaning", semantic);
        if (!valid(value)) throw new IOException("saved_query_invalid");
        String key = key(owner, trimmed, source, semantic);
        synchronized (HubOfflineStore.LOCK) {
            // committed is checked before reading and again just before writing, so a caller that
            // is cancelled in between leaves the bucket untouched and gets false.
            if (!committed.getAsBoolean()) return false;
            JSONObject bucket = HubOfflineStore.read(context, owner, BUCKET);
            // The limit applies only to new keys. Re-saving an existing search in a full bucket of
            // 64 just updates its timestamp.
            if (!bucket.has(key) && bucket.length() >= LIMIT) throw new IOException("saved_query_limit");
            bucket.put(key, new JSONObject().put("at", System.currentTimeMillis()).put("value", value));
            if (!committed.getAsBoolean()) return false;
            HubOfflineStore.write(context, owner, BUCKET, bucket);
            return true;
        }
    }

    /**
     * Returns false without removing anything when committed fails; otherwise the removal is
     * delegated to HubOfflineStore.
     */
    static boolean remove(Context context, String owner, String key, BooleanSupplier committed) throws Exception {
        synchronized (HubOfflineStore.LOCK) {
            if (!committed.getAsBoolean()) return false;
            HubOfflineStore.remove(context, owner, BUCKET, key);
            return true;
        }
    }

    private HubSavedSearches() {}
}
