/*
 * Runs when a reading record reports a finished chapter: if the signed-in account has cloud sync
 * and the tracker feature allowed, and the work's stored tracker is valid, auto-progressing and
 * owned by that account, progress moves forward by one. The change is written on a copy of the
 * work record, so nothing is stored unless every check passes.
 */
package me.zaza.reader;

import android.content.Context;

import org.json.JSONException;
import org.json.JSONObject;

final class HubTrackerReading {
    static void completed(Context context, LocalState state, JSONObject reading) throws JSONException {
        SkazkaAccountStore accounts = new SkazkaAccountStore(context);
        String ownerId = accounts.userId();
        String manga = reading.optString("work");
        if (ownerId.isEmpty() || !accounts.isSignedIn()
            || !SkazkaCloudSync.enabled(context, ownerId)
            || !SkazkaAccountAccess.policyReady(context)
            || !SkazkaAccountAccess.allowed(context, "shikimori_tracker")) {
            return;
        }
        JSONObject record = state.get("work:" + manga);
        JSONObject current = record.optJSONObject("tracker");
        // Conflict and blocked sync states stop automatic updates, so the stored tracker stays as
        // it is.
        if (current != null && (current.optString("syncState").equals("conflict")  || current.optString("syncState").equals("blocked"))) {
            return;
        }
        if (!ownerId.equals(record.optString("trackerOwner")) || !record.optBoolean("libraryMember")
            || !record.optBoolean("chapterListComplete") || !reading.optBoolean("complete")
            || !HubTrackerPolicy.valid(current) || !current.optBoolean("autoProgress")
            || !current.optBoolean("syncEnabled")
            || !current.optString("entryId").startsWith("shikimori:manga:")) {
            return;
        }
        int progress = HubTrackerPolicy.completedNext(
            manga, record.optJSONArray("chapters"), reading.optString("url"), current.optInt("progress"));
        if (progress < 0) {
            return;
        }
        // The tracker is copied through its JSON text before being changed; a planned entry
        // becomes current once progress starts.
        JSONObject tracker = new JSONObject(current.toString()).put("progress", progress);
        if ("planned".equals(tracker.optString("status"))) {
            tracker.put("status", "current");
        }
        state.put("work:" + manga, new JSONObject(record.toString()).put("tracker", tracker));
    }
}
