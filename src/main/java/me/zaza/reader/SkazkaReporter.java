/*
 * Queues diagnostic and usage events as JSON in shared preferences and uploads them in batches to
 * a remote collector from one background thread. Every producer (crash handler, lifecycle hooks,
 * feature, error and media reporters) builds an event with event() and hands it to enqueue().
 * enqueue() stores it under LOCK, trims the queue, and then either flushes at once or schedules a
 * delayed flush. flush() refreshes a cached remote policy, then upload() sends the oldest allowed
 * events and deletes exactly the ones the server accepted. Extended-tier events are produced and
 * sent only while the user's extended consent flag is on.
 */
package me.zaza.reader;

import android.app.ActivityManager;
import android.app.ApplicationExitInfo;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Build;
import android.os.SystemClock;

import com.talnotia.skazka.media.pipeline.runtime.MediaDeliveryWindow;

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
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

final class SkazkaReporter {
    /**
     * Target of postBatch(); each batch goes here as one POST body.
     */
    static final String ENDPOINT = "https://reports.example/api/observability";
    /**
     * Fetched by refreshPolicy() at most once per POLICY_TTL; its answer gates uploads, event
     * types and batch size.
     */
    static final String POLICY = "https://reports.example/api/observability-policy";
    /**
     * Sent in every manifest, and matched against the policy's disabledApps list to turn uploads
     * off for this app.
     */
    static final String APP_ID = "skazka-hub";
    static final String EDITION = "standard";
    /**
     * Preference key holding the queue as a JSON array string; every read-modify-write of it
     * happens under LOCK.
     */
    static final String QUEUE = "groupleObservabilityQueueV1";
    /**
     * User consent flag for the extended tier; when absent it reads as false, so extended
     * reporting is opt-in.
     */
    static final String EXTENDED = "groupleExtendedDiagnostics";
    /**
     * Remote switch written by refreshPolicy(); upload() treats a missing value as enabled.
     */
    static final String REMOTE_ENABLED = "groupleObservabilityEnabled";
    static final String REMOTE_EXTENDED = "groupleObservabilityExtended";
    /**
     * JSON array of event types that enqueue() refuses and upload() skips.
     */
    static final String DISABLED_EVENTS = "groupleObservabilityDisabledEvents";
    static final String REMOTE_MAX_BATCH = "groupleObservabilityMaxBatch";
    /**
     * Wall-clock time of the last successful policy fetch; 0 until the first one, which makes the
     * first flush fetch at once.
     */
    static final String POLICY_AT = "groupleObservabilityPolicyAt";
    /**
     * Timestamp watermark of the newest process exit already reported, so each exit is sent at
     * most once.
     */
    static final String LAST_EXIT = "groupleObservabilityLastExit";
    /**
     * Snapshot written by memoryPressure() and read back after a low-memory exit.
     */
    static final String MEMORY_CONTEXT = "groupleMemoryContext";
    static final String LEGACY_STATS = "groupleUsageStats";
    /**
     * Queue cap; once it is exceeded, the oldest events are dropped first.
     */
    static final int MAX_QUEUE = 96;
    /**
     * Upper bound on events per POST; a remote maxBatchEvents can only lower it, never raise it.
     */
    static final int MAX_BATCH = 32;
    /**
     * Six hours in milliseconds, the minimum gap between policy fetches.
     */
    static final long POLICY_TTL = 6L * 60L * 60L * 1000L;
    /**
     * Seven days in milliseconds; queued events older than this are pruned unsent.
     */
    static final long TTL = 7L * 24L * 60L * 60L * 1000L;

    /**
     * Volatile so the unsynchronized first check in install() sees a write made under the class
     * lock.
     */
    static volatile boolean installed;
    static volatile String screenRole = "startup";
    /**
     * Aggregates media delivery results between flushes; it and mediaWindowAt are only touched
     * while holding its monitor.
     */
    static final MediaDeliveryWindow MEDIA_WINDOW = new MediaDeliveryWindow();
    static final AtomicBoolean MEDIA_WINDOW_SCHEDULED = new AtomicBoolean();
    /**
     * elapsedRealtime when the current media window opened, or 0 when no window is open.
     */
    static long mediaWindowAt;
    /**
     * Guards every read-modify-write of the QUEUE preference so concurrent enqueue, prune and
     * upload calls don't lose events.
     */
    static final Object LOCK = new Object();

    /**
     * Single thread, so policy refresh, uploads, exit recording and the delayed tasks never run in
     * parallel with each other.
     */
    static final ScheduledExecutorService IO = Executors.newSingleThreadScheduledExecutor();

    /**
     * True from the moment a flush is submitted until it finishes; further flush() calls in that
     * span are dropped, and their events wait for the next flush.
     */
    static final AtomicBoolean FLUSHING = new AtomicBoolean();
    /**
     * Makes sure that at most one delayed extended flush is pending at a time.
     */
    static final AtomicBoolean EXTENDED_FLUSH_SCHEDULED = new AtomicBoolean();
    static final AtomicInteger SESSION_ACTIONS = new AtomicInteger();
    static final Object SESSION_LOCK = new Object();
    /**
     * Session start in elapsedRealtime; 0 means no foreground session is open.
     */
    static long foregroundAt;

    private SkazkaReporter() {}

    /**
     * Installs a process-wide crash handler once, with double-checked locking on the volatile
     * flag. The handler records the crash durably and then always passes it to the handler that
     * was there before, so default crash behaviour is kept.
     */
    static void install(Context context) {
        if (installed) return;
        synchronized (SkazkaReporter.class) {
            if (installed) return;
            final Context app = context.getApplicationContext();
            final Thread.UncaughtExceptionHandler previous =
                    Thread.getDefaultUncaughtExceptionHandler();
            Thread.setDefaultUncaughtExceptionHandler((thread, error) -> {
                try {
                    // Runs first, before any JSON is built for the crash event.
                    if (error instanceof OutOfMemoryError) StartupMemoryPolicy.markOom(app);
                    JSONObject data = new JSONObject();
                    data.put("operation", "uncaught");
                    data.put("errorClass", clip(error.getClass().getName(), 160));
                    // Only a hash of up to eight app frames is sent, not the stack itself.
                    data.put("stackFingerprint", fingerprint(appStack(error)));
                    String frame = appFrame(error);
                    if (!frame.isEmpty()) data.put("errorCode", frame);
                    // Durable means a synchronous commit() and no flush, so the event is stored
                    // before the previous handler runs and is sent on a later launch.
                    enqueue(app, event("app.crash", "essential", "critical", data), true);
                } catch (Throwable ignored) {
                }
                // Anything thrown while reporting was swallowed above, so this chaining step is
                // always reached.
                if (previous != null) {
                    previous.uncaughtException(thread, error);
                }
            });
            installed = true;
        }
    }

    /**
     * Enqueues app.start, which is essential and so triggers a flush. On the single IO thread it
     * then records the previous process exit and flushes again, so any exit event it queued goes
     * out in that second pass.
     */
    static void onAppStart(Context context) {
        install(context);
        migrateConsent(context);
        JSONObject data = new JSONObject();
        put(data, "launchReason", "application");
        enqueue(context, event("app.start", "essential", "info", data), false);
        Context app = context.getApplicationContext();
        IO.execute(() -> {
            recordPreviousExit(app);
            flush(app);
        });
    }

    /**
     * Copies a legacy true into the extended flag only when the flag was never written, so an
     * explicit false chosen by the user is kept.
     */
    static void migrateConsent(Context context) {
        SharedPreferences prefs = AppSettings.prefs(context);
        if (!prefs.contains(EXTENDED) && prefs.getBoolean(LEGACY_STATS, false)) {
            prefs.edit().putBoolean(EXTENDED, true).apply();
        }
    }

    /**
     * Buckets the current configuration by width in dp and orientation. Examples: width 900 in
     * landscape gives tablet_landscape_expanded; 900 in portrait gives tablet_portrait; 700 in
     * landscape gives tablet_landscape; 400 gives a phone bucket.
     */
    static String layout(Context context) {
        Configuration c = context.getResources().getConfiguration();
        boolean landscape = c.orientation == Configuration.ORIENTATION_LANDSCAPE;
        if (c.screenWidthDp >= 840 && landscape)
            return "tablet_landscape_expanded";
        if (c.screenWidthDp >= 600)
            return landscape ? "tablet_landscape" : "tablet_portrait";
        return landscape ? "phone_landscape" : "phone_portrait";
    }

    /**
     * Opens a session only when none is open, so repeated foreground calls don't reset the start
     * time or the action count.
     */
    static void foreground(Context context) {
        synchronized (SESSION_LOCK) {
            if (foregroundAt != 0L) return;
            foregroundAt = SystemClock.elapsedRealtime();
            SESSION_ACTIONS.set(0);
        }
    }

    /**
     * Closes the session even without consent, so the clock and counter reset, but it reports only
     * when extended consent is on. Pending media rows are flushed first either way.
     */
    static void background(Context context) {
        flushMedia(context);
        final long started;
        final int actions;
        synchronized (SESSION_LOCK) {
            started = foregroundAt;
            if (started == 0L) return;
            foregroundAt = 0L;
            actions = SESSION_ACTIONS.getAndSet(0);
        }
        if (!extended(context)) return;
        JSONObject data = new JSONObject();
        put(data, "source", layout(context));
        put(data, "count", Math.max(0, actions));
        // Duration is clamped to the range 0 to 86,400,000 ms, which is one day.
        put(data, "durationMs", Math.min(86_400_000L,
                Math.max(0L, SystemClock.elapsedRealtime() - started)));
        enqueue(context, event("session.summary", "extended", "info", data), false);
        flush(context);
    }

    /**
     * Normalizes feature arguments and forwards them to usage(). Count is clamped to 1..100000, so
     * 0 becomes 1 and 250000 becomes 100000. A negative durationMs means no duration field is
     * sent.
     */
    static void feature(Context context, String feature, String source, String result,
                        long durationMs, int count) {
        JSONObject data = new JSONObject();
        put(data, "source", clip(source, 80));
        put(data, "result", clip(result, 80));
        put(data, "count", Math.max(1, Math.min(100_000, count)));
        if (durationMs >= 0L)
            put(data, "durationMs", Math.min(durationMs, 86_400_000L));
        usage(context, feature, data);
    }

    /**
     * Copies only count, source, result and durationMs out of data; other keys are dropped. Empty
     * strings are left out. The session action counter goes up only when consent lets the event
     * through.
     */
    static void usage(Context context, String feature, JSONObject data) {
        if (!extended(context)) return;
        JSONObject payload = new JSONObject();
        put(payload, "feature", clip(feature, 80));
        put(payload, "count", data == null ? 1
                : Math.max(1, Math.min(100_000, data.optInt("count", 1))));
        if (data != null) {
            String source = clip(data.optString("source", ""), 80);
            if (!source.isEmpty()) put(payload, "source", source);
            String result = clip(data.optString("result", ""), 80);
            if (!result.isEmpty()) put(payload, "result", result);
            long duration = data.optLong("durationMs", -1L);
            if (duration >= 0L) put(payload, "durationMs", Math.min(duration, 86_400_000L));
        }
        SESSION_ACTIONS.incrementAndGet();
        enqueue(context, event("feature.use", "extended", "info", payload), false);
    }

    /**
     * Failures are essential tier, so they are queued and flushed whether or not extended consent
     * is on.
     */
    static void error(Context context, String source, Throwable error, String operation) {
        enqueue(context, event("operation.failure", "essential", "error",
                errorData(source, error, operation)), false);
    }

    /**
     * Builds failure fields with no message text. operation falls back to source when null. A
     * BookmarkApi.Failure appends its method, and .html when html is set, so operation "sync" with
     * method "get" and html true gives "sync.get.html".
     */
    static JSONObject errorData(String source, Throwable error, String operation) {
        JSONObject data = new JSONObject();
        String resolvedOperation = operation == null ? source : operation;
        if (error instanceof BookmarkApi.Failure) {
            BookmarkApi.Failure failure = (BookmarkApi.Failure) error;
            if (!failure.method.isEmpty())
                resolvedOperation += "." + failure.method +
                        (failure.html ? ".html" : "");
        }
        put(data, "operation", clip(resolvedOperation, 80));
        put(data, "source", clip(source, 80));
        put(data, "result", "failed");
        if (error != null) {
            put(data, "errorClass", clip(error.getClass().getName(), 160));
            put(data, "stackFingerprint", fingerprint(appStack(error)));
            // These checks are independent, so when more than one matches, the later one's
            // errorCode wins. The app frame below is used only when none matched.
            if (error instanceof BookmarkApi.Failure)
                put(data, "errorCode", "http_" +
                        ((BookmarkApi.Failure) error).status);
            if (error instanceof MangaLibHttp.Failure)
                put(data, "errorCode", "http_" +
                        ((MangaLibHttp.Failure) error).status);
            if (error instanceof SourceHttp.ChapterUnavailable)
                put(data, "errorCode", "chapter_redirect");
            if (error instanceof CloudExchangePolicy.Failure)
                put(data, "errorCode",
                        ((CloudExchangePolicy.Failure) error).code);
            if (!data.has("errorCode")) {
                String frame = appFrame(error);
                if (!frame.isEmpty()) put(data, "errorCode", frame);
            }
        }
        return data;
    }

    /**
     * Error and critical severities become an essential failure that carries only operation and
     * source, always with severity error; data is ignored there. Other severities go to usage()
     * with operation as the feature name; the source argument is unused on that path.
     */
    static void sourceEvent(Context context, String source, String operation,
                            String severity, JSONObject data) {
        if ("error".equals(severity) || "critical".equals(severity)) {
            JSONObject payload = new JSONObject();
            put(payload, "operation", clip(operation, 80));
            put(payload, "source", clip(source, 80));
            put(payload, "result", "failed");
            enqueue(context, event("operation.failure", "essential", "error", payload), false);
        } else usage(context, operation, data);
    }

    /**
     * A crash is reported as error and a kill as warning; both are essential tier.
     */
    static void webViewRenderer(Context context, boolean crashed) {
        JSONObject data = new JSONObject();
        put(data, "operation", "webview_renderer");
        put(data, "source", "webview");
        put(data, "result", crashed ? "crashed" : "killed");
        put(data, "errorCode", crashed ? "renderer_crash"
                : "renderer_killed");
        enqueue(context, event("operation.failure", "essential",
                crashed ? "error" : "warning", data), false);
    }

    /**
     * Reacts only to the extended consent key. Turning it off purges queued extended events;
     * turning it on starts a flush.
     */
    static void preference(Context context, String key, boolean enabled) {
        if (!EXTENDED.equals(key)) return;
        AppSettings.prefs(context).edit().putBoolean(EXTENDED, enabled).apply();
        if (!enabled) removeExtended(context);
        else flush(context);
    }

    /**
     * Sends one test event straight to postBatch(), bypassing the queue, the policy switch and the
     * disabled-type list. The outcome is shown on the UI thread as one of two toast messages.
     */
    static void manualTest(MainActivity activity) {
        JSONObject data = new JSONObject();
        put(data, "result", "manual_test");
        JSONObject test = event("diagnostic.test", "essential", "info", data);
        IO.execute(() -> {
            boolean ok = false;
            try {
                // Any exception here, including a non-JSON reply, counts as not accepted.
                ok = postBatch(activity, new JSONArray().put(stripLocal(test)));
            } catch (Exception ignored) {
            }
            final boolean accepted = ok;
            activity.runOnUiThread(() -> activity.toast(accepted
                    ? "Диагностика отправлена"
                    : "Основной канал диагностики временно недоступен"));
        });
    }

    static boolean extended(Context context) {
        return AppSettings.prefs(context).getBoolean(EXTENDED, false);
    }

    /**
     * Null becomes "unknown"; anything else is flattened to one line and cut to 32 chars.
     */
    static void screen(String role) {
        screenRole = role == null ? "unknown" : clip(role, 32);
    }

    /**
     * Records a coarse memory snapshot for low-memory exit reports. Sizes are in MiB rounded down:
     * max heap 256 MiB, used 100 MiB and available 1000 MiB give "heap256_used96_avail960".
     * commit() writes synchronously, so the snapshot is on disk before this returns.
     */
    static void memoryPressure(Context context, int level) {
        try {
            Runtime runtime = Runtime.getRuntime();
            long heap = runtime.totalMemory() - runtime.freeMemory();
            ActivityManager manager = context.getSystemService(ActivityManager.class);
            ActivityManager.MemoryInfo memory = new ActivityManager.MemoryInfo();
            // Without a manager, availMem keeps its default and the snapshot still gets written.
            if (manager != null) manager.getMemoryInfo(memory);
            String budget = "heap" + (runtime.maxMemory() / (16L * 1024 * 1024)) * 16L
                    + "_used" + (heap / (16L * 1024 * 1024)) * 16L
                    + "_avail" + (memory.availMem / (64L * 1024 * 1024)) * 64L;
            JSONObject context_ = new JSONObject()
                    .put("role", screenRole).put("budget", budget)
                    .put("level", level).put("at", System.currentTimeMillis());
            AppSettings.prefs(context).edit()
                    .putString(MEMORY_CONTEXT, context_.toString()).commit();
        } catch (Exception ignored) {
        }
    }

    /**
     * Reports a bypassed delivery through the same window as normal completions, with fixed cache,
     * hour and route values and a reason taken from the error.
     */
    static void mediaFallback(Context context, String hash, String role,
                              Throwable error, boolean originalAllowed,
                              long sourceMs, long localMs) {
        mediaCompleted(context, hash, role, "PASS_THROUGH", "BYPASS", "direct",
                MediaFailure.reason(error), sourceMs, localMs, originalAllowed);
    }

    /**
     * Adds one delivery to the media window. Without consent it discards anything pending and
     * returns. The first row of an empty window stamps its start time, and one flush is scheduled
     * 60 seconds after that first row.
     */
    static void mediaCompleted(Context context, String hash, String role,
            String cacheState, String afterHour, String routeClass,
            String errorClass, long sourceMs, long localMs,
            boolean originalAllowed) {
        if (!extended(context)) {
            synchronized (MEDIA_WINDOW) {
                MEDIA_WINDOW.drain();
                mediaWindowAt = 0L;
            }
            return;
        }
        String sourceId = "other";
        try {
            // A failed source lookup is recorded as "other" rather than dropping the row.
            sourceId = SkazkaMediaClient.sourceId(hash);
        } catch (Exception ignored) {
        }
        synchronized (MEDIA_WINDOW) {
            if (mediaWindowAt == 0L)
                mediaWindowAt = SystemClock.elapsedRealtime();
            MEDIA_WINDOW.add(sourceId, role, afterHour, cacheState,
                    routeClass, errorClass, sourceMs, localMs,
                    originalAllowed);
        }
        // Only the first caller schedules the task. The task clears the flag before flushing, so
        // rows added afterwards open and schedule the next window.
        if (MEDIA_WINDOW_SCHEDULED.compareAndSet(false, true)) {
            Context app = context.getApplicationContext();
            IO.schedule(() -> {
                MEDIA_WINDOW_SCHEDULED.set(false);
                flushMedia(app);
                flush(app);
            }, 60, TimeUnit.SECONDS);
        }
    }

    /**
     * Always drains the window under its lock, so rows never survive a loss of consent. Each
     * aggregated row becomes its own extended event. windowMs is at least 1 when a window was open
     * and 0 when none was.
     */
    static void flushMedia(Context context) {
        List<MediaDeliveryWindow.Row> rows;
        long submittedWindowMs;
        synchronized (MEDIA_WINDOW) {
            rows = MEDIA_WINDOW.drain();
            submittedWindowMs = mediaWindowAt == 0L ? 0L :
                    Math.max(1L, SystemClock.elapsedRealtime() - mediaWindowAt);
            mediaWindowAt = 0L;
        }
        if (!extended(context)) return;
        for (MediaDeliveryWindow.Row row : rows) {
            JSONObject data = new JSONObject();
            put(data, "source", row.source);
            put(data, "profile", row.profile);
            put(data, "windowMs", submittedWindowMs);
            // Value entries are copied as top-level keys, so a key named source, profile or
            // windowMs would overwrite the fields set above.
            for (Map.Entry<String, Long> value : row.values.entrySet())
                put(data, value.getKey(), value.getValue());
            enqueue(context, event("media.delivery_summary", "extended", "info", data), false);
        }
    }

    /**
     * Wraps data in the common envelope. eventId is what upload() uses to delete acknowledged
     * events. createdAtMs is used only locally for expiry and is stripped before sending. A null
     * data becomes an empty object.
     */
    static JSONObject event(String type, String tier, String severity, JSONObject data) {
        JSONObject item = new JSONObject();
        put(item, "eventId", "OBS-" + UUID.randomUUID());
        put(item, "type", type);
        put(item, "tier", tier);
        put(item, "severity", severity);
        // ISO-8601 UTC instant string, for example 2024-01-01T00:00:00Z in form.
        put(item, "timestamp", new Date().toInstant().toString());
        put(item, "createdAtMs", System.currentTimeMillis());
        try {
            item.put("data", data == null ? new JSONObject() : data);
        } catch (Exception ignored) {
        }
        return item;
    }

    /**
     * Reports at most one earlier abnormal exit per call: the newest relevant one after the stored
     * watermark, taken from the last eight exits the system returns. Older unreported exits fall
     * below the new watermark and are not sent later. Any exception ends the call before the
     * watermark is saved, so the next launch tries again.
     */
    static void recordPreviousExit(Context context) {
        try {
            ActivityManager manager = context.getSystemService(ActivityManager.class);
            if (manager == null) return;
            long lastObserved = AppSettings.prefs(context).getLong(LAST_EXIT, 0L);
            ApplicationExitInfo newest = null;
            // Pick the most recent abnormal exit not reported yet.
            for (ApplicationExitInfo info : manager.getHistoricalProcessExitReasons(
                    context.getPackageName(), 0, 8)) {
                boolean relevant = info.getReason() == ApplicationExitInfo.REASON_ANR
                        || info.getReason() == ApplicationExitInfo.REASON_CRASH
                        || info.getReason() == ApplicationExitInfo.REASON_CRASH_NATIVE
                        || info.getReason() == ApplicationExitInfo.REASON_DEPENDENCY_DIED
                        || info.getReason() == ApplicationExitInfo.REASON_EXCESSIVE_RESOURCE_USAGE
                        || info.getReason() == ApplicationExitInfo.REASON_LOW_MEMORY;
                // The timestamp test comes first, so exits already reported or older than the
                // watermark are skipped whatever their reason.
                if (info.getTimestamp() <= lastObserved || !relevant) continue;
                if (newest == null || info.getTimestamp() > newest.getTimestamp())
                    newest = info;
            }
            if (newest == null) return;
            JSONObject data = new JSONObject();
            if (newest.getReason() == ApplicationExitInfo.REASON_ANR) {
                put(data, "operation", "previous_process");
                put(data, "exitReason", "anr");
                try {
                    // Reads at most 64 KiB of the ANR trace and keeps only the first app frame of
                    // the main thread.
                    String frame = mainTraceFrame(readLimited(newest.getTraceInputStream(), 64 * 1024));
                    if (!frame.isEmpty()) put(data, "errorCode", frame);
                } catch (IOException ignored) {
                }
                enqueue(context, event("app.anr", "essential", "error", data), false);
            } else if (newest.getReason() == ApplicationExitInfo.REASON_CRASH
                    || newest.getReason() == ApplicationExitInfo.REASON_CRASH_NATIVE) {
                put(data, "errorClass", "android_exit_reason_" + newest.getReason());
                put(data, "operation", "previous_process");
                // Without a stack, the hash of reason:status:importance serves as the fingerprint,
                // so repeats of the same exit kind group together.
                put(data, "stackFingerprint", fingerprint(newest.getReason()
                        + ":" + newest.getStatus() + ":" + newest.getImportance()));
                enqueue(context, event("app.crash", "essential", "error", data), false);
            } else {
                put(data, "exitReason", newest.getReason()
                        == ApplicationExitInfo.REASON_LOW_MEMORY ? "low_memory"
                        : newest.getReason() == ApplicationExitInfo
                                .REASON_EXCESSIVE_RESOURCE_USAGE
                        ? "excessive_resource_usage"
                        : "dependency_died");
                put(data, "importance", newest.getImportance());
                put(data, "statusCode", newest.getStatus());
                enqueue(context, event("app.previous_exit", "essential", "warning", data), false);
                // A snapshot younger than one hour is reported with its role and budget. Otherwise
                // source and errorCode are "unknown". The age >= 0 test rejects a snapshot stamped
                // in the future by a clock change. The snapshot is removed once used.
                if (newest.getReason() == ApplicationExitInfo.REASON_LOW_MEMORY) {
                    String raw = AppSettings.prefs(context)
                            .getString(MEMORY_CONTEXT, "");
                    JSONObject memory = new JSONObject(raw.isEmpty() ? "{}" : raw);
                    long age = System.currentTimeMillis() - memory.optLong("at", 0L);
                    JSONObject low = new JSONObject();
                    put(low, "operation", "low_memory_context");
                    put(low, "source", age >= 0L && age < 60L * 60L * 1000L
                            ? clip(memory.optString("role", "unknown"), 32) : "unknown");
                    put(low, "result", age >= 0L && age < 60L * 60L * 1000L
                            ? "recent_pressure" : "no_pressure_signal");
                    put(low, "errorCode", age >= 0L && age < 60L * 60L * 1000L
                            ? clip(memory.optString("budget", "unknown"), 80) : "unknown");
                    enqueue(context, event("operation.failure", "essential", "warning", low), false);
                    AppSettings.prefs(context).edit().remove(MEMORY_CONTEXT).apply();
                    StartupMemoryPolicy.markOom(context);
                }
            }
            // Saved only after the events are queued, so a failure earlier leaves the exit to be
            // retried.
            AppSettings.prefs(context).edit().putLong(LAST_EXIT,
                    newest.getTimestamp()).apply();
        } catch (Exception ignored) {
        }
    }

    /**
     * Appends an event to the stored queue under LOCK. On the way it drops expired entries,
     * refuses disabled types and trims to MAX_QUEUE from the oldest end. Durable events are
     * committed synchronously and not flushed. Others trigger an immediate flush when essential,
     * or a delayed one when extended.
     */
    static void enqueue(Context context, JSONObject event, boolean durable) {
        if (event == null) return;
        synchronized (LOCK) {
            SharedPreferences prefs = AppSettings.prefs(context);
            JSONArray events = pruned(prefs);
            if (disabled(prefs).contains(event.optString("type"))) return;
            // With the cap at 96, a 97th event removes index 0, and the loop repeats until the
            // length is within the cap.
            events.put(event);
            while (events.length() > MAX_QUEUE) events = dropFirst(events);
            SharedPreferences.Editor edit = prefs.edit().putString(QUEUE, events.toString());
            // commit() blocks until written; apply() returns at once and writes in the background.
            if (durable) edit.commit();
            else edit.apply();
        }
        if (!durable) {
            if ("extended".equals(event.optString("tier")))
                scheduleExtendedFlush(context);
            else flush(context);
        }
    }

    /**
     * Batches extended events: the first one starts an 8-second timer, and later ones before it
     * fires ride the same flush.
     */
    static void scheduleExtendedFlush(Context context) {
        Context app = context.getApplicationContext();
        if (!EXTENDED_FLUSH_SCHEDULED.compareAndSet(false, true)) return;
        IO.schedule(() -> {
            EXTENDED_FLUSH_SCHEDULED.set(false);
            flush(app);
        }, 8, TimeUnit.SECONDS);
    }

    /**
     * Keeps entries whose createdAtMs is within TTL. Entries without it read as 0 and are dropped,
     * and so are non-object entries. The pruned list is written back only when something was
     * removed.
     */
    static JSONArray pruned(SharedPreferences prefs) {
        JSONArray events = read(prefs), fresh = new JSONArray();
        long oldest = System.currentTimeMillis() - TTL;
        for (int i = 0; i < events.length(); i++) {
            JSONObject item = events.optJSONObject(i);
            if (item != null && item.optLong("createdAtMs", 0L) >= oldest) fresh.put(item);
        }
        if (fresh.length() != events.length())
            prefs.edit().putString(QUEUE, fresh.toString()).apply();
        return fresh;
    }

    static JSONArray read(SharedPreferences prefs) {
        try {
            // A corrupt or missing value yields an empty queue, which the next write then
            // replaces.
            return new JSONArray(prefs.getString(QUEUE, "[]"));
        } catch (Exception ignored) {
            return new JSONArray();
        }
    }

    /**
     * Returns a copy without index 0. Non-object entries are dropped from the copy too.
     */
    static JSONArray dropFirst(JSONArray source) {
        JSONArray values = new JSONArray();
        for (int i = 1; i < source.length(); i++)
            if (source.optJSONObject(i) != null) values.put(source.optJSONObject(i));
        return values;
    }

    /**
     * Keeps every entry whose tier is not "extended", so essential events survive a withdrawal of
     * consent.
     */
    static void removeExtended(Context context) {
        synchronized (LOCK) {
            SharedPreferences prefs = AppSettings.prefs(context);
            JSONArray source = read(prefs), values = new JSONArray();
            for (int i = 0; i < source.length(); i++) {
                JSONObject item = source.optJSONObject(i);
                if (item != null && !"extended".equals(item.optString("tier")))
                    values.put(item);
            }
            prefs.edit().putString(QUEUE, values.toString()).apply();
        }
    }

    /**
     * Empty type strings are ignored, and an unreadable value gives an empty set, so nothing is
     * blocked.
     */
    static Set<String> disabled(SharedPreferences prefs) {
        HashSet<String> result = new HashSet<>();
        try {
            JSONArray values = new JSONArray(prefs.getString(DISABLED_EVENTS, "[]"));
            for (int i = 0; i < values.length(); i++) {
                String type = values.optString(i);
                if (!type.isEmpty()) result.add(type);
            }
        } catch (Exception ignored) {
        }
        return result;
    }

    /**
     * Runs at most one flush at a time on the IO thread. A policy refresh that throws ends the run
     * before upload, and the queued events wait for a later flush. The flag is cleared in finally
     * so a failure can't block future flushes.
     */
    static void flush(Context context) {
        Context app = context.getApplicationContext();
        if (!FLUSHING.compareAndSet(false, true)) return;
        IO.execute(() -> {
            try {
                refreshPolicy(app);
                upload(app);
            } catch (Exception ignored) {
            } finally {
                FLUSHING.set(false);
            }
        });
    }

    static void refreshPolicy(Context context) throws Exception {
        SharedPreferences prefs = AppSettings.prefs(context);
        long now = System.currentTimeMillis();
        // Within six hours of the last successful fetch the cached policy is reused. Failed
        // fetches don't update POLICY_AT, so each later flush retries.
        if (now - prefs.getLong(POLICY_AT, 0L) < POLICY_TTL) return;
        HttpURLConnection c = open(POLICY, "GET");
        try {
            int status = c.getResponseCode();
            if (status < 200 || status >= 300) throw new IOException("HTTP " + status);
            JSONObject policy = new JSONObject(readLimited(c.getInputStream(), 64 * 1024))
                    .getJSONObject("policy");
            // Missing fields default to permissive values, and a listed APP_ID overrides enabled
            // to false.
            boolean enabled = policy.optBoolean("enabled", true);
            JSONArray apps = policy.optJSONArray("disabledApps");
            if (apps != null) for (int i = 0; i < apps.length(); i++)
                if (APP_ID.equals(apps.optString(i))) enabled = false;
            boolean extended = policy.optBoolean("extendedAllowed", true);
            // Clamped to 1..32: 0 becomes 1 and 100 becomes 32.
            int maxBatch = Math.max(1, Math.min(MAX_BATCH, policy.optInt("maxBatchEvents", MAX_BATCH)));
            JSONArray disabled = policy.optJSONArray("disabledEvents");
            prefs.edit().putBoolean(REMOTE_ENABLED, enabled)
                    .putBoolean(REMOTE_EXTENDED, extended)
                    .putString(DISABLED_EVENTS, disabled == null ? "[]" : disabled.toString())
                    .putInt(REMOTE_MAX_BATCH, maxBatch)
                    .putLong(POLICY_AT, now).apply();
            // When the server withdraws extended reporting, queued extended events are purged, not
            // merely skipped.
            if (!extended) removeExtended(context);
        } finally {
            c.disconnect();
        }
    }

    /**
     * Selects up to maxBatch oldest sendable events under LOCK. It posts them outside the lock so
     * enqueue isn't blocked during network I/O. Afterwards it deletes only the sent eventIds.
     * Events that are skipped stay queued until TTL or a purge removes them.
     */
    static void upload(Context context) throws Exception {
        SharedPreferences prefs = AppSettings.prefs(context);
        if (!prefs.getBoolean(REMOTE_ENABLED, true)) return;
        JSONArray batch = new JSONArray(), ids = new JSONArray();
        // Extended events need both local consent and the server's permission.
        boolean sendExtended = extended(context) && prefs.getBoolean(REMOTE_EXTENDED, true);
        synchronized (LOCK) {
            JSONArray source = pruned(prefs);
            Set<String> disabled = disabled(prefs);
            // A stored remote limit can only lower MAX_BATCH; a missing one means 32.
            int maxBatch = Math.max(1, Math.min(MAX_BATCH, prefs.getInt(REMOTE_MAX_BATCH, MAX_BATCH)));
            for (int i = 0; i < source.length() && batch.length() < maxBatch; i++) {
                JSONObject item = source.optJSONObject(i);
                if (item == null || disabled.contains(item.optString("type"))) continue;
                if ("extended".equals(item.optString("tier")) && !sendExtended) continue;
                batch.put(stripLocal(item));
                ids.put(item.optString("eventId"));
            }
        }
        // Returns before any network call when nothing is sendable.
        if (batch.length() == 0) return;
        // A rejection throws, so the queue stays untouched and the same events are retried on the
        // next flush.
        if (!postBatch(context, batch)) throw new IOException("not_accepted");
        HashSet<String> accepted = new HashSet<>();
        for (int i = 0; i < ids.length(); i++) accepted.add(ids.optString(i));
        synchronized (LOCK) {
            // Re-reads the queue because events may have been added or trimmed while the POST was
            // in flight.
            JSONArray source = read(prefs), retained = new JSONArray();
            for (int i = 0; i < source.length(); i++) {
                JSONObject item = source.optJSONObject(i);
                if (item != null && !accepted.contains(item.optString("eventId"))) retained.put(item);
            }
            prefs.edit().putString(QUEUE, retained.toString()).apply();
        }
    }

    /**
     * Posts one manifest wrapping the events, and returns true only for a 2xx reply whose JSON
     * body has accepted set to true. A non-2xx reply drains the error stream and returns false. A
     * 2xx reply that isn't JSON throws.
     */
    static boolean postBatch(Context context, JSONArray events) throws Exception {
        JSONObject manifest = new JSONObject();
        // extendedConsent reports the local flag at send time, not at the time each event was
        // recorded.
        manifest.put("schema", 1)
                .put("appId", APP_ID)
                .put("edition", EDITION)
                .put("appVersion", InstalledVersion.name(context))
                .put("versionCode", versionCode(context))
                .put("androidApi", Build.VERSION.SDK_INT)
                .put("platform", "android")
                .put("environment", isEmulator() ? "ci" : "production")
                .put("extendedConsent", extended(context))
                .put("events", events);
        String nodeId = UpdateClient.nodeId(context);
        // The node id is attached only in the exact form skn_ followed by 22 URL-safe chars;
        // anything else is omitted.
        if (nodeId != null &&
                nodeId.matches("skn_[A-Za-z0-9_-]{22}"))
            manifest.put("nodeRef", nodeId);
        HttpURLConnection c = open(ENDPOINT, "POST");
        c.setRequestProperty("Content-Type", "application/json; charset=utf-8");
        c.setRequestProperty("X-Skazka-Client", APP_ID);
        byte[] body = manifest.toString().getBytes(StandardCharsets.UTF_8);
        // A fixed length sends the body with a Content-Length instead of chunking.
        c.setFixedLengthStreamingMode(body.length);
        try {
            try (OutputStream out = c.getOutputStream()) {
                out.write(body);
            }
            int status = c.getResponseCode();
            String text = readLimited(status >= 200 && status < 300
                    ? c.getInputStream() : c.getErrorStream(), 16 * 1024);
            return status >= 200 && status < 300 &&
                    new JSONObject(text).optBoolean("accepted", false);
        } finally {
            c.disconnect();
        }
    }
    static boolean isEmulator() {
        // Known emulator hardware names mark the environment "ci" in the manifest; a null hardware
        // value counts as a device.
        String hardware = Build.HARDWARE == null ? "" : Build.HARDWARE.toLowerCase(Locale.ROOT);
        return hardware.contains("ranchu") || hardware.contains("goldfish") || hardware.contains("vbox");
    }

    /**
     * Shared connection setup: 8 s connect timeout, 12 s read timeout, no caching, JSON accept
     * header, and output enabled only for POST.
     */
    static HttpURLConnection open(String urlValue, String method) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(urlValue).openConnection();
        c.setConnectTimeout(8_000);
        c.setReadTimeout(12_000);
        c.setUseCaches(false);
        c.setRequestMethod(method);
        c.setRequestProperty("Accept", "application/json");
        if ("POST".equals(method)) c.setDoOutput(true);
        return c;
    }

    static JSONObject stripLocal(JSONObject source) throws Exception {
        // Round-trips through text to get a separate copy, so removing the field doesn't change
        // the queued event.
        JSONObject clean = new JSONObject(source.toString());
        clean.remove("createdAtMs");
        return clean;
    }

    /**
     * Falls back to 1 when the installed version code can't be read.
     */
    static long versionCode(Context context) {
        try {
            return InstalledVersion.code(context);
        } catch (Exception ignored) {
            return 1L;
        }
    }

    /**
     * Marks frames from the app's own packages; only these feed fingerprints and error codes.
     */
    static boolean ownSourceFrame(String className) {
        return className.startsWith("me.zaza.reader.") ||
                className.startsWith("com.talnotia.skazka.source.runtime.");
    }

    static String appFrame(Throwable error) {
        for (StackTraceElement frame : error.getStackTrace()) {
            if (ownSourceFrame(frame.getClassName())) {
                String shortName = frame.getClassName()
                        .substring(frame.getClassName().lastIndexOf('.') + 1);
                String clean = shortName + "." + frame.getMethodName();
                if (clean.matches("[A-Za-z0-9_.$]+"))
                    return clip("frame:" + clean + ":" +
                            Math.max(0, frame.getLineNumber()), 80);
            }
        }
        return "";
    }

    /**
     * Takes the block of the thread quoted as "main" up to the next blank line, and returns its
     * first me.zaza.reader frame. For example, a line "at
     * me.zaza.reader.MainActivity.onCreate(MainActivity.java:42)" gives
     * "mainframe:MainActivity.onCreate:42". The other own package is not matched here.
     */
    static String mainTraceFrame(String trace) {
        int mainAt = trace.indexOf("\"main\"");
        if (mainAt < 0) return "";
        int next = trace.indexOf("\n\n", mainAt);
        String thread = trace.substring(mainAt, next < 0 ? trace.length() : next);
        Matcher matcher = Pattern
                .compile("(?m)^\\s*at me\\.zaza\\.reader\\.([A-Za-z0-9_.$]+)\\([^():]*:(\\d+)\\)")
                .matcher(thread);
        return matcher.find() ? clip("mainframe:" + matcher.group(1) +
                ":" + matcher.group(2), 80) : "";
    }

    /**
     * Joins up to eight own frames as "class.method:line;". The post-increment lets frames 0
     * through 7 through and breaks at the ninth. No own frames gives an empty string, which still
     * hashes to a fixed fingerprint.
     */
    static String appStack(Throwable error) {
        StringBuilder out = new StringBuilder();
        int count = 0;
        for (StackTraceElement frame : error.getStackTrace()) {
            if (!ownSourceFrame(frame.getClassName())) continue;
            if (count++ >= 8) break;
            out.append(frame.getClassName()).append('.').append(frame.getMethodName())
                    .append(':').append(frame.getLineNumber()).append(';');
        }
        return out.toString();
    }

    static String fingerprint(String value) {
        try {
            // String.valueOf turns a null value into "null", so hashing never throws on null.
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(String.valueOf(value).getBytes(StandardCharsets.UTF_8));
            StringBuilder out = new StringBuilder();
            // Keeps the first 10 digest bytes as 20 lowercase hex chars.
            for (int i = 0; i < 10; i++) out.append(String.format(Locale.US, "%02x", digest[i] & 0xff));
            return out.toString();
        } catch (Exception ignored) {
            return "unavailable";
        }
    }

    /**
     * Null becomes empty. Line breaks become spaces before trimming, so " a\nb " with max 80 gives
     * "a b", and a 100-char value with max 80 keeps its first 80 chars.
     */
    static String clip(String value, int max) {
        if (value == null) return "";
        String clean = value.replace('\n', ' ').replace('\r', ' ').trim();
        return clean.length() > max ? clean.substring(0, max) : clean;
    }

    static String readLimited(InputStream input, int maxBytes) throws IOException {
        // A null stream, such as a missing error stream, reads as empty text.
        if (input == null) return "";
        try (InputStream source = input;
             ByteArrayOutputStream output = new ByteArrayOutputStream()) {
            byte[] part = new byte[2048];
            int read;
            // Stops once maxBytes are collected and cuts the last chunk to fit, so with a 16 KiB
            // limit any further bytes are discarded. The stream is closed either way.
            while ((read = source.read(part)) != -1 && output.size() < maxBytes)
                output.write(part, 0, Math.min(read, maxBytes - output.size()));
            return output.toString(StandardCharsets.UTF_8.name());
        }
    }

    static void put(JSONObject target, String key, Object value) {
        // Swallows JSONException, for example for a non-finite double, so a bad field never aborts
        // building an event.
        try { target.put(key, value); } catch (Exception ignored) { }
    }
}
