/*
 * Immutable description of one download task's scheduling needs: its id, the notification to show,
 * device and network constraints, size estimates and whether deferred fallback is allowed. The
 * Builder gathers values without checks. They are validated only once, in the private constructor
 * when build() runs, so an invalid value fails at build() rather than at its setter.
 */
package com.talnotia.skazka.download.android.runtime;

import java.util.Objects;

/**
 * Execution constraints for a Skazka download task.
 */
public final class AndroidDownloadExecutionRequest {
    /**
     * Marker for an unknown byte count. It is the only negative value the byte fields accept, and
     * it is the default for all three.
     */
    public static final long BYTES_UNKNOWN = -1L;

    private final String taskId;
    private final boolean userInitiated;
    private final boolean unmeteredNetwork;
    private final boolean requiresCharging;
    private final boolean requiresBatteryNotLow;
    private final boolean requiresStorageNotLow;
    private final long estimatedDownloadBytes;
    private final long estimatedUploadBytes;
    private final long minimumNetworkChunkBytes;
    private final boolean allowDeferredFallback;
    private final AndroidDownloadNotificationSpec notification;

    private AndroidDownloadExecutionRequest(Builder builder) {
        // The task id is stored trimmed; a null or blank id throws IllegalArgumentException.
        this.taskId = require(builder.taskId, "taskId");
        this.userInitiated = builder.userInitiated;
        this.unmeteredNetwork = builder.unmeteredNetwork;
        this.requiresCharging = builder.requiresCharging;
        this.requiresBatteryNotLow = builder.requiresBatteryNotLow;
        this.requiresStorageNotLow = builder.requiresStorageNotLow;
        // Each byte count must be zero or more, or exactly -1; for example, -2 fails with a
        // message that names the field.
        this.estimatedDownloadBytes = validateBytes(builder.estimatedDownloadBytes, "estimatedDownloadBytes");
        this.estimatedUploadBytes = validateBytes(builder.estimatedUploadBytes, "estimatedUploadBytes");
        this.minimumNetworkChunkBytes = validateBytes(builder.minimumNetworkChunkBytes, "minimumNetworkChunkBytes");
        this.allowDeferredFallback = builder.allowDeferredFallback;
        // A missing notification throws NullPointerException, unlike the other checks, which throw
        // IllegalArgumentException.
        this.notification = Objects.requireNonNull(builder.notification, "notification");
    }

    /**
     * Both arguments are only stored here; a blank id or a null notification is reported later, by
     * build().
     */
    public static Builder builder(String taskId, AndroidDownloadNotificationSpec notification) {
        return new Builder(taskId, notification);
    }

    public String taskId() { return taskId; }

    public boolean userInitiated() {
        return userInitiated;
    }

    public boolean unmeteredNetwork() {
        return unmeteredNetwork;
    }

    public boolean requiresCharging() {
        return requiresCharging;
    }

    public boolean requiresBatteryNotLow() {
        return requiresBatteryNotLow;
    }

    public boolean requiresStorageNotLow() {
        return requiresStorageNotLow;
    }

    public long estimatedDownloadBytes() {
        return estimatedDownloadBytes;
    }

    public long estimatedUploadBytes() {
        return estimatedUploadBytes;
    }

    public long minimumNetworkChunkBytes() {
        return minimumNetworkChunkBytes;
    }

    public boolean allowDeferredFallback() {
        return allowDeferredFallback;
    }

    public AndroidDownloadNotificationSpec notification() {
        return notification;
    }

    /**
     * Values below -1, such as Long.MIN_VALUE, are rejected; zero passes as a valid estimate.
     */
    private static long validateBytes(long value, String name) {
        if (value < 0L && value != BYTES_UNKNOWN) {
            throw new IllegalArgumentException(name + " must be >= 0 or BYTES_UNKNOWN");
        }
        return value;
    }

    private static String require(String value, String name) {
        String clean = value == null ? "" : value.trim();
        if (clean.isEmpty()) {
            throw new IllegalArgumentException(name + " is required");
        }
        return clean;
    }

    /**
     * Plain mutable fields with no synchronization; each call to build() produces a fresh,
     * separately validated request from the current values.
     */
    public static final class Builder {
        private final String taskId;
        private final AndroidDownloadNotificationSpec notification;
        private boolean userInitiated;
        private boolean unmeteredNetwork;
        private boolean requiresCharging;
        private boolean requiresBatteryNotLow;
        private boolean requiresStorageNotLow;
        /**
         * Unset byte estimates default to BYTES_UNKNOWN, so a request that never calls
         * estimatedNetworkBytes still passes validation.
         */
        private long estimatedDownloadBytes = BYTES_UNKNOWN;
        private long estimatedUploadBytes = BYTES_UNKNOWN;
        private long minimumNetworkChunkBytes = BYTES_UNKNOWN;
        /**
         * Deferred fallback is on unless it is turned off, while every boolean constraint above
         * defaults to false.
         */
        private boolean allowDeferredFallback = true;

        private Builder(String taskId, AndroidDownloadNotificationSpec notification) {
            this.taskId = taskId;
            this.notification = notification;
        }

        public Builder userInitiated(boolean value) {
            this.userInitiated = value;
            return this;
        }

        public Builder unmeteredNetwork(boolean value) {
            this.unmeteredNetwork = value;
            return this;
        }

        public Builder requiresCharging(boolean value) {
            this.requiresCharging = value;
            return this;
        }

        public Builder requiresBatteryNotLow(boolean value) {
            this.requiresBatteryNotLow = value;
            return this;
        }

        public Builder requiresStorageNotLow(boolean value) {
            this.requiresStorageNotLow = value;
            return this;
        }

        /**
         * Download and upload are set together; to give only one, pass BYTES_UNKNOWN for the
         * other.
         */
        public Builder estimatedNetworkBytes(long downloadBytes, long uploadBytes) {
            this.estimatedDownloadBytes = downloadBytes;
            this.estimatedUploadBytes = uploadBytes;
            return this;
        }

        public Builder minimumNetworkChunkBytes(long value) {
            this.minimumNetworkChunkBytes = value;
            return this;
        }

        public Builder allowDeferredFallback(boolean value) {
            this.allowDeferredFallback = value;
            return this;
        }

        public AndroidDownloadExecutionRequest build() {
            return new AndroidDownloadExecutionRequest(this);
        }
    }
}
