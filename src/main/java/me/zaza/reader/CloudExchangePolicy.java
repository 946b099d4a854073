/*
 * Holds the limits and decision rules for a sync exchange: how many mutation records and bytes go
 * into one batch, how long to back off after failures, whether stored retry or base-only deadlines
 * apply at a given time, and whether a server response made progress. Batch collects records under
 * both a record cap and a UTF-8 byte cap. The deadline checks read timestamps from a state object
 * and treat a deadline that lies implausibly far ahead as already passed. advanced compares a sent
 * request with its response.
 */
package me.zaza.reader;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class CloudExchangePolicy {
    static final int MAX_RECORDS = 40;
    static final int MAX_BYTES = 384 * 1024;
    /**
     * Fifteen minutes, 900,000 ms; it caps retryDelay and also bounds how far ahead a stored
     * retryAt may be before it is ignored.
     */
    static final long MAX_RETRY_MS = 15 * 60 * 1000L;
    static final long BASE_ONLY_MS = MAX_RETRY_MS;
    /**
     * A server-set retry time more than 24 hours ahead is treated as due rather than honoured.
     */
    static final long MAX_SERVER_RETRY_MS = 24 * 60 * 60 * 1000L;

    static final class Failure extends IOException {
        final String code;
        Failure(String code) { super(code); this.code = code; }
    }

    static final class Batch {
        final JSONArray records = new JSONArray();
        final int limit;
        int bytes;
        /**
         * The limit is clamped to 1..MAX_RECORDS, so 0 becomes 1 and 100 becomes 40.
         */
        Batch(int limit) { this.limit = Math.max(1, Math.min(MAX_RECORDS, limit)); }
        Batch() { this(MAX_RECORDS); }

        // Returns whether more records may be added; oversized records are skipped.
        boolean add(JSONObject mutation) {
            // Size is the UTF-8 length of the record's JSON text, matching the unit of MAX_BYTES.
            int size = mutation.toString().getBytes(StandardCharsets.UTF_8).length;
            // A record larger than the whole cap can never fit, so it is dropped and the caller is
            // told to keep adding.
            if (size > MAX_BYTES) return true;
            // The record is not stored here; false tells the caller the batch is full by bytes.
            if (bytes + size > MAX_BYTES) return false;
            records.put(mutation);
            bytes += size;
            // False once the record limit is reached, even though this record was added.
            return records.length() < limit;
        }
    }

    /**
     * Only codes in this fixed list count as per-record rejections; any other code, null included,
     * gives false.
     */
    static boolean recordRejection(String code) {
        return Arrays.asList("invalid_mutation", "invalid_record", "unsupported_field", "unsupported_preference", "invalid_mark", "invalid_mark_state",
                "invalid_mark_visual", "invalid_deletion", "invalid_tracker_baseline", "invalid_source_links",
                "invalid_chapter_matches", "invalid_text", "invalid_boolean", "invalid_date", "invalid_categories",
                "invalid_chapter", "invalid_progress", "invalid_reading_session", "invalid_reading_origin",
                "invalid_live_reading_proof", "invalid_offline_policy", "invalid_offline_device", "invalid_device", "invalid_download_command",
                "invalid_download_chapter", "invalid_preference", "invalid_marks", "invalid_personal_rule",
                "invalid_metadata_override", "invalid_metadata_identity", "invalid_tracker", "invalid_tracker_values",
                "invalid_view_filters", "invalid_revision", "invalid_tracker_link").contains(code);
    }

    /**
     * The shift is clamped to 0..6, so attempts ≤1 give 15 s, 2 gives 30 s, 6 gives 480 s, and 7
     * or more give 960 s, which the cap cuts to 900 s.
     */
    static long retryDelay(int attempts) { return Math.min(MAX_RETRY_MS, 15_000L << Math.min(6, Math.max(0, attempts - 1))); }

    static boolean serverRetryDue(JSONObject state, long now) {
        // A missing serverRetryAt reads as 0, so it is due.
        long until = state.optLong("serverRetryAt");
        return until <= now || until - now > MAX_SERVER_RETRY_MS;
    }

    static boolean retryDue(JSONObject state, long now) {
        // The server's deadline is checked first and blocks even when the local retryAt has
        // passed.
        if (!serverRetryDue(state, now)) return false;
        long until = state.optLong("retryAt");
        return until <= now || until - now > MAX_RETRY_MS;
    }

    /**
     * Base-only mode holds only for the same digest and only while the deadline is in the future
     * and no more than BASE_ONLY_MS ahead.
     */
    static boolean baseOnly(JSONObject state, String digest, long now) {
        long until = state.optLong("baseOnlyUntil");
        return digest.equals(state.optString("baseOnlyBase"))
                && until > now && until - now <= BASE_ONLY_MS;
    }

    /**
     * Progress means a larger cursor, or at least one acknowledgement matching a sent key and
     * mutationId; missing mutation or acknowledgement fields throw JSONException.
     */
    static boolean advanced(JSONObject request, JSONObject response) throws JSONException {
        if (response.optLong("cursor") > request.optLong("cursor")) return true;
        JSONArray records = request.getJSONArray("mutations");
        JSONArray acknowledgements = response.getJSONArray("acknowledgements");
        Set<String> sent = new HashSet<>();
        for (int i = 0; i < records.length(); i++) {
            JSONObject record = records.getJSONObject(i);
            // Key and mutationId are joined with a newline to form one identity per sent record.
            sent.add(record.getString("key") + "\n" + record.getString("mutationId"));
        }
        for (int i = 0; i < acknowledgements.length(); i++) {
            JSONObject acknowledgement = acknowledgements.getJSONObject(i);
            // An acknowledgement carries its key inside its nested record object, but its
            // mutationId at the top level.
            String identity = acknowledgement.getJSONObject("record").getString("key") + "\n" + acknowledgement.getString("mutationId");
            if (sent.contains(identity)) return true;
        }
        return false;
    }
    private CloudExchangePolicy() {}
}
