/*
 * Parses a Content-Range value of the form "bytes first-last/total" into numbers, or returns null
 * for any input it does not accept. The length is last minus first plus one.
 */
package com.talnotia.skazka.download;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Strict bounded Content-Range parser. An unknown total (*) is reported as -1.
 */
final class HttpContentRange {
    /**
     * matches() must cover the whole trimmed string, so extra text is rejected; the
     * case-insensitive flag lets "Bytes" and "BYTES" through.
     */
    private static final Pattern VALUE = Pattern.compile(
            "bytes ([0-9]+)-([0-9]+)/([0-9]+|\\*)", Pattern.CASE_INSENSITIVE);
    final long first;
    final long last;
    final long total;
    final long length;

    private HttpContentRange(long first, long last, long total, long length) {
        this.first = first; this.last = last; this.total = total; this.length = length;
    }

    static HttpContentRange parse(String value) {
        if (value == null) return null;
        Matcher matcher = VALUE.matcher(value.trim());
        if (!matcher.matches()) return null;
        try {
            long first = Long.parseLong(matcher.group(1));
            long last = Long.parseLong(matcher.group(2));
            long total = "*".equals(matcher.group(3)) ? -1L : Long.parseLong(matcher.group(3));
            // Rejects an inverted range and a known total that is not beyond the last byte; "bytes
            // 0-99/100" passes with length 100, while "bytes 0-100/100" fails.
            if (last < first || (total != -1L && total <= last)) return null;
            long length = Math.addExact(Math.subtractExact(last, first), 1L);
            return new HttpContentRange(first, last, total, length);
        } catch (NumberFormatException | ArithmeticException rejected) {
            return null;
        }
    }
}
