/*
 * Builds notification tap targets that relaunch MainActivity with an action name and a work key as
 * extras. open() reads those extras back and routes to the queue, settings, the chapter-updates
 * screen, or a work's reader, downloader or details. It also checks stored quiet-hours preferences
 * against the current time, formats minute counts as clock text and adds the notifications entry
 * to settings.
 */
package me.zaza.reader;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.widget.LinearLayout;

import java.util.Calendar;
import java.util.Locale;

final class HubNotifications {
    static final String ACTION = "hub.notification.action", WORK = "hub.notification.work";
    // Quiet hours may wrap past midnight when start is later than end.
    static boolean quietAt(boolean enabled, int start, int end, int minute) {
        // Minutes run from midnight. start equal to end means quiet all day. With start 1380
        // (23:00) and end 420 (07:00), minute 60 is quiet because 60 < 420, while minute 720 is
        // not.
        return enabled && (start == end || start < end && minute >= start && minute < end || start > end && (minute >= start || minute < end));
    }

    static boolean quiet(Context context) {
        Calendar now = Calendar.getInstance();
        // Quiet hours are off unless enabled, and default to 23:00 through 07:00.
        return quietAt(AppSettings.prefs(context).getBoolean("quietHours", false), AppSettings.prefs(context).getInt("quietStart", 23 * 60), AppSettings.prefs(context).getInt("quietEnd", 7 * 60), now.get(Calendar.HOUR_OF_DAY) * 60 + now.get(Calendar.MINUTE));
    }

    static PendingIntent action(Context context, String workKey, String action) {
        // The action string embeds the action and the work key's hash, and the request code is
        // derived from both. This keeps intents for different works or actions from sharing one
        // PendingIntent. FLAG_UPDATE_CURRENT refreshes the extras of a matching one.
        Intent intent = new Intent(context, MainActivity.class).setAction("skazka:" + action + ":" + Integer.toHexString(workKey.hashCode())).putExtra(ACTION, action).putExtra(WORK, workKey).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        return PendingIntent.getActivity(context, (workKey + action).hashCode(), intent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
    }

    /**
     * The work key is ignored; this only asks HubChapterAlerts to post.
     */
    static void news(Context context, String workKey) {
        HubChapterAlerts.request(context);
    }

    static void open(MainActivity activity, Intent intent) {
        if (intent == null) return; String action = intent.getStringExtra(ACTION), work = intent.getStringExtra(WORK); if (action == null) return;
        // The extras are removed once read, so handling the same intent again does nothing.
        intent.removeExtra(ACTION); intent.removeExtra(WORK);
        if ("downloads".equals(action)) { activity.library.queue(); return; }
        if ("settings".equals(action)) { new SettingsUi(activity).downloads(); return; }
        if ("updates".equals(action)) { HubChapterAlerts.dismiss(activity, SourceWorkLinks.owner(activity)); new ChapterUpdatesUi(activity).show(); return; }
        if ("notification-settings".equals(action)) { new SettingsUi(activity).notifications(); return; }
        // Actions that need a work stop here unless the work key is present and its stored state
        // has a url.
        if (work == null || !new LocalState(activity).get("work:" + work).has("url")) return;
        // For a disabled source, every action except details shows a toast and opens details
        // instead; details itself falls through.
        if (!SourceConnections.urlEnabled(activity, work) && !"details".equals(action)) { activity.toast("Источник отключён"); activity.library.details(work); return; }
        // Both notification tags are cancelled under the work key's hash before acting.
        activity.getSystemService(NotificationManager.class).cancel("chapter-news", work.hashCode());
        activity.getSystemService(NotificationManager.class).cancel("hub-chapter-news", work.hashCode());
        if ("read".equals(action)) activity.library.resume(work);
        else if ("download".equals(action)) activity.library.downloadUnread(work);
        else activity.library.details(work);
    }

    /**
     * For example, 425 minutes gives "07:05"; the ROOT locale keeps the digits ASCII.
     */
    static String time(int minutes) { return String.format(Locale.ROOT, "%02d:%02d", minutes / 60, minutes % 60); }

    static void settings(SettingsUi ui, LinearLayout parent) {
        ui.ui.navigationRow(parent, "Уведомления", "Новые главы, выбор произведений и тихие часы", ui::notifications);
    }
}
