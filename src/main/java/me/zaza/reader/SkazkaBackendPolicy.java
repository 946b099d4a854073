/*
 * The VERCEL_BASE fallback is usable only when the runtime pack enables the vercelFallback feature
 * and lists that base, and no cooldown is active. The cooldown is an absolute epoch-millisecond
 * deadline in AppSettings preferences. Each failure raises a consecutive-failure counter, capped
 * at 8, and sets a deadline from the HTTP status, Retry-After or exponential backoff. A success
 * clears both keys.
 */
package me.zaza.reader;

import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONArray;

/** Authorization and automatic quota backoff for the Vercel fallback. */
final class SkazkaBackendPolicy {
    static final String VERCEL_BASE = "https://fallback-api.example";
    private static final String VERCEL_DISABLED_UNTIL = "groupleVercelDisabledUntilMs";
    private static final String VERCEL_FAILURES = "groupleVercelFailureCount";
    private static final long MINUTE = 60_000L;
    private static final long HOUR = 60 * MINUTE;
    private static final long QUOTA_DEFAULT = 6L * HOUR;
    private static final long TRANSIENT_BASE = 15L * MINUTE;
    private static final long TRANSIENT_MAX = 6L * HOUR;
    private static final long ABSOLUTE_MAX = 24L * HOUR;

    private SkazkaBackendPolicy() {}

    /**
     * Any failure to load or read the pack means the fallback is treated as not configured.
     */
    static boolean vercelConfigured(Context context) {
        try {
            RuntimePack pack = RuntimePackStore.load(context.getApplicationContext());
            if (!pack.feature("vercelFallback", false)) return false;
            JSONArray fallbacks = pack.fallbackApis();
            for (int i = 0; i < fallbacks.length(); i++) {
                if (VERCEL_BASE.equals(trimSlash(fallbacks.optString(i)))) return true;
            }
        } catch (Exception ignored) {}
        return false;
    }

    /**
     * With no stored deadline the default 0 is already past, so a configured fallback is usable.
     */
    static boolean mayUseVercel(Context context) {
        return vercelConfigured(context)
                && System.currentTimeMillis() >= vercelDisabledUntil(context);
    }

    static long vercelDisabledUntil(Context context) {
        return AppSettings.prefs(context).getLong(VERCEL_DISABLED_UNTIL, 0L);
    }

    static void markVercelSuccess(Context context) {
        AppSettings.prefs(context).edit().remove(VERCEL_DISABLED_UNTIL)
                .remove(VERCEL_FAILURES).apply();
    }

    static void markVercelTransportFailure(Context context) {
        SharedPreferences prefs = AppSettings.prefs(context);
        int failures = Math.min(8, prefs.getInt(VERCEL_FAILURES, 0) + 1);
        long backoff = transientCooldownMs(failures);
        prefs.edit().putInt(VERCEL_FAILURES, failures)
                .putLong(VERCEL_DISABLED_UNTIL, System.currentTimeMillis() + backoff).apply();
    }

    static void markVercelHttpFailure(Context context, int code, String retryAfter) {
        SharedPreferences prefs = AppSettings.prefs(context);
        int failures = Math.min(8, prefs.getInt(VERCEL_FAILURES, 0) + 1);
        long backoff = httpCooldownMs(code, retryAfter, failures);
        prefs.edit().putInt(VERCEL_FAILURES, failures)
                .putLong(VERCEL_DISABLED_UNTIL, System.currentTimeMillis() + backoff).apply();
    }

    /**
     * Quota statuses 429, 402 and 403 wait for Retry-After or 6 hours, within 1 minute to 24
     * hours. Statuses 408 and 5xx use Retry-After or transient backoff, capped at 6 hours.
     * Anything else defaults to 1 hour. For example, a 429 with "30" gives 30,000 ms, raised to
     * 60,000.
     */
    static long httpCooldownMs(int code, String retryAfter, int failureCount) {
        long retryMs = retryAfterMs(retryAfter);
        if (code == 429 || code == 402 || code == 403) {
            return clamp(retryMs <= 0 ? QUOTA_DEFAULT : retryMs, MINUTE, ABSOLUTE_MAX);
        }
        if (code == 408 || code >= 500) {
            return clamp(retryMs <= 0 ? transientCooldownMs(failureCount) : retryMs,
                    MINUTE, TRANSIENT_MAX);
        }
        return clamp(retryMs <= 0 ? HOUR : retryMs, MINUTE, ABSOLUTE_MAX);
    }

    /**
     * 15 minutes doubled per extra failure, with the shift capped at 4: 1 gives 15 minutes, 3
     * gives 1 hour, and 5 or more gives 4 hours. Zero or negative counts give 15 minutes.
     */
    static long transientCooldownMs(int consecutiveFailures) {
        int shift = Math.max(0, Math.min(4, consecutiveFailures - 1));
        return Math.min(TRANSIENT_MAX, TRANSIENT_BASE * (1L << shift));
    }

    /**
     * Only integer seconds are understood; other text, zero or negative values yield 0 so the
     * caller's default applies. More than one day maps to ABSOLUTE_MAX.
     */
    private static long retryAfterMs(String value) {
        if (value == null) return 0L;
        try {
            long seconds = Long.parseLong(value.trim());
            if (seconds <= 0) return 0L;
            return seconds > 86_400L ? ABSOLUTE_MAX : seconds * 1_000L;
        } catch (NumberFormatException ignored) { return 0L; }
    }

    private static String trimSlash(String value) {
        String out = value == null ? "" : value.trim();
        while (out.endsWith("/")) out = out.substring(0, out.length() - 1);
        return out;
    }

    private static long clamp(long value, long minimum, long maximum) {
        return Math.max(minimum, Math.min(maximum, value));
    }
}
