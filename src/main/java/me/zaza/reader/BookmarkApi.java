/*
 * Implements the sync transport over the remote bookmark service: it reads one element's bookmark,
 * saves progress, and resolves chapter context and cross-translation content proofs. Every call
 * goes through post, which checks source capabilities. It then either runs the "zazaza" account
 * program for the bookmark action, routing that program's HTTP calls back into request, or sends a
 * direct POST. request applies the OTA plan, checks the session and API origin, reads a
 * size-limited JSON response, and aborts if the source package changed while it ran. The endpoint
 * fields record the last availability failure and its retry delay for callers to read.
 */
package me.zaza.reader;

import android.content.Context;
import android.os.SystemClock;

import com.talnotia.skazka.source.SourceCapability;
import com.talnotia.skazka.source.runtime.SourceProgramJson;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.NoRouteToHostException;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.util.Locale;

import javax.net.ssl.SSLException;

import org.json.JSONArray;
import org.json.JSONObject;

final class BookmarkApi implements SyncTransaction.Transport {
    /** Per-thread request counters: [0] number of requests, [1] total time spent in milliseconds. */
    static final ThreadLocal<long[]> metrics = ThreadLocal.withInitial(() -> new long[2]);
    /**
     * token is sent as the Bearer header and must match the stored session; agent is sent as
     * User-Agent.
     */
    final String token, agent;
    /**
     * context is null with the two-argument constructor, and then session checks, chapter store
     * lookups and account programs are all skipped. endpointErrorKind keeps the kind of the last
     * availability failure and starts as "network".
     */
    Context context; String endpointErrorKind = "network";
    /**
     * Set by request after connection-level failures, HTTP 429 or 5xx; both are reset after any
     * successfully parsed response.
     */
    boolean endpointUnavailable; long endpointRetryAfterMs;
    BookmarkApi(String token, String agent) { this.token = token; this.agent = agent; }
    /**
     * Keeps the application context rather than the caller's, for the stores and page loader used
     * later.
     */
    BookmarkApi(Context context, String token, String agent) { this(token, agent); this.context = context.getApplicationContext(); }

    /**
     * Returns the stored chapter when it already has a checkpoint or images and needs no metadata.
     * Otherwise it tries a complete cached chapter, then freshly loaded source pages, and recovers
     * the context from them. meta falls back to the cached or loaded record's syncMeta.
     */
    @Override public JSONObject chapterContext(JSONObject element, JSONObject meta) throws Exception {
        var stored = element.optJSONObject("chapter"); var url = element.optString("local");
        if (stored != null && (SourceLinkData.checkpoint(stored, 0) || SyncChapterRecord.imageCount(stored) > 0)
                && !SyncChapterRecord.needsMetadata(stored))
            return stored;
        // Without a context nothing can be looked up, so the stored value is returned as is,
        // possibly null.
        if (context == null) return stored;
        var cached = new ChapterStore(context).findUrl(url);
        // Only a complete cached chapter is used; a partial one falls through to a fresh load.
        if (cached != null && cached.optBoolean("complete")) {
            var recovered = SyncContentMatch.recoverContext(element, url, cached,
                    meta == null ? cached.optJSONObject("syncMeta") : meta);
            if (recovered != null) return recovered;
        }
        // Last resort: loads the normalized chapter URL from the source, and its recovery result
        // is returned even if null.
        var loaded = ReaderSourcePages.load(context, new JSONObject().put("url", UrlPolicy.chapterUrl(url)));
        return SyncContentMatch.recoverContext(element, url, loaded,
                meta == null ? loaded.optJSONObject("syncMeta") : meta);
    }

    /**
     * Builds proof that the chapter at from matches the chapter at to when switching translations.
     * Returns null when there is no context or the two URLs are not different translations.
     */
    @Override public JSONObject contentMatch(JSONObject element, String from, String to) throws Exception {
        if (context == null || !SyncPolicy.differentTranslation(from, to)) return null;
        var stored = element.optJSONObject("chapter");
        var meta = stored == null ? null : stored.optJSONObject("syncMeta");
        // Falls back to the work's saved syncMeta in LocalState, under the key "work:" plus the
        // element's work.
        if (meta == null) meta = new LocalState(context).get("work:" + element.optString("work")).optJSONObject("syncMeta");
        // The comparison needs a fingerprint. If the stored chapter lacks one, recovery is tried
        // from the cached from chapter, then from freshly loaded pages, and the result is written
        // back into element.
        if (stored == null || SyncContentMatch.fingerprint(stored).isEmpty()) {
            var recovered = stored == null ? null : SyncChapterRecord.recover(stored,
                    new ChapterStore(context).findUrl(from));
            if (recovered == null || SyncContentMatch.fingerprint(recovered).isEmpty())
                recovered = SyncContentMatch.recoverContext(element, from,
                        ReaderSourcePages.load(context, new JSONObject().put("url", UrlPolicy.chapterUrl(from))), meta);
            if (recovered == null || SyncContentMatch.fingerprint(recovered).isEmpty()) return null;
            element.put("chapter", recovered);
        }
        var target = ReaderSourcePages.load(context, new JSONObject().put("url", UrlPolicy.chapterUrl(to)));
        var pages = target.getJSONArray("pages");
        // Each target page is tagged with a sourceKey derived from its URL before the proof is
        // computed.
        for (int i = 0; i < pages.length(); i++) pages.getJSONObject(i).put("sourceKey",
                ReaderSourcePages.sourceKey(pages.getJSONObject(i).getString("url")));
        var proof = SyncContentMatch.proof(element, from, to, target);
        var old = element.optJSONObject("chapter");
        var oldFingerprint = old == null ? "" : SyncContentMatch.fingerprint(old);
        var newFingerprint = SyncContentMatch.fingerprint(target);
        // No proof, but both sides are complete, point at the expected chapter URLs, count as the
        // same chapter and have non-empty different fingerprints: this is reported as
        // DifferentContent instead of a plain null.
        if (proof == null && old != null && UrlPolicy.chapterUrl(old.optString("url")).equals(UrlPolicy.chapterUrl(from))
                && target.optBoolean("complete") && UrlPolicy.chapterUrl(target.optString("url"))
                        .equals(UrlPolicy.chapterUrl(to)) && SyncContentMatch.sameChapter(from, to)
                && !oldFingerprint.isEmpty() && !newFingerprint.isEmpty()
                && !oldFingerprint.equals(newFingerprint)) throw new SyncTransaction.DifferentContent(from, to);
        return proof;
    }

    JSONObject post(String method, JSONObject body) throws Exception { return post(method, body, false); }
    private JSONObject post(String rawMethod, JSONObject body, boolean chapterCheckpoint) throws Exception {
        if (!SourceRuntime.supports(SourceCapability.BOOKMARK_SYNC)
                || !SourceRuntime.supports(SourceCapability.PROGRESS_SYNC))
            throw new IOException("Источник не поддерживает синхронизацию закладок/прогресса");
        // The method becomes part of a URL path and an action name, so it is limited to 1–48
        // letters, digits, underscores or hyphens.
        if (!rawMethod.matches("[A-Za-z0-9_-]{1,48}"))
            throw new IllegalArgumentException("Некорректный метод bookmark API");
        // Example: "getAllList" becomes "bookmarkGetAllList" and "save" becomes "bookmarkSave".
        var action = "bookmark" + Character.toUpperCase(rawMethod.charAt(0)) + rawMethod.substring(1);
        var pack = SourcePackageManager.current();
        // A checkpoint save needs a context, an OTA package declaring accountProtocol 2 or higher,
        // and an account program for the action. Otherwise it throws CoordinatesUnavailable, which
        // mayHaveSaved treats as never saved.
        if (chapterCheckpoint && (context == null || pack == null || pack.ota == null
                || pack.ota.raw.optInt("accountProtocol") < 2
                || !SourceAccountPrograms.has("zazaza", action))) throw new CoordinatesUnavailable();
        // When an account program exists it replaces the direct request, and the stored session's
        // token must equal this instance's token.
        if (context != null && SourceAccountPrograms.has("zazaza", action)) {
            var session = new SessionStore(context).get();
            if (session == null || !token.equals(session.token)) throw new IOException("source_sign_in_required");
            return SourceAccountPrograms.object(SourceAccountPrograms.execute(context, "zazaza", action,
                    new JSONObject().put("body", body).put("chapterCheckpoint", chapterCheckpoint),
                    (method, path, data, out) -> {
                        // Calls issued by the program must ask for JSON. They go through request
                        // with allowOta false, so the program's method, path and body are used as
                        // given.
                        if (!"json".equals(out)) throw new IOException("invalid_account_response_format");
                        return request(rawMethod, method, path, data, false);
                    }, () -> new SessionStore(context).current(session)));
        }
        // Direct path: POST to "/" plus the method name, which the OTA rules may rewrite.
        return request(rawMethod, "POST", "/" + rawMethod, body, true);
    }
    private JSONObject request(String rawMethod, String defaultMethod, String defaultPath,
            JSONObject defaultBody, boolean allowOta) throws Exception {
        var manifest = SourceRuntime.current();
        var pack = SourcePackageManager.current();
        // With allowOta and an OTA package, the plan may rewrite method, path and body; otherwise
        // the defaults pass through unchanged.
        var plan = allowOta && pack != null && pack.ota != null
                ? pack.ota.plan(defaultMethod, defaultPath, defaultBody)
                : new SourceOtaRules.Plan(defaultMethod, defaultPath, defaultBody, null);
        var body = plan.body;
        // Connection permission is checked here and again after the body is read.
        if (context != null) SourceConnections.require(context, "zazaza");
        var started = SystemClock.elapsedRealtime();
        var counters = metrics.get();
        // The request is counted before any check that can throw, so failed attempts are counted
        // too.
        counters[0]++;
        if (Thread.currentThread().isInterrupted()) throw new InterruptedIOException();
        // With a non-empty token, the API base origin must equal the active session's apiOrigin,
        // or a fixed default when there is no session. The token must also match the session, so
        // the bearer token is only sent to that origin.
        if (!token.isEmpty()) {
            var active = context == null ? null : new SessionStore(context).get();
            var domain = active == null ? "https://3.grouple.co" : active.apiOrigin;
            if (!SourceOtaRules.origin(manifest.bookmarkApiBase).equals(domain)
                    || active != null && !token.equals(active.token))
                throw new IOException("source_sign_in_required");
        }
        var connection = (HttpURLConnection) new URL(manifest.bookmarkApiBase + plan.path).openConnection();
        // Redirects are not followed, so a 3xx ends as a Failure with that status instead of
        // carrying the Authorization header elsewhere.
        connection.setInstanceFollowRedirects(false);
        connection.setConnectTimeout(manifest.connectTimeoutMs);
        // The read timeout is capped at 60 seconds whatever the manifest allows.
        connection.setReadTimeout(Math.min(60_000, manifest.readTimeoutMs));
        connection.setRequestMethod(plan.method); connection.setDoOutput(body != null);
        connection.setRequestProperty("Authorization", "Bearer " + token);
        connection.setRequestProperty("Content-Type", "application/json");
        connection.setRequestProperty("Accept", "application/json");
        connection.setRequestProperty("User-Agent", agent);
        connection.setRequestProperty("Origin", manifest.canonicalBase);
        connection.setRequestProperty("Referer", manifest.canonicalBase + "/");
        try {
            // Runs before any body bytes are written, so if this check throws, nothing is sent.
            SiteAccountTransaction.requireCurrentWrite();
            if (body != null) try (var out = connection.getOutputStream()) {
                out.write(body.toString().getBytes(StandardCharsets.UTF_8));
            }
            int status = connection.getResponseCode();
            // Any status other than 200, including other 2xx codes, becomes a Failure. It carries
            // the parsed Retry-After delay and whether the response was HTML.
            if (status != 200) throw new Failure(rawMethod, status,
                    SyncPlan.retryAfterMs(connection.getHeaderField("Retry-After"), System.currentTimeMillis()),
                    String.valueOf(connection.getContentType()).toLowerCase(Locale.ROOT).contains("text/html"));
            // The limit is the smaller of 4 MiB and the manifest's documentMaxBytes. It is checked
            // before each chunk is appended, so the buffer never grows past it.
            int limit = Math.min(4 * 1024 * 1024, manifest.documentMaxBytes);
            try (InputStream input = connection.getInputStream();
                 var raw = new ByteArrayOutputStream()) {
                var chunk = new byte[8192];
                for (int read; (read = input.read(chunk)) != -1;) {
                    if (Thread.currentThread().isInterrupted()) throw new InterruptedIOException();
                    if (raw.size() + read > limit) throw new IOException("Ответ сервера слишком большой");
                    raw.write(chunk, 0, read);
                }
                if (context != null) SourceConnections.require(context, "zazaza");
                var changed = SourcePackageManager.current();
                // The plan's normalizer came from the package read at the start. If that package
                // was removed or its sha256 changed during the request, the response is dropped.
                if (pack != null && (changed == null || !changed.sha256.equals(pack.sha256)))
                    throw new IOException("source_program_changed");
                var parsed = plan.normalize(SourceProgramJson.parse(raw.toString("UTF-8")));
                endpointUnavailable = false; endpointRetryAfterMs = 0;
                return parsed;
            }
        } catch (IOException e) {
            // Connection, DNS, timeout, socket and TLS errors, HTTP 429 and any 5xx mark the
            // endpoint unavailable. Other errors such as 4xx set it back to false, and every
            // exception is rethrown.
            endpointUnavailable = e instanceof UnknownHostException || e instanceof ConnectException
                    || e instanceof NoRouteToHostException || e instanceof SocketTimeoutException
                    || e instanceof SocketException || e instanceof SSLException
                    || e instanceof Failure failure && (failure.status == 429 || failure.status >= 500);
            if (endpointUnavailable) { endpointErrorKind = SyncStatus.failure(e);
                endpointRetryAfterMs = e instanceof Failure failure ? failure.retryAfterMs : 0; }
            throw e;
        } finally { counters[1] += SystemClock.elapsedRealtime() - started; connection.disconnect(); }
    }

    /**
     * Asks for the list filtered to this single element, without settings, and returns the
     * matching entry or null.
     */
    @Override public JSONObject read(JSONObject id) throws Exception {
        return find(post("getAllList", new JSONObject().put("elementIds", new JSONArray().put(id))
                .put("includeSettings", false)), id);
    }

    /**
     * Matches externalId, siteId and type as strings, so a numeric 42 and the string "42" are
     * equal. Returns the first match, or null if none match.
     */
    static JSONObject find(JSONObject response, JSONObject id) throws Exception {
        var list = response.getJSONArray("list");
        for (int i = 0; i < list.length(); i++) {
            var item = list.getJSONObject(i); var element = item.optJSONObject("element");
            var remote = element == null ? null : element.optJSONObject("elementId");
            if (remote != null && remote.optString("externalId").equals(id.optString("externalId"))
                    && remote.optString("siteId").equals(id.optString("siteId"))
                    && remote.optString("type").equals(id.optString("type"))) return item;
        }
        return null;
    }

    @Override public void save(JSONObject data) throws Exception { post("save", data); }

    @Override public void save(JSONObject data, boolean chapterCheckpoint) throws Exception {
        post("save", data, chapterCheckpoint);
    }

    /**
     * Decides whether a failed save may still have reached the server. A Failure counts only for
     * "save", with a non-HTML response, no Retry-After, and status 202, 408 or 5xx. For example, a
     * 503 with Retry-After gives false. DNS and connect failures give false, and everything else
     * falls to the interface default.
     */
    @Override public boolean mayHaveSaved(Exception e) {
        if (e instanceof CoordinatesUnavailable) return false;
        if (e instanceof Failure failure) return failure.method.equals("save") && !failure.html
                && failure.retryAfterMs == 0
                && (failure.status == 202 || failure.status == 408 || failure.status >= 500 && failure.status <= 599);
        if (e instanceof UnknownHostException || e instanceof ConnectException
                || e instanceof NoRouteToHostException) return false;
        return SyncTransaction.Transport.super.mayHaveSaved(e);
    }
    static final class CoordinatesUnavailable extends IOException {
        CoordinatesUnavailable() { super("source_link_coordinates_unavailable"); }
    }
    /**
     * Only "getAllList", "save" and "list" are kept as the method; any other name is stored as
     * empty, so mayHaveSaved can only match a save.
     */
    static final class Failure extends IOException implements HubSourceFailure.HttpInfo {
        final int status; final long retryAfterMs; final String method; final boolean html;
        @Override public int status() { return status; } @Override public long retryAfterMillis() { return retryAfterMs; }
        /**
         * The shorter constructors record no method, no retry delay and a non-HTML response.
         */
        Failure(int status) { this(status, 0); }
        Failure(int status, long retryAfterMs) { this("", status, retryAfterMs, false); }
        Failure(String method, int status, long retryAfterMs, boolean html) {
            super("Сервис закладок: HTTP " + status); this.status = status;
            this.retryAfterMs = retryAfterMs;
            this.method = "getAllList".equals(method) || "save".equals(method) || "list".equals(method) ? method : "";
            this.html = html;
        }
    }
}
