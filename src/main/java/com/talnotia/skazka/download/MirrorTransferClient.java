/*
 * Downloads one file from a set of mirrors. It loads each endpoint's stored health, drops the
 * endpoints that are cooling down, and sorts the rest. It then calls the transfer client on each
 * in turn until one succeeds. Each attempt builds its own request from the template: the
 * endpoint's URI, plus headers merged under an origin check. Success stores an updated latency. A
 * failure stores a cooldown from MirrorHealthPolicy, and then the policy decides whether to try
 * the next endpoint or rethrow. Health storage errors are swallowed, so the store never changes
 * the outcome of a transfer.
 */
package com.talnotia.skazka.download;

import java.io.IOException;
import java.net.URI;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * Orders mirrors by persisted health and tries them in turn until one transfer succeeds.
 *
 * <p>Each endpoint gets a copy of the template request with its own URI and merged headers;
 * credential headers of the template are only forwarded to endpoints of the same origin.</p>
 */
public final class MirrorTransferClient {
    /**
     * Wall-clock time sets the stored cooldown deadlines; monotonic time only measures attempt
     * latency, so clock changes cannot distort it.
     */
    public interface TimeSource {
        long wallMillis();
        long monotonicMillis();
    }
    /**
     * Header names are trimmed and lower-cased before this lookup, so any spelling of these names
     * matches.
     */
    private static final Set<String> SENSITIVE = Set.of(
            "authorization", "cookie", "proxy-authorization");
    private static final TimeSource SYSTEM_TIME = new TimeSource() {
        @Override public long wallMillis() { return System.currentTimeMillis(); }
        @Override public long monotonicMillis() { return System.nanoTime() / 1_000_000L; }
    };
    private final HttpTransferClient transferClient;
    private final MirrorHealthStore healthStore;
    private final MirrorHealthPolicy healthPolicy;
    private final TimeSource time;
    private final TransferTelemetryListener telemetry;

    public MirrorTransferClient(HttpTransferClient transferClient) {
        this(transferClient, new InMemoryMirrorHealthStore(), MirrorHealthPolicy.defaults(),
                SYSTEM_TIME, TransferTelemetryListener.NOOP);
    }

    public MirrorTransferClient(HttpTransferClient transferClient,
                                MirrorHealthStore healthStore, MirrorHealthPolicy healthPolicy) {
        this(transferClient, healthStore, healthPolicy, SYSTEM_TIME,
                TransferTelemetryListener.NOOP);
    }

    public MirrorTransferClient(HttpTransferClient transferClient,
                                MirrorHealthStore healthStore, MirrorHealthPolicy healthPolicy,
                                TimeSource time) {
        this(transferClient, healthStore, healthPolicy, time, TransferTelemetryListener.NOOP);
    }

    public MirrorTransferClient(HttpTransferClient transferClient,
                                MirrorHealthStore healthStore, MirrorHealthPolicy healthPolicy,
                                TimeSource time, TransferTelemetryListener telemetry) {
        if (transferClient == null || healthStore == null || healthPolicy == null || time == null) {
            throw new IllegalArgumentException("Transfer client, health store, policy and time source are required");
        }
        this.transferClient = transferClient;
        this.healthStore = healthStore;
        this.healthPolicy = healthPolicy;
        this.time = time;
        // A null telemetry listener falls back to the no-op listener, so emit calls never need a
        // null check.
        this.telemetry = telemetry == null ? TransferTelemetryListener.NOOP : telemetry;
    }

    public MirrorTransferResult download(MirrorSet mirrorSet, HttpTransferRequest template,
                                         Path targetFile) throws IOException {
        if (mirrorSet == null || template == null || targetFile == null) {
            throw new IllegalArgumentException("Mirror set, transfer request and target are required");
        }
        // A single wall-clock reading filters the whole set, so every endpoint is judged against
        // the same instant.
        long wallNow = time.wallMillis();
        List<Candidate> candidates = candidates(mirrorSet, wallNow);
        // Also reached when the set has no endpoints; the message names the earliest cooldown
        // deadline when one exists.
        if (candidates.isEmpty()) {
            long nextAt = earliestCooldown(mirrorSet);
            throw new DownloadException(DownloadErrorCategory.MIRRORS_EXHAUSTED, 0,
                    nextAt > 0L
                            ? "All mirrors are cooling down until " + nextAt
                            : "No healthy mirror is available");
        }
        // Holds the endpoint ids in the order they were tried, and is handed to the result so
        // callers can see every attempt.
        List<String> attempted = new ArrayList<>();
        DownloadException lastDownloadFailure = null;
        IOException lastIoFailure = null;
        for (int index = 0; index < candidates.size(); index++) {
            Candidate candidate = candidates.get(index);
            MirrorEndpoint endpoint = candidate.endpoint;
            attempted.add(endpoint.id());
            long started = time.monotonicMillis();
            try {
                HttpTransferRequest endpointRequest = requestFor(template, endpoint);
                HttpTransferResult result = transferClient.download(endpointRequest, targetFile);
                long latency = Math.max(0L, time.monotonicMillis() - started);
                // Builds on the snapshot loaded during sorting, not a fresh read, so the stored
                // record is that snapshot plus this outcome.
                saveHealth(mirrorSet.id(), candidate.health.afterSuccess(latency));
                return new MirrorTransferResult(mirrorSet.id(), endpoint.id(), attempted.size(),
                        attempted, result);
            } catch (DownloadException failure) {
                DownloadErrorCategory category = failure.category();
                // The failure is stored before the failover check, so even a failure that stops
                // the loop puts this endpoint into cooldown.
                recordFailure(mirrorSet.id(), candidate.health, category);
                lastDownloadFailure = failure;
                // Categories such as storage full or cancellation are rethrown at once; trying
                // another mirror could not help.
                if (!healthPolicy.mayFailOver(category)) throw failure;
                // A mirror-switch event is sent only when another candidate follows; a failure on
                // the last endpoint sends nothing here.
                if (index + 1 < candidates.size()) {
                    MirrorEndpoint next = candidates.get(index + 1).endpoint;
                    TransferTelemetry.emit(telemetry, TransferTelemetryStage.MIRROR_SWITCH,
                            endpoint.uri(), null, failure.httpStatus(), 0L, 0L, 0, 0L, 0L, category,
                            Map.of("mirrorSetId", mirrorSet.id(),
                                    "from", endpoint.id(), "to", next.id()));
                }
            } catch (IOException failure) {
                // Other I/O errors have no category, so they are stored as IO_FAILURE and always
                // move on to the next endpoint.
                recordFailure(mirrorSet.id(), candidate.health,
                        DownloadErrorCategory.IO_FAILURE);
                lastIoFailure = failure;
                if (index + 1 < candidates.size()) {
                    MirrorEndpoint next = candidates.get(index + 1).endpoint;
                    TransferTelemetry.emit(telemetry, TransferTelemetryStage.MIRROR_SWITCH,
                            endpoint.uri(), null, 0, 0L, 0L, 0, 0L, 0L,
                            DownloadErrorCategory.IO_FAILURE,
                            Map.of("mirrorSetId", mirrorSet.id(),
                                    "from", endpoint.id(), "to", next.id()));
                }
            }
        }
        // A categorized failure is thrown before a plain I/O failure, even if the I/O failure
        // happened later.
        if (lastDownloadFailure != null) throw lastDownloadFailure;
        if (lastIoFailure != null) throw lastIoFailure;
        throw new DownloadException(DownloadErrorCategory.MIRRORS_EXHAUSTED,
                "All mirrors were exhausted");
    }

    /**
     * Returns a snapshot for every endpoint, including those cooling down, in the set's declared
     * order.
     */
    public List<MirrorHealthSnapshot> health(MirrorSet mirrorSet) {
        if (mirrorSet == null) return List.of();
        List<MirrorHealthSnapshot> result = new ArrayList<>();
        for (MirrorEndpoint endpoint : mirrorSet.endpoints()) {
            result.add(loadHealth(mirrorSet.id(), endpoint.id()));
        }
        return List.copyOf(result);
    }

    /**
     * Uses the same filter and sort as download, so it shows the order a download started now
     * would try.
     */
    public List<String> preferredOrder(MirrorSet mirrorSet) {
        if (mirrorSet == null) return List.of();
        List<String> result = new ArrayList<>();
        for (Candidate candidate : candidates(mirrorSet, time.wallMillis())) {
            result.add(candidate.endpoint.id());
        }
        return List.copyOf(result);
    }

    private List<Candidate> candidates(MirrorSet mirrorSet, long now) {
        List<Candidate> result = new ArrayList<>();
        int order = 0;
        for (MirrorEndpoint endpoint : mirrorSet.endpoints()) {
            MirrorHealthSnapshot health = loadHealth(mirrorSet.id(), endpoint.id());
            // Endpoints that are cooling down are skipped, but the counter still advances, so
            // originalIndex stays the position in the full list.
            if (!health.coolingDown(now)) result.add(new Candidate(endpoint, health, order));
            order++;
        }
        // Sorts by priority ascending, then fewer consecutive failures, then lower measured
        // latency. The original position breaks ties, so the order is the same on every call.
        result.sort(Comparator
                .comparingInt((Candidate candidate) -> candidate.endpoint.priority())
                .thenComparingInt(candidate -> candidate.health.consecutiveFailures())
                .thenComparingLong(candidate -> latencySortValue(candidate.health.lastLatencyMillis()))
                .thenComparingInt(candidate -> candidate.originalIndex));
        return result;
    }

    private long earliestCooldown(MirrorSet mirrorSet) {
        long earliest = Long.MAX_VALUE;
        Iterator<MirrorEndpoint> iterator = mirrorSet.endpoints().iterator();
        while (iterator.hasNext()) {
            MirrorEndpoint endpoint = iterator.next();
            long cooldown = loadHealth(mirrorSet.id(), endpoint.id()).cooldownUntil();
            if (cooldown > 0L && cooldown < earliest) earliest = cooldown;
        }
        // Deadlines of zero are ignored; zero is returned when no endpoint has a deadline.
        return earliest == Long.MAX_VALUE ? 0L : earliest;
    }

    private void recordFailure(String mirrorSetId, MirrorHealthSnapshot current,
                               DownloadErrorCategory category) {
        // Passes the count the new snapshot will hold, so the first failure uses exponent zero and
        // gets the base cooldown.
        int consecutive = current.consecutiveFailures() + 1;
        long cooldown = healthPolicy.cooldownMillis(category, consecutive);
        // Saturates so that a very long cooldown stays at the far future instead of wrapping into
        // the past.
        long until = saturatedAdd(time.wallMillis(), cooldown);
        saveHealth(mirrorSetId, current.afterFailure(category, until));
    }

    private MirrorHealthSnapshot loadHealth(String mirrorSetId, String endpointId) {
        try {
            MirrorHealthSnapshot result = healthStore.load(mirrorSetId, endpointId);
            return result == null ? MirrorHealthSnapshot.healthy(endpointId) : result;
        } catch (IOException ignored) {
            // Health persistence is advisory; unreadable state must not block a transfer.
            return MirrorHealthSnapshot.healthy(endpointId);
        }
    }

    private void saveHealth(String mirrorSetId, MirrorHealthSnapshot snapshot) {
        try {
            healthStore.save(mirrorSetId, snapshot);
        } catch (IOException ignored) {
            // Health persistence is advisory; a failed save must not affect the transfer outcome.
        }
    }

    private static HttpTransferRequest requestFor(HttpTransferRequest template,
                                                  MirrorEndpoint endpoint) {
        // Copies every template field except the URI and the headers, so limits, hash and QoS are
        // the same on every mirror.
        Map<String, String> headers = mergeHeaders(
                template.headers(), endpoint.headers(), template.uri(), endpoint.uri());
        return new HttpTransferRequest(endpoint.uri(), headers, template.maxBytes(),
                template.maxRedirects(), template.connectTimeoutMillis(),
                template.readTimeoutMillis(), template.mimePrefix(), template.resume(),
                template.expectedSha256(), template.qos(), template.segmentedPolicy());
    }

    private static Map<String, String> mergeHeaders(Map<String, String> base,
                                                    Map<String, String> endpointHeaders,
                                                    URI templateUri, URI endpointUri) {
        // Template headers go in first and endpoint headers override them; keys are compared
        // exactly, so names that differ only in case are both kept.
        LinkedHashMap<String, String> result = new LinkedHashMap<>();
        boolean sameOrigin = sameOrigin(templateUri, endpointUri);
        if (base != null) {
            for (Map.Entry<String, String> entry : base.entrySet()) {
                String name = entry.getKey();
                String value = entry.getValue();
                if (name == null || value == null || name.isBlank()) continue;
                // Credential headers are dropped only across origins; headers that the endpoint
                // itself supplies are never filtered.
                if (!sameOrigin && SENSITIVE.contains(name.trim().toLowerCase(Locale.ROOT))) {
                    continue;
                }
                result.put(name, value);
            }
        }
        if (endpointHeaders != null) {
            for (Map.Entry<String, String> entry : endpointHeaders.entrySet()) {
                // Null or blank entries are skipped, which also keeps Map.copyOf from seeing a
                // null.
                if (entry.getKey() != null && entry.getValue() != null && !entry.getKey().isBlank()) {
                    result.put(entry.getKey(), entry.getValue());
                }
            }
        }
        return Map.copyOf(result);
    }

    private static boolean sameOrigin(URI a, URI b) {
        return a.getScheme().equalsIgnoreCase(b.getScheme())
                && a.getHost() != null && a.getHost().equalsIgnoreCase(b.getHost())
                && effectivePort(a) == effectivePort(b);
    }

    private static int effectivePort(URI uri) {
        if (uri.getPort() >= 0) return uri.getPort();
        // Every scheme other than https falls back to 80 when no port is given.
        return "https".equalsIgnoreCase(uri.getScheme()) ? 443 : 80;
    }

    // Endpoints without a measured latency sort after measured ones.
    private static long latencySortValue(long latency) {
        return latency <= 0L ? Long.MAX_VALUE : latency;
    }

    private static long saturatedAdd(long left, long right) {
        if (right > 0L && left > Long.MAX_VALUE - right) return Long.MAX_VALUE;
        return left + right;
    }

    /**
     * Pairs an endpoint with the health snapshot loaded for it, so download updates exactly the
     * record it sorted on.
     */
    private static final class Candidate {
        final MirrorEndpoint endpoint;
        final MirrorHealthSnapshot health;
        final int originalIndex;
        Candidate(MirrorEndpoint endpoint, MirrorHealthSnapshot health, int originalIndex) {
            this.endpoint = endpoint;
            this.health = health;
            this.originalIndex = originalIndex;
        }
    }
}
