/*
 * Schedules JobScheduler job 539 to work the manual download queue, reusing ChapterAutoJob with
 * the "queue:" prefix. schedulePrepared cancels the job when downloads are paused or the queue
 * head is not an active manual row. A non-manual head is handed off instead. The job is also
 * cancelled while DownloadService is already running or verifying the head. Otherwise it schedules
 * with a wake time and network constraint, leaving an identical pending job untouched.
 */
package me.zaza.reader;

import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Context;
import android.net.NetworkCapabilities;
import android.net.NetworkRequest;
import android.os.Looper;
import android.os.PersistableBundle;

import com.talnotia.skazka.download.QueuePlan;

import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;

public final class ManualDownloadJob extends ChapterAutoJob {
	static void schedule(Context context) {
		Context app = context.getApplicationContext();
		// schedulePrepared reads LocalState and queue rows, so on the main looper it is posted to
		// DownloadQueueIo.
		if (Looper.myLooper() == Looper.getMainLooper())
			DownloadQueueIo.execute(() -> schedulePrepared(app));
		else schedulePrepared(app);
	}

	static void schedulePrepared(Context context) { schedulePrepared(context, false); }

	static void schedulePrepared(Context context, boolean reschedule) {
		JobScheduler scheduler = context.getSystemService(JobScheduler.class);
		if (ChapterUpdates.prefs(context).getBoolean("paused", false)) {
			scheduler.cancel(539);
			return;
		}
		// Timeouts are recovered before the rows are read, so the head reflects recovered states.
		DownloadQueueState.recoverSystemTimeouts(new LocalState(context));
		List<JSONObject> queue = DownloadQueue.scheduledRows(context);
		JSONObject head = DownloadQueue.head(queue);
		if (head == null || !DownloadQueue.manual(head) ||
			!DownloadQueue.active(head.optString("state"))) {
			scheduler.cancel(539);
			if (head != null && !DownloadQueue.manual(head))
				DownloadQueue.handoff(context, head);
			return;
		}
		QueuePlan plan = DownloadQueue.plan(queue, System.currentTimeMillis());
		if (DownloadService.running &&
			Arrays.asList("running", "verifying").contains(head.optString("state"))) {
			scheduler.cancel(539);
			return;
		}
		boolean wifiOnly = AppSettings.prefs(context)
			.getBoolean("downloadWifiOnly", false);
		// wake is 0 when a candidate is ready or no wake-up is known. The latency then becomes
		// max(1000, negative) = 1000 ms. A wakeAt 10 s ahead gives about 10000 ms.
		long wake = plan.hasCandidate() || !plan.hasWakeUp() ? 0 : plan.wakeAt();
		JobInfo current = scheduler.getPendingJob(539);
		// A pending job with the same network rule and wake time is kept, so its countdown is not
		// restarted. reschedule=true forces replacement.
		if (!reschedule && current != null && current.getRequiredNetwork() != null &&
			current.getRequiredNetwork().hasTransport(NetworkCapabilities.TRANSPORT_WIFI) == wifiOnly &&
			current.getExtras().getLong("queueWakeAt") == wake)
			return;
		PersistableBundle extras = new PersistableBundle();
		extras.putLong("queueWakeAt", wake);
		JobInfo.Builder job = new JobInfo.Builder(539, new ComponentName(context,
			ManualDownloadJob.class)).setPersisted(true).setExtras(extras)
			.setRequiresStorageNotLow(true)
			.setMinimumLatency(Math.max(1000, wake - System.currentTimeMillis()))
			.setBackoffCriteria(30000, JobInfo.BACKOFF_POLICY_EXPONENTIAL);
		if (wifiOnly) {
			job.setRequiredNetwork(new NetworkRequest.Builder()
				.addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
				.addTransportType(NetworkCapabilities.TRANSPORT_WIFI).build());
		} else job.setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY);
		scheduler.schedule(job.build());
	}

	@Override
	public boolean onStartJob(JobParameters parameters) {
		// Declines while DownloadService is active, so the job and the service never process the
		// queue at once.
		if (DownloadService.running) return false;
		return super.onStartJob(parameters);
	}

	@Override String queuePrefix() { return "queue:"; }
	@Override boolean automatic() { return false; }

	@Override
	boolean enabled() {
		// The job does no work while chapter updates are paused.
		return !ChapterUpdates.prefs(this).getBoolean("paused", false);
	}
}
