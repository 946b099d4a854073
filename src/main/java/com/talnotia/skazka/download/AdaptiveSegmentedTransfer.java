/*
 * Downloads one HTTP resource over several parallel byte ranges, or hands the work to a sequential
 * downloader when ranges can't be used. A one-byte range probe first learns the total length and a
 * validator. The code then plans contiguous segments, keeps any fragment files left by an earlier
 * run, and runs one worker per unfinished segment. Once every worker finishes, the fragments are
 * joined in order into a part file while its SHA-256 is computed, and the part file is moved onto
 * the target. Fragments, resume metadata and the sequential part files all sit beside the target
 * and share names built from its file name.
 */
package com.talnotia.skazka.download;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorCompletionService;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Internal range executor for resumable HTTP transfers.
 *
 * <p>The number of ranges is chosen by the request's segmented policy. The engine
 * persists per-segment fragments and resume metadata, sends If-Range
 * validators and falls back to the sequential part-file path when
 * range semantics cannot be proven safely.</p>
 */
final class AdaptiveSegmentedTransfer {
    /**
     * Callback that downloads the whole resource in one stream into the target; used whenever
     * range transfer is skipped or abandoned.
     */
    interface SequentialFallback {
        HttpTransferResult download(HttpTransferRequest request, Path target) throws IOException;
    }

    /**
     * Lower-case header names that applyHeaders sends only while the request URI keeps the origin
     * of the URI the headers were meant for.
     */
    private static final Set<String> SENSITIVE = Set.of("authorization", "cookie", "proxy-authorization");

    /**
     * Holds only static methods; never instantiated.
     */
    private AdaptiveSegmentedTransfer() {
    }

    /**
     * Runs probe, plan, workers, merge, verify and commit in that order, and reports a telemetry
     * stage after each phase. Any DownloadException other than the two range-reset categories
     * reaches the caller. Fragment files are then left on disk for a later resumed call.
     */
    static HttpTransferResult download(HttpTransferRequest request,
                                         Path target,
                                         HttpTransferClient.UriPolicy uriPolicy,
                                         HttpTransferClient.Gate gate,
                                         HttpTransferClient.RejectionListener rejectionListener,
                                         HttpTransferClient.Progress progress,
                                         HttpTransferClient.HeaderProvider headerProvider,
                                         HttpTransferClient.ConnectionLifecycle connectionLifecycle,
                                         BandwidthController bandwidthController,
                                         TransferTransport transport,
                                         TransferTelemetryListener telemetry,
                                         SequentialFallback sequentialFallback) throws IOException {
        // The probe follows redirects itself, so every worker later starts from probe.finalUri
        // rather than request.uri().
        Probe probe = probe(request, uriPolicy, gate, rejectionListener, headerProvider, connectionLifecycle, transport, telemetry);
        // A resource that can't be split gets one segment. That routes it to the sequential path
        // below without asking the policy.
        int segments = probe.segmentable ? request.segmentedPolicy().segmentsFor(probe.totalLength) : 1;
        if (segments <= 1) {
            // Deletes fragments with indices 0 through 7 and the segmented metadata, so a
            // sequential run never leaves stale fragments beside its output.
            clearSegmented(target, 8);
            return sequentialFallback.download(request, target);
        }
        // Checked again here because a probe with a known total can reach this point.
        if (probe.totalLength > request.maxBytes()) {
            throw new DownloadException(DownloadErrorCategory.SIZE_LIMIT, probe.status,
                    "Transfer exceeds size limit");
        }
        Path parent = target.toAbsolutePath().getParent();
        if (parent != null) {
            Files.createDirectories(parent);
        }
        // Identifies the resource by the hex SHA-256 of its normalized URI. A later run can then
        // tell whether fragments on disk came from the same address.
        String resourceId = sha256Text(request.uri().normalize().toString());
        Path metaPath = segmentedMetadataPath(target);
        SegmentedResumeMetadata metadata = request.resume() ? SegmentedResumeMetadata.load(metaPath) : null;
        // Fragments are reused only if resume was requested and the stored metadata agrees on
        // resource id, validator, total length and segment count. If any one differs, for example
        // the server now reports a new ETag, every fragment is deleted.
        if (!request.resume() || metadata == null || !metadata.matches(resourceId, probe.validator, probe.totalLength, segments)) {
            clearSegmented(target, 8);
        }
        // Leftovers from a sequential attempt are removed so they can't later be confused with the
        // merge output, which uses the same .part name.
        deleteSequentialPartial(target);

        SegmentedResumeMetadata current = new SegmentedResumeMetadata(resourceId, probe.validator, probe.etag,
                probe.lastModified, probe.totalLength, segments);
        // Metadata is written before any worker starts, so a later resumed call can find it next
        // to whatever fragments this run leaves behind.
        current.saveAtomic(metaPath);
        List<Segment> plan = segmentPlan(probe.totalLength, segments);
        // Deletes fragments larger than their planned segment and returns the bytes that survive.
        // The shared progress counter starts from that sum, so progress counts bytes already on
        // disk.
        long sanitizedExisting = sanitizeExistingSegments(target, plan);
        AtomicLong downloaded = new AtomicLong(sanitizedExisting);
        boolean resumed = sanitizedExisting > 0L;
        TransferTelemetry.emit(telemetry, TransferTelemetryStage.SEGMENT_PLAN, probe.finalUri, transport,
                probe.status, probe.totalLength, sanitizedExisting, segments, 0L, 0L, null,
                Map.of("resumed", Boolean.toString(resumed)));
        long segmentStarted = TransferTelemetry.nowNanos();
        long throttledBefore = bandwidthController.totalThrottledNanos();
        // One daemon thread per segment, so every unfinished segment runs at once and the threads
        // can't keep the JVM alive.
        ExecutorService executor = Executors.newFixedThreadPool(segments, runnable -> {
            Thread thread = new Thread(runnable, "skazka-download-segment");
            thread.setDaemon(true);
            return thread;
        });
        List<Future<Void>> futures = new ArrayList<>();
        ExecutorCompletionService<Void> completionService = new ExecutorCompletionService<>(executor);
        // The same workerScope object is passed to each worker as both its gate and its connection
        // lifecycle.
        TransferWorkerScope workerScope = new TransferWorkerScope(gate, connectionLifecycle);
        // Cast to long before adding so large timeouts can't overflow int. For example, 5000 ms
        // connect and 10000 ms read give a 16000 ms stop timeout.
        long stopTimeout = (long) request.connectTimeoutMillis() + request.readTimeoutMillis() + 1000L;
        boolean resetRequested;
        try {
            checkGate(gate);
            progress.bytes(sanitizedExisting);
            for (Segment segment : plan) {
                Path segmentPath = segmentPath(target, segment.index);
                // A fragment of exactly the segment's length is finished and needs no worker. A
                // shorter one is resumed from its current size.
                long existing = Files.isRegularFile(segmentPath) ? Files.size(segmentPath) : 0L;
                if (existing == segment.length()) {
                    continue;
                }
                futures.add(completionService.submit(() -> {
                    downloadSegment(request, probe, segment, segmentPath, existing, downloaded, uriPolicy, workerScope,
                            rejectionListener, progress, headerProvider, workerScope, bandwidthController, transport);
                    return null;
                }));
            }
            // Counts only the submitted workers. If every fragment was already complete, the wait
            // loop is skipped and merging starts at once.
            int pending = futures.size();
            resetRequested = false;
            while (pending > 0) {
                try {
                    // take() hands back futures in completion order, so the first failing worker
                    // is noticed at once instead of after the ones submitted before it.
                    completionService.take().get();
                    pending--;
                } catch (InterruptedException interrupt) {
                    // Restores the interrupt flag before reporting cancellation, so callers
                    // further up can still see it.
                    Thread.currentThread().interrupt();
                    throw new DownloadException(DownloadErrorCategory.CANCELLED, 0,
                            "Segmented transfer interrupted", interrupt);
                } catch (ExecutionException failure) {
                    Throwable cause = failure.getCause();
                    // A changed resource or a rejected range means the fragments can't be trusted.
                    // The loop stops waiting, and the code after the finally block deletes them
                    // and restarts sequentially.
                    if (cause instanceof DownloadException downloadFailure
                            && (downloadFailure.category() == DownloadErrorCategory.CONTENT_CHANGED
                            || downloadFailure.category() == DownloadErrorCategory.RANGE_INVALID)) {
                        // Remaining workers are stopped; the sequential path takes over.
                        resetRequested = true;
                        break;
                    }
                    // Worker IOExceptions, including DownloadException, are rethrown unchanged.
                    // Any other throwable is wrapped as IO_FAILURE.
                    if (cause instanceof IOException ioFailure) throw ioFailure;
                    throw new DownloadException(DownloadErrorCategory.IO_FAILURE, 0,
                            "Segment worker failed", cause);
                }
            }
        } finally {
            // Runs on every exit, including exceptions, so no segment worker is still writing when
            // merge, fallback or the caller's error handling begins.
            workerScope.stopAndJoin(executor, futures, stopTimeout);
        }
        // A cancellation that arrived while waiting for workers is reported here, before fallback
        // or merge begins.
        checkGate(gate);
        if (resetRequested) {
            clearSegmented(target, 8);
            return sequentialFallback.download(request, target);
        }
        // The controller keeps a running total of throttled time across all transfers, so this
        // run's wait is the difference from the earlier reading, floored at zero.
        long transferWaitNanos = Math.max(0L, bandwidthController.totalThrottledNanos() - throttledBefore);
        TransferTelemetry.emit(telemetry, TransferTelemetryStage.TRANSFER, probe.finalUri, transport,
                HttpURLConnection.HTTP_PARTIAL, Math.max(0L, probe.totalLength - sanitizedExisting),
                sanitizedExisting, segments, TransferTelemetry.elapsedMillis(segmentStarted),
                transferWaitNanos / 1_000_000L, null, Map.of());

        long verifyStarted = TransferTelemetry.nowNanos();
        // The merge writes to the sequential .part path, which was emptied earlier. The target
        // itself is touched only by the atomic move.
        Path part = sequentialPartPath(target);
        Files.deleteIfExists(part);
        // Hashing during the copy verifies the content without a second pass over the merged file.
        MessageDigest digest = sha256Digest();
        long total = 0L;
        try (OutputStream out = Files.newOutputStream(part,
                StandardOpenOption.CREATE, StandardOpenOption.TRUNCATE_EXISTING, StandardOpenOption.WRITE)) {
            byte[] buffer = new byte[32 * 1024];
            for (Segment segment : plan) {
                Path segmentPath = segmentPath(target, segment.index);
                // Checked again before merging, since a fragment may have changed on disk after
                // its worker ended.
                if (!Files.isRegularFile(segmentPath) || Files.size(segmentPath) != segment.length()) {
                    throw new DownloadException(DownloadErrorCategory.CONTENT_TRUNCATED, probe.status,
                            "Segment is incomplete before merge");
                }
                try (InputStream in = Files.newInputStream(segmentPath)) {
                    int read;
                    while ((read = in.read(buffer)) != -1) {
                        checkGate(gate);
                        out.write(buffer, 0, read);
                        digest.update(buffer, 0, read);
                        total += read;
                    }
                }
            }
        }
        // Matching sizes per fragment should already sum to the probed total. This compares the
        // bytes actually read as a last check before hashing is trusted.
        if (total != probe.totalLength) {
            Files.deleteIfExists(part);
            throw new DownloadException(DownloadErrorCategory.CONTENT_TRUNCATED, probe.status,
                    "Merged segmented transfer has unexpected length");
        }
        String sha256 = hex(digest.digest());
        // An empty expected hash turns verification off. On a mismatch the fragments are deleted
        // too, so a retry doesn't merge the same bytes again.
        if (!request.expectedSha256().isEmpty() && !request.expectedSha256().equals(sha256)) {
            Files.deleteIfExists(part);
            clearSegmented(target, 8);
            throw new DownloadException(DownloadErrorCategory.HASH_MISMATCH, probe.status, "SHA-256 mismatch");
        }
        TransferTelemetry.emit(telemetry, TransferTelemetryStage.VERIFY, probe.finalUri, transport,
                HttpURLConnection.HTTP_PARTIAL, probe.totalLength, sanitizedExisting, segments,
                TransferTelemetry.elapsedMillis(verifyStarted), 0L, null,
                Map.of("sha256Verified", Boolean.toString(!request.expectedSha256().isEmpty())));

        long commitStarted = TransferTelemetry.nowNanos();
        checkGate(gate);
        // Fragments and metadata are removed only after the move succeeds. If the commit fails,
        // they stay for a resumed retry.
        commitAtomic(part, target);
        clearSegmentFiles(target, 8);
        Files.deleteIfExists(metaPath);
        TransferTelemetry.emit(telemetry, TransferTelemetryStage.COMMIT, probe.finalUri, transport,
                HttpURLConnection.HTTP_PARTIAL, probe.totalLength, sanitizedExisting, segments,
                TransferTelemetry.elapsedMillis(commitStarted), 0L, null, Map.of());
        TransferTelemetry.emit(telemetry, TransferTelemetryStage.COMPLETE, probe.finalUri, transport,
                HttpURLConnection.HTTP_PARTIAL, probe.totalLength, sanitizedExisting, segments, 0L, 0L,
                null, Map.of("resumed", Boolean.toString(resumed)));
        // Reported as 206 with the probed total as both length fields and the merged file's
        // SHA-256.
        return new HttpTransferResult(probe.finalUri, HttpURLConnection.HTTP_PARTIAL, probe.totalLength, resumed,
                probe.contentType, probe.etag, probe.lastModified, probe.totalLength, sha256);
    }

    /**
     * Sends a GET for the first byte only and reads the response headers to decide whether the
     * resource can be split. It returns a Probe with segmentable false when range support can't be
     * proven. It throws for policy, redirect, retryable-status, MIME and size failures.
     */
    private static Probe probe(HttpTransferRequest request,
                               HttpTransferClient.UriPolicy uriPolicy,
                               HttpTransferClient.Gate gate,
                               HttpTransferClient.RejectionListener rejectionListener,
                               HttpTransferClient.HeaderProvider headerProvider,
                               HttpTransferClient.ConnectionLifecycle connectionLifecycle,
                               TransferTransport transport,
                               TransferTelemetryListener telemetry) throws IOException {
        // Redirects are followed by hand, with each hop passed through the URI policy, because
        // configure turns off automatic following.
        URI current = request.uri();
        int redirects = 0;
        while (true) {
            checkGate(gate);
            if (!uriPolicy.allowed(current)) {
                throw new DownloadException(DownloadErrorCategory.URI_REJECTED, "Transfer URI rejected by policy");
            }
            URI attemptUri = current;
            connectionLifecycle.beforeOpen(attemptUri);
            long openStarted = TransferTelemetry.nowNanos();
            HttpURLConnection connection = transport.open(attemptUri);
            TransferTelemetry.emit(telemetry, TransferTelemetryStage.REQUEST_OPEN, attemptUri, transport,
                    0, 0L, 0L, 0, TransferTelemetry.elapsedMillis(openStarted), 0L, null,
                    Map.of("probe", "true", "http3Capable", Boolean.toString(transport.http3Capable())));
            try {
                configure(connection, request);
                // Request headers are checked against the original URI, so credentials are dropped
                // after a cross-origin redirect. Provider headers are built for this exact URI and
                // are set afterwards, so they replace request headers of the same name.
                applyHeaders(connection, request.headers(), request.uri(), attemptUri);
                applyHeaders(connection, headerProvider.headers(attemptUri), attemptUri, attemptUri);
                // Set after both header maps so no supplied Range header can change the probe
                // request.
                connection.setRequestProperty("Range", "bytes=0-0");
                connectionLifecycle.opened(attemptUri, connection);
                long headersStarted = TransferTelemetry.nowNanos();
                int status = connection.getResponseCode();
                TransferTelemetry.emit(telemetry, TransferTelemetryStage.RESPONSE_HEADERS, attemptUri,
                        transport, status, 0L, 0L, 0, TransferTelemetry.elapsedMillis(headersStarted),
                        0L, null, Map.of("probe", "true", "metric", "ttfb"));
                if (status >= 300 && status < 400) {
                    // Post-increment allows exactly maxRedirects hops. With a limit of 2, the
                    // third redirect throws.
                    if (redirects++ >= request.maxRedirects()) {
                        throw new DownloadException(DownloadErrorCategory.REDIRECT_ERROR, status, "Too many redirects");
                    }
                    String location = connection.getHeaderField("Location");
                    if (location == null || location.isBlank()) {
                        throw new DownloadException(DownloadErrorCategory.REDIRECT_ERROR, status, "Redirect without Location");
                    }
                    // Resolves relative Location values against the URI that returned them.
                    current = attemptUri.resolve(location.trim());
                    continue;
                }
                if (retryableHttp(status)) {
                    // Passes the Retry-After value to the listener before failing, so the caller
                    // can decide when to retry.
                    rejectionListener.rejected(attemptUri, status, connection.getHeaderField("Retry-After"));
                    throw new DownloadException(DownloadErrorCategory.HTTP_RETRYABLE, status,
                            "Server temporarily rejected transfer (HTTP " + status + ")");
                }
                String contentType = text(connection.getContentType());
                validateMime(request, status, contentType);
                // Any non-206 answer, such as a plain 200, means ranges weren't honoured. Total
                // length is then -1, and download goes sequential.
                if (status != HttpURLConnection.HTTP_PARTIAL) {
                    return new Probe(attemptUri, status, -1L, "", text(connection.getHeaderField("ETag")),
                            text(connection.getHeaderField("Last-Modified")), contentType, false);
                }
                HttpContentRange range = HttpContentRange.parse(connection.getHeaderField("Content-Range"));
                long total = range == null ? -1L : range.total;
                long body = connection.getContentLengthLong();
                // Requires Content-Range of exactly 0-0 with a known positive total, and a body of
                // one byte or of unknown length. For example, "bytes 0-0/1000" with Content-Length
                // 1 passes, while "bytes 0-99/1000" does not.
                if (range == null || range.first != 0L || range.last != 0L || total <= 0L || body >= 0L && body != 1L) {
                    return new Probe(attemptUri, status, total, "", text(connection.getHeaderField("ETag")),
                            text(connection.getHeaderField("Last-Modified")), contentType, false);
                }
                if (total > request.maxBytes()) {
                    throw new DownloadException(DownloadErrorCategory.SIZE_LIMIT, status, "Transfer exceeds size limit");
                }
                String etag = text(connection.getHeaderField("ETag"));
                String lastModified = text(connection.getHeaderField("Last-Modified"));
                // A strong ETag is preferred as the If-Range validator. Weak ETags are skipped,
                // and Last-Modified is used instead, possibly empty.
                String validator = strongEtag(etag) ? etag : lastModified;
                // Without any validator, workers couldn't tell if the resource changed between
                // segments, so splitting is refused.
                boolean segmentSupported = !validator.isEmpty();
                // Reads the single range byte before the connection is disconnected in the finally
                // block.
                try (InputStream materializedBody = connection.getInputStream()) {
                    materializedBody.read();
                }
                return new Probe(attemptUri, status, total, validator, etag, lastModified, contentType, segmentSupported);
            } catch (DownloadException failure) {
                throw failure;
            } catch (IOException failure) {
                throw classify(failure, false);
            } finally {
                connection.disconnect();
                // A failing lifecycle callback is swallowed so it can't mask the probe's own
                // result or exception.
                try {
                    connectionLifecycle.closed(attemptUri, connection);
                } catch (RuntimeException ignored) {
                    // A cleanup flaw must not hide the transfer outcome or replace it during unwinding.
                }
            }
        }
    }

    /**
     * Fetches one segment, or the rest of one, into its fragment file, appending after existing
     * bytes. Every response must be a 206 covering exactly the asked range with the probed total.
     * A 200 or 416, or a changed validator, is thrown as CONTENT_CHANGED or RANGE_INVALID, which
     * the caller treats as a signal to restart sequentially.
     */
    private static void downloadSegment(HttpTransferRequest request,
                                         Probe probe,
                                         Segment segment,
                                         Path segmentPath,
                                         long existing,
                                         AtomicLong downloaded,
                                         HttpTransferClient.UriPolicy uriPolicy,
                                         HttpTransferClient.Gate gate,
                                         HttpTransferClient.RejectionListener rejectionListener,
                                         HttpTransferClient.Progress progress,
                                         HttpTransferClient.HeaderProvider headerProvider,
                                         HttpTransferClient.ConnectionLifecycle connectionLifecycle,
                                         BandwidthController bandwidthController,
                                         TransferTransport transport) throws IOException {
        // Resumes after bytes already on disk. For segment 4–6 with 1 byte present, the request is
        // "bytes=5-6".
        long requestStart = segment.start + existing;
        URI current = probe.finalUri;
        int redirects = 0;
        while (true) {
            checkGate(gate);
            if (!uriPolicy.allowed(current)) {
                throw new DownloadException(DownloadErrorCategory.URI_REJECTED, "Transfer URI rejected by policy");
            }
            URI attemptUri = current;
            connectionLifecycle.beforeOpen(attemptUri);
            HttpURLConnection connection = transport.open(attemptUri);
            boolean bodyOperation = false;
            try {
                configure(connection, request);
                applyHeaders(connection, request.headers(), request.uri(), attemptUri);
                applyHeaders(connection, headerProvider.headers(attemptUri), attemptUri, attemptUri);
                // Range end is inclusive, matching Segment.end.
                connection.setRequestProperty("Range", "bytes=" + requestStart + '-' + segment.end);
                // With If-Range, the server sends the whole resource with 200 instead of a partial
                // body if the validator no longer matches. The 200 branch below reads that as a
                // change.
                connection.setRequestProperty("If-Range", probe.validator);
                connectionLifecycle.opened(attemptUri, connection);
                checkGate(gate);
                int status = connection.getResponseCode();
                if (status >= 300 && status < 400) {
                    if (redirects++ >= request.maxRedirects()) {
                        throw new DownloadException(DownloadErrorCategory.REDIRECT_ERROR, status, "Too many redirects");
                    }
                    String location = connection.getHeaderField("Location");
                    if (location == null || location.isBlank()) {
                        throw new DownloadException(DownloadErrorCategory.REDIRECT_ERROR, status, "Redirect without Location");
                    }
                    current = attemptUri.resolve(location.trim());
                    continue;
                }
                if (retryableHttp(status)) {
                    rejectionListener.rejected(attemptUri, status, connection.getHeaderField("Retry-After"));
                    throw new DownloadException(DownloadErrorCategory.HTTP_RETRYABLE, status,
                            "Server temporarily rejected segment (HTTP " + status + ")");
                }
                if (status == HttpURLConnection.HTTP_OK) {
                    throw new DownloadException(DownloadErrorCategory.CONTENT_CHANGED, status,
                            "If-Range validator no longer matches");
                }
                if (status == 416) {
                    throw new DownloadException(DownloadErrorCategory.RANGE_INVALID, status,
                            "Segment range is no longer satisfiable");
                }
                if (status != HttpURLConnection.HTTP_PARTIAL) {
                    throw new DownloadException(DownloadErrorCategory.HTTP_FATAL, status,
                            "Unexpected segment HTTP status " + status);
                }
                // Checked only after status handling, so redirects and errors aren't rejected for
                // their content type.
                validateMime(request, status, text(connection.getContentType()));
                HttpContentRange range = HttpContentRange.parse(connection.getHeaderField("Content-Range"));
                // Content-Range must echo the exact range asked for and the probed total. Any
                // mismatch is handled as an invalid range, not as data.
                if (range == null || range.first != requestStart || range.last != segment.end
                        || range.total != probe.totalLength) {
                    throw new DownloadException(DownloadErrorCategory.RANGE_INVALID, status,
                            "Invalid segmented Content-Range");
                }
                String etag = text(connection.getHeaderField("ETag"));
                String lastModified = text(connection.getHeaderField("Last-Modified"));
                // With a strong probe ETag, a differing ETag on the segment means new content. A
                // segment response with no ETag is accepted.
                if (strongEtag(probe.etag) && !etag.isEmpty() && !probe.etag.equals(etag)) {
                    throw new DownloadException(DownloadErrorCategory.CONTENT_CHANGED, status,
                            "Segment ETag changed");
                }
                // Used only when the probe had no strong ETag. Both Last-Modified values must be
                // present before they are compared.
                if (!strongEtag(probe.etag) && !probe.lastModified.isEmpty()
                        && !lastModified.isEmpty() && !probe.lastModified.equals(lastModified)) {
                    throw new DownloadException(DownloadErrorCategory.CONTENT_CHANGED, status,
                            "Segment Last-Modified changed");
                }
                // Content-Length -1 means unknown and skips this check. For segment 4–6 with 1
                // byte present, anything other than 2 is rejected.
                long expectedBytes = segment.length() - existing;
                long contentLength = connection.getContentLengthLong();
                if (contentLength >= 0L && contentLength != expectedBytes) {
                    throw new DownloadException(DownloadErrorCategory.RANGE_INVALID, status,
                            "Segment Content-Length does not match requested range");
                }
                long segmentDownloaded = existing;
                int read;
                // From here on a socket timeout counts as a read timeout, not a connect timeout.
                bodyOperation = true;
                // Appends when resuming, and truncates otherwise so a zero-length leftover file
                // starts clean.
                try (InputStream in = connection.getInputStream();
                     OutputStream out = existing > 0
                             ? Files.newOutputStream(segmentPath, StandardOpenOption.CREATE,
                             StandardOpenOption.WRITE, StandardOpenOption.APPEND)
                             : Files.newOutputStream(segmentPath, StandardOpenOption.CREATE,
                             StandardOpenOption.WRITE, StandardOpenOption.TRUNCATE_EXISTING)) {
                    byte[] buffer = new byte[32 * 1024];
                    while ((read = in.read(buffer)) != -1) {
                        checkGate(gate);
                        // Throttling waits per chunk before the chunk is written, under the
                        // request's QoS class.
                        bandwidthController.acquire(request.qos(), read);
                        segmentDownloaded += read;
                        // A server sending more than the range would spoil the fragment, so it is
                        // deleted before failing rather than kept for resume.
                        if (segmentDownloaded > segment.length()) {
                            Files.deleteIfExists(segmentPath);
                            throw new DownloadException(DownloadErrorCategory.RANGE_INVALID, status,
                                    "Segment exceeded requested range");
                        }
                        out.write(buffer, 0, read);
                        // Adding and reporting under one lock means workers report the shared
                        // total in increasing order.
                        synchronized (progress) {
                            long total = downloaded.addAndGet(read);
                            progress.bytes(total);
                        }
                    }
                }
                // A body that ends early leaves its bytes on disk. A later resumed run continues
                // the fragment from that size.
                if (segmentDownloaded != segment.length()) {
                    throw new DownloadException(DownloadErrorCategory.CONTENT_TRUNCATED, status,
                            "Segment ended before requested range was complete");
                }
                return;
            } catch (DownloadException failure) {
                throw failure;
            } catch (IOException failure) {
                throw classify(failure, bodyOperation);
            } finally {
                connection.disconnect();
                try {
                    connectionLifecycle.closed(attemptUri, connection);
                } catch (RuntimeException ignored) {
                    // A cleanup flaw must not hide the transfer outcome or replace it during unwinding.
                }
            }
        }
    }

    /**
     * Sums sizes of fragments that fit their planned segments and deletes any that are larger.
     * Indices outside the plan are not examined.
     */
    private static long sanitizeExistingSegments(Path target, List<Segment> plan) throws IOException {
        long sum = 0L;
        for (Segment segment : plan) {
            Path path = segmentPath(target, segment.index);
            if (!Files.isRegularFile(path)) {
                continue;
            }
            long size = Files.size(path);
            if (size < 0L || size > segment.length()) {
                Files.deleteIfExists(path);
                continue;
            }
            sum += size;
        }
        return sum;
    }

    /**
     * Splits total bytes into contiguous inclusive ranges, giving the first total % segments
     * ranges one extra byte. For total 10 and 3 segments, base is 3 and remainder 1, giving 0–3,
     * 4–6 and 7–9.
     */
    private static List<Segment> segmentPlan(long total, int segments) {
        List<Segment> result = new ArrayList<>(segments);
        long base = total / segments;
        long remainder = total % segments;
        long start = 0L;
        for (int i = 0; i < segments; i++) {
            long length = base + (i < remainder ? 1L : 0L);
            long end = start + length - 1L;
            result.add(new Segment(i, start, end));
            start = end + 1L;
        }
        return result;
    }

    private static void configure(HttpURLConnection connection, HttpTransferRequest request) {
        // Off so every redirect passes through the URI policy and the header origin check above.
        connection.setInstanceFollowRedirects(false);
        connection.setConnectTimeout(request.connectTimeoutMillis());
        connection.setReadTimeout(request.readTimeoutMillis());
    }

    /**
     * The prefix is compared with a lower-cased content type, so only a lower-case prefix can
     * match. An empty prefix accepts any type, including a missing one.
     */
    private static void validateMime(HttpTransferRequest request, int status, String contentType) throws DownloadException {
        if (!request.mimePrefix().isEmpty() && !contentType.toLowerCase(java.util.Locale.ROOT)
                .startsWith(request.mimePrefix())) {
            throw new DownloadException(DownloadErrorCategory.CONTENT_TYPE_MISMATCH, status,
                    "Unexpected content type");
        }
    }

    /**
     * Turns a raw IOException into a categorized DownloadException. An existing DownloadException
     * is returned unchanged, and the interrupt check comes last so specific network failures keep
     * their own category.
     */
    private static DownloadException classify(IOException exception, boolean bodyOperation) {
        if (exception instanceof DownloadException downloadException) return downloadException;
        if (exception instanceof java.net.UnknownHostException) {
            return new DownloadException(DownloadErrorCategory.DNS_FAILURE, 0, "DNS resolution failed", exception);
        }
        if (exception instanceof java.net.SocketTimeoutException) {
            return new DownloadException(bodyOperation ? DownloadErrorCategory.READ_TIMEOUT : DownloadErrorCategory.CONNECT_TIMEOUT,
                    0, bodyOperation ? "Read timed out" : "Connect/response timed out", exception);
        }
        if (exception instanceof javax.net.ssl.SSLException) {
            return new DownloadException(DownloadErrorCategory.TLS_FAILURE, 0, "TLS transfer failed", exception);
        }
        if (Thread.currentThread().isInterrupted()) {
            return new DownloadException(DownloadErrorCategory.CANCELLED, 0, "Transfer cancelled", exception);
        }
        return new DownloadException(DownloadErrorCategory.IO_FAILURE, 0, "Segment transfer I/O failed", exception);
    }

    /**
     * Checks for interruption both before and after gate.check(), so an interrupt raised during
     * the check is also reported as CANCELLED.
     */
    private static void checkGate(HttpTransferClient.Gate gate) throws IOException {
        if (Thread.currentThread().isInterrupted()) {
            throw new DownloadException(DownloadErrorCategory.CANCELLED, "Transfer cancelled");
        }
        gate.check();
        if (Thread.currentThread().isInterrupted()) {
            throw new DownloadException(DownloadErrorCategory.CANCELLED, "Transfer cancelled");
        }
    }

    /**
     * Request timeout, too-early, rate-limit and every status from 500 up count as temporary
     * rejections.
     */
    private static boolean retryableHttp(int status) {
        return status == 408 || status == 425 || status == 429 || status >= 500;
    }

    /**
     * Null or blank counts as absent. A case-insensitive "W/" prefix marks a weak tag, so
     * "W/\"a1\"" is weak and "\"a1\"" is strong.
     */
    private static boolean strongEtag(String etag) {
        String value = text(etag);
        return !value.isEmpty() && !value.regionMatches(true, 0, "W/", 0, 2);
    }

    /**
     * For target data.bin this gives data.bin.part, shared by the sequential path and the merge
     * output.
     */
    private static Path sequentialPartPath(Path target) {
        return target.resolveSibling(target.getFileName().toString() + ".part");
    }

    /**
     * For data.bin this gives data.bin.part.meta.
     */
    private static Path sequentialMetadataPath(Path target) {
        Path part = sequentialPartPath(target);
        return part.resolveSibling(part.getFileName().toString() + ".meta");
    }

    /**
     * For data.bin this gives data.bin.parts.meta, holding the segmented resume metadata.
     */
    private static Path segmentedMetadataPath(Path target) {
        return target.resolveSibling(target.getFileName().toString() + ".parts.meta");
    }

    /**
     * For data.bin and index 2 this gives data.bin.part.seg2.
     */
    private static Path segmentPath(Path target, int index) {
        return target.resolveSibling(target.getFileName().toString()
                + ".part.seg" + index);
    }

    private static void deleteSequentialPartial(Path target) throws IOException {
        Files.deleteIfExists(sequentialPartPath(target));
        Files.deleteIfExists(sequentialMetadataPath(target));
    }

    /**
     * Removes fragments, then the metadata describing them.
     */
    private static void clearSegmented(Path target, int maxSegments) throws IOException {
        clearSegmentFiles(target, maxSegments);
        Files.deleteIfExists(segmentedMetadataPath(target));
    }

    /**
     * Deletes fragments 0 through maxSegments−1, and always at least fragment 0, even for a
     * non-positive count.
     */
    private static void clearSegmentFiles(Path target, int maxSegments) throws IOException {
        for (int i = 0; i < Math.max(1, maxSegments); i++) {
            Files.deleteIfExists(segmentPath(target, i));
        }
    }

    /**
     * Replaces any existing target in one move. Filesystems without atomic moves get an
     * ATOMIC_COMMIT error instead of a non-atomic copy.
     */
    private static void commitAtomic(Path part, Path target) throws IOException {
        try {
            Files.move(part, target, StandardCopyOption.ATOMIC_MOVE,
                    StandardCopyOption.REPLACE_EXISTING);
        } catch (AtomicMoveNotSupportedException exception) {
            throw new DownloadException(DownloadErrorCategory.ATOMIC_COMMIT, 0,
                    "Atomic file commit is not supported for target filesystem", exception);
        }
    }

    private static MessageDigest sha256Digest() {
        try {
            return MessageDigest.getInstance("SHA-256");
        } catch (NoSuchAlgorithmException unavailable) {
            throw new IllegalStateException("SHA-256 is unavailable", unavailable);
        }
    }

    /**
     * Hashes the UTF-8 bytes of the text and returns 64 lowercase hex characters.
     */
    private static String sha256Text(String value) {
        MessageDigest digest = sha256Digest();
        digest.update(value.getBytes(java.nio.charset.StandardCharsets.UTF_8));
        return hex(digest.digest());
    }

    /**
     * Writes each byte as two lowercase hex digits, high nibble first, so 0xAF becomes "af".
     * Masking with 0xff stops signed bytes from indexing negatively.
     */
    private static String hex(byte[] input) {
        char[] alphabet = "0123456789abcdef".toCharArray();
        char[] output = new char[input.length * 2];
        for (int i = 0; i < input.length; i++) {
            int value = input[i] & 0xff;
            output[i * 2] = alphabet[value >>> 4];
            output[i * 2 + 1] = alphabet[value & 0x0f];
        }
        return new String(output);
    }

    private static String text(String value) {
        return value == null ? "" : value.trim();
    }

    /**
     * Skips null or blank names and null values. A sensitive header is set only when both URIs
     * share an origin.
     */
    private static void applyHeaders(HttpURLConnection connection, Map<String, String> headers, URI initialUri, URI currentUri) {
        if (headers == null || headers.isEmpty()) return;
        boolean sameOrigin = sameOrigin(initialUri, currentUri);
        for (Map.Entry<String, String> entry : headers.entrySet()) {
            String name = entry.getKey();
            String value = entry.getValue();
            if (name == null || value == null || name.isBlank()) continue;
            if (sameOrigin || !SENSITIVE.contains(name.trim().toLowerCase(java.util.Locale.ROOT))) {
                connection.setRequestProperty(name, value);
            }
        }
    }

    /**
     * A URI without a host never matches, so sensitive headers are then withheld.
     */
    private static boolean sameOrigin(URI first, URI second) {
        return first.getScheme().equalsIgnoreCase(second.getScheme())
                && first.getHost() != null
                && first.getHost().equalsIgnoreCase(second.getHost())
                && effectivePort(first) == effectivePort(second);
    }

    /**
     * An explicit port wins. Otherwise https maps to 443 and any other scheme to 80.
     */
    private static int effectivePort(URI uri) {
        if (uri.getPort() >= 0) return uri.getPort();
        return "https".equalsIgnoreCase(uri.getScheme()) ? 443 : 80;
    }

    /**
     * Result of the range probe, shared read-only by every segment worker.
     */
    private static final class Probe {
        final URI finalUri;
        final int status;
        /**
         * -1 when the server gave no usable total.
         */
        final long totalLength;
        /**
         * Strong ETag or Last-Modified sent as If-Range. Empty when the resource can't be split.
         */
        final String validator;
        final String etag;
        final String lastModified;
        final String contentType;
        final boolean segmentable;

        Probe(URI finalUri, int status, long totalLength, String validator, String etag,
              String lastModified, String contentType, boolean segmentable) {
            this.finalUri = finalUri;
            this.status = status;
            this.totalLength = totalLength;
            this.validator = validator;
            this.etag = etag;
            this.lastModified = lastModified;
            this.contentType = contentType;
            this.segmentable = segmentable;
        }
    }

    /**
     * Inclusive byte range of one planned segment, identified by its position in the plan.
     */
    private static final class Segment {
        final int index;
        final long start;
        final long end;

        Segment(int index, long start, long end) {
            this.index = index;
            this.start = start;
            this.end = end;
        }

        /**
         * Both ends count, so 4–6 is 3 bytes.
         */
        long length() {
            return end - start + 1L;
        }
    }
}
