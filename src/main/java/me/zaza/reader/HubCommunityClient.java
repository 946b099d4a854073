/*
 * Caches community page reads and keeps a durable outbox of write requests, both stored per
 * signed-in owner, with a "public" page bucket used when signed out. enqueue stores a request as
 * "queued" under an operationId and schedules a job, and flush later claims each queued item,
 * posts it and records the outcome through receipt. retry, discard and checkReceipt let callers
 * resolve items that failed or whose outcome is uncertain. Every outbox read-modify-write and
 * every IN_FLIGHT access is done while holding HubOfflineStore.LOCK. Drafts and catalog browse
 * results use their own stores.
 */
package me.zaza.reader;

import android.content.Context;
import android.net.Uri;

import java.io.IOException;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

/** Community pages cache reads; offline actions are durable and idempotent. */
final class HubCommunityClient {
    /**
     * Store names passed to HubOfflineStore alongside the owner; pages, outbox and drafts never
     * share entries.
     */
    static final String PAGES = "community-pages", OUTBOX = "community-outbox", DRAFTS = "community-drafts";
    /**
     * Keys are owner + "\n" + operationId and are only touched under HubOfflineStore.LOCK; they
     * stop two flushes in this process from sending one item, since a persisted "sending" state
     * alone can still be claimed again.
     */
    static final Set<String> IN_FLIGHT = new HashSet<>();
    static final ExecutorService IO = Executors.newSingleThreadExecutor();
    private HubCommunityClient() {}
    /**
     * An empty owner means no account; every method below treats it as signed out.
     */
    static String owner(Context context) { return HubOfflineStore.owner(context); }
    static boolean publicQuery(String query) {
        // The query is appended to a placeholder URL only so Uri can pull out "kind";
        // "kind=club&id=7" gives "club" and passes, while "kind=state" or a query without kind
        // fails.
        String kind = Uri.parse("https://view.invalid/?" + query).getQueryParameter("kind");
        return Arrays.asList(
                "profile", "people", "clubs", "club", "posts", "thread",
                "leaderboard", "collections", "collection")
            .contains(kind);
    }
    static JSONObject cached(Context context, String query) {
        String owner = owner(context);
        // Signed out, only the public kinds are served, and they come from the shared "public"
        // bucket.
        if (owner.isEmpty()) { if (!publicQuery(query)) return null; owner = "public"; }
        return HubOfflineStore.get(context, owner, PAGES, query);
    }
    static JSONObject read(Context context, String query) throws Exception {
        String descriptor = owner(context), owner = descriptor.isEmpty() ? "public" : descriptor;
        SkazkaAccountStore account = new SkazkaAccountStore(context);
        // Signed-out reads go to the first routing base with an empty token, and only for public
        // kinds.
        if (descriptor.isEmpty() && !publicQuery(query)) throw new java.io.IOException("account_required");
        String base = descriptor.isEmpty() ? SkazkaAuthClient.routingBases(context).get(0) : account.sessionBase();
        if (!SkazkaAuthClient.trustedBases(context).contains(base)) throw new java.io.IOException("untrusted_origin");
        JSONObject result;
        try {
            result = SkazkaAuthClient.cloudRead(base + "/api/hub/community?" + query
                    + "&deviceId=" + Uri.encode(SharedOfflineLibrary.device(context)),
                    descriptor.isEmpty() ? "" : account.token());
        } catch (SkazkaAuthClient.CloudHttpException e) {
            // These statuses mean the page is gone or no longer visible to this owner, so its
            // cached copy is dropped so cached() stops serving it; other failures keep the cache.
            if (e.status == 401 || e.status == 403 || e.status == 404)
                HubOfflineStore.remove(context, owner, PAGES, query);
            throw e;
        }
        // The owner is checked again after the network call so a response fetched for one account
        // is never cached or returned after a switch to another.
        if (!descriptor.equals(owner(context)) || !result.optBoolean("ok") || result.optInt("protocol") != 1)
            throw new java.io.IOException("account_changed");
        // Only signed-in "state" reads feed the download quota and reading rewards.
        if ("state".equals(Uri.parse("https://view.invalid/?" + query).getQueryParameter("kind"))
                && !descriptor.isEmpty()) {
            HubDownloadQuota.observe(context, result);
            HubReadingRewards.kick(context);
        }
        HubOfflineStore.put(context, descriptor.isEmpty() ? "public" : descriptor, PAGES, query, result, 40);
        return result;
    }
    /**
     * Values are taken as name/value pairs and an odd trailing value is ignored:
     * query("operation", "id", "abc") gives "kind=operation&id=abc".
     */
    static String query(String kind, String... values) {
        Uri.Builder builder = new Uri.Builder().appendQueryParameter("kind", kind);
        for (int index = 0; index + 1 < values.length; index += 2)
            builder.appendQueryParameter(values[index], values[index + 1]);
        return builder.build().getEncodedQuery();
    }
    static JSONArray pending(Context context, String owner) {
        synchronized (HubOfflineStore.LOCK) {
            try {
                JSONArray stored = HubOfflineStore.read(context, owner, OUTBOX).optJSONArray("items");
                // Reparsing through toString hands callers a copy, so flush can mutate items
                // without touching the stored outbox; any read or parse failure yields an empty
                // array.
                return stored == null ? new JSONArray() : new JSONArray(stored.toString());
            } catch (Exception ignored) {
                return new JSONArray();
            }
        }
    }
    static boolean deliverable(Context context) {
        String owner = owner(context);
        if (owner.isEmpty()) return false;
        JSONArray items = pending(context, owner);
        for (int index = 0; index < items.length(); index++)
            if (Arrays.asList("queued", "sending").contains(
                    items.optJSONObject(index).optString("state"))) return true;
        return false;
    }
    /**
     * Idempotent per operationId: a repeat with an identical body returns the same id without
     * adding an item, and a different body under that id fails with operation_changed. The
     * caller's request object gets the operationId written into it.
     */
    static String enqueue(Context context, JSONObject request) throws Exception {
        String owner = owner(context);
        if (owner.isEmpty()) throw new java.io.IOException("account_required");
        synchronized (HubOfflineStore.LOCK) {
        JSONObject store = HubOfflineStore.read(context, owner, OUTBOX);
        JSONArray items = store.optJSONArray("items");
        if (items == null) items = new JSONArray();
        String operation = request.optString("operationId");
        if (operation.isEmpty()) operation = UUID.randomUUID().toString();
        request.put("operationId", operation);
        for (int index = 0; index < items.length(); index++) {
            JSONObject item = items.getJSONObject(index).getJSONObject("body");
            if (operation.equals(item.optString("operationId"))) {
                if (!item.toString().equals(request.toString()))
                    throw new java.io.IOException("operation_changed");
                return operation;
            }
        }
        // Old sent items are compacted first, so the 128 cap counts mainly unsent items; 128 items
        // none of which are sent still fail as full.
        JSONArray next = compactSent(items, 100);
        if (next.length() >= 128) throw new java.io.IOException("community_outbox_full");
        // The body is a separate copy, so later edits to the caller's request do not change what
        // is stored.
        JSONObject body = new JSONObject(request.toString()).put("operationId", operation);
        next.put(new JSONObject().put("body", body).put("state", "queued").put("attempted", false)
                .put("createdAt", System.currentTimeMillis()));
        store.put("items", next);
        HubOfflineStore.write(context, owner, OUTBOX, store);
        HubPersonalJob.schedule(context);
        return operation;
        }
    }
    /**
     * Sets the state and result on every item with this operationId, stamps sentAt for "sent", and
     * compacts the list on the way back.
     */
    static void receipt(Context context, String owner, String operation, String state,
                        JSONObject result) throws Exception {
        synchronized (HubOfflineStore.LOCK) {
        JSONObject store = HubOfflineStore.read(context, owner, OUTBOX);
        JSONArray old = store.optJSONArray("items"), next = new JSONArray();
        if (old != null) for (int index = 0; index < old.length(); index++) {
            JSONObject item = old.getJSONObject(index);
            if (operation.equals(item.getJSONObject("body").optString("operationId"))) {
                item.put("state", state).put("result", result);
                if ("sent".equals(state)) item.put("sentAt", System.currentTimeMillis());
            }
            next.put(item);
        }
        store.put("items", compactSent(next, 100));
        HubOfflineStore.write(context, owner, OUTBOX, store);
        }
    }
    /**
     * Drops at most length - keep items, choosing the earliest "sent" ones and keeping order: 103
     * items with 5 sent loses the first 3 sent, leaving 100. With fewer sent items than the
     * excess, the result stays longer than keep.
     */
    static JSONArray compactSent(JSONArray source, int keep) throws Exception {
        int removeCount = Math.max(0, source.length() - keep);
        JSONArray result = new JSONArray();
        for (int index = 0; index < source.length(); index++) {
            JSONObject item = source.getJSONObject(index);
            if (removeCount > 0 && "sent".equals(item.optString("state"))) removeCount--;
            else result.put(item);
        }
        return result;
    }
    /**
     * Accepts "sending" as well as "queued" so an item left mid-send can be picked up again;
     * IN_FLIGHT rejects a second claim within this process. The new state is written before the
     * body copy is returned.
     */
    static JSONObject claim(Context context, String owner, String operation) throws Exception {
        synchronized (HubOfflineStore.LOCK) {
            JSONObject store = HubOfflineStore.read(context, owner, OUTBOX);
            JSONArray items = store.optJSONArray("items");
            if (items == null) return null;
            for (int index = 0; index < items.length(); index++) {
                JSONObject item = items.getJSONObject(index);
                if (!operation.equals(item.getJSONObject("body").optString("operationId"))) continue;
                if (!Arrays.asList("queued", "sending").contains(item.optString("state"))
                        || IN_FLIGHT.contains(owner + "\n" + operation)) return null;
                item.put("state", "sending").put("attempted", true);
                HubOfflineStore.write(context, owner, OUTBOX, store);
                IN_FLIGHT.add(owner + "\n" + operation);
                return new JSONObject(item.getJSONObject("body").toString());
            }
            return null;
        }
    }
    /**
     * Only "error" and "conflict" items go back to "queued"; other states are left alone, though
     * the store is rewritten and the job rescheduled either way.
     */
    static void retry(Context context, String operation) throws Exception {
        String owner = owner(context);
        synchronized (HubOfflineStore.LOCK) {
            JSONObject store = HubOfflineStore.read(context, owner, OUTBOX);
            JSONArray items = store.optJSONArray("items");
            if (items != null) for (int index = 0; index < items.length(); index++) {
                JSONObject item = items.getJSONObject(index);
                if (operation.equals(item.getJSONObject("body").optString("operationId"))
                        && Arrays.asList("error", "conflict").contains(item.optString("state")))
                    item.put("state", "queued");
            }
            HubOfflineStore.write(context, owner, OUTBOX, store);
        }
        HubPersonalJob.schedule(context);
    }
    static void discard(Context context, String operation) throws Exception {
        String owner = owner(context);
        synchronized (HubOfflineStore.LOCK) {
            JSONObject store = HubOfflineStore.read(context, owner, OUTBOX);
            JSONArray items = store.optJSONArray("items"), next = new JSONArray();
            if (items != null) for (int index = 0; index < items.length(); index++) {
                JSONObject item = items.getJSONObject(index);
                if (operation.equals(item.getJSONObject("body").optString("operationId"))) {
                    // An item without an "attempted" field counts as attempted.
                    boolean neverAttempted = item.has("attempted") && !item.optBoolean("attempted")
                        && "queued".equals(item.optString("state"));
                    // Removal is refused while the server may have applied the request, that is,
                    // while the item is "sending" or is "queued" after an attempt.
                    if (!neverAttempted && !Arrays.asList("sent", "error", "conflict")
                            .contains(item.optString("state")))
                        throw new java.io.IOException("delivery_outcome_unknown");
                } else next.put(item);
            }
            store.put("items", next);
            HubOfflineStore.write(context, owner, OUTBOX, store);
        }
    }
    /**
     * Asks the server for the operation's record; a valid record marks the item sent, and a
     * missing record leaves the item as it was.
     */
    static void checkReceipt(Context context, String operation) throws Exception {
        String owner = owner(context);
        JSONObject read = read(context, query("operation", "id", operation));
        JSONObject result = read.optJSONObject("operation");
        if (!owner.equals(owner(context))) throw new java.io.IOException("account_changed");
        if (result != null) {
            if (!result.optBoolean("ok") || result.optInt("protocol") != 1
                    || !operation.equals(result.optString("operationId")))
                throw new java.io.IOException("invalid_operation_receipt");
            receipt(context, owner, operation, "sent", result);
        }
    }
    /**
     * Returns true when delivery should be tried again later (offline, transient failure, items
     * still pending) and false when nothing is pending or delivery cannot proceed (signed out, no
     * token, untrusted base, account change, 401).
     */
    static boolean flush(Context context) {
        String owner = owner(context);
        if (owner.isEmpty() || !deliverable(context)) return false;
        if (!SyncStatus.online(context)) return true;
        SkazkaAccountStore account = new SkazkaAccountStore(context);
        String base = account.sessionBase(), token = account.token();
        if (token.isEmpty() || !SkazkaAuthClient.trustedBases(context).contains(base)) return false;
        JSONArray queue = pending(context, owner);
        int sent = 0;
        // At most 16 successful sends per call; the rest wait for the next flush.
        for (int index = 0; index < queue.length() && sent < 16; index++) {
            JSONObject item = queue.optJSONObject(index);
            if (item == null || !Arrays.asList("queued", "sending").contains(item.optString("state")))
                continue;
            JSONObject body = item.optJSONObject("body");
            // Skipped items stay pending and are covered by the final deliverable check.
            if (body == null || blockedByEarlier(queue, index, body)) continue;
            String operation = body.optString("operationId");
            // Checked before each claim so a mid-loop account switch never sends the old owner's
            // items with the stale token.
            if (!owner.equals(owner(context))) return false;
            // Set once this call holds the in-flight marker, so every exit releases it.
            boolean claimed = false;
            try {
                JSONObject pendingRequest = claim(context, owner, operation);
                if (pendingRequest == null) continue;
                claimed = true;
                JSONObject result = SkazkaAuthClient.cloudRequest(
                        base + "/api/hub/community", pendingRequest, token);
                if (!owner.equals(owner(context))) return false;
                if (!result.optBoolean("ok") || result.optInt("protocol") != 1
                        || !operation.equals(result.optString("operationId")))
                    throw new java.io.IOException("invalid_operation_receipt");
                receipt(context, owner, operation, "sent", result);
                // Updates the local copy so blockedByEarlier lets a later item for the same
                // contribution go out in this same pass.
                item.put("state", "sent");
                sent++;
            } catch (SkazkaAuthClient.CloudHttpException e) {
                // Server-side and throttling failures are transient: stop and try again later.
                if (e.status >= 500 || e.status == 408 || e.status == 429) return true;
                try {
                    // 409 is recorded as "conflict" and other client errors as "error", with the
                    // HTTP status and error code as the result; if saving that fails, flush stops
                    // and reports work remaining.
                    receipt(context, owner, operation, e.status == 409 ? "conflict" : "error",
                            new JSONObject().put("httpStatus", e.status).put("error", e.code));
                } catch (Exception failure) {
                    return true;
                }
                // A rejected token stops the loop; other client errors move on to the next item.
                if (e.status == 401) return false;
            } catch (Exception e) {
                // Network failures and invalid receipts leave the item "sending" for a later
                // claim.
                return true;
            } finally {
                // Released in every path, including early returns, so the item can be claimed
                // again.
                if (claimed) synchronized (HubOfflineStore.LOCK) { IN_FLIGHT.remove(owner + "\n" + operation); }
            }
        }
        return deliverable(context);
    }
    /**
     * A "contribution" item waits while any earlier item for the same contributionId is not
     * "sent": with items A(queued) and B for one contribution, B is blocked until A is sent.
     */
    static boolean blockedByEarlier(JSONArray items, int index, JSONObject body) {
        String domain = body.optString("domain"), contribution = body.optString("contributionId");
        if (!"contribution".equals(domain) || contribution.isEmpty()) return false;
        for (int prior = 0; prior < index; prior++) {
            JSONObject old = items.optJSONObject(prior);
            JSONObject oldBody = old == null ? null : old.optJSONObject("body");
            if (oldBody != null && !"sent".equals(old.optString("state"))
                    && domain.equals(oldBody.optString("domain"))
                    && contribution.equals(oldBody.optString("contributionId"))) return true;
        }
        return false;
    }
    static JSONObject draft(Context context, String key) {
        String owner = owner(context);
        // Signed out, drafts read as an empty object and are never saved.
        return owner.isEmpty() ? new JSONObject()
                : Optional.ofNullable(HubOfflineStore.get(context, owner, DRAFTS, key)).orElse(new JSONObject());
    }
    static void draft(Context context, String key, JSONObject value) throws Exception {
        String owner = owner(context);
        if (!owner.isEmpty()) HubOfflineStore.put(context, owner, DRAFTS, key, value, 64);
    }
    /**
     * Tries each trusted base in order, sending the token only to the session base. The first
     * success is cached under a hash of the request; if every base fails, the cached copy is
     * returned, or else the last failure is thrown.
     */
    static JSONObject browse(Context context, JSONObject request) throws Exception {
        String descriptor = owner(context), owner = descriptor.isEmpty() ? "public" : descriptor;
        String cacheKey = HubOfflineStore.hash(request.toString());
        Exception lastFailure = null;
        for (String base : SkazkaAuthClient.trustedBases(context)) try {
            SkazkaAccountStore account = new SkazkaAccountStore(context);
            String token = !descriptor.isEmpty() && base.equals(account.sessionBase()) ? account.token() : "";
            JSONObject result = SkazkaAuthClient.cloudRequest(base + "/api/hub/catalog/browse", request, token);
            // Thrown inside the loop; an account switch ends the browse instead of trying the
            // next base or falling back to the cached copy.
            if (!descriptor.equals(owner(context))) throw new java.io.IOException("account_changed");
            HubOfflineStore.put(context, owner, "browse-pages", cacheKey, result, 30);
            return result;
        } catch (Exception e) { if (!descriptor.equals(owner(context))) throw e; lastFailure = e; }
        JSONObject cached = HubOfflineStore.get(context, owner, "browse-pages", cacheKey);
        if (cached != null) return cached;
        throw lastFailure == null ? new java.io.IOException("browse_unavailable") : lastFailure;
    }
}
