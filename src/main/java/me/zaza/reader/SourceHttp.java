/*
 * Fetches source pages, chapter HTML and images over HttpURLConnection, following redirects by
 * hand and applying per-manifest timeouts and size caps. The entry points image, text and
 * chapterText first confirm a source package is present. get then either fetches once or, for
 * registry sites, tries each candidate endpoint in turn and reports success or failure to
 * SourceRegistry. getOne performs the request loop with at most five hops and vets every redirect
 * against UrlPolicy and the manifest. chapterBody adds chapter logic on top: refreshing a stale
 * tokenized address, following one age acknowledgement link and matching the page's account owner
 * against ChapterCookies. Callers tell failures apart by their IOException subclass.
 */
package me.zaza.reader;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URI;
import java.net.URL;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;

final class SourceHttp {
    /**
     * Always sends an empty cookie string and runs in binary mode, so no Referer is sent unless
     * MangaLibUrls recognises the address; control may veto or abort the transfer at each step.
     */
    static byte[] image(String url, String referer, TransferControl control) throws IOException {
        requirePackage(url);
        return getOne(url, "", referer, true, false, control);
    }

    /**
     * Passes if an image adapter, either built-in image URL check, or a ready runtime package
     * accepts the address; otherwise every fetch stops here before any connection is opened.
     */
    private static void requirePackage(String url) throws IOException {
        if (SourceAdapters.forImage(url) != null || RemangaUrls.image(url)
                || MangaLibUrls.image(url) || SourceRuntime.packageReady()) return;
        throw new IOException("Пакет источника не установлен или отозван");
    }

    /**
     * Non-chapter fetch: no chapter identity checks and no ChapterCookies scope.
     */
    static byte[] get(String url, String cookies, String referer, boolean binary) throws IOException {
        return get(url, cookies, referer, binary, false);
    }

    private static byte[] get(String url, String cookies, String referer,
                              boolean binary, boolean chapter) throws IOException {
        return get(url, cookies, referer, binary, chapter, null);
    }

    /**
     * Binary requests skip endpoint rotation entirely. Non-registry URLs must map to an available
     * package manifest and are fetched once at the given address, with no retries on other hosts.
     */
    private static byte[] get(String url, String cookies, String referer, boolean binary,
                              boolean chapter, ChapterCookies chapterCookies) throws IOException {
        requirePackage(url);
        if (binary) return getOne(url, "", referer, true);
        if (!SourceRegistry.site(url)) {
            SourceManifest manifest = SourceAdapters.forUrl(url);
            if (manifest == null || !SourcePackageManager.available(manifest.id)) {
                throw new IOException("Пакет источника недоступен");
            }
            return chapter
                    ? chapterBody(url, cookies, referer, chapterCookies)
                    : getOne(url, cookies, referer, false, chapter);
        }
        // last holds the most recent failure; deferredLogin holds a login failure from a website
        // candidate so it can outrank a later not-found.
        IOException last = null;
        IOException deferredLogin = null;
        boolean missing = false, authRequired = false;
        // Candidates are tried in the order SourceRegistry.requestUrls returns them. Cookies go
        // only to candidates sharing the original URL's origin, so another host always receives an
        // empty cookie string.
        for (String candidate : SourceRegistry.requestUrls(url)) {
            long started = System.nanoTime();
            try {
                byte[] bytes = chapter
                        ? chapterBody(candidate,
                            GroupleSources.origin(candidate).equals(GroupleSources.origin(url))
                                ? cookies : "", referer, chapterCookies)
                        : getOne(candidate,
                            GroupleSources.origin(candidate).equals(GroupleSources.origin(url))
                                ? cookies : "", referer, false, false);
                // Chapter addresses are recorded through safeAddress rather than raw, as they are
                // for failures below.
                SourceRegistry.markSuccess(chapter
                        ? ReadMangaChapterLocator.safeAddress(candidate) : candidate);
                return bytes;
            } catch (ChapterUnavailable unavailable) {
                throw unavailable;
            } catch (SourceLoginRequired loginRequired) {
                // Login failures do not count against the endpoint; the loop moves on to the next
                // candidate.
                authRequired = true;
                last = loginRequired;
                if (ReadMangaChapterLocator.website(candidate)) deferredLogin = loginRequired;
            } catch (HttpStatusException http) {
                last = http;
                // Not-found answers skip endpoint failure bookkeeping, because the endpoint did
                // respond.
                if (http.code == 404 || http.code == 410) {
                    missing = true;
                    continue;
                }
                // Elapsed time is converted from nanoseconds to milliseconds and clamped at zero
                // before the failure is recorded.
                SourceRegistry.markEndpointFailure(chapter
                        ? ReadMangaChapterLocator.safeAddress(candidate) : candidate,
                        classify(last), Math.max(0L, (System.nanoTime() - started) / 1_000_000L));
                // A 429, or a 503 carrying Retry-After, ends the rotation immediately so the
                // caller can honour the wait instead of moving to the next host.
                if (http.code == 429 || (http.code == 503 && !http.retryAfter.isEmpty())) throw last;
            } catch (IOException exception) {
                // These two messages signal that the request context changed; they propagate
                // without being charged to the endpoint.
                if ("source_scope_changed".equals(exception.getMessage())
                        || "source_account_changed".equals(exception.getMessage())) throw exception;
                SourceRegistry.markEndpointFailure(chapter
                        ? ReadMangaChapterLocator.safeAddress(candidate) : candidate,
                        classify(exception), Math.max(0L, (System.nanoTime() - started) / 1_000_000L));
                last = exception;
            }
        }
        // The all-failed mark is set only when every failure was endpoint-level. A single 404/410
        // or login failure means some host actually answered.
        if (!missing && !authRequired) SourceRegistry.markAllEndpointsFailed();
        // If a website candidate required login but the final candidate said 404 or 410, the
        // caller receives the login error instead of the not-found.
        if (deferredLogin != null && last instanceof HttpStatusException http
                && (http.code == 404 || http.code == 410)) throw deferredLogin;
        if (last != null) throw last;
        // Reached only when requestUrls yields no candidates.
        throw new IOException("Нет доступного адреса источника");
    }

    private static byte[] getOne(String url, String cookies, String referer,
                                 boolean binary) throws IOException {
        return getOne(url, cookies, referer, binary, false);
    }

    private static byte[] getOne(String url, String cookies, String referer,
                                 boolean binary, boolean chapter) throws IOException {
        return getOne(url, cookies, referer, binary, chapter, null);
    }

    private static byte[] getOne(String url, String cookies, String referer, boolean binary,
                                 boolean chapter, TransferControl control) throws IOException {
        return getOne(url, cookies, referer, binary, chapter, control, null);
    }

    /**
     * For binary requests the manifest is chosen from the image URL, falling back to the remanga,
     * mangalib and then current runtime manifests; pages require a Grouple manifest. allowedOrigin
     * stays fixed to the first URL, so plain cookies stop being sent once a redirect leaves it.
     * requestedChapter is the chapter identity that every redirect must preserve.
     */
    private static byte[] getOne(
            String url, String cookies, String referer, boolean binary,
            boolean chapter, TransferControl control, ChapterCookies chapterCookies)
            throws IOException {
        SourceManifest manifest = binary
                ? (SourceAdapters.forImage(url) != null ? SourceAdapters.forImage(url)
                : (RemangaUrls.image(url) ? SourceManifest.remanga()
                : (MangaLibUrls.image(url) ? SourceManifest.mangalib() : SourceRuntime.current())))
                : GroupleSources.require(url);
        String allowedOrigin = GroupleSources.origin(url),
                requestedChapter = chapter ? ReadMangaChapterLocator.identity(url) : "";
        // Each iteration is one request, so at most five URLs are opened. A chain of five
        // redirects falls through to the exception after the loop.
        for (int redirects = 0; redirects < 5; redirects++) {
            // Checked on every pass, so redirect targets face the same policy as the first URL.
            if (!(binary ? UrlPolicy.image(url) : UrlPolicy.site(url))) {
                throw new IOException("Неподдерживаемый адрес источника");
            }
            // Lets the control reject or record the address before any socket is opened.
            if (control != null) control.beforeOpen(url);
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            // A null resource is legal in try-with-resources and is simply not closed. The
            // Transfer is closed before the finally block disconnects.
            try (Transfer transfer = control == null ? null : control.track(connection)) {
                // Automatic redirects are off so that every Location can be vetted below.
                connection.setInstanceFollowRedirects(false);
                connection.setConnectTimeout(manifest.connectTimeoutMs);
                connection.setReadTimeout(manifest.readTimeoutMs);
                // The referer argument is sent as User-Agent, while the Referer header comes from
                // manifest.refererFor.
                connection.setRequestProperty("User-Agent", referer);
                // Asks for an uncompressed body, so the bytes counted against the size cap are the
                // bytes returned.
                connection.setRequestProperty("Accept-Encoding", "identity");
                if (!binary || MangaLibUrls.image(url)) {
                    connection.setRequestProperty("Referer", manifest.refererFor(url));
                }
                // Registry-site chapter addresses that are not website addresses are requested
                // with no cookies at all.
                boolean anonymousChapter = chapter && SourceRegistry.site(url)
                        && !ReadMangaChapterLocator.website(url);
                // Otherwise page requests with a ChapterCookies scope ask it for cookies per URL;
                // all others use the cookies argument.
                String credentialCookies = anonymousChapter ? ""
                        : (!binary && chapterCookies != null
                            ? chapterCookies.cookie(url) : cookies);
                // Images never carry cookies. Pages carry them when a scope chose them or when the
                // current URL is still on the original origin.
                if (!binary && credentialCookies != null && !credentialCookies.isEmpty()
                        && (chapterCookies != null
                            || GroupleSources.origin(url).equals(allowedOrigin))) {
                    connection.setRequestProperty("Cookie", credentialCookies);
                }
                // The checks around the blocking getResponseCode let a cancellation or scope
                // change abort both before and after the wait.
                if (control != null) control.check();
                int status = connection.getResponseCode();
                if (control != null) control.check();
                if (status >= 300 && status < 400) {
                    String location = connection.getHeaderField("Location");
                    if (location == null) throw new IOException("Некорректное перенаправление");
                    // Relative Location values are resolved against the current URL before being
                    // vetted.
                    url = ZazaSource.resolve(url, location);
                    if (control != null) control.beforeRedirect(url);
                    // Trusted means: for images, UrlPolicy accepts the target; for pages, the
                    // manifest accepts it as a site URL and, if it is a registry site, it is a
                    // known endpoint.
                    boolean trustedRedirect = binary
                            ? UrlPolicy.image(url)
                            : manifest.siteUrl(url)
                                && (!SourceRegistry.site(url) || SourceRegistry.endpoint(url));
                    if (!trustedRedirect) {
                        // An untrusted target on a safe host (or any image redirect) is reported
                        // as UntrustedRedirect. Page redirects are first logged as unknown
                        // mirrors, and chapter redirects are first classified.
                        if (binary || SourceRegistry.safeHost(SourceRegistry.host(url))) {
                            if (!binary) SourceRegistry.observeUnknownRedirect(chapter
                                    ? ReadMangaChapterLocator.safeAddress(url) : url);
                            if (chapter) {
                                URI redirectUri = URI.create(url);
                                // The redirect's raw path and query are re-rooted on
                                // canonicalBase, so a mirror's /a/b?x=1 is judged as canonicalBase
                                // + /a/b?x=1 by the manifest's URL rules.
                                String canonicalRedirect = manifest.canonicalBase
                                        + (redirectUri.getRawPath() == null ? "" : redirectUri.getRawPath())
                                        + (redirectUri.getRawQuery() == null ? "" : "?"
                                            + redirectUri.getRawQuery());
                                // Landing on a work page means the chapter is not served at this
                                // address.
                                if (manifest.workUrl(canonicalRedirect)) {
                                    throw new ChapterUnavailable();
                                }
                                if (!manifest.chapterUrl(canonicalRedirect)
                                        || !requestedChapter.equals(ReadMangaChapterLocator
                                            .identity(canonicalRedirect))) {
                                    throw new ChapterUnavailable(
                                            "Сайт перенаправил на другую главу или перевод. "
                                            + "Исходные файлы сохранены; откройте главу на сайте.");
                                }
                            }
                            throw new UntrustedRedirect(
                                    ReadMangaChapterLocator.safeAddress(url), requestedChapter);
                        }
                        // Page redirects to hosts that SourceRegistry does not consider safe end
                        // here with a plain IOException.
                        throw new IOException("Недопустимый адрес перенаправления источника. "
                                + "Скачанные страницы сохранены.");
                    }
                    // Trusted chapter redirects must still land on a chapter URL with the same
                    // identity; anything else is reported as ChapterUnavailable.
                    if (chapter) {
                        if (manifest.workUrl(url)) {
                            throw new ChapterUnavailable();
                        }
                        if (!manifest.chapterUrl(url)
                                || !requestedChapter.equals(ReadMangaChapterLocator.identity(url))) {
                            throw new ChapterUnavailable(
                                    "Сайт перенаправил на другую главу или перевод. "
                                    + "Исходные файлы сохранены; откройте главу на сайте.");
                        }
                    }
                    // The new URL is fetched on the next iteration and counts toward the
                    // five-request limit.
                    continue;
                }
                // Any status that is neither 3xx nor 200, including other 2xx codes, is rejected.
                // The control is told first, and Retry-After is carried into the exception.
                if (status != 200) {
                    if (control != null) control.rejected(url, status,
                            connection.getHeaderField("Retry-After"));
                    throw new HttpStatusException(status,
                            status == 401 || status == 403
                                    ? "Источник требует входа или временно ограничил доступ"
                                    : "Источник вернул HTTP " + status,
                            connection.getHeaderField("Retry-After"),
                            chapter ? ReadMangaChapterLocator.safeAddress(url) : url);
                }
                // The limit is enforced twice: against the declared length (-1 when unknown, which
                // passes) and against the running total while reading.
                int byteLimit = binary ? manifest.imageMaxBytes : manifest.documentMaxBytes;
                long declared = connection.getContentLengthLong();
                if (declared > byteLimit) throw new IOException("Слишком большой ответ источника");
                try (InputStream in = connection.getInputStream();
                     ByteArrayOutputStream out = new ByteArrayOutputStream()) {
                    byte[] buffer = new byte[16 * 1024];
                    while (true) {
                        if (control != null) control.check();
                        int count = in.read(buffer);
                        // End of stream returns everything collected so far.
                        if (count == -1) return out.toByteArray();
                        if (control != null) control.check();
                        if (Thread.currentThread().isInterrupted())
                            throw new InterruptedIOException();
                        // Checked before writing, so the buffer never grows past byteLimit even
                        // when Content-Length was absent or understated.
                        if (out.size() + count > byteLimit)
                            throw new IOException("Слишком большой ответ источника");
                        out.write(buffer, 0, count);
                    }
                }
            } finally {
                // Runs on every iteration, redirects included, so each hop's connection is
                // released before the next opens.
                connection.disconnect();
            }
        }
        throw new IOException("Слишком много перенаправлений");
    }

    /**
     * Maps a failure to the label passed to markEndpointFailure. For example, a timeout gives
     * timeout, HTTP 502 gives server_error, 403 gives restricted and 400 gives http_error.
     */
    private static String classify(IOException exception) {
        if (exception instanceof SocketTimeoutException) return "timeout";
        if (exception instanceof UnknownHostException) return "dns";
        if (exception instanceof ConnectException) return "connect";
        if (exception instanceof HttpStatusException status) {
            if (status.code == 401 || status.code == 403) return "restricted";
            if (status.code == 429) return "rate_limited";
            if (status.code >= 500) return "server_error";
            return "http_error";
        }
        return "io_error";
    }

    /**
     * Fetches a chapter page. For registry sites it can recover from a 404/410 or work-page
     * redirect by finding a fresh chapter link on the work page, and it can follow one refreshed
     * link and one age acknowledgement before returning.
     */
    private static byte[] chapterBody(String url, String cookies, String referer,
                                      ChapterCookies chapterCookies) throws IOException {
        boolean origin = SourceRegistry.site(url);
        // Registry-site chapters are first requested without their token.
        String initialUrl = origin ? ReadMangaChapterLocator.withoutToken(url) : url;
        // An unlocked trace; trace.actual ends as the last URL opened, after any redirects.
        ChapterTrace trace = new ChapterTrace(initialUrl, false, chapterCookies);
        byte[] body;
        boolean redeemed = false;
        try {
            body = getOne(initialUrl, cookies, referer, false, true, trace, chapterCookies);
        } catch (IOException exception) {
            // Recovery applies only to registry sites with a cookie scope whose failure means the
            // chapter is missing; everything else is rethrown unchanged.
            boolean chapterInvalid = exception instanceof ChapterUnavailable;
            if (exception instanceof HttpStatusException status) {
                chapterInvalid = status.code == 404 || status.code == 410;
            }
            if (!origin || chapterCookies == null || !chapterInvalid) throw exception;
            String actual = trace.actual;
            // Recovery needs a website address; otherwise the failure is reported as needing
            // login.
            if (!ReadMangaChapterLocator.website(actual)) throw new SourceLoginRequired();
            // The work page is built from the final address's origin plus the path of its
            // canonical work URL, so it stays on the host that actually answered.
            String workUrl = GroupleSources.origin(actual) + URI.create(
                    SourceRuntime.current().canonicalWork(actual)).getRawPath();
            // Locked trace: a redirect off the work page's origin aborts the fetch.
            ChapterTrace workTrace = new ChapterTrace(workUrl, true, chapterCookies);
            byte[] workBody;
            try {
                workBody = getOne(workUrl, "", referer, false, false, workTrace, chapterCookies);
            } catch (HttpStatusException status) {
                if (status.code != 404 && status.code != 410) throw status;
                throw new SourceLoginRequired();
            }
            String workHtml = new String(workBody, StandardCharsets.UTF_8);
            // The work page must name an owner matching the scope before a chapter link from it is
            // used.
            checkOwner(workHtml, chapterCookies, true);
            String chapterUrl = ReadMangaChapterLocator.refreshed(workHtml, actual);
            // An empty result means the work page offered no fresh link for this chapter.
            if (chapterUrl.isEmpty()) throw new SourceLoginRequired();
            redeemed = true;
            trace = new ChapterTrace(chapterUrl, true, chapterCookies);
            body = getOne(chapterUrl, "", referer, false, true, trace, chapterCookies);
        }
        // Three passes allow for one token refresh, one age acknowledgement and the final check.
        // If every pass fetches again, the loop ends with an error.
        boolean ageAuthorized = false;
        for (int hop = 0; hop < 3; hop++) {
            String html = new String(body, StandardCharsets.UTF_8);
            // The owner is mandatory once a refreshed link was used, or when the final address
            // carries a token.
            checkOwner(html, chapterCookies,
                    redeemed || ReadMangaChapterLocator.hasToken(trace.actual));
            if (!agePage(html)) {
                // A refresh is followed at most once: redeemed blocks a second one, and a link
                // equal to the current address is ignored.
                if (origin && !redeemed) {
                    String refreshed = ReadMangaChapterLocator.refreshed(html, trace.actual);
                    if (!refreshed.isEmpty() && !refreshed.equals(trace.actual)) {
                        checkOwner(html, chapterCookies, true);
                        redeemed = true;
                        trace = new ChapterTrace(refreshed, true, chapterCookies);
                        body = getOne(refreshed,
                                GroupleSources.origin(refreshed).equals(GroupleSources.origin(url))
                                        ? cookies : "",
                                referer, false, true, trace, chapterCookies);
                        continue;
                    }
                }
                // A placeholder page served in place of the chapter is reported as needing login.
                if (origin && ReadMangaChapterLocator.placeholder(html, trace.actual)) {
                    throw new SourceLoginRequired();
                }
                // One more scope check just before handing the body back.
                if (chapterCookies != null) chapterCookies.check();
                return body;
            }
            // An age page again after following the acknowledgement means the confirmation did not
            // take.
            if (ageAuthorized) throw new AccessConfirmationRequired();
            String acknowledgement = ageAcknowledgement(html, trace.actual);
            if (acknowledgement.isEmpty()) throw new AccessConfirmationRequired();
            // The trace stays locked to its origin only if a refreshed link was already used.
            trace = new ChapterTrace(acknowledgement, redeemed, chapterCookies);
            try {
                body = getOne(acknowledgement,
                        GroupleSources.origin(acknowledgement).equals(GroupleSources.origin(url))
                                ? cookies : "",
                        referer, false, true, trace, chapterCookies);
                ageAuthorized = true;
            } catch (HttpStatusException status) {
                // A 404/410 on the acknowledgement turns into a login error only for an unredeemed
                // registry website address whose age page named no owner; any other failure is
                // rethrown.
                if (status.code != 404 && status.code != 410
                        || !origin || chapterCookies == null || redeemed
                        || !ReadMangaChapterLocator.website(trace.actual)
                        || !ReadMangaChapterLocator.owner(html).isEmpty()) throw status;
                throw new SourceLoginRequired();
            }
        }
        throw new IOException("Источник не подтвердил адрес главы. "
                + "Скачанные страницы сохранены.");
    }

    /**
     * The address must be a chapter URL under its Grouple manifest before any request is made; the
     * body is decoded as UTF-8.
     */
    static String chapterText(String url, String cookies, String referer)
            throws IOException {
        if (!GroupleSources.require(url).chapterUrl(url)) {
            throw new IOException("Некорректный адрес главы");
        }
        return new String(get(url, cookies, referer, false, true),
                StandardCharsets.UTF_8);
    }

    /**
     * Scoped variant: a null scope is a programming error. The scope is checked before the first
     * request and supplies all cookies, so the plain cookie string is empty.
     */
    static String chapterText(String url, ChapterCookies chapterCookies, String referer)
            throws IOException {
        if (chapterCookies == null) throw new IllegalArgumentException("chapter_cookie_scope");
        if (!GroupleSources.require(url).chapterUrl(url)) {
            throw new IOException("Некорректный адрес главы");
        }
        chapterCookies.check();
        return new String(get(url, "", referer, false, true, chapterCookies),
                StandardCharsets.UTF_8);
    }

    /**
     * All three markers must be present; a page missing any one of them is treated as the chapter
     * itself.
     */
    private static boolean agePage(String html) {
        // Age-confirmation interstitial instead of the chapter.
        return html.contains("mtr-message") && html.contains("chapter-link")
                && html.contains("mtr=true");
    }

    /**
     * Throws login-required when the page names an owner but the scope is anonymous-only, when the
     * owner differs from a non-empty expected account, or when an owner is required but absent.
     * For example, expected "" with owner "x" passes unless the scope is anonymous-only.
     */
    private static void checkOwner(String html, ChapterCookies chapterCookies, boolean required)
            throws IOException {
        if (chapterCookies == null) return;
        chapterCookies.check();
        String owner = ReadMangaChapterLocator.owner(html);
        String expected = chapterCookies.expectedAccount();
        if (!owner.isEmpty() && (chapterCookies.anonymousOnly()
                || !expected.isEmpty() && !expected.equals(owner))
                || required && owner.isEmpty()) throw new SourceLoginRequired();
    }

    /**
     * Returns the first anchor whose class list contains chapter-link and whose href resolves to a
     * known endpoint, keeps the same chapter identity, and has a query made only of mtr, d and
     * tran, each once, with mtr=true. For example, ?mtr=true&d=1 is accepted, while
     * ?mtr=true&mtr=true, ?x=1 and an empty query are skipped. The result is rebuilt on the
     * chapter's own origin.
     */
    private static String ageAcknowledgement(String html, String chapterUrl) {
        String expectedChapter = ReadMangaChapterLocator.identity(chapterUrl);
        if (expectedChapter.isEmpty()) return "";
        Matcher matcher = ZazaSource.TAG.matcher(html);
        while (matcher.find()) {
            String tag = matcher.group();
            // Only opening a tags are considered; the lowercase copy makes the tag name match
            // case-insensitive.
            if (!tag.toLowerCase(java.util.Locale.ROOT).matches("<a(?:\\s|>).*")) continue;
            Map<String, String> attributes = ZazaSource.attrs(tag);
            if (!java.util.Arrays.asList(attributes.getOrDefault("class", "").split("\\s+"))
                    .contains("chapter-link")) continue;
            try {
                String resolved = ZazaSource.resolve(chapterUrl,
                        attributes.getOrDefault("href", ""));
                URI uri = URI.create(resolved);
                if (!SourceRegistry.endpoint(resolved)) continue;
                String remoteChapter = GroupleSources.origin(chapterUrl)
                        + uri.getRawPath() + (uri.getRawQuery() == null ? "" : "?" + uri.getRawQuery());
                if (!expectedChapter.equals(ReadMangaChapterLocator.identity(remoteChapter))) continue;
                java.util.Set<String> allowed = new java.util.HashSet<>();
                boolean positive = false;
                // With no query the split yields one empty part, which has no "=" and so rejects
                // the link.
                for (String part : (uri.getRawQuery() == null ? "" : uri.getRawQuery()).split("&")) {
                    String[] pair = part.split("=", 2);
                    if (pair.length != 2 || !allowed.add(pair[0]) || !java.util.Arrays.asList(
                            "mtr", "d", "tran").contains(pair[0])) {
                        throw new IllegalArgumentException();
                    }
                    if (pair[0].equals("mtr")) {
                        positive = true;
                        if (!pair[1].equals("true")) throw new IllegalArgumentException();
                    }
                }
                if (positive) return remoteChapter;
            } catch (IllegalArgumentException ignored) {}
        }
        return "";
    }

    /**
     * Non-chapter page fetch, with endpoint rotation for registry sites, decoded as UTF-8.
     */
    static String text(String url, String cookies, String referer) throws IOException {
        return new String(get(url, cookies, referer, false), StandardCharsets.UTF_8);
    }

    /**
     * Cookie scope for chapter fetches: supplies cookies per URL, and its check is called
     * repeatedly so a scope change can abort mid-transfer. An empty expectedAccount accepts any
     * owner, and anonymousOnly rejects any page that names one.
     */
    interface ChapterCookies {
        String cookie(String url) throws IOException;
        default void check() throws IOException {}
        default String expectedAccount() { return ""; }
        default boolean anonymousOnly() { return false; }
    }

    /**
     * Raised when a redirect lands on a work page or on another chapter; get rethrows it without
     * trying other endpoints.
     */
    static final class ChapterUnavailable extends IOException {
        ChapterUnavailable() {
            this("Сайт перенаправил на карточку произведения. Глава недоступна по этому "
                    + "адресу. Откройте её на сайте или повторите позже.");
        }
        ChapterUnavailable(String message) { super(message); }
    }

    /**
     * Marked as HubSourceFailure.AuthenticationRequired so callers can recognise login failures by
     * type.
     */
    static final class SourceLoginRequired extends IOException
            implements HubSourceFailure.AuthenticationRequired {
        SourceLoginRequired() {
            super("Источник требует действующего входа на сайте. Откройте источник, "
                    + "проверьте аккаунт и повторите загрузку; скачанные страницы сохранены.");
        }
    }

    static final class AccessConfirmationRequired extends IOException {
        AccessConfirmationRequired() {
            super("Источник требует подтверждения возрастного доступа. Откройте главу "
                    + "на сайте, подтвердите доступ и повторите загрузку.");
        }
    }

    /**
     * host is filled only for an https address without user info, on the default port or 443; any
     * other address, or one that fails to parse, leaves it empty.
     */
    static final class UntrustedRedirect extends IOException {
        final String host;
        final String chapterKey;

        UntrustedRedirect() { this("", ""); }
        UntrustedRedirect(String address, String chapterKey) {
            super("Адрес зеркала ожидает проверки. Скачанные страницы сохранены.");
            String mirrorHost = "";
            try {
                URI uri = URI.create(address);
                if ("https".equalsIgnoreCase(uri.getScheme()) && uri.getRawUserInfo() == null
                        && (uri.getPort() == -1 || uri.getPort() == 443) && uri.getHost() != null) {
                    mirrorHost = uri.getHost().toLowerCase(Locale.ROOT);
                }
            } catch (Exception ignored) {}
            host = mirrorHost;
            this.chapterKey = chapterKey;
        }
    }

    /**
     * getOne calls beforeOpen before each connection, then track, then check around the response
     * and every read, then beforeRedirect on each 3xx and rejected on a non-200 status.
     */
    interface TransferControl {
        Transfer track(HttpURLConnection connection);
        void beforeOpen(String url) throws IOException;
        default void beforeRedirect(String url) throws IOException {}
        void check() throws IOException;
        default void rejected(String url, int status, String retryAfter) {}
    }

    /**
     * Narrows close to throw no checked exception, so getOne's try-with-resources needs no extra
     * handling.
     */
    interface Transfer extends AutoCloseable {
        @Override void close();
    }

    /**
     * Records the last URL opened in actual. When locked, it pins every hop to the initial origin.
     */
    private static final class ChapterTrace implements TransferControl {
        String actual;
        final String lockedOrigin;
        final ChapterCookies cookies;

        ChapterTrace(String initialUrl, boolean locked, ChapterCookies chapterCookies) {
            actual = initialUrl;
            lockedOrigin = locked ? GroupleSources.origin(initialUrl) : "";
            cookies = chapterCookies;
        }

        @Override public Transfer track(HttpURLConnection connection) {
            // Nothing to release per connection, so the returned Transfer does nothing.
            return () -> {};
        }

        /**
         * Validates first, then records, so actual always holds the last URL that passed the
         * checks.
         */
        @Override public void beforeOpen(String url) throws IOException {
            beforeRedirect(url);
            actual = url;
        }

        /**
         * Rejects any change of origin when locked. When unlocked, it rejects only a move to a
         * different origin whose URL carries a token; actual is still the previous URL here.
         */
        @Override public void beforeRedirect(String url) throws IOException {
            check();
            String nextOrigin = GroupleSources.origin(url);
            if (!lockedOrigin.isEmpty() && !lockedOrigin.equals(nextOrigin)
                    || !GroupleSources.origin(actual).equals(nextOrigin)
                    && ReadMangaChapterLocator.hasToken(url)) {
                throw new IOException("Источник изменил адрес защищённой главы. "
                        + "Повторите проверку источника.");
            }
        }

        @Override public void check() throws IOException {
            if (cookies != null) cookies.check();
            if (Thread.currentThread().isInterrupted()) throw new InterruptedIOException();
        }
    }

    static class HttpStatusException extends IOException implements HubSourceFailure.HttpInfo {
        final int code;
        final String retryAfter;
        final String address;
        @Override public int status() { return code; }
        /**
         * Computed on each call against the current clock, so the wait shrinks as time passes.
         */
        @Override public long retryAfterMillis() {
            return SyncPlan.retryAfterMs(retryAfter, System.currentTimeMillis());
        }
        @Override public String address() { return address; }
        HttpStatusException(int code, String message) { this(code, message, ""); }
        HttpStatusException(int code, String message, String retryAfter) {
            this(code, message, retryAfter, "");
        }
        /**
         * Null Retry-After and address values are stored as empty strings.
         */
        HttpStatusException(int code, String message, String retryAfter, String address) {
            super(message); this.code = code;
            this.retryAfter = retryAfter == null ? "" : retryAfter;
            this.address = address == null ? "" : address;
        }
    }

    /**
     * Copies code, message, Retry-After and address from the wrapped failure and keeps it as the
     * cause.
     */
    static final class PageListUnavailable extends HttpStatusException {
        PageListUnavailable(HttpStatusException cause) {
            super(cause.code, cause.getMessage(), cause.retryAfter, cause.address);
            initCause(cause);
        }
    }
}
