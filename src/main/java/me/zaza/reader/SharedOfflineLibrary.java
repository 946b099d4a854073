/*
 * Keeps one user's offline-sharing policy, per-device records and download commands in LocalState
 * under "offline-data:<user>:" keys, and moves them between devices through the cloud sync
 * classes. publish turns a chapter list into download commands grouped by work, in batches of at
 * most 50, written on the single background executor. receive runs on that same executor through
 * kick: it walks the stored commands, enqueues the wanted chapters on this device, and marks each
 * command as applied. capture turns local edits of supported keys into pending mutations, apply
 * checks incoming rows and stores them, and seed refreshes this device's record and queues every
 * supported key. While receive runs, RECEIVING is set on its thread, so any publish call made on
 * that thread returns at once.
 */
package me.zaza.reader;

import android.content.Context;
import android.util.Log;

import java.io.IOException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

final class SharedOfflineLibrary {

    /**
     * Runs tasks one at a time, in the order they were submitted, so publish and receive tasks
     * never overlap.
     */
    static final ExecutorService EXEC = Executors.newSingleThreadExecutor();
    /**
     * Per-thread flag that is true only while receive is running on that thread.
     */
    static final ThreadLocal<Boolean> RECEIVING =
            ThreadLocal.withInitial(() -> false);

    /**
     * Callers here treat an empty id as no signed-in user and do nothing.
     */
    static String user(Context context) {
        return new SkazkaAccountStore(context).userId();
    }

    /**
     * For example, user "u1" gives "offline-data:u1:".
     */
    static String prefix(String user) {
        return "offline-data:" + user + ":";
    }

    static String local(String user, String key) {
        return prefix(user) + key;
    }

    /**
     * Reads the id while holding LocalState.LOCK, so the read is serialized with other code that
     * locks the same object.
     */
    static String device(Context context) {
        synchronized (LocalState.LOCK) {
            return new RemoteBackupClient(context).deviceId();
        }
    }

    /**
     * With no user this returns an empty object, so every opt lookup falls back to its default,
     * and enabled reads as false.
     */
    static JSONObject policy(Context context) {
        String user = user(context);
        return user.isEmpty()
                ? new JSONObject()
                : new LocalState(context).get(local(
                        user, "offline:policy"));
    }

    /**
     * Every account, feature and cloud-capability gate must pass and the policy must be enabled.
     * Then scope "all", which is also the default when scope is missing, admits any device; any
     * other scope needs this device's id in the devices array.
     */
    static boolean participating(Context context) {
        String user = user(context);
        JSONObject policy = policy(context);
        if (user.isEmpty() || !SkazkaFeatureUi.allowed(context,
                "Общая офлайн-библиотека")
                || !SkazkaCloudSync.enabled(context, user)
                || !SkazkaCloudSync.supports(context, "offline")
                || !SkazkaCloudSync.supports(context, "downloads")
                || !SkazkaCloudSync.supports(context, "device")
                || !policy.optBoolean("enabled")) return false;
        if (policy.optString("scope", "all").equals("all")) return true;
        JSONArray devices = policy.optJSONArray("devices");
        if (devices != null) for (int index = 0; index < devices.length(); index++)
            if (device(context).equals(devices.optString(index))) return true;
        return false;
    }

    /**
     * Gives the number of recent chapters to retain, clamped to 1..10; it falls back to 1 when
     * there is no user, the user is not selected for sync, or the policy is off. For example,
     * keepRecent 25 gives 10 and 0 gives 1.
     */
    static int keep(Context context) {
        String user = user(context);
        JSONObject policy = policy(context);
        return user.isEmpty() || !SkazkaCloudSync.selected(context, user)
                || !policy.optBoolean("enabled") ? 1
                : Math.max(1, Math.min(
                        10, policy.optInt("keepRecent", 1)));
    }

    /**
     * Drops the prefix by finding the first colon after "offline-data:". For example,
     * "offline-data:u1:device:abc" gives "device:abc". A string with no such colon gives "", which
     * supports rejects.
     */
    static String key(String stored) {
        int at = stored.indexOf(':', "offline-data:".length());
        return at < 0 ? "" : stored.substring(at + 1);
    }

    /**
     * Only these key families are synced by capture, seed and apply.
     */
    static boolean supports(String key) {
        return key.equals("offline:policy")
                || key.startsWith("device:")
                || key.startsWith("downloads:");
    }

    static void savePolicy(Context context, JSONObject policy,
            boolean queueSeed) throws Exception {
        String user = user(context);
        if (user.isEmpty() || !SkazkaFeatureUi.allowed(context,
                "Общая офлайн-библиотека")) return;
        new LocalState(context).put(local(user, "offline:policy"), policy);
        // With queueSeed and an enabled policy, every row of the local DownloadQueue is published
        // on the executor, so other devices receive what is already queued here.
        if (queueSeed && policy.optBoolean("enabled")) {
            Context app = context.getApplicationContext();
            EXEC.execute(() -> publish(app, new JSONArray(
                    DownloadQueue.rows(app))));
        }
        // Schedules a receive pass under the new policy, then a cloud sync.
        kick(context);
        SkazkaCloudSync.kick(context);
    }

    /**
     * Rewrites this device's record when it is older than one day (86,400,000 ms) or names another
     * installed version. It then queues every supported key under the user's prefix, together with
     * that key's stored update time.
     */
    static void seed(LocalState state, String user) throws Exception {
        RemoteBackupClient client = new RemoteBackupClient(state.context);
        String id = device(state.context);
        String key = local(user, "device:" + id);
        JSONObject row = state.get(key);
        // A missing row has updatedAt 0, so the first seed always writes it.
        if (System.currentTimeMillis() - row.optLong("updatedAt")
                > 86_400_000L
                || !InstalledVersion.name(state.context).equals(
                        row.optString("version")))
            state.put(key, new JSONObject()
                    .put("id", id)
                    .put("name", client.deviceName())
                    .put("version", InstalledVersion.name(state.context))
                    .put("updatedAt", System.currentTimeMillis()));
        state.forEachStrict(prefix(user), (stored, data) -> {
            String part = key(stored);
            if (supports(part))
                SkazkaCloudExtras.queue(state, user, part, data,
                        state.updated(stored));
        });
    }

    /**
     * Adds one pending mutation, keyed by pendingPrefix(user) plus the key, for a change to a
     * stored value. It skips keys under another user's prefix, users without cloud sync, and
     * writes made while SkazkaCloudSync.APPLYING reports true.
     */
    static void capture(Context context, String stored,
            JSONObject before, JSONObject after,
            Map<String, String> pending) throws Exception {
        String user = user(context);
        if (user.isEmpty() || !stored.startsWith(prefix(user))
                || !SkazkaCloudSync.enabled(context, user)
                || SkazkaCloudSync.APPLYING.get()) return;
        String key = key(stored);
        if (!supports(key)) return;
        LocalState state = new LocalState(context);
        // A null after stands for deletion: the mutation gets an empty data object and a deleted
        // flag taken from after == null.
        JSONObject data = after == null ? new JSONObject() : after;
        // Rewrites whose canonical forms match queue nothing.
        if (before != null && after != null
                && SkazkaCloudData.canonical(before).equals(
                        SkazkaCloudData.canonical(after))) return;
        pending.put(SkazkaCloudSync.pendingPrefix(user) + key,
                SkazkaCloudSync.mutation(state, user, key, data,
                        after == null, false, System.currentTimeMillis())
                        .toString());
    }

    /**
     * Checks a remote row before storing it; any failed check throws IOException and nothing is
     * written. A deleted row removes the local key without looking at its data.
     */
    static void apply(LocalState state, String user, JSONObject row)
            throws Exception {
        String key = row.getString("key");
        if (!supports(key)) throw new IOException("invalid_offline_record");
        if (row.optBoolean("deleted")) {
            state.remove(local(user, key));
            return;
        }
        JSONObject data = row.getJSONObject("data");
        if (key.startsWith("downloads:")) {
            JSONArray chapters = data.optJSONArray("chapters");
            // A download command must be stored under its own id, carry 1 to 50 chapters (the size
            // publish batches to), and name a work that SkazkaCloudData.work maps to a non-empty
            // value.
            if (!key.equals("downloads:" + data.optString("id"))
                    || chapters == null || chapters.length() < 1
                    || chapters.length() > 50
                    || SkazkaCloudData.work(data.optString("work")).isEmpty())
                throw new IOException("invalid_download_command");
            for (int index = 0; index < chapters.length(); index++) {
                JSONObject chapter = chapters.getJSONObject(index);
                // Every chapter URL must map to the command's work. The result of chapterUrl is
                // discarded, so it acts only through any exception it throws.
                if (!data.getString("work").equals(
                        SkazkaCloudData.work(chapter.optString("url"))))
                    throw new IOException("invalid_download_chapter");
                UrlPolicy.chapterUrl(chapter.getString("url"));
            }
        } else if (key.startsWith("device:")) {
            if (!key.equals("device:" + data.optString("id")))
                throw new IOException("invalid_offline_device");
        } else if (!(data.opt("enabled") instanceof Boolean)
                || data.optInt("keepRecent") < 1
                || data.optInt("keepRecent") > 10
                || !Arrays.asList("all", "selected")
                        .contains(data.optString("scope"))
                || data.optJSONArray("devices") == null) {
            // Reached for an offline:policy row that lacks a boolean enabled, a keepRecent within
            // 1..10, a scope of "all" or "selected", or a devices array.
            throw new IOException("invalid_offline_policy");
        }
        // Stores a fresh copy parsed from text, so later changes to the incoming row do not reach
        // the stored object.
        state.put(local(user, key), new JSONObject(data.toString()));
    }

    static void publish(Context context, JSONArray chapters) {
        if (RECEIVING.get() || !participating(context) || chapters == null
                || chapters.length() == 0) return;
        Context app = context.getApplicationContext();
        String user = user(context);
        String binding = SkazkaAccountAccess.binding(context);
        String host = device(context);
        long issuedAt = System.currentTimeMillis();
        JSONArray copy;
        try {
            // Copies the input on the caller's thread, so the caller's later edits do not affect
            // the task. Input that cannot be copied is dropped without a report.
            copy = new JSONArray(chapters.toString());
        } catch (Exception ignored) {
            return;
        }
        EXEC.execute(() -> {
            // Checks again on the executor that the same user, the same account binding and
            // participation still hold.
            if (!user.equals(user(app))
                    || !SkazkaAccountAccess.current(app, binding)
                    || !participating(app)) return;
            try {
                // LinkedHashMap keeps works in first-seen order; seen drops duplicate URLs across
                // the whole list.
                Map<String, JSONArray> grouped = new LinkedHashMap<>();
                Map<String, String> titles = new HashMap<>();
                Set<String> seen = new HashSet<>();
                for (int index = 0; index < copy.length(); index++) {
                    JSONObject row = copy.getJSONObject(index);
                    // URLs are normalized before the duplicate check. An exception here ends the
                    // whole publish and goes to report.
                    String url = UrlPolicy.chapterUrl(row.optString("url"));
                    String work = SkazkaCloudData.work(url);
                    if (work.isEmpty() || !seen.add(url)) continue;
                    grouped.computeIfAbsent(work, ignored -> new JSONArray())
                            .put(new JSONObject().put("url", url)
                            .put("title", row.optString("title", "Глава")));
                    // Uses the row's workTitle, or else the stored work record's title; for a work
                    // with several rows, the last row's title wins.
                    titles.put(work, row.optString("workTitle",
                            new LocalState(app).get("work:" + work)
                            .optString("title")));
                }
                LocalState state = new LocalState(app);
                for (Map.Entry<String, JSONArray> group : grouped.entrySet()) {
                    JSONArray source = group.getValue();
                    // For example, 120 chapters of one work become commands of 50, 50 and 20
                    // chapters, each with a fresh UUID and the same issuedAt.
                    for (int offset = 0; offset < source.length(); offset += 50) {
                        JSONArray batch = new JSONArray();
                        for (int index = offset; index < Math.min(
                                offset + 50, source.length()); index++)
                            batch.put(source.getJSONObject(index));
                        // Checked before every batch, so a change of account or the end of sharing
                        // stops the loop and leaves earlier batches stored.
                        if (!SkazkaAccountAccess.current(app, binding)
                                || !participating(app)) return;
                        String id = UUID.randomUUID().toString();
                        state.put(local(user, "downloads:" + id),
                                new JSONObject().put("id", id)
                                .put("origin", host)
                                .put("work", group.getKey())
                                .put("title", titles.get(group.getKey()))
                                .put("chapters", batch)
                                .put("issuedAt", issuedAt));
                    }
                }
                SkazkaCloudSync.kick(app);
            } catch (Exception error) {
                report(app, "publish", error);
            }
        });
    }

    static void kick(Context context) {
        Context app = context.getApplicationContext();
        EXEC.execute(() -> receive(app));
    }

    /**
     * Commands issued before the policy's since time are ignored, so enabling sharing does not
     * replay older commands.
     */
    static void receive(Context context) {
        if (!participating(context)) return;
        String user = user(context);
        String id = device(context);
        LocalState state = new LocalState(context);
        long since = policy(context).optLong("since");
        RECEIVING.set(true);
        try {
            state.forEachStrict(prefix(user) + "downloads:",
                    (stored, row) -> {
                if (!user.equals(user(context))
                        || !participating(context)) return;
                // The marker is per user, device and command id, so each command is applied at
                // most once on each device.
                String marker = "offline-applied:" + user + ":" + id
                        + ":" + row.optString("id");
                // Commands this device issued are skipped.
                if (state.contains(marker) || id.equals(
                        row.optString("origin"))
                        || row.optLong("issuedAt") < since) return;
                JSONArray chapters = row.optJSONArray("chapters");
                // These early returns write no marker, so the command is looked at again on the
                // next pass.
                if (chapters == null) return;
                JSONArray queued = new JSONArray();
                String work = row.optString("work");
                String position = ReadingRetention.position(state,
                        new SessionStore(context).account(), work);
                if (!SourceConnections.urlEnabled(context, work)
                        || SourceCatalog.forUrl(work) == null) return;
                // The retained set is derived from the stored chapter list of the work, the
                // command's chapters, the reading position and keep(context).
                Set<String> retained = HubOfflineQueuePolicy.retained(
                        state.get("work:" + work)
                        .optJSONArray("chapters"), chapters,
                        position, keep(context));
                Set<String> blocked = new HashSet<>();
                // URLs in either queue whose item blocked() flags are skipped, compared by
                // ReadOrder.key.
                for (String queue : new String[]{"queue:", "autoqueue:"})
                    state.forEach(queue, (ignored, item) -> {
                        if (HubOfflineQueuePolicy.blocked(item))
                            blocked.add(ReadOrder.key(item.optString("url")));
                    });
                for (int index = 0; index < chapters.length(); index++) {
                    // Works on a copy so the stored command row is never changed.
                    JSONObject chapter = new JSONObject(
                            chapters.getJSONObject(index).toString());
                    String url = chapter.optString("url");
                    if (!blocked.contains(ReadOrder.key(url))
                            && HubOfflineQueuePolicy.wanted(
                                    url, position, retained)) {
                        chapter.put("work", work)
                                .put("workTitle", row.optString("title"))
                                .put("downloadOrigin", "account");
                        if (DownloadReadGuard.automaticAllowed(context, chapter))
                            queued.put(chapter);
                    }
                }
                DownloadService.enqueue(context, queued);
                // Written even when nothing was queued, so a fully filtered command is not walked
                // again.
                state.put(marker, new JSONObject()
                        .put("appliedAt", System.currentTimeMillis()));
            });
            ReadingRetention.schedule(context);
        } catch (Exception error) {
            // An exception ends the walk; commands not yet reached are tried on the next receive.
            report(context, "receive", error);
        } finally {
            // Cleared even after a failure, so later publish calls on this executor thread are not
            // ignored.
            RECEIVING.set(false);
        }
    }

    /**
     * Logs only the exception's class name, without its message.
     */
    static void report(Context context, String action, Exception error) {
        Log.w("SharedOfflineLibrary", action + ": " +
                error.getClass().getSimpleName());
    }
}
