/*
 * Remembers on this device how each source host answered: the time of its last success, the time
 * of its last failure and the failures since that success. priority turns this into the local
 * part of a host's rank, which SourceRegistry adds to the registry's own priority when it orders
 * mirrors. A host whose last answer was a success gets 10, and each failure of the last day takes
 * 10 off, at most 50; a host never seen gets 0. The failure kind and the latency are not weighed.
 */
package me.zaza.reader;

import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONObject;

final class SourceLocalHealth {
    private static final String PREFS = "source-local-health-v1";
    private static final long DAY = 24L * 60L * 60L * 1000L;

    private SourceLocalHealth() {
    }

    static synchronized void success(Context context, String host, long latencyMs) {
        JSONObject record = read(context, host);
        try {
            record.put("success", System.currentTimeMillis()).put("failures", 0);
        } catch (Exception ignored) {}
        write(context, host, record);
    }

    static synchronized void failure(Context context, String host, String kind, long latencyMs) {
        JSONObject record = read(context, host);
        try {
            record.put("failure", System.currentTimeMillis())
                    .put("failures", record.optInt("failures") + 1);
        } catch (Exception ignored) {}
        write(context, host, record);
    }

    static synchronized int priority(Context context, String host) {
        JSONObject record = read(context, host);
        long success = record.optLong("success"), failure = record.optLong("failure");
        int score = success > 0 && success >= failure ? 10 : 0;
        if (failure > 0 && System.currentTimeMillis() - failure < DAY)
            score -= 10 * Math.min(5, record.optInt("failures"));
        return score;
    }

    private static JSONObject read(Context context, String host) {
        try {
            return new JSONObject(prefs(context).getString(host, "{}"));
        } catch (Exception ignored) {
            return new JSONObject();
        }
    }

    private static void write(Context context, String host, JSONObject record) {
        prefs(context).edit().putString(host, record.toString()).apply();
    }

    private static SharedPreferences prefs(Context context) {
        return context.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }
}
