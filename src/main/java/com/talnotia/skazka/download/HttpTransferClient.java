/*
 * Downloads one HTTP resource into a file over HttpURLConnection. Redirects are followed by hand,
 * so every hop passes the URI policy, and credential headers of the request are sent only while
 * the hop keeps the request's origin. With resume set and a target file already present, the
 * transfer asks for the rest with a Range request and appends a 206 reply after the bytes on disk;
 * a plain 200 reply starts the file over. The file is written in place: callers stage the target
 * and verify or move it themselves. The gate is checked before each request and after each chunk
 * read, so network loss or cancellation stops a transfer in the middle of a body.
 *
 * Rule failures raise a DownloadException with a category and fixed English messages that
 * callers map to their own texts: "Transfer URI rejected by policy", "Redirect without Location",
 * "Too many redirects", "Server temporarily rejected transfer (HTTP n)", "Unexpected HTTP status
 * n", "Invalid Content-Range", "Unexpected content type", "Transfer exceeds size limit",
 * "Transfer cancelled". Network errors (timeouts, DNS, TLS, resets) pass through unchanged.
 */
package com.talnotia.skazka.download;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/** Sequential, resumable HTTP GET into a file. */
public final class HttpTransferClient {
    /** Decides whether a request or redirect target may be contacted. */
    public interface UriPolicy {
        boolean allowed(URI uri);
    }

    /** Throws to stop the transfer, for example when the network is no longer allowed. */
    public interface Gate {
        void check() throws IOException;
    }

    /** Told about temporary rejections (408, 425, 429, 5xx) with their Retry-After value. */
    public interface RejectionListener {
        void rejected(URI uri, int status, String retryAfter);
    }

    /** Receives the number of bytes in the target so far, resumed bytes included. */
    public interface Progress {
        void bytes(long total);
    }

    /** Extra headers built for one exact request URI; they override request headers. */
    public interface HeaderProvider {
        Map<String, String> headers(URI uri);
    }

    /** Hooks around each connection: before it is opened, once configured, after it is closed. */
    public interface ConnectionLifecycle {
        void beforeOpen(URI uri) throws IOException;
        void opened(URI uri, HttpURLConnection connection);
        void closed(URI uri, HttpURLConnection connection);
    }

    private static final Set<String> SENSITIVE = Set.of("authorization", "cookie", "proxy-authorization");

    private final UriPolicy uriPolicy;
    private final Gate gate;
    private final RejectionListener rejectionListener;
    private final Progress progress;
    private final HeaderProvider headerProvider;
    private final ConnectionLifecycle connectionLifecycle;

    public HttpTransferClient(UriPolicy uriPolicy, Gate gate, RejectionListener rejectionListener,
            Progress progress, HeaderProvider headerProvider, ConnectionLifecycle connectionLifecycle) {
        this.uriPolicy = uriPolicy;
        this.gate = gate;
        this.rejectionListener = rejectionListener;
        this.progress = progress;
        this.headerProvider = headerProvider;
        this.connectionLifecycle = connectionLifecycle;
    }

    public HttpTransferResult download(HttpTransferRequest request, Path target) throws IOException {
        Path parent = target.toAbsolutePath().getParent();
        if (parent != null) Files.createDirectories(parent);
        // A leftover that already fills the limit cannot be continued and is downloaded anew.
        long existing = request.resume() && Files.isRegularFile(target) ? Files.size(target) : 0L;
        if (existing >= request.maxBytes()) existing = 0L;
        URI current = request.uri();
        int redirects = 0;
        while (true) {
            checkGate();
            if (!uriPolicy.allowed(current)) {
                throw new DownloadException(DownloadErrorCategory.URI_REJECTED, "Transfer URI rejected by policy");
            }
            URI attempt = current;
            connectionLifecycle.beforeOpen(attempt);
            HttpURLConnection connection = (HttpURLConnection) attempt.toURL().openConnection();
            try {
                connection.setInstanceFollowRedirects(false);
                connection.setConnectTimeout(request.connectTimeoutMillis());
                connection.setReadTimeout(request.readTimeoutMillis());
                applyHeaders(connection, request.headers(), request.uri(), attempt);
                applyHeaders(connection, headerProvider.headers(attempt), attempt, attempt);
                if (existing > 0L) connection.setRequestProperty("Range", "bytes=" + existing + "-");
                connectionLifecycle.opened(attempt, connection);
                int status = connection.getResponseCode();
                if (status >= 300 && status < 400) {
                    // Allows exactly maxRedirects hops; with 0 the first redirect fails.
                    if (redirects++ >= request.maxRedirects()) {
                        throw new DownloadException(DownloadErrorCategory.REDIRECT_ERROR, status, "Too many redirects");
                    }
                    String location = connection.getHeaderField("Location");
                    if (location == null || location.isBlank()) {
                        throw new DownloadException(DownloadErrorCategory.REDIRECT_ERROR, status, "Redirect without Location");
                    }
                    current = attempt.resolve(location.trim());
                    continue;
                }
                if (status == 408 || status == 425 || status == 429 || status >= 500) {
                    rejectionListener.rejected(attempt, status, connection.getHeaderField("Retry-After"));
                    throw new DownloadException(DownloadErrorCategory.HTTP_RETRYABLE, status,
                            "Server temporarily rejected transfer (HTTP " + status + ")");
                }
                boolean append = false;
                if (existing > 0L && (status == HttpURLConnection.HTTP_PARTIAL || status == 416)) {
                    HttpContentRange range = HttpContentRange.parse(connection.getHeaderField("Content-Range"));
                    // A range that does not start right after the bytes on disk (or a 416) means
                    // the partial file no longer fits the resource; it is dropped so the next
                    // attempt starts clean.
                    if (status == 416 || range == null || range.first != existing) {
                        Files.deleteIfExists(target);
                        throw new DownloadException(DownloadErrorCategory.RANGE_INVALID, status, "Invalid Content-Range");
                    }
                    append = true;
                } else if (status != HttpURLConnection.HTTP_OK) {
                    throw new DownloadException(DownloadErrorCategory.HTTP_FATAL, status, "Unexpected HTTP status " + status);
                }
                String contentType = connection.getContentType();
                if (!request.mimePrefix().isEmpty() && (contentType == null
                        || !contentType.trim().toLowerCase(Locale.ROOT).startsWith(request.mimePrefix()))) {
                    throw new DownloadException(DownloadErrorCategory.CONTENT_TYPE_MISMATCH, status, "Unexpected content type");
                }
                long start = append ? existing : 0L;
                long length = connection.getContentLengthLong();
                if (length >= 0L && start + length > request.maxBytes()) {
                    throw new DownloadException(DownloadErrorCategory.SIZE_LIMIT, status, "Transfer exceeds size limit");
                }
                long total = start;
                try (InputStream in = connection.getInputStream();
                     OutputStream out = Files.newOutputStream(target, StandardOpenOption.CREATE,
                             StandardOpenOption.WRITE, append ? StandardOpenOption.APPEND
                                     : StandardOpenOption.TRUNCATE_EXISTING)) {
                    byte[] buffer = new byte[32 * 1024];
                    int read;
                    while ((read = in.read(buffer)) != -1) {
                        checkGate();
                        total += read;
                        // Checked before writing, so the file never holds more than the limit.
                        if (total > request.maxBytes()) {
                            throw new DownloadException(DownloadErrorCategory.SIZE_LIMIT, status, "Transfer exceeds size limit");
                        }
                        out.write(buffer, 0, read);
                        progress.bytes(total);
                    }
                }
                // A body that ends early stays on disk, so a resumed request can continue it.
                if (length >= 0L && total - start != length) {
                    throw new DownloadException(DownloadErrorCategory.CONTENT_TRUNCATED, status,
                            "Transfer ended before Content-Length");
                }
                return new HttpTransferResult(total);
            } finally {
                connection.disconnect();
                try {
                    connectionLifecycle.closed(attempt, connection);
                } catch (RuntimeException ignored) {
                    // A cleanup flaw must not hide the transfer outcome.
                }
            }
        }
    }

    /**
     * Interruption is checked on both sides of the gate, so an interrupt raised during the check
     * is also reported as CANCELLED.
     */
    private void checkGate() throws IOException {
        if (Thread.currentThread().isInterrupted()) {
            throw new DownloadException(DownloadErrorCategory.CANCELLED, "Transfer cancelled");
        }
        gate.check();
        if (Thread.currentThread().isInterrupted()) {
            throw new DownloadException(DownloadErrorCategory.CANCELLED, "Transfer cancelled");
        }
    }

    /** Skips blank names and null values; a sensitive header needs both URIs on one origin. */
    private static void applyHeaders(HttpURLConnection connection, Map<String, String> headers,
            URI initialUri, URI currentUri) {
        if (headers == null || headers.isEmpty()) return;
        boolean sameOrigin = sameOrigin(initialUri, currentUri);
        for (Map.Entry<String, String> entry : headers.entrySet()) {
            String name = entry.getKey();
            String value = entry.getValue();
            if (name == null || value == null || name.isBlank()) continue;
            if (sameOrigin || !SENSITIVE.contains(name.trim().toLowerCase(Locale.ROOT))) {
                connection.setRequestProperty(name, value);
            }
        }
    }

    private static boolean sameOrigin(URI first, URI second) {
        return first.getScheme() != null && first.getScheme().equalsIgnoreCase(second.getScheme())
                && first.getHost() != null && first.getHost().equalsIgnoreCase(second.getHost())
                && effectivePort(first) == effectivePort(second);
    }

    private static int effectivePort(URI uri) {
        if (uri.getPort() >= 0) return uri.getPort();
        return "https".equalsIgnoreCase(uri.getScheme()) ? 443 : 80;
    }
}
