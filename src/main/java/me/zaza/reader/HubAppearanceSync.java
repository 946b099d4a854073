/*
 * Synchronises the signed-in account's profile and appearance records between local preferences
 * held by HubAppearanceStore and the server's /api/account/profile endpoint, including upload and
 * download of their media assets. kick and background serialise passes through the RUNNING and
 * REQUESTED flags, so repeated requests collapse into at most one extra pass. Each pass first
 * replays any stored pending mutation, then fetches the remote record and, per kind, records a
 * conflict, builds and sends a new pending mutation for dirty local data, or adopts newer remote
 * data. Every step rechecks current() against the captured owner and token, and writes happen
 * under HubAppearanceStore.LOCK. resolve later settles a recorded conflict either way.
 */
package me.zaza.reader;

import android.content.Context;
import android.content.SharedPreferences;

import com.talnotia.skazka.android.theme.SkazkaThemeCore;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONArray;
import org.json.JSONObject;

final class HubAppearanceSync {
    /**
     * Constant read by available(); while it is true every entry point goes on to the account
     * checks.
     */
    static final boolean CLOUD_VISUALS_READY = true;
    /**
     * Minimum gap between re-verifying local asset files when the remote revision has not moved;
     * 60 000 ms is one minute.
     */
    static final long ASSET_CHECK_MS = 60_000;
    /**
     * Single worker thread, so passes started by kick and resolve's remote download never run
     * concurrently with each other.
     */
    static final ExecutorService EXEC = Executors.newSingleThreadExecutor();
    /**
     * True while a pass is in progress on any thread; claimed with compareAndSet so only one pass
     * holds it at a time.
     */
    static final AtomicBoolean RUNNING = new AtomicBoolean();
    /**
     * Set when another pass is wanted; the running loop repeats while it is set, and the finally
     * blocks restart through kick if it was set after the loop ended.
     */
    static final AtomicBoolean REQUESTED = new AtomicBoolean();

    static boolean available() {
        return CLOUD_VISUALS_READY;
    }

    /**
     * Schedules the periodic job and starts an executor pass, unless one is already running, in
     * which case the REQUESTED flag makes that loop go around again.
     */
    static void kick(Context context) {
        if (!available()) return;
        Context appContext = context.getApplicationContext();
        if (!new SkazkaAccountStore(appContext).isSignedIn()) return;
        SkazkaCloudJob.schedule(appContext);
        // Set before the compareAndSet so a pass finishing between these lines still sees the
        // request in its while check or finally block.
        REQUESTED.set(true);
        if (!RUNNING.compareAndSet(false, true)) return;
        EXEC.execute(() -> {
            try {
                do {
                    // Cleared before the pass so any request arriving during it triggers one more
                    // iteration.
                    REQUESTED.set(false);
                    run(appContext);
                } while (REQUESTED.get());
            } finally {
                RUNNING.set(false);
                // Catches a request that landed after the while check but before RUNNING was
                // released; the recursive kick then claims RUNNING afresh.
                if (REQUESTED.get()) kick(appContext);
            }
        });
    }

    /**
     * Runs a pass synchronously on the caller's thread; if a pass is already running it only asks
     * for a repeat and returns.
     */
    static void background(Context context) {
        if (!available() || !new SkazkaAccountStore(context).isSignedIn()) return;
        REQUESTED.set(true);
        if (!RUNNING.compareAndSet(false, true)) {
            return;
        }
        REQUESTED.set(false);
        try {
            run(context);
        } finally {
            RUNNING.set(false);
            if (REQUESTED.get()) kick(context);
        }
    }

    /**
     * Guard used before every network call and write: false once the thread is interrupted, the
     * user is signed out, or the stored user id or token differs from the values captured when the
     * operation began.
     */
    static boolean current(Context context, String owner, String token) {
        SkazkaAccountStore account = new SkazkaAccountStore(context);
        return !Thread.currentThread().isInterrupted()
                && account.isSignedIn()
                && owner.equals(account.userId())
                && token.equals(account.token());
    }

    /**
     * Owner and token are captured once at the start, so a mid-pass account switch makes current()
     * fail instead of mixing two accounts' data.
     */
    static void run(Context context) {
        SkazkaAccountStore account = new SkazkaAccountStore(context);
        final String owner = account.userId();
        final String token = account.token();
        String base = account.sessionBase();
        // The bearer token is sent only to a session base listed by SkazkaAuthClient.trustedBases;
        // otherwise the pass does nothing.
        if (!current(context, owner, token) || !SkazkaAuthClient.trustedBases(context).contains(base)) return;
        HubAppearanceStore store = new HubAppearanceStore(context, owner);
        try {
            // First replays any mutation left pending by an earlier pass, so the server revision
            // has advanced before the fetch below is compared against it. Kinds with an unresolved
            // conflict stay untouched until resolve clears it.
            for (String kind : new String[]{"profile", "appearance"}) {
                if (!enabled(store, kind) || store.prefs.contains(kind + "Conflict")) continue;
                sendPending(context, store, owner, token, base, kind);
            }
            if (!current(context, owner, token)) return;
            JSONObject response = json("GET", base + "/api/account/profile", null, token);
            // A reply for another user is rejected, so remote data can never be written into this
            // owner's store.
            if (!response.optBoolean("ok") || !owner.equals(response.optString("userId"))) {
                throw new IOException("profile_response");
            }
            for (String kind : new String[]{"profile", "appearance"}) {
                if (!enabled(store, kind) || store.prefs.contains(kind + "Conflict")) continue;
                if (!current(context, owner, token)) return;
                // A missing kind or revision throws JSONException, which falls to the generic
                // catch and leaves the retry status.
                JSONObject remoteRecord = response.getJSONObject(kind);
                long remoteRevision = remoteRecord.getLong("revision");
                long baseRevision;
                long localEdit;
                long lineage;
                boolean dirty;
                JSONObject localData;
                // Local state is read as one snapshot under the lock; network work below runs
                // outside it, and each later write re-checks Edit to detect local changes made
                // meanwhile.
                synchronized (HubAppearanceStore.LOCK) {
                    baseRevision = store.prefs.getLong(kind + "Revision", 0);
                    localEdit = store.prefs.getLong(kind + "Edit", 0);
                    // Lineage defaults to the current edit counter when none was recorded.
                    lineage = store.prefs.getLong(kind + "Lineage", localEdit);
                    dirty = store.prefs.getBoolean(kind + "Dirty", false);
                    localData = kind.equals("profile") ? store.profile() : store.appearance();
                }
                // Local changes sit on a base the server has moved past, e.g. base revision 4
                // while remote is 5: the remote record is kept as a conflict rather than
                // overwriting either side.
                if (dirty && remoteRevision != baseRevision) {
                    synchronized (HubAppearanceStore.LOCK) {
                        if (!current(context, owner, token)) return;
                        // A newer local edit arrived while fetching; this kind is skipped and
                        // another pass requested rather than flagging a conflict for stale data.
                        if (localEdit != store.prefs.getLong(kind + "Edit", 0)) {
                            REQUESTED.set(true);
                            continue;
                        }
                        // commit writes synchronously, so the conflict is on disk before listeners
                        // are notified below.
                        store.prefs.edit().putString(kind + "Conflict", remoteRecord.toString())
                                .putString("syncStatus", "Оформление изменено на другом устройстве").commit();
                    }
                    HubAppearanceEvents.publish(context, owner);
                    continue;
                }
                // Remote still matches the base: new asset files are uploaded, and the whole
                // mutation is persisted as Pending before sending, so a failed send is replayed by
                // the first loop of a later pass.
                if (dirty) {
                    JSONObject uploaded = uploadAssets(store, localData, kind, base, token);
                    // Pending keeps the local data with file names for acknowledge, while request
                    // carries the wire form without them and a fresh mutationId identifying this
                    // attempt.
                    JSONObject pending = new JSONObject()
                            .put("edit", localEdit)
                            .put("lineage", lineage)
                            .put("data", uploaded)
                            .put("request", new JSONObject()
                                    .put("kind", kind)
                                    .put("baseRevision", baseRevision)
                                    .put("mutationId", UUID.randomUUID().toString())
                                    .put("data", wire(uploaded)));
                    synchronized (HubAppearanceStore.LOCK) {
                        if (!current(context, owner, token)) return;
                        if (localEdit != store.prefs.getLong(kind + "Edit", 0)) {
                            REQUESTED.set(true);
                            continue;
                        }
                        // A failed commit aborts the pass through the generic catch, leaving Dirty
                        // set.
                        if (!store.prefs.edit().putString(kind + "Pending", pending.toString()).commit()) {
                            throw new IOException("appearance_storage");
                        }
                    }
                    sendPending(context, store, owner, token, base, kind);
                } else if (remoteRevision > baseRevision
                        || (remoteRevision == baseRevision
                        && !store.prefs.contains(kind + "Pending")
                        && System.currentTimeMillis()
                        - store.prefs.getLong(kind + "AssetCheckedAt", 0) >= ASSET_CHECK_MS)) {
                    // Reached when not dirty and either the server is ahead or, at equal revision
                    // with nothing pending, ASSET_CHECK_MS has elapsed since the last check; e.g.
                    // checked at 0 ms and now 61 000 ms re-runs downloadAssets, which refetches
                    // only missing or corrupt files.
                    JSONObject downloaded = downloadAssets(store, remoteRecord.getJSONObject("data"), kind, base, token);
                    synchronized (HubAppearanceStore.LOCK) {
                        if (!current(context, owner, token)) return;
                        // A local edit made during the download wins; the downloaded data is
                        // dropped and the edit is left for a later pass.
                        if (store.prefs.getBoolean(kind + "Dirty", false)
                                || localEdit != store.prefs.getLong(kind + "Edit", 0)) {
                            continue;
                        }
                        // AssetGeneration is incremented on every adoption, including a mere
                        // re-verification at equal revision.
                        SharedPreferences.Editor edit = store.prefs.edit()
                                .putString(kind, downloaded.toString())
                                .putString(kind + "AccountRecord", remoteRecord.toString())
                                .putLong(kind + "Revision", remoteRevision)
                                .putLong(kind + "AssetCheckedAt", System.currentTimeMillis())
                                .putLong(kind + "AssetGeneration",
                                        store.prefs.getLong(kind + "AssetGeneration", 0) + 1)
                                .remove(kind + "Conflict");
                        // Only a genuinely newer remote revision gets a fresh edit number via
                        // nextEdit and clears the Ack and Lineage keys; a same-revision re-check
                        // keeps them.
                        if (remoteRevision > baseRevision) {
                            edit.putLong(kind + "Edit", store.nextEdit(kind))
                                    .remove(kind + "AckEdit")
                                    .remove(kind + "AckRevision")
                                    .remove(kind + "AckLineage")
                                    .remove(kind + "Lineage")
                                    .remove(kind + "LineageBaseRevision");
                        }
                        if (!edit.commit()) throw new IOException("appearance_storage");
                    }
                    HubAppearanceEvents.publish(context, owner);
                }
            }
            if (!current(context, owner, token)) return;
            // The synced status is written only when neither kind is in conflict, so a conflict
            // message set above stays visible.
            if (!store.prefs.contains("profileConflict") && !store.prefs.contains("appearanceConflict")) {
                store.prefs.edit().putString("syncStatus", "Оформление синхронизировано")
                        .putLong("syncedAt", System.currentTimeMillis()).apply();
            }
        } catch (Conflict conflict) {
            synchronized (HubAppearanceStore.LOCK) {
                if (current(context, owner, token)) {
                    store.prefs.edit().remove(conflict.kind + "Pending")
                            .putString(conflict.kind + "Conflict", conflict.record.toString())
                            .putString("syncStatus", "Оформление изменено на другом устройстве").commit();
                }
            }
            HubAppearanceEvents.publish(context, owner);
        } catch (Exception ignored) {
            if (current(context, owner, token)) {
                store.prefs.edit().putString("syncStatus", "Оформление сохранено на устройстве. Синхронизация повторится позже.").apply();
            }
        }
    }

    /**
     * Profile always syncs; appearance only when the store's syncAppearance setting is on.
     */
    static boolean enabled(HubAppearanceStore store, String kind) {
        return kind.equals("profile") || store.syncAppearance();
    }

    // Stores the server's acknowledgement only while the same mutation is still pending.
    static void acknowledge(Context context, HubAppearanceStore store, String owner, String token, String kind,
            JSONObject pending, JSONObject record) throws Exception {
        JSONObject request = pending.getJSONObject("request");
        // The server must echo the same kind and advance exactly one revision, e.g. baseRevision 7
        // must come back as revision 8; anything else is an error.
        if (!kind.equals(record.optString("kind")) || record.getLong("revision") != request.getLong("baseRevision") + 1) {
            throw new IOException("profile_acknowledgement");
        }
        synchronized (HubAppearanceStore.LOCK) {
            if (!current(context, owner, token)) return;
            JSONObject current = store.read(kind + "Pending");
            JSONObject currentRequest = current.optJSONObject("request");
            // If Pending was replaced or removed while the request was in flight, this reply
            // belongs to an older mutation and is ignored.
            if (currentRequest == null || !currentRequest.optString("mutationId").equals(request.optString("mutationId"))) return;
            SharedPreferences.Editor edit = store.prefs.edit()
                    .putString(kind + "AccountRecord", record.toString())
                    .putLong(kind + "AckLineage", pending.optLong("lineage", pending.getLong("edit")))
                    .putLong(kind + "AckEdit", pending.getLong("edit"))
                    .putLong(kind + "AckRevision", record.getLong("revision"))
                    .putLong(kind + "Revision", record.getLong("revision"))
                    .remove(kind + "Pending");
            // Local data and Dirty are settled only if no edit happened since the mutation was
            // built; otherwise the revision advances but the newer edit stays dirty for the next
            // pass.
            if (pending.getLong("edit") == store.prefs.getLong(kind + "Edit", 0)) {
                edit.putString(kind, pending.getJSONObject("data").toString())
                        .putBoolean(kind + "Dirty", false)
                        .remove(kind + "Conflict");
            }
            if (!edit.commit()) throw new IOException("appearance_storage");
        }
        HubAppearanceEvents.publish(context, owner);
    }

    /**
     * No-op when nothing is pending. A 409 reply surfaces as Conflict to run's handler; otherwise
     * acknowledge validates and stores the returned record.
     */
    static void sendPending(Context context, HubAppearanceStore store, String owner, String token, String base, String kind) throws Exception {
        JSONObject pending = store.read(kind + "Pending");
        if (!pending.has("request") || !current(context, owner, token)) return;
        acknowledge(context, store, owner, token, kind, pending,
                json("POST", base + "/api/account/profile", pending.getJSONObject("request"), token)
                        .getJSONObject("record"));
    }

    /**
     * Copies the appearance's theme mode, dynamic-colour flag and launcher icon into app settings,
     * falling back to system and hub for unrecognised values.
     */
    static void applyTheme(Context context, JSONObject appearance) {
        String mode = appearance.optString("themeMode", "system");
        if (!SkazkaThemeCore.validMode(mode)) mode = "system";
        AppSettings.prefs(context).edit()
                .putString("themeMode", mode)
                .putBoolean("themeDynamicColor",
                        appearance.optBoolean("themeDynamicColor", false))
                .apply();
        HubTheme.persistNightMode(context);
        String icon = appearance.optString("launcherIcon", "hub");
        if (!LauncherIcon.valid(icon)) icon = "hub";
        // The icon is switched only when it differs from the current one.
        if (!icon.equals(LauncherIcon.current(context))) {
            LauncherIcon.select(context, icon);
        }
    }

    /**
     * Every asset field that may appear in either kind; wire strips local file names from all of
     * them.
     */
    private static final String[] ASSET_KEYS = {"avatar", "banner", "wallpaper", "introAsset"};

    /**
     * Profile owns avatar and banner; appearance owns wallpaper and introAsset.
     */
    static String[] assetKeys(String kind) {
        return kind.equals("profile")
                ? new String[]{"avatar", "banner"}
                : new String[]{"wallpaper", "introAsset"};
    }

    /**
     * Server role name for an asset key; only introAsset differs, sent as intro.
     */
    static String role(String key) {
        return key.equals("introAsset") ? "intro" : key;
    }

    /**
     * Works on a copy and uploads each asset that is neither a preset nor already carrying a
     * server assetId, replacing it with the server's descriptor plus the local file name; saved
     * sets are then handled through transferSets.
     */
    static JSONObject uploadAssets(
            HubAppearanceStore store,
            JSONObject data,
            String kind,
            String base,
            String token
    ) throws Exception {
        JSONObject next = HubAppearanceStore.copy(data);
        for (String key : assetKeys(kind)) {
            JSONObject asset = next.optJSONObject(key);
            if (asset == null || asset.has("preset") || !asset.optString("assetId").isEmpty()) continue;
            // Checked per asset, since each upload may take long.
            if (!current(store.context, store.owner, token)) throw new IOException("account_changed");
            File file = store.asset(asset);
            if (file == null) throw new IOException("appearance_asset_missing");
            HttpURLConnection connection = open(base + "/api/account/assets", token);
            try {
                connection.setRequestMethod("POST");
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/octet-stream");
                connection.setRequestProperty("X-Skazka-Asset-Role", role(key));
                connection.setRequestProperty("X-Skazka-Asset-Type", asset.optString("mime"));
                // The declared length lets the file stream without buffering the whole body in
                // memory.
                connection.setFixedLengthStreamingMode(file.length());
                try (InputStream input = new FileInputStream(file);
                     OutputStream output = connection.getOutputStream()) {
                    // The cap is 16777216 bytes (16 MiB), except for video from users exempt from
                    // restrictions, which has no cap.
                    transfer(input, output,
                            SkazkaAccountAccess.userRestrictionsExempt(store.context)
                                    && asset.optString("mime").startsWith("video/")
                                    ? Long.MAX_VALUE : 16777216L);
                }
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    throw new IOException("appearance_asset_upload");
                }
                JSONObject response = readJson(connection.getInputStream());
                JSONObject result = response.getJSONObject("asset");
                // The server's digest and size must match the local ones, tying the stored asset
                // to the file that was sent.
                if (!asset.optString("sha256").equals(result.optString("sha256"))
                        || asset.optLong("bytes") != result.optLong("bytes")) {
                    throw new IOException("appearance_asset_response");
                }
                // Keeps the local file name so stored data still points at the file on disk; wire
                // removes it before sending.
                result.put("file", file.getName());
                next.put(key, result);
            } finally {
                connection.disconnect();
            }
        }
        // Sets hold full profile and appearance snapshots whose assets need the same upload.
        transferSets(store, next, base, token, true);
        return next;
    }

    /**
     * Builds the server form: a copy with the file field removed from every asset, recursing into
     * each set's profile and appearance.
     */
    static JSONObject wire(JSONObject source) throws Exception {
        JSONObject data = HubAppearanceStore.copy(source);
        for (String key : ASSET_KEYS) {
            JSONObject asset = data.optJSONObject(key);
            if (asset == null) continue;
            JSONObject clean = HubAppearanceStore.copy(asset);
            clean.remove("file");
            data.put(key, clean);
        }
        JSONArray sets = data.optJSONArray("sets");
        if (sets != null) {
            for (int i = 0; i < sets.length(); i++) {
                JSONObject item = sets.getJSONObject(i);
                JSONObject profile = item.getJSONObject("profile");
                JSONObject appearance = HubAppearanceStore.copy(item.getJSONObject("appearance"));
                // Dropping the appearance's own sets keeps the recursion from descending into
                // further sets.
                appearance.remove("sets");
                item.put("profile", wire(profile));
                item.put("appearance", wire(appearance));
            }
        }
        return data;
    }

    /**
     * Runs upload or download on each saved set's profile and appearance, removing nested sets
     * from copies first, and replaces the set entries in data in place.
     */
    static void transferSets(
            HubAppearanceStore store,
            JSONObject data,
            String base,
            String token,
            boolean upload
    ) throws Exception {
        JSONArray sets = data.optJSONArray("sets");
        if (sets == null) return;
        for (int i = 0; i < sets.length(); i++) {
            JSONObject item = sets.getJSONObject(i);
            JSONObject profile = HubAppearanceStore.copy(item.getJSONObject("profile"));
            profile.remove("sets");
            JSONObject appearance = HubAppearanceStore.copy(item.getJSONObject("appearance"));
            appearance.remove("sets");
            item.put("profile", upload
                    ? uploadAssets(store, profile, "profile", base, token)
                    : downloadAssets(store, profile, "profile", base, token));
            item.put("appearance", upload
                    ? uploadAssets(store, appearance, "appearance", base, token)
                    : downloadAssets(store, appearance, "appearance", base, token));
        }
    }

    /**
     * Makes every non-preset asset available locally under a content-addressed name, sha256 plus
     * extension, downloading only when that file is missing, the wrong size, or fails its hash,
     * then records the file name and handles sets.
     */
    static JSONObject downloadAssets(
            HubAppearanceStore store,
            JSONObject data,
            String kind,
            String base,
            String token
    ) throws Exception {
        JSONObject next = HubAppearanceStore.copy(data);
        for (String key : assetKeys(kind)) {
            JSONObject asset = next.optJSONObject(key);
            if (asset == null || asset.has("preset")) continue;
            String id = asset.optString("assetId");
            String sha256 = asset.optString("sha256");
            String mime = asset.optString("mime");
            // Identity is validated before any path or URL is built: a 36-character id of hex and
            // dashes, a 64-character lowercase hex digest, an allowed MIME type (any video for
            // exempt users), and a size from 1 byte to 16 MiB unless exempt. A failure aborts the
            // whole pass.
            if (!id.matches("[0-9a-f-]{36}")
                    || !sha256.matches("[0-9a-f]{64}")
                    || !(Arrays.asList(new String[]{"image/webp", "image/gif", "video/mp4"}).contains(mime)
                    || SkazkaAccountAccess.userRestrictionsExempt(store.context)
                    && mime.startsWith("video/"))
                    || asset.optLong("bytes") < 1
                    || (asset.optLong("bytes") > 16777216L
                    && !SkazkaAccountAccess.userRestrictionsExempt(store.context))) {
                throw new IOException("appearance_asset_identity");
            }
            if (!current(store.context, store.owner, token)) throw new IOException("account_changed");
            // mp4 for video/mp4, video for other video types, gif for GIF, webp otherwise.
            String extension = mime.equals("video/mp4") ? "mp4"
                    : mime.startsWith("video/") ? "video"
                    : mime.equals("image/gif") ? "gif" : "webp";
            // Naming by digest lets identical content share one file and reuses an already
            // verified file without any network call.
            File output = new File(store.directory(), sha256 + "." + extension);
            if (!output.isFile()
                    || output.length() != asset.optLong("bytes")
                    || !sha256.equals(HubAppearanceAssets.digest(output))) {
                // The body goes to a temp file in the same directory, so a partial download never
                // takes the final name.
                File temp = File.createTempFile("sync-", ".tmp", store.directory());
                HttpURLConnection connection = open(base + "/api/account/assets/" + id, token);
                try {
                    if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                        throw new IOException("appearance_asset_download");
                    }
                    try (InputStream input = connection.getInputStream();
                            OutputStream stream = new FileOutputStream(temp)) {
                        transfer(input, stream,
                                SkazkaAccountAccess.userRestrictionsExempt(store.context)
                                        && asset.optString("mime").startsWith("video/")
                                        ? Long.MAX_VALUE
                                        : 16777216L);
                    }
                    // The downloaded bytes must match the record's size and digest before they
                    // replace anything.
                    if (temp.length() != asset.optLong("bytes")
                            || !sha256.equals(HubAppearanceAssets.digest(temp))) {
                        throw new IOException("appearance_asset_checksum");
                    }
                    if (!temp.renameTo(output)) throw new IOException("appearance_asset_storage");
                } finally {
                    connection.disconnect();
                    // Always attempted; after a successful rename the temp path no longer exists
                    // and nothing is removed.
                    temp.delete();
                }
            }
            // The asset object belongs to next, so the returned copy carries the local file name.
            asset.put("file", output.getName());
        }
        transferSets(store, next, base, token, false);
        return next;
    }

    /**
     * Keeping local takes a fresh edit number, adopts the conflict's revision as the new base and
     * marks the data dirty so the kick that follows uploads it over the remote. Taking remote
     * downloads the conflict's data on the executor and installs it as clean.
     */
    static void resolve(Context context, String kind, boolean keepLocal) {
        HubAppearanceStore store = new HubAppearanceStore(context);
        JSONObject conflict = store.read(kind + "Conflict");
        if (!conflict.has("revision")) return;
        if (keepLocal) {
            synchronized (HubAppearanceStore.LOCK) {
                // Aborts if the account changed since the store was opened.
                if (!store.owner.equals(HubAppearanceStore.owner(context))) return;
                store.prefs.edit()
                        .putLong(kind + "Edit", store.nextEdit(kind))
                        .remove(kind + "AckEdit")
                        .remove(kind + "AckRevision")
                        .remove(kind + "AckLineage")
                        .remove(kind + "Lineage")
                        .remove(kind + "LineageBaseRevision")
                        .putLong(kind + "Revision", conflict.optLong("revision"))
                        .remove(kind + "Conflict")
                        .remove(kind + "Pending")
                        .putBoolean(kind + "Dirty", true)
                        .commit();
            }
            HubAppearanceEvents.publish(context, store.owner);
            kick(context);
            return;
        }
        SkazkaAccountStore account = new SkazkaAccountStore(context);
        String owner = account.userId();
        String token = account.token();
        String base = account.sessionBase();
        // Edit counter captured now so the background job can detect a local edit made while it
        // downloads.
        long edit = store.prefs.getLong(kind + "Edit", 0);
        EXEC.execute(() -> {
            try {
                if (!current(context, owner, token)
                        || !SkazkaAuthClient.trustedBases(context).contains(base)) {
                    return;
                }
                JSONObject source = conflict;
                // For a record flagged requiresFetch, the current remote record is fetched and
                // used in place of the stored one.
                if (conflict.optBoolean("requiresFetch", false)) {
                    JSONObject response = json("GET", base + "/api/account/profile", null, token);
                    if (!response.optBoolean("ok") || !owner.equals(response.optString("userId"))) {
                        throw new IOException("profile_response");
                    }
                    source = response.getJSONObject(kind);
                }
                JSONObject downloaded = downloadAssets(store, source.getJSONObject("data"), kind, base, token);
                synchronized (HubAppearanceStore.LOCK) {
                    // Installs only if the account, the edit counter and the stored conflict are
                    // all unchanged; otherwise the download is discarded without notice.
                    if (!current(context, owner, token)
                            || edit != store.prefs.getLong(kind + "Edit", 0)
                            || !conflict.toString().equals(store.read(kind + "Conflict").toString())) return;
                    store.prefs.edit()
                            .putString(kind, downloaded.toString())
                            .putString(kind + "AccountRecord", source.toString())
                            .putLong(kind + "Edit", store.nextEdit(kind))
                            .remove(kind + "AckEdit")
                            .remove(kind + "AckRevision")
                            .remove(kind + "AckLineage")
                            .remove(kind + "Lineage")
                            .remove(kind + "LineageBaseRevision")
                            .putLong(kind + "Revision", source.getLong("revision"))
                            .remove(kind + "Conflict")
                            .remove(kind + "Pending")
                            .putBoolean(kind + "Dirty", false)
                            .commit();
                }
                HubAppearanceEvents.publish(context, owner);
            } catch (Exception ignored) {
                if (current(context, owner, token)) {
                    store.prefs.edit().putString("syncStatus", "Не удалось применить оформление с другого устройства. Попробуйте ещё раз.").apply();
                    HubAppearanceEvents.publish(context, owner);
                }
            }
        });
    }

    /**
     * All requests pass through here: only https URLs without user info are accepted, redirects
     * are not followed, so this connection sends the bearer token to no other host, and timeouts
     * are 12 s to connect and 20 s to read.
     */
    static HttpURLConnection open(String value, String token) throws Exception {
        URL url = new URL(value);
        if (!url.getProtocol().equals("https") || url.getUserInfo() != null) {
            throw new IOException("https_required");
        }
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        connection.setInstanceFollowRedirects(false);
        connection.setConnectTimeout(12_000);
        connection.setReadTimeout(20_000);
        connection.setRequestProperty("Authorization", "Bearer " + token);
        connection.setRequestProperty("Accept", "application/json");
        return connection;
    }

    /**
     * Sends an optional JSON body and parses the JSON reply, reading the error stream for statuses
     * of 400 and above. A 409 to a request with a body and a record becomes Conflict; any other
     * non-200 status becomes an IOException named after it, e.g. profile_http_401.
     */
    static JSONObject json(String method, String value, JSONObject body, String token) throws Exception {
        HttpURLConnection connection = open(value, token);
        try {
            connection.setRequestMethod(method);
            if (body != null) {
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                byte[] payload = body.toString().getBytes(StandardCharsets.UTF_8);
                connection.setFixedLengthStreamingMode(payload.length);
                try (OutputStream stream = connection.getOutputStream()) {
                    stream.write(payload);
                }
            }
            int status = connection.getResponseCode();
            JSONObject response = readJson(status < 400
                    ? connection.getInputStream() : connection.getErrorStream());
            if (status == HttpURLConnection.HTTP_CONFLICT && body != null && response.has("record")) {
                throw new Conflict(body.optString("kind"), response.getJSONObject("record"));
            }
            if (status != HttpURLConnection.HTTP_OK) throw new IOException("profile_http_" + status);
            return response;
        } finally {
            connection.disconnect();
        }
    }

    /**
     * A null stream, which getErrorStream returns when there is no error body, is an error;
     * replies over 512 KiB fail through transfer's limit.
     */
    static JSONObject readJson(InputStream input) throws Exception {
        if (input == null) throw new IOException("empty_profile_response");
        try (input; ByteArrayOutputStream output = new ByteArrayOutputStream()) {
            transfer(input, output, 512 * 1024);
            return new JSONObject(output.toString(StandardCharsets.UTF_8));
        }
    }

    /**
     * Copies in 32 KiB chunks, checking for interruption after each read so a cancelled thread
     * stops long transfers, and fails as soon as the running total exceeds maximum, before writing
     * the excess chunk; e.g. with maximum 16777216 a 16777217-byte stream fails on its last chunk.
     */
    static void transfer(
            InputStream input,
            OutputStream output,
            long maximum
    ) throws IOException {
        byte[] buffer = new byte[32 * 1024];
        long total = 0;
        int read;
        while ((read = input.read(buffer)) != -1) {
            if (Thread.currentThread().isInterrupted()) {
                throw new InterruptedIOException("appearance_transfer_cancelled");
            }
            total += read;
            if (total > maximum) throw new IOException("appearance_transfer_limit");
            output.write(buffer, 0, read);
        }
    }

    /**
     * IOException subtype carrying the kind and the server's current record from a 409 reply, so
     * run's catch can tell it apart from other failures.
     */
    static final class Conflict extends IOException {
        final String kind;
        final JSONObject record;

        Conflict(String kind, JSONObject record) {
            super("profile_conflict");
            this.kind = kind;
            this.record = record;
        }
    }
}
