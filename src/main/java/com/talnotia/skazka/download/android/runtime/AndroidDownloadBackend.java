package com.talnotia.skazka.download.android.runtime;

/** The Android system mechanism selected for a concrete transfer operation. */
public enum AndroidDownloadBackend {
    /** User-initiated JobScheduler transfer job. */
    USER_INITIATED_JOB,
    /** Foreground WorkManager and its mandatory origin-app notification. */
    WORK_MANAGER_FOREGROUND,
    /** Deferred WorkManager execution without an immediate-foreground contract. */
    WORK_MANAGER_DEFERRED
}
