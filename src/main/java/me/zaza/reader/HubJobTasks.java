/*
 * Runs the work of a JobService off the main thread, one task per job id. start submits the work
 * to the given executor and reports jobFinished with the work's reschedule answer, unless the task
 * was interrupted by stop, in which case onStopJob's return value already decided the retry.
 */
package me.zaza.reader;

import android.app.job.JobParameters;
import android.app.job.JobService;
import android.util.Log;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.function.BooleanSupplier;

final class HubJobTasks {
    final JobService service;
    /**
     * Running tasks by job id, so a service with several ids (periodic and one-shot) stops the
     * right one.
     */
    private final Map<Integer, Future<?>> running = new HashMap<>();

    HubJobTasks(JobService service) { this.service = service; }

    /**
     * work returns true to ask the system to run the job again with backoff. A RuntimeException
     * from work counts as a request to retry.
     */
    void start(JobParameters parameters, ExecutorService executor, BooleanSupplier work) {
        int id = parameters.getJobId();
        // The task removes itself under the same lock, so it cannot run ahead of this put.
        synchronized (running) {
            running.put(id, executor.submit(() -> {
                boolean reschedule;
                try {
                    reschedule = work.getAsBoolean();
                } catch (RuntimeException error) {
                    Log.w("HubJobTasks", "job " + id + " failed", error);
                    reschedule = true;
                }
                synchronized (running) { running.remove(id); }
                if (!Thread.currentThread().isInterrupted()) service.jobFinished(parameters, reschedule);
            }));
        }
    }

    void stop(JobParameters parameters) {
        Future<?> task;
        synchronized (running) { task = running.remove(parameters.getJobId()); }
        if (task != null) task.cancel(true);
    }
}
