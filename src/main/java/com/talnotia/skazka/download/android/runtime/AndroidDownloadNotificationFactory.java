/*
 * Builds the ongoing progress notification for a task after making sure its channel exists. It
 * attaches pause, resume and cancel buttons whose PendingIntents broadcast the task id to
 * AndroidDownloadActionReceiver. All three buttons are always present, whatever the task's current
 * state.
 */
package com.talnotia.skazka.download.android.runtime;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Icon;

/** Provides the notification required for immediate-foreground work contract. */
final class AndroidDownloadNotificationFactory {
    private AndroidDownloadNotificationFactory() {}

    static Notification create(
            Context context,
            String taskId,
            AndroidDownloadNotificationSpec spec
    ) {
        // The channel must exist before the notification is posted, because Android 8 and later
        // drop notifications sent to an unknown channel.
        ensureChannel(context, spec);
        return new Notification.Builder(context, spec.channelId())
                .setSmallIcon(spec.smallIconResId())
                .setContentTitle(spec.title())
                .setContentText(spec.text())
                .setCategory(Notification.CATEGORY_PROGRESS)
                .setOngoing(true)
                .setOnlyAlertOnce(true)
                .setShowWhen(false)
                .addAction(new Notification.Action.Builder(
                        Icon.createWithResource(context, spec.smallIconResId()),
                        spec.pauseLabel(),
                        action(context, taskId, AndroidDownloadActionReceiver.ACTION_PAUSE, 1)
                ).build())
                .addAction(new Notification.Action.Builder(
                        Icon.createWithResource(context, spec.smallIconResId()),
                        spec.resumeLabel(),
                        action(context, taskId, AndroidDownloadActionReceiver.ACTION_RESUME, 2)
                ).build())
                .addAction(new Notification.Action.Builder(
                        Icon.createWithResource(context, spec.smallIconResId()),
                        spec.cancelLabel(),
                        action(context, taskId, AndroidDownloadActionReceiver.ACTION_CANCEL, 3)
                ).build())
                .build();
    }

    private static void ensureChannel(Context context, AndroidDownloadNotificationSpec spec) {
        NotificationManager manager = context.getSystemService(NotificationManager.class);
        if (manager == null) {
            throw new IllegalStateException("NotificationManager is unavailable");
        }
        // An existing channel is left untouched, so a later change to channelName in the spec does
        // not rename it.
        NotificationChannel current = manager.getNotificationChannel(spec.channelId());
        if (current == null) {
            // Low importance shows the notification without sound; the channel name also serves as
            // its description.
            NotificationChannel channel = new NotificationChannel(
                    spec.channelId(),
                    spec.channelName(),
                    NotificationManager.IMPORTANCE_LOW
            );
            channel.setDescription(spec.channelName());
            manager.createNotificationChannel(channel);
        }
    }

    private static PendingIntent action(
            Context context,
            String taskId,
            String action,
            int actionCode
    ) {
        Intent intent = new Intent(context, AndroidDownloadActionReceiver.class)
                .setAction(action)
                .putExtra(AndroidDownloadRuntimeData.TASK_ID, taskId);
        // The request code is derived from the task id joined with action code 1, 2 or 3. For
        // example, "t1:2" is the string for resume on task t1, so each task and button is hashed
        // from a different string.
        int requestCode = AndroidDownloadScheduler.stableId(taskId + ":" + actionCode);
        // FLAG_UPDATE_CURRENT replaces the extras of a matching existing PendingIntent.
        // FLAG_IMMUTABLE is needed because recent Android versions require an explicit mutability
        // flag.
        return PendingIntent.getBroadcast(
                context,
                requestCode,
                intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
        );
    }
}
