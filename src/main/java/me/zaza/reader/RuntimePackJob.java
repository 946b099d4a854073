/*
 * The periodic job that RuntimePackManager.schedule registers under JOB_ID. Each run performs one
 * blocking refresh on its own single-thread executor and reports done; the periodic schedule
 * brings the next run.
 */
package me.zaza.reader;

import android.app.job.JobParameters;
import android.app.job.JobService;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

public final class RuntimePackJob extends JobService {
    private static final ExecutorService IO = Executors.newSingleThreadExecutor();
    Future<?> task;

    @Override public boolean onStartJob(JobParameters params) {
        task = IO.submit(() -> {
            RuntimePackManager.refreshBlocking(this);
            // A run stopped by onStopJob is interrupted and must not report completion.
            if (!Thread.currentThread().isInterrupted()) jobFinished(params, false);
        });
        return true;
    }

    /** Returning true asks the system to run the stopped job again. */
    @Override public boolean onStopJob(JobParameters params) {
        if (task != null) task.cancel(true);
        return true;
    }
}
