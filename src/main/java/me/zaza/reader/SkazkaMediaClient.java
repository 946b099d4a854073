/*
 * Downloads chapter page images and previews through a media gateway by building a gateway URL
 * from the page's JSON metadata and the screen metrics. The response is streamed into a staged
 * file, verified, and then atomically moved onto the target. download checks the page data, and
 * preview writes into a temporary cache file and returns its bytes. previewOrDirect falls back to
 * fetching the image directly from its source when the gateway path fails for any reason other
 * than cancellation. Every gateway path runs through transfer, which checks network, backoff,
 * interruption and a deadline, and wraps failures in MediaFailure tagged with the stage that
 * failed.
 */
package me.zaza.reader;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.SystemClock;

import com.talnotia.skazka.download.HttpTransferClient;
import com.talnotia.skazka.download.HttpTransferRequest;
import com.talnotia.skazka.download.HttpTransferResult;

import java.io.File;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URI;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONObject;

/** Image downloads through the Skazka Media gateway. */
final class SkazkaMediaClient {
    /**
     * Byte limit for non-preview streams, 35 × 1024 × 1024 = 36,700,160 bytes, passed through
     * ReserveBudget.max in transfer; the PREVIEW stream uses 20 MiB instead.
     */
    static final long MAX_IMAGE_BYTES = 35L * 1024L * 1024L;

    /**
     * Outcome of one gateway transfer: the byte count from the transfer result, the elapsed time
     * on the monotonic clock, and the trimmed X-Skazka-Media-* response headers, each an empty
     * string when the header was absent.
     */
    static final class Result {
        final long bytes;
        final long durationMs;
        final String action;
        final String cache;
        final String profile;
        final String revision;

        Result(
                long bytes,
                long durationMs,
                String action,
                String cache,
                String profile,
                String revision) {
            this.bytes = bytes;
            this.durationMs = durationMs;
            this.action = action;
            this.cache = cache;
            this.profile = profile;
            this.revision = revision;
        }
    }

    /**
     * Holds the application context rather than the caller's, so a long download never keeps an
     * activity reachable.
     */
    private final Context context;

    SkazkaMediaClient(Context context) {
        this.context = context.getApplicationContext();
    }

    /**
     * Checks run in order: pipeline setting, page present, non-empty "url", origin approved
     * against sourceUrl by UrlPolicy.chapterImage, then positive width and height. Only the
     * disabled-pipeline case throws a plain IOException; every other rejection is a MediaFailure
     * tagged "prepare" or "policy".
     */
    Result download(JSONObject page,
            String sourceUrl,
            String userAgent,
            File target,
            String stream) throws Exception {
        if (!AppSettings.mediaPipeline(context))
            throw new IOException("Skazka Media отключён");
        if (page == null)
            throw new MediaFailure("prepare", new IOException("missing_page"));
        String origin = page.optString("url", "");
        if (origin.isEmpty())
            throw new MediaFailure("prepare",
                    new IOException("missing_origin"));
        if (!UrlPolicy.chapterImage(origin, sourceUrl))
            throw new MediaFailure("policy",
                    new IOException("invalid_image_address"));
        // optInt yields 0 for a missing key, so a page without dimensions fails the check below
        // instead of sending zeros to the gateway.
        int width = page.optInt("width"),
                height = page.optInt("height");
        if (width < 1 || height < 1)
            throw new MediaFailure("prepare",
                    new IOException("missing_dimensions"));
        int index = page.optInt("index", 0);
        // True for HQ and HQ_ON_ZOOM; mediaUrl then adds detail=1, and a positive
        // readerTargetWidth also replaces the viewport width and dpr.
        boolean zoomPrefetch = "HQ".equals(stream) ||
                "HQ_ON_ZOOM".equals(stream);
        int readerWidth = page.optInt("readerTargetWidth", 0);
        return transfer(origin, sourceUrl, index, userAgent, target,
                stream, width, height, zoomPrefetch, readerWidth);
    }

    /**
     * Tries the gateway preview first when the pipeline is enabled and remembers any failure; a
     * cancellation is rethrown so no direct fetch starts. The direct payload counts only if it
     * decodes to a bitmap. Success is reported as a fallback when the gateway had failed, or as a
     * pass-through otherwise. A direct failure is reported with the gateway error if there was
     * one, else the direct error, and the direct error is rethrown.
     */
    byte[] previewOrDirect(String imageUrl, String sourceUrl,
            String userAgent) throws Exception {
        long started = SystemClock.elapsedRealtime();
        Exception gatewayFailure = null;
        if (AppSettings.mediaPipeline(context)) {
            try {
                return preview(imageUrl, sourceUrl, userAgent);
            } catch (Exception e) {
                gatewayFailure = e;
                if (MediaFailure.cancelled(e)) throw e;
            }
        }
        try {
            DownloadNetwork.require(context);
            if (Thread.currentThread().isInterrupted())
                throw new InterruptedIOException();
            byte[] payload = SourceHttp.image(imageUrl, userAgent,
                    new SourceHttp.TransferControl() {
                        @Override public void check() throws IOException {
                            if (Thread.currentThread().isInterrupted())
                                throw new InterruptedIOException();
                            DownloadNetwork.require(context);
                        }

                        @Override public void beforeOpen(String url)
                                throws IOException {
                            check();
                            DownloadThrottle.before(context, url);
                            check();
                        }

                        // Returns the close method of the DownloadNetwork tracking handle, so the
                        // connection stays registered until SourceHttp closes the transfer.
                        @Override public SourceHttp.Transfer track(
                                HttpURLConnection connection) {
                            return DownloadNetwork.track(context,
                                    connection)::close;
                        }

                        @Override public void rejected(String url, int code,
                                String retryAfter) {
                            DownloadThrottle.rejected(context, url, code,
                                    retryAfter);
                        }
                    });
            Bitmap bitmap = CoverLoader.decode(payload);
            if (bitmap == null)
                throw new IOException("invalid_preview_decode");
            // The bitmap only proves the bytes decode, so it is freed at once and the raw payload
            // is returned.
            bitmap.recycle();
            if (gatewayFailure != null)
                SkazkaReporter.mediaFallback(context, sourceUrl,
                        "PREVIEW", gatewayFailure, true,
                        payload.length,
                        SystemClock.elapsedRealtime() - started);
            else
                SkazkaReporter.mediaCompleted(context, sourceUrl,
                        "PREVIEW", "PASS_THROUGH", "BYPASS",
                        "direct", "", payload.length,
                        SystemClock.elapsedRealtime() - started, true);
            return payload;
        } catch (Exception directFailure) {
            SkazkaReporter.mediaFallback(context, sourceUrl,
                    "PREVIEW", gatewayFailure != null ?
                            gatewayFailure : directFailure, false, 0L,
                    SystemClock.elapsedRealtime() - started);
            throw directFailure;
        }
    }

    /**
     * Writes into a unique temporary file under cacheDir/media-preview and requests page index 0
     * at 4096×4096 with the PREVIEW profile. The finally block deletes the file whether the read
     * succeeds or fails, so previews never build up in the cache.
     */
    byte[] preview(String imageUrl, String sourceUrl, String userAgent)
            throws Exception {
        if (!AppSettings.mediaPipeline(context))
            throw new IOException("Skazka Media отключён");
        if (!UrlPolicy.image(imageUrl))
            throw new MediaFailure("policy",
                    new IOException("invalid_preview_address"));
        File directory = new File(context.getCacheDir(), "media-preview");
        directory.mkdirs();
        File temp = File.createTempFile("preview-", ".img", directory);
        try {
            transfer(imageUrl, sourceUrl, 0, userAgent, temp,
                    "PREVIEW", 4096, 4096, false, 0);
            // Besides matching transfer's 20 MiB PREVIEW limit, this also rejects an empty file.
            if (temp.length() < 1L || temp.length() > 20L * 1024L * 1024L)
                throw new IOException("Некорректный размер превью");
            return Files.readAllBytes(temp.toPath());
        } finally {
            temp.delete();
        }
    }

    private Result transfer(String origin,
            String sourceUrl,
            int pageIndex,
            String userAgent,
            File target,
            String stream,
            int width,
            int height,
            boolean zoomPrefetch,
            int readerWidth) throws Exception {
        // The network check comes first, and an IOException from it becomes a "network"
        // MediaFailure before any URL work is done.
        String sourceKey;
        try {
            DownloadNetwork.require(context);
            sourceKey = "zazaza";
        } catch (IOException offline) {
            throw new MediaFailure("network", offline);
        }
        // Sources that cannot be resolved keep the default key.
        try {
            sourceKey = SkazkaMediaClient.sourceId(sourceUrl);
        } catch (Exception ignored) {
        }
        // The chapter id is taken from the chapter URL given by UrlPolicy or, when that throws,
        // from SyncPolicy.work.
        String chapterId = ChapterStore.id(canonicalMediaKey(sourceUrl));
        URL requestUrl;
        try {
            requestUrl = mediaUrl(sourceKey, chapterId, pageIndex, stream,
              width, height, origin, zoomPrefetch, readerWidth);
        } catch (Exception preparation) {
            throw new MediaFailure("prepare", preparation);
        }
        // A final copy is needed for the lambdas below, which all judge URIs against this URL's
        // host.
        final URL trustedMediaUrl = requestUrl;
        // Interrupt, network and backoff are checked before any connection; beforeOpen repeats the
        // check for every URI opened later.
        requireGatewayReady(trustedMediaUrl);
        long started = SystemClock.elapsedRealtime();
        // The staged file sits beside the target with a ".media" suffix, so the ATOMIC_MOVE below
        // stays in one directory. The finally block deletes it on failure; after a successful move
        // it no longer exists.
        File staged = new File(target.getParentFile(),
                target.getName() + ".media");
        // Keeps the most recently opened connection so its response headers can be read after
        // download returns, including on the failure path.
        final AtomicReference<HttpURLConnection> connectionRef =
                new AtomicReference<>();
        Map<String, String> headers = new LinkedHashMap<>();
        headers.put("Accept",
                "image/webp,image/png,image/jpeg,*/*;q=0.1");
        // A null or empty caller agent is replaced with InstalledVersion.sourceUserAgent.
        headers.put("User-Agent", userAgent == null ||
                userAgent.isEmpty() ?
                InstalledVersion.sourceUserAgent(context) : userAgent);
        // A URI passes the first check only if it is https, on the gateway host, has no user info,
        // and uses the default port or 443. The second lambda throws on network loss, on
        // interrupt, or once more than 60,000 ms have passed since started; for example, 60,001 ms
        // throws SocketTimeoutException. Rejections with status and Retry-After go to
        // DownloadThrottle.
        HttpTransferClient transportClient = new HttpTransferClient(
                uri -> "https".equalsIgnoreCase(uri.getScheme()) &&
                        trustedMediaUrl.getHost()
                            .equalsIgnoreCase(uri.getHost()) &&
                        uri.getUserInfo() == null && (uri.getPort() == -1 ||
                        uri.getPort() == 443),
                () -> {
                    DownloadNetwork.require(context);
                    if (Thread.currentThread().isInterrupted())
                        throw new InterruptedIOException();
                    if (SystemClock.elapsedRealtime() - started >
                            60_000L)
                        throw new SocketTimeoutException(
                                "Media deadline exceeded");
                },
                (uri, statusCode,
                        retryAfter) -> DownloadThrottle.rejected(context,
                        uri.toString(), statusCode, retryAfter),
                payload -> { },
                ignored -> Collections.emptyMap(),
                new HttpTransferClient.ConnectionLifecycle() {
                    @Override public void beforeOpen(URI uri)
                            throws IOException {
                        requireGatewayReady(uri.toURL());
                    }

                    // Registers each opened connection in DownloadNetwork.active, and closed
                    // removes it, so the set holds only live gateway connections.
                    @Override public void opened(URI uri,
                            HttpURLConnection connection) {
                        connectionRef.set(connection);
                        DownloadNetwork.active.add(connection);
                    }

                    @Override public void closed(URI uri,
                            HttpURLConnection connection) {
                        DownloadNetwork.active.remove(connection);
                    }
                });
        // The stage moves from transfer to verify to commit, so a wrapped failure names the last
        // step that was started.
        String failureStage = "transfer";
        Result result;
        try {
            long maxBytes = "PREVIEW".equals(stream) ?
                    20L * 1024L * 1024L : MAX_IMAGE_BYTES;
            HttpTransferResult response = transportClient.download(
                    new HttpTransferRequest(trustedMediaUrl.toURI(),
                            headers, ReserveBudget.max(maxBytes), 0,
                            12_000, 15_000, "image/", false),
                    staged.toPath());
            // An interrupt seen after the body arrives stops the commit, so a cancelled download
            // never replaces the target.
            if (Thread.currentThread().isInterrupted())
                throw new InterruptedIOException();
            failureStage = "verify";
            ReaderImageFiles.verify(staged, null);
            failureStage = "commit";
            // With REPLACE_EXISTING and ATOMIC_MOVE, readers of the target see either the previous
            // file or the complete verified one.
            Files.move(staged.toPath(), target.toPath(),
                    StandardCopyOption.REPLACE_EXISTING,
                    StandardCopyOption.ATOMIC_MOVE);
            HttpURLConnection connection = connectionRef.get();
            // A Retry-After header on a successful response still defers later gateway requests to
            // this URL. The bound check keeps now + retryAfterMs from overflowing.
            long retryAfterMs = DownloadThrottle.retryAfterMillis(
                    header(connection, "Retry-After"));
            long now = System.currentTimeMillis();
            if (retryAfterMs > 0L &&
                    retryAfterMs < Long.MAX_VALUE - now)
                DownloadThrottle.deferUntil(context,
                        trustedMediaUrl.toString(), now + retryAfterMs);
            result = new Result(response.bytes(),
                    SystemClock.elapsedRealtime() - started,
                    header(connection, "X-Skazka-Media-Action"),
                    header(connection, "X-Skazka-Media-Cache"),
                    header(connection, "X-Skazka-Media-Profile"),
                    header(connection, "X-Skazka-Media-Revision"));
            // X-Skazka-Media-Failure takes precedence over X-Skazka-Media-Fallback; any non-empty
            // reason reports the mode as "gateway-fallback" instead of "gateway".
            String publicReason = header(connection,
                    "X-Skazka-Media-Failure").isEmpty() ?
                    header(connection, "X-Skazka-Media-Fallback") :
                    header(connection, "X-Skazka-Media-Failure");
            SkazkaReporter.mediaCompleted(context, sourceUrl, stream,
                    result.action, result.cache,
                    publicReason.isEmpty() ? "gateway" :
                            "gateway-fallback", publicReason, result.bytes,
                    result.durationMs, true);
        } catch (Exception failure) {
            // Cancellations pass through unwrapped. Otherwise the stage is "dns" when the last
            // connection's failure header says so, else the stage reached.
            if (MediaFailure.cancelled(failure)) throw failure;
            throw new MediaFailure("dns".equals(header(connectionRef.get(),
                    "X-Skazka-Media-Failure")) ? "dns" : failureStage,
                    failure);
        } finally {
            staged.delete();
        }
        return result;
    }

    /**
     * Checks in order: interrupt, network, then the throttle's backoff deadline against wall-clock
     * time; an active backoff throws a "backoff" MediaFailure.
     */
    private void requireGatewayReady(URL url) throws IOException {
        if (Thread.currentThread().isInterrupted())
            throw new InterruptedIOException();
        DownloadNetwork.require(context);
        if (DownloadThrottle.backoffUntil(context, url.toString()) >
                System.currentTimeMillis())
            throw new MediaFailure("backoff",
                    new IOException("gateway_backoff"));
    }

    /**
     * The base comes from the runtime pack's primaryApi, or a default when that is absent or
     * empty. It must be https with no user info and the default port or 443. Example: density 2.75
     * and 1080 px width give viewportWidth round(392.7) = 393 and dpr "2.75"; a zoom prefetch with
     * readerWidth 1600 gives 1600 and "1.00". The page index is clamped to 0..9999 and trailing
     * slashes are removed from the base.
     */
    private URL mediaUrl(String sourceKey, String chapterId, int pageIndex,
                         String stream, int width, int height,
                         String pageUrl, boolean zoomPrefetch,
                         int readerWidth) throws Exception {
        RuntimePack pack = RuntimePackManager.get(context);
        String base = pack == null ? "" : pack.primaryApi();
        if (base == null || base.isEmpty())
            base = "https://gateway.example";
        URL validatedBase = new URL(base);
        if (!"https".equalsIgnoreCase(validatedBase.getProtocol()) ||
                validatedBase.getUserInfo() != null ||
                (validatedBase.getPort() != -1 &&
                        validatedBase.getPort() != 443))
            throw new IOException("Недопустимый Skazka Media API");
        float density = Math.max(0.75f,
                context.getResources().getDisplayMetrics().density);
        int viewportWidth = Math.max(160, Math.min(8192,
                Math.round(context.getResources().getDisplayMetrics()
                        .widthPixels / density)));
        double dpr = Math.max(0.75d, Math.min(4.0d, density));
        boolean zoomViewport = zoomPrefetch && readerWidth > 0;
        if (zoomViewport) {
            viewportWidth = Math.max(160, Math.min(8192, readerWidth));
            dpr = 1.0d;
        }
        StringBuilder builder = new StringBuilder(
                base.replaceAll("/+$", ""))
                .append("/api/media/v1/image/").append(queryPath(sourceKey))
                .append('/').append(chapterId).append('/')
                .append(Math.max(0, Math.min(9_999, pageIndex)))
                .append("?profile=").append(query(stream))
                .append("&width=").append(width).append("&height=").append(height)
                .append("&viewportWidth=").append(viewportWidth).append("&dpr=")
                .append(String.format(Locale.ROOT, "%.2f", dpr))
                .append("&formats=webp%2Cjpeg%2Cpng")
                .append("&maxDecodePixels=60000000")
                .append("&mode=BALANCED")
                .append("&origin=").append(query(pageUrl));
        if (zoomPrefetch) builder.append("&detail=1");
        // Re-parsing and comparing hosts confirms the assembled string still points at the
        // validated base host.
        URL url = new URL(builder.toString());
        if (!url.getHost().equalsIgnoreCase(validatedBase.getHost()))
            throw new IOException("Недопустимый Skazka Media host");
        return url;
    }

    /**
     * API-backed sites use their ApiSourceUrls id; all other sources use ContentCacheClient's id.
     */
    static String sourceId(String sourceUrl) {
        return ApiSourceUrls.site(sourceUrl) ?
                ApiSourceUrls.id(sourceUrl) : ContentCacheClient.sourceId(sourceUrl);
    }

    private static String canonicalMediaKey(String sourceUrl) throws Exception {
        try {
            return UrlPolicy.chapterUrl(sourceUrl);
        } catch (Exception ignored) {
            return SyncPolicy.work(sourceUrl);
        }
    }

    /**
     * Returns "" for a null connection or a missing header, so callers can test isEmpty without
     * null checks.
     */
    private static String header(HttpURLConnection connection, String name) {
        String value = connection == null ? null : connection.getHeaderField(name);
        return value == null ? "" : value.trim();
    }

    private static String query(String value) throws Exception {
        return URLEncoder.encode(value, "UTF-8");
    }

    /**
     * URLEncoder turns spaces into '+', which a path segment would read literally, so they become
     * %20; "a b" becomes "a%20b". A literal '+' is already %2B and is not affected.
     */
    private static String queryPath(String value) throws Exception {
        return query(value).replace("+", "%20");
    }
}
