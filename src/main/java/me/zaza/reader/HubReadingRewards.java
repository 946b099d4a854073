/*
 * Turns finished live reading sessions into reward claims and delivers them to the hub community
 * endpoint for the signed-in account. saveLive stores a session together with a recovery marker in
 * LocalState. capture and recover then build a request body from it and write it to
 * HubRewardJournal, and migrate moves receipts left in a HubOfflineStore bucket into that journal.
 * kick runs flush on the shared IO executor, one job at a time through BUSY. flush recovers
 * markers, checks that rewards are enabled and the device is online, then perform sends or polls
 * each pending entry and records it as confirmed, pending or error. The owner string keys all
 * per-account state, and every step stops once it changes.
 */
package me.zaza.reader;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONObject;

final class HubReadingRewards {
    /**
     * HubOfflineStore bucket that migrate drains and deliverable checks for leftover receipts.
     */
    static final String BUCKET = "reading-rewards";
    /**
     * Prefix of LocalState recovery-marker keys; a full key is prefix, hash of owner, colon and
     * session id, so counting by prefix plus owner hash gives one account's pending captures.
     */
    static final String MARKER = "reward-capture:";
    /**
     * Set while a flush job is queued or running; kick returns early while it is set, so at most
     * one flush is in flight.
     */
    static final AtomicBoolean BUSY = new AtomicBoolean();
    /**
     * Default transport used by flush: send posts a body to the community endpoint, and status
     * reads activity_status for one session id.
     */
    static final Transport NETWORK = new Transport() {
        @Override
        public JSONObject send(String base, JSONObject request, String token) throws Exception {
            return SkazkaAuthClient.cloudRequest(base + "/api/hub/community", request, token);
        }

        @Override
        public JSONObject status(String base, String sessionId, String token) throws Exception {
            return SkazkaAuthClient.cloudRead(
                    base + "/api/hub/community?" + HubCommunityClient.query(
                            "activity_status", "sessionId", sessionId), token);
        }
    };

    /**
     * perform takes this as a parameter instead of calling the network directly.
     */
    interface Transport {
        JSONObject send(String base, JSONObject request, String token) throws Exception;

        JSONObject status(String base, String sessionId, String token) throws Exception;
    }

    /**
     * Owner key is sessionBase, a newline, then userId. It is empty when signed out or when the
     * session base is not among trustedBases, and an empty owner turns off every reward path.
     */
    static String owner(Context context) {
        SkazkaAccountStore account = new SkazkaAccountStore(context);
        return account.isSignedIn() && SkazkaAuthClient.trustedBases(context).contains(account.sessionBase())
                ? account.sessionBase() + "\n" + account.userId() : "";
    }

    /**
     * Reads a per-device flag stored under the hash of owner. The first time an owner is seen, the
     * flag is seeded from the cloud-sync preference enabled.<userId> (default false) and
     * committed; if that commit fails, this reports false.
     */
    static boolean enabled(Context context) {
        String owner = owner(context);
        if (owner.isEmpty()) return false;
        SharedPreferences devicePreferences = context.getSharedPreferences(
                "hub-reading-rewards", Context.MODE_PRIVATE);
        String key = HubOfflineStore.hash(owner);
        if (!devicePreferences.contains(key)) {
            SharedPreferences legacy = SkazkaCloudSync.prefs(context);
            boolean value = legacy.getBoolean("enabled." + new SkazkaAccountStore(context).userId(), false);
            if (!devicePreferences.edit().putBoolean(key, value).commit()) return false;
        }
        return devicePreferences.getBoolean(key, false);
    }

    /**
     * Throws account_required without an owner and reward_storage if the commit fails; after a
     * successful write it starts a flush.
     */
    static void enable(Context context, boolean enabled) throws Exception {
        String owner = owner(context);
        if (owner.isEmpty()) throw new IOException("account_required");
        if (!context.getSharedPreferences("hub-reading-rewards", Context.MODE_PRIVATE)
                .edit().putBoolean(HubOfflineStore.hash(owner), enabled).commit()) {
            throw new IOException("reward_storage");
        }
        kick(context);
    }

    /**
     * Copies eight required fields into evidence, where get throws if any is missing, then clamps
     * the timings: duration is cut to the clock span and active time to duration, both floored at
     * 0. Example: startedAt 1000, endedAt 61000, durationMs 90000 and rewardActiveMs 70000 give
     * duration 60000 and active 60000.
     */
    static JSONObject body(JSONObject reading) throws Exception {
        JSONObject evidence = new JSONObject().put("version", 1).put("origin", "live");
        for (String key : new String[] {
                "startedAt", "endedAt", "durationMs", "rewardActiveMs", "firstPosition",
                "lastPosition", "sequential", "readingComplete"
        }) evidence.put(key, reading.get(key));
        long clockSpan = evidence.getLong("endedAt") - evidence.getLong("startedAt");
        // A non-positive clock span with a positive duration is rejected instead of being clamped
        // to zero.
        if (clockSpan <= 0 && evidence.getLong("durationMs") > 0) {
            throw new IOException("invalid_reading_clock_interval");
        }
        long lifetimeSpan = clockSpan;
        long duration = Math.max(0, Math.min(evidence.getLong("durationMs"), lifetimeSpan));
        long active = Math.max(0, Math.min(evidence.getLong("rewardActiveMs"), duration));
        evidence.put("durationMs", duration).put("rewardActiveMs", active);
        if (!reading.optString("previousSessionId").isEmpty()) {
            evidence.put("previousSessionId", reading.getString("previousSessionId"));
        }
        // The outer activeMs is the clamped value and matches evidence.rewardActiveMs, which is
        // what repairEvidence checks later.
        return new JSONObject()
                .put("domain", "activity")
                .put("sessionId", reading.getString("id"))
                .put("work", reading.getString("work"))
                .put("chapter", reading.getString("chapter"))
                .put("activeMs", active)
                .put("firstPage", reading.getInt("firstPosition"))
                .put("lastPage", reading.getInt("lastPosition"))
                .put("completed", reading.getBoolean("readingComplete"))
                .put("evidence", evidence);
    }

    /**
     * Returns without effect unless there is an owner, the session is live, its owner field
     * matches the user-id tail of owner, it has positive active time and it moved past its first
     * position.
     */
    static void capture(Context context, String owner, JSONObject reading) throws Exception {
        if (owner.isEmpty() || !"live".equals(reading.optString("origin"))
                || !owner.endsWith("\n" + reading.optString("owner"))
                || reading.optLong("rewardActiveMs") <= 0
                || reading.optInt("lastPosition") <= reading.optInt("firstPosition")) return;
        HubRewardJournal.capture(context, owner, body(reading));
    }

    /**
     * Writes the reading and, when there is an owner, its recovery marker in one batch, then
     * captures at once. The marker holds a digest of the canonical reading, so recovery can detect
     * a changed record; if capture throws, the marker stays for recover(Context) to retry.
     */
    static void saveLive(LocalState state, String owner, JSONObject reading) throws Exception {
        String sessionId = reading.getString("id");
        String receiptKey = MARKER + HubOfflineStore.hash(owner) + ":" + sessionId;
        JSONObject recovery = new JSONObject()
                .put("owner", owner)
                .put("session", sessionId)
                .put("digest", HubOfflineStore.hash(SkazkaCloudData.canonical(reading)));
        Map<String, JSONObject> records = new LinkedHashMap<>();
        records.put("reading:" + sessionId, reading);
        if (!owner.isEmpty()) records.put(receiptKey, recovery);
        state.batch(records);
        if (!owner.isEmpty()) recover(state, receiptKey, recovery);
    }

    /**
     * Under LocalState.LOCK, checks the stored reading against the digest and throws
     * reward_capture_changed on a mismatch, which leaves the marker in place. After capture, the
     * marker is removed only if the stored one still equals the one passed in.
     */
    static void recover(LocalState state, String key, JSONObject recovery) throws Exception {
        synchronized (LocalState.LOCK) {
            JSONObject reading = state.get("reading:" + recovery.getString("session"));
            if (!recovery.getString("digest").equals(
                    HubOfflineStore.hash(SkazkaCloudData.canonical(reading)))) {
                throw new IOException("reward_capture_changed");
            }
            capture(state.context, recovery.getString("owner"), reading);
            if (SkazkaCloudData.canonical(recovery).equals(
                    SkazkaCloudData.canonical(state.get(key)))) state.remove(key);
        }
    }

    /**
     * Visits every marker and keeps going past failures, rethrowing only the last failure at the
     * end, so one bad session does not hold back the rest.
     */
    static void recover(Context context) throws Exception {
        LocalState state = new LocalState(context);
        Exception[] failure = {null};
        state.forEachStrict(MARKER, (key, recovery) -> {
            try {
                recover(state, key, recovery);
            } catch (Exception exception) {
                failure[0] = exception;
            }
        });
        if (failure[0] != null) throw failure[0];
    }

    /**
     * Moves each receipt from the bucket into the journal, rereading and rewriting the bucket per
     * identifier under the journal lock so a receipt is dropped only after its journal check. When
     * the journal has no entry, the body is rebuilt from the stored reading if it is live and
     * matches owner and id; otherwise the stored body is captured as is.
     */
    static void migrate(Context context, String owner) throws Exception {
        JSONObject receipts;
        synchronized (HubOfflineStore.LOCK) {
            receipts = HubOfflineStore.read(context, owner, BUCKET);
        }
        List<String> identifiers = new ArrayList<>();
        receipts.keys().forEachRemaining(identifiers::add);
        for (String identifier : identifiers) {
            JSONObject body = receipts.getJSONObject(identifier).getJSONObject("value");
            JSONObject reading = new LocalState(context).get("reading:" + identifier);
            synchronized (HubRewardJournal.LOCK) {
                if (HubRewardJournal.read(context, owner, identifier) == null) {
                    if ("live".equals(reading.optString("origin"))
                            && owner.endsWith("\n" + reading.optString("owner"))
                            && reading.optString("id").equals(identifier)) {
                        body = body(reading);
                    }
                    HubRewardJournal.capture(context, owner, body);
                }
                JSONObject current = HubOfflineStore.read(context, owner, BUCKET);
                current.remove(identifier);
                HubOfflineStore.write(context, owner, BUCKET, current);
            }
        }
    }

    /**
     * Empty object when signed out; otherwise the journal status plus capturePending, the count of
     * this owner's recovery markers.
     */
    static JSONObject status(Context context) throws Exception {
        String owner = owner(context);
        if (owner.isEmpty()) return new JSONObject();
        return HubRewardJournal.status(context, owner)
                .put("capturePending", new LocalState(context).count(
                        MARKER + HubOfflineStore.hash(owner) + ":"));
    }

    /**
     * True when anything waits: pending journal entries, recovery markers or bucket receipts. A
     * storage error also reports true, so a failed check counts as work remaining.
     */
    static boolean deliverable(Context context) {
        if (!enabled(context)) return false;
        try {
            String owner = owner(context);
            return HubRewardJournal.hasPending(context, owner)
                    || new LocalState(context).count(MARKER + HubOfflineStore.hash(owner) + ":") > 0
                    || HubOfflineStore.read(context, owner, BUCKET).length() > 0;
        } catch (Exception ignored) {
            return true;
        }
    }

    /**
     * On the IO executor, removes the retryTicks and attemptBoot fields from up to 32 pending
     * entries and writes them back, then kicks a flush; a storage failure is only logged, and the
     * kick still runs.
     */
    static void retry(Context context) {
        Context appContext = context.getApplicationContext();
        HubCommunityClient.IO.execute(() -> {
            String owner = owner(appContext);
            if (owner.isEmpty()) return;
            try {
                synchronized (HubRewardJournal.LOCK) {
                    for (JSONObject entry : HubRewardJournal.pending(appContext, owner, 32, false)) {
                        entry.remove("retryTicks");
                        entry.remove("attemptBoot");
                        HubRewardJournal.write(appContext, owner, entry.getString("sessionId"), entry);
                    }
                }
            } catch (Exception exception) {
                Log.w("ReadingRewards", "retry_storage");
            }
            kick(appContext);
        });
    }

    static void publish(Context context) {
        kick(context);
    }

    /**
     * Uses the application context so the queued job holds no activity. BUSY is cleared in finally
     * and a personal job is scheduled after every run; if execute throws, BUSY is cleared at once
     * so later kicks are not blocked.
     */
    static void kick(Context context) {
        Context appContext = context.getApplicationContext();
        if (!BUSY.compareAndSet(false, true)) return;
        try {
            HubCommunityClient.IO.execute(() -> {
                try {
                    flush(appContext);
                } catch (Exception exception) {
                    Log.w("ReadingRewards", "capture_retry_required");
                } finally {
                    BUSY.set(false);
                    HubPersonalJob.schedule(appContext);
                }
            });
        } catch (RuntimeException exception) {
            BUSY.set(false);
        }
    }

    /**
     * Returns true when more work remains: after a capture failure, when offline with deliverable
     * work, when perform reports entries still pending, or when delivery throws. Marker recovery
     * runs before the enabled check, so captures are journaled even while rewards are off.
     */
    static boolean flush(Context context) {
        boolean captureFailed = false;
        try {
            recover(context);
        } catch (Exception exception) {
            captureFailed = true;
        }
        if (!enabled(context)) return false;
        if (!SyncStatus.online(context)) return deliverable(context);
        try {
            boolean unconfirmed = perform(context, NETWORK, 32);
            return unconfirmed || captureFailed;
        } catch (Exception exception) {
            return true;
        }
    }

    /**
     * Verified only when activity carries the same session id, verified true and numeric activeMs,
     * firstPage and lastPage, and covers the claim with at least the active time, a first page no
     * later, a last page no earlier, and completion when the body claims it. Example: a claim of
     * 60000 ms over pages 3 to 9 is covered by 65000 ms over pages 1 to 9 but not by 50000 ms.
     */
    static boolean verified(JSONObject response, JSONObject body) {
        JSONObject activity = response.optJSONObject("activity");
        if (activity == null || !body.optString("sessionId").equals(activity.optString("sessionId"))
                || !Boolean.TRUE.equals(activity.opt("verified"))) return false;
        for (String key : new String[] { "activeMs", "firstPage", "lastPage" }) {
            if (!(activity.opt(key) instanceof Number)) return false;
        }
        return activity.optLong("activeMs") >= body.optLong("activeMs")
                && activity.optInt("firstPage") <= body.optInt("firstPage")
                && activity.optInt("lastPage") >= body.optInt("lastPage")
                && (!body.optBoolean("completed") || Boolean.TRUE.equals(activity.opt("completed")));
    }

    /**
     * Rechecks up to limit pending entries, clamped to 1..32. An entry is skipped when its clock
     * span is not positive or its timings already obey the clamps from body(); otherwise it is
     * recaptured only if the stored reading still matches its session, work, chapter and start
     * time.
     */
    static void repairEvidence(Context context, String owner, int limit) throws Exception {
        LocalState state = new LocalState(context);
        for (JSONObject entry : HubRewardJournal.pending(
                context, owner, Math.max(1, Math.min(32, limit)), false)) {
            JSONObject body = entry.optJSONObject("body");
            JSONObject evidence = body == null ? null : body.optJSONObject("evidence");
            if (evidence == null) continue;
            long clockSpan = evidence.optLong("endedAt") - evidence.optLong("startedAt");
            if (clockSpan <= 0 || evidence.optLong("durationMs") <= clockSpan
                    && evidence.optLong("rewardActiveMs") <= evidence.optLong("durationMs")
                    && body.optLong("activeMs") == evidence.optLong("rewardActiveMs")) continue;
            String sessionId = entry.getString("sessionId");
            JSONObject reading = state.get("reading:" + sessionId);
            if (!sessionId.equals(reading.optString("id"))
                    || !reading.optString("work").equals(body.optString("work"))
                    || !reading.optString("chapter").equals(body.optString("chapter"))
                    || reading.optLong("startedAt") != evidence.optLong("startedAt")) continue;
            capture(context, owner, reading);
        }
    }

    /**
     * Returns true only when the same owner is still enabled and the journal still has pending
     * entries after the pass.
     */
    static boolean perform(Context context, Transport transport, int limit) throws Exception {
        if (!enabled(context)) return false;
        String owner = owner(context);
        if (owner.isEmpty()) return false;
        SkazkaAccountStore account = new SkazkaAccountStore(context);
        String base = account.sessionBase();
        String token = account.token();
        // Stops before any request when there is no token or the base is no longer trusted.
        if (token.isEmpty() || !SkazkaAuthClient.trustedBases(context).contains(base)) return false;
        // Migration and evidence repair run before pending entries are selected, so bodies they
        // rebuild are the ones that get sent.
        migrate(context, owner);
        repairEvidence(context, owner, limit);
        for (JSONObject entry : HubRewardJournal.pending(context, owner, Math.max(1, limit), true)) {
            // Interruption, owner and enablement are rechecked before each request, so signing out
            // or switching accounts stops delivery between entries.
            if (Thread.currentThread().isInterrupted()
                    || !owner.equals(owner(context)) || !enabled(context)) return false;
            JSONObject body = entry.getJSONObject("body");
            String sessionId = entry.getString("sessionId");
            HubRewardJournal.update(context, owner, entry, entry.optString("state", "queued"), false);
            try {
                JSONObject response;
                // Entries already in pending state are polled first and are sent again only when
                // the server reports them missing.
                if ("pending".equals(entry.optString("state"))) {
                    response = transport.status(base, sessionId, token);
                    if (!response.optBoolean("ok") || response.optInt("protocol") != 1) {
                        throw new IOException("invalid_activity_status");
                    }
                    if ("missing".equals(response.optString("state"))) {
                        response = transport.send(base, body, token);
                    }
                } else {
                    response = transport.send(base, body, token);
                }
                if (!owner.equals(owner(context)) || !enabled(context)) return false;
                boolean hasOperation = response.has("operationId");
                // An operationId in the response must equal the body's; a response without one is
                // accepted only for an entry in pending state.
                if (!response.optBoolean("ok") || response.optInt("protocol") != 1
                        || (hasOperation && !body.getString("operationId").equals(
                                response.optString("operationId")))) {
                    throw new IOException("invalid_reward_receipt");
                }
                if (!hasOperation && !"pending".equals(entry.optString("state"))) {
                    throw new IOException("missing_reward_receipt");
                }
                JSONObject activity = response.optJSONObject("activity");
                if (activity == null || !sessionId.equals(activity.optString("sessionId"))) {
                    throw new IOException("invalid_reward_session");
                }
                // A verified response marks the entry confirmed; any other valid response leaves
                // it pending for the next status poll.
                HubRewardJournal.update(context, owner, entry,
                        verified(response, body) ? "confirmed" : "pending", verified(response, body));
            } catch (Exception exception) {
                // The entry is marked error only if the owner is unchanged. The loop goes on to
                // the next entry only after an HTTP error below 500; any other exception or a
                // server error ends the pass.
                if (owner.equals(owner(context))) {
                    HubRewardJournal.update(context, owner, entry, "error", false);
                }
                if (!(exception instanceof SkazkaAuthClient.CloudHttpException)
                        || ((SkazkaAuthClient.CloudHttpException) exception).status >= 500) break;
            }
        }
        return owner.equals(owner(context))
                && enabled(context) && HubRewardJournal.hasPending(context, owner);
    }

    private HubReadingRewards() { }
}
