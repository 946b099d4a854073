/*
 * Reads an HTTP Retry-After value as a wait in milliseconds. The value is either a number of
 * seconds or an HTTP date (RFC 1123). Missing, blank, unreadable or past values give 0. Very large
 * second counts saturate at Long.MAX_VALUE instead of overflowing, so callers must still guard
 * now + wait.
 */
package com.talnotia.skazka.download;

import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;

/** Retry-After header parsing shared by the throttle and its callers. */
public final class RetryAfter {
    private RetryAfter() {
    }

    /** "120" gives 120000; a date 90 s after now gives 90000. */
    public static long millis(String header, long now) {
        if (header == null || header.trim().isEmpty()) return 0L;
        String value = header.trim();
        if (value.matches("[0-9]+")) {
            // More than 18 digits cannot be a long number of milliseconds anyway.
            if (value.length() > 18) return Long.MAX_VALUE;
            long seconds = Long.parseLong(value);
            return seconds > Long.MAX_VALUE / 1_000L ? Long.MAX_VALUE : seconds * 1_000L;
        }
        try {
            long target = ZonedDateTime.parse(value, DateTimeFormatter.RFC_1123_DATE_TIME)
                    .toInstant().toEpochMilli();
            return Math.max(0L, target - now);
        } catch (RuntimeException unreadable) {
            return 0L;
        }
    }
}
