/*
 * Gathers the app's update helpers: where update state is kept, reading and changing the three
 * automatic-update switches, locating and checking the downloaded package, and handing work to
 * HubUpdates. One preference file holds the manifest and channel; another holds the switches and
 * readyHash. The setters keep the switches consistent, so prompting implies downloading and
 * downloading implies checking.
 */
package me.zaza.reader;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;

import com.talnotia.skazka.nodeidentity.NodeIdentityCore;
import com.talnotia.skazka.update.Hashing;
import com.talnotia.skazka.update.android.ApkVerifier;
import com.talnotia.skazka.update.android.UpdateCoordinator;

import java.io.File;

import org.json.JSONObject;

final class UpdateClient {
    static final String KEY_AUTO_CHECK = "automatic";
    static final String KEY_AUTO_DOWNLOAD = "autoDownload";
    static final String KEY_AUTO_PROMPT = "autoPromptInstall";
    static final String EXTRA_PROMPT_READY_INSTALL = "promptReadyInstall";

    private UpdateClient() {
    }

    static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences("app-updates", Context.MODE_PRIVATE);
    }

    static String nodeId(Context context) {
        return NodeIdentityCore.nodeRef(context.getApplicationContext());
    }

    static String channel(Context context) {
        // The raw stored value, of whatever type, is passed to HubUpdateFeed.assignedChannel,
        // which decides the channel.
        return HubUpdateFeed.assignedChannel(prefs(context).getAll().get("channel"));
    }

    static boolean autoCheck(Context activity) {
        // Defaults: checking on, downloading and prompting off.
        return shared(activity).getBoolean("autoCheck", true);
    }

    static boolean autoDownload(Context activity) {
        return shared(activity).getBoolean("autoDownload", false);
    }

    static boolean autoPromptInstall(Context activity) {
        return shared(activity).getBoolean("autoPrompt", false);
    }

    static SharedPreferences shared(Context activity) {
        // HubUpdates.migratePreferences runs before every access to the switch file, so every
        // reader and writer goes through it first.
        HubUpdates.migratePreferences(activity);
        return activity.getSharedPreferences("skazka-update", Context.MODE_PRIVATE);
    }

    /**
     * apply writes to disk asynchronously but updates the in-memory values at once, so the
     * HubUpdates notification and the reschedule that follow already see the new switches.
     */
    static void settings(Context activity, boolean check, boolean download, boolean prompt) {
        shared(activity).edit()
                .putBoolean("autoCheck", check)
                .putBoolean("autoDownload", download)
                .putBoolean("autoPrompt", prompt)
                .apply();
        HubUpdates.preferencesChanged(activity, check, download, prompt);
        UpdateCoordinator.get(activity).schedule();
    }

    static void setAutoCheck(Context activity, boolean enabled) {
        // Turning checking off also turns off downloading and prompting; turning it on keeps their
        // current values.
        settings(activity, enabled, enabled && autoDownload(activity),
                enabled && autoPromptInstall(activity));
    }

    static void setAutoDownload(Context activity, boolean enabled) {
        // Turning downloading on forces checking on; turning it off also turns off prompting.
        settings(activity, enabled || autoCheck(activity), enabled,
                enabled && autoPromptInstall(activity));
    }

    static void setAutoPromptInstall(Context activity, boolean enabled) {
        // Turning prompting on forces checking and downloading on; turning it off leaves them
        // unchanged.
        settings(activity, enabled || autoCheck(activity), enabled || autoDownload(activity), enabled);
    }

    static long installed(Context context) throws Exception {
        return InstalledVersion.code(context);
    }

    static UpdatePolicy available(Context context) {
        try {
            // A missing manifest parses as "{}"; whenever parsing or the UpdatePolicy constructor
            // throws, no update is reported.
            return new UpdatePolicy(new JSONObject(prefs(context).getString("manifest", "{}")), context.getPackageName());
        } catch (Exception unavailable) {
            return null;
        }
    }

    static File file(Context context) {
        UpdatePolicy policy = available(context);
        // The package is named by the policy's sha, so each release gets its own cache file; with
        // no policy the name is "unavailable.apk".
        return new File(new File(context.getCacheDir(), "skazka-updates"), (policy == null
                ? "unavailable" : policy.sha) + ".apk");
    }

    static boolean ready(Context context, UpdatePolicy policy) {
        // Ready needs both the recorded hash to match the policy and the cached file's length to
        // equal the policy size; length is 0 for a missing file.
        return policy != null && shared(context).getString("readyHash", "").equals(policy.sha)
                && file(context).length() == policy.size;
    }

    static String hash(File file) throws Exception {
        return Hashing.sha256(file.toPath());
    }

    static void verify(Context context, File file, UpdatePolicy policy) throws Exception {
        ApkVerifier.verify(context, file, HubUpdateFeed.manifest(policy, context.getPackageName()));
    }

    static boolean canNotify(Context context) {
        return context.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS)
                == PackageManager.PERMISSION_GRANTED;
    }

    static String message(Exception failure) {
        // Messages are cut to at most 180 characters, and a null message becomes a fixed fallback.
        return failure.getMessage() == null ? "Update unavailable"
                : failure.getMessage().substring(0, Math.min(180, failure.getMessage().length()));
    }

    static void auto(Context context) {
        // A non-Activity context passes null as the activity.
        HubUpdates.foreground(context, context instanceof Activity ?
                (Activity) context : null);
    }

    static void promptReady(Activity activity) {
        HubUpdates.foreground(activity, activity);
    }
}
