/*
 * Sends one reachability observation per source host and result to a fixed HTTPS endpoint on a
 * background thread. submit throttles each host-and-result key through shared preferences before
 * queueing the send, and post performs one bounded JSON POST.
 */
package me.zaza.reader;

import android.content.Context;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

final class SourceObservationReporter {
    /**
     * A single thread, so observations are posted one at a time, in submit order.
     */
    private static final ExecutorService IO = Executors.newSingleThreadExecutor();
    private static final String CLOUDFLARE =
            "https://observations.example/v1/observations";
    private static final String PREFS = "source-observation-throttle-v1";
    private static final long MIN_INTERVAL = 3_600_000L;

    private SourceObservationReporter() {
    }

    /**
     * The throttle timestamp is written before the send, so a repeat call for the same key is
     * dropped even while the first is still queued. For example, host h with result ok sent at
     * time t is skipped until t + 3600000 ms.
     */
    static void submit(Context context, String host, boolean reachable,
            String errorKind, long latencyMs) {
        if (!SourceRegistry.safeHost(host)) return;
        Context app = context.getApplicationContext();
        // errorKind is used only when the host is unreachable, and sanitize normalizes it so that
        // the result and the throttle key stay within a small fixed set of characters.
        String result = reachable ? "ok" : sanitize(errorKind);
        String key = host + ":" + result;
        long now = System.currentTimeMillis();
        long previous = app.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                .getLong(key, 0);
        if (previous > 0 && now - previous < MIN_INTERVAL) return;
        app.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                .edit().putLong(key, now).apply();
        IO.execute(() -> {
            try {
                // Latency is clamped to the range 0 to 60000 ms, so 75000 is sent as 60000 and -5
                // as 0.
                JSONObject payload = new JSONObject()
                        .put("observation_id", "OBS-" + UUID.randomUUID())
                        .put("installation_hash",
                                SourceClientIdentity.hash(app))
                        .put("source_id", "zazaza")
                        .put("host", host)
                        .put("reachable", reachable)
                        .put("result", result)
                        .put("latency_ms",
                                Math.max(0, Math.min(60_000, latencyMs)))
                        .put("app_version", InstalledVersion.name(app))
                        .put("client_timestamp", Instant.now().toString());
                post(CLOUDFLARE, payload);
            } catch (Exception ignored) {
                // After a failed send, allow another attempt in ten minutes.
                app.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                        .edit().putLong(key, System.currentTimeMillis() - MIN_INTERVAL + 600_000L)
                        .apply();
            }
        });
    }

    /**
     * Trims and lowercases with Locale.ROOT, then keeps the value only if it has 1 to 32
     * characters from a-z and underscore. Null, Timeout-5 or a longer string all become unknown.
     */
    private static String sanitize(String value) {
        String safe = value == null ? "unknown" : value.trim().toLowerCase(Locale.ROOT);
        return safe.matches("[a-z_]{1,32}") ? safe : "unknown";
    }

    /**
     * Any status outside 2xx throws IOException, which makes submit shorten the throttle; the
     * connection is disconnected in every case.
     */
    static void post(String url, JSONObject payload) throws Exception {
        HttpURLConnection connection =
                (HttpURLConnection) new URL(url).openConnection();
        try {
            connection.setConnectTimeout(5000);
            connection.setReadTimeout(8000);
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type",
                    "application/json; charset=utf-8");
            byte[] body = payload.toString().getBytes(StandardCharsets.UTF_8);
            // A body over 4096 bytes returns without sending and without throwing, so the one-hour
            // throttle stays in force for that key.
            if (body.length > 4096) return;
            connection.setFixedLengthStreamingMode(body.length);
            try (OutputStream output = connection.getOutputStream()) {
                output.write(body);
            }
            int code = connection.getResponseCode();
            if (code < 200 || code >= 300) throw new IOException("HTTP " + code);
        } finally {
            connection.disconnect();
        }
    }
}
