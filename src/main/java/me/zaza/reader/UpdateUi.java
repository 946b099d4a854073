/*
 * Opens the update screen after migrating stored update preferences and starting a background
 * refresh of update details with the application context.
 */
package me.zaza.reader;

import com.talnotia.skazka.update.android.UpdateActivity;

final class UpdateUi {
    final MainActivity a; final Runnable back;
    UpdateUi(MainActivity a, Runnable goBack) { this.a = a; back = goBack; }
    void show() {
        HubUpdates.migratePreferences(a);
        a.worker.execute(() ->
                HubUpdates.refreshDetails(a.getApplicationContext()));
        UpdateActivity.open(a);
    }
}
