/*
 * Gives the whole process one transfer rate meter through static calls, so start, add and end
 * calls for any key feed the single rate() figure.
 */
package me.zaza.reader;

import com.talnotia.skazka.download.TransferRateMeter;

/** Facade over one shared transfer rate meter. */
final class DownloadMeter {
    private static final TransferRateMeter SHARED = new TransferRateMeter();

    static void start(String key) {
        SHARED.start(key);
    }

    static void add(String key, int bytes) {
        SHARED.add(key, bytes);
    }

    static void end(String key) {
        SHARED.end(key);
    }

    static long rate() {
        return SHARED.rateBytesPerSecond();
    }
}
