/*
 * Loads chapter text for the "zazaza" source with cookies from the Android WebView cookie store.
 * The fetch is cancelled if any of these changes: the captured scope, the reader identity, the
 * session-store generation, the stored session, the account base, or any cookie already read. The
 * constructor captures these values and checks them once. chapterText then passes the object to
 * SourceHttp as its ChapterCookies provider. When SourceHttp reports that login is required,
 * recover replays the site's SSO redirect chain once, collects Set-Cookie headers into a
 * per-origin in-memory jar, and, after the final page shows the expected account id, merges those
 * cookies into later answers for the site origin. Every cookie read is recorded so that check can
 * compare it again and throw InterruptedIOException "source_scope_changed" on any difference.
 */
package me.zaza.reader;

import android.content.Context;
import android.webkit.CookieManager;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.net.HttpCookie;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

final class ReadMangaChapterSession implements SourceHttp.ChapterCookies {
    private final Context context;
    private final HubSourceGateway.Scope scope;
    private final SessionStore store;
    private final SessionStore.Session session;
    private final long generation;
    private final String owner;
    private final String accountOrigin;
    /**
     * Holds the stored account id only when the session's apiOrigin equals the current account
     * base and the id is 1 to 20 digits with no leading zero; otherwise it is "".
     */
    private final String expected;
    /**
     * Maps a normalized address to the raw WebView cookie string first seen there; later reads
     * must return the same string.
     */
    private final Map<String, String> snapshots = new LinkedHashMap<>();
    /**
     * Maps an address to the value handed to SourceHttp, which may include merged cookies from the
     * jar.
     */
    private final Map<String, String> resolved = new LinkedHashMap<>();
    /**
     * Per origin, maps a cookie name to the last cookie received from Set-Cookie during recovery.
     * It holds at most 32 names per origin.
     */
    private final Map<String, LinkedHashMap<String, HttpCookie>> jar =
            new LinkedHashMap<>();
    /**
     * Origin of the most recent cookie request. recover signs in to this origin and refuses while
     * it is still empty.
     */
    private String actualOrigin = "";
    private boolean recoveryAttempted;
    /**
     * Set only after recovery succeeds. available merges the jar only for this origin.
     */
    private String recoveredOrigin = "";

    private ReadMangaChapterSession(Context context) throws Exception {
        this.context = context.getApplicationContext();
        scope = HubSourceGateway.capture(this.context, SourceCatalog.get("zazaza"));
        store = new SessionStore(this.context);
        session = store.get();
        generation = store.generation();
        owner = ReaderStateWrites.identity(this.context);
        accountOrigin = GroupleSources.accountBase();
        expected = session != null && session.apiOrigin.equals(accountOrigin)
                && session.account.matches("[1-9][0-9]{0,19}")
                ? session.account : "";
        // Checking here means a stale scope or a missing network fails before any request is made.
        check();
    }

    static String chapterText(Context context, String address, String ua) throws Exception {
        ReadMangaChapterSession session = new ReadMangaChapterSession(context);
        try {
            // Allows one retry after recovery; a second SourceLoginRequired propagates. resolved
            // is cleared because merged cookies would differ from the values recorded before
            // recovery, which would make check cancel.
            return SourceHttp.chapterText(address, session, ua);
        } catch (SourceHttp.SourceLoginRequired e) {
            session.recover(ua);
            session.resolved.clear();
            return SourceHttp.chapterText(address, session, ua);
        }
    }

    @Override public String expectedAccount() { return expected; }
    /**
     * True when a stored session exists but did not qualify for expected, for example because of
     * another apiOrigin or a malformed id. With no session at all it is false.
     */
    @Override public boolean anonymousOnly() { return session != null && expected.isEmpty(); }

    private void lifetime() throws IOException {
        try {
            scope.requireCurrent();
        } catch (IOException e) {
            throw e;
        } catch (Exception e) {
            throw cancelled();
        }
        // Compares every value captured in the constructor against its current value, then
        // requires the network as the last step.
        if (Thread.currentThread().isInterrupted()
                || !owner.equals(ReaderStateWrites.identity(context))
                || generation != store.generation()
                || session != null && !store.current(session)
                || !accountOrigin.equals(GroupleSources.accountBase())) throw cancelled();
        DownloadNetwork.require(context);
    }

    @Override public void check() throws IOException {
        lifetime();
        // Snapshots are compared with fresh WebView reads. Resolved values are compared through
        // available, which answers from the snapshots and merges the jar again.
        for (Map.Entry<String, String> e : snapshots.entrySet()) {
            if (!e.getValue().equals(browser(e.getKey()))) throw cancelled();
        }
        for (Map.Entry<String, String> e : resolved.entrySet()) {
            if (!e.getValue().equals(available(e.getKey()))) throw cancelled();
        }
    }

    @Override public String cookie(String address) throws IOException {
        // Addresses outside the manifest's websites are refused as needing login instead of
        // getting an empty cookie.
        if (!ReadMangaChapterLocator.website(address)) {
            throw new SourceHttp.SourceLoginRequired();
        }
        check();
        String requested = address(address);
        String origin = GroupleSources.origin(requested);
        // Snapshots both the origin root and the exact path before computing the value, so a later
        // change to either one cancels the fetch.
        snapshot(origin + "/");
        snapshot(requested);
        actualOrigin = origin;
        String value = available(requested);
        // Asking again for the same normalized address must give the same value as the first time.
        String previous = resolved.putIfAbsent(requested, value);
        if (previous != null && !previous.equals(value)) throw cancelled();
        check();
        return value;
    }

    /**
     * Records the first value seen for each normalized address and returns the current one. A
     * re-read that differs cancels the fetch.
     */
    private String snapshot(String address) throws IOException {
        String requested = address(address);
        String value = browser(requested);
        String existing = snapshots.putIfAbsent(requested, value);
        if (existing != null && !existing.equals(value)) throw cancelled();
        return value;
    }

    private static String browser(String address) throws IOException {
        String value = CookieManager.getInstance().getCookie(address);
        // A missing cookie reads as "". A value over 32 KiB or one containing CR or LF is refused
        // as needing login.
        if (value == null) {
            return "";
        }
        if (value.length() > 32 * 1024
                || value.indexOf('\r') >= 0 || value.indexOf('\n') >= 0) {
            throw new SourceHttp.SourceLoginRequired();
        }
        return value;
    }

    /**
     * Reduces an address to its origin plus raw path, using "/" when the path is empty, so the
     * query and fragment never reach cookie lookups. A malformed address or one without an origin
     * counts as needing login.
     */
    private static String address(String address) throws IOException {
        try {
            URI uri = URI.create(address);
            String origin = GroupleSources.origin(address);
            if (origin.isEmpty()) throw new IllegalArgumentException();
            return origin + (uri.getRawPath() == null || uri.getRawPath().isEmpty()
                    ? "/" : uri.getRawPath());
        } catch (IllegalArgumentException e) {
            throw new SourceHttp.SourceLoginRequired();
        }
    }

    private String available(String address) throws IOException {
        // Prefers the snapshot so that the value returned is the one that check compares.
        String value = snapshots.get(address);
        if (value == null) {
            value = browser(address);
        }
        if (recoveredOrigin.equals(GroupleSources.origin(address))) {
            value = merge(value, jar.get(recoveredOrigin));
        }
        return value;
    }

    /**
     * Drops browser pairs whose name is in the jar, then appends the jar cookies that have not
     * expired and whose max-age is not 0. For example, "a=1; b=2" with a jar holding b=3 gives
     * "a=1; b=3". Pairs without a name are dropped, and an expired jar cookie still removes the
     * browser pair with the same name.
     */
    private static String merge(String browser,
                                Map<String, HttpCookie> durable) {
        if (durable == null || durable.isEmpty()) {
            return browser;
        }
        List<String> parts = new ArrayList<>();
        for (String raw : browser.split(";")) {
            raw = raw.trim();
            int split = raw.indexOf('=');
            if (split > 0 && !durable.containsKey(raw.substring(0, split))) {
                parts.add(raw);
            }
        }
        for (HttpCookie cookie : durable.values()) {
            if (!cookie.hasExpired() && cookie.getMaxAge() != 0L) {
                parts.add(cookie.getName() + "=" + cookie.getValue());
            }
        }
        return String.join("; ", parts);
    }

    private void recover(String userAgent) throws IOException {
        check();
        // Recovery needs a qualifying account, a site origin from an earlier cookie request, and
        // no previous attempt.
        if (recoveryAttempted || expected.isEmpty() || actualOrigin.isEmpty()
                || !ReadMangaChapterLocator.website(actualOrigin + "/")) {
            throw new SourceHttp.SourceLoginRequired();
        }
        recoveryAttempted = true;
        String siteOrigin = actualOrigin;
        // These snapshots tie the rest of the fetch to the current site and account cookies. The
        // SSO cookie must carry a non-empty remember_me or JSESSIONID value.
        snapshot(siteOrigin + "/");
        snapshot(accountOrigin + "/");
        String value = snapshot(accountOrigin + "/internal/auth/sso");
        if (!hasLoginCookie(value)) throw new SourceHttp.SourceLoginRequired();

        String step = siteOrigin + "/internal/auth";
        SourceManifest manifest = SourceRuntime.current();
        // Makes five requests at hops 0 to 4. Hops 0 to 3 must answer 302 and hop 4 must answer
        // 200. Redirects are followed by hand so each Location is checked and each Set-Cookie is
        // captured.
        for (int redirects = 0; redirects < 5; redirects++) {
            check();
            validate(step, siteOrigin, redirects);
            value = snapshot(step);
            String stepOrigin = GroupleSources.origin(step);
            // Sends the browser cookie for this path, merged with jar cookies collected on earlier
            // hops for the same origin.
            String cookie = merge(value, jar.get(stepOrigin));
            HttpURLConnection c =
                    (HttpURLConnection) new URL(step).openConnection();
            try {
                c.setInstanceFollowRedirects(false);
                c.setRequestMethod("GET");
                c.setConnectTimeout(manifest.connectTimeoutMs);
                c.setReadTimeout(manifest.readTimeoutMs);
                c.setRequestProperty("User-Agent", userAgent);
                c.setRequestProperty("Accept-Encoding", "identity");
                c.setRequestProperty("Referer", stepOrigin + "/");
                if (!cookie.isEmpty()) c.setRequestProperty("Cookie", cookie);
                check();
                // getResponseCode blocks, so the checks before and after it catch scope changes
                // that happen while waiting.
                int code = c.getResponseCode();
                check();
                // 429 and 5xx are raised as HttpStatusException with Retry-After instead of login
                // required, which leaves them open to a later retry.
                if (code == 429 || code >= 500) {
                    throw new SourceHttp.HttpStatusException(code,
                            "Источник временно не подтвердил вход",
                            c.getHeaderField("Retry-After"), address(step));
                }
                // Cookies are taken from every hop that was not rejected, including the final 200.
                absorb(stepOrigin, c.getHeaderFields());
                if (redirects < 4) {
                    if (code != 302) throw new SourceHttp.SourceLoginRequired();
                    String next = c.getHeaderField("Location");
                    if (next == null || next.length() > 16 * 1024) {
                        throw new SourceHttp.SourceLoginRequired();
                    }
                    try { step = new URI(step).resolve(next).toString(); }
                    catch (URISyntaxException | IllegalArgumentException e) {
                        throw new SourceHttp.SourceLoginRequired();
                    }
                    // Checks the new Location right away, so a bad target fails before the next
                    // iteration. That iteration then validates it again.
                    validate(step, siteOrigin, redirects + 1);
                    continue;
                }
                if (code != 200) throw new SourceHttp.SourceLoginRequired();
                // The body limit is the smaller of the manifest limit and 4 MiB. The declared
                // length is checked first (unknown is -1 and passes), then the running total is
                // checked for each chunk.
                int limit = Math.min(manifest.documentMaxBytes, 4 * 1024 * 1024);
                long declared = c.getContentLengthLong();
                if (declared > limit) throw new IOException("Слишком большой ответ источника");
                String body;
                try (InputStream input = c.getInputStream();
                     ByteArrayOutputStream output = new ByteArrayOutputStream()) {
                    byte[] buffer = new byte[16 * 1024];
                    int read;
                    while ((read = input.read(buffer)) != -1) {
                        check();
                        if (output.size() + read > limit) {
                            throw new IOException("Слишком большой ответ источника");
                        }
                        output.write(buffer, 0, read);
                    }
                    // The body is decoded as UTF-8 whatever the Content-Type says.
                    body = output.toString(StandardCharsets.UTF_8.name());
                }
                check();
                // Succeeds only when the page holds exactly one owner id equal to expected and
                // shows no password field or challenge markers.
                if (!expected.equals(ReadMangaChapterLocator.owner(body))
                        || body.matches("(?is).*<input\\b[^>]*type\\s*=\\s*['\"]?password\\b.*")
                        || body.contains("cf-chl-")
                        || body.contains("g-recaptcha")
                        || body.contains("h-captcha")) {
                    throw new SourceHttp.SourceLoginRequired();
                }
                // From now on, available merges the jar into cookies for the site origin.
                recoveredOrigin = siteOrigin;
                return;
            } finally {
                c.disconnect();
            }
        }
        throw new SourceHttp.SourceLoginRequired();
    }

    private static boolean hasLoginCookie(String value) {
        // Requires an exact name of remember_me or JSESSIONID with a non-empty value.
        for (String raw : value.split(";")) {
            String[] parts = raw.trim().split("=", 2);
            if (parts.length == 2 && !parts[1].isEmpty()
                    && (parts[0].equals("remember_me")
                    || parts[0].equals("JSESSIONID"))) return true;
        }
        return false;
    }

    // Each hop of the SSO redirect chain must land on a fixed origin and path.
    private void validate(String address, String siteOrigin,
                          int hop) throws IOException {
        try {
            URI uri = URI.create(address);
            String origin = GroupleSources.origin(address);
            if (uri.getRawFragment() != null || origin.isEmpty()
                    || address.length() > 16 * 1024) {
                throw new IllegalArgumentException();
            }
            // Hops 1 and 2 must be on the account origin and hops 0, 3 and 4 on the site. The
            // paths run from /internal/auth at hop 0 to / at hop 4.
            String expectedOrigin = hop == 1 || hop == 2 ? accountOrigin : siteOrigin;
            String expectedPath = new String[]{"/internal/auth",
                    "/internal/auth/sso", "/login/continueSso",
                    "/internal/auth/new", "/"}[hop];
            if (!origin.equals(expectedOrigin) || !expectedPath.equals(uri.getRawPath())
                    || !ReadMangaChapterLocator.website(siteOrigin + "/")) {
                throw new IllegalArgumentException();
            }
            Map<String, String> values = new LinkedHashMap<>();
            // Each pair needs an "=" and an alphabetic name, and names must not repeat. Splitting
            // with -1 keeps a trailing empty piece, so a dangling "&" fails. Values are
            // percent-decoded.
            if (uri.getRawQuery() != null) for (String raw : uri.getRawQuery().split("&", -1)) {
                String[] parts = raw.split("=", 2);
                if (parts.length != 2 || !parts[0].matches("[A-Za-z]+")
                        || values.put(parts[0],
                        URLDecoder.decode(parts[1], "UTF-8")) != null) {
                    throw new IllegalArgumentException();
                }
            }
            if (hop == 0 || hop == 4) {
                if (!values.isEmpty()) throw new IllegalArgumentException();
                return;
            }
            // Hops 1 and 2 need exactly siteId and targetUri, and hop 3 needs exactly tk and
            // targetUri.
            HashSet<String> required = new HashSet<>(Arrays.asList(
                    hop == 3 ? "tk" : "siteId", "targetUri"));
            if (!values.keySet().equals(required)) throw new IllegalArgumentException();
            String target = values.get("targetUri");
            if (!"/".equals(target) && !(siteOrigin + "/").equals(target)) {
                throw new IllegalArgumentException();
            }
            if (hop != 3 && !values.get("siteId").equals("1")) {
                throw new IllegalArgumentException();
            }
            // The ticket must be 1 to 8192 printable ASCII characters with no spaces.
            if (hop == 3) {
                String ticket = values.get("tk");
                if (ticket.isEmpty() || ticket.length() > 8192
                        || !ticket.chars().allMatch(c -> c >= 33 && c <= 126)) {
                    throw new IllegalArgumentException();
                }
            }
        } catch (IllegalArgumentException e) {
            throw new SourceHttp.SourceLoginRequired();
        }
    }

    private void absorb(String origin,
                        Map<String, List<String>> headers) throws IOException {
        // Accepts at most 32 Set-Cookie values per response. Each must parse to exactly one cookie
        // with path exactly "/", no domain or the origin's own host, and no ";" in the value.
        int count = 0;
        for (Map.Entry<String, List<String>> header : headers.entrySet()) {
            if (header.getKey() == null
                    || !header.getKey().equalsIgnoreCase("Set-Cookie")) continue;
            for (String raw : header.getValue()) {
                if (++count > 32 || raw.length() > 8192
                        || raw.indexOf('\r') >= 0 || raw.indexOf('\n') >= 0) {
                    throw new SourceHttp.SourceLoginRequired();
                }
                List<HttpCookie> parsed;
                try { parsed = HttpCookie.parse(raw); }
                catch (IllegalArgumentException e) {
                    throw new SourceHttp.SourceLoginRequired();
                }
                if (parsed.size() != 1) throw new SourceHttp.SourceLoginRequired();
                HttpCookie stored = parsed.get(0);
                String host = stored.getDomain();
                if (!"/".equals(stored.getPath())
                        || host != null && !host.equalsIgnoreCase(URI.create(origin).getHost())
                        || stored.getValue().indexOf(';') >= 0) {
                    throw new SourceHttp.SourceLoginRequired();
                }
                // A cookie with a known name replaces the old one. A new name is refused once the
                // origin already holds 32.
                LinkedHashMap<String, HttpCookie> cookies =
                        jar.computeIfAbsent(origin, key -> new LinkedHashMap<>());
                if (cookies.size() >= 32
                        && !cookies.containsKey(stored.getName())) {
                    throw new SourceHttp.SourceLoginRequired();
                }
                cookies.put(stored.getName(), stored);
            }
        }
    }

    /**
     * Builds a fingerprint of the WebView cookies that affect a chapter: each website root and the
     * chapter path on each website, plus three account addresses. The addresses are sorted so
     * manifest order does not matter, and each entry is length-prefixed so neighbouring entries
     * cannot run together. The result is a 64-character lowercase hex SHA-256, and any cookie
     * change gives a different key.
     */
    static String browserKey(String address) throws IOException {
        SourceManifest manifest = SourceRuntime.current();
        List<String> sites = manifest.ota == null
                ? Collections.singletonList(manifest.canonicalBase)
                : manifest.ota.websites;
        String path = URI.create(address(address)).getRawPath();
        StringBuilder builder = new StringBuilder();
        List<String> addresses = new ArrayList<>();
        for (String base : sites) {
            addresses.add(base + "/");
            addresses.add(base + path);
        }
        String authBase = GroupleSources.accountBase();
        addresses.add(authBase + "/");
        addresses.add(authBase + "/internal/auth/sso");
        addresses.add(authBase + "/login/continueSso");
        Collections.sort(addresses);
        for (String value : addresses) {
            String cookie = browser(value);
            builder.append(value.length()).append(':').append(value)
                    .append(cookie.length()).append(':').append(cookie);
        }
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(
                    builder.toString().getBytes(StandardCharsets.UTF_8));
            char[] hex = new char[digest.length * 2];
            for (int i = 0; i < digest.length; i++) {
                int value = digest[i] & 0xff;
                hex[i * 2] = "0123456789abcdef".charAt(value >>> 4);
                hex[i * 2 + 1] = "0123456789abcdef".charAt(value & 0xf);
            }
            return new String(hex);
        } catch (NoSuchAlgorithmException e) { throw new AssertionError(e); }
    }

    /**
     * Each cancellation uses this single message, whatever the cause.
     */
    private static InterruptedIOException cancelled() {
        return new InterruptedIOException("source_scope_changed");
    }
}
