/*
 * Meters speculative image downloads per UTC day in private SharedPreferences: allowed gates a
 * background request and spent records its bytes afterwards. A stored day that differs from today
 * counts as zero spent, so each new day starts fresh.
 */
package me.zaza.reader;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.IOException;

/** Local daily allowance for speculative reading. User opens bypass it. */
final class ReaderPrefetchBudget {
  static final long DAILY_BYTES = 64L * 1024 * 1024;
  static final long FREE_BYTES = 70L * 1024 * 1024;

  /** Returns the private budget store. */
  static SharedPreferences prefs(Context context) {
    return context.getSharedPreferences("reader-prefetch-budget", Context.MODE_PRIVATE);
  }

  /** Returns the current day number derived from wall-clock time. */
  static long day() {
    return System.currentTimeMillis() / 86_400_000L;
  }

  /** Returns whether this request may spend bytes within the daily budget. */
  static boolean allowed(Context context, boolean userInitiated) {
    // User-initiated requests are never limited.
    if (userInitiated) return true;
    try {
      // Refused when the cache volume has under 70 MiB free or its location cannot be resolved.
      if (ReaderImageFiles.cacheRoot(context).getUsableSpace() < FREE_BYTES) return false;
      SharedPreferences prefs = prefs(context);
      return prefs.getLong("day", -1) != day() || prefs.getLong("bytes", 0) < DAILY_BYTES;
    } catch (IOException error) {
      return false;
    }
  }

  /** Adds spent bytes to today's total, capped at the daily limit. */
  static synchronized void spent(Context context, long bytes) {
    if (bytes <= 0) return;
    SharedPreferences prefs = prefs(context);
    long currentDay = day();
    long spent = prefs.getLong("day", -1) == currentDay ? prefs.getLong("bytes", 0) : 0;
    // With 60 MiB already recorded, adding 10 MiB stores 64 MiB; commit writes synchronously.
    prefs.edit()
        .putLong("day", currentDay)
        .putLong("bytes", Math.min(DAILY_BYTES, Math.max(0, spent) + bytes))
        .commit();
  }

  private ReaderPrefetchBudget() {}
}
