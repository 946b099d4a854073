/*
 * Runs the registry refresh in the background through JobScheduler. A persisted six-hourly job and
 * an optional one-shot job both run the same work: first flush pending source candidates, then
 * refresh the registry. All runs share one single-thread executor, so overlapping jobs execute one
 * after another.
 */
package me.zaza.reader;

import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.content.ComponentName;
import android.content.Context;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

public final class SourceRegistryJob extends JobService {
    private static final int PERIODIC = 0x21c;
    private static final int SOON = 0x21d;
    private static final long SIX_HOURS = 6L * 60L * 60L * 1000L;
    private static final ExecutorService IO = Executors.newSingleThreadExecutor();
    private final Map<Integer, Future<?>> tasks = new ConcurrentHashMap<>();

    @Override public boolean onStartJob(JobParameters params) {
        tasks.put(params.getJobId(), IO.submit(() -> {
            boolean flushed = SourceCandidateReporter.flush(this);
            boolean updated = SourceRegistryClient.refresh(this);
            // After onStopJob cancels the task, the thread is interrupted and jobFinished is
            // skipped. Only the one-shot job asks to be rescheduled, when flushing or refreshing
            // failed or candidates still await review. The periodic job always reports done.
            if (!Thread.currentThread().isInterrupted())
                jobFinished(params, params.getJobId() == SOON && (!flushed || !updated
                        || SourceCandidateReporter.awaitingReview(this)));
        }));
        // Returning true tells the system that the work continues on the executor until
        // jobFinished is called.
        return true;
    }

    /**
     * Returning true asks the system to reschedule the stopped job.
     */
    @Override public boolean onStopJob(JobParameters params) {
        Future<?> running = tasks.remove(params.getJobId());
        if (running != null) running.cancel(true);
        return true;
    }

    static void schedule(Context context, boolean soon) {
        JobScheduler scheduler = context.getSystemService(JobScheduler.class);
        ComponentName component = new ComponentName(context, SourceRegistryJob.class);
        try {
            if (scheduler.getPendingJob(PERIODIC) == null)
                scheduler.schedule(new JobInfo.Builder(PERIODIC, component)
                        .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY).setPersisted(true)
                        .setPeriodic(SIX_HOURS).build());
            // The one-shot job waits at least 10 seconds and, if rescheduled, backs off
            // exponentially from 60 seconds. An already pending one is left alone, so repeated
            // calls do not stack.
            if (soon && scheduler.getPendingJob(SOON) == null)
                scheduler.schedule(new JobInfo.Builder(SOON, component)
                        .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY).setPersisted(true)
                        .setMinimumLatency(10_000L).setBackoffCriteria(60_000L,
                                JobInfo.BACKOFF_POLICY_EXPONENTIAL).build());
        } catch (RuntimeException ignored) {}
    }
}
