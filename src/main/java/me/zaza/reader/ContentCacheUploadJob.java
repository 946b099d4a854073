/*
 * Drains the upload outbox in the background: a single worker thread takes up to three queued
 * chapters, uploads each in order, and removes a chapter from the queue only when the server
 * reports success. The first failure or a stop ends the pass, and the job asks to be rescheduled
 * while chapters remain and it was not stopped.
 */
package me.zaza.reader;

import android.app.job.JobParameters;
import android.app.job.JobService;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

public class ContentCacheUploadJob extends JobService {
    volatile boolean stopped;
    ExecutorService worker;

    @Override
    public boolean onStartJob(JobParameters parameters) {
        stopped = false;
        worker = Executors.newSingleThreadExecutor();
        worker.execute(() -> run(parameters));
        // Returning true keeps the job open until the worker calls jobFinished.
        return true;
    }

    void run(JobParameters parameters) {
        boolean pendingLeft = false;
        try {
            ContentCacheClient cache = new ContentCacheClient(this);
            for (JSONObject chapter : ContentCacheClient.pending(this, 3)) {
                if (stopped) {
                    pendingLeft = true;
                    break;
                }
                try {
                    if (cache.upload(chapter)) {
                        ContentCacheClient.completed(this, chapter.optString("id"));
                        continue;
                    }
                } catch (Exception ignored) {
                    // a failed upload stays queued for the next run
                }
                pendingLeft = true;
                break;
            }
            // Catches chapters beyond the batch of three, or ones queued during this pass, so they
            // trigger another run.
            pendingLeft |= ContentCacheClient.hasPending(this);
        } finally {
            jobFinished(parameters, pendingLeft && !stopped);
            if (worker != null) worker.shutdown();
        }
    }

    @Override
    public boolean onStopJob(JobParameters parameters) {
        stopped = true;
        if (worker != null) worker.shutdownNow();
        // True asks the scheduler to retry later while chapters are still queued.
        return ContentCacheClient.hasPending(this);
    }
}
