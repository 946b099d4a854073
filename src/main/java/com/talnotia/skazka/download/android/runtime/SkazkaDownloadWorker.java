/*
 * Runs a download as WorkManager work. It decodes the task from the input data, optionally
 * promotes itself to a foreground data-sync service, and hands control to AndroidDownloadRuntime.
 * The runtime outcome and any exception are mapped to WorkManager success, retry or failure.
 * Cancellation, whether from the store or from WorkManager stopping the work, always ends in
 * failure so it is not retried.
 */
package com.talnotia.skazka.download.android.runtime;

import android.app.Notification;
import android.content.Context;
import android.content.pm.ServiceInfo;

import androidx.annotation.NonNull;
import androidx.work.ForegroundInfo;
import androidx.work.ListenableWorker;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.talnotia.skazka.download.DownloadErrorCategory;
import com.talnotia.skazka.download.DownloadException;

import java.util.concurrent.ExecutionException;

/** WorkManager adapter around the Android download runtime. */
public final class SkazkaDownloadWorker extends Worker {
	public SkazkaDownloadWorker(@NonNull Context appContext, @NonNull WorkerParameters workerParams) {
		super(appContext, workerParams);
	}

	@NonNull
	@Override
	public ListenableWorker.Result doWork() {
		AndroidDownloadRuntimeData.RuntimeEnvelope envelope;
		try {
			// Malformed input data fails permanently, because retrying would decode the same data
			// again.
			envelope = AndroidDownloadRuntimeData.fromData(getInputData());
		} catch (RuntimeException invalid) {
			return Result.failure();
		}
		Context appContext = getApplicationContext();
		AndroidRuntimeControl control = new AndroidRuntimeControl(appContext, envelope.taskId);
		// The foreground flag is set only for user-initiated requests below API 34.
		if (envelope.foreground) {
			Notification notification = AndroidDownloadNotificationFactory.create(
				getApplicationContext(),
				envelope.taskId,
				envelope.notification
			);
			try {
				ForegroundInfo info = new ForegroundInfo(
					envelope.notificationId,
					notification,
					ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC
				);
				// Blocks until foreground promotion completes. An interruption retries the work; a
				// failed promotion fails it.
				setForegroundAsync(info).get();
			} catch (InterruptedException interrupted) {
				Thread.currentThread().interrupt();
				return Result.retry();
			} catch (ExecutionException invalid) {
				return Result.failure();
			}
		}
		if (!AndroidDownloadRuntime.isConfigured()) {
			return Result.failure();
		}
		try {
			AndroidRuntimeResult result = AndroidDownloadRuntime.run(envelope.taskId, control);
			return switch (result) {
				case SUCCESS -> {
					// A successful task clears its control-store entry; retry and failure leave
					// the state in place.
					new AndroidDownloadControlStore(appContext)
						.clear(envelope.taskId);
					yield Result.success();
				}
				case RETRY -> Result.retry();
				case FAILURE -> Result.failure();
			};
		} catch (DownloadException failure) {
			// A cancelled error, a cancelled store state or a stopped worker all end as failure,
			// so a stopped download is never retried here.
			if (failure.category() == DownloadErrorCategory.CANCELLED
					|| control.isCancelled() || isStopped()) {
				return Result.failure();
			}
			return failure.retryable() ? Result.retry() : Result.failure();
		} catch (InterruptedException interrupted) {
			Thread.currentThread().interrupt();
			return control.isCancelled() ? Result.failure() : Result.retry();
		} catch (Exception assemblyFailure) {
			// Other exceptions are retried only when WorkManager stopped the worker; otherwise
			// they fail.
			return isStopped() ? Result.retry() : Result.failure();
		}
	}
}
