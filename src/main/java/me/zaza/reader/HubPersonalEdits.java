/*
 * Applies one queued personal-list edit to a page of personal lists as the server would, so cached
 * and remote pages can show edits that wait in HubPersonalOutbox. A page is either the home page
 * (stableId "", items are lists) or one list (stableId is its id, list describes it and items are
 * its entries). Edits of other lists leave a page unchanged. hasDeliverable tells whether an outbox
 * still holds rows to send.
 */
package me.zaza.reader;

import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONObject;

final class HubPersonalEdits {
    private HubPersonalEdits() {}

    /**
     * Only "queued" rows are sent by flush; "conflict" and "blocked" rows wait for the user.
     */
    static boolean hasDeliverable(JSONArray rows) {
        for (int index = 0; index < rows.length(); index++) {
            JSONObject row = rows.optJSONObject(index);
            if (row != null && row.optJSONObject("body") != null
                    && "queued".equals(row.optString("state"))) return true;
        }
        return false;
    }

    /**
     * Returns an edited deep copy of page; the argument is never changed. A list edit sets the
     * list revision to the one the server will give it (1 after create, expectedRevision + 1
     * otherwise), so a later edit queued on top of it carries the matching expectedRevision.
     */
    static JSONObject apply(JSONObject page, String stableId, JSONObject body) throws Exception {
        JSONObject result = new JSONObject(page.toString());
        String action = body.optString("action"), id = body.optString("id");
        if (id.isEmpty()) return result;
        long revision = "create".equals(action) ? 1 : body.optLong("expectedRevision") + 1;
        if (stableId.isEmpty()) {
            home(result, action, id, body, revision);
            return result;
        }
        JSONObject list = result.optJSONObject("list");
        if (!id.equals(stableId) || list == null || !id.equals(list.optString("id"))) return result;
        JSONArray items = result.optJSONArray("items");
        if (items == null) result.put("items", items = new JSONArray());
        switch (action) {
            case "rename":
                list.put("name", body.optString("name"));
                break;
            case "delete":
                result.put("offlineDeleted", true);
                return result;
            case "put":
            case "tracker_put": {
                JSONObject entry = body.optJSONObject("entry");
                if (entry == null) return result;
                int index = find(items, entry.optString("id"));
                JSONObject next = index < 0 ? new JSONObject() : items.getJSONObject(index);
                for (Iterator<String> keys = entry.keys(); keys.hasNext(); ) {
                    String key = keys.next();
                    next.put(key, entry.get(key));
                }
                if (index < 0) items.put(next);
                break;
            }
            case "remove": {
                int index = find(items, body.optString("entryId"));
                if (index >= 0) items.remove(index);
                break;
            }
            case "link": {
                int index = find(items, body.optString("entryId"));
                if (index < 0) break;
                JSONObject entry = items.getJSONObject(index).put("workUrl", body.optString("workUrl"));
                JSONObject sync = entry.optJSONObject("sync");
                if (sync != null && body.has("autoProgress")) sync.put("autoProgress", body.optBoolean("autoProgress"));
                break;
            }
            case "tracker_resolve": {
                int index = find(items, body.optString("entryId"));
                JSONObject sync = index < 0 ? null : items.getJSONObject(index).optJSONObject("sync");
                if (sync == null || !body.optString("conflictId").equals(sync.optString("conflictId"))) break;
                JSONObject entry = items.getJSONObject(index);
                JSONObject remote = sync.optJSONObject("remote");
                // Taking the tracker's side shows its values at once; either choice then waits
                // for the tracker to be updated.
                if ("remote".equals(body.optString("choice")) && remote != null) {
                    for (String key : new String[]{"status", "progress", "volumes", "score"})
                        if (remote.has(key)) entry.put(key, remote.get(key));
                }
                sync.put("state", "queued").remove("conflictId");
                break;
            }
            default:
                return result;
        }
        list.put("revision", revision);
        return result;
    }

    /**
     * The home page lists the lists themselves: create adds one, rename and delete change or drop
     * it, and removing an entry lowers its "entries" count.
     */
    private static void home(JSONObject page, String action, String id, JSONObject body, long revision)
            throws Exception {
        JSONArray items = page.optJSONArray("items");
        if (items == null) page.put("items", items = new JSONArray());
        int index = find(items, id);
        if ("create".equals(action)) {
            if (index < 0) items.put(new JSONObject().put("id", id).put("name", body.optString("name"))
                    .put("entries", 0).put("revision", revision).put("provider", ""));
            return;
        }
        if (index < 0) return;
        JSONObject list = items.getJSONObject(index);
        switch (action) {
            case "rename": list.put("name", body.optString("name")); break;
            case "delete": items.remove(index); return;
            // A put may replace an entry the home page cannot see, so it leaves the count alone.
            case "remove": list.put("entries", Math.max(0, list.optInt("entries") - 1)); break;
            default: break;
        }
        list.put("revision", revision);
    }

    private static int find(JSONArray items, String id) {
        for (int index = 0; index < items.length(); index++) {
            JSONObject item = items.optJSONObject(index);
            if (item != null && id.equals(item.optString("id"))) return index;
        }
        return -1;
    }
}
