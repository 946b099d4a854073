/*
 * Runs a downloaded source program (pack.ota) for search, work details, chapter pages and text or
 * video content, and checks every result before handing it on. Each operation goes through
 * execute, which records the connection revision, link owner and account session generation, then
 * re-checks them through guard before every HTTP request the program makes and again after it
 * returns. A package swap or account change during a run therefore ends it with an IOException.
 * request performs each fetch under host, origin, size and content-type limits. Accepted results
 * are stamped with the package identity.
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
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

final class DeclarativeSourceProvider implements SourceCatalog.Provider {
    /**
     * Only the first entry of pack.descriptor.sources is ever read; an empty list makes id(),
     * name() and request throw IndexOutOfBoundsException.
     */
    private final SourcePackageDefinition pack;

    DeclarativeSourceProvider(SourcePackageDefinition pack) {
        this.pack = pack;
    }

    @Override
    public String id() {
        return pack.descriptor.sources.get(0).sourceId;
    }
    @Override
    public String name() {
        Map<String, String> names = pack.descriptor.sources.get(0).names;
        // Prefers the "ru" name and otherwise takes the first value in the map's iteration order;
        // an empty map makes next() throw NoSuchElementException.
        String value = names.get("ru");
        return value == null ? names.values().iterator().next() : value;
    }
    @Override
    public Set<ContentKind> kinds() {
        // Enum valueOf throws IllegalArgumentException unless the package's kind string exactly
        // matches a ContentKind constant name; the same holds for progressMode below.
        return Collections.singleton(ContentKind.valueOf(pack.ota.kind));
    }
    @Override
    public SourceCatalog.ProgressMode progressMode() {
        return SourceCatalog.ProgressMode.valueOf(pack.ota.progressMode);
    }

    @Override
    public boolean workUrl(String url) {
        return pack.ota.workUrl(url);
    }

    @Override
    public String loginUrl() {
        return pack.ota.loginUrl();
    }

    @Override
    public JSONArray search(Context context, String query) throws Exception {
        Object result = execute(
                context,
                "search",
                new JSONObject().put("query", query),
                ""
        );
        // Any non-array result, or more than 1000 entries, fails the whole search. One invalid
        // entry in checkedWork also fails it, and the array returned is the program's own.
        if (!(result instanceof JSONArray array) || array.length() > 1000) {
            throw new IOException("invalid_source_search");
        }
        for (int index = 0; index < array.length(); index++)
            checkedWork(array.getJSONObject(index), false);
        return array;
    }

    @Override
    public JSONObject details(Context context, String url) throws Exception {
        Object result = execute(context, "details", input(url), "");
        // Passing true makes checkedWork require a chapter list. The returned url must then equal
        // the canonical work of the requested url, so a program cannot answer with a different
        // work.
        if (!(result instanceof JSONObject object))
            throw new IOException("invalid_source_work");
        object = checkedWork(object, true);
        if (!pack.ota.work(url).equals(object.getString("url")))
            throw new IOException("foreign_source_work");
        HubCatalogContributions.observed(context, object);
        return object;
    }

    /**
     * Shared input for details, content and pages: the raw url plus the identity and canonical
     * work url that pack.ota derives from it.
     */
    JSONObject input(String url) throws Exception {
        return new JSONObject()
                .put("url", url)
                .put("identity", pack.ota.identity(url))
                .put("work", pack.ota.work(url));
    }

    /**
     * An empty cookie means an anonymous run, and only a non-empty cookie makes the session
     * generation matter. Search and details always pass "", so account changes never abort them.
     */
    Object execute(
            Context context,
            String operation,
            JSONObject input,
            String cookie
    ) throws Exception {
        SourceConnections.require(context, id());
        long epoch = SourceConnections.revision(context, id());
        String identity = SourceWorkLinks.owner(context);
        long accountGeneration = new SessionStore(context)
                .generation(DeclarativeSourceAccount.slot(pack));
        // The program may issue many requests, so the checks run before each one. They run again
        // after the program returns because state can change after its last request.
        Object result = pack.ota.execute(operation, input, (method, path, body, kind) -> {
            guard(context, epoch, identity);
            if (!cookie.isEmpty()
                    && accountGeneration != new SessionStore(context)
                    .generation(DeclarativeSourceAccount.slot(pack)))
                throw new IOException("source_account_changed");
            return request(context, method, path, body, kind, cookie);
        });
        guard(context, epoch, identity);
        if (!cookie.isEmpty()
                && accountGeneration != new SessionStore(context)
                .generation(DeclarativeSourceAccount.slot(pack)))
            throw new IOException("source_account_changed");
        return result;
    }

    /**
     * Throws source_program_changed when the package is gone or has a different sha256, when the
     * connection revision has moved past the recorded epoch, or when the link owner differs.
     * SourceConnections.require runs first on every call.
     */
    void guard(Context context, long epoch, String identity) throws Exception {
        SourceConnections.require(context, id());
        SourcePackageDefinition current = SourcePackageManager.current(id());
        if (current == null
                || !current.sha256.equals(pack.sha256)
                || epoch != SourceConnections.revision(context, id())
                || !identity.equals(SourceWorkLinks.owner(context)))
            throw new IOException("source_program_changed");
    }

    private Object request(
            Context context,
            String method,
            String path,
            JSONObject body,
            String kind,
            String cookie
    ) throws Exception {
        SiteAccountTransaction.requireCurrentWrite();
        SourceConnections.require(context, id());
        // JSON requests for two specific source ids go to dedicated clients unless the package
        // uses the "declarative-source-v1" executor. The first client ignores the cookie argument
        // and sends a fresh session token, or "" when no session exists.
        if (!"declarative-source-v1".equals(pack.executor)
                && "mangalib".equals(id())
                && kind.equals("json")
        ) {
            SessionStore.Session session = MangaLibAccount.session(context) == null
                    ? null
                    : MangaLibAccount.fresh(context);
            return MangaLibHttp.request(
                    context,
                    method,
                    path,
                    body,
                    session == null ? "" : MangaLibAccount.access(session)
            );
        }
        if (!"declarative-source-v1".equals(pack.executor)
                && "remanga".equals(id())
                && kind.equals("json")
        ) {
            return RemangaHttp.request(context, method, path, body, cookie);
        }
        // The path is normalised before joining. The host of the joined address must be listed in
        // allowedHosts, so a program cannot reach hosts outside its package.
        String address = pack.apiBase + SourceOtaRules.path(path);
        SourceOtaRules.baseUrl(address);
        if (!pack.descriptor.sources.get(0).allowedHosts.contains(URI.create(address).getHost()))
            throw new IOException("foreign_source_api");
        // Because && binds tighter than ||, a cookie is refused when the package has no account
        // config, or when the mode is browser-cookie and the request origin differs from the
        // account origin. Bearer mode skips the origin check.
        if (!cookie.isEmpty() && (pack.ota.account == null
                || "browser-cookie".equals(pack.ota.account.optString("mode"))
                && !SourceOtaRules.origin(address).equals(pack.ota.account.getString("origin")))
        )
            throw new IOException("foreign_source_cookie_origin");
        HttpURLConnection connection = (HttpURLConnection) new URL(address).openConnection();
        try {
            // With redirects off, a 3xx response is not followed to another host with the cookie
            // attached; it fails the 2xx check below as a Failure.
            connection.setInstanceFollowRedirects(false);
            connection.setConnectTimeout(12_000);
            connection.setReadTimeout(20_000);
            connection.setRequestMethod(method);
            connection.setRequestProperty("User-Agent", InstalledVersion.sourceUserAgent(context));
            connection.setRequestProperty("Accept-Encoding", "identity");
            connection.setRequestProperty("Accept",
                    kind.equals("html") ? "text/html" : "application/json");
            connection.setRequestProperty("Referer", pack.ota.websites.get(0) + "/");
            // setRequestProperty replaces earlier values, so package headers can override the
            // User-Agent, Accept and Referer set above.
            for (Map.Entry<String, String> header : pack.ota.headers.entrySet()) {
                connection.setRequestProperty(header.getKey(), header.getValue());
            }
            // The account is non-null here because the origin check above already threw for a
            // cookie without one. Setting this header after the package headers means they cannot
            // replace it.
            if (!cookie.isEmpty()) {
                connection.setRequestProperty(
                        "browser-cookie".equals(pack.ota.account.optString("mode")) ? "Cookie" : "Authorization",
                        "browser-cookie".equals(pack.ota.account.optString("mode")) ? cookie : "Bearer " + cookie
                );
            }
            // The limit applies to UTF-8 bytes, not characters. Fixed-length streaming sends
            // exactly that many bytes with a matching Content-Length.
            if (body != null) {
                byte[] value = body.toString().getBytes(StandardCharsets.UTF_8);
                if (value.length > 65_536) throw new IOException("site_request_too_large");
                connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                connection.setDoOutput(true);
                connection.setFixedLengthStreamingMode(value.length);
                SiteAccountTransaction.requireCurrentWrite();
                try (OutputStream output = connection.getOutputStream()) {
                    output.write(value);
                }
            }
            // Every non-2xx status becomes a Failure carrying the raw Retry-After header and the
            // address, e.g. 429 gives the message "source_http_429".
            int status = connection.getResponseCode();
            if (status < 200 || status >= 300)
                throw new Failure(
                        status,
                        connection.getHeaderField("Retry-After"),
                        address
                );
            String gotKind = connection.getContentType();
            // The match is case-insensitive and substring-based, so "Application/JSON;
            // charset=utf-8" passes for json. A missing Content-Type is always rejected.
            if (gotKind == null || (kind.equals("html")
                    ? !gotKind.toLowerCase(Locale.ROOT).contains("text/html")
                    : !gotKind.toLowerCase(Locale.ROOT).contains("application/json")))
                throw new IOException("invalid_source_content_type");
            // The declared length is checked first; -1 (unknown) passes. The running total is then
            // checked while reading, because the header can be absent or wrong. The limit is
            // 4,194,304 bytes.
            if (connection.getContentLengthLong() > 4 * 1024 * 1024)
                throw new IOException("source_response_too_large");
            try (InputStream input = connection.getInputStream()) {
                ByteArrayOutputStream output = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                int read;
                while ((read = input.read(buffer)) != -1) {
                    // Thread interruption is checked between chunks, so a cancelled download stops
                    // within one read.
                    if (Thread.currentThread().isInterrupted()
                    ) {
                        throw new InterruptedIOException();
                    }
                    if (output.size() + read > 4 * 1024 * 1024)
                        throw new IOException("source_response_too_large");
                    output.write(buffer, 0, read);
                }
                // The body is always decoded as UTF-8 whatever charset the header names. HTML is
                // returned as a String and JSON as the parsed value.
                String text = output.toString("UTF-8");
                return kind.equals("html") ? text : SourceProgramJson.parse(text);
            }
        } finally {
            connection.disconnect();
        }
    }

    /**
     * A work's url must be accepted by workUrl and already be in canonical work form. Its title
     * must be non-blank and at most 1000 characters, and a non-empty cover must pass the image
     * check.
     */
    JSONObject checkedWork(JSONObject object, boolean details) throws Exception {
        String url = object.getString("url");
        if (!workUrl(url) || !url.equals(pack.ota.work(url))
                || object.getString("title").trim().isEmpty()
                || object.getString("title").length() > 1000
        )
            throw new IOException("invalid_source_work");
        if (!object.optString("cover").isEmpty()
                && !pack.ota.image(object.getString("cover")))
            throw new IOException("foreign_source_cover");
        JSONArray chapters = object.optJSONArray("chapters");
        // For details, the key chapterListComplete only has to exist; its value is not inspected
        // here.
        if (details && (chapters == null || !object.has("chapterListComplete")))
            throw new IOException("invalid_source_chapters");
        if (chapters != null) {
            if (chapters.length() > 20_000)
                throw new IOException("source_chapter_limit");
            Set<String> seen = new HashSet<>();
            for (int index = 0; index < chapters.length(); index++) {
                String child = chapters.getJSONObject(index).getString("url");
                // Each chapter url must be canonical, must map back to this work and must appear
                // only once. For example, a chapter whose work() differs from the work url, or a
                // repeated chapter url, fails the whole work.
                if (!pack.ota.chapterUrl(child)
                        || !child.equals(pack.ota.chapter(child))
                        || !url.equals(pack.ota.work(child))
                        || !seen.add(child))
                    throw new IOException("invalid_source_chapter");
            }
        }
        return stamp(SourceCatalog.stamp(this, object));
    }

    /**
     * Adds the package identity under sourcePackage. org.json put returns the same object, so the
     * argument itself is changed and returned.
     */
    JSONObject stamp(JSONObject value) throws Exception {
        return value.put("sourcePackage", new JSONObject()
                .put("packageId", pack.descriptor.packageId)
                .put("providerId", pack.descriptor.sources.get(0).providerId)
                .put("version", pack.descriptor.version)
                .put("revision", pack.descriptor.revision)
                .put("payloadSha256", pack.sha256)
        );
    }

    JSONObject content(Context context, JSONObject chapter) throws Exception {
        // Uses the same "pages" operation as pages(), but the result is checked as text or video.
        // Passing the account cookie makes execute abort if the session changes mid-run.
        String url = pack.ota.chapter(chapter.getString("url"));
        Object result = execute(
                context,
                "pages",
                input(url).put("chapter", chapter),
                DeclarativeSourceAccount.cookie(context, pack)
        );
        if (!(result instanceof JSONObject object))
            throw new IOException("invalid_source_content");
        return checkedContent(object, url, chapter);
    }

    JSONObject checkedContent(JSONObject value, String url, JSONObject chapter) throws Exception {
        if (!url.equals(value.getString("url")) || !value.getBoolean("complete"))
            throw new IOException("invalid_source_content");
        // These keys are written after the checks and overwrite whatever the program returned, so
        // sourceId, contentKind and work always come from this provider.
        value.put("sourceId", id())
                .put("contentKind", pack.ota.kind)
                .put("title", chapter.optString("title"))
                .put("workTitle", chapter.optString("workTitle"))
                .put("work", pack.ota.work(url));
        if ("TEXT".equals(pack.ota.kind)) {
            if (TextDocument.from(value).empty())
                throw new IOException("invalid_source_text");
        } else if ("VIDEO".equals(pack.ota.kind)) {
            JSONArray streams = value.getJSONArray("streams");
            if (streams.length() < 1 || streams.length() > 32)
                throw new IOException("invalid_source_streams");
            for (int index = 0; index < streams.length(); index++) {
                JSONObject stream = streams.getJSONObject(index);
                // A stream is rejected when its url is not an allowed media url or quality or
                // provider exceeds 128 characters. It is also rejected when a non-empty referer is
                // not an allowed navigation url.
                if (!pack.ota.media(stream.getString("url"))
                        || stream.optString("quality").length() > 128
                        || stream.optString("provider").length() > 128
                        || !stream.optString("referer").isEmpty()
                        && !pack.ota.navigation(stream.getString("referer")))
                    throw new IOException("foreign_source_stream");
            }
        } else {
            throw new IOException("invalid_source_content_kind");
        }
        return stamp(value);
    }

    /**
     * Does no checks of its own and expects a value already accepted by checkedContent. A missing
     * provider defaults to this source's display name.
     */
    List<GroupleVideo.Stream> streams(JSONObject value) throws Exception {
        List<GroupleVideo.Stream> output = new ArrayList<>();
        JSONArray array = value.getJSONArray("streams");
        for (int index = 0; index < array.length(); index++) {
            JSONObject stream = array.getJSONObject(index);
            output.add(new GroupleVideo.Stream(
                    stream.getString("url"),
                    stream.optString("referer"),
                    stream.optString("quality"),
                    stream.optString("provider", name())
            ));
        }
        return output;
    }

    JSONObject pages(Context context, JSONObject chapter) throws Exception {
        String url = pack.ota.chapter(chapter.getString("url"));
        Object result = execute(
                context,
                "pages",
                input(url).put("chapter", chapter),
                DeclarativeSourceAccount.cookie(context, pack)
        );
        if (!(result instanceof JSONObject object)) {
            throw new IOException("invalid_source_pages");
        }
        JSONArray pages = object.getJSONArray("pages");
        // expected must equal the actual count, which must be between 1 and 10,000, and the result
        // must be marked complete.
        if (!url.equals(object.getString("url"))
                || !object.getBoolean("complete")
                || object.getInt("expected") != pages.length()
                || pages.length() < 1
                || pages.length() > 10_000
        ) {
            throw new IOException("invalid_source_pages");
        }
        Set<String> seen = new HashSet<>();
        for (int index = 0; index < pages.length(); index++) {
            JSONObject page = pages.getJSONObject(index);
            // Each page's index must equal its position and its url must be an allowed, unique
            // image. Width and height must be at least 1. For example, indexes 0, 2 fail at the
            // second page.
            if (page.getInt("index") != index
                    || !pack.ota.image(page.getString("url"))
                    || !seen.add(page.getString("url"))
                    || page.getInt("width") < 1
                    || page.getInt("height") < 1
            )
                throw new IOException("invalid_source_page");
        }
        return stamp(object
                .put("title", chapter.optString("title"))
                .put("workTitle", chapter.optString("workTitle")));
    }

    /**
     * The message is "source_http_" plus the status. The third constructor parameter named
     * retryAfterMs is the raw header text, which SyncPlan converts against the current time into
     * the stored field.
     */
    static final class Failure extends IOException implements HubSourceFailure.HttpInfo {
        final int status;
        final long retryAfterMs;
        final String address;

        /**
         * Used when no response headers or address are available.
         */
        Failure(int status) {
            this(status, null, "");
        }

        Failure(int status, String retryAfterMs, String address) {
            super("source_http_" + status);
            this.status = status;
            this.retryAfterMs = SyncPlan.retryAfterMs(
                    retryAfterMs,
                    System.currentTimeMillis()
            );
            // A null address is stored as "" so address() never returns null.
            this.address = address == null ? "" : address;
        }

        @Override
        public int status() {
            return status;
        }

        @Override
        public long retryAfterMillis() {
            return retryAfterMs;
        }

        @Override
        public String address() {
            return address;
        }
    }

}
