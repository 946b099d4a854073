/*
 * Keeps site-account sync running in the background through JobScheduler. schedule checks whether
 * any connected provider qualifies; if none does, it cancels both jobs. Otherwise it ensures a
 * persisted periodic job and, when sync is true, a one-off job. onStartJob runs
 * SiteAccountSync.run on SiteAccountSync.EXEC and reports back, and onStopJob cancels that task.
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
import java.util.concurrent.Future;

public final class SiteAccountJob extends JobService {
  /**
   * Fixed job ids; tasks keeps each job's running sync so onStopJob can interrupt it.
   */
  static final int PERIODIC = 514, SOON = 515;
  private final Map<Integer,Future<?>> tasks=new ConcurrentHashMap<>();
  @Override public boolean onStartJob(JobParameters params){
    tasks.put(params.getJobId(),SiteAccountSync.EXEC.submit(()->{
      boolean changed=SiteAccountSync.run(this,false);
      // Only the SOON job asks for a reschedule, and only when the run reported no change. After
      // an interrupt from onStopJob, jobFinished is skipped.
      if(!Thread.currentThread().isInterrupted())jobFinished(params,!changed&&params.getJobId()==SOON);
    })); return true;
  }
  @Override public boolean onStopJob(JobParameters params){ Future<?> running=tasks.remove(params.getJobId()); if(running!=null)running.cancel(true); return true; }
  static void schedule(Context context,boolean sync){
    boolean connected=false;
    // A provider counts only for a member, with an adapter that supports private lists and is
    // connected, and whose per-provider preference is not off (default true).
    for(SourceCatalog.Provider provider:SourceCatalog.connected(context)){SourceAccounts.Adapter adapter=SourceAccounts.get(provider.id());connected|=SkazkaFeatureUi.member(context)&&adapter!=null
      &&adapter.privateLists()&&adapter.connected(context)
      &&AppSettings.prefs(context).getBoolean(
        SourceAccounts.key(provider.id()),true);}
    JobScheduler scheduler=context.getSystemService(JobScheduler.class); if(scheduler==null)return;
    if(!connected){scheduler.cancel(PERIODIC);scheduler.cancel(SOON);return;}
    ComponentName component=new ComponentName(context,SiteAccountJob.class);
    try{
      // A pending job is left as is, so repeated calls don't restart its period of 900000 ms (15
      // minutes).
      if(scheduler.getPendingJob(PERIODIC)==null)scheduler.schedule(new JobInfo.Builder(PERIODIC,component)
        .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY).setPersisted(true)
        .setPeriodic(900000L).build());
      // The one-off job waits at least 10 s and backs off exponentially from 30 s.
      if(sync&&scheduler.getPendingJob(SOON)==null)scheduler.schedule(new JobInfo.Builder(SOON,component)
        .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY).setPersisted(true)
        .setMinimumLatency(10000L)
        .setBackoffCriteria(30000L,JobInfo.BACKOFF_POLICY_EXPONENTIAL).build());
    }catch(RuntimeException ignored){}
  }
}
