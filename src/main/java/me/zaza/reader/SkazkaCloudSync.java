/*
 * Keeps a signed-in user's reading data in step with an account server. Local edits to library
 * entries and history are queued as outbox rows under per-user keys. One background worker posts
 * batches of them to the hub account-sync endpoint, then writes the acknowledgements and incoming
 * records back into local state. A per-user state row holds the cursor, the confirmed kinds, retry
 * timers and the status text, and per-record seen rows remember the last server revision. Shared
 * local writes happen under LocalState.LOCK, and each one first re-checks that the same account
 * and session are still current, so results from a switched account are dropped.
 */
package me.zaza.reader;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.WeakHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class SkazkaCloudSync {
    /**
     * A single thread means exchanges never overlap, and RUNNING keeps at most one of them queued
     * or running.
     */
    static final ExecutorService EXEC = Executors.newSingleThreadExecutor();
    /**
     * kick sets this with compareAndSet and the worker clears it in finally, so kicks made during
     * a run are dropped, not queued.
     */
    static final AtomicBoolean RUNNING = new AtomicBoolean();
    /**
     * accept sets this per thread while it writes server data; capture checks it so those writes
     * are not queued back as new outbox rows.
     */
    static final ThreadLocal<Boolean> APPLYING = ThreadLocal.withInitial(() -> false);
    /**
     * Maps each foregrounded activity to its repeating poll runnable so stop can remove it; weak
     * keys let a dropped activity be collected.
     */
    static final Map<MainActivity, Runnable> WATCH = new WeakHashMap<>();
    /**
     * Kinds every server must accept; these are used whenever no extended capability is confirmed.
     */
    static final List<String> BASE_KINDS = Collections.unmodifiableList(Arrays.asList(
        "library", "progress", "history", "marks", "preferences", "settings"));
    /**
     * Canonical order of every kind the client understands; responseKinds reorders server lists to
     * it, so the joined signature in requestBody stays stable.
     */
    static final List<String> ALL_KINDS = Collections.unmodifiableList(Arrays.asList(
        "library", "progress", "history", "marks", "preferences", "settings",
        "reading", "downloads", "device", "offline", "rules", "metadata"));

    static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences("skazka-cloud", Context.MODE_PRIVATE);
    }

    /**
     * True only when the feature is available to a member, the id is the currently signed-in
     * account's, and enable stored the per-user flag; an id left from a previous account gives
     * false.
     */
    static boolean selected(Context context, String userId) {
        return SkazkaFeatureUi.member(context) && !userId.isEmpty()
            && userId.equals(new SkazkaAccountStore(context).userId())
            && prefs(context).getBoolean("enabled." + userId, false);
    }

    static boolean enabled(Context context, String userId) {
        return selected(context, userId);
    }

    /**
     * Adds the device-exchange permission check; current calls this, so a revoked permission stops
     * a run between passes.
     */
    static boolean canExchange(Context context, String userId) {
        return enabled(context, userId)
            && SkazkaFeatureUi.allowed(context, "Обмен между устройствами");
    }

    /**
     * Outbox keys are this prefix plus "kind:workId", e.g. "cloud:outbox:u1:library:abc", which
     * lets outgoing scan one prefix per kind.
     */
    static String pendingPrefix(String userId) {
        return "cloud:outbox:" + userId + ":";
    }

    /**
     * A seen row holds the last server record for a key; its revision becomes the base revision of
     * new mutations and filters stale incoming records.
     */
    static String seenKey(String userId, String key) {
        return "cloud:seen:" + userId + ":" + key;
    }

    static String stateKey(String userId) {
        return "cloud:state:" + userId;
    }

    /**
     * Absent supportedKinds means the base kinds. Otherwise the list must hold 6 to 12 distinct
     * known strings that include every base kind, or IOException is thrown. A list such as the
     * base kinds plus "offline" in any order comes back as the base kinds in ALL_KINDS order
     * followed by "offline".
     */
    static List<String> responseKinds(JSONObject response) throws Exception {
        JSONArray array = response.optJSONArray("supportedKinds");
        if (!response.has("supportedKinds")) return BASE_KINDS;
        if (array == null || array.length() < BASE_KINDS.size()
            || array.length() > ALL_KINDS.size()) {
            throw new IOException("invalid_supported_kinds");
        }
        Set<String> kinds = new LinkedHashSet<>();
        for (int index = 0; index < array.length(); index++) {
            Object kind = array.opt(index);
            // A non-string, unknown or repeated entry (add returns false for a duplicate) rejects
            // the whole list.
            if (!(kind instanceof String) || !ALL_KINDS.contains(kind)
                || !kinds.add((String) kind)) {
                throw new IOException("invalid_supported_kinds");
            }
        }
        if (!kinds.containsAll(BASE_KINDS)) {
            throw new IOException("invalid_supported_kinds");
        }
        // The result is rebuilt in ALL_KINDS order, not server order.
        List<String> result = new ArrayList<>();
        for (String kind : ALL_KINDS) {
            if (kinds.contains(kind)) result.add(kind);
        }
        return result;
    }

    /**
     * Stays on the base kinds unless three things hold: baseOnly gives false, this same base
     * stored the list, and it was confirmed within 24 hours (86_400_000 ms). The stored list is
     * revalidated by wrapping it as if it were a response, and any invalid list falls back to the
     * base kinds.
     */
    static List<String> wireKinds(LocalState state, String userId, String base) {
        JSONObject row = state.get(stateKey(userId));
        // Extended kinds are used only after the same base confirmed them within the last day.
        if (CloudExchangePolicy.baseOnly(row, base, System.currentTimeMillis())
            || !base.equals(row.optString("capabilityBase"))
            || System.currentTimeMillis() - row.optLong("capabilityVerifiedAt") > 86_400_000L) {
            return BASE_KINDS;
        }
        try {
            List<String> kinds = new ArrayList<>(responseKinds(new JSONObject()
                .put("supportedKinds", row.optJSONArray("supportedKinds"))));
            // Without the shared offline library feature, offline and downloads rows are not sent
            // and stay in the outbox.
            if (!SkazkaFeatureUi.allowed(state.context, "Общая офлайн-библиотека")) {
                kinds.remove("offline");
                kinds.remove("downloads");
            }
            return kinds;
        } catch (Exception error) {
            return BASE_KINDS;
        }
    }

    /**
     * False when signed out; otherwise it reports whether the kind is on the current wire list.
     */
    static boolean supports(Context context, String kind) {
        SkazkaAccountStore store = new SkazkaAccountStore(context);
        return store.isSignedIn() && wireKinds(
            new LocalState(context), store.userId(), store.sessionBase()).contains(kind);
    }

    static void validateRecordKind(JSONObject record, List<String> supported) throws Exception {
        if (!sendable(record, supported)) throw new IOException("invalid_record_kind");
    }

    /**
     * The key needs a non-empty kind before its first ':' and that kind must be listed.
     * "library:x" passes with the base kinds, while ":x" (separator 0) and "x" (separator -1)
     * fail.
     */
    static boolean sendable(JSONObject record, List<String> supported) {
        String key = record.optString("key");
        int separator = key.indexOf(':');
        return separator > 0 && supported.contains(key.substring(0, separator));
    }

    static JSONArray outgoing(LocalState state, String userId, List<String> supported) {
        return outgoing(state, userId, supported, 40);
    }

    /**
     * Scans only the outbox prefixes of the supported kinds. The callback returns true to keep
     * scanning, so unsendable or blocked rows are skipped over, and otherwise batch.add's result
     * decides whether the scan goes on.
     */
    static JSONArray outgoing(
        LocalState state,
        String userId,
        List<String> supported,
        int limit) {
        CloudExchangePolicy.Batch batch = new CloudExchangePolicy.Batch(limit);
        // With no kinds there is nothing to scan, and the empty batch is returned.
        if (supported.isEmpty()) return batch.records;
        String[] prefixes = new String[supported.size()];
        for (int index = 0; index < supported.size(); index++) {
            prefixes[index] = pendingPrefix(userId) + supported.get(index) + ":";
        }
        state.forEachWhile(prefixes, (key, record) ->
            !sendable(record, supported)
            || CloudOutboxIssues.blocked(state, userId, record)
            || batch.add(record));
        return batch.records;
    }

    static JSONObject requestBody(LocalState state, String userId, String base) throws Exception {
        return requestBody(state, userId, base, 40);
    }

    /**
     * When the wire kinds change, e.g. "reading" is added to the joined signature, the cursor is
     * reset to 0 and the new signature is stored, so the server resends history for the newly
     * included kinds. run calls this under LocalState.LOCK.
     */
    static JSONObject requestBody(
        LocalState state,
        String userId,
        String base,
        int mutationLimit) throws Exception {
        List<String> kinds = wireKinds(state, userId, base);
        JSONObject row = state.get(stateKey(userId));
        String signature = String.join(",", kinds);
        if (!signature.equals(row.optString("wireKindsSignature"))) {
            state.put(stateKey(userId), row.put("cursor", 0)
                .put("wireKindsSignature", signature));
        }
        // clientKinds always lists all twelve kinds the client understands, while recordKinds is
        // the subset this request actually uses.
        return new JSONObject()
            .put("hubReleaseProtocol", 1)
            .put("deviceId", SharedOfflineLibrary.device(state.context))
            .put("protocol", 1)
            .put("cursor", row.optLong("cursor"))
            .put("mutations", outgoing(state, userId, kinds, mutationLimit))
            .put("recordKinds", new JSONArray(kinds))
            .put("clientKinds", new JSONArray(ALL_KINDS));
    }

    /**
     * Starts from the stored status text. A finished status becomes "waiting" while any issue
     * remains. When nothing is waiting but rows need attention or are held, and the last run
     * succeeded with no error code, a "data sent" text is used instead. Count lines are appended
     * after that.
     */
    static String status(Context context, String userId) {
        LocalState state = new LocalState(context);
        JSONObject row = state.get(stateKey(userId));
        CloudOutboxIssues.Counts issues = CloudOutboxIssues.counts(
            state, userId, new SkazkaAccountStore(context).sessionBase());
        String text = row.optString("status", "Обмен ещё не выполнялся");
        if (issues.total > 0 && text.equals("Обмен завершён"))
            text = "Ожидает обмена";
        if (issues.waiting == 0
            && (issues.attention > 0 || issues.held > 0)
            && row.optLong("lastSuccess") > 0 && row.optString("errorCode").isEmpty())
            text = "Доступные данные отправлены";
        text += "\nОжидают отправки: " + issues.waiting;
        if (issues.attention > 0)
            text += "\nТребуют внимания: " + issues.attention
                + "\nСервер не принял часть данных или превышен размер записи. "
                + "Данные сохранены; повторите обмен.";
        if (issues.featureHeld > 0)
            text += "\nОтложены до включения общей офлайн-библиотеки: "
                + issues.featureHeld;
        // held includes featureHeld, so the difference is the rows held for lack of server
        // support, e.g. held 5 and featureHeld 2 gives 3.
        if (issues.held > issues.featureHeld)
            text += "\nОжидают поддержки расширенного обмена сервером: "
                + (issues.held - issues.featureHeld);
        return text;
    }

    /**
     * Without a signed-in user id nothing changes. Enabling sets needsSeed so the next run
     * re-queues all local library and progress data, then starts an exchange and the periodic job.
     * commit writes synchronously, so the worker reads the new flags.
     */
    static void enable(Context context, boolean enabled) {
        String userId = new SkazkaAccountStore(context).userId();
        if (userId.isEmpty()) return;
        prefs(context).edit().putBoolean("enabled." + userId, enabled).commit();
        if (enabled) {
            prefs(context).edit().putBoolean("needsSeed." + userId, true).commit();
            kick(context);
            SkazkaCloudJob.schedule(context);
        } else {
            SkazkaCloudJob.cancel(context);
        }
    }

    /**
     * stop runs first so each activity has at most one loop. The runnable kicks an exchange at
     * once and then every 15 seconds.
     */
    static void foreground(MainActivity activity) {
        stop(activity);
        WeakReference<MainActivity> target = new WeakReference<>(activity);
        Runnable workNow = new Runnable() {
            @Override
            public void run() {
                // Returning without reposting ends the loop; a later foreground call starts a new
                // one.
                MainActivity owner = target.get();
                if (owner == null || owner.isDestroyed() || owner.isFinishing()
                    || owner.readerPaused) return;
                kick(owner);
                owner.handler.postDelayed(this, 15_000);
            }
        };
        WATCH.put(activity, workNow);
        activity.handler.post(workNow);
    }

    static void stop(MainActivity activity) {
        Runnable workNow = WATCH.remove(activity);
        if (workNow != null) activity.handler.removeCallbacks(workNow);
    }

    static void kick(Context context) {
        kick(context, false);
    }

    static boolean manual(Context context) {
        return kick(context, true);
    }

    /**
     * Queues one exchange on the worker unless one is already queued or running, and returns
     * whether it queued. force reaches run as forceRetry, which bypasses the client retry wait and
     * retries rejected rows. The application context keeps the worker from holding an activity.
     */
    static boolean kick(Context context, boolean force) {
        Context app = context.getApplicationContext();
        if (!RUNNING.compareAndSet(false, true)) return false;
        EXEC.execute(() -> {
            try {
                run(app, force);
            } finally {
                RUNNING.set(false);
            }
        });
        return true;
    }

    /**
     * Receives one local write (key, old and new value) and adds outbox rows to the same updates
     * map, so the mutation is stored with the change itself. SkazkaCloudExtras sees every key
     * first. Only work: and history: keys queue library or progress rows here, and writes made
     * while APPLYING is set are skipped.
     */
    static void capture(
        Context context,
        String key,
        JSONObject old,
        JSONObject current,
        Map<String, String> updates) {
        SkazkaCloudExtras.capture(context, key, old, current, updates);
        if (APPLYING.get() || !(key.startsWith("work:") || key.startsWith("history:")))
            return;
        String userId = new SkazkaAccountStore(context).userId();
        if (!enabled(context, userId)) return;
        try {
            LocalState state = new LocalState(context);
            // When the caller gives no old value, the currently stored value serves as the before
            // state.
            JSONObject saved = old != null ? old : state.get(key);
            boolean libraryKind = key.startsWith("work:");
            String workId;
            String kind;
            JSONObject before;
            JSONObject data;
            if (libraryKind) {
                // substring(5) drops the "work:" prefix.
                workId = SkazkaCloudData.work(key.substring(5));
                kind = "library";
                before = SkazkaCloudData.library(saved, userId);
                data = current == null ? new JSONObject()
                    : SkazkaCloudData.library(current, userId);
                // A library row is queued only if the work was a member before, is a member now,
                // or already has a server record, so a work saved only for reading is not sent.
                if (workId.isEmpty() || (!saved.optBoolean("libraryMember", false)
                    && (current == null || !current.optBoolean("libraryMember", false))
                    && !state.contains(seenKey(userId, "library:" + workId))))
                    return;
            } else {
                // Removing a history entry queues nothing; progress is never deleted from here.
                if (current == null) return;
                workId = SkazkaCloudData.work(
                    current.optString("work", current.optString("url")));
                data = SkazkaCloudData.progress(current);
                before = SkazkaCloudData.progress(saved);
                if (workId.isEmpty() || data == null) return;
                if (before == null) before = new JSONObject();
                kind = "progress";
            }
            // Unchanged data queues nothing, but a deletion (current null) always goes through.
            if (current != null && SkazkaCloudData.same(kind, before, data)) return;
            String recordKey = kind + ":" + workId;
            // Progress uses its own readAt as changedAt, and library uses the current time.
            // Putting the row under the pending key replaces any unsent row for the same record,
            // so only the latest state is sent, with a fresh mutationId.
            JSONObject row = mutation(
                state, userId, recordKey, data, current == null, false,
                kind.equals("progress") ? data.optLong("readAt") : System.currentTimeMillis());
            updates.put(pendingPrefix(userId) + recordKey, row.toString());
        } catch (JSONException error) {
            // JSON failures are rethrown unchecked so they propagate out of capture to the writer.
            throw new IllegalStateException("Не удалось сохранить очередь обмена", error);
        }
    }

    /**
     * The random mutationId is what accept matches against acknowledgements. baseRevision is the
     * seen revision (0 if never seen), and changedAt is clamped at zero. A library row carrying a
     * tracker also gets the last seen tracker and category as its base, when the seen tracker
     * passes HubTrackerPolicy.valid.
     */
    static JSONObject mutation(
        LocalState state,
        String userId,
        String recordKey,
        JSONObject data,
        boolean deleted,
        boolean initial,
        long changedAt) throws JSONException {
        JSONObject seen = state.get(seenKey(userId, recordKey));
        JSONObject row = new JSONObject()
            .put("key", recordKey).put("mutationId", UUID.randomUUID().toString())
            .put("baseRevision", seen.optLong("revision")).put("changedAt", Math.max(0, changedAt))
            .put("initial", initial).put("deleted", deleted).put("data", data);
        JSONObject seenData = seen.optJSONObject("data");
        JSONObject seenTracker = seenData == null ? null : seenData.optJSONObject("tracker");
        if (recordKey.startsWith("library:") && data.has("tracker")
            && HubTrackerPolicy.valid(seenTracker)) {
            // The tracker is copied through a string so the row does not share an object with the
            // seen state.
            row.put("trackerBase", new JSONObject(seenTracker.toString()));
            if (seenData.has("category"))
                row.put("trackerCategoryBase", seenData.optString("category"));
        }
        return row;
    }

    /**
     * Runs once per user, or again after enable sets needsSeed. It queues the newest history per
     * work as progress, each library member as library, and deletions for live server library
     * records whose work is gone. Records already pending, or equal to the seen server data, are
     * skipped. seeded is set only if the same account is still enabled at the end.
     */
    static void seed(LocalState state, String userId) throws Exception {
        if (state.get(stateKey(userId)).optBoolean("seeded")
            && !prefs(state.context).getBoolean("needsSeed." + userId, false)) return;
        Map<String, JSONObject> latest = new LinkedHashMap<>();
        Map<String, String> latestKeys = new HashMap<>();
        // Keeps the history entry with the largest readAt per work; on a tie the one met first
        // stays.
        state.forEach("history:", (historyKey, history) -> {
            String workId = SkazkaCloudData.work(
                history.optString("work", history.optString("url")));
            JSONObject seenHistory = latest.get(workId);
            if (!workId.isEmpty() && (seenHistory == null
                || history.optLong("readAt") > seenHistory.optLong("readAt"))) {
                latest.put(workId, history);
                latestKeys.put(workId, historyKey);
            }
        });
        state.forEachStrict("work:", (storedKey, savedWork) -> {
            String workId = SkazkaCloudData.work(savedWork.optString("url"));
            if (workId.isEmpty()) return;
            String recordKey = "library:" + workId;
            JSONObject seen = state.get(seenKey(userId, recordKey));
            // Here a work lacking libraryMember counts as a member, unlike capture's default of
            // false.
            boolean liveLibraryMember = savedWork.optBoolean("libraryMember", true)
                && !savedWork.optBoolean("hiddenFromLibrary");
            // A non-member is sent only while the server holds a live record for it, so the
            // removal reaches the server.
            if (!liveLibraryMember && (seen.length() == 0 || seen.optBoolean("deleted"))) return;
            JSONObject data = SkazkaCloudData.library(savedWork, userId);
            JSONObject seenData = seen.optJSONObject("data");
            if (state.contains(pendingPrefix(userId) + recordKey)
                || (seenData != null
                    && SkazkaCloudData.same("library", seenData, data)
                    && !seen.optBoolean("deleted")))
                return;
            // initial is true when the server never saw the record; changedAt is then addedAt,
            // otherwise the last update time of the stored work.
            JSONObject row = mutation(
                state, userId, recordKey, data, false, seen.length() == 0,
                seen.length() == 0 ? savedWork.optLong("addedAt") : state.updated(storedKey));
            seedOne(state, userId, row, storedKey);
        });
        // A live seen library record with no work entry and nothing pending gets a deletion row.
        state.forEachStrict("cloud:seen:" + userId + ":library:", (seenKey, seen) -> {
            String recordKey = seen.optString("key");
            // The scan prefix guarantees the key starts with "library:", so the rest is the work
            // id.
            String workId = recordKey.substring("library:".length());
            if (seen.optBoolean("deleted")
                || state.contains("work:" + workId)
                || state.contains(pendingPrefix(userId) + recordKey)) return;
            seedOne(state, userId, mutation(
                state, userId, recordKey, new JSONObject(), true, false,
                System.currentTimeMillis()), null);
        });
        for (Map.Entry<String, JSONObject> entry : latest.entrySet()) {
            JSONObject progress = SkazkaCloudData.progress(entry.getValue());
            String recordKey = "progress:" + entry.getKey();
            JSONObject seen = state.get(seenKey(userId, recordKey));
            JSONObject seenData = seen.optJSONObject("data");
            // Progress not newer than the server's is skipped, e.g. seen readAt 1000 with local
            // 900.
            if (progress == null || state.contains(pendingPrefix(userId) + recordKey)
                || (seenData != null && (SkazkaCloudData.same("progress", seenData, progress)
                || progress.optLong("readAt") <= seenData.optLong("readAt")))) continue;
            seedOne(state, userId, mutation(
                state, userId, recordKey, progress,
                false, seen.length() == 0, progress.optLong("readAt")),
                latestKeys.get(entry.getKey()));
        }
        // The seeded flag is written only if the account did not change during the unlocked scans.
        synchronized (LocalState.LOCK) {
            if (!enabled(state.context, userId)
                || !userId.equals(new SkazkaAccountStore(state.context).userId())) return;
            JSONObject row = state.get(stateKey(userId));
            state.put(stateKey(userId), row.put("seeded", true));
            prefs(state.context).edit().putBoolean("needsSeed." + userId, false).commit();
        }
    }

    /**
     * An account change throws account_changed, which aborts the rest of seed and reaches run's
     * failure handling.
     */
    static void seedOne(
        LocalState state,
        String userId,
        JSONObject row,
        String workKey) throws Exception {
        // The pending row is written under the lock only after seedCurrent confirms the row still
        // matches local state.
        synchronized (LocalState.LOCK) {
            if (!enabled(state.context, userId) || !userId.equals(
                new SkazkaAccountStore(state.context).userId())) {
                throw new IOException("account_changed");
            }
            if (seedCurrent(state, userId, row, workKey)) {
                state.put(pendingPrefix(userId) + row.getString("key"), row);
            }
        }
    }

    /**
     * Returns true only when the row still matches state. No row may have been queued meanwhile,
     * and the seen revision and whether a seen row exists must match what the row was built from.
     * For a deletion the work must still be absent. Otherwise the source entry must still exist
     * and derive equal data, and progress must also have the same readAt. Any change between the
     * unlocked scan and the lock drops the row.
     */
    static boolean seedCurrent(
        LocalState state,
        String userId,
        JSONObject row,
        String workKey) throws Exception {
        String recordKey = row.getString("key");
        JSONObject seen = state.get(seenKey(userId, recordKey));
        if (state.contains(pendingPrefix(userId) + recordKey)
            || seen.optLong("revision") != row.getLong("baseRevision")
            || (seen.length() == 0) != row.optBoolean("initial")) return false;
        if (row.optBoolean("deleted")) {
            return !state.contains("work:" + recordKey.substring("library:".length()));
        }
        if (workKey == null || !state.contains(workKey)) return false;
        String kind = recordKey.startsWith("library:") ? "library" : "progress";
        JSONObject saved = state.get(workKey);
        JSONObject local = kind.equals("library")
            ? SkazkaCloudData.library(saved, userId) : SkazkaCloudData.progress(saved);
        JSONObject base = row.getJSONObject("data");
        return local != null && SkazkaCloudData.same(kind, local, base)
            && (!kind.equals("progress") || local.optLong("readAt") == base.optLong("readAt"));
    }

    /**
     * Checked before and after each network step: the thread is not interrupted, exchange is still
     * allowed, the user id and token are unchanged and the session is signed in.
     */
    static boolean current(Context context, String userId, String token) {
        SkazkaAccountStore store = new SkazkaAccountStore(context);
        return !Thread.currentThread().isInterrupted()
            && canExchange(context, userId) && userId.equals(store.userId())
            && token.equals(store.token()) && store.isSignedIn();
    }

    /**
     * Also requires the same server base, so writes to the state row always belong to the server
     * the run started with.
     */
    static boolean sameSession(Context context, String userId, String token, String base) {
        SkazkaAccountStore store = new SkazkaAccountStore(context);
        return userId.equals(store.userId()) && token.equals(store.token())
            && base.equals(store.sessionBase());
    }

    static void run(Context context) {
        run(context, false);
    }

    /**
     * First the checks: retry timers, session, trusted base, access and connectivity. Then it
     * seeds the outbox and runs up to 100 passes. Each pass builds the request under the lock,
     * posts it and accepts the response, and the loop stops once the server has no more and
     * nothing sendable remains. Success clears the retry state; failure stores an error code, a
     * status text and a backoff.
     */
    static void run(Context context, boolean forceRetry) {
        SkazkaAccountStore store = new SkazkaAccountStore(context);
        String userId = store.userId(), token = store.token(), base = store.sessionBase();
        if (userId.isEmpty() || !prefs(context).getBoolean("enabled." + userId, false)) return;
        LocalState state = new LocalState(context);
        boolean completed = false;
        boolean capabilityReset = false;
        try {
            JSONObject row = state.get(stateKey(userId));
            String binding = SkazkaAccountAccess.binding(context);
            long now = System.currentTimeMillis();
            // The retry wait applies only while the stored retryBinding equals the current
            // binding. A server retry time not yet due always skips the run. Once it is due, a
            // forced run goes on, while an unforced run also waits for the client retry time.
            if (binding.equals(row.optString("retryBinding"))
                && (!CloudExchangePolicy.serverRetryDue(row, now)
                    || (!forceRetry && !CloudExchangePolicy.retryDue(row, now)))) return;
            if (!store.isSignedIn() || token.isEmpty()) {
                throw new CloudExchangePolicy.Failure("session_unavailable");
            }
            if (!SkazkaAuthClient.trustedBases(context).contains(base)) {
                throw new CloudExchangePolicy.Failure("untrusted_origin");
            }
            SkazkaAccountAccess.refreshForWork(context);
            if (!current(context, userId, token)) {
                // If the same user lost access, the failure is recorded; if the account changed,
                // the run returns silently because the state row belongs to the old user.
                if (userId.equals(new SkazkaAccountStore(context).userId())) {
                    throw new CloudExchangePolicy.Failure("access_unavailable");
                }
                return;
            }
            if (!SyncStatus.online(context)) throw new IOException("offline");
            synchronized (LocalState.LOCK) {
                if (!current(context, userId, token)
                    || !sameSession(context, userId, token, base)) return;
                // Unless extrasProtocol is already 2, the cursor is reset to 0 and 2 is stored, so
                // the next request starts from the server's beginning.
                if (state.get(stateKey(userId)).optInt("extrasProtocol") != 2) {
                    state.put(stateKey(userId), state.get(stateKey(userId)).put("cursor", 0)
                        .put("extrasProtocol", 2));
                }
            }
            LinkedBookmarks.reconcile(context);
            SkazkaCloudExtras.seed(state, userId);
            seed(state, userId);
            if (forceRetry) CloudOutboxIssues.retry(state, userId, token);
            // Halved on record rejections to isolate a bad row, and set back to 40 after each
            // accepted pass.
            int mutationLimit = 40;
            for (int pass = 0; pass < 100; pass++) {
                if (!current(context, userId, token)) break;
                JSONObject request;
                JSONObject snapshot;
                synchronized (LocalState.LOCK) {
                    if (!current(context, userId, token)
                        || !sameSession(context, userId, token, base)) return;
                    request = requestBody(state, userId, base, mutationLimit);
                    // The state row is captured along with the request, so the response cursor is
                    // checked against the cursor that was actually sent.
                    snapshot = state.get(stateKey(userId));
                }
                JSONObject response;
                try {
                    response = SkazkaAuthClient.cloudRequest(
                        base + "/api/hub/account-sync", request, token);
                } catch (IOException error) {
                    if (!current(context, userId, token)) return;
                    // This path handles only a 400 whose server retry time is not in the future.
                    if (error instanceof SkazkaAuthClient.CloudHttpException
                        && ((SkazkaAuthClient.CloudHttpException) error).status == 400
                        && ((SkazkaAuthClient.CloudHttpException) error).serverRetryAt
                            <= System.currentTimeMillis()) {
                        // The server refused the extended kinds: use base kinds only for a while.
                        if (!capabilityReset
                            && request.getJSONArray("recordKinds").length() > BASE_KINDS.size()
                            && "invalid_record_kinds".equals(((SkazkaAuthClient.CloudHttpException) error).code)) {
                            // The base is marked base-only for 15 minutes (900_000 ms) and its
                            // capability cleared, then the pass repeats with base kinds.
                            // capabilityReset allows this only once per run.
                            synchronized (LocalState.LOCK) {
                                if (!current(context, userId, token)
                                    || !sameSession(context, userId, token, base)) return;
                                state.put(stateKey(userId), state.get(stateKey(userId))
                                    .put("capabilityBase", "").put("capabilityVerifiedAt", 0)
                                    .put("baseOnlyBase", base)
                                    .put("baseOnlyUntil", System.currentTimeMillis() + 900_000L));
                            }
                            capabilityReset = true;
                            continue;
                        }
                        // On a record-level rejection the batch is bisected: 40 rows become 20,
                        // 10, 5, 2, 1 until the offending row is sent alone. That row goes to
                        // CloudOutboxIssues.reject and the limit returns to 40, and every retry
                        // uses up one of the 100 passes.
                        JSONArray mutations = request.getJSONArray("mutations");
                        if (mutations.length() > 0
                            && CloudExchangePolicy.recordRejection(
                                ((SkazkaAuthClient.CloudHttpException) error).code)) {
                            if (mutations.length() > 1) {
                                mutationLimit = Math.max(1, mutations.length() / 2);
                                continue;
                            }
                            boolean saved;
                            synchronized (LocalState.LOCK) {
                                if (!current(context, userId, token)
                                    || !sameSession(context, userId, token, base)) return;
                                saved = CloudOutboxIssues.reject(
                                    state, userId, token,
                                    mutations.getJSONObject(0),
                                    ((SkazkaAuthClient.CloudHttpException) error).code);
                            }
                            // The report is made only when reject says it saved the row.
                            if (saved) {
                                SkazkaReporter.error(context, "account_sync",
                                    new CloudExchangePolicy.Failure(
                                        ((SkazkaAuthClient.CloudHttpException) error).code),
                                    "cloud_record");
                            }
                            mutationLimit = 40;
                            continue;
                        }
                    }
                    // Every other failure leaves the loop and is recorded by the outer catch.
                    throw error;
                }
                // accept repeats these checks, but this one compares against the cursor captured
                // when the request was built.
                if (!response.optBoolean("ok")
                    || response.optInt("protocol") != 1
                    || !userId.equals(response.optString("userId"))
                    || response.optLong("cursor", -1) < snapshot.optLong("cursor")) {
                    throw new IOException("invalid_response");
                }
                accept(context, userId, token, response);
                if (!current(context, userId, token)) return;
                // A pass that sent rows or was told there is more must have advanced, else
                // no_progress ends the run instead of spinning through the passes.
                if ((request.getJSONArray("mutations").length() > 0
                    || response.optBoolean("more"))
                    && !CloudExchangePolicy.advanced(request, response)) {
                    throw new CloudExchangePolicy.Failure("no_progress");
                }
                LinkedBookmarks.reconcile(context);
                SharedOfflineLibrary.kick(context);
                ReadingRetention.schedule(context);
                // Completion needs no more from the server and no sendable rows under the current
                // wire kinds; held rows do not block it.
                completed = !response.optBoolean("more")
                    && outgoing(state, userId, wireKinds(
                        state, userId, base)).length() == 0;
                if (completed) break;
                mutationLimit = 40;
            }
            synchronized (LocalState.LOCK) {
                if (!current(context, userId, token)
                    || !sameSession(context, userId, token, base)) return;
                row = state.get(stateKey(userId));
                // Success clears the failures and both retry times. accept's status stays unless
                // the run did not complete or any outbox row remains, held ones included; passes
                // running out also lands here, showing "waiting".
                row.put("failures", 0).put("retryAt", 0).put("serverRetryAt", 0).put("errorCode", "");
                if (!completed || state.count(pendingPrefix(userId)) > 0)
                    row.put("status", "Ожидает обмена");
                state.put(stateKey(userId), row);
            }
        } catch (Exception error) {
            // An interrupted run records nothing.
            if (Thread.currentThread().isInterrupted()) return;
            try {
                synchronized (LocalState.LOCK) {
                    if (!sameSession(context, userId, token, base)) return;
                    JSONObject row = state.get(stateKey(userId));
                    // Capped at 7, so retryDelay never sees more than 7 failures.
                    int failures = Math.min(7, row.optInt("failures") + 1);
                    // A Failure keeps its own code; a message containing "HTTP 401" maps to
                    // session_unavailable, and everything else, including "offline", to
                    // exchange_failed.
                    String errorCode = error instanceof CloudExchangePolicy.Failure
                        ? ((CloudExchangePolicy.Failure) error).code
                        : error.getMessage() != null && error.getMessage().contains("HTTP 401")
                        ? "session_unavailable" : "exchange_failed";
                    String status = errorCode.equals("session_unavailable")
                        ? "Войдите в Skazka повторно. Очередь сохранена."
                        : errorCode.equals("untrusted_origin")
                        ? "Адрес обмена не подтверждён. Очередь сохранена."
                        : errorCode.equals("access_unavailable")
                        ? "Обмен пока недоступен для аккаунта. Очередь сохранена."
                        : "Обмен не завершён. Данные сохранены и будут отправлены позже.";
                    long retryAt = error instanceof SkazkaAuthClient.CloudHttpException
                        ? ((SkazkaAuthClient.CloudHttpException) error).serverRetryAt : 0;
                    long now = System.currentTimeMillis();
                    // A server retry time is honoured only when it lies within the next day.
                    if (retryAt <= now || retryAt - now > 86_400_000L) retryAt = 0;
                    // retryBinding is stored so the retry check at the start of run applies only
                    // while the binding stays the same.
                    state.put(stateKey(userId), row
                        .put("status", status).put("errorCode", errorCode)
                        .put("failures", failures)
                        .put("retryAt", now + CloudExchangePolicy.retryDelay(failures))
                        .put("serverRetryAt", retryAt)
                        .put("retryBinding", SkazkaAccountAccess.binding(context)));
                    // Only the first failure of a streak is reported, and offline failures never
                    // are.
                    if (failures == 1 && !"offline".equals(error.getMessage()))
                        SkazkaReporter.error(context, "account_sync", error, "cloud_exchange");
                }
            } catch (Exception ignored) {
            }
        }
    }

    /**
     * Validates the response, then applies it in one transaction under the lock with APPLYING set.
     * Acknowledgements clear matching outbox rows, records bring in server changes, and the
     * cursor, status and confirmed kinds are stored. After the lock is released, the matcher is
     * kicked for each library and progress work in the response.
     */
    static void accept(
        Context context,
        String userId,
        String token,
        JSONObject response) throws Exception {
        LocalState state = new LocalState(context);
        if (!response.optBoolean("ok")
            || response.optInt("protocol") != 1
            || !userId.equals(response.optString("userId"))
            || response.optLong("cursor", -1) < state.get(stateKey(userId)).optLong("cursor")) {
            throw new IOException("invalid_response");
        }
        synchronized (LocalState.LOCK) {
            if (!current(context, userId, token)) return;
            APPLYING.set(true);
            try {
                state.transaction(() -> {
                    // An invalid supported list throws here, before any record of this response is
                    // applied.
                    List<String> supported = responseKinds(response);
                    JSONArray acknowledgements = response.getJSONArray("acknowledgements");
                    for (int index = 0; index < acknowledgements.length(); index++) {
                        JSONObject acknowledgement = acknowledgements.getJSONObject(index);
                        JSONObject confirmed = acknowledgement.getJSONObject("record");
                        validateRecordKind(confirmed, supported);
                        String key = confirmed.getString("key");
                        String pendingKey = pendingPrefix(userId) + key;
                        JSONObject pending = state.get(pendingKey);
                        // The outbox row is cleared only when its mutationId matches. A record
                        // edited again after sending has a new id and stays queued, and the
                        // confirmed record then goes through ordinary apply, which marks it
                        // awaitingLocal.
                        if (acknowledgement.getString("mutationId").equals(pending.optString("mutationId"))) {
                            CloudOutboxIssues.acknowledged(state, userId, pending);
                            state.remove(pendingKey);
                            JSONObject seen = state.get(seenKey(userId, key));
                            // If the seen row already holds a newer revision, that is applied
                            // instead, so an older confirmation cannot roll data back.
                            if (seen.optLong("revision") > confirmed.optLong("revision")) confirmed = seen;
                            // confirmed=true lets apply accept a revision equal to the seen one.
                            apply(state, userId, confirmed, true);
                        } else apply(state, userId, confirmed);
                    }
                    JSONArray records = response.getJSONArray("records");
                    for (int index = 0; index < records.length(); index++) {
                        validateRecordKind(records.getJSONObject(index), supported);
                        apply(state, userId, records.getJSONObject(index));
                    }
                    // Once the server confirms extended kinds, the base-only fallback is cleared.
                    if (supported.size() > BASE_KINDS.size()) {
                        JSONObject row = state.get(stateKey(userId));
                        row.remove("baseOnlyBase");
                        row.remove("baseOnlyUntil");
                        state.put(stateKey(userId), row);
                    }
                    HubReadingRewards.publish(context);
                    JSONObject row = state.get(stateKey(userId));
                    // capabilityBase pins the stored list to the current base; wireKinds trusts it
                    // only for that base and for one day.
                    state.put(stateKey(userId), row.put("cursor", response.getLong("cursor"))
                        .put("lastSuccess", System.currentTimeMillis())
                        .put("status", "Обмен завершён")
                        .put("capabilityBase",
                            new SkazkaAccountStore(context).sessionBase())
                        .put("capabilityVerifiedAt", System.currentTimeMillis())
                        .put("supportedKinds", new JSONArray(supported)));
                });
                HubPersonalSync.refreshMirror(context, userId);
            } finally {
                APPLYING.set(false);
            }
        }
        for (String arrayName : new String[] {"records", "acknowledgements"}) {
            JSONArray array = response.getJSONArray(arrayName);
            for (int index = 0; index < array.length(); index++) {
                JSONObject item = array.getJSONObject(index);
                if ("acknowledgements".equals(arrayName)) item = item.getJSONObject("record");
                String key = item.optString("key");
                if (key.startsWith("library:") || key.startsWith("progress:")) {
                    // The text after the first colon is the work id.
                    SourceWorkMatcher.kick(context, key.substring(key.indexOf(':') + 1));
                }
            }
        }
    }

    static void apply(LocalState state, String userId, JSONObject incoming) throws Exception {
        apply(state, userId, incoming, false);
    }

    /**
     * Lower revisions are ignored. An equal revision is applied only when the seen row awaits
     * local apply or the record is confirmed: with seen 5, an incoming 5 and awaitingLocal it
     * applies, while an incoming 4 is ignored. While an outbox row is pending, local data is left
     * alone and only the seen row is stored with awaitingLocal.
     */
    static void apply(
        LocalState state,
        String userId,
        JSONObject incoming,
        boolean confirmed) throws Exception {
        String key = incoming.getString("key");
        String seenStateKey = seenKey(userId, key);
        long revision = incoming.getLong("revision");
        JSONObject seen = state.get(seenStateKey);
        long seenRevision = seen.optLong("revision");
        if (revision < seenRevision
            || (revision == seenRevision && !seen.optBoolean("awaitingLocal") && !confirmed)) return;
        if (SkazkaCloudExtras.supports(key)) {
            JSONObject seenState;
            if (state.get(pendingPrefix(userId) + key).length() > 0) {
                // The incoming record is copied through a string before being flagged.
                seenState = new JSONObject(incoming.toString()).put("awaitingLocal", true);
            } else {
                SkazkaCloudExtras.apply(state, userId, incoming);
                seenState = new JSONObject(incoming.toString());
                seenState.remove("awaitingLocal");
            }
            state.put(seenStateKey, seenState);
            return;
        }
        int divider = key.indexOf(':');
        String kind = key.substring(0, divider);
        String workId = SkazkaCloudData.work(key.substring(divider + 1));
        // Only library and progress are handled directly; any other kind the extras do not support
        // is rejected.
        if (workId.isEmpty() || (!kind.equals("library") && !kind.equals("progress")))
            throw new IOException("invalid_record");
        if (state.get(pendingPrefix(userId) + key).length() > 0) {
            state.put(seenStateKey, new JSONObject(incoming.toString()).put("awaitingLocal", true));
            return;
        }
        JSONObject data = incoming.getJSONObject("data");
        if (kind.equals("library")) {
            JSONObject work = state.get("work:" + workId);
            work.put("url", workId);
            // A deletion hides the work rather than removing its entry, so local fields such as
            // title remain.
            if (incoming.optBoolean("deleted")) work.put("libraryMember", false).put("hiddenFromLibrary", true);
            else {
                // Each listed field mirrors the server, and a field missing from data is removed
                // locally.
                for (String field : new String[] {
                    "category", "userCategories", "libraryMember", "hiddenFromLibrary",
                    "readThrough", "addedAt", "sourceLinks", "sourceChapterMatches",
                    "tracker"}) {
                    if (data.has(field)) work.put(field, data.get(field));
                    else work.remove(field);
                }
                // A local title is kept; otherwise the server title is used, or the work id if
                // there is none.
                if (work.optString("title").isEmpty()) {
                    work.put("title", data.optString("title", workId));
                }
            }
            // Owner fields tag tracker and source data with the user they came from; trackerOwner
            // is also removed when the tracker is gone.
            if (work.has("tracker")) work.put("trackerOwner", userId);
            else work.remove("trackerOwner");
            if (work.has("sourceLinks")) work.put("sourceLinksOwner", userId);
            if (work.has("sourceChapterMatches"))
                work.put("sourceChapterMatchesOwner", userId);
            state.put("work:" + workId, work);
            LinkedBookmarks.libraryApplied(state, userId, workId, incoming);
        } else if (!incoming.optBoolean("deleted")) {
            // The position is rebuilt from url and page and must map back to the same work. It is
            // kept under cloud:position: rather than written to history, and position later
            // chooses between it and local progress.
            String savedPosition = SyncPolicy.position(
                data.getString("url") + "#page=" + data.getInt("page"));
            if (!workId.equals(SyncPolicy.work(savedPosition)))
                throw new IOException("invalid_progress");
            state.put("cloud:position:" + workId, new JSONObject(data.toString())
                .put("position", savedPosition).put("userId", userId));
            LocalState.changed("restored:" + workId);
        }
        // The seen row is written last, so a throw above leaves the old revision and the record
        // can be applied again later.
        JSONObject seenState = new JSONObject(incoming.toString());
        seenState.remove("awaitingLocal");
        state.put(seenStateKey, seenState);
    }

    /**
     * The remote position wins only when it was stored for the current signed-in user (non-empty)
     * and its readAt is newer. Remote 2000 against local 1500 gives remote, equal times give
     * local, and a missing position field also gives local.
     */
    static String position(LocalState state, String workId, String local, long localReadAt) {
        JSONObject remote = state.get("cloud:position:" + workId);
        return new SkazkaAccountStore(state.context).userId().equals(remote.optString("userId"))
            && !remote.optString("userId").isEmpty()
            && remote.optLong("readAt") > localReadAt
            ? remote.optString("position", local) : local;
    }
}
