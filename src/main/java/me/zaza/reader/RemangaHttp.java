/*
 * Sends one JSON request to the installed ReManga source package's API and returns the parsed,
 * normalized response. request checks the account transaction, the connection and the package
 * policy. It then lets the package's OTA rules rewrite the method, path and body, and keeps the
 * final URL to the package's allowed hosts and API origin. The package hash and connection
 * revision are captured before traffic and rechecked by requireCurrent before a body is written
 * and before a result is returned. SourceNetworkBudget is one process-wide cooldown shared by
 * every call after a 429 or 503.
 */
package me.zaza.reader;

import android.content.Context;

import com.talnotia.skazka.source.runtime.SourceProgramJson;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Locale;
import java.util.Map;

import org.json.JSONObject;

final class RemangaHttp {
    static String get(Context context, String path) throws Exception {
        return request(context, "GET", path, null, "").toString();
    }

    /**
     * token must be non-null, and an empty one sends no Authorization header. Non-2xx responses
     * throw Failure, while policy, host, size or content-type problems throw IOException.
     * Interruption, or a package or connection change, throws InterruptedIOException.
     */
    static JSONObject request(Context context, String method, String path, JSONObject body, String token) throws Exception {
        SiteAccountTransaction.requireCurrentWrite();
        SourceConnections.require(context, RemangaUrls.ID);
        SourcePackageDefinition source = SourcePackageManager.current(RemangaUrls.ID);
        if (source == null) throw new IOException("Пакет источника не установлен");
        RemangaHttpPolicy.request(source, method, path, body, token);
        SourceOtaRules.Plan otaPlan = source.ota == null
                ? new SourceOtaRules.Plan(method, path, body, null)
                : source.ota.plan(method, path, body);
        // Checked after the plan is applied, so a rewritten path cannot send the request outside
        // the allowed hosts or the origin of apiBase.
        URL url = new URL(source.apiBase + otaPlan.path);
        if (!source.descriptor.sources.get(0).allowedHosts.contains(url.getHost())
                || !SourceOtaRules.origin(url.toString()).equals(SourceOtaRules.origin(source.apiBase))) {
            throw new IOException("Адрес API не разрешён");
        }
        // Captured before any traffic; requireCurrent compares against it to detect a connection
        // change while the request runs.
        long connectionRevision = SourceConnections.revision(context, RemangaUrls.ID);
        body = otaPlan.body;
        // Throws Failure with the remaining cooldown before any connection is opened if a 429/503
        // has paused requests.
        SourceNetworkBudget.require(url.toString());
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        try {
            // Redirects are not followed, so a 3xx falls into the non-2xx branch and becomes a
            // Failure instead of reaching an unchecked host.
            connection.setInstanceFollowRedirects(false);
            connection.setConnectTimeout(12000);
            connection.setReadTimeout(20000);
            connection.setRequestMethod(otaPlan.method);
            connection.setRequestProperty("User-Agent", InstalledVersion.sourceUserAgent(context));
            // Package headers are set after Referer, so they may replace it, but the Accept,
            // Accept-Encoding and Authorization values set later always win.
            connection.setRequestProperty("Referer", (source.ota == null ? RemangaUrls.BASE
                    : source.ota.websites.get(0)) + "/");
            if (source.ota != null) {
                for (Map.Entry<String, String> header : source.ota.headers.entrySet()) {
                    connection.setRequestProperty(header.getKey(), header.getValue());
                }
            }
            connection.setRequestProperty("Accept", "application/json");
            connection.setRequestProperty("Accept-Encoding", "identity");
            if (!token.isEmpty()) connection.setRequestProperty("Authorization", "Bearer " + token);
            if (body != null) {
                byte[] payload = body.toString().getBytes(StandardCharsets.UTF_8);
                // Bodies over 64 KiB are refused before connecting; fixed-length mode then sends
                // exactly payload.length bytes.
                if (payload.length > 65536) throw new IOException("site_request_too_large");
                connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                connection.setDoOutput(true);
                connection.setFixedLengthStreamingMode(payload.length);
                requireCurrent(context, source, connectionRevision);
                try (OutputStream out = connection.getOutputStream()) { out.write(payload); }
            }
            int status = connection.getResponseCode();
            // Pauses all later requests and still falls through to throw a Failure below.
            if (status == 429 || status == 503) {
                SourceNetworkBudget.pause(status, connection.getHeaderField("Retry-After"));
            }
            if (status < 200 || status >= 300) {
                throw new Failure(status, connection.getHeaderField("Retry-After"), url.toString());
            }
            if (status == 204) {
                requireCurrent(context, source, connectionRevision);
                return otaPlan.normalize(new JSONObject());
            }
            String contentType = connection.getHeaderField("Content-Type");
            if (contentType == null || !contentType.toLowerCase(Locale.ROOT).contains("application/json")) {
                throw new IOException("invalid_remanga_content_type");
            }
            // getContentLengthLong is -1 when the length is unknown and passes this check; the
            // read loop applies the same 4194304-byte cap to the bytes actually received.
            long advertised = connection.getContentLengthLong();
            if (advertised > 4194304L) throw new IOException("Слишком большой ответ Remanga");
            try (InputStream in = connection.getInputStream();
                 ByteArrayOutputStream out = new ByteArrayOutputStream()) {
                byte[] buffer = new byte[8192];
                int count;
                while ((count = in.read(buffer)) != -1) {
                    if (Thread.currentThread().isInterrupted()) throw new InterruptedIOException();
                    if (out.size() + count > 4194304) throw new IOException("Слишком большой ответ Remanga");
                    out.write(buffer, 0, count);
                }
                // Rechecked after the whole body arrived and before parsing, so data from a
                // replaced package or connection is never returned.
                requireCurrent(context, source, connectionRevision);
                return otaPlan.normalize(SourceProgramJson.parse(out.toString("UTF-8")));
            }
        } finally {
            connection.disconnect();
        }
    }

    /**
     * Repeats the entry checks and adds interruption, an unchanged package sha256 and an unchanged
     * connection revision; every mismatch is reported as InterruptedIOException, like a
     * cancellation.
     */
    private static void requireCurrent(Context context, SourcePackageDefinition source, long revision) throws Exception {
        SiteAccountTransaction.requireCurrentWrite();
        SourceConnections.require(context, RemangaUrls.ID);
        SourcePackageDefinition current = SourcePackageManager.current(RemangaUrls.ID);
        if (Thread.currentThread().isInterrupted() || current == null
                || !current.sha256.equals(source.sha256)
                || revision != SourceConnections.revision(context, RemangaUrls.ID)) {
            throw new InterruptedIOException("source_program_changed");
        }
    }

    /** Общая пауза запросов после ответов 429/503. */
    static final class SourceNetworkBudget {
        /**
         * Wall-clock millis until which require rejects; 0 at start, so nothing is blocked before
         * pause.
         */
        private static long next;
        private static int rejection = 429;

        static synchronized void require(String url) throws IOException {
            long wait = next - System.currentTimeMillis();
            if (wait > 0) throw new Failure(rejection, wait, url);
        }

        /**
         * Never shortens an existing cooldown. When retryAfterMs yields zero or less, 60 s is
         * used: a 503 at time T without a header sets next to at least T + 60000, and until then
         * require throws Failure(503, remaining, url).
         */
        static synchronized void pause(int status, String header) {
            long parsed = SyncPlan.retryAfterMs(header, System.currentTimeMillis());
            next = Math.max(next, System.currentTimeMillis() + (parsed <= 0 ? 60_000L : parsed));
            rejection = status;
        }
    }

    static final class Failure extends IOException implements HubSourceFailure.HttpInfo {
        final int status;
        final long retryAfterMs;
        final String address;

        Failure(int status, String header) { this(status, header, ""); }

        Failure(int status, String header, String address) {
            this(status, SyncPlan.retryAfterMs(header, System.currentTimeMillis()), address);
        }

        Failure(int status, long retryAfterMs, String address) {
            super("Remanga HTTP " + status);
            this.status = status;
            // Negative delays become 0 and a null address becomes empty, so the accessors never
            // return negative or null.
            this.retryAfterMs = Math.max(0, retryAfterMs);
            this.address = address == null ? "" : address;
        }

        @Override public int status() { return status; }
        @Override public long retryAfterMillis() { return retryAfterMs; }
        @Override public String address() { return address; }
    }

    private RemangaHttp() {}
}
