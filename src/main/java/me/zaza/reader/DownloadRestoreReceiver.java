/*
 * Responds only to boot-completed and package-replaced broadcasts, rescheduling prepared manual
 * downloads on the DownloadQueueIo executor. goAsync keeps the broadcast alive until finish is
 * called, and the finally block calls it even if scheduling throws.
 */
package me.zaza.reader;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/** Перепланирует подготовленные загрузки после загрузки устройства или обновления приложения. */
public final class DownloadRestoreReceiver extends BroadcastReceiver {
    @Override public void onReceive(Context context, Intent intent) {
        String action = intent == null ? null : intent.getAction();
        if (!Intent.ACTION_BOOT_COMPLETED.equals(action)
                && !Intent.ACTION_MY_PACKAGE_REPLACED.equals(action)) return;
        // The application context is captured because the receiver's context is not meant to
        // outlive onReceive.
        Context app = context.getApplicationContext();
        PendingResult pending = goAsync();
        DownloadQueueIo.execute(() -> {
            try {
                ManualDownloadJob.schedulePrepared(app);
            } finally {
                pending.finish();
            }
        });
    }
}
