/*
 * Handles the summary notification's delete broadcast: when the action is DISMISS and a non-empty
 * owner extra is present, it empties that owner's active chapter list through
 * HubChapterAlerts.dismiss, which keeps delivered.
 */
package me.zaza.reader;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public final class HubChapterAlertsDismiss
        extends BroadcastReceiver {
    @Override
    public void onReceive(Context context,
                          Intent intent) {
        if (intent == null
                || !HubChapterAlerts.DISMISS.equals(
                        intent.getAction())) {
            return;
        }
        String owner =
                intent.getStringExtra("owner");
        if (owner == null || owner.isEmpty()) return;
        HubChapterAlerts.dismiss(
                context,
                owner);
    }
}
