/*
 * Sends unknown mirror hosts of the zazaza source to Skazka for review and follows that review
 * through the signed source registry. observe records a host that a page or chapter redirected to
 * and asks for the registry job; flush, run by that job, posts each recorded host once to the
 * registry service. registry hands every applied registry revision to SourceMirrorRecovery on a
 * background thread, and that recovery reports each zazaza row back through registryStatus: a
 * trusted host is done and forgotten, a candidate host stays under review. awaitingReview and
 * reviewMessage tell the job and the download queue what is still open. A host counts as awaiting
 * review for seven days after it was observed.
 */
package me.zaza.reader;

import android.content.Context;
import android.content.SharedPreferences;

import java.time.Instant;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

final class SourceCandidateReporter {
    private static final String PREFS = "source-candidates-v1";
    private static final String PATH = "/v1/source-candidates";
    private static final long REVIEW_WINDOW = 7L * 24L * 60L * 60L * 1000L;
    /**
     * A single thread, so registry revisions are handed to SourceMirrorRecovery in the order they
     * were applied.
     */
    private static final ExecutorService IO = Executors.newSingleThreadExecutor();

    private SourceCandidateReporter() {
    }

    /**
     * Only safe https hosts are kept, and a host already recorded keeps its state, so repeated
     * redirects to it are posted once.
     */
    static synchronized void observe(Context context, String url) {
        String host = SourceRegistry.host(url);
        if (!SourceRegistry.safeHost(host)) return;
        SharedPreferences prefs = prefs(context);
        if (!prefs.contains(host)) {
            try {
                prefs.edit().putString(host, new JSONObject().put("state", "pending")
                        .put("observedAt", System.currentTimeMillis()).toString()).apply();
            } catch (Exception ignored) {}
        }
        SourceRegistryJob.schedule(context, true);
    }

    /**
     * Posts every pending host, trying the registry hosts in SourceRegistryClient's order, and
     * drops hosts whose review window has passed. Returns true when no host is left unsent.
     */
    static synchronized boolean flush(Context context) {
        Context app = context.getApplicationContext();
        SharedPreferences prefs = prefs(app);
        boolean flushed = true;
        long now = System.currentTimeMillis();
        for (Map.Entry<String, ?> entry : prefs.getAll().entrySet()) {
            String host = entry.getKey();
            JSONObject record = record(prefs, host);
            if (now - record.optLong("observedAt") > REVIEW_WINDOW) {
                prefs.edit().remove(host).apply();
                continue;
            }
            if (!"pending".equals(record.optString("state"))) continue;
            boolean sent = false;
            for (String base : new String[]{SourceRegistryClient.HOSTKEY_BASE,
                    SourceRegistryClient.CF_BASE}) {
                if (Thread.currentThread().isInterrupted()) return false;
                try {
                    SourceObservationReporter.post(base + PATH, new JSONObject()
                            .put("candidate_id", "CAND-" + UUID.randomUUID())
                            .put("installation_hash", SourceClientIdentity.hash(app))
                            .put("source_id", "zazaza")
                            .put("host", host)
                            .put("observed_at", Instant.ofEpochMilli(
                                    record.optLong("observedAt")).toString())
                            .put("app_version", InstalledVersion.name(app)));
                    sent = true;
                    break;
                } catch (Exception ignored) {
                    // the next registry host is tried
                }
            }
            if (!sent) {
                flushed = false;
                continue;
            }
            try {
                prefs.edit().putString(host, record.put("state", "sent")
                        .put("sentAt", System.currentTimeMillis()).toString()).apply();
            } catch (Exception ignored) {}
        }
        return flushed;
    }

    /**
     * Called by SourceRegistry for every applied revision. The recovery probes the network, so it
     * runs here on a background thread, and it rechecks revision and deadline itself.
     */
    static void registry(Context context, JSONArray rows, long revision, long generatedAt,
                         long expiresAt) {
        Context app = context.getApplicationContext();
        IO.execute(() -> {
            try {
                SourceMirrorRecovery.applyRegistry(app, rows, revision, generatedAt, expiresAt);
            } catch (Exception ignored) {
                // the next revision or job run tries again
            }
        });
    }

    /**
     * Only hosts this device observed are updated, and a status from an older revision than the
     * last one recorded for the host is ignored.
     */
    static synchronized void registryStatus(Context context, String host, long revision,
                                            long changedAt, boolean trusted) {
        SharedPreferences prefs = prefs(context);
        if (!prefs.contains(host)) return;
        JSONObject record = record(prefs, host);
        if (record.optLong("revision") > revision) return;
        if (trusted) {
            prefs.edit().remove(host).apply();
            return;
        }
        try {
            prefs.edit().putString(host, record.put("state", "review").put("revision", revision)
                    .put("changedAt", changedAt).toString()).apply();
        } catch (Exception ignored) {}
    }

    static synchronized boolean awaitingReview(Context context) {
        SharedPreferences prefs = prefs(context);
        long now = System.currentTimeMillis();
        for (String host : prefs.getAll().keySet()) {
            JSONObject record = record(prefs, host);
            if (!"pending".equals(record.optString("state"))
                    && now - record.optLong("observedAt") <= REVIEW_WINDOW) return true;
        }
        return false;
    }

    /**
     * A queue row waiting for its redirect host gets a message while that host is still to be
     * sent or under review; any other row gets "".
     */
    static synchronized String reviewMessage(Context context, JSONObject item) {
        String host = item.optString("sourcePendingHost");
        if (host.isEmpty() || !prefs(context).contains(host)) return "";
        return "pending".equals(record(prefs(context), host).optString("state"))
                ? "Новый адрес будет отправлен в Skazka на проверку. Скачанные страницы сохранены."
                : "Новый адрес отправлен в Skazka на проверку. Скачанные страницы сохранены.";
    }

    private static JSONObject record(SharedPreferences prefs, String host) {
        try {
            return new JSONObject(prefs.getString(host, "{}"));
        } catch (Exception ignored) {
            return new JSONObject();
        }
    }

    private static SharedPreferences prefs(Context context) {
        return context.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }
}
