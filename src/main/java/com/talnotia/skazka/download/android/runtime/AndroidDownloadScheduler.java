/*
 * Picks where a download runs and queues it there. On API 34 and later, a user-initiated request
 * goes to a user-initiated JobScheduler job in its own namespace. If that job is refused, it falls
 * back to deferred WorkManager work when the request allows it. Otherwise the request becomes
 * WorkManager work, which runs in the foreground only for user-initiated requests below API 34.
 * Job ids, notification ids and unique work names all come from the trimmed task id, so cancel can
 * find a task on either backend. Every scheduling result is reported through telemetry before it
 * is returned.
 */
package com.talnotia.skazka.download.android.runtime;

import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Context;
import android.os.Build;

import androidx.annotation.RequiresApi;
import androidx.work.BackoffPolicy;
import androidx.work.Constraints;
import androidx.work.ExistingWorkPolicy;
import androidx.work.NetworkType;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;

import com.talnotia.skazka.download.TransferTelemetryEvent;
import com.talnotia.skazka.download.TransferTelemetryStage;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Map;
import java.util.concurrent.TimeUnit;

/** Schedules Android download work with backend selection and optional deferred fallback. */
public final class AndroidDownloadScheduler {
	private static final String WORK_PREFIX = "skazka-download:";
	private static final String TAG_PREFIX = "skazka-download-task:";
	private static final String UIDT_NAMESPACE = "skazka-download-uidt";

	private AndroidDownloadScheduler() {
	}

	public static AndroidDownloadScheduleResult schedule(
			Context context,
			AndroidDownloadExecutionRequest request
	) {
		if (context == null || request == null) {
			throw new IllegalArgumentException("Context and request are required");
		}
		Context appContext = context.getApplicationContext();
		// A new scheduling request supersedes any cancellation left from a prior run.
		new AndroidDownloadControlStore(appContext).reset(request.taskId());
		// The user-initiated job path is taken only when both conditions hold; every other request
		// goes straight to WorkManager at the end of the method.
		if (request.userInitiated() && Build.VERSION.SDK_INT >= 34) {
			try {
				int accepted = scheduleUserInitiated(appContext, request);
				// Anything other than RESULT_SUCCESS falls through to the fallback check. That
				// includes the 0 that scheduleUserInitiated returns when user-initiated jobs
				// cannot run.
				if (accepted == JobScheduler.RESULT_SUCCESS) {
					return emitBackend(new AndroidDownloadScheduleResult(
						AndroidDownloadBackend.USER_INITIATED_JOB,
						Integer.toString(jobId(request.taskId())),
						false
					), request);
				}
			} catch (SecurityException unavailable) {
				// A SecurityException is rethrown unchanged when no fallback is allowed; otherwise
				// it is swallowed and the deferred path below takes over.
				if (!request.allowDeferredFallback()) {
					throw unavailable;
				}
			}
			if (!request.allowDeferredFallback()) {
				throw new IllegalStateException("User-initiated job could not be scheduled");
			}
			// The fallback is always deferred, never foreground, and the result records
			// fallbackUsed as true.
			return emitBackend(scheduleWork(appContext, request, false, true), request);
		}
		// This is true only for user-initiated requests below API 34; non-user-initiated requests
		// on any API level run deferred.
		boolean foreground = request.userInitiated() && Build.VERSION.SDK_INT < 34;
		return emitBackend(scheduleWork(appContext, request, foreground, false), request);
	}

	public static void pause(Context context, String taskId) {
		new AndroidDownloadControlStore(context).paused(taskId);
	}

	public static void resume(Context context, String taskId) {
		new AndroidDownloadControlStore(context).running(taskId);
	}

	/**
	 * Marks the task cancelled in the control store first, so a transfer that is already running
	 * stops at its next gate check. It then cancels both backends, because the task may have been
	 * scheduled on either. A blank taskId throws from jobId or workName, but only after the store
	 * write.
	 */
	public static void cancel(Context context, String taskId) {
		if (context == null) {
			throw new IllegalArgumentException("Context is required");
		}
		Context appContext = context.getApplicationContext();
		new AndroidDownloadControlStore(appContext).cancelled(taskId);
		if (Build.VERSION.SDK_INT >= 34) {
			JobScheduler scheduler = uidtScheduler(appContext);
			if (scheduler != null) {
				scheduler.cancel(jobId(taskId));
			}
		}
		WorkManager.getInstance(appContext).cancelUniqueWork(workName(taskId));
	}

	/**
	 * The "job:" and "notification:" prefixes give the same task different inputs to the hash, so
	 * its job id and notification id are computed separately.
	 */
	static int jobId(String taskId) {
		return stableId("job:" + requireTaskId(taskId));
	}

	static int notificationId(String taskId) {
		return stableId("notification:" + requireTaskId(taskId));
	}

	static int stableId(String value) {
		try {
			byte[] digest = MessageDigest.getInstance("SHA-256").digest(value.getBytes(StandardCharsets.UTF_8));
			// Reads the first four digest bytes big-endian and masks the top bit of the first, so
			// the id lies between 0 and 2^31-1 and is never negative.
			int id = ((digest[0] & 0x7f) << 24)
					| ((digest[1] & 0xff) << 16)
					| ((digest[2] & 0xff) << 8)
					| (digest[3] & 0xff);
			// Zero is replaced by 1, so ids are always positive. For example, a digest starting
			// 0x80 0x00 0x00 0x00 masks to 0 and is returned as 1.
			return id == 0 ? 1 : id;
		} catch (NoSuchAlgorithmException impossible) {
			throw new IllegalStateException("SHA-256 is unavailable", impossible);
		}
	}

	static String workName(String taskId) {
		return WORK_PREFIX + requireTaskId(taskId);
	}

	private static AndroidDownloadScheduleResult scheduleWork(
			Context context,
			AndroidDownloadExecutionRequest request,
			boolean foreground,
			boolean fallback
	) {
		Constraints constraints = new Constraints.Builder()
				.setRequiredNetworkType(request.unmeteredNetwork()
						? NetworkType.UNMETERED : NetworkType.CONNECTED)
				.setRequiresCharging(request.requiresCharging())
				.setRequiresBatteryNotLow(request.requiresBatteryNotLow())
				.setRequiresStorageNotLow(request.requiresStorageNotLow())
				.build();
		// Retries back off exponentially from 30 seconds. The per-task tag is added alongside the
		// unique name.
		OneTimeWorkRequest work = new OneTimeWorkRequest.Builder(SkazkaDownloadWorker.class)
				.setConstraints(constraints)
				.setInputData(AndroidDownloadRuntimeData.toData(
					request,
					foreground,
					notificationId(request.taskId())
				))
				.setBackoffCriteria(BackoffPolicy.EXPONENTIAL, 30, TimeUnit.SECONDS)
				.addTag(TAG_PREFIX + request.taskId())
				.build();
		String workName = workName(request.taskId());
		// KEEP leaves any existing unique work with this name in place and drops the new request,
		// so scheduling a task again does not restart it.
		WorkManager.getInstance(context).enqueueUniqueWork(
			workName,
			ExistingWorkPolicy.KEEP,
			work
		);
		return new AndroidDownloadScheduleResult(
			foreground
				? AndroidDownloadBackend.WORK_MANAGER_FOREGROUND
				: AndroidDownloadBackend.WORK_MANAGER_DEFERRED,
			workName,
			fallback
		);
	}

	@RequiresApi(34)
	private static int scheduleUserInitiated(
			Context context,
			AndroidDownloadExecutionRequest request
	) {
		JobScheduler scheduler = uidtScheduler(context);
		// Returns 0 when there is no scheduler or user-initiated jobs are not permitted; schedule
		// treats that as not accepted.
		if (scheduler == null || !scheduler.canRunUserInitiatedJobs()) {
			return 0;
		}
		JobInfo.Builder builder = new JobInfo.Builder(
			jobId(request.taskId()),
			new ComponentName(context, SkazkaUserInitiatedTransferService.class)
		)
				.setUserInitiated(true)
				.setExtras(AndroidDownloadRuntimeData.toBundle(
					request,
					notificationId(request.taskId())
				))
				.setRequiredNetworkType(request.unmeteredNetwork()
						? JobInfo.NETWORK_TYPE_UNMETERED : JobInfo.NETWORK_TYPE_ANY)
				.setRequiresCharging(request.requiresCharging())
				.setRequiresBatteryNotLow(request.requiresBatteryNotLow())
				.setRequiresStorageNotLow(request.requiresStorageNotLow())
				.setBackoffCriteria(30_000L, JobInfo.BACKOFF_POLICY_EXPONENTIAL);
		// A negative estimate means unknown. If only one estimate is known, the other is passed as
		// NETWORK_BYTES_UNKNOWN: download 5000000 with upload -1 becomes (5000000, UNKNOWN). If
		// both are negative, no estimate is set.
		if (request.estimatedDownloadBytes() >= 0 || request.estimatedUploadBytes() >= 0) {
			builder.setEstimatedNetworkBytes(
				request.estimatedDownloadBytes() >= 0
					? request.estimatedDownloadBytes() : JobInfo.NETWORK_BYTES_UNKNOWN,
				request.estimatedUploadBytes() >= 0
					? request.estimatedUploadBytes() : JobInfo.NETWORK_BYTES_UNKNOWN
			);
		}
		// A chunk size of zero or less leaves the system default in place.
		if (request.minimumNetworkChunkBytes() > 0) {
			builder.setMinimumNetworkChunkBytes(request.minimumNetworkChunkBytes());
		}
		return scheduler.schedule(builder.build());
	}

	@RequiresApi(34)
	private static JobScheduler uidtScheduler(Context context) {
		JobScheduler scheduler = context.getSystemService(JobScheduler.class);
		// Both scheduling and cancel go through this namespace, so a job id only has to match
		// within it.
		return scheduler == null ? null : scheduler.forNamespace(UIDT_NAMESPACE);
	}

	/**
	 * Telemetry failures are ignored, and the result is always returned unchanged; the event
	 * carries empty or zero values except for the backend map.
	 */
	private static AndroidDownloadScheduleResult emitBackend(
			AndroidDownloadScheduleResult result,
			AndroidDownloadExecutionRequest request
	) {
		try {
			AndroidDownloadRuntime.telemetry().event(new TransferTelemetryEvent(
				TransferTelemetryStage.EXECUTION_BACKEND,
				"", "", 0, 0L, 0L, 0, 0L, 0L, null,
				Map.of(
					"backend", result.backend().name(),
					"fallbackUsed", Boolean.toString(result.fallbackUsed()),
					"userInitiated", Boolean.toString(request.userInitiated())
				)
			));
		} catch (RuntimeException ignored) {
			// Diagnostics must not turn a queued user transfer into an exception.
		}
		return result;
	}

	/**
	 * Trims the id, so " a " and "a" map to the same job id, notification id and work name.
	 */
	private static String requireTaskId(String taskId) {
		String clean = taskId == null ? "" : taskId.trim();
		if (clean.isEmpty()) {
			throw new IllegalArgumentException("taskId is required");
		}
		return clean;
	}
}
