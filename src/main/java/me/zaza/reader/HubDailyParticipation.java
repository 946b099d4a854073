/*
 * Records, per signed-in owner and per day, which consents (bit 1 catalog contributions, bit 2
 * extended reporting) were on while the app was in the foreground, and delivers those day receipts
 * to the community endpoint. foreground and background toggle a shared visible flag and a
 * generation counter. active marks today on the IO executor, and reschedule then arms a
 * day-boundary timer and a network callback on the main thread. Delivery goes through perform,
 * reached from observe, flush or drain; it sends one batched operation, checks the server receipt
 * and clears the acknowledged bits. LOCK serializes the per-owner preferences, and BUSY, MARKING
 * and REQUESTING each admit one queued task at a time.
 */
package me.zaza.reader;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.IOException;
import java.util.Collections;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONArray;
import org.json.JSONObject;

final class HubDailyParticipation {
    /**
     * Sends one operation body with the account token and returns the parsed reply; drain takes it
     * as a parameter, so callers other than SkazkaAuthClient::cloudRequest can be passed in.
     */
    interface Transport {
        JSONObject send(String url, JSONObject body, String token) throws Exception;
    }

    static final long DAY = 24L * 60 * 60 * 1000;
    static final String PREFS = "hub-daily-participation";
    static final Object LOCK = new Object();
    static final AtomicBoolean BUSY = new AtomicBoolean();
    static final AtomicBoolean MARKING = new AtomicBoolean();
    static final AtomicBoolean REQUESTING = new AtomicBoolean();
    static final android.os.Handler MAIN = new android.os.Handler(android.os.Looper.getMainLooper());
    /**
     * Read from executor and network-callback threads, hence volatile; generation changes only in
     * foreground and background and is compared in reschedule, so posts from an older foreground
     * run never re-arm timers.
     */
    static volatile boolean visible;
    static int generation;
    /**
     * Day-boundary runnable currently posted on MAIN, kept so it can be removed before a new one
     * is posted or on background.
     */
    static Runnable boundary;
    static android.net.ConnectivityManager connectivity;
    static android.net.ConnectivityManager.NetworkCallback callback;

    /**
     * Consent bitmask: 1 for catalog contributions, 2 for extended reporting, so 3 means both and
     * 0 means nothing is recorded or sent.
     */
    static int consent(Context context) {
        return (HubCatalogContributions.enabled(context) ? 1 : 0)
                | (SkazkaReporter.extended(context) ? 2 : 0);
    }

    /**
     * Each owner gets its own preference file, named from the fixed prefix and a hash of the
     * owner, so day records of different accounts never mix.
     */
    static SharedPreferences prefs(Context context, String owner) throws Exception {
        return context.getSharedPreferences(PREFS + "-" + HubQuotaJournal.hash(owner), Context.MODE_PRIVATE);
    }

    /**
     * A missing key reads as an empty object; malformed stored text throws.
     */
    static JSONObject json(SharedPreferences preferences, String key) throws Exception {
        return new JSONObject(preferences.getString(key, "{}"));
    }

    /**
     * Uses the quota module's clock only when it reports that clock as trusted, and falls back to
     * the wall clock on distrust or any failure.
     */
    static long trustedNow(Context context) {
        try {
            JSONObject state = HubDownloadQuota.state(context);
            if (HubDownloadQuota.clockTrusted(context, state)) return HubDownloadQuota.now(state);
        } catch (Exception ignored) {}
        return System.currentTimeMillis();
    }

    /**
     * Bumping generation invalidates reschedule posts from earlier runs before this run marks
     * today and refreshes state.
     */
    static void foreground(Context context) {
        Context app = context.getApplicationContext();
        visible = true;
        generation++;
        active(app, true);
    }

    /**
     * Registers at most one default-network callback, and only while visible; each network
     * becoming available marks and refreshes again. If registration throws, both fields are reset
     * so a later call can try again.
     */
    static void watchConnectivity(Context app) {
        if (callback != null || !visible) return;
        try {
            connectivity = app.getSystemService(android.net.ConnectivityManager.class);
            callback = new android.net.ConnectivityManager.NetworkCallback() {
                @Override
                public void onAvailable(android.net.Network network) {
                    if (visible) active(app, true);
                }
            };
            connectivity.registerDefaultNetworkCallback(callback);
        } catch (RuntimeException ignored) {
            callback = null;
            connectivity = null;
        }
    }

    /**
     * Bumps generation so queued reschedule posts are ignored, cancels the boundary timer and
     * drops the network callback; marking work already queued on IO still runs.
     */
    static void background() {
        visible = false;
        generation++;
        if (boundary != null) MAIN.removeCallbacks(boundary);
        boundary = null;
        if (callback != null && connectivity != null) {
            try { connectivity.unregisterNetworkCallback(callback); } catch (RuntimeException ignored) {}
        }
        callback = null;
        connectivity = null;
    }

    /**
     * MARKING admits one marking task at a time, and a call made while one is queued is dropped
     * along with its refresh. The start tick is taken before queueing, so the recorded moment is
     * the call time, not the time the worker ran.
     */
    static void active(Context context, boolean refresh) {
        Context app = context.getApplicationContext();
        final int run = generation;
        long startedTicks = android.os.SystemClock.elapsedRealtime();
        if (!MARKING.compareAndSet(false, true)) return;
        try { HubCommunityClient.IO.execute(() -> {
            boolean catalog = false;
            boolean pending = false;
            long now = System.currentTimeMillis();
            boolean current;
            try {
                catalog = consent(app) != 0;
                pending = hasPending(app);
                if (catalog) {
                    now = trustedNow(app);
                    // Subtracts the queue delay from the trusted time: trusted now 1_000_000 with
                    // 300 ms elapsed records 999_700, clamped to at least 1 so that record does
                    // not reject it.
                    long elapsed = Math.max(0, android.os.SystemClock.elapsedRealtime() - startedTicks);
                    record(app, Math.max(1, now - elapsed));
                }
                // Re-read after recording, since record may have just added today's bits.
                current = hasPending(app);
            } catch (Exception ignored) {
                MARKING.set(false);
                reschedule(app, run, catalog, pending, now);
                return;
            } catch (Error failure) {
                MARKING.set(false);
                reschedule(app, run, catalog, pending, now);
                throw failure;
            }
            MARKING.set(false);
            // State is fetched only when something is still pending after recording.
            if (refresh && current) requestState(app);
            reschedule(app, run, catalog, pending, now);
        }); } catch (RuntimeException ignored) { MARKING.set(false); }
    }

    // On the main thread, re-arms the connectivity watch and the next day-boundary check for the same foreground run.
    static void reschedule(Context app, int run, boolean catalog, boolean pending, long now) {
        MAIN.post(() -> {
            // Drops the post if the app went to the background or a newer foreground run started
            // after active captured run.
            if (!visible || run != generation) return;
            if (boundary != null) MAIN.removeCallbacks(boundary);
            boundary = null;
            if (catalog || pending) watchConnectivity(app);
            if (catalog) {
                boundary = () -> active(app, true);
                // Waits until just past the next multiple of DAY since the epoch (UTC midnight)
                // plus 50 ms: now mod DAY = 86_000_000 gives 400_050 ms. The wait is never shorter
                // than one second.
                long delay = DAY - Math.floorMod(now, DAY) + 50;
                MAIN.postDelayed(boundary, Math.max(1000, delay));
            }
        });
    }

    /**
     * Clears the last-attempt markers so perform's 15-minute throttle does not hold back the next
     * send, then marks and refreshes.
     */
    static void retry(Context context) {
        Context app = context.getApplicationContext();
        HubCommunityClient.IO.execute(() -> {
            try {
                String owner = HubReadingRewards.owner(app);
                if (!owner.isEmpty()) synchronized (LOCK) {
                    prefs(app, owner).edit().remove("attemptTicks").remove("attemptBoot").commit();
                }
            } catch (Exception ignored) {}
            kick(app);
        });
    }

    static void kick(Context context) {
        active(context, true);
    }

    static void requestState(Context context) {
        // Skips when offline, without consent, or while another state read is queued; the worker
        // also checks sign-in and rechecks consent or pending. Read failures are ignored, and
        // REQUESTING is cleared either way.
        if (!SyncStatus.online(context) || consent(context) == 0 || !REQUESTING.compareAndSet(false, true)) return;
        try { HubCommunityClient.IO.execute(() -> {
            try {
                if (new SkazkaAccountStore(context).isSignedIn() && (consent(context) != 0 || hasPending(context)))
                    HubCommunityClient.read(context,
                            HubCommunityClient.query("state"));
            } catch (Exception ignored) {} finally {
                REQUESTING.set(false);
            }
        }); } catch (RuntimeException ignored) {
            REQUESTING.set(false);
        }
    }

    /**
     * Pending means an unacknowledged built operation or any stored day with unsent bits; with no
     * owner nothing is pending.
     */
    static boolean hasPending(Context context) throws Exception {
        String owner = HubReadingRewards.owner(context);
        if (owner.isEmpty()) return false;
        synchronized (LOCK) {
            SharedPreferences prefs = prefs(context, owner);
            return !prefs.getString("pending", "").isEmpty()
                    || json(prefs, "days").length() > 0;
        }
    }

    /**
     * Commits preferences synchronously, so it refuses the main thread. Adds the consent bits that
     * the server has not yet acknowledged for the day of ticks: consent 3, with ackDay equal to
     * that day and ackMask 1, adds only bit 2. Unchanged masks skip the write, and a failed commit
     * throws.
     */
    static void record(Context context, long ticks) throws Exception {
        if (android.os.Looper.myLooper() == android.os.Looper.getMainLooper())
            throw new IllegalStateException("daily_participation_requires_worker");
        synchronized (LOCK) {
            SkazkaAccountStore account = new SkazkaAccountStore(context);
            String owner = HubReadingRewards.owner(context);
            int enabled = consent(context);
            if (ticks <= 0 || enabled == 0 || owner.isEmpty() || !account.isSignedIn()) return;
            String day = HubDownloadQuota.day(ticks);
            SharedPreferences prefs = prefs(context, owner);
            int acknowledged = day.equals(prefs.getString("ackDay", ""))
                    ? prefs.getInt("ackMask", 0) : 0;
            int next = enabled & ~acknowledged;
            if (next == 0) return;
            JSONObject days = json(prefs, "days");
            int merged = days.optInt(day) | next;
            if (merged == days.optInt(day)) return;
            days.put(day, merged);
            if (!prefs.edit().putString("days", days.toString()).commit())
                throw new IOException("daily_receipt_storage");
        }
    }

    static void observe(Context context, long ticks, String userId) {
        Context app = context.getApplicationContext();
        // BUSY lets one observe or flush delivery run at a time. Recording happens only while
        // visible and for the user now signed in; up to four receipts are then sent. The personal
        // job is scheduled after every run, whether it succeeded or not.
        if (ticks <= 0 || userId.isEmpty() || !BUSY.compareAndSet(false, true)) return;
        try { HubCommunityClient.IO.execute(() -> {
            try {
                if (visible && userId.equals(new SkazkaAccountStore(app).userId()))
                    record(app, ticks);
                if (SyncStatus.online(app) && consent(app) != 0)
                    drain(app, ticks, userId, SkazkaAuthClient::cloudRequest, 4);
            }
            catch (Exception ignored) {} finally { BUSY.set(false); HubPersonalJob.schedule(app); }
        }); } catch (RuntimeException ignored) { BUSY.set(false); }
    }

    static boolean deliverable(Context context) {
        if (consent(context) == 0) return false;
        // A failed pending check counts as deliverable, so callers keep retrying instead of
        // treating the store as empty.
        try { return hasPending(context); }
        catch (Exception ignored) { return true; }
    }

    /**
     * Stops early on interrupt or when perform returns false (nothing left, throttled or refused),
     * and returns whether work remains.
     */
    static boolean drain(Context context, long ticks, String userId, Transport transport,
                         int maximumReceipts) throws Exception {
        for (int index = 0; index < maximumReceipts && !Thread.currentThread().isInterrupted();
             index++) {
            if (!perform(context, ticks, userId, transport)) break;
        }
        return deliverable(context);
    }

    /**
     * Synchronous form of observe's delivery: true means work remains or could not be tried now
     * (offline, busy or failed); false means nothing is left to send.
     */
    static boolean flush(Context context) {
        if (!deliverable(context)) return false;
        if (!SyncStatus.online(context)) return true;
        if (!BUSY.compareAndSet(false, true)) return true;
        try {
            return drain(context, trustedNow(context),
                    new SkazkaAccountStore(context).userId(), SkazkaAuthClient::cloudRequest, 4);
        } catch (Exception ignored) {
            return true;
        } finally {
            BUSY.set(false);
        }
    }

    /**
     * Counts stored, still-unsent days per consent bit; perform removes acknowledged bits from
     * days, so those are not counted.
     */
    static JSONObject status(Context context) throws Exception {
        String owner = HubReadingRewards.owner(context);
        JSONObject result = new JSONObject().put("catalog", 0).put("extended", 0);
        if (owner.isEmpty()) return result;
        synchronized (LOCK) {
            JSONObject days = json(prefs(context, owner), "days");
            int catalog = 0;
            int extended = 0;
            for (String day : HubQuotaJournal.sorted(days)) {
                int value = days.optInt(day);
                if ((value & 1) != 0) catalog++;
                if ((value & 2) != 0) extended++;
            }
            return result.put("catalog", catalog).put("extended", extended);
        }
    }

    static boolean perform(Context context, long ticks, String userId,
                           Transport transport) throws Exception {
        // One delivery round under LOCK. It returns false unless consent is on, the account is
        // signed in as userId, and its session base is listed by SkazkaAuthClient.trustedBases.
        if (android.os.Looper.myLooper() == android.os.Looper.getMainLooper())
            throw new IllegalStateException("daily_participation_requires_worker");
        synchronized (LOCK) {
            SkazkaAccountStore account = new SkazkaAccountStore(context);
            String owner = HubReadingRewards.owner(context);
            int enabled = consent(context);
            if (enabled == 0 || ticks <= 0 || owner.isEmpty() || !account.isSignedIn()
                    || !userId.equals(account.userId())
                    || !SkazkaAuthClient.trustedBases(context).contains(account.sessionBase())) return false;
            SharedPreferences prefs = prefs(context, owner);
            JSONObject operation;
            String pending = prefs.getString("pending", "");
            // A pending operation is reused unchanged, keeping its operationId, so a resend after
            // a failure or restart carries the same identity.
            if (pending.isEmpty()) {
                JSONObject days = json(prefs, "days");
                if (days.length() == 0) return false;
                java.util.ArrayList<String> ordered = new java.util.ArrayList<>();
                for (String day : HubQuotaJournal.sorted(days)) ordered.add(day);
                // Sorted in natural string order so the cap below keeps the lowest keys; only bits
                // 1 and 2 are sent, and zero days are skipped.
                Collections.sort(ordered);
                JSONArray items = new JSONArray();
                for (String day : ordered) {
                    int value = days.optInt(day) & 3;
                    if (value == 0) continue;
                    items.put(new JSONObject().put("day", day)
                            .put("catalogEnabled", (value & 1) != 0)
                            .put("extendedEnabled", (value & 2) != 0));
                    // At most 31 days go in one operation; the rest stay in days for a later round
                    // of drain.
                    if (items.length() == 31) break;
                }
                if (items.length() == 0) return false;
                operation = new JSONObject().put("domain", "participation").put("version", 1)
                        .put("operationId", UUID.randomUUID().toString()).put("days", items);
                // The operation is committed as pending before any network use, and the old
                // attempt tick is cleared so the first send is not throttled.
                if (!prefs.edit().putString("pending", operation.toString())
                        .remove("attemptTicks").commit())
                    throw new IOException("daily_receipt_storage");
            } else operation = new JSONObject(pending);
            // Within one boot, a send is skipped if the last attempt was under 15 minutes ago on
            // the elapsed-since-boot clock; the boot check exists because that clock restarts at
            // reboot. A missing attemptTicks reads as -1 and never throttles.
            long now = android.os.SystemClock.elapsedRealtime();
            long last = prefs.getLong("attemptTicks", -1);
            int boot = HubDownloadQuota.boot(context);
            if (prefs.getInt("attemptBoot", -2) == boot && last >= 0 && now >= last
                    && now - last < 15L * 60 * 1000) return false;
            // The attempt is stored before sending, so a crash or failure during the request still
            // counts toward the throttle.
            if (!prefs.edit().putLong("attemptTicks", now).putInt("attemptBoot", boot).commit())
                throw new IOException("daily_receipt_storage");
            String token = account.token();
            // Owner is checked again before and after the send, so a receipt is applied only while
            // the same owner is active.
            if (token.isEmpty() || !owner.equals(HubReadingRewards.owner(context))) return false;
            JSONObject response = transport.send(account.sessionBase() + "/api/hub/community",
                    operation, token);
            if (!owner.equals(HubReadingRewards.owner(context))) return false;
            JSONObject participation = response.optJSONObject("participation");
            JSONArray responses = participation == null ? null : participation.optJSONArray("days");
            JSONArray requests = operation.getJSONArray("days");
            // The receipt must report ok and protocol 1, echo this operationId and answer every
            // requested day; anything else throws and leaves the operation pending.
            if (!response.optBoolean("ok") || response.optInt("protocol") != 1
                    || !operation.getString("operationId")
                    .equals(response.optString("operationId")) || responses == null
                    || responses.length() != requests.length()) {
                throw new IOException("invalid_daily_receipt");
            }
            JSONObject applied = new JSONObject();
            // Maps each day to its claimed bits; a repeated rewardDay or a non-boolean claim flag
            // rejects the whole receipt.
            for (int index = 0; index < responses.length(); index++) {
                JSONObject item = responses.getJSONObject(index);
                JSONObject claimed = item.getJSONObject("claimed");
                String day = item.getString("rewardDay");
                if (applied.has(day) || !(claimed.opt("catalog") instanceof Boolean)
                        || !(claimed.opt("extended") instanceof Boolean))
                    throw new IOException("invalid_daily_receipt");
                applied.put(day, (claimed.getBoolean("catalog") ? 1 : 0)
                        | (claimed.getBoolean("extended") ? 2 : 0));
            }
            // Every requested bit must be claimed: a catalog-only request (wanted 1) passes with
            // claimed 3 but fails with claimed 2.
            for (int index = 0; index < requests.length(); index++) {
                JSONObject request = requests.getJSONObject(index);
                int wanted = (request.getBoolean("catalogEnabled") ? 1 : 0)
                        | (request.getBoolean("extendedEnabled") ? 2 : 0);
                if (!applied.has(request.getString("day"))
                        || (applied.getInt(request.getString("day")) & wanted) != wanted)
                    throw new IOException("incomplete_daily_receipt");
            }
            // Days are re-read because record may have added bits since the operation was built,
            // possibly in an earlier round; only claimed bits are cleared, so stored 3 with
            // claimed 1 leaves 2.
            JSONObject days = json(prefs, "days");
            for (String day : HubQuotaJournal.sorted(applied)) {
                int next = days.optInt(day) & ~applied.getInt(day);
                if (next == 0) days.remove(day); else days.put(day, next);
            }
            String serverDay = participation.getString("serverDay");
            if (!serverDay.matches("[0-9]{4}-[0-9]{2}-[0-9]{2}"))
                throw new IOException("invalid_daily_receipt");
            // The ack mask accumulates within one server day and restarts on a new one. It gains
            // the bits claimed for serverDay itself, so record will not queue them again that day.
            int acknowledged = serverDay.equals(prefs.getString("ackDay", ""))
                    ? prefs.getInt("ackMask", 0) : 0;
            if (!prefs.edit().putString("days", days.toString()).putString("ackDay", serverDay)
                    .putInt("ackMask", acknowledged | applied.optInt(serverDay))
                    .remove("pending").remove("attemptTicks").remove("attemptBoot").commit())
                throw new IOException("daily_receipt_storage");
            // True tells drain that another round may deliver the remaining days.
            return days.length() > 0;
        }
    }
}
