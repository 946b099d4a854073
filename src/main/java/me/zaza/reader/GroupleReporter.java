/*
 * Collects app telemetry events into a bounded JSON queue kept in shared preferences and uploads
 * them in batches from one background thread. Public entry points such as start, crash, session,
 * feature-use and failure reporting build events with event() and append them through enqueue(),
 * which prunes expired entries, drops types the backend policy disabled and keeps only the newest
 * 96. Essential events start a flush at once, while extended events, which need the user's
 * extended-diagnostics setting, share one delayed flush. A flush refreshes the remote policy at
 * most every six hours, posts one batch and removes only the accepted event ids, so unsent events
 * stay queued. LOCK guards every read-modify-write of the queue.
 */
package me.zaza.reader;

import android.app.ActivityManager;
import android.app.ApplicationExitInfo;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Build;
import android.os.SystemClock;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONArray;
import org.json.JSONObject;

/** Privacy-tiered observability with backend policy and local bounded retries. */
final class GroupleReporter {
    static final String ENDPOINT = "https://reports.example/api/observability";
    static final String POLICY = "https://reports.example/api/observability-policy";
    static final String APP_ID = "skazka-hub";
    static final String EDITION = "standard";
    static final String QUEUE = "groupleObservabilityQueueV1";
    static final String DISABLED_EVENTS = "groupleObservabilityDisabledEvents";
    static final String REMOTE_ENABLED = "groupleObservabilityEnabled";
    static final String REMOTE_EXTENDED = "groupleObservabilityExtended";
    static final String EXTENDED = "groupleExtendedDiagnostics";
    static final String LAST_EXIT = "groupleObservabilityLastExit";
    static final String POLICY_AT = "groupleObservabilityPolicyAt";
    static final String REMOTE_MAX_BATCH = "groupleObservabilityMaxBatch";
    static final String LEGACY_STATS = "groupleUsageStats";
    /**
     * Upper bound on stored events; MAX_BATCH is also the ceiling for any batch size the backend
     * asks for.
     */
    static final int MAX_QUEUE = 96;
    static final int MAX_BATCH = 32;
    /**
     * Seven days in milliseconds (604,800,000), compared against each event's createdAtMs;
     * POLICY_TTL is six hours (21,600,000).
     */
    static final long TTL = 7L * 24 * 60 * 60 * 1000;
    static final long POLICY_TTL = 6L * 60 * 60 * 1000;
    static final Object LOCK = new Object();
    /**
     * A single thread, so policy refreshes, uploads, delayed flushes and manual tests never run at
     * the same time.
     */
    static final ScheduledExecutorService IO = Executors.newSingleThreadScheduledExecutor();
    /**
     * Set while a flush task is queued or running; flush requests made meanwhile are dropped, not
     * deferred.
     */
    static final AtomicBoolean FLUSHING = new AtomicBoolean();
    static final AtomicBoolean EXTENDED_FLUSH_SCHEDULED = new AtomicBoolean();
    /**
     * Counts consented feature.use events since the session began; reset by foreground() and
     * background().
     */
    static final AtomicInteger SESSION_ACTIONS = new AtomicInteger();
    static final Object SESSION_LOCK = new Object();
    static volatile boolean installed;
    /**
     * Session start in elapsedRealtime milliseconds, with 0 meaning no open session; read and
     * written only under SESSION_LOCK.
     */
    static long foregroundAt;

    private GroupleReporter() {}

    /**
     * Double-checked on the volatile flag so repeated calls install one handler. The handler
     * writes the crash event with a synchronous commit and then always hands the throwable on to
     * the earlier handler, even if building the event threw.
     */
    static void install(Context context) {
        if (installed) return;
        synchronized (GroupleReporter.class) {
            if (installed) return;
            Context app = context.getApplicationContext();
            Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
            Thread.setDefaultUncaughtExceptionHandler((thread, throwable) -> {
                try {
                    JSONObject data = new JSONObject();
                    data.put("operation", "uncaught");
                    data.put("errorClass", clip(throwable.getClass().getName(), 160));
                    data.put("stackFingerprint", fingerprint(appStack(throwable)));
                    enqueue(app, event("app.crash", "essential", "critical", data), true);
                } catch (Exception ignored) {}
                if (previous != null) previous.uncaughtException(thread, throwable);
            });
            installed = true;
        }
    }

    /**
     * The crash handler is installed before anything else, and consent is migrated before events
     * are queued. The final flush is skipped if the flush started by the app.start event is still
     * pending.
     */
    static void onAppStart(Context context) {
        install(context);
        migrateConsent(context);
        JSONObject data = new JSONObject();
        put(data, "launchReason", "application");
        enqueue(context, event("app.start", "essential", "info", data), false);
        recordPreviousExit(context);
        flush(context);
    }

    /**
     * Copies the legacy usage-stats opt-in into the extended setting only when no extended choice
     * exists yet, so an explicit choice is never overwritten.
     */
    static void migrateConsent(Context context) {
        SharedPreferences preferences = AppSettings.prefs(context);
        if (preferences.contains(EXTENDED) || !preferences.getBoolean(LEGACY_STATS, false)) return;
        preferences.edit().putBoolean(EXTENDED, true).apply();
    }

    /**
     * Buckets the current configuration by width and orientation. Examples: 900dp landscape gives
     * tablet_landscape_expanded, 900dp portrait gives tablet_portrait, 700dp landscape gives
     * tablet_landscape, 400dp portrait gives phone_portrait.
     */
    static String layout(Context context) {
        Configuration configuration = context.getResources().getConfiguration();
        boolean landscape = configuration.orientation == Configuration.ORIENTATION_LANDSCAPE;
        if (configuration.screenWidthDp >= 840 && landscape) return "tablet_landscape_expanded";
        if (configuration.screenWidthDp >= 600) return landscape ? "tablet_landscape" : "tablet_portrait";
        return landscape ? "phone_landscape" : "phone_portrait";
    }

    static void foreground(Context context) {
        synchronized (SESSION_LOCK) {
            // Repeated calls while a session is open keep the first start time.
            if (foregroundAt != 0L) return;
            foregroundAt = SystemClock.elapsedRealtime();
            SESSION_ACTIONS.set(0);
        }
    }

    static void background(Context context) {
        long startedAt;
        int actions;
        // Reading and clearing under the lock means concurrent calls produce at most one summary.
        synchronized (SESSION_LOCK) {
            startedAt = foregroundAt;
            if (startedAt == 0L) return;
            foregroundAt = 0L;
            actions = SESSION_ACTIONS.getAndSet(0);
        }
        // Session state is already reset here, so without extended consent the summary is simply
        // discarded.
        if (!extended(context)) return;
        JSONObject data = new JSONObject();
        put(data, "source", layout(context));
        put(data, "count", Math.max(0, actions));
        // Duration is clamped to 0..24h; for example 90,000,000 ms becomes 86,400,000.
        put(data, "durationMs", Math.min(24L * 60 * 60 * 1000,
                Math.max(0L, SystemClock.elapsedRealtime() - startedAt)));
        enqueue(context, event("session.summary", "extended", "info", data), false);
        flush(context);
    }

    /**
     * Count is clamped to 1..100,000 (0 becomes 1, 250,000 becomes 100,000). A negative durationMs
     * means no duration, and the field is left out.
     */
    static void feature(Context context, String type, String source, String result, long durationMs, int count) {
        JSONObject data = new JSONObject();
        put(data, "source", clip(source, 80));
        put(data, "result", clip(result, 80));
        put(data, "count", Math.max(1, Math.min(100_000, count)));
        if (durationMs >= 0L) put(data, "durationMs", Math.min(durationMs, 24L * 60 * 60 * 1000));
        usage(context, type, data);
    }

    /**
     * Rebuilds the payload from a fixed set of fields: feature, count, source, result and
     * durationMs. Any other keys in data are dropped, and empty source or result strings are
     * omitted.
     */
    static void usage(Context context, String feature, JSONObject data) {
        if (!extended(context)) return;
        JSONObject fields = new JSONObject();
        put(fields, "feature", clip(feature, 80));
        put(fields, "count", data != null ? Math.max(1, Math.min(100_000, data.optInt("count", 1))) : 1);
        if (data != null) {
            String source = clip(data.optString("source", ""), 80);
            if (!source.isEmpty()) put(fields, "source", source);
            String result = clip(data.optString("result", ""), 80);
            if (!result.isEmpty()) put(fields, "result", result);
            long duration = data.optLong("durationMs", -1L);
            if (duration >= 0L) put(fields, "durationMs", Math.min(duration, 24L * 60 * 60 * 1000));
        }
        // Counted only after the consent check, so session summaries reflect consented uses only.
        SESSION_ACTIONS.incrementAndGet();
        enqueue(context, event("feature.use", "extended", "info", fields), false);
    }

    static void error(Context context, String operation, Throwable throwable, String result) {
        JSONObject data = new JSONObject();
        // The operation field prefers result when it is non-null, while source always carries the
        // operation argument. The throwable contributes only its class name and a fingerprint of
        // app frames, never its message.
        put(data, "operation", clip(result == null ? operation : result, 80));
        put(data, "source", clip(operation, 80));
        put(data, "result", "failed");
        if (throwable != null) {
            put(data, "errorClass", clip(throwable.getClass().getName(), 160));
            put(data, "stackFingerprint", fingerprint(appStack(throwable)));
        }
        enqueue(context, event("operation.failure", "essential", "error", data), false);
    }

    /** Reports error and critical events as failures without their details; everything else counts as usage. */
    static void sourceEvent(Context context, String type, String name, String severity, JSONObject details) {
        // Only name and type survive, clipped to 80 characters; details are discarded entirely for
        // failures.
        if ("error".equals(severity) || "critical".equals(severity)) {
            JSONObject safe = new JSONObject();
            put(safe, "operation", clip(name, 80));
            put(safe, "source", clip(type, 80));
            put(safe, "result", "failed");
            enqueue(context, event("operation.failure", "essential", "error", safe), false);
            return;
        }
        // Non-failure events go through usage(), so they are subject to its consent check and
        // field whitelist.
        usage(context, name, details);
    }

    static void webViewRenderer(Context context, boolean crashed) {
        JSONObject data = new JSONObject();
        put(data, "operation", "webview_renderer");
        put(data, "source", "webview");
        put(data, "result", crashed ? "crashed" : "killed");
        put(data, "errorCode", crashed ? "renderer_crash" : "renderer_killed");
        // A crashed renderer is reported with error severity and a killed one with warning.
        enqueue(context, event("operation.failure", "essential", crashed ? "error" : "warning", data), false);
    }

    static void preference(Context context, String key, boolean enabled) {
        // Only the extended-diagnostics key is handled. Turning it off purges queued extended
        // events, and turning it on flushes them.
        if (!EXTENDED.equals(key)) return;
        AppSettings.prefs(context).edit().putBoolean(EXTENDED, enabled).apply();
        if (!enabled) removeExtended(context);
        else flush(context);
    }

    /**
     * Bypasses the queue, the policy, the disabled-type list and FLUSHING by posting a single
     * event directly on the IO thread. Any exception counts as failure, and the outcome is shown
     * as a toast on the UI thread.
     */
    static void manualTest(MainActivity activity) {
        JSONObject data = new JSONObject();
        put(data, "result", "manual_test");
        JSONObject event = event("diagnostic.test", "essential", "info", data);
        IO.execute(() -> {
            boolean ok = false;
            try { ok = postBatch(activity, new JSONArray().put(stripLocal(event))); } catch (Exception ignored) {}
            final boolean survived = ok;
            activity.runOnUiThread(() -> activity.toast(survived
                    ? "Диагностика отправлена"
                    : "Основной канал диагностики временно недоступен"));
        });
    }

    static boolean extended(Context context) {
        // Extended diagnostics are off until something stores true.
        return AppSettings.prefs(context).getBoolean(EXTENDED, false);
    }

    static JSONObject event(String type, String tier, String severity, JSONObject data) {
        JSONObject event = new JSONObject();
        // The random id is how upload() matches accepted events back to queue entries.
        put(event, "eventId", "OBS-" + UUID.randomUUID());
        put(event, "type", type);
        put(event, "tier", tier);
        put(event, "severity", severity);
        // The ISO-8601 timestamp is sent, while createdAtMs is used locally for TTL pruning and
        // removed by stripLocal() before upload.
        put(event, "timestamp", new Date().toInstant().toString());
        put(event, "createdAtMs", System.currentTimeMillis());
        try { event.put("data", data == null ? new JSONObject() : data); } catch (Exception ignored) {}
        return event;
    }

    /**
     * Reports at most one abnormal exit per start: the newest ANR, crash or native crash among the
     * last five exits that is newer than the stored LAST_EXIT.
     */
    static void recordPreviousExit(Context context) {
        try {
            ActivityManager manager = context.getSystemService(ActivityManager.class);
            if (manager == null) return;
            SharedPreferences preferences = AppSettings.prefs(context);
            long lastReported = preferences.getLong(LAST_EXIT, 0L);
            List<ApplicationExitInfo> exits = manager.getHistoricalProcessExitReasons(context.getPackageName(), 0, 5);
            ApplicationExitInfo candidate = null;
            for (ApplicationExitInfo exit : exits) {
                int reason = exit.getReason();
                if (exit.getTimestamp() <= lastReported
                        || (reason != ApplicationExitInfo.REASON_ANR
                        && reason != ApplicationExitInfo.REASON_CRASH
                        && reason != ApplicationExitInfo.REASON_CRASH_NATIVE)) continue;
                // Example: LAST_EXIT=50, a crash at 100 and an ANR at 200 give an ANR report, and
                // LAST_EXIT becomes 200. The crash at 100 is then never reported.
                if (candidate == null || exit.getTimestamp() > candidate.getTimestamp()) candidate = exit;
            }
            if (candidate == null) return;
            JSONObject data = new JSONObject();
            if (candidate.getReason() == ApplicationExitInfo.REASON_ANR) {
                put(data, "operation", "previous_process");
                put(data, "exitReason", "anr");
                enqueue(context, event("app.anr", "essential", "error", data), false);
            } else {
                // Native and Java crashes are told apart by the numeric reason. The fingerprint
                // hashes reason, status and importance, so identical exits group together.
                put(data, "errorClass", "android_exit_reason_" + candidate.getReason());
                put(data, "operation", "previous_process");
                put(data, "stackFingerprint", fingerprint(candidate.getReason() + ":"
                        + candidate.getStatus() + ":" + candidate.getImportance()));
                enqueue(context, event("app.crash", "essential", "error", data), false);
            }
            // Stored only after the event is queued; if anything above throws, the same exit is
            // checked again on the next start.
            preferences.edit().putLong(LAST_EXIT, candidate.getTimestamp()).apply();
        } catch (Exception ignored) {}
    }

    /**
     * Callers may pass any context; the queue always goes through AppSettings.prefs.
     */
    static void enqueue(Context context, JSONObject event, boolean synchronous) {
        if (event == null) return;
        synchronized (LOCK) {
            SharedPreferences preferences = AppSettings.prefs(context);
            // Pruning runs first and may write the queue even when this event is then dropped as a
            // disabled type.
            JSONArray events = pruned(preferences);
            if (disabled(preferences).contains(event.optString("type"))) return;
            events.put(event);
            while (events.length() > MAX_QUEUE) events = dropFirst(events);
            SharedPreferences.Editor editor = preferences.edit().putString(QUEUE, events.toString());
            // Synchronous mode blocks until the write completes and skips flushing; the crash
            // handler uses it because the process is about to end.
            if (synchronous) editor.commit(); else editor.apply();
        }
        if (synchronous) return;
        if ("extended".equals(event.optString("tier"))) scheduleExtendedFlush(context);
        else flush(context);
    }

    static void scheduleExtendedFlush(Context context) {
        Context app = context.getApplicationContext();
        // Only one delayed flush is pending at a time; extended events arriving within the eight
        // seconds share it.
        if (!EXTENDED_FLUSH_SCHEDULED.compareAndSet(false, true)) return;
        IO.schedule(() -> {
            // Cleared before flushing so that events queued during the flush schedule a new one.
            EXTENDED_FLUSH_SCHEDULED.set(false);
            flush(app);
        }, 8, TimeUnit.SECONDS);
    }

    /**
     * Callers hold LOCK. Entries without createdAtMs count as 0 and expire, and non-object entries
     * are dropped. The queue is rewritten only when something was removed.
     */
    static JSONArray pruned(SharedPreferences preferences) {
        JSONArray input = read(preferences);
        JSONArray output = new JSONArray();
        long cutoff = System.currentTimeMillis() - TTL;
        for (int i = 0; i < input.length(); i++) {
            JSONObject item = input.optJSONObject(i);
            if (item != null && item.optLong("createdAtMs", 0L) >= cutoff) output.put(item);
        }
        if (output.length() != input.length()) {
            preferences.edit().putString(QUEUE, output.toString()).apply();
        }
        return output;
    }

    static JSONArray read(SharedPreferences preferences) {
        // Missing or unparsable data reads as an empty queue, and the next write replaces it.
        try { return new JSONArray(preferences.getString(QUEUE, "[]")); }
        catch (Exception ignored) { return new JSONArray(); }
    }

    /**
     * Removes index 0 and also drops any non-object entries after it.
     */
    static JSONArray dropFirst(JSONArray input) {
        JSONArray output = new JSONArray();
        for (int i = 1; i < input.length(); i++) if (input.optJSONObject(i) != null) output.put(input.optJSONObject(i));
        return output;
    }

    static void removeExtended(Context context) {
        synchronized (LOCK) {
            SharedPreferences preferences = AppSettings.prefs(context);
            JSONArray input = read(preferences);
            JSONArray output = new JSONArray();
            for (int i = 0; i < input.length(); i++) {
                JSONObject event = input.optJSONObject(i);
                // Entries with no tier are kept; only entries explicitly marked extended are
                // removed.
                if (event != null && !"extended".equals(event.optString("tier"))) output.put(event);
            }
            preferences.edit().putString(QUEUE, output.toString()).apply();
        }
    }

    /**
     * Unparsable policy data yields an empty set, which means no type is disabled.
     */
    static Set<String> disabled(SharedPreferences preferences) {
        Set<String> out = new HashSet<>();
        try {
            JSONArray input = new JSONArray(preferences.getString(DISABLED_EVENTS, "[]"));
            for (int i = 0; i < input.length(); i++) {
                String type = input.optString(i);
                if (!type.isEmpty()) out.add(type);
            }
        } catch (Exception ignored) {}
        return out;
    }

    /**
     * If a flush is already pending, the request returns at once and its events wait for the next
     * trigger.
     */
    static void flush(Context context) {
        Context app = context.getApplicationContext();
        if (!FLUSHING.compareAndSet(false, true)) return;
        IO.execute(() -> {
            // Both steps share one try, so a failed policy fetch (for example, no network) also
            // skips the upload.
            try { refreshPolicy(app); upload(app); }
            catch (Exception ignored) {}
            finally { FLUSHING.set(false); }
        });
    }

    static void refreshPolicy(Context context) throws Exception {
        SharedPreferences preferences = AppSettings.prefs(context);
        long now = System.currentTimeMillis();
        // POLICY_AT is written only on success, so failed fetches are retried on every flush.
        if (now - preferences.getLong(POLICY_AT, 0L) < POLICY_TTL) return;
        HttpURLConnection connection = open(POLICY, "GET");
        try {
            int code = connection.getResponseCode();
            if (code < 200 || code >= 300) throw new IOException("HTTP " + code);
            JSONObject value = new JSONObject(readLimited(connection.getInputStream(), 64 * 1024))
                    .getJSONObject("policy");
            boolean enabled = value.optBoolean("enabled", true);
            JSONArray apps = value.optJSONArray("disabledApps");
            if (apps != null) {
                for (int i = 0; i < apps.length(); i++) {
                    // Listing this app's id in disabledApps overrides enabled=true.
                    if (APP_ID.equals(apps.optString(i))) enabled = false;
                }
            }
            boolean extendedAllowed = value.optBoolean("extendedAllowed", true);
            // The batch size is clamped to 1..32; for example 100 becomes 32 and 0 becomes 1.
            int remoteBatch = Math.max(1, Math.min(MAX_BATCH, value.optInt("maxBatchEvents", MAX_BATCH)));
            JSONArray disabled = value.optJSONArray("disabledEvents");
            preferences.edit()
                    .putBoolean(REMOTE_ENABLED, enabled)
                    .putBoolean(REMOTE_EXTENDED, extendedAllowed)
                    .putString(DISABLED_EVENTS, disabled == null ? "[]" : disabled.toString())
                    .putInt(REMOTE_MAX_BATCH, remoteBatch)
                    .putLong(POLICY_AT, now)
                    .apply();
            // When the backend disallows extended data, queued extended events are purged right
            // away.
            if (!extendedAllowed) removeExtended(context);
        } finally {
            connection.disconnect();
        }
    }

    static void upload(Context context) throws Exception {
        SharedPreferences preferences = AppSettings.prefs(context);
        // Uploading is allowed until a fetched policy says otherwise.
        if (!preferences.getBoolean(REMOTE_ENABLED, true)) return;
        JSONArray batch = new JSONArray();
        JSONArray ids = new JSONArray();
        boolean extended = extended(context) && preferences.getBoolean(REMOTE_EXTENDED, true);
        // Only the selection runs under the lock, so enqueue() is not blocked during the HTTP
        // call.
        synchronized (LOCK) {
            JSONArray events = pruned(preferences);
            Set<String> disabled = disabled(preferences);
            int remoteMax = Math.max(1, Math.min(MAX_BATCH,
                    preferences.getInt(REMOTE_MAX_BATCH, MAX_BATCH)));
            for (int i = 0; i < events.length() && batch.length() < remoteMax; i++) {
                JSONObject event = events.optJSONObject(i);
                if (event == null || disabled.contains(event.optString("type"))
                        || "extended".equals(event.optString("tier")) && !extended) continue;
                batch.put(stripLocal(event));
                ids.put(event.optString("eventId"));
            }
        }
        if (batch.length() == 0) return;
        // A rejection throws into flush()'s catch and leaves the queue untouched for a retry.
        if (!postBatch(context, batch)) throw new IOException("not_accepted");
        Set<String> accepted = new HashSet<>();
        for (int i = 0; i < ids.length(); i++) accepted.add(ids.optString(i));
        synchronized (LOCK) {
            // The queue is re-read because events may have been added during the post; removal
            // goes by id, not by position. Example: with 40 essential events and a batch size of
            // 32, the first 32 are removed and 8 wait for the next flush.
            JSONArray current = read(preferences);
            JSONArray remaining = new JSONArray();
            for (int i = 0; i < current.length(); i++) {
                JSONObject event = current.optJSONObject(i);
                if (event != null && !accepted.contains(event.optString("eventId"))) remaining.put(event);
            }
            preferences.edit().putString(QUEUE, remaining.toString()).apply();
        }
    }

    static boolean postBatch(Context context, JSONArray batch) throws Exception {
        JSONObject request = new JSONObject();
        request.put("schema", 1)
                .put("appId", APP_ID)
                .put("edition", EDITION)
                .put("appVersion", InstalledVersion.name(context))
                .put("versionCode", versionCode(context))
                .put("androidApi", Build.VERSION.SDK_INT)
                .put("platform", "android")
                .put("extendedConsent", extended(context))
                .put("events", batch);
        HttpURLConnection connection = open(ENDPOINT, "POST");
        connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
        connection.setRequestProperty("X-Grouple-Client", APP_ID);
        byte[] body = request.toString().getBytes(StandardCharsets.UTF_8);
        connection.setFixedLengthStreamingMode(body.length);
        try {
            try (OutputStream output = connection.getOutputStream()) { output.write(body); }
            int code = connection.getResponseCode();
            // On a non-2xx response the error stream is read and the result is false.
            String response = readLimited(code >= 200 && code < 300
                    ? connection.getInputStream() : connection.getErrorStream(), 16 * 1024);
            // Success needs a 2xx status and a JSON body with accepted true; a 2xx body that is
            // not JSON throws.
            return code >= 200 && code < 300 && new JSONObject(response).optBoolean("accepted", false);
        } finally { connection.disconnect(); }
    }

    /**
     * Uses an 8 s connect timeout and a 12 s read timeout; only POST enables a request body.
     */
    static HttpURLConnection open(String url, String method) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setConnectTimeout(8000);
        connection.setReadTimeout(12000);
        connection.setUseCaches(false);
        connection.setRequestMethod(method);
        connection.setRequestProperty("Accept", "application/json");
        if ("POST".equals(method)) connection.setDoOutput(true);
        return connection;
    }

    static JSONObject stripLocal(JSONObject event) throws Exception {
        // The round trip through a string copies the event, so the queued original keeps
        // createdAtMs.
        JSONObject copy = new JSONObject(event.toString());
        copy.remove("createdAtMs");
        return copy;
    }

    static long versionCode(Context context) {
        // Falls back to 1 if the version lookup throws.
        try { return InstalledVersion.code(context); } catch (Exception ignored) { return 1L; }
    }

    /**
     * Keeps only frames from this package, skipping other frames without counting them. The check
     * kept++ >= 8 stops at the ninth matching frame, so at most eight are kept. Line numbers are
     * included, so the fingerprint changes when that code moves.
     */
    static String appStack(Throwable throwable) {
        StringBuilder stack = new StringBuilder();
        int kept = 0;
        for (StackTraceElement element : throwable.getStackTrace()) {
            if (element.getClassName().startsWith("me.zaza.reader.")) {
                if (kept++ >= 8) break;
                stack.append(element.getClassName()).append('.').append(element.getMethodName())
                        .append(':').append(element.getLineNumber()).append(';');
            }
        }
        return stack.toString();
    }

    /**
     * Hex-encodes the first 10 bytes of the SHA-256 digest, giving 20 characters. Traces with no
     * app frames all share one fingerprint.
     */
    static String fingerprint(String value) {
        try {
            byte[] hash = MessageDigest.getInstance("SHA-256")
                    .digest(String.valueOf(value).getBytes(StandardCharsets.UTF_8));
            StringBuilder out = new StringBuilder();
            for (int i = 0; i < 10; i++) out.append(String.format(Locale.US, "%02x", hash[i] & 0xff));
            return out.toString();
        } catch (Exception ignored) { return "unavailable"; }
    }

    /**
     * Null becomes empty. Line breaks become spaces before trimming and truncating to max
     * characters, so " a\nb " becomes "a b".
     */
    static String clip(String value, int max) {
        if (value == null) return "";
        value = value.replace('\n', ' ').replace('\r', ' ').trim();
        return value.length() <= max ? value : value.substring(0, max);
    }

    static String readLimited(InputStream input, int max) throws IOException {
        if (input == null) return "";
        try (InputStream source = input; ByteArrayOutputStream output = new ByteArrayOutputStream()) {
            byte[] buffer = new byte[2048];
            int read;
            // Stops once max bytes are held, and the last chunk is cut to the remaining room. For
            // example, with max 16,384 and 16,000 bytes held, a 2,048-byte read writes only 384.
            while ((read = source.read(buffer)) != -1 && output.size() < max) {
                output.write(buffer, 0, Math.min(read, max - output.size()));
            }
            // A multibyte character cut at the limit decodes as a replacement character.
            return output.toString(StandardCharsets.UTF_8.name());
        }
    }

    /**
     * Swallows JSON exceptions so callers can build payloads without try blocks; a failed put just
     * leaves the field out.
     */
    static void put(JSONObject object, String name, Object value) {
        try { object.put(name, value); } catch (Exception ignored) {}
    }
}
