/*
 * Keeps the active runtime pack in a static field and keeps it current. start loads the stored
 * pack once under LOCK, schedules the periodic RuntimePackJob and may launch a refresh.
 * refreshAsync runs refreshBlocking on one worker thread, and REFRESHING allows only one pending
 * refresh. refreshBlocking fetches, installs, reloads from RuntimePackStore and activates the
 * result. Each activation also passes the pack to SourcePackageManager and SourceConnections.
 */
package me.zaza.reader;

import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Context;

import java.io.IOException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Loads the stored signed RuntimePack, refreshes it in the foreground or through a
 * periodic background job, and activates the result for source packages.
 */
final class RuntimePackManager {
    static final int JOB_ID = 590;
    private static final Object LOCK = new Object();
    /**
     * Stays null after a failed local load, and feature and revision then fall back to their
     * defaults.
     */
    private static volatile RuntimePack active;
    private static volatile boolean started;
    private static final ExecutorService IO = Executors.newSingleThreadExecutor();
    private static final AtomicBoolean REFRESHING = new AtomicBoolean();
    private RuntimePackManager() {}

    static void start(Context context) {
        Context application = context.getApplicationContext();
        // The volatile started flag lets later calls skip LOCK, and the second check stops two
        // first callers from both loading.
        if (!started) {
            synchronized (LOCK) {
                if (!started) {
                    try { activate(application, RuntimePackStore.load(application)); }
                    catch (IOException loadError) {
                        // A load failure still activates null, so dependent components are told
                        // there is no pack, and the failure is recorded under provider "local".
                        activate(application, null);
                        RuntimePackStore.recordFetch(application, false, "local", loadError.getMessage());
                    }
                    started = true;
                }
            }
        }
        schedule(application, false);
        if (StartupMemoryPolicy.allowWarmup(application)
            && (dueForForegroundRefresh(application) || SourcePackageOta.due(application))) refreshAsync(application);
    }

    static RuntimePack get(Context context) {
        // While active is null, each call runs start again. That call keeps any pending job and is
        // guarded by REFRESHING.
        if (!started || active == null) start(context);
        return active;
    }

    static boolean feature(Context context, String name, boolean fallback) {
        RuntimePack pack = get(context); return pack == null ? fallback : pack.feature(name, fallback);
    }

    static int revision(Context context) {
        RuntimePack pack = get(context); return pack == null ? 0 : pack.revision;
    }

    static void refreshAsync(Context context) {
        Context application = context.getApplicationContext();
        // Drops the request while a refresh is pending or running. The flag is cleared in finally,
        // so a refresh that throws does not block later ones.
        if (!REFRESHING.compareAndSet(false, true)) return;
        IO.execute(() -> { try { refreshBlocking(application); } finally { REFRESHING.set(false); } });
    }

    static boolean refreshBlocking(Context context) {
        Context application = context.getApplicationContext();
        boolean changed = false;
        try {
            RuntimePack current = active;
            // With no stored pack there is nothing to read the switch from, and the first pack
            // is fetched.
            if (current == null) try { current = RuntimePackStore.load(application); } catch (IOException none) {}
            // The pack itself can turn remote fetching off, and that case is recorded as a success
            // with provider "disabled".
            if (current != null && !current.feature("remoteRuntimePack", true)) {
                RuntimePackStore.recordFetch(application, true, "disabled", "");
                activate(application, current); return false;
            }
            RuntimePackClient.Result result = RuntimePackClient.fetch(application);
            changed = RuntimePackStore.install(application, result.verified);
            // Reloads from the store instead of using result.pack, so the active pack is whatever
            // install left stored.
            activate(application, RuntimePackStore.load(application));
            RuntimePackStore.recordFetch(application, true, result.provider, "");
            // Only a changed pack replaces the job, so a new backgroundRefreshMs takes effect.
            if (changed) schedule(application, true);
            return changed;
        } catch (Exception e) {
            RuntimePackStore.recordFetch(application, false, "", e.getMessage());
            return false;
        } finally {
            // Runs on every exit, including the disabled return and failures.
            SourcePackageOta.refresh(application);
        }
    }

    static void schedule(Context context, boolean replace) {
        RuntimePack pack = active;
        // The interval never drops below 15 minutes, the minimum period JobScheduler allows, and
        // is 6 hours when there is no pack. For example, a pack asking for 60,000 ms gets 900,000
        // ms.
        long interval = Math.max(15L * 60L * 1000L, pack == null ? 6L * 60L * 60L * 1000L
            : pack.backgroundRefreshMs());
        JobScheduler scheduler = context.getSystemService(JobScheduler.class);
        if (scheduler == null) return;
        // Without replace, an existing pending job keeps its timer across repeated start calls.
        if (!replace && scheduler.getPendingJob(JOB_ID) != null) return;
        if (replace) scheduler.cancel(JOB_ID);
        ComponentName component = new ComponentName(context, RuntimePackJob.class);
        scheduler.schedule(new JobInfo.Builder(JOB_ID, component)
            .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
            .setPersisted(true)
            .setPeriodic(interval).build());
    }

    private static void activate(Context context, RuntimePack pack) {
        active = pack;
        SourcePackageManager.activate(context, pack);
        SourceConnections.enforceSingleSourceMode(context);
    }

    private static boolean dueForForegroundRefresh(Context context) {
        RuntimePack pack = active;
        if (pack == null || !pack.feature("remoteRuntimePack", true)) return false;
        long lastAt = RuntimePackStore.prefs(context).getLong("lastFetchAt", 0);
        // A missing or zero lastFetchAt makes the refresh due at once.
        return lastAt <= 0 || System.currentTimeMillis() - lastAt >= pack.foregroundRefreshMs();
    }
}
