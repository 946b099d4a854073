/*
 * Runs a backup Work in a foreground service. start reserves a token through BackupOperation.begin
 * and parks the work in static fields; onStartCommand then claims it and runs it on
 * BackupJob.EXEC. Normal completion, timeout and destruction all end by calling finish and release
 * with the job's token, so the operation slot is always freed.
 */
package me.zaza.reader;

import android.app.Activity;
import android.app.Service;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.IBinder;

import java.util.concurrent.Future;

public final class BackupService extends Service {
    private static BackupOperation.Work pending;
    private static long pendingToken;
    private long token; private Future<?> task; private boolean finished;
    @Override public IBinder onBind(Intent intent) { return null; }
    /**
     * Returns false if another job holds the slot or the service could not start. In the failure
     * case the reserved token is finished as an error and released so begin works again.
     */
    static synchronized boolean start(Activity owner, BackupOperation.Work work) {
        long started=BackupOperation.begin(owner); if(started==0) return false; pending=work; pendingToken=started;
        try { owner.startForegroundService(new Intent(owner, BackupService.class));
            // If permission is denied, the notification call's SecurityException is ignored by
            // BackupOperation and the in-app banner still updates.
            if(owner.checkSelfPermission(android.Manifest.permission.POST_NOTIFICATIONS)!=PackageManager.PERMISSION_GRANTED)
                owner.requestPermissions(new String[]{android.Manifest.permission.POST_NOTIFICATIONS}, BackupOperation.NOTIFICATION);
            return true; }
        catch(Exception e) { pending=null; pendingToken=0; BackupOperation.finish(started, false, "Не удалось запустить резервное копирование. Повторите из открытого приложения."); BackupOperation.release(started); return false; }
    }
    @Override public int onStartCommand(Intent intent, int flags, int startId) {
        BackupOperation.init(this);
        // Called before anything else, even when no work is pending, because a service started
        // with startForegroundService must promote itself.
        startForeground(BackupOperation.NOTIFICATION, BackupOperation.notification(this, BackupOperation.snapshot(this)));
        // The work is taken and cleared under the same lock start uses, so it runs only once, and
        // a repeated start command finds null and stops.
        BackupOperation.Work work; synchronized(BackupService.class) { work=pending; token=pendingToken; pending=null; pendingToken=0; }
        if(work==null) { stopForeground(STOP_FOREGROUND_REMOVE); stopSelf(); return START_NOT_STICKY; }
        long currentToken=token; final int currentStart=startId;
        // The token is captured per job, so progress from a job whose token is no longer current
        // is dropped by active().
        task=BackupJob.EXEC.submit(() -> { BackupProgress.attach((stage, done, total, unit) -> BackupOperation.progress(currentToken, stage, done, total, unit));
            try { BackupOperation.finish(currentToken, true, work.run(getApplicationContext())); }
            catch(Exception e) { BackupOperation.finish(currentToken, false, BackupOperation.failure(e)); }
            finally { BackupProgress.detach(); BackupOperation.MAIN.post(() -> { BackupOperation.release(currentToken); finished=true; stopForeground(STOP_FOREGROUND_REMOVE); stopSelf(currentStart); }); } });
        return START_NOT_STICKY;
    }
    @Override public void onTimeout(int startId, int fgsType) {
        BackupOperation.finish(token, false, "Android остановил длительную операцию. Запустите её снова.");
        if(task!=null) task.cancel(true); BackupOperation.release(token); finished=true; stopForeground(STOP_FOREGROUND_REMOVE); stopSelf();
    }
    /**
     * Reached only if the service is destroyed before the worker's cleanup ran. It records the job
     * as interrupted and frees the slot.
     */
    @Override public void onDestroy() { if(!finished && token!=0) { BackupOperation.finish(token, false, "Операция прервана. Запустите её снова."); if(task!=null) task.cancel(true); BackupOperation.release(token); } super.onDestroy(); }
}
