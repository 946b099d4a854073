/*
 * Sends one JSON request to the source's API and returns the parsed reply, guarding each step on
 * the way. request checks the path, token and installed package, and lets the package's OTA rules
 * rewrite the method, path and body. It then confirms that the final URL stays on an allowed host
 * and on the API origin, and opens a connection that does not follow redirects. The reply is read
 * under a 4 MiB cap and parsed only if the package hash and connection revision are unchanged
 * since the call began. Non-2xx statuses become Failure, and a 429 arms the shared
 * SourceNetworkBudget so that later calls are refused until the pause ends.
 */
package me.zaza.reader;

import android.content.Context;

import com.talnotia.skazka.source.runtime.SourceOperationPrograms;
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

final class MangaLibHttp {
    static String get(Context c, String path) throws Exception {
        // Sends no body and an empty token, so no Authorization header is set, and the normalized
        // JSON is turned back into text for the caller to parse.
        return request(c, "GET", path, null, "").toString();
    }
    static JSONObject request(Context c, String method, String path, JSONObject body, String token)
            throws Exception {
        SiteAccountTransaction.requireCurrentWrite();
        SourceConnections.require(c, "mangalib");
        SourcePackageDefinition definition = SourcePackageManager.current("mangalib");
        if (definition == null) throw new IOException("Пакет источника не установлен");
        // The path is appended to apiBase, so it must begin with a single slash. A leading '//', a
        // backslash or '..' could name another host or step out of the API prefix.
        if (!path.startsWith("/") || path.startsWith("//") || path.contains("\\") ||
                path.contains("..") || path.length() > 2048) {
            throw new IOException("Некорректный запрос источника");
        }
        SourceOperationPrograms.validateRequest(method, path, body);
        // The token goes straight into a header, so CR or LF would break the header line. An empty
        // token means an anonymous request, while null is rejected.
        if (token == null || token.length() > 16000 || token.contains("\n") || token.contains("\r")) {
            throw new IOException("invalid_source_token");
        }
        // Without OTA rules the plan keeps the caller's method, path and body unchanged.
        SourceOtaRules.Plan otaPlan = definition.ota == null
                ? new SourceOtaRules.Plan(method, path, body, null)
                : definition.ota.plan(method, path, body);
        URL url = new URL(definition.apiBase + otaPlan.path);
        // This check runs after planning because the rewritten path decides the final URL. The
        // host must be on the first source's allowed list, and the origin must equal apiBase's
        // origin.
        if (!definition.descriptor.sources.get(0).allowedHosts.contains(url.getHost()) ||
                !SourceOtaRules.origin(url.toString()).equals(SourceOtaRules.origin(definition.apiBase))) {
            throw new IOException("Адрес API не разрешён");
        }
        // Taken before the network call and compared after the read, so a connection change during
        // the request discards the reply.
        long authorizationRevision = SourceConnections.revision(c, "mangalib");
        JSONObject sourceBody = otaPlan.body;
        if (!token.isEmpty()) {
            SessionStore.Session authSession = new SessionStore(c).get("api.cdnlibs.org");
            if (authSession != null) {
                JSONObject sessionToken = new JSONObject(authSession.token);
                // A token equal to the stored session's access token belongs to the API origin
                // saved with it, or to a fixed default when none was saved. If the package now
                // points at another origin, the token is not sent and a new sign-in is required.
                if (token.equals(sessionToken.optString("access")) &&
                        !SourceOtaRules.origin(definition.apiBase)
                                .equals(sessionToken.optString("apiOrigin",
                                        SourceOtaRules.origin("https://api.cdnlibs.org/api")))) {
                    throw new IOException("source_sign_in_required");
                }
            }
        }
        // Throws while an earlier 429 pause is still running, before any connection is opened.
        SourceNetworkBudget.require();
        HttpURLConnection conn = (HttpURLConnection) url.openConnection();
        try {
            // With redirects off, a 3xx reply falls into the non-2xx Failure branch instead of
            // reaching a host that was never checked.
            conn.setInstanceFollowRedirects(false);
            conn.setConnectTimeout(12_000);
            conn.setReadTimeout(20_000);
            conn.setRequestMethod(otaPlan.method);
            conn.setRequestProperty("User-Agent", InstalledVersion.sourceUserAgent(c));
            conn.setRequestProperty("Site-Id", "1");
            conn.setRequestProperty("Referer",
                    (definition.ota == null ? "https://mangalib.me" : definition.ota.websites.get(0)) + "/");
            // Package headers are applied after the defaults and can replace User-Agent, Site-Id
            // or Referer. Accept, Accept-Encoding and Authorization are set afterwards and always
            // override them.
            if (definition.ota != null) for (java.util.Map.Entry<String, String> header : definition.ota.headers.entrySet()) {
                conn.setRequestProperty(header.getKey(), header.getValue());
            }
            conn.setRequestProperty("Accept", "application/json");
            // Requests an uncompressed reply, so the size limits below count the same bytes that
            // get parsed.
            conn.setRequestProperty("Accept-Encoding", "identity");
            if (!token.isEmpty()) conn.setRequestProperty("Authorization", "Bearer " + token);
            if (sourceBody != null) {
                byte[] bytes = sourceBody.toString().getBytes(StandardCharsets.UTF_8);
                // A body over 64 KiB is refused before the output stream opens. Fixed-length
                // streaming then sends exactly bytes.length bytes.
                if (bytes.length > 64 * 1024) throw new IOException("site_request_too_large");
                conn.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                conn.setDoOutput(true);
                conn.setFixedLengthStreamingMode(bytes.length);
                // The current write is checked a second time immediately before the body is sent,
                // not only on entry.
                SiteAccountTransaction.requireCurrentWrite();
                try (OutputStream out = conn.getOutputStream()) { out.write(bytes); }
            }
            int status = conn.getResponseCode();
            // The pause is set before the status check throws, so a 429 both fails this call and
            // blocks later ones.
            if (status == 429) SourceNetworkBudget.pause(conn.getHeaderField("Retry-After"));
            if (status < 200 || status >= 300) throw new Failure(status, conn.getHeaderField("Retry-After"),
                    url.toString());
            String type = conn.getHeaderField("Content-Type");
            if (type == null || !type.toLowerCase(Locale.ROOT).contains("application/json")) {
                throw new IOException("invalid_mangalib_content_type");
            }
            // A declared length over 4 MiB fails early. The loop still counts bytes, because the
            // header may be absent (-1) or understate the body.
            if (conn.getContentLengthLong() > 4L * 1024 * 1024) throw new IOException("Слишком большой ответ MangaLib");
            try (InputStream in = conn.getInputStream();
                 ByteArrayOutputStream out = new ByteArrayOutputStream()) {
                byte[] chunk = new byte[8192];
                int read;
                while ((read = in.read(chunk)) != -1) {
                    // Interruption is checked on every 8 KiB chunk, so a cancelled thread stops
                    // reading mid-body.
                    if (Thread.currentThread().isInterrupted()) throw new InterruptedIOException();
                    if (out.size() + read > 4 * 1024 * 1024) throw new IOException("Слишком большой ответ MangaLib");
                    out.write(chunk, 0, read);
                }
                // If the package was removed or replaced by hash, or the connection revision
                // moved, the reply may belong to another program or account and is dropped.
                SourceConnections.require(c, "mangalib");
                SourcePackageDefinition current = SourcePackageManager.current("mangalib");
                if (current == null || !current.sha256.equals(definition.sha256) ||
                        authorizationRevision != SourceConnections.revision(c, "mangalib")) {
                    throw new IOException("source_program_changed");
                }
                // The plan's normalize maps the reply back into the shape callers expect after any
                // OTA rewrite.
                return otaPlan.normalize(SourceProgramJson.parse(out.toString("UTF-8")));
            }
        } finally {
            conn.disconnect();
        }
    }
    private MangaLibHttp() {}
    /**
     * Carries the HTTP status, the Retry-After delay converted to milliseconds at construction
     * time, and the requested URL, exposed through HubSourceFailure.HttpInfo.
     */
    static final class Failure extends IOException implements HubSourceFailure.HttpInfo {
        final int status;
        final long retryAfterMs;
        final String address;
        Failure(int status, String retryAfter) {
            this(status, retryAfter, "");
        }
        Failure(int status, String retryAfter, String address) {
            super("MangaLib HTTP " + status);
            this.status = status;
            this.retryAfterMs = SyncPlan.retryAfterMs(retryAfter, System.currentTimeMillis());
            this.address = address == null ? "" : address;
        }
        @Override public int status() { return status; }
        @Override public long retryAfterMillis() { return retryAfterMs; }
        @Override public String address() { return address; }
    }
    /**
     * A process-wide gate shared by every request. next holds the earliest epoch millisecond at
     * which a request may start, and both methods lock the class so that require and pause see the
     * same value.
     */
    static final class SourceNetworkBudget {
        private static long next;
        static synchronized void require() throws IOException {
            if (System.currentTimeMillis() < next) throw new IOException("Подождите перед следующим запросом MangaLib");
        }
        static synchronized void pause(String retryAfter) {
            long delay = SyncPlan.retryAfterMs(retryAfter, System.currentTimeMillis());
            // A delay of zero or less, as for a missing header, falls back to 60 seconds.
            // Otherwise, a delay of 5000 blocks requests until now + 5000 ms.
            next = System.currentTimeMillis() + (delay <= 0 ? 60_000 : delay);
        }
    }
}
