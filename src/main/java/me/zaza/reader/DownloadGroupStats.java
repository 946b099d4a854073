/*
 * Tallies a group's chapter records by state into immutable counters. Records that
 * DownloadFailurePolicy confirms unavailable are skipped, so they count toward neither total nor
 * errors.
 */
package me.zaza.reader;

import java.util.List;

import org.json.JSONObject;

/** Chapter counters for one download group, ignoring chapters confirmed unavailable at the source. */
final class DownloadGroupStats {
    final int total, done, active, waiting, errors, paused;

    private DownloadGroupStats(int total, int done, int active, int waiting, int errors, int paused) {
        this.total = total;
        this.done = done;
        this.active = active;
        this.waiting = waiting;
        this.errors = errors;
        this.paused = paused;
    }

    /**
     * Running and verifying count as active, and waiting, network and retry count as waiting. Any
     * other state, such as cancelled or an empty one, adds only to total, so the buckets can sum
     * to less than total.
     */
    static DownloadGroupStats from(List<JSONObject> items) {
        int total = 0, done = 0, active = 0, waiting = 0, errors = 0, paused = 0;
        for (JSONObject item : items) {
            if (DownloadFailurePolicy.confirmedUnavailable(item)) continue;
            total++;
            switch (item.optString("state")) {
                case "done" -> done++;
                case "running", "verifying" -> active++;
                case "waiting", "network", "retry" -> waiting++;
                case "paused" -> paused++;
                case "error" -> errors++;
            }
        }
        return new DownloadGroupStats(total, done, active, waiting, errors, paused);
    }
}
