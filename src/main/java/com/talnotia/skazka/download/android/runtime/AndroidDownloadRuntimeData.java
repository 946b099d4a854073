/*
 * Serializes an execution request plus a notification id into WorkManager Data or a JobScheduler
 * PersistableBundle under one shared set of keys, and parses either form back into a
 * RuntimeEnvelope. Only the task id, the user-initiated flag, the foreground flag, the
 * notification id and the notification fields are read back; the constraint and size entries are
 * written but not restored here. Parsing revalidates everything through
 * AndroidDownloadNotificationSpec, so malformed or partial extras fail with
 * IllegalArgumentException instead of producing a half-filled envelope.
 */
package com.talnotia.skazka.download.android.runtime;

import android.os.PersistableBundle;

import androidx.work.Data;

/** Single encoder and parser for both WorkManager Data and JobScheduler extras. */
final class AndroidDownloadRuntimeData {
    /**
     * These key strings are stored inside work and jobs that are already scheduled, so renaming
     * one makes existing entries fail to parse. TASK_ID is also the intent extra that
     * AndroidDownloadActionReceiver reads.
     */
    static final String TASK_ID = "taskId";
    static final String USER_INITIATED = "userInitiated";
    static final String FOREGROUND = "foreground";
    static final String NOTIFICATION_ID = "notificationId";
    static final String SMALL_ICON = "smallIcon";
    static final String CHANNEL_ID = "channelId";
    static final String CHANNEL_NAME = "channelName";
    static final String TITLE = "title";
    static final String TEXT = "text";
    static final String PAUSE_LABEL = "pauseLabel";
    static final String RESUME_LABEL = "resumeLabel";
    static final String CANCEL_LABEL = "cancelLabel";
    static final String UNMETERED = "unmetered";
    static final String CHARGING = "charging";
    static final String BATTERY_NOT_LOW = "batteryNotLow";
    static final String STORAGE_NOT_LOW = "storageNotLow";
    static final String EST_DOWNLOAD = "estimatedDownloadBytes";
    static final String EST_UPLOAD = "estimatedUploadBytes";
    static final String MIN_CHUNK = "minimumNetworkChunkBytes";
    static final String ALLOW_FALLBACK = "allowDeferredFallback";

    private AndroidDownloadRuntimeData() {}

    /**
     * The foreground flag and the notification id come from the caller, not from the request; both
     * are stored next to the request's own fields.
     */
    static Data toData(
            AndroidDownloadExecutionRequest request,
            boolean foreground,
            int notificationId
    ) {
        AndroidDownloadNotificationSpec notification = request.notification();
        // Each put here matches one in toBundle; a field added to one encoder must also be added
        // to the other and to the matching parser.
        return new Data.Builder()
                .putString(TASK_ID, request.taskId())
                .putBoolean(USER_INITIATED, request.userInitiated())
                .putBoolean(UNMETERED, request.unmeteredNetwork())
                .putBoolean(CHARGING, request.requiresCharging())
                .putBoolean(BATTERY_NOT_LOW, request.requiresBatteryNotLow())
                .putBoolean(STORAGE_NOT_LOW, request.requiresStorageNotLow())
                .putLong(EST_DOWNLOAD, request.estimatedDownloadBytes())
                .putLong(EST_UPLOAD, request.estimatedUploadBytes())
                .putLong(MIN_CHUNK, request.minimumNetworkChunkBytes())
                .putBoolean(ALLOW_FALLBACK, request.allowDeferredFallback())
                .putBoolean(FOREGROUND, foreground)
                .putInt(NOTIFICATION_ID, notificationId)
                .putInt(SMALL_ICON, notification.smallIconResId())
                .putString(CHANNEL_ID, notification.channelId())
                .putString(CHANNEL_NAME, notification.channelName())
                .putString(TITLE, notification.title())
                .putString(TEXT, notification.text())
                .putString(PAUSE_LABEL, notification.pauseLabel())
                .putString(RESUME_LABEL, notification.resumeLabel())
                .putString(CANCEL_LABEL, notification.cancelLabel())
                .build();
    }

    /**
     * Unlike toData, the bundle has no FOREGROUND entry, and fromBundle always passes false for
     * it.
     */
    static PersistableBundle toBundle(
            AndroidDownloadExecutionRequest request,
            int notificationId
    ) {
        AndroidDownloadNotificationSpec notification = request.notification();
        // A new bundle is filled on every call, so the returned object is not shared between jobs.
        PersistableBundle bundle = new PersistableBundle();
        bundle.putString(TASK_ID, request.taskId());
        bundle.putBoolean(USER_INITIATED, request.userInitiated());
        bundle.putBoolean(UNMETERED, request.unmeteredNetwork());
        bundle.putBoolean(CHARGING, request.requiresCharging());
        bundle.putBoolean(BATTERY_NOT_LOW, request.requiresBatteryNotLow());
        bundle.putBoolean(STORAGE_NOT_LOW, request.requiresStorageNotLow());
        bundle.putLong(EST_DOWNLOAD, request.estimatedDownloadBytes());
        bundle.putLong(EST_UPLOAD, request.estimatedUploadBytes());
        bundle.putLong(MIN_CHUNK, request.minimumNetworkChunkBytes());
        bundle.putBoolean(ALLOW_FALLBACK, request.allowDeferredFallback());
        bundle.putInt(NOTIFICATION_ID, notificationId);
        bundle.putInt(SMALL_ICON, notification.smallIconResId());
        bundle.putString(CHANNEL_ID, notification.channelId());
        bundle.putString(CHANNEL_NAME, notification.channelName());
        bundle.putString(TITLE, notification.title());
        bundle.putString(TEXT, notification.text());
        bundle.putString(PAUSE_LABEL, notification.pauseLabel());
        bundle.putString(RESUME_LABEL, notification.resumeLabel());
        bundle.putString(CANCEL_LABEL, notification.cancelLabel());
        return bundle;
    }

    /**
     * Missing entries fall back to false or 0, so a missing notification id or icon becomes 0 and
     * is rejected in envelope.
     */
    static RuntimeEnvelope fromData(Data data) {
        if (data == null) {
            throw new IllegalArgumentException("WorkManager input data is required");
        }
        return envelope(
                data.getString(TASK_ID),
                data.getBoolean(USER_INITIATED, false),
                data.getBoolean(FOREGROUND, false),
                data.getInt(NOTIFICATION_ID, 0),
                data.getInt(SMALL_ICON, 0),
                data.getString(CHANNEL_ID),
                data.getString(CHANNEL_NAME),
                data.getString(TITLE),
                data.getString(TEXT),
                data.getString(PAUSE_LABEL),
                data.getString(RESUME_LABEL),
                data.getString(CANCEL_LABEL)
        );
    }

    /**
     * Jobs are always parsed as non-foreground, whatever the bundle contains.
     */
    static RuntimeEnvelope fromBundle(PersistableBundle bundle) {
        if (bundle == null) {
            throw new IllegalArgumentException("Job extras are required");
        }
        return envelope(
                bundle.getString(TASK_ID),
                bundle.getBoolean(USER_INITIATED, false),
                false,
                bundle.getInt(NOTIFICATION_ID, 0),
                bundle.getInt(SMALL_ICON, 0),
                bundle.getString(CHANNEL_ID),
                bundle.getString(CHANNEL_NAME),
                bundle.getString(TITLE),
                bundle.getString(TEXT),
                bundle.getString(PAUSE_LABEL),
                bundle.getString(RESUME_LABEL),
                bundle.getString(CANCEL_LABEL)
        );
    }

    private static RuntimeEnvelope envelope(
            String taskId,
            boolean userInitiated,
            boolean foreground,
            int notificationId,
            int smallIcon,
            String channelId,
            String channelName,
            String title,
            String text,
            String pause,
            String resume,
            String cancel
    ) {
        // The spec is built before the id checks, so when several values are bad, the notification
        // error is the one reported. For example, extras that lack both the icon and the
        // notification id fail on smallIconResId.
        AndroidDownloadNotificationSpec notification = new AndroidDownloadNotificationSpec(
                smallIcon,
                channelId,
                channelName,
                title,
                text,
                pause,
                resume,
                cancel
        );
        // Zero, the default for a missing entry, and negative ids are refused, so the encoding
        // caller must supply a positive notification id.
        if (notificationId <= 0) {
            throw new IllegalArgumentException("notificationId must be positive");
        }
        return new RuntimeEnvelope(
                require(taskId),
                userInitiated,
                foreground,
                notificationId,
                notification
        );
    }

    /**
     * Trims the id, so a task scheduled as " t1 " comes back as "t1"; ids from
     * AndroidDownloadExecutionRequest are already trimmed.
     */
    private static String require(String value) {
        String clean = value == null ? "" : value.trim();
        if (clean.isEmpty()) {
            throw new IllegalArgumentException("taskId is required");
        }
        return clean;
    }

    /**
     * Decoded runtime view of a scheduled task, holding only what a worker or job needs to
     * identify the task and rebuild its notification. Within this class it is created only by
     * envelope, after every field has been validated.
     */
    static final class RuntimeEnvelope {
        final String taskId;
        final boolean userInitiated;
        final boolean foreground;
        final int notificationId;
        final AndroidDownloadNotificationSpec notification;

        RuntimeEnvelope(
                String taskId,
                boolean userInitiated,
                boolean foreground,
                int notificationId,
                AndroidDownloadNotificationSpec notification
        ) {
            this.taskId = taskId;
            this.userInitiated = userInitiated;
            this.foreground = foreground;
            this.notificationId = notificationId;
            this.notification = notification;
        }
    }
}
