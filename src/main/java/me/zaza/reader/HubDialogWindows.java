/*
 * Keeps a per-activity list of dialogs so they can all be dismissed together when the activity
 * closes. Activities are weak map keys and dialogs are weak references, so tracking keeps neither
 * from being collected.
 */
package me.zaza.reader;

import android.app.Activity;
import android.app.Dialog;
import android.view.Window;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.WeakHashMap;

final class HubDialogWindows {
    private static final WeakHashMap<Activity, List<WeakReference<Dialog>>> windows =
            new WeakHashMap<>();
    private HubDialogWindows() {}
    /**
     * Counts a window only when its callback is a Dialog, as a dialog's own window reports it;
     * each dialog is listed once, and cleared references are pruned during the scan.
     */
    static void track(Window window, Activity activity) {
        if (window == null || activity == null || !(window.getCallback() instanceof Dialog))
            return;
        Dialog dialog = (Dialog) window.getCallback();
        List<WeakReference<Dialog>> current = windows.computeIfAbsent(
                activity, ignored -> new ArrayList<>());
        for (Iterator<WeakReference<Dialog>> item = current.iterator(); item.hasNext();) {
            Dialog tracked = item.next().get();
            if (tracked == null) item.remove();
            else if (tracked == dialog) return;
        }
        current.add(new WeakReference<>(dialog));
    }
    /**
     * Removes the activity's entry first, so later track calls start a new list, then dismisses
     * the dialogs that are still alive and showing.
     */
    static void close(Activity activity) {
        List<WeakReference<Dialog>> current = windows.remove(activity);
        if (current == null) return;
        for (WeakReference<Dialog> item : current) {
            Dialog dialog = item.get();
            if (dialog != null && dialog.isShowing()) dialog.dismiss();
        }
    }
}
