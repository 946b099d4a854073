/*
 * Decides whether a queued chapter download may run under a daily chapter quota and an
 * offline-work limit, and records each decision in a persistent journal. prepare checks the
 * offline limit and reads a policy grant from the server. It then claims a journal entry keyed by
 * day and chapter URL and obtains or reuses a server reservation. It returns an empty string to
 * allow the task, or a localized message, and on a block it pauses the task through blocked.
 * worker wraps the actual download so that a saved chapter is marked completed, and flush and
 * flushSoon later report completed usage and release stale reservations. resumePaused re-evaluates
 * paused rows. The journal and ACTIVE are shared across threads under LOCK, and observe stores a
 * server-time sample that now and clockTrusted rely on.
 */
package me.zaza.reader;

import android.content.Context;
import android.os.SystemClock;
import android.provider.Settings;
import android.util.Log;

import java.io.EOFException;
import java.io.IOException;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.security.cert.CertPathValidatorException;
import java.security.cert.CertificateException;
import java.text.SimpleDateFormat;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.net.ssl.SSLException;
import javax.net.ssl.SSLHandshakeException;
import javax.net.ssl.SSLPeerUnverifiedException;

import org.json.JSONException;
import org.json.JSONObject;

final class HubDownloadQuota {
    /**
     * Key of the older single-document journal, read only during the migration in journal.
     */
    static final String BUCKET = "quota-journal";
    /**
     * Namespace under which every journal document is stored in HubOfflineStore.
     */
    static final String INSTALLATION = "installation:download-quota";
    /**
     * Guards every journal read-modify-write and the ACTIVE set; network calls are kept outside
     * it.
     */
    static final Object LOCK = new Object();
    /**
     * Quota keys of downloads currently running inside worker; flush never releases the
     * reservation of a key found here.
     */
    static final Set<String> ACTIVE = new HashSet<>();
    /**
     * Set while a flush task is queued or running, so that at most one flushSoon task exists at a
     * time.
     */
    private static final AtomicBoolean FLUSH_PENDING = new AtomicBoolean();

    /**
     * Does nothing for a guest (empty owner) or when a flush is already pending. The flag is
     * cleared before rescheduling, so a later call can queue a new flush. After success, the
     * personal job is scheduled again while unreported entries remain.
     */
    static void flushSoon(Context c) {
        Context appContext = c.getApplicationContext();
        if (HubCommunityClient.owner(appContext).isEmpty()
                || !FLUSH_PENDING.compareAndSet(false, true)) return;
        HubCommunityClient.IO.execute(() -> {
            boolean complete;
            try { complete = flush(appContext); }
            catch (Throwable e) {
                // Cleared before rethrowing; otherwise a single failure would block every later
                // flushSoon call.
                FLUSH_PENDING.set(false);
                HubPersonalJob.schedule(appContext);
                throw e;
            }
            FLUSH_PENDING.set(false);
            if (complete || pending(appContext)) HubPersonalJob.schedule(appContext);
        });
    }

    static String device(Context c) { return SharedOfflineLibrary.device(c); }

    /**
     * Builds a journal backed by HubOfflineStore in the INSTALLATION namespace and, on first use,
     * imports the legacy document. Callers that modify entries call it while holding LOCK, so each
     * call sees the latest stored state.
     */
    static HubQuotaJournal journal(Context c) throws Exception {
        HubQuotaJournal q = new HubQuotaJournal(new HubQuotaJournal.Storage() {
            public JSONObject read(String key) throws Exception {
                return HubOfflineStore.read(c, INSTALLATION, key);
            }
            public void write(String key, JSONObject value) throws Exception {
                HubOfflineStore.write(c, INSTALLATION, key, value);
            }
        });
        JSONObject state = q.metadata();
        // One-time migration of the legacy single-document journal.
        if (!state.optBoolean("legacyMigrated")) {
            JSONObject legacy = HubOfflineStore.read(c, INSTALLATION, BUCKET);
            JSONObject old = legacy.optJSONObject("events");
            // Events are imported in sorted key order, and an entry already present in the new
            // journal is kept rather than overwritten.
            if (old != null) for (String key : HubQuotaJournal.sorted(old)) {
                JSONObject e = HubQuotaJournal.copy(old.getJSONObject(key));
                boolean completed = e.optBoolean("completed");
                if (q.get(key) == null) {
                    // The legacy completed flag is stripped here and re-applied through
                    // q.complete, so completion is stored the way the journal itself records it,
                    // with the event's own day and time.
                    e.remove("completed");
                    e.put("key", key);
                    q.put(key, e);
                }
                if (completed) q.complete(key, e.getString("day"), e.optLong("at"));
            }
            // Carries the trusted clock sample over so that now() and clockTrusted keep working
            // after migration.
            for (String name : new String[]{"trustedTicks", "trustedAt", "lastNow"})
                if (legacy.has(name)) state.put(name, legacy.get(name));
            // The migrated marker is written last, so a migration interrupted before this point
            // runs again on the next call.
            q.metadata(state.put("legacyMigrated", true));
        }
        return q;
    }
    /**
     * Returns a snapshot of the journal metadata read under LOCK.
     */
    static JSONObject state(Context c) throws Exception {
        synchronized (LOCK) { return journal(c).metadata(); }
    }
    // Server time advanced by the monotonic clock since the last trusted sample, else the latest local time seen.
    static long now(JSONObject state) {
        long elapsed = SystemClock.elapsedRealtime();
        long ticks = state.optLong("trustedTicks", -1);
        long server = state.optLong("trustedAt", 0);
        // Example: trustedAt 1,000,000, trustedTicks 5,000, elapsedRealtime 65,000 gives
        // 1,060,000. If elapsed is below ticks (the monotonic counter restarted) or no sample
        // exists, the result is the larger of lastNow and the wall clock, so it never drops below
        // the last stored value.
        return server > 0 && ticks >= 0 && elapsed >= ticks ? server + elapsed - ticks
            : Math.max(state.optLong("lastNow"), System.currentTimeMillis());
    }
    /**
     * Formats as a UTC calendar day, so quota days switch at UTC midnight regardless of device
     * zone; for example, time 0 gives "1970-01-01". A fresh formatter is built per call because
     * SimpleDateFormat is not thread-safe.
     */
    static String day(long time) {
        return new SimpleDateFormat("yyyy-MM-dd", Locale.ROOT) {{
            setTimeZone(TimeZone.getTimeZone("UTC"));
        }}.format(new Date(time));
    }
    /**
     * Returns the system boot counter, or -1 when the setting is missing or unreadable.
     */
    static int boot(Context c) {
        try { return Settings.Global.getInt(c.getContentResolver(), Settings.Global.BOOT_COUNT, -1); }
        catch (Exception e) { return -1; }
    }
    /**
     * The trusted sample is valid only within the boot in which it was taken. When both boot
     * counts are known they must match. Otherwise the estimated boot time (wall clock minus
     * elapsed) must lie within two minutes of the stored bootStamp. Example: bootStamp 1,000,000,
     * wall clock 5,000,000 and elapsed 3,950,000 give 1,050,000, a difference of 50,000, so the
     * sample is trusted.
     */
    static boolean clockTrusted(Context c, JSONObject state) {
        int saved = state.optInt("trustedBoot", -1);
        int current = boot(c);
        if (saved >= 0 && current >= 0) return saved == current;
        return state.has("bootStamp") && Math.abs(state.optLong("bootStamp")
            - (System.currentTimeMillis() - SystemClock.elapsedRealtime())) < 120_000L;
    }
    /**
     * Accepts a state response only if its policy grant passes policy() and the grant's issuedAt
     * equals the response's serverTime; otherwise it throws before anything is stored.
     */
    static void observe(Context c, JSONObject response) throws Exception {
        JSONObject grant = policy(c, response);
        long now = grant.getLong("issuedAt");
        if (now != response.getLong("serverTime")) throw new IOException("invalid_server_clock");
        synchronized (LOCK) {
            HubQuotaJournal q = journal(c);
            JSONObject state = q.metadata();
            // Stores the server time with the monotonic ticks, boot count and boot stamp taken at
            // the same moment, so that now() can advance it and clockTrusted can tell whether it
            // still applies.
            state.put("trustedAt", now).put("lastNow", now)
                .put("trustedTicks", SystemClock.elapsedRealtime())
                .put("trustedBoot", boot(c))
                .put("bootStamp", System.currentTimeMillis() - SystemClock.elapsedRealtime());
            q.metadata(state);
        }
        // Called outside LOCK, after the journal write has finished.
        HubDailyParticipation.observe(c, now, grant.optString("userId"));
    }
    /**
     * Counts journal entries for the current quota day, using the trusted clock when available.
     */
    static long localUsed(Context c) throws Exception {
        synchronized (LOCK) {
            HubQuotaJournal q = journal(c);
            return q.count(day(now(q.metadata())));
        }
    }
    /**
     * Uses only the cached state response. It is true only when the grant verifies, is enabled and
     * belongs to the current user; any missing field or failure gives false.
     */
    static boolean enabled(Context c) {
        JSONObject state = HubCommunityClient.cached(c, HubCommunityClient.query("state"));
        if (state == null) return false;
        try {
            JSONObject grant = RuntimePackTrust.verifyGrant(state.getJSONObject("policyGrant"),
                "skazka-hub-policy-v1");
            return grant.optBoolean("enabled")
                && new SkazkaAccountStore(c).userId().equals(grant.optString("userId"));
        } catch (Exception e) { return false; }
    }
    /**
     * Exempt users get no limit; a guest, a missing cache or any failure gives the fallback. A
     * limit whose expiresAt entry is non-null applies only while the clock is trusted and before
     * that expiry. The result is never below the fallback: with fallback 100, a grant limit of 50
     * gives 100 and a limit of 300 gives 300.
     */
    static int limit(Context c, String key, int fallback) {
        if (SkazkaAccountAccess.userRestrictionsExempt(c)) return Integer.MAX_VALUE;
        if (HubCommunityClient.owner(c).isEmpty()) return fallback;
        JSONObject response = HubCommunityClient.cached(c, HubCommunityClient.query("state"));
        if (response == null) return fallback;
        try {
            JSONObject grant = policy(c, response);
            JSONObject expires = grant.getJSONObject("expiresAt");
            JSONObject state = state(c);
            long now = now(state);
            if (!expires.isNull(key) && !clockTrusted(c, state)) return fallback;
            if (!expires.isNull(key) && expires.optLong(key) <= now) return fallback;
            int limit = grant.getJSONObject("limits").optInt(key, fallback);
            return Math.max(fallback, limit);
        } catch (Exception e) { return fallback; }
    }
    /**
     * Verifies the grant, then requires schema 1, the expected purpose and a userId matching the
     * stored account. Any mismatch throws IOException("invalid_quota_binding").
     */
    static JSONObject policy(Context c, JSONObject response) throws Exception {
        JSONObject grant = RuntimePackTrust.verifyGrant(response.getJSONObject("policyGrant"),
            "skazka-hub-policy-v1");
        if (grant.optInt("schema") != 1 || !"skazka-hub-policy".equals(grant.optString("purpose"))
            || !new SkazkaAccountStore(c).userId().equals(grant.optString("userId")))
            throw new IOException("invalid_quota_binding");
        return grant;
    }
    /**
     * Maps a work key to its cached canonical work id, so that different keys of the same work
     * count once against the offline limit.
     */
    static String identity(Context c, String key) {
        String canonical = GlobalWorkCatalog.cached(c, key).optString("canonicalWorkId");
        return canonical.isEmpty() ? key : canonical;
    }
    /**
     * Tasks without a work key and local imports are always allowed. Otherwise it counts distinct
     * identities among stored non-local works. The target passes if it is already among them or
     * the count is below the limit. Example: with 100 works stored and a limit of 100, a new work
     * is refused but another chapter of a stored work passes.
     */
    static boolean offlineAvailable(Context c, JSONObject task) {
        String target = DownloadQueue.workKey(task);
        if (target.isEmpty() || ArchiveImport.isLocal(task)) return true;
        Set<String> ids = new HashSet<>();
        Set<String> keys = new HashSet<>();
        new ContentStore(c).forEachSummary(summary -> {
            if (ArchiveImport.isLocal(summary)) return;
            String key = DownloadQueue.workKey(summary);
            if (!key.isEmpty()) keys.add(key);
        });
        for (String key : keys) ids.add(identity(c, key));
        return ids.contains(identity(c, target)) || ids.size() < limit(c, "offlineWorks", 100);
    }
    /**
     * Returns the English text only when the effective language is exactly "en"; every other
     * language gets the Russian text.
     */
    static String tr(Context c, String ru, String en) {
        return "en".equals(Localization.effectiveLanguage(c)) ? en : ru;
    }
    /**
     * Copies the quota fields of a task onto its stored queue rows. Rows are matched by an
     * explicit queueKey or, failing that, by equal taskKey under both queue prefixes.
     */
    static void persistKey(Context c, JSONObject entry) throws Exception {
        LocalState state = new LocalState(c);
        String explicit = entry.optString("queueKey");
        List<String> keys = new ArrayList<>();
        if (!explicit.isEmpty()) keys.add(explicit);
        else for (String prefix : new String[]{"queue:", "autoqueue:"})
            state.forEach(prefix, (key, value) -> {
                if (DownloadQueue.taskKey(entry).equals(DownloadQueue.taskKey(value)))
                    keys.add(key);
            });
        // Each row is re-read and written under LocalState.LOCK, so concurrent queue updates to
        // the same row are not lost.
        for (String key : keys) synchronized (LocalState.LOCK) {
            JSONObject saved = state.get(key);
            // An empty object means the row no longer exists, so it is not recreated.
            if (saved.length() == 0) continue;
            // A pause reason is never attached to a row that is already paused, cancelled or done,
            // so a finished or user-stopped row keeps its state.
            if (entry.has("quotaReason") && Arrays.asList("paused", "cancelled", "done")
                .contains(saved.optString("state"))) continue;
            if (entry.has("quotaKey")) saved.put("quotaKey", entry.getString("quotaKey"));
            // Fields absent from the entry are removed from the row; this is how allowed clears an
            // earlier pause on stored rows.
            for (String name : new String[]{"quotaReason", "quotaRetryAt", "quotaPauseOwner"})
                if (entry.has(name)) saved.put(name, entry.get(name));
                else saved.remove(name);
            if (entry.has("quotaCompletedAt"))
                saved.put("quotaCompletedAt", entry.getLong("quotaCompletedAt"));
            state.put(key, saved);
        }
    }
    /**
     * Assigns completed guest entries (empty owner) of the given day to the signed-in owner, user
     * and session base. They are marked deferred and unacknowledged so that flush reports them.
     * Changes are collected during the scan and written after it ends. The caller holds LOCK.
     */
    static void adoptGuests(Context c, String owner, String day) throws Exception {
        HubQuotaJournal q = journal(c);
        List<Map.Entry<String, JSONObject>> changes = new ArrayList<>();
        q.scan((key, value) -> {
            if (value.optString("owner").isEmpty() && value.optBoolean("completed")
                    && day.equals(value.optString("day"))) {
                changes.add(new AbstractMap.SimpleEntry<>(key, value
                    .put("owner", owner).put("userId", new SkazkaAccountStore(c).userId())
                    .put("base", new SkazkaAccountStore(c).sessionBase())
                    .put("deferred", true).put("acknowledged", false)));
            }
            return true;
        });
        for (Map.Entry<String, JSONObject> change : changes)
            q.put(change.getKey(), change.getValue());
    }
    /**
     * Stores the pause reason, retry time and current owner on the task and its rows, then
     * schedules the personal job. A storage failure is only logged, and the localized message is
     * still returned.
     */
    static String blocked(Context c, JSONObject task, String reason, long retryAt,
                           String ru, String en) {
        try {
            task.put("quotaReason", reason).put("quotaRetryAt", retryAt)
                .put("quotaPauseOwner", HubCommunityClient.owner(c));
            persistKey(c, task);
            HubPersonalJob.schedule(c);
        } catch (Exception e) { Log.w("HubQuota", "pause_journal_pending"); }
        return tr(c, ru, en);
    }
    /**
     * Clears the pause fields on the task and, through persistKey, on its stored rows; the empty
     * string is the allow result of prepare.
     */
    static String allowed(Context c, JSONObject task) throws Exception {
        task.remove("quotaReason"); task.remove("quotaRetryAt"); task.remove("quotaPauseOwner");
        persistKey(c, task);
        return "";
    }
    /**
     * True when either queue holds a paused row with a quotaReason whose pause owner is the
     * current owner or empty.
     */
    static boolean paused(Context c) {
        boolean[] found = {false};
        String owner = HubCommunityClient.owner(c);
        new LocalState(c).forEach("queue:", (key, task) -> {
            if ("paused".equals(task.optString("state")) && task.has("quotaReason")
                    && (owner.equals(task.optString("quotaPauseOwner"))
                        || task.optString("quotaPauseOwner").isEmpty())) found[0] = true;
        });
        new LocalState(c).forEach("autoqueue:", (key, task) -> {
            if ("paused".equals(task.optString("state")) && task.has("quotaReason")
                    && (owner.equals(task.optString("quotaPauseOwner"))
                        || task.optString("quotaPauseOwner").isEmpty())) found[0] = true;
        });
        return found[0];
    }
    /**
     * Re-checks quota-paused rows and returns whether any remain paused afterwards. For a
     * signed-in owner it reads a fresh state snapshot, adopts today's guest completions and
     * flushes before checking any row.
     */
    static boolean resumePaused(Context c) {
        if (!paused(c)) return false;
        String owner = HubCommunityClient.owner(c);
        JSONObject response = null; boolean transientSnapshot = false;
        if (!owner.isEmpty()) try {
            response = HubCommunityClient.read(c, HubCommunityClient.query("state"));
        } catch (SkazkaAuthClient.CloudHttpException e) {
            // Server errors and timeouts make the daily check optimistic; any other failure leaves
            // the snapshot null, so daily-paused rows stay paused.
            transientSnapshot = e.status >= 500 || e.status == 408;
        } catch (IOException e) {
            transientSnapshot = SkazkaAuthClient.transientRead(e);
        } catch (Exception ignored) {}
        if (!owner.isEmpty()) try { synchronized(LOCK) {
            adoptGuests(c, owner, day(now(journal(c).metadata())));
        } flush(c); } catch (Exception ignored) {}
        LocalState state = new LocalState(c);
        Set<String> changed = new HashSet<>();
        for (String prefix : new String[]{"queue:", "autoqueue:"}) {
            // Copied into effectively final locals so the lambda can read them.
            boolean optimistic = transientSnapshot;
            JSONObject grantSnapshot = response;
            state.forEach(prefix, (key, task) -> {
                // Stops acting if the account changed during the scan. It also skips rows that are
                // not quota-paused, and rows paused for a different owner.
                if (!owner.equals(HubCommunityClient.owner(c))
                        || !"paused".equals(task.optString("state"))
                        || !task.has("quotaReason")
                        || !owner.equals(task.optString("quotaPauseOwner"))
                                && !task.optString("quotaPauseOwner").isEmpty()) return;
                try {
                    String reason = task.optString("quotaReason");
                    boolean allowed;
                    if (reason.equals("offline"))
                        allowed = offlineAvailable(c, task);
                    else if (reason.equals("permit"))
                        allowed = SyncStatus.online(c);
                    else if (reason.equals("daily")) {
                        long used = localUsed(c);
                        // Because && binds tighter than ||, an optimistic read resumes a daily row
                        // without checking usage. Example: with a snapshot whose quota.free is 0,
                        // the row stays paused even when used is below the limit.
                        allowed = owner.isEmpty()
                                ? used < 100
                                : optimistic || grantSnapshot != null
                                && grantSnapshot.getJSONObject("quota").optLong("free") > 0
                                && used < limit(c, "dailyChapters", 100);
                    }
                    else allowed = false;
                    // Only rows that resumeQuotaPaused actually changed are counted for waking.
                    if (allowed && DownloadQueueState.resumeQuotaPaused(state,
                            key, reason, owner)) changed.add(key);
                } catch (Exception e) { Log.w("HubQuota", "resume_journal_pending"); }
            });
        }
        // Wakes only the queues whose rows were resumed.
        if (!changed.isEmpty()) DownloadQueue.wake(c,
                changed.stream().anyMatch(key -> key.startsWith("queue:")),
                changed.stream().anyMatch(key -> key.startsWith("autoqueue:")),
                "resume");
        return paused(c);
    }
    /**
     * Outcome of prepare: an empty message allows the task, retryAt is an epoch-millisecond retry
     * time or 0, and status is 401, 403, 429 or 0.
     */
    static final class Preparation {
        final String message;
        final long retryAt;
        final int status;
        Preparation(String message, long retryAt) { this(message, retryAt, 0); }
        Preparation(String message, long retryAt, int status) {
            this.message = message; this.retryAt = retryAt; this.status = status;
        }
    }
    /**
     * The arrays act as output parameters filled by the private prepare.
     */
    static Preparation preparation(Context c, JSONObject task) {
        long[] retryAt = {0};
        int[] status = {0};
        String message = prepare(c, task, retryAt, status);
        return new Preparation(message, retryAt[0], status[0]);
    }
    /**
     * Applies only when the owner is still the one that was signed in. A positive retryAt
     * throttles the session base until that time. On 401 or 403, a quota-paused row that the user
     * did not pause is tagged so that reserved() refuses it for this owner.
     */
    static void recordPreparation(Context c, LocalState state, String key,
                                  Preparation result, String owner) {
        if (owner.isEmpty() || !owner.equals(HubCommunityClient.owner(c))) return;
        if (result.retryAt > 0)
            DownloadThrottle.deferUntil(c, new SkazkaAccountStore(c).sessionBase(), result.retryAt);
        if (result.status != 401 && result.status != 403) return;
        synchronized (LocalState.LOCK) { try {
            JSONObject task = state.get(key);
            if (!"paused".equals(task.optString("state")) || DownloadQueue.userPaused(task)) return;
            task.put("quotaAccessDeniedOwner", owner);
            state.put(key, task);
        } catch (JSONException e) { throw new IllegalStateException(e); } }
    }
    /**
     * True only when a stored reservation for this exact chapter is still usable. It must not be
     * released or completed, must belong to the current owner, user, base and device, and must be
     * for today's day and unexpired on a trusted clock. The quota key must be 64 lowercase hex
     * characters, and a row carrying a pause reason or an access-denied mark is refused.
     */
    private static boolean reserved(Context c, JSONObject task) throws Exception {
        String owner = HubCommunityClient.owner(c);
        String quota = task.optString("quotaKey");
        String url = DownloadQueue.canonical(task.optString("url"));
        SkazkaAccountStore account = new SkazkaAccountStore(c);
        if (owner.isEmpty() || !quota.matches("[0-9a-f]{64}") || url.isEmpty()
                || !enabled(c) || !SkazkaAuthClient.trustedBases(c)
                .contains(account.sessionBase())) return false;
        JSONObject saved = DownloadQueue.row(c, url);
        if (saved.has("quotaReason")
                || owner.equals(saved.optString("quotaAccessDeniedOwner"))) return false;
        synchronized (LOCK) {
            HubQuotaJournal q = journal(c);
            JSONObject state = q.metadata();
            JSONObject entry = q.get(quota);
            long now = now(state);
            return clockTrusted(c, state) && entry != null
                && !entry.optString("reserveId").isEmpty()
                && !entry.optBoolean("reserveReleased")
                && !entry.optBoolean("completed")
                && owner.equals(entry.optString("owner"))
                && account.userId().equals(entry.optString("userId"))
                && account.sessionBase().equals(entry.optString("base"))
                && device(c).equals(entry.optString("deviceId"))
                && url.equals(entry.optString("chapter"))
                && day(now).equals(entry.optString("reserveDay"))
                && entry.optLong("reserveExpiresAt") > now;
        }
    }
    // Transport failures may resume on an existing reservation; certificate failures never do.
    private static boolean resumableTransport(IOException e) {
        // An interrupted thread is not retried on a reservation.
        if (Thread.currentThread().isInterrupted()) return false;
        boolean transport = false;
        Throwable candidate = e;
        // Walks the cause chain at most 16 levels, so a cyclic chain cannot loop forever. A
        // certificate or handshake failure at any level wins over a plain transport error.
        // SSLHandshakeException is tested before its parent SSLException for that reason.
        for (int depth = 0; candidate != null && depth < 16; depth++, candidate = candidate.getCause()) {
            if (candidate instanceof CertificateException
                    || candidate instanceof CertPathValidatorException
                    || candidate instanceof SSLHandshakeException
                    || candidate instanceof SSLPeerUnverifiedException)
                return false;
            transport |= candidate instanceof SSLException
                || candidate instanceof SocketException
                || candidate instanceof SocketTimeoutException
                || candidate instanceof EOFException;
        }
        return transport;
    }
    /**
     * Returns only the message, dropping the retry time and status.
     */
    static String prepare(Context c, JSONObject task) { return preparation(c, task).message; }
    /**
     * The retry time is at least 30 seconds from now, or the later time the server gave. Example:
     * a server value 120,000 ms ahead is kept, while 0 gives now plus 30,000.
     */
    private static String retry(Context c, long[] retryAt, long fallback) {
        retryAt[0] = Math.max(System.currentTimeMillis() + 30_000L, fallback);
        return tr(c, "Не удалось проверить разрешение загрузки. Очередь сохранена.",
                "Unable to verify the download permission. The queue is saved.");
    }
    /**
     * Runs the whole admission check. It checks the offline limit and reads and records the server
     * policy. It then claims a journal entry for today and this URL and enforces the daily limit.
     * Finally it reuses, releases or requests a reservation. Any unexpected exception returns the
     * journal message without pausing the task.
     */
    private static String prepare(Context c, JSONObject task, long[] retryAt, int[] status) {
        if (!offlineAvailable(c, task)) return blocked(c, task, "offline",
            System.currentTimeMillis() + 60_000L,
            "Лимит офлайн-произведений. Уже сохранённое доступно для чтения.",
            "Offline work limit reached. Saved files remain readable.");
        try {
            String url = DownloadQueue.canonical(task.optString("url"));
            String owner = HubCommunityClient.owner(c);
            // Tasks without a URL and local imports bypass the quota entirely.
            if (url.isEmpty() || ArchiveImport.isLocal(task)) return allowed(c, task);
            boolean transientSnapshot = false;
            long now;
            String key;
            JSONObject entry;
            if (!owner.isEmpty()) try {
                JSONObject response = HubCommunityClient.read(c, HubCommunityClient.query("state"));
                JSONObject grant = policy(c, response);
                // Checked again after the network call because the account may have switched while
                // it ran.
                if (!owner.equals(HubCommunityClient.owner(c)))
                    return tr(c, "Аккаунт изменился. Повторите загрузку.", "Account changed. Retry the download.");
                if (!grant.optBoolean("enabled"))
                    return tr(c, "Новая политика загрузок ещё не включена.", "The new download policy is not active yet.");
                observe(c, response);
            } catch (SkazkaAuthClient.CloudHttpException e) {
                // 429 sets the retry time from the server and reports the status for
                // recordPreparation.
                if (e.status == 429) { status[0] = 429; return retry(c, retryAt, e.retryAt); }
                // 401 and 403 are recorded and then fall to the else branch below, which returns
                // the access message.
                if (e.status == 401 || e.status == 403) status[0] = e.status;
                if (e.status >= 500 || e.status == 408) transientSnapshot = true;
                else return tr(c, "Проверьте права и подключение аккаунта.",
                        "Check account access and connection.");
            } catch (IOException e) {
                // A transient read continues with the usage deferred. A resumable transport
                // failure may proceed only on a still-valid reservation. Anything else retries in
                // 30 seconds.
                if (SkazkaAuthClient.transientRead(e)) transientSnapshot = true;
                else if (resumableTransport(e) && reserved(c, task)) return allowed(c, task);
                else return retry(c, retryAt, 0);
            }
            synchronized (LOCK) {
                HubQuotaJournal q = journal(c);
                JSONObject state = q.metadata();
                now = now(state);
                // Persisting lastNow keeps the now() fallback from going backwards if the wall
                // clock is moved back.
                state.put("lastNow", now);
                q.metadata(state);
                String day = day(now);
                // A chapter already completed today reuses its entry's key and costs no further
                // quota.
                JSONObject completed = q.completed(day, url);
                if (completed != null) {
                    task.put("quotaKey", completed.optString("key"));
                    persistKey(c, task);
                    return allowed(c, task);
                }
                // The key is a hash of the day string and URL joined by a newline, so repeated
                // attempts at the same chapter on the same UTC day share one entry.
                key = HubQuotaJournal.hash(day + "\n" + url);
                entry = q.get(key);
                // The identifiers are generated only when the entry is created and stored with it,
                // so later attempts and flushes send the same values. A copy of the task lets
                // flush later complete the entry or release its reservation.
                if (entry == null) q.put(key, entry = new JSONObject().put("key", key)
                    .put("chapter", url).put("day", day).put("at", now)
                    .put("owner", owner).put("userId", new SkazkaAccountStore(c).userId())
                    .put("base", new SkazkaAccountStore(c).sessionBase())
                    .put("deviceId", device(c))
                    .put("operationId", UUID.randomUUID().toString())
                    .put("eventId", UUID.randomUUID().toString())
                    .put("reserveOperation", UUID.randomUUID().toString())
                    .put("task", new JSONObject(task.toString())));
                task.put("quotaKey", key);
                persistKey(c, task);
                // Guests are capped at 100 journal entries per day locally, with no server
                // involvement.
                if (owner.isEmpty() && q.count(day) >= 100) return blocked(c, task, "daily",
                    System.currentTimeMillis() + 60_000L,
                    "Суточный лимит новых глав исчерпан. Очередь сохранена.",
                    "Daily chapter limit reached. The queue is saved.");
                if (owner.isEmpty()) return allowed(c, task);
                // An entry created while signed out is claimed by the first owner that prepares
                // it.
                if (entry.optString("owner").isEmpty()) q.put(key, entry
                    .put("owner", owner).put("userId", new SkazkaAccountStore(c).userId())
                    .put("base", new SkazkaAccountStore(c).sessionBase()));
                // An entry already owned by another account is never used for this owner.
                if (!owner.equals(entry.optString("owner")))
                    return tr(c, "Загрузка ожидает первоначальный аккаунт.",
                        "This download awaits its original account.");
                adoptGuests(c, owner, day);
            }
            // Runs outside LOCK because flushing makes network calls.
            flushSoon(c);
            if (!owner.equals(HubCommunityClient.owner(c)))
                return tr(c, "Аккаунт изменился. Повторите загрузку.",
                    "Account changed. Retry the download.");
            // Server temporarily unreachable: allow the download and report the usage later.
            if (transientSnapshot) {
                synchronized (LOCK) {
                    entry.put("deferred", true);
                    journal(c).put(key, entry);
                }
                return allowed(c, task);
            }
            synchronized (LOCK) {
                // Signed-in users are blocked when today's journal count reaches the granted daily
                // limit, unless they are exempt.
                if (journal(c).count(day(now)) >= limit(c, "dailyChapters", 100)
                        && !SkazkaAccountAccess.userRestrictionsExempt(c))
                    return blocked(c, task, "daily", System.currentTimeMillis() + 60_000L,
                        "Суточный лимит новых глав исчерпан. Очередь сохранена.",
                        "Daily chapter limit reached. The queue is saved.");
            }
            SkazkaAccountStore account = new SkazkaAccountStore(c);
            // The account token is sent only to a session base listed as trusted.
            if (!SkazkaAuthClient.trustedBases(c).contains(account.sessionBase()))
                return tr(c, "Проверьте подключение аккаунта.", "Check the account connection.");
            // A live, unreleased reservation is reused without another server request.
            if (entry.has("reserveId") && entry.optLong("reserveExpiresAt") > now
                    && !entry.optBoolean("reserveReleased")) return allowed(c, task);
            try {
                // An expired reservation is released before a new one is requested. The release
                // operation id is stored before the request, so a retry after a failure sends the
                // same id. A fresh reserveOperation then makes the next reserve a distinct
                // operation.
                if (entry.has("reserveId") && !entry.optBoolean("reserveReleased")) {
                    JSONObject request = new JSONObject().put("domain", "release_reserve")
                        .put("operationId", entry.optString("releaseOperation", UUID.randomUUID().toString()))
                        .put("reserveId", entry.getString("reserveId"))
                        .put("deviceId", entry.getString("deviceId"));
                    entry.put("releaseOperation", request.getString("operationId"));
                    synchronized (LOCK) { journal(c).put(key, entry); }
                    SkazkaAuthClient.cloudRequest(
                        account.sessionBase() + "/api/hub/community", request, account.token());
                    entry.put("reserveReleased", true)
                        .put("reserveOperation", UUID.randomUUID().toString());
                    synchronized (LOCK) { journal(c).put(key, entry); }
                }
                // The attempt is persisted before the request, so the journal shows that a
                // reservation may exist even if the response is lost.
                entry.put("reserveAttempted", true);
                synchronized (LOCK) { journal(c).put(key, entry); }
                JSONObject reserve = new JSONObject().put("domain", "reserve")
                    .put("operationId", entry.getString("reserveOperation"))
                    .put("deviceId", device(c)).put("count", 1);
                JSONObject data = SkazkaAuthClient.cloudRequest(
                    account.sessionBase() + "/api/hub/community", reserve, account.token());
                // The returned grant must verify and be bound to this user and device with a
                // capacity of exactly one.
                JSONObject grant = RuntimePackTrust.verifyGrant(
                    data.getJSONObject("grant"), "skazka-hub-quota-v1");
                long grantNow = now(state(c));
                if (grant.optInt("schema") != 1 || !"skazka-hub-quota".equals(
                        grant.optString("purpose")) || !account.userId().equals(
                        grant.optString("userId")) || !device(c).equals(grant.optString("deviceId"))
                        || grant.optInt("capacity") != 1)
                    throw new IOException("invalid_quota_binding");
                // The reservation is stored before the expiry check, so the journal always holds
                // what the server granted and flush can later release it.
                entry.put("reserveId", grant.getString("id")).put("reserveDay", grant.getString("day"))
                    .put("reserveExpiresAt", grant.getLong("expiresAt"))
                    .put("reserveReleased", false).put("deferred", false);
                synchronized (LOCK) { journal(c).put(key, entry); }
                // A grant already expired, or issued for a different day than the local clock
                // shows, pauses the task with the permit reason.
                if (grant.getLong("expiresAt") <= grantNow
                        || !day(grantNow).equals(grant.getString("day")))
                    return blocked(c, task, "permit", System.currentTimeMillis() + 60_000L,
                        "Разрешение истекло. Очередь сохранена; повторите загрузку.",
                        "Permit expired. The queue is saved; retry the download.");
                return allowed(c, task);
            } catch (SkazkaAuthClient.CloudHttpException e) {
                if (e.status == 429) { status[0] = 429; return retry(c, retryAt, e.retryAt); }
                if (e.status == 401 || e.status == 403) status[0] = e.status;
                // 409 is treated as the daily limit being used up on the server.
                if (e.status == 409) return blocked(c, task, "daily",
                    System.currentTimeMillis() + 60_000L,
                    "Суточный лимит новых глав исчерпан. Очередь сохранена.",
                    "Daily chapter limit reached. The queue is saved.");
                // Server errors and timeouts allow the download and mark the usage for deferred
                // reporting.
                if (e.status >= 500 || e.status == 408) {
                    synchronized (LOCK) {
                        entry.put("deferred", true);
                        journal(c).put(key, entry);
                    }
                    return allowed(c, task);
                }
                // The remaining statuses, including the 401 and 403 recorded above, return the
                // access message without pausing.
                return tr(c, e.status == 409 ? "Суточный лимит новых глав исчерпан. Очередь сохранена."
                        : "Проверьте права и подключение аккаунта.",
                        e.status == 409 ? "Daily chapter limit reached. The queue is saved."
                        : "Check account access and connection.");
            } catch (IOException e) {
                // A transient read failure also allows the download with deferred reporting; any
                // other I/O failure retries in 30 seconds.
                if (SkazkaAuthClient.transientRead(e)) {
                    synchronized (LOCK) {
                        entry.put("deferred", true);
                        journal(c).put(key, entry);
                    }
                    return allowed(c, task);
                }
                return retry(c, retryAt, 0);
            }
        } catch (Exception e) {
            return tr(c, "Не удалось сохранить журнал квоты. Очередь сохранена.",
                "Unable to save the quota journal. The queue is saved.");
        }
    }
    /**
     * Marks a journal entry completed at most once. The completion time comes from the task's
     * quotaCompletedAt if set, otherwise from now(). It is written back to the rows, so a repeated
     * call uses the same time.
     */
    static void completed(Context c, JSONObject task) {
        String quota = task.optString("quotaKey");
        if (quota.isEmpty()) return;
        try {
            synchronized (LOCK) {
                HubQuotaJournal q = journal(c);
                JSONObject entry = q.get(quota);
                if (entry == null || entry.optBoolean("completed")) return;
                long at = task.optLong("quotaCompletedAt", now(q.metadata()));
                task.put("quotaCompletedAt", at);
                persistKey(c, task);
                // Completion on a different day from the reservation (or entry) day is reported as
                // deferred.
                if (!day(at).equals(entry.optString("reserveDay", entry.optString("day"))))
                    entry.put("deferred", true);
                // Guest entries are acknowledged at once because there is no account to report to;
                // adoptGuests resets this for today's entries after sign-in.
                if (entry.optString("owner").isEmpty()) entry.put("acknowledged", true);
                q.put(quota, entry);
                q.complete(quota, day(at), at);
            }
            flushSoon(c);
        } catch (Exception e) { Log.w("HubQuota", "completion_journal_pending"); }
    }
    /**
     * Snapshots the task when the runnable is built, so later changes to the task object do not
     * alter its quota key. The key is held in ACTIVE while the work runs. Afterwards, even if the
     * work throws, a saved chapter is marked completed and a flush is queued.
     */
    static Runnable worker(Context c, JSONObject task, Runnable work) {
        JSONObject snapshot;
        try { snapshot = new JSONObject(task.toString()); }
        catch (Exception e) { throw new IllegalArgumentException(e); }
        return () -> {
            String quota = snapshot.optString("quotaKey");
            synchronized (LOCK) { if (!quota.isEmpty()) ACTIVE.add(quota); }
            try { work.run(); }
            finally {
                if (DownloadQueue.saved(c, snapshot)) completed(c, snapshot);
                synchronized (LOCK) { ACTIVE.remove(quota); }
                flushSoon(c);
            }
        };
    }
    /**
     * True when a completed, unacknowledged entry of the current owner exists; the scan stops at
     * the first one. Any failure returns true, so callers keep retrying.
     */
    static boolean pending(Context c) {
        if (HubCommunityClient.owner(c).isEmpty()) return false;
        try { synchronized (LOCK) {
            boolean[] result = {false};
            String owner = HubCommunityClient.owner(c);
            journal(c).scan((key, entry) -> {
                if (owner.equals(entry.optString("owner")) && entry.optBoolean("completed")
                        && !entry.optBoolean("acknowledged")) { result[0] = true; return false; }
                return true;
            });
            return result[0];
        } } catch (Exception e) { return true; }
    }
    /**
     * Reports completed usage for the current owner and returns whether anything remains
     * unreported. A guest or offline device makes no network calls. Each pass takes up to 16
     * completed entries followed by up to 16 incomplete claims carrying a task copy, and any
     * exception returns true.
     */
    static boolean flush(Context c) {
        String owner = HubCommunityClient.owner(c);
        if (owner.isEmpty() || !SyncStatus.online(c)) return pending(c);
        try {
            List<Map.Entry<String, JSONObject>> entries = new ArrayList<>();
            List<Map.Entry<String, JSONObject>> claims = new ArrayList<>();
            synchronized (LOCK) { journal(c).scan((key, entry) -> {
                if (owner.equals(entry.optString("owner")) && !entry.optBoolean("acknowledged")) {
                    if (entry.optBoolean("completed") && entries.size() < 16)
                        entries.add(new AbstractMap.SimpleEntry<>(key, entry));
                    else if (!entry.optBoolean("completed") && claims.size() < 16
                            && entry.has("task")) claims.add(
                                new AbstractMap.SimpleEntry<>(key, entry));
                }
                return true; }); }
            entries.addAll(claims);
            int completed = 0;
            for (Map.Entry<String, JSONObject> pair : entries) {
                String key = pair.getKey();
                JSONObject entry = pair.getValue();
                JSONObject task = entry.optJSONObject("task");
                // A claim whose chapter was saved is completed here; an unsaved claim may only
                // have its reservation released.
                if (!entry.optBoolean("completed") && task != null) {
                    task.put("quotaKey", key);
                    if (!DownloadQueue.saved(c, task)) {
                        boolean active; synchronized (LOCK) { active = ACTIVE.contains(key); }
                        // A running download keeps its reservation, and claims without a live
                        // reservation need no release.
                        if (active || !entry.has("reserveId") || entry.optBoolean("reserveReleased"))
                            continue;
                        String state = DownloadQueue.row(c, task.optString("url")).optString("state");
                        // Rows still queued or downloading keep their reservation; only missing,
                        // paused, cancelled, failed or skipped rows release it.
                        if (!state.isEmpty() && !Arrays.asList("paused", "cancelled", "error",
                            "skipped").contains(state)) continue;
                        SkazkaAccountStore account = new SkazkaAccountStore(c);
                        JSONObject request = new JSONObject().put("domain", "release_reserve")
                            .put("operationId", entry.optString("releaseOperation", UUID.randomUUID().toString()))
                            .put("reserveId", entry.getString("reserveId"))
                            .put("deviceId", entry.getString("deviceId"));
                        entry.put("releaseOperation", request.getString("operationId"));
                        synchronized (LOCK) { journal(c).put(key, entry); }
                        SkazkaAuthClient.cloudRequest(account.sessionBase()
                                + "/api/hub/community", request, account.token());
                        entry.put("reserveReleased", true)
                            .put("reserveOperation", UUID.randomUUID().toString());
                        synchronized (LOCK) { journal(c).put(key, entry); }
                        continue;
                    }
                    // Reloaded so the completed and deferred flags set by completed() are used
                    // below.
                    completed(c, task); synchronized(LOCK) {entry = journal(c).get(key);}
                }
                if (!entry.optBoolean("completed") || entry.optBoolean("acknowledged"))
                    continue;
                // Stops if the account switched, so one account's usage is never sent with
                // another's token.
                if (!owner.equals(HubCommunityClient.owner(c))) return false;
                SkazkaAccountStore account = new SkazkaAccountStore(c);
                JSONObject request = new JSONObject().put("domain", "usage");
                for (String field : new String[]{"operationId", "eventId", "chapter", "day",
                    "deviceId"}) request.put(field, entry.get(field));
                // An entry with no stored deferred flag is reported as deferred.
                request.put("deferred", entry.optBoolean("deferred", true));
                if (entry.has("reserveId") && !entry.optBoolean("reserveReleased"))
                    request.put("reserveId", entry.getString("reserveId"));
                // completedAt falls back to the entry's creation time.
                request.put("completedAt", entry.optLong("completedAt", entry.optLong("at")));
                JSONObject response = SkazkaAuthClient.cloudRequest(
                        account.sessionBase() + "/api/hub/community", request, account.token());
                // The response must echo the operationId; otherwise the entry stays unacknowledged
                // and is sent again on a later flush.
                if (!owner.equals(HubCommunityClient.owner(c))
                        || !entry.getString("operationId").equals(response.optString("operationId")))
                    return owner.equals(HubCommunityClient.owner(c));
                synchronized (LOCK) { entry.put("acknowledged", true);
                    journal(c).put(key, entry); }
                // At most 16 usage reports are acknowledged per call.
                if (++completed >= 16) break;
            }
            return pending(c);
        } catch (Exception e) { return true; }
    }

    /**
     * Only static members; instances are never created.
     */
    private HubDownloadQuota() {}
}
