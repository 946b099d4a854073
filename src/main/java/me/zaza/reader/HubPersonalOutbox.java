/*
 * Keeps a per-account queue of personal-list edits in the offline store under "personal-outbox",
 * sends them to the server in queue order and applies confirmed edits to cached pages. enqueue
 * appends a queued row stamped with a fresh mutationId. flush walks queued rows oldest first,
 * posts each one, and calls ack on a valid receipt or changed on a rejecting status. review and
 * cancel let the user resolve stopped rows, and project overlays queued edits on remote data.
 * Every read-modify-write of stored state holds HubOfflineStore.LOCK, so concurrent calls cannot
 * lose rows.
 */
package me.zaza.reader;

import android.content.Context;

import java.io.IOException;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

final class HubPersonalOutbox {
    /**
     * One worker thread, so flush passes submitted by kick run one at a time.
     */
    static final ExecutorService IO = Executors.newSingleThreadExecutor();

    private HubPersonalOutbox() {}

    static JSONObject state(Context context, String owner) throws Exception {
        return HubOfflineStore.read(context, owner, "personal-outbox");
    }

    static JSONArray rows(JSONObject state) {
        JSONArray rows = state.optJSONArray("items");
        // A missing items array yields a fresh empty array, which is stored only if the caller
        // puts it back into state, as enqueue does.
        return rows == null ? new JSONArray() : rows;
    }

    static JSONArray pending(Context context, String owner) {
        synchronized (HubOfflineStore.LOCK) {
            // Returns a deep copy made by a JSON round trip, so callers can read rows outside the
            // lock. Any read or parse failure is reported as an empty queue.
            try { return new JSONArray(rows(state(context, owner)).toString()); } catch (Exception ignored) { return new JSONArray(); }
        }
    }

    static String enqueue(Context context, JSONObject body) throws Exception {
        String owner = HubOfflineStore.owner(context);
        // Structural actions need developer access unless HubDownloadQuota.enabled is true. This
        // check runs before the owner check, so such an action with an empty owner reports
        // developer_access.
        if (Arrays.asList("create", "rename", "delete", "put", "remove").contains(body.optString("action"))
                && !SkazkaAccountAccess.allowed(context, HubPersonalPolicy.DEVELOPER_KEY)
                && !HubDownloadQuota.enabled(context)) throw new IOException("developer_access");
        if (owner.isEmpty() || !SkazkaAccountAccess.allowed(context, HubPersonalPolicy.KEY)) throw new IOException("account_access");
        synchronized (HubOfflineStore.LOCK) {
            JSONObject state = state(context, owner);
            JSONArray rows = rows(state);
            // Caps the queue at 128 rows, so the 129th enqueue fails instead of growing the stored
            // state.
            if (rows.length() >= 128) throw new IOException("personal_outbox_full");
            String commandId = UUID.randomUUID().toString();
            // The body is copied before mutationId is stamped, so the caller's object is
            // unchanged. The returned id is the key that changed, ack, cancel and review match on.
            rows.put(new JSONObject().put("body", new JSONObject(body.toString()).put("mutationId", commandId))
                    .put("state", "queued").put("createdAt", System.currentTimeMillis()));
            state.put("items", rows);
            HubOfflineStore.write(context, owner, "personal-outbox", state);
            return commandId;
        }
    }

    /**
     * Marks only the first row with the given mutationId; if none matches, the state is rewritten
     * unchanged. A null error removes the key, as JSONObject.put does for null values.
     */
    static void changed(Context context, String owner, String commandId, String commandState, String error) throws Exception {
        synchronized (HubOfflineStore.LOCK) {
            JSONObject value = state(context, owner);
            JSONArray rows = rows(value);
            for (int index = 0; index < rows.length(); index++) {
                JSONObject item = rows.getJSONObject(index);
                if (commandId.equals(item.getJSONObject("body").optString("mutationId"))) {
                    item.put("state", commandState).put("error", error);
                    break;
                }
            }
            HubOfflineStore.write(context, owner, "personal-outbox", value);
        }
    }

    static void ack(Context context, String owner, JSONObject body, JSONObject response) throws Exception {
        // The receipt must echo this row's mutationId and list id under protocol 1, so a reply
        // meant for another edit never removes this row.
        if (!response.optBoolean("ok") || response.optInt("mutationProtocol") != 1 || !body.optString("mutationId").equals(response.optString("mutationId"))
                || !body.optString("id").equals(response.optString("id"))) throw new IOException("invalid_mutation_receipt");
        // A created list starts at revision 1; any other edit must advance the expected revision by one.
        long expected = "create".equals(body.optString("action")) ? 1 : body.optLong("expectedRevision") + 1;
        // && binds tighter than ||. A non-delete needs the revision to equal expected:
        // expectedRevision 4 needs 5. A delete needs deleted to be true. A missing revision reads
        // as -1, which fails any expectedRevision of 0 or more.
        if (!"delete".equals(body.optString("action")) && response.optLong("revision", -1) != expected || "delete".equals(body.optString("action")) && !response.optBoolean("deleted")) {
            throw new IOException("invalid_mutation_revision");
        }
        synchronized (HubOfflineStore.LOCK) {
            JSONObject cache = HubOfflineStore.read(context, owner, "personal-pages");
            // Applies the confirmed edit to every cached page that holds lists, passing the page's
            // open list id, or an empty string when none is open.
            for (Iterator<String> keys = cache.keys(); keys.hasNext();) {
                JSONObject value = cache.getJSONObject(keys.next()).getJSONObject("value");
                JSONObject lists = value.optJSONObject("lists");
                if (lists == null) continue;
                JSONObject list = lists.optJSONObject("list");
                value.put("lists", HubPersonalEdits.apply(lists, list == null ? "" : list.optString("id"), body));
            }
            HubOfflineStore.write(context, owner, "personal-pages", cache);
            JSONObject value = state(context, owner);
            JSONArray source = rows(value);
            JSONArray kept = new JSONArray();
            for (int index = 0; index < source.length(); index++) {
                JSONObject row = source.getJSONObject(index);
                // Drops every row with this mutationId and keeps the rest in order.
                if (!body.getString("mutationId").equals(row.getJSONObject("body").getString("mutationId"))) kept.put(row);
            }
            value.put("items", kept);
            HubOfflineStore.write(context, owner, "personal-outbox", value);
        }
    }

    static void cancel(Context context, String owner, String commandId) throws Exception {
        // Refuses when the signed-in owner is not the one the caller saw, so a stale screen cannot
        // change another account's queue.
        if (!owner.equals(HubOfflineStore.owner(context)) || !SkazkaAccountAccess.allowed(context, HubPersonalPolicy.KEY)) throw new IOException("account_changed");
        synchronized (HubOfflineStore.LOCK) {
            JSONObject value = state(context, owner);
            JSONArray kept = new JSONArray();
            JSONArray source = rows(value);
            String targetId = "";
            for (int index = 0; index < source.length(); index++) {
                JSONObject body = source.getJSONObject(index).getJSONObject("body");
                // The last matching row sets targetId. If nothing matches, targetId stays empty
                // and rows whose list id is empty are removed.
                if (commandId.equals(body.optString("mutationId"))) targetId = body.optString("id");
            }
            // Drops every queued edit of the same list, not only the cancelled one.
            for (int index = 0; index < source.length(); index++) {
                JSONObject item = source.getJSONObject(index);
                if (!targetId.equals(item.getJSONObject("body").optString("id"))) kept.put(item);
            }
            value.put("items", kept);
            HubOfflineStore.write(context, owner, "personal-outbox", value);
        }
    }

    /**
     * Returns true when work should be retried later (offline, a transient failure, or rows still
     * deliverable). Returns false when nothing is deliverable or the account cannot send now.
     */
    static boolean flush(Context context) {
        String owner = HubOfflineStore.owner(context), authority = SkazkaAccountAccess.binding(context);
        if (owner.isEmpty() || !HubPersonalEdits.hasDeliverable(pending(context, owner))) return false;
        // Offline returns true without touching any row, so the queue waits for a later pass.
        if (!SyncStatus.online(context)) return true;
        if (!SkazkaAccountAccess.refreshForWork(context) || !SkazkaAccountAccess.current(context, authority)
                || !SkazkaAccountAccess.allowed(context, HubPersonalPolicy.KEY)) return false;
        SkazkaAccountStore account = new SkazkaAccountStore(context);
        String base = account.sessionBase(), token = account.token();
        // Sends only when the session base is in SkazkaAuthClient.trustedBases and a token exists.
        if (!SkazkaAuthClient.trustedBases(context).contains(base) || token.isEmpty()) return false;
        // Lists whose earlier edit is not deliverable; later edits of them must wait to keep order.
        Set<String> blockedLists = new HashSet<>();
        JSONArray rows = pending(context, owner);
        int sent = 0;
        // At most 16 successful sends per call; skipped or rejected rows do not count. rows is a
        // snapshot, so removals by ack do not shift the index.
        for (int index = 0; index < rows.length() && sent < 16; index++) {
            JSONObject row = rows.optJSONObject(index), body = row == null ? null : row.optJSONObject("body");
            if (body == null) continue;
            String commandId = body.optString("mutationId"), listId = body.optString("id");
            // A non-queued row blocks its list. With rows A1 conflict, A2 queued and B1 queued,
            // only B1 is sent.
            if (blockedLists.contains(listId) || !"queued".equals(row.optString("state"))) {
                blockedLists.add(listId);
                continue;
            }
            // Checked again before each request, so a sign-out or account switch mid-loop stops
            // sending.
            if (!SkazkaAccountAccess.current(context, authority) || !owner.equals(HubOfflineStore.owner(context))) return false;
            try {
                JSONObject response = SkazkaAuthClient.cloudRequest(base + "/api/hub/personal-lists", body, token);
                if (!SkazkaAccountAccess.current(context, authority)) return false;
                ack(context, owner, body, response);
                sent++;
            } catch (SkazkaAuthClient.CloudHttpException e) {
                try {
                    // 409 and 404 mark a conflict, while 400, 401 and 403 mark a block. Either way
                    // the list is stopped and the loop moves on. Any other status, or a failing
                    // write, ends the pass with true.
                    if (e.status == 409 || e.status == 404) {
                        changed(context, owner, commandId, "conflict", "Список изменился на сервере");
                        blockedLists.add(listId);
                    } else if (e.status == 400 || e.status == 401 || e.status == 403) {
                        changed(context, owner, commandId, "blocked", "Проверьте права аккаунта и сохранённую правку");
                        blockedLists.add(listId);
                    } else return true;
                } catch (Exception failed) { return true; }
            } catch (Exception e) {
                // Network errors and receipts rejected by ack land here. The row stays queued and
                // is retried on a later pass.
                return true;
            }
        }
        // True if any row is still deliverable, for example after hitting the limit of 16.
        return HubPersonalEdits.hasDeliverable(pending(context, owner));
    }

    /**
     * Requeues a stopped row against serverRevision under a fresh mutationId, so no receipt for
     * the earlier attempt can match it.
     */
    static void review(Context context, String owner, String commandId, long serverRevision) throws Exception {
        if (!owner.equals(HubOfflineStore.owner(context)) || !SkazkaAccountAccess.allowed(context, HubPersonalPolicy.KEY)) throw new IOException("account_changed");
        synchronized (HubOfflineStore.LOCK) {
            JSONObject value = state(context, owner);
            JSONArray rows = rows(value);
            String listId = "";
            for (int index = 0; index < rows.length(); index++) {
                JSONObject row = rows.getJSONObject(index), body = row.getJSONObject("body");
                if (commandId.equals(body.optString("mutationId"))) {
                    listId = body.optString("id");
                    body.put("mutationId", UUID.randomUUID().toString()).put("expectedRevision", serverRevision);
                    // listId is set only when the target row is reached, so only later rows of
                    // that list are marked as conflicts; earlier rows keep their state.
                    row.put("state", "queued").remove("error");
                } else if (!listId.isEmpty() && listId.equals(body.optString("id"))) {
                    // Later edits of the same list were based on the old revision and need a review too.
                    row.put("state", "conflict").put("error", "Проверьте следующую правку после изменения версии списка");
                }
            }
            HubOfflineStore.write(context, owner, "personal-outbox", value);
        }
    }

    static void kick(Context context) {
        // Uses the application context, so the queued task holds no shorter-lived context.
        Context appContext = context.getApplicationContext();
        HubPersonalJob.schedule(appContext);
        // Schedules the background job and also tries an immediate pass on the IO thread.
        IO.execute(() -> flush(appContext));
    }

    static JSONObject project(Context context, String owner, JSONObject remote, String stableId) throws Exception {
        JSONObject output = new JSONObject(remote.toString());
        JSONArray rows = pending(context, owner);
        for (int index = 0; index < rows.length(); index++) {
            JSONObject row = rows.getJSONObject(index);
            // Applies queued rows in queue order over a deep copy of remote. Conflicted and
            // blocked rows are left out, so only edits still awaiting delivery appear.
            if ("queued".equals(row.optString("state"))) output = HubPersonalEdits.apply(output, stableId, row.getJSONObject("body"));
        }
        return output;
    }
}
