/*
 * Uploads queued catalog contributions in the background through a single persisted JobScheduler
 * job. onStartJob runs HubCatalogContributions.run on SkazkaCloudSync.EXEC. After a failure it
 * either re-queues the job itself or leaves the retry to the scheduler's exponential backoff.
 * schedule keeps the job registered only while participation is enabled, the user is signed in and
 * the queue holds items; otherwise it cancels the job.
 */
package me.zaza.reader;

import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.content.ComponentName;
import android.content.Context;

import java.util.concurrent.Future;

public final class HubCatalogContributionJob extends JobService {
    static final int JOB = 513;
    Future<?> task;

    @Override public boolean onStartJob(JobParameters parameters) {
        task = SkazkaCloudSync.EXEC.submit(() -> {
            boolean success = HubCatalogContributions.run(this);
            // After onStopJob cancels the task, jobFinished is skipped, because onStopJob's return
            // value already decides whether the job runs again.
            if (Thread.currentThread().isInterrupted()) return;
            // Re-queue with a fresh delay when a future retry time is set or the failure is not
            // marked as failed; any other failure asks the system for a backoff retry instead.
            boolean reschedule = !success && (HubCatalogContributions.retryAt(this) >
                System.currentTimeMillis() || !HubCatalogContributions.failed(this));
            jobFinished(parameters, !success && !reschedule);
            if (reschedule) schedule(this, true);
        });
        return true;
    }
    @Override public boolean onStopJob(JobParameters parameters) {
        // Returning enabled asks the system to retry the stopped job only while participation is
        // still on.
        if (task != null) task.cancel(true); return HubCatalogContributions.enabled(this);
    }
    static void cancel(Context context) {
        JobScheduler scheduler = context.getSystemService(JobScheduler.class);
        if (scheduler != null) scheduler.cancel(JOB);
    }
    static void schedule(Context context) { schedule(context, false); }
    static void schedule(Context context, boolean replace) {
        if (!HubCatalogContributions.enabled(context) ||
                !new SkazkaAccountStore(context).isSignedIn() ||
                HubCatalogContributions.pending(context) == 0) {
            cancel(context); return;
        }
        JobScheduler scheduler = context.getSystemService(JobScheduler.class);
        if (scheduler == null) return;
        // Without replace, an already pending job is kept with its original delay.
        if (replace || scheduler.getPendingJob(JOB) == null) scheduler.schedule(
            new JobInfo.Builder(JOB, new ComponentName(context,
                HubCatalogContributionJob.class)).setPersisted(true)
                .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
                .setMinimumLatency(Math.max(5_000L, HubCatalogContributions.retryAt(context) -
                    System.currentTimeMillis()))
                .setBackoffCriteria(60_000L, JobInfo.BACKOFF_POLICY_EXPONENTIAL).build());
    }
}
