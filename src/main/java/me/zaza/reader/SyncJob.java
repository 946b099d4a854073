/*
 * Runs the sync engine as an Android job, periodically under id 500 and as a one-shot retry under
 * id 501, and cancels both when the user is no longer a member.
 */
package me.zaza.reader;

import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.content.ComponentName;
import android.content.Context;

public class SyncJob extends JobService {
  final HubJobTasks tasks = new HubJobTasks(this);

  @Override
  public boolean onStartJob(JobParameters params) {
    // The lambda yields true only when a run fails on job 501 and retryNeeded still finds work;
    // returning true tells the system the job continues off the main thread.
    tasks.start(params, SyncEngine.EXEC,
        () -> !SyncEngine.run(this) && params.getJobId() == 501 && retryNeeded(this));
    return true;
  }

  @Override
  public boolean onStopJob(JobParameters params) {
    tasks.stop(params);
    return true;
  }

  static boolean retryNeeded(Context c) {
    if (!SkazkaFeatureUi.member(c) || !AppSettings.background(c)) return false;
    String account = new SessionStore(c).account();
    if (account.isEmpty()) return false;
    LocalState state = new LocalState(c);
    // Work remains when any sync row under the "sync:<account>:" prefix is retryable or the
    // account's import record is not complete.
    return SyncPlan.retryable(
            SourceConnections.syncRows(c, state.syncRows("sync:" + account + ":"))) > 0
        || !state.get("import:" + account).optBoolean("complete");
  }

  static void schedule(Context c, boolean retry) {
    if (!SkazkaFeatureUi.member(c)) {
      JobScheduler js = c.getSystemService(JobScheduler.class);
      if (js != null) {
        js.cancel(500);
        js.cancel(501);
      }
      return;
    }
    if (!AppSettings.background(c)) return;
    JobScheduler js = c.getSystemService(JobScheduler.class);
    ComponentName name = new ComponentName(c, SyncJob.class);
    try {
      // The getPendingJob checks keep an existing job and its timing rather than replacing it; the
      // retry job waits at least 10 s and backs off exponentially from 30 s.
      if (js.getPendingJob(500) == null)
        js.schedule(new JobInfo.Builder(500, name).setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
            .setPersisted(true).setPeriodic(15 * 60 * 1000L).build());
      if (retry && js.getPendingJob(501) == null)
        js.schedule(new JobInfo.Builder(501, name).setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
            .setPersisted(true).setMinimumLatency(10 * 1000L)
            .setBackoffCriteria(30 * 1000L, JobInfo.BACKOFF_POLICY_EXPONENTIAL).build());
    } catch (RuntimeException ignored) {
    }
  }

}
