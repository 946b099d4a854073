/*
 * Computes a retry time in epoch milliseconds from a Retry-After value or a reset time, accepting
 * server hints only within 24 hours and otherwise falling back to one minute.
 */
package me.zaza.reader;

import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;

final class HubContributionRetryPolicy {
  static final long MAX_DELAY = 24L * 60L * 60L * 1000L;
  static final long DEFAULT_DELAY = 60_000L;

  private HubContributionRetryPolicy() {}

  static long retryAt(long now, String retryAfter, long resetAt) {
    long retryAt = serverRetryAt(now, retryAfter, resetAt);
    // serverRetryAt returns 0 when no hint is usable, which selects now plus DEFAULT_DELAY.
    return retryAt > 0L ? retryAt : now + DEFAULT_DELAY;
  }

  static long serverRetryAt(long now, String retryAfter, long resetAt) {
    if (retryAfter != null && !retryAfter.trim().isEmpty()) {
      String value = retryAfter.trim();
      try {
        // Delta seconds from 0 to 86400 are accepted with a one-second floor: "0" gives now+1000
        // and "90" gives now+90000.
        long seconds = Long.parseLong(value);
        if (seconds >= 0 && seconds <= MAX_DELAY / 1_000L)
          return now + Math.max(1_000L, seconds * 1_000L);
      } catch (Exception ignored) {}
      try {
        // Otherwise an RFC 1123 date from now up to 24 hours ahead is used, again at least one
        // second ahead.
        long date = ZonedDateTime.parse(
            value, DateTimeFormatter.RFC_1123_DATE_TIME).toInstant().toEpochMilli();
        if (date >= now && date - now <= MAX_DELAY)
          return Math.max(now + 1_000L, date);
      } catch (Exception ignored) {}
    }
    // resetAt applies only when both forms are absent or unusable and it lies within the next 24
    // hours.
    if (resetAt > now && resetAt - now <= MAX_DELAY) return resetAt;
    return 0L;
  }
}
