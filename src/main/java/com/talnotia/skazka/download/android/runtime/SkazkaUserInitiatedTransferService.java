/*
 * Runs user-initiated transfer jobs on a cached thread pool. Each job id maps to its current
 * Execution in the executions map. A new start for the same id stops the previous run, and a run
 * reports jobFinished only if it is still the registered, unstopped execution. onStopJob and
 * onDestroy stop executions by cancelling their futures with interruption. The runtime control's
 * gate turns that interruption into a cancellation.
 */
package com.talnotia.skazka.download.android.runtime;

import android.app.Notification;
import android.app.job.JobParameters;
import android.app.job.JobService;
import android.os.Build;

import androidx.annotation.RequiresApi;

import com.talnotia.skazka.download.DownloadErrorCategory;
import com.talnotia.skazka.download.DownloadException;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicBoolean;

/** UIDT {@link JobService} adapter around the Android download runtime. */
@RequiresApi(34)
public final class SkazkaUserInitiatedTransferService extends JobService {
	private final ExecutorService executor = Executors.newCachedThreadPool();
	private final ConcurrentHashMap<Integer, Execution> executions = new ConcurrentHashMap<>();

	@Override
	public boolean onStartJob(JobParameters params) {
		if (Build.VERSION.SDK_INT < 34 || params == null) {
			return false;
		}
		AndroidDownloadRuntimeData.RuntimeEnvelope envelope;
		try {
			envelope = AndroidDownloadRuntimeData.fromBundle(params.getExtras());
		} catch (RuntimeException invalid) {
			return false;
		}
		Notification notification = AndroidDownloadNotificationFactory.create(
			this,
			envelope.taskId,
			envelope.notification
		);
		// The notification is attached before any of the early returns below, using the
		// notification id derived from the task.
		setNotification(params, envelope.notificationId, notification, JOB_END_NOTIFICATION_POLICY_REMOVE);
		if (!AndroidDownloadRuntime.isConfigured()) {
			return false;
		}
		AndroidRuntimeControl control = new AndroidRuntimeControl(this, envelope.taskId);
		Execution execution = new Execution(control);
		// A repeated start for the same job id replaces the registered execution and stops the old
		// one.
		Execution previous = executions.put(params.getJobId(), execution);
		if (previous != null) {
			previous.stop();
		}
		execution.future = executor.submit(() -> {
			boolean reschedule = false;
			try {
				AndroidRuntimeResult result = AndroidDownloadRuntime.run(envelope.taskId, control);
				reschedule = result == AndroidRuntimeResult.RETRY;
				if (result == AndroidRuntimeResult.SUCCESS) {
					new AndroidDownloadControlStore(this).clear(envelope.taskId);
				}
			} catch (DownloadException failure) {
				// Reschedules only retryable failures that are not cancellations and whose store
				// state is not CANCELLED.
				reschedule = failure.category() != DownloadErrorCategory.CANCELLED
						&& failure.retryable() && !control.isCancelled();
			} catch (InterruptedException interrupted) {
				Thread.currentThread().interrupt();
				reschedule = !control.isCancelled();
			} catch (Exception failure) {
				reschedule = !control.isCancelled();
			} finally {
				boolean current = executions.remove(params.getJobId(), execution);
				// A run that was superseded or stopped does not call jobFinished, so a stale run
				// cannot finish the job for its replacement.
				if (current && !execution.stopped.get()) {
					jobFinished(params, reschedule);
				}
			}
		});
		return true;
	}

	@Override
	public boolean onStopJob(JobParameters params) {
		if (params == null) {
			return false;
		}
		Execution execution = executions.remove(params.getJobId());
		if (execution != null) {
			execution.stop();
		}
		// A stop requested by the app or the user is final and is not rescheduled.
		int reason = params.getStopReason();
		if (reason == JobParameters.STOP_REASON_USER || reason == JobParameters.STOP_REASON_CANCELLED_BY_APP) {
			return false;
		}
		// Asks for a reschedule only when a running execution was found and the task is not
		// cancelled in the store.
		return execution != null && !execution.control.isCancelled();
	}

	@Override
	public void onDestroy() {
		for (Execution execution : executions.values()) {
			execution.stop();
		}
		executions.clear();
		// shutdownNow interrupts any transfer threads still running after their futures were
		// cancelled.
		executor.shutdownNow();
		super.onDestroy();
	}

	@RequiresApi(34)
	private static final class Execution {
		final AndroidRuntimeControl control;
		final AtomicBoolean stopped = new AtomicBoolean();
		volatile Future<?> future;

		Execution(AndroidRuntimeControl control) {
			this.control = control;
		}

		/**
		 * The stopped flag is set before cancelling, so the run's finally block skips jobFinished.
		 * If stop arrives before the future is assigned, only the flag is set.
		 */
		void stop() {
			stopped.set(true);
			Future<?> current = future;
			if (current != null) {
				current.cancel(true);
			}
		}
	}
}
