/*
 * Runs cloud sync, then appearance sync, in the background through HubJobTasks. It also keeps two
 * persisted, network-bound jobs scheduled: one periodic every 15 minutes and one one-shot after at
 * least 5 seconds.
 */
package me.zaza.reader;

import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.content.ComponentName;
import android.content.Context;

public final class SkazkaCloudJob extends JobService {
    final HubJobTasks tasks = new HubJobTasks(this);

    @Override
    public boolean onStartJob(JobParameters parameters) {
        // Work runs on SkazkaCloudSync.EXEC; appearance sync is skipped once the thread has been
        // interrupted.
        tasks.start(parameters, SkazkaCloudSync.EXEC, () -> {
            SkazkaCloudSync.run(this);
            if (!Thread.currentThread().isInterrupted()) HubAppearanceSync.background(this);
            return false;
        });
        // true tells the system the job continues asynchronously.
        return true;
    }

    @Override
    public boolean onStopJob(JobParameters parameters) {
        tasks.stop(parameters);
        // true asks the system to reschedule a stopped job.
        return true;
    }

    static void cancel(Context context) {
        JobScheduler scheduler = context.getSystemService(JobScheduler.class);
        if (scheduler != null) {
            scheduler.cancel(509);
            scheduler.cancel(510);
        }
    }

    static void schedule(Context context) {
        // Jobs are kept while cloud sync is selected, or while appearance sync is available and
        // the user is signed in; otherwise both are cancelled.
        if (!SkazkaCloudSync.selected(context, new SkazkaAccountStore(context).userId())
                && (!HubAppearanceSync.available()
                || !new SkazkaAccountStore(context).isSignedIn())) {
            cancel(context);
            return;
        }
        JobScheduler scheduler = context.getSystemService(JobScheduler.class);
        if (scheduler == null) return;
        ComponentName component =
                new ComponentName(context, SkazkaCloudJob.class);
        try {
            // A job that is already pending is left alone, so repeated calls do not reset its
            // timing.
            if (scheduler.getPendingJob(509) == null)
                scheduler.schedule(new JobInfo.Builder(509, component)
                        .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
                        .setPersisted(true)
                        .setPeriodic(15L * 60L * 1000L)
                        .build());
            if (scheduler.getPendingJob(510) == null)
                scheduler.schedule(new JobInfo.Builder(510, component)
                        .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
                        .setPersisted(true)
                        .setMinimumLatency(5_000L)
                        .build());
        } catch (RuntimeException ignored) {}
    }
}
