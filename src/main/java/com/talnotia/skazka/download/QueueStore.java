/*
 * Persistence boundary of the download queue: load gives every stored task, replace stores the
 * given list as the whole queue (tasks missing from it are removed).
 */
package com.talnotia.skazka.download;

import java.io.IOException;
import java.util.Collection;

/** Where a QueueRepository keeps its tasks. */
public interface QueueStore {
    Collection<DownloadTask> load();

    void replace(Collection<DownloadTask> tasks) throws IOException;
}
