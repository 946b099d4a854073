/*
 * Holds process-wide hub update state, the current channel and the displayed details, which the
 * adapter reads and refreshes. It also copies the old "app-updates" preference keys into the
 * "skazka-update" store once, writes user choices back under the old keys, and on foreground runs
 * that migration before scheduling the coordinator.
 */
package me.zaza.reader;

import android.app.Activity;
import android.app.job.JobScheduler;
import android.content.Context;
import android.content.SharedPreferences;

import com.talnotia.skazka.update.android.UpdateCoordinator;
import com.talnotia.skazka.update.android.UpdateDetails;

import org.json.JSONObject;

final class HubUpdates {
    private HubUpdates() { }

    /**
     * Written only under the class lock. Readers see "unknown" until a channel has been prepared.
     */
    static volatile String channel = "unknown";
    /**
     * Empty details until refreshDetails runs.
     */
    static volatile UpdateDetails details = new UpdateDetails(
            "", "", "", true);

    /**
     * Reads the raw stored value, so an absent or unknown channel becomes "unknown".
     */
    static synchronized void prepareChannel(Context context) {
        channel = HubUpdateFeed.assignedChannel(
                context.getSharedPreferences("app-updates", Context.MODE_PRIVATE)
                        .getAll().get("channel"));
    }

    static synchronized void prepareChannelValue(Object value) {
        channel = HubUpdateFeed.assignedChannel(value);
    }

    /**
     * Replaces details in one volatile write: node id, the pack revision or "0" when there is no
     * pack, and the active signer passed through SupportLinks.safe with a 160 limit.
     */
    static void refreshDetails(Context context) {
        prepareChannel(context);
        RuntimePack pack = RuntimePackManager.get(context);
        details = new UpdateDetails(UpdateClient.nodeId(context),
                String.valueOf(pack == null ? 0 : pack.revision), SupportLinks.safe(
                RuntimePackStore.prefs(context).getString("activeSigner", ""),
                160), true);
        UpdateCoordinator.get(context).details(details);
    }

    /** Copies legacy hub update preferences into the updater's store once. */
    static synchronized void migratePreferences(Context context) {
        // Each setting is copied only if the new store lacks it, so values already set there
        // always win. Time stamps and codes are copied only when positive.
        SharedPreferences legacy = context.getSharedPreferences(
                "app-updates", Context.MODE_PRIVATE);
        SharedPreferences current = context.getSharedPreferences(
                "skazka-update", Context.MODE_PRIVATE);
        if (!current.getBoolean("hubPreferencesMigrated", false)) {
            SharedPreferences.Editor editor = current.edit();
            if (!current.contains("autoCheck")) {
                editor.putBoolean("autoCheck", legacy.getBoolean("automatic", true));
            }
            if (!current.contains("autoDownload")) {
                editor.putBoolean("autoDownload", legacy.getBoolean("autoDownload", false));
            }
            if (!current.contains("autoPrompt")) {
                editor.putBoolean("autoPrompt", legacy.getBoolean("autoPromptInstall", false));
            }
            if (!current.contains("checkedAt") && legacy.getLong("checkedAt", 0) > 0) {
                editor.putLong("checkedAt", legacy.getLong("checkedAt", 0));
            }
            if (!current.contains("pendingCode") && legacy.getLong("pendingInstallCode", 0) > 0) {
                editor.putLong("pendingCode", legacy.getLong("pendingInstallCode", 0));
            }
            // Copies the prompted hash only when the old manifest names this package, carries a
            // 64-character lower-case hex sha256, and has the version code last prompted for.
            // Malformed JSON just skips it.
            if (!current.contains("promptedHash")) {
                try {
                    JSONObject manifest = new JSONObject(legacy.getString("manifest", "{}"));
                    String sha = manifest.optString("sha256");
                    if (context.getPackageName().equals(manifest.optString("packageName"))
                            && sha.matches("[a-f0-9]{64}")
                            && manifest.optLong("versionCode", -1)
                            == legacy.getLong("lastPromptCode", 0)) {
                        editor.putString("promptedHash", sha)
                                .putLong("promptedAt", legacy.getLong("lastPromptAt", 0));
                    }
                } catch (Exception ignored) { }
            }
            // Written with commit, so the flag is saved before returning even if some copies were
            // skipped; later calls skip migration.
            editor.putBoolean("hubPreferencesMigrated", true).commit();
        }
        JobScheduler scheduler = context.getSystemService(JobScheduler.class);
        // Job 502 is cancelled on every call, not only on the first migration.
        if (scheduler != null) scheduler.cancel(502);
    }

    /**
     * Writes the choices under the old key names in "app-updates".
     */
    static void preferencesChanged(Context context, boolean enabled,
                                   boolean autoDownload, boolean promptInstall) {
        context.getSharedPreferences("app-updates", Context.MODE_PRIVATE).edit()
                .putBoolean("automatic", enabled)
                .putBoolean("autoDownload", autoDownload)
                .putBoolean("autoPromptInstall", promptInstall)
                .apply();
    }

    static void foreground(Context context, Activity activity) {
        // Migration runs before scheduling, so migrated settings are in place first. A null
        // activity only schedules.
        migratePreferences(context);
        UpdateCoordinator coordinator = UpdateCoordinator.get(context);
        coordinator.schedule();
        if (activity != null) coordinator.foreground(activity);
    }
}
