/*
 * Decides at process start whether the app runs in a memory-saving safe mode and whether
 * background warmup may run. begin runs once per process and sets safe when the installed version
 * code differs from the last recorded one, when an OOM was marked in the last 24 hours, or when a
 * crash, native crash or ANR exit happened in the last 15 minutes. markOom and onMemoryPressure
 * later force safe on and warmup off, and enableIfMemoryAllows can turn warmup back on when heap
 * and system memory have room. The getters call begin first, so any of them can be the first call.
 */
package me.zaza.reader;

import android.app.ActivityManager;
import android.app.ApplicationExitInfo;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.SystemClock;

final class StartupMemoryPolicy {
    private static final String PREF = "startup-memory-policy";
    private static final String LAST_VERSION = "lastVersionCode";
    private static final String LAST_OOM = "lastOomAt";
    private static final long OOM_WINDOW = 24L * 60 * 60 * 1000L;
    private static final long CRASH_WINDOW = 15L * 60 * 1000L;

    /**
     * These are volatile so threads reading outside the synchronized begin see the values it set.
     */
    private static volatile boolean begun;
    private static volatile boolean safe;
    private static volatile boolean warmup;
    private static volatile long processStarted;

    private StartupMemoryPolicy() {}

    static synchronized void begin(Context context) {
        if (begun) return;
        Context app = context.getApplicationContext();
        processStarted = SystemClock.elapsedRealtime();
        SharedPreferences prefs = app.getSharedPreferences(PREF, 0);
        long now = System.currentTimeMillis();
        long version = 0L;
        try { version = InstalledVersion.code(app); } catch (Exception ignored) {}
        // The -1 default makes the first run after install count as an update, so it starts in
        // safe mode.
        boolean updated = prefs.getLong(LAST_VERSION, -1L) != version;
        boolean recentOom = now - prefs.getLong(LAST_OOM, 0L) < OOM_WINDOW;
        boolean abnormal = recentCrash(app, now);
        safe = updated || recentOom || abnormal;
        warmup = !safe;
        begun = true;
        // The version is saved after the decision, so only the first start of a new version sees
        // updated as true.
        prefs.edit().putLong(LAST_VERSION, version).apply();
    }

    static void markOom(Context context) {
        try {
            Context app = context.getApplicationContext();
            app.getSharedPreferences(PREF, 0).edit()
                    .putLong(LAST_OOM, System.currentTimeMillis()).commit();
            safe = true;
            warmup = false;
        } catch (Exception ignored) {}
    }

    static boolean safeMode(Context context) {
        begin(context);
        return safe;
    }

    static boolean allowWarmup(Context context) {
        begin(context);
        return warmup;
    }

    /**
     * Headroom is the maximum heap minus the used heap (total minus free). Below 12 MiB, or when
     * the system reports low memory, the cover is refused. Errors from ActivityManager fall
     * through to true.
     */
    static boolean allowVisibleCover(Context context) {
        Runtime runtime = Runtime.getRuntime();
        long available = runtime.maxMemory()
                - (runtime.totalMemory() - runtime.freeMemory());
        if (available < (12L << 20)) return false;
        try {
            ActivityManager manager =
                    context.getSystemService(ActivityManager.class);
            ActivityManager.MemoryInfo info =
                    new ActivityManager.MemoryInfo();
            if (manager != null) {
                manager.getMemoryInfo(info);
                if (info.lowMemory) return false;
            }
        } catch (Exception ignored) {}
        return true;
    }

    /**
     * Safe mode delays the first background work to 30 s instead of 7 s.
     */
    static long initialDelay(Context context) {
        return safeMode(context) ? 30_000L : 7_000L;
    }

    static long appBackgroundDelay(Context context) {
        return safeMode(context) ? 18_000L : 2_500L;
    }

    static boolean enableIfMemoryAllows(Context context) {
        begin(context);
        // Warmup that is already allowed is returned at once, without measuring memory.
        if (warmup) {
            return true;
        }
        Runtime runtime = Runtime.getRuntime();
        long available = runtime.maxMemory()
                - (runtime.totalMemory() - runtime.freeMemory());
        // The reserve is a fifth of the maximum heap, clamped to 32–64 MiB. For example, a 256 MiB
        // heap gives 51.2 MiB, 512 MiB gives 64 MiB, and 128 MiB gives 32 MiB.
        long reserve = Math.min(
                64L << 20,
                Math.max(32L << 20, runtime.maxMemory() / 5L));
        try {
            ActivityManager manager =
                    context.getSystemService(ActivityManager.class);
            ActivityManager.MemoryInfo info =
                    new ActivityManager.MemoryInfo();
            if (manager != null) {
                manager.getMemoryInfo(info);
                // The system must also have at least twice its low-memory threshold available, and
                // never less than 128 MiB.
                if (info.lowMemory
                        || info.availMem < Math.max(
                        info.threshold * 2, 128L << 20)) {
                    return false;
                }
            }
        } catch (Exception ignored) {
        }
        if (available < reserve) {
            return false;
        }
        // Once granted, warmup stays on until onMemoryPressure or markOom turns it off.
        warmup = true;
        return true;
    }

    static void onMemoryPressure() {
        safe = true;
        warmup = false;
    }

    static long processAge() {
        // If begin has not run, processStarted is 0, so the result is the time since boot; max
        // keeps it from going negative.
        return Math.max(0L, SystemClock.elapsedRealtime() - processStarted);
    }

    private static boolean recentCrash(Context context, long now) {
        try {
            ActivityManager manager =
                    context.getSystemService(ActivityManager.class);
            if (manager == null) return false;
            for (ApplicationExitInfo info :
                    manager.getHistoricalProcessExitReasons(
                            context.getPackageName(), 0, 3)) {
                int reason = info.getReason();
                if (now - info.getTimestamp() <= CRASH_WINDOW
                        && (reason == ApplicationExitInfo.REASON_CRASH
                        || reason == ApplicationExitInfo.REASON_CRASH_NATIVE
                        || reason == ApplicationExitInfo.REASON_ANR)) {
                    return true;
                }
            }
        } catch (Exception ignored) {
        }
        return false;
    }
}
