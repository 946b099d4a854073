/*
 * Holds at most one worker per source id and route. Registering a worker for a pair that already
 * has one replaces it. Not thread-safe: callers synchronise.
 */
package com.talnotia.skazka.download;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

/** Registry of download workers keyed by source id and route. */
public final class WorkerRegistry<T extends SourceWorker> {
    private final Map<List<String>, T> workers = new HashMap<>();

    public void register(T worker) {
        workers.put(List.of(worker.sourceId(), worker.route()), worker);
    }

    public boolean available(String sourceId, String route) {
        return find(sourceId, route).isPresent();
    }

    public Optional<T> find(String sourceId, String route) {
        if (sourceId == null || route == null) return Optional.empty();
        return Optional.ofNullable(workers.get(List.of(sourceId, route)));
    }
}
