/*
 * Receives broadcasts from the download notification's buttons and forwards pause, resume or
 * cancel for one task to AndroidDownloadScheduler, without starting any activity.
 */
package com.talnotia.skazka.download.android.runtime;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/** Handles low-level notification actions without opening the app. */
public final class AndroidDownloadActionReceiver extends BroadcastReceiver {
    public static final String ACTION_PAUSE = "com.talnotia.skazka.download.action.PAUSE";
    public static final String ACTION_RESUME = "com.talnotia.skazka.download.action.RESUME";
    public static final String ACTION_CANCEL = "com.talnotia.skazka.download.action.CANCEL";

    @Override
    public void onReceive(Context context, Intent intent) {
        // A broadcast without a context or intent has nothing to act on, so it is dropped quietly.
        if (context == null || intent == null) {
            return;
        }
        String taskId = intent.getStringExtra(AndroidDownloadRuntimeData.TASK_ID);
        // The task id comes from the extra that AndroidDownloadNotificationFactory writes; a
        // missing or blank id addresses no task.
        if (taskId == null || taskId.isBlank()) {
            return;
        }
        String action = intent.getAction();
        // Any other action string matches no branch and is ignored.
        if (ACTION_PAUSE.equals(action)) {
            AndroidDownloadScheduler.pause(context, taskId);
        } else if (ACTION_RESUME.equals(action)) {
            AndroidDownloadScheduler.resume(context, taskId);
        } else if (ACTION_CANCEL.equals(action)) {
            AndroidDownloadScheduler.cancel(context, taskId);
        }
    }
}
