/*
 * Delivers the account's queued background writes: community actions (HubCommunityClient),
 * personal-list edits (HubPersonalOutbox), download quota usage and quota-paused downloads
 * (HubDownloadQuota), reading rewards (HubReadingRewards) and daily participation receipts
 * (HubDailyParticipation). schedule keeps one persisted, network-bound job; a run asks for a
 * backoff retry while any of them reports work left.
 */
package me.zaza.reader;

import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.content.ComponentName;
import android.content.Context;

public final class HubPersonalJob extends JobService {
    static final int JOB = 511;
    final HubJobTasks tasks = new HubJobTasks(this);

    @Override
    public boolean onStartJob(JobParameters parameters) {
        Context app = getApplicationContext();
        // Runs on HubCommunityClient.IO like the community, reward and participation kicks, while
        // the personal outbox pass goes through its own executor so it never overlaps a screen's
        // flush.
        tasks.start(parameters, HubCommunityClient.IO, () -> {
            boolean remaining = HubCommunityClient.flush(app);
            try {
                remaining |= HubPersonalOutbox.IO.submit(() -> HubPersonalOutbox.flush(app)).get();
            } catch (InterruptedException error) {
                Thread.currentThread().interrupt();
                return true;
            } catch (Exception error) {
                remaining = true;
            }
            remaining |= HubDownloadQuota.flush(app);
            remaining |= HubDownloadQuota.resumePaused(app);
            remaining |= HubReadingRewards.flush(app);
            remaining |= HubDailyParticipation.flush(app);
            return remaining;
        });
        return true;
    }

    @Override
    public boolean onStopJob(JobParameters parameters) {
        tasks.stop(parameters);
        // true asks the system to run the stopped job again.
        return true;
    }

    /**
     * A job that is already pending keeps its timing; otherwise one is queued to run once a
     * network is available, at least 5 seconds from now.
     */
    static void schedule(Context context) {
        JobScheduler scheduler = context.getSystemService(JobScheduler.class);
        if (scheduler == null) return;
        try {
            if (scheduler.getPendingJob(JOB) == null)
                scheduler.schedule(new JobInfo.Builder(JOB,
                        new ComponentName(context, HubPersonalJob.class))
                        .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
                        .setPersisted(true)
                        .setMinimumLatency(5_000L)
                        .setBackoffCriteria(30_000L, JobInfo.BACKOFF_POLICY_EXPONENTIAL)
                        .build());
        } catch (RuntimeException ignored) {}
    }
}
