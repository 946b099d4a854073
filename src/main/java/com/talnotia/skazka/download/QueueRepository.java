/*
 * An in-memory view of a QueueStore. open loads the store once; put and applyAll change the view
 * and write the whole task list back with one replace, so the store sees every change together.
 * applyAll moves each task through QueuePolicy.apply; if the policy refuses one of them, nothing is
 * written.
 */
package com.talnotia.skazka.download;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Optional;

/** Reads and changes queued tasks by id. */
public final class QueueRepository {
    private final QueueStore store;
    private final LinkedHashMap<String, DownloadTask> tasks = new LinkedHashMap<>();

    private QueueRepository(QueueStore store) {
        this.store = store;
        for (DownloadTask task : store.load()) tasks.put(task.id(), task);
    }

    public static QueueRepository open(QueueStore store) {
        return new QueueRepository(store);
    }

    public Optional<DownloadTask> get(String id) {
        return Optional.ofNullable(tasks.get(id));
    }

    /** Adds the task or replaces the one with the same id. */
    public void put(DownloadTask task) throws IOException {
        LinkedHashMap<String, DownloadTask> next = new LinkedHashMap<>(tasks);
        next.put(task.id(), task);
        store.replace(new ArrayList<>(next.values()));
        tasks.put(task.id(), task);
    }

    /** Ids that are not in the queue are skipped. */
    public void applyAll(Collection<String> ids, DownloadCommand command, long now) throws IOException {
        LinkedHashMap<String, DownloadTask> next = new LinkedHashMap<>(tasks);
        for (String id : ids) {
            DownloadTask task = next.get(id);
            if (task != null) next.put(id, QueuePolicy.apply(task, command, now));
        }
        store.replace(new ArrayList<>(next.values()));
        tasks.clear();
        tasks.putAll(next);
    }
}
