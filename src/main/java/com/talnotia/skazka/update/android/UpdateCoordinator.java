/*
 * The check, download, verify and install engine behind the update screen. One coordinator serves
 * the process; it drives the app's UpdateAdapter, which the manifest names under the application
 * meta-data key ADAPTER and which is built with its (Context) constructor. check asks the adapter
 * for a fresh Snapshot and offers its Selection only when access is allowed, the rollout has
 * reached this node, the version code is above the installed one and the device meets minSdk.
 * download re-checks the selection with the adapter, fetches the artifact into the cache under its
 * SHA-256 and lets ApkVerifier check size, hash, package, version and signer before the APK counts
 * as ready. install verifies the file once more and writes it into a PackageInstaller session
 * whose status comes back to UpdateActivity. All work runs on one worker thread; the adapter's
 * transfers go through HttpTransferClient with the adapter's URI policy, gate, headers and
 * credentials. The three automatic switches live in the "skazka-update" preferences.
 */
package com.talnotia.skazka.update.android;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInstaller;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import com.talnotia.skazka.download.DownloadException;
import com.talnotia.skazka.download.HttpTransferClient;
import com.talnotia.skazka.download.HttpTransferRequest;
import com.talnotia.skazka.update.UpdateManifest;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.lang.reflect.Constructor;
import java.net.HttpURLConnection;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

/**
 * One instance per process, reached through get. The methods that start or cancel work lock the
 * instance, the work itself runs on the single worker thread, and listeners are called on the main
 * thread.
 */
public final class UpdateCoordinator {
    /** Application meta-data key whose value is the adapter's class name. */
    public static final String ADAPTER = "com.talnotia.skazka.update.adapter";
    /**
     * Besides the three automatic switches, these preferences hold the bookkeeping keys checkedAt,
     * attemptAt, readyHash, pendingCode, promptedHash and promptedAt.
     */
    static final String PREFS = "skazka-update";
    /**
     * Set on the intent that installWork hands to the install session, so the session's answer
     * reaches UpdateActivity with this action.
     */
    static final String ACTION_INSTALL_STATUS = "com.talnotia.skazka.update.INSTALL_STATUS";
    private static final String CHANNEL = "skazka-updates";
    /**
     * Serves as both the notification id and the request code of its PendingIntent, so a later
     * ready notice replaces an earlier one.
     */
    private static final int NOTIFICATION = 0x5d4;
    /**
     * Guarded by the class lock through the synchronized get.
     */
    private static UpdateCoordinator instance;

    public enum Phase { IDLE, CHECKING, CURRENT, AVAILABLE, DOWNLOADING, VERIFYING, READY, INSTALLING, ERROR }

    /**
     * notice is a string resource for the last outcome, or 0; error is the failure text in the
     * ERROR phase.
     */
    public record Status(Phase phase, UpdateAdapter.Selection selection, List<UpdateAdapter.History> history,
                         long done, long total, int notice, String error) {
        /**
         * Keeps the selection and history but resets progress to 0 of 0, so every phase change
         * except a progress report starts without a stale count.
         */
        Status with(Phase next, int nextNotice, String nextError) {
            return new Status(next, selection, history, 0, 0, nextNotice, nextError);
        }
    }

    public interface Listener { void changed(Status status); }

    private final Context context;
    private final UpdateAdapter adapter;
    /**
     * Used for listener callbacks, the delayed automatic check and anything that must start an
     * activity.
     */
    private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * A single thread runs tasks in the order they were submitted, so restoreWork, queued by the
     * first schedule, runs before any check that call starts.
     */
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    private final List<Listener> listeners = new CopyOnWriteArrayList<>();
    /**
     * The same Runnable is posted each time, so removeCallbacks(due) can withdraw the earlier
     * delayed check before a new one is posted.
     */
    private final Runnable due = this::schedule;
    /**
     * Volatile because the worker writes it and the main thread reads it.
     */
    private volatile Status status = new Status(Phase.IDLE, null, List.of(), 0, 0, 0, null);
    private volatile UpdateDetails details = UpdateDetails.EMPTY;
    /**
     * Set by cancel and cleared by start; Io.check and failed read it from the worker thread.
     */
    private volatile boolean cancelled;
    /**
     * Guarded by the instance lock; start refuses new work while this task has not finished.
     */
    private Future<?> running;
    /**
     * Makes schedule queue restoreWork at most once per instance.
     */
    private boolean restored;
    /**
     * A weak reference, so the process-wide coordinator does not keep a finished activity alive.
     */
    private WeakReference<Activity> foreground = new WeakReference<>(null);

    public static synchronized UpdateCoordinator get(Context context) {
        if (instance == null) {
            // Only the application context is kept, so the singleton never holds the first
            // caller's activity.
            Context app = context.getApplicationContext();
            instance = new UpdateCoordinator(app, declaredAdapter(app));
        }
        return instance;
    }

    UpdateCoordinator(Context context, UpdateAdapter adapter) {
        this.context = context;
        this.adapter = adapter;
    }

    /** Null when the manifest names no adapter or it cannot be built; updates are then unavailable. */
    private static UpdateAdapter declaredAdapter(Context app) {
        try {
            // Without GET_META_DATA the returned info has no metaData bundle.
            ApplicationInfo info = app.getPackageManager().getApplicationInfo(app.getPackageName(),
                    PackageManager.GET_META_DATA);
            String name = info.metaData == null ? null : info.metaData.getString(ADAPTER);
            if (name == null) return null;
            // getDeclaredConstructor also finds a non-public (Context) constructor, and
            // setAccessible below lets it be called.
            Constructor<?> constructor = Class.forName(name, true, app.getClassLoader())
                    .getDeclaredConstructor(Context.class);
            constructor.setAccessible(true);
            return (UpdateAdapter) constructor.newInstance(app);
        } catch (ReflectiveOperationException | PackageManager.NameNotFoundException | ClassCastException e) {
            return null;
        }
    }

    public boolean available() { return adapter != null; }
    public Status status() { return status; }
    public UpdateDetails details() { return details; }
    /**
     * Re-publishes the unchanged status so listeners redraw with the new details.
     */
    public void details(UpdateDetails next) { details = Objects.requireNonNull(next); publish(status); }
    public void addListener(Listener listener) { listeners.add(listener); }
    public void removeListener(Listener listener) { listeners.remove(listener); }

    SharedPreferences prefs() { return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE); }
    /**
     * An unset switch reads as: automatic check on, automatic download off, automatic prompt off.
     */
    public boolean autoCheck() { return prefs().getBoolean("autoCheck", true); }
    public boolean autoDownload() { return prefs().getBoolean("autoDownload", false); }
    public boolean autoPrompt() { return prefs().getBoolean("autoPrompt", false); }

    public void settings(boolean check, boolean download, boolean prompt) {
        prefs().edit().putBoolean("autoCheck", check).putBoolean("autoDownload", download)
                .putBoolean("autoPrompt", prompt).apply();
        // Re-planned at once, so switching autoCheck off also withdraws a pending delayed check.
        schedule();
    }

    /**
     * Restores the last known selection once per process, drops a downloaded APK once its version
     * is installed, and runs an automatic check when the adapter's interval has passed since the
     * last attempt; otherwise it waits on the main thread for the rest of the interval.
     */
    public synchronized void schedule() {
        if (adapter == null) return;
        // Only one delayed check is ever pending.
        main.removeCallbacks(due);
        // pendingCode is written after a verified download. Once the installed code reaches it,
        // the ready record and every file in the cache directory are removed. Example: pending 42
        // with installed 42 clears them; with installed 41 they stay.
        long pending = prefs().getLong("pendingCode", 0);
        if (pending > 0 && pending <= installedCode()) {
            prefs().edit().remove("pendingCode").remove("readyHash").apply();
            File[] old = directory().listFiles();
            if (old != null) for (File file : old) file.delete();
        }
        if (!restored) {
            restored = true;
            worker.execute(this::restoreWork);
        }
        if (!autoCheck()) return;
        // A failed attempt also counts, so failures do not retry sooner than the interval.
        // Example: a six-hour interval with the last attempt two hours ago waits four more hours.
        long last = Math.max(prefs().getLong("checkedAt", 0), prefs().getLong("attemptAt", 0));
        long wait = last + adapter.checkIntervalMillis() - System.currentTimeMillis();
        // When the delayed run fires, schedule runs again and finds nothing left to wait. If
        // another task is still running, this call starts nothing.
        if (wait > 0) main.postDelayed(due, wait);
        else if (running == null || running.isDone()) start(() -> checkWork(true));
    }

    /** Remembers the visible activity and offers a ready download to it once per file. */
    public synchronized void foreground(Activity activity) {
        foreground = new WeakReference<>(activity);
        // Prompts only when the phase is READY, autoPrompt is on and this file has not been
        // offered before.
        promptIfDue(activity);
    }

    /** The adapter's assignment changed: the selection and any ready download no longer apply. */
    public void invalidate() {
        // Without readyHash, ready() is false, so a cached file no longer counts as ready. History
        // is kept and the selection is cleared.
        prefs().edit().remove("readyHash").apply();
        publish(new Status(Phase.IDLE, null, status.history(), 0, 0, 0, null));
    }

    /**
     * False without an adapter, or when a task is still running, in which case start posts the
     * update_busy notice.
     */
    public synchronized boolean check() { return adapter != null && start(() -> checkWork(false)); }
    public synchronized boolean download() { return adapter != null && start(() -> downloadWork(false)); }

    public synchronized void cancel() {
        if (running != null && !running.isDone()) {
            // The flag stops the work at its next Io.check. cancel(true) interrupts the worker, so
            // a blocked transfer can end with an InterruptedIOException, which failed also treats
            // as cancellation.
            cancelled = true;
            running.cancel(true);
        }
    }

    /** Hands the ready update to the system installer, or opens the external handoff page. */
    public synchronized boolean install(Activity activity) {
        // Stored so a handoff page can be opened from this activity once the worker has its URI.
        foreground = new WeakReference<>(activity);
        return adapter != null && start(() -> installWork());
    }

    /** The installer's answer, delivered to UpdateActivity by the session's status intent. */
    public void installResult(Activity activity, Intent intent) {
        // A missing status extra reads as a failure.
        int result = intent.getIntExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_FAILURE);
        if (result == PackageInstaller.STATUS_PENDING_USER_ACTION) {
            // The installer sends its confirmation screen here. The final status comes later
            // through the same PendingIntent.
            Intent confirm = intent.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
            if (confirm != null) activity.startActivity(confirm);
        } else if (result == PackageInstaller.STATUS_SUCCESS) {
            publish(status.with(Phase.CURRENT, R.string.update_install_success, null));
        } else {
            // Any other answer leaves the verified file in place, so the user can try again from
            // READY.
            publish(status.with(Phase.READY, R.string.update_install_incomplete, null));
        }
    }

    /**
     * 0 when the selection is offered, otherwise the reason it is not. For installed code 41 on
     * SDK 34, an allowed, rolled-out selection with code 42 and minSdk 33 is offered, while code
     * 41 gives update_no_newer and minSdk 35 gives update_incompatible.
     */
    static int offer(UpdateAdapter.Selection selection, long installedCode, int sdk) {
        // The order decides the reason shown. Example: code 41 over installed 41 gives
        // update_no_newer even when the rollout has not arrived yet.
        if (selection == null) return R.string.update_no_release;
        // RESTORE_PENDING passes here. current() refreshes such a selection before any download or
        // install acts on it.
        if (selection.access() != UpdateAdapter.Access.ALLOWED
                && selection.access() != UpdateAdapter.Access.RESTORE_PENDING)
            return R.string.update_access_unavailable;
        if (selection.identity().versionCode() <= installedCode) return R.string.update_no_newer;
        if (!selection.rolloutAllowed()) return R.string.update_rollout_pending;
        // minSdk applies only to the system installer; a handoff selection is offered on any SDK.
        if (selection.mode() == UpdateAdapter.InstallMode.SYSTEM_INSTALLER
                && selection.nativeManifest().minSdk() > sdk) return R.string.update_incompatible;
        return 0;
    }

    private boolean start(Runnable task) {
        // One task at a time. The busy notice keeps the current phase, progress and error.
        if (running != null && !running.isDone()) {
            Status now = status;
            publish(new Status(now.phase(), now.selection(), now.history(), now.done(), now.total(),
                    R.string.update_busy, now.error()));
            return false;
        }
        // Cleared before submitting, so an earlier cancel does not stop the new task.
        cancelled = false;
        running = worker.submit(task);
        return true;
    }

    private void restoreWork() {
        try {
            UpdateAdapter.Snapshot snapshot = adapter.restore(new Io());
            // Applied only while still IDLE, so a phase already published by a check is not
            // replaced by the stored one.
            if (snapshot != null && status.phase() == Phase.IDLE) apply(snapshot);
        } catch (Exception ignored) {
            // Without a stored selection the screen waits for the next check.
        }
        // A restored selection may already be READY, so the foreground activity, if any, gets its
        // prompt on the main thread.
        main.post(() -> promptIfDue(foreground.get()));
    }

    private void checkWork(boolean automatic) {
        // Written before the request, so a failing check still pushes the next automatic one a
        // full interval away.
        prefs().edit().putLong("attemptAt", System.currentTimeMillis()).apply();
        publish(status.with(Phase.CHECKING, 0, null));
        try {
            UpdateAdapter.Snapshot snapshot = adapter.refresh(new Io());
            // Only a successful refresh updates checkedAt.
            prefs().edit().putLong("checkedAt", System.currentTimeMillis()).apply();
            apply(snapshot);
            // Runs inline on the same worker task, so the coordinator stays busy until the
            // download has finished as well.
            if (automatic && status.phase() == Phase.AVAILABLE && autoDownload()) downloadWork(true);
        } catch (Exception failure) {
            failed(failure);
        } finally {
            // Every automatic check, successful or not, plans the next one; with attemptAt just
            // written, that is about one interval later.
            if (automatic) main.post(this::schedule);
        }
    }

    /** Sets the selection and history and derives the phase; a verified file makes it READY. */
    private void apply(UpdateAdapter.Snapshot snapshot) {
        UpdateAdapter.Selection selection = snapshot.selected();
        int reason = offer(selection, installedCode(), Build.VERSION.SDK_INT);
        // Example: a reason of update_no_newer gives CURRENT with that notice; a reason of 0 with
        // a verified file gives READY; otherwise AVAILABLE.
        Phase phase = reason != 0 ? Phase.CURRENT : ready(selection) ? Phase.READY : Phase.AVAILABLE;
        publish(new Status(phase, selection, snapshot.history(), 0, 0, reason, null));
    }

    private boolean ready(UpdateAdapter.Selection selection) {
        // A handoff has no file; downloadWork marks such a selection READY directly.
        if (selection.mode() != UpdateAdapter.InstallMode.SYSTEM_INSTALLER) return false;
        UpdateManifest manifest = selection.nativeManifest();
        // Both the recorded hash and the file length must match. The content is not hashed here;
        // ApkVerifier checks it again before installing.
        return manifest.sha256().equals(prefs().getString("readyHash", ""))
                && file(manifest.sha256()).length() == manifest.size();
    }

    /** A selection restored from storage is refreshed before anything acts on it. */
    private UpdateAdapter.Selection current(Io io) throws Exception {
        UpdateAdapter.Selection selection = status.selection();
        if (selection != null && selection.access() == UpdateAdapter.Access.RESTORE_PENDING) {
            // The refresh publishes the new status, so the selection is read again from it.
            apply(adapter.refresh(io));
            selection = status.selection();
        }
        // When the selection is no longer offered, callers return and leave the status apply
        // published.
        if (offer(selection, installedCode(), Build.VERSION.SDK_INT) != 0) return null;
        return selection;
    }

    private void downloadWork(boolean automatic) {
        Io io = new Io();
        try {
            UpdateAdapter.Selection selection = current(io);
            if (selection == null) return;
            // The adapter can refuse twice before any transfer: once without Io, and once with it,
            // for checks that need the network. A refusal reaches failed.
            adapter.checkCurrent(selection);
            adapter.assertCurrent(selection, io);
            if (selection.mode() == UpdateAdapter.InstallMode.EXTERNAL_HANDOFF) {
                publish(status.with(Phase.READY, 0, null));
                return;
            }
            UpdateManifest manifest = selection.nativeManifest();
            File target = file(manifest.sha256());
            // A cached file of the right length skips the transfer but is still verified below.
            if (target.length() != manifest.size()) {
                if (!directory().isDirectory() && !directory().mkdirs())
                    throw new IOException("Update cache unavailable");
                // The download is written under the .part name and moved afterwards, so the final
                // name that ready() and install look up never holds a partly written file.
                File part = new File(directory(), manifest.sha256() + ".part");
                Path retained = adapter.retainedDownload(selection);
                // A download the adapter kept is reused only when its size matches; ApkVerifier
                // checks its content like a fresh one.
                if (retained != null && Files.size(retained) == manifest.size()) {
                    Files.copy(retained, part.toPath(), StandardCopyOption.REPLACE_EXISTING);
                } else {
                    try (UpdateAdapter.Location location = adapter.artifact(selection, io)) {
                        // An expired location is refused before any bytes are fetched, and the
                        // user is asked to check again.
                        if (System.currentTimeMillis() >= location.expiresAt())
                            throw new IOException("Update location expired; check again");
                        publish(new Status(Phase.DOWNLOADING, selection, status.history(), 0,
                                manifest.size(), 0, null));
                        // The manifest size is both the byte limit and the progress total, so the
                        // progress bar runs from 0 to the expected size.
                        io.transfer(location.uri(), UpdateAdapter.Purpose.APK, manifest.size(), part.toPath(),
                                manifest.size());
                    }
                }
                // Replaces any wrong-length file under the final name.
                Files.move(part.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING);
            }
            publish(status.with(Phase.VERIFYING, 0, null));
            try {
                ApkVerifier.verify(context, target, manifest);
            } catch (Exception refused) {
                // A refused file is deleted so the next attempt downloads it afresh; the rethrown
                // failure becomes ERROR.
                target.delete();
                throw refused;
            }
            File[] others = directory().listFiles();
            // Runs only after the file is verified: every other cache entry, such as old APKs and
            // leftover .part files, is removed.
            if (others != null) for (File file : others) if (!file.equals(target)) file.delete();
            // readyHash makes ready() true, and pendingCode lets schedule delete the file once
            // this version is installed.
            prefs().edit().putString("readyHash", manifest.sha256())
                    .putLong("pendingCode", selection.identity().versionCode()).apply();
            publish(status.with(Phase.READY, 0, null));
            // An automatic download prompts or notifies from the main thread, since no user asked
            // for it.
            if (automatic) main.post(this::readyInBackground);
        } catch (Exception failure) {
            failed(failure);
        }
    }

    private void installWork() {
        Io io = new Io();
        try {
            UpdateAdapter.Selection selection = current(io);
            if (selection == null) return;
            adapter.checkCurrent(selection);
            if (selection.mode() == UpdateAdapter.InstallMode.EXTERNAL_HANDOFF) {
                try (UpdateAdapter.Location location = adapter.handoff(selection, io)) {
                    URI uri = location.uri();
                    // The page URI must pass the EXTERNAL_HANDOFF rules before anything is opened.
                    if (!UpdateAdapterSecurity.allowedUri(uri, UpdateAdapter.Purpose.EXTERNAL_HANDOFF))
                        throw new IOException("External update page refused");
                    main.post(() -> {
                        Activity activity = foreground.get();
                        // The java.net.URI is turned into an Android Uri through its string form.
                        if (activity != null) activity.startActivity(new Intent(Intent.ACTION_VIEW,
                                Uri.parse(uri.toString())));
                    });
                }
                publish(status.with(Phase.READY, R.string.update_external_dispatched, null));
                return;
            }
            UpdateManifest manifest = selection.nativeManifest();
            File apk = file(manifest.sha256());
            // Without a verified file on record the phase falls back to AVAILABLE, so the user
            // downloads first.
            if (!ready(selection)) {
                publish(status.with(Phase.AVAILABLE, 0, null));
                return;
            }
            // Verified again because the cached file could have changed since it was downloaded.
            ApkVerifier.verify(context, apk, manifest);
            // A last cancellation point before a session is created.
            io.check();
            PackageInstaller installer = context.getPackageManager().getPackageInstaller();
            PackageInstaller.SessionParams params = new PackageInstaller.SessionParams(
                    PackageInstaller.SessionParams.MODE_FULL_INSTALL);
            params.setAppPackageName(context.getPackageName());
            // Declares the expected size so the installer can reserve space for it.
            params.setSize(manifest.size());
            int id = installer.createSession(params);
            // Set after commit, so only a session that was never committed is abandoned.
            boolean committed = false;
            try (PackageInstaller.Session session = installer.openSession(id)) {
                try (InputStream input = Files.newInputStream(apk.toPath());
                     OutputStream output = session.openWrite("update.apk", 0, manifest.size())) {
                    input.transferTo(output);
                    // Flushes the written bytes to storage before the stream closes and the
                    // session is committed.
                    session.fsync(output);
                }
                Intent result = new Intent(context, UpdateActivity.class).setAction(ACTION_INSTALL_STATUS)
                        .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
                // The session id serves as the request code, so each session gets its own
                // PendingIntent. FLAG_MUTABLE lets the installer add EXTRA_STATUS and EXTRA_INTENT
                // to it.
                session.commit(PendingIntent.getActivity(context, id, result,
                        PendingIntent.FLAG_MUTABLE | PendingIntent.FLAG_UPDATE_CURRENT).getIntentSender());
                committed = true;
            } catch (Exception failure) {
                // Frees a session that failed while being written.
                if (!committed) installer.abandonSession(id);
                throw failure;
            }
            // Stays INSTALLING until installResult receives the installer's answer.
            publish(status.with(Phase.INSTALLING, R.string.update_install_waiting, null));
        } catch (Exception failure) {
            failed(failure);
        }
    }

    /**
     * A cancelled operation returns to the phase its selection allows; any other failure is shown
     * with its message.
     */
    private void failed(Exception failure) {
        // A cancel, or an interruption during I/O, is not an error: the phase is derived as in
        // apply, with the cancelled notice.
        if (cancelled || failure instanceof InterruptedIOException) {
            Status now = status;
            int reason = offer(now.selection(), installedCode(), Build.VERSION.SDK_INT);
            publish(now.with(reason != 0 ? Phase.CURRENT : ready(now.selection()) ? Phase.READY
                    : Phase.AVAILABLE, R.string.update_error_cancelled, null));
            return;
        }
        String message = failure.getMessage() == null ? failure.getClass().getSimpleName() : failure.getMessage();
        // When the exception has no message, its class name is shown. Example: a 300-character
        // message keeps its first 180 characters.
        publish(status.with(Phase.ERROR, 0, message.substring(0, Math.min(180, message.length()))));
    }

    private void promptIfDue(Activity activity) {
        Status now = status;
        if (activity == null || activity.isFinishing() || now.phase() != Phase.READY || !autoPrompt()) return;
        // The hash is stored before the prompt opens, so each file is offered only once, even if
        // the user dismisses it.
        String sha = now.selection().identity().sha256();
        if (sha.equals(prefs().getString("promptedHash", ""))) return;
        prefs().edit().putString("promptedHash", sha).putLong("promptedAt", System.currentTimeMillis()).apply();
        UpdateActivity.prompt(activity);
    }

    /** A download finished without the user: prompt on screen, or notify when nothing is shown. */
    private void readyInBackground() {
        Activity activity = foreground.get();
        // A focused activity gets the in-app prompt instead of a notification.
        if (activity != null && activity.hasWindowFocus()) {
            promptIfDue(activity);
            return;
        }
        // No notification is posted when autoPrompt is off or notification permission is not
        // granted.
        if (!autoPrompt() || context.checkSelfPermission(android.Manifest.permission.POST_NOTIFICATIONS)
                != PackageManager.PERMISSION_GRANTED) return;
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        if (launch == null) return;
        launch.putExtra("promptReadyInstall", true);
        NotificationManager manager = context.getSystemService(NotificationManager.class);
        // Creating the channel again is allowed; an existing channel keeps the user's settings.
        manager.createNotificationChannel(new NotificationChannel(CHANNEL,
                context.getString(R.string.update_notification_channel), NotificationManager.IMPORTANCE_DEFAULT));
        manager.notify(NOTIFICATION, new Notification.Builder(context, CHANNEL)
                .setSmallIcon(context.getApplicationInfo().icon)
                .setContentTitle(context.getString(R.string.update_notification_ready))
                .setContentIntent(PendingIntent.getActivity(context, NOTIFICATION, launch,
                        PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT))
                .setAutoCancel(true).build());
    }

    private void publish(Status next) {
        // The status is stored first. The posted callback reads the field when it runs, so
        // listeners may receive a newer status than next.
        status = next;
        // CopyOnWriteArrayList lets listeners add or remove themselves during this loop.
        main.post(() -> { for (Listener listener : listeners) listener.changed(status); });
    }

    long installedCode() {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).getLongVersionCode();
        } catch (PackageManager.NameNotFoundException impossible) {
            // If the package cannot be found, offer reports update_no_newer for every selection,
            // and schedule treats any pending file as installed.
            return Long.MAX_VALUE;
        }
    }

    private File directory() {
        // The cache may be cleared by the system; ready() checks the file length, so a missing
        // file just means downloading again.
        return new File(context.getCacheDir(), "skazka-updates");
    }

    File file(String sha256) {
        // Named by the SHA-256, so different builds never share a file.
        return new File(directory(), sha256 + ".apk");
    }

    /**
     * The UpdateIo lent to the adapter for one operation. Each transfer asks the adapter for the
     * access of its purpose and closes it afterwards; credentials go only to the access's
     * credential origins.
     */
    final class Io implements UpdateIo {
        /** Screenshot reads are not part of an operation, so cancel does not stop them. */
        private final boolean cancellable;

        /**
         * An operation's Io, which stops on cancel.
         */
        Io() { this(true); }

        Io(boolean cancellable) { this.cancellable = cancellable; }

        @Override public byte[] read(URI uri, UpdateAdapter.Purpose purpose, int maxBytes) throws IOException {
            File directory = directory();
            if (!directory.isDirectory() && !directory.mkdirs()) throw new IOException("Update cache unavailable");
            // The temporary file lives in the cache directory and is deleted in the finally block
            // whether the read succeeds or fails. A total of 0 means no progress is published.
            File temporary = File.createTempFile("read", ".tmp", directory);
            try {
                transfer(uri, purpose, maxBytes, temporary.toPath(), 0);
                return Files.readAllBytes(temporary.toPath());
            } finally {
                temporary.delete();
            }
        }

        @Override public void check() throws IOException {
            // The flag applies only to a cancellable Io, but an interrupted thread stops any Io.
            if (cancellable && cancelled || Thread.currentThread().isInterrupted())
                throw new InterruptedIOException("Update cancelled");
        }

        /** total above 0 reports download progress against it. */
        void transfer(URI uri, UpdateAdapter.Purpose purpose, long maxBytes, Path target, long total)
                throws IOException {
            check();
            // The coordinator's own URI rule is applied before the adapter is asked for anything.
            if (!UpdateAdapterSecurity.allowedUri(uri, purpose))
                throw new UpdateTransportException("Update URI refused", null, false);
            File parent = target.toFile().getParentFile();
            if (parent != null && !parent.isDirectory() && !parent.mkdirs())
                throw new IOException("Update cache unavailable");
            UpdateTransportAccess access;
            try {
                access = adapter.transportAccess(purpose);
            } catch (IOException e) {
                throw e;
            } catch (Exception e) {
                throw new IOException("Update transport unavailable", e);
            }
            // The access is closed after the transfer, whether it succeeds or fails.
            try (UpdateTransportAccess opened = access) {
                HttpTransferClient client = new HttpTransferClient(
                        u -> UpdateAdapterSecurity.allowedUri(u, purpose) && opened.uriPolicy().allowed(u),
                        () -> {
                            // Cancellation is checked first, then the adapter's gate.
                            check();
                            opened.gate().check();
                        },
                        (u, statusCode, retryAfter) -> { },
                        bytes -> {
                            // Progress is published only for transfers given a total; reads pass
                            // 0.
                            if (total > 0) publish(new Status(Phase.DOWNLOADING, status.selection(),
                                    status.history(), bytes, total, 0, null));
                        },
                        opened.headers(),
                        new HttpTransferClient.ConnectionLifecycle() {
                            @Override public void beforeOpen(URI u) throws IOException { check(); }
                            @Override public void opened(URI u, HttpURLConnection connection) {
                                // The adapter's identifying headers go only to a URI whose scheme,
                                // host and port match a credential origin.
                                if (credentialed(opened, u)) opened.authorize(u, connection);
                            }
                            @Override public void closed(URI u, HttpURLConnection connection) { }
                        });
                client.download(new HttpTransferRequest(uri, Map.of(), maxBytes, 5, 15_000, 30_000, "", false),
                        target);
            } catch (IOException failure) {
                // Checked first, so a failure caused by cancelling surfaces as
                // InterruptedIOException, not as a transport error.
                check();
                // A response with an error status carries it on the DownloadException.
                if (failure instanceof DownloadException && ((DownloadException) failure).httpStatus() >= 400)
                    throw new UpdateHttpException(((DownloadException) failure).httpStatus(), failure);
                if (failure instanceof UpdateTransportException) throw failure;
                throw new UpdateTransportException(failure.getMessage() == null ? "Update transfer failed"
                        : failure.getMessage(), failure,
                        failure instanceof SocketTimeoutException || failure instanceof SocketException);
            }
        }

    }

    /** Reads a screenshot under the adapter's IMAGE transport rules, on the caller's thread. */
    byte[] image(URI uri, int maxBytes) throws IOException {
        if (adapter == null) throw new IOException("Updates unavailable");
        // A non-cancellable Io, so cancelling an update does not stop screenshot reads.
        return new Io(false).read(uri, UpdateAdapter.Purpose.IMAGE, maxBytes);
    }

    /** Same scheme, host and port as one of the access's credential origins. */
    static boolean credentialed(UpdateTransportAccess access, URI uri) {
        for (URI origin : access.credentialOrigins()) {
            if (origin.getScheme().equalsIgnoreCase(uri.getScheme()) && origin.getHost().equalsIgnoreCase(uri.getHost())
                    && port(origin) == port(uri)) return true;
        }
        return false;
    }

    private static int port(URI uri) {
        // A URI without a port gets 443 for https and 80 for any other scheme.
        return uri.getPort() != -1 ? uri.getPort() : "https".equalsIgnoreCase(uri.getScheme()) ? 443 : 80;
    }
}
