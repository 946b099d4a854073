/*
 * Runs the periodic chapter check as a JobScheduler job on the shared ChapterUpdates executor,
 * registers that job and triggers a reconcile.
 */
package me.zaza.reader;

import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.content.ComponentName;
import android.content.Context;

import java.util.concurrent.Future;

public class ChapterUpdatesJob extends JobService {
    Future<?> task;

    @Override
    public boolean onStartJob(JobParameters params) {
        // Submitted to EXEC, so it waits behind any queued reconcile or kicked check; returning
        // true keeps the job open until jobFinished.
        task=ChapterUpdates.EXEC.submit(()->{
            ChapterUpdates.check(this,false);
            // An interrupt means onStopJob cancelled the task, so jobFinished is skipped.
            if(!Thread.currentThread().isInterrupted())jobFinished(params,false);
        });
        return true;
    }

    @Override
    public boolean onStopJob(JobParameters params) {
        if(task!=null)task.cancel(true);
        // Returning true asks the system to reschedule the stopped job.
        return true;
    }

    static void schedule(Context context) {
        JobScheduler scheduler=context.getSystemService(JobScheduler.class);
        // Registers periodic job 530 only when none is pending, so repeated calls keep the
        // existing schedule.
        if(scheduler.getPendingJob(530)==null)scheduler.schedule(new JobInfo.Builder(530,
                new ComponentName(context,ChapterUpdatesJob.class)).setPersisted(true)
                .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
                .setPeriodic(ChapterUpdates.INTERVAL).build());
        ChapterUpdates.reconcileSoon(context);ChapterAutoJob.schedule(context);
    }
}
