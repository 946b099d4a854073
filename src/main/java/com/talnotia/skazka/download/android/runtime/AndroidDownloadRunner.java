/*
 * Callback that does one task's actual work and reports its outcome.
 */
package com.talnotia.skazka.download.android.runtime;

/** Executes one scheduled task. */
@FunctionalInterface
public interface AndroidDownloadRunner {
    AndroidRuntimeResult run(String taskId, AndroidRuntimeControl control) throws Exception;
}
