/*
 * Tracks a single backup job for the whole process. begin hands out a generation token, the worker
 * reports through progress and finish using that token, and release frees the slot for the next
 * job. Every change swaps in a new immutable Snapshot under the class lock. It also saves state,
 * result and start time to shared preferences and posts a main-thread refresh of the notification
 * and all listeners. init must run before persist or publish because both read the stored
 * application context, so every entry point that receives a Context calls it first.
 */
package me.zaza.reader;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import java.io.InterruptedIOException;
import java.util.Locale;
import java.util.concurrent.CopyOnWriteArrayList;

final class BackupOperation {
    interface Work { String run(Context context) throws Exception; }
    /**
     * Snapshots are never mutated, so publish can grab the reference under the lock and read its
     * fields after the lock is released.
     */
    static final class Snapshot {
        final String state; final String stage; final String result; final long done; final long total; final String unit; final long started;
        Snapshot(String state, String stage, String result, long done, long total, String unit, long started) { this.state=state; this.stage=stage; this.result=result; this.done=done; this.total=total; this.unit=unit; this.started=started; }
        boolean running() { return "running".equals(state); }
        /**
         * A finished snapshot shows only its result, and a running one with an empty unit shows
         * only the stage. For example, stage S with done 512, total 2048 and unit "bytes" gives "S
         * · 512 Б / 2.0 КБ · 25%".
         */
        String detail() { if(!running()) return result; if(unit.isEmpty()) return stage; String progress = "bytes".equals(unit)
                ? bytes(done)+(total>0?" / "+bytes(total):"") : done+" / "+total+" "+unit;
            return stage+" · "+progress+(total>0?" · "+percent()+"%":""); }
        /**
         * The value is clamped to 100 and is 0 when the total is unknown. For example, done 150
         * with total 100 gives 100, not 150.
         */
        int percent() { return total>0 ? (int)Math.min(100, done*100d/total) : 0; }
    }
    static final String CHANNEL = "backup-progress";
    static final int NOTIFICATION = 520;
    static final Handler MAIN = new Handler(Looper.getMainLooper());
    private static final CopyOnWriteArrayList<Runnable> listeners = new CopyOnWriteArrayList<>();
    /**
     * An empty state means there is nothing to show, which makes the banner hide and the
     * notification get cancelled.
     */
    private static Context context; private static Snapshot current = new Snapshot("", "", "", 0, 0, "", 0);
    /**
     * generation grows on every begin, so tokens from earlier jobs fail active(). busy stays true
     * from begin until release, even after finish. lastPublish is in elapsedRealtime milliseconds.
     */
    private static long generation; private static boolean busy; private static long lastPublish;
    static synchronized void init(Context source) {
        // Only the first call stores the context and restores state; later calls return at once.
        if(context != null) return; context = source.getApplicationContext();
        SharedPreferences store = context.getSharedPreferences("backup-operation", Context.MODE_PRIVATE);
        String state = store.getString("state", "");
        // A saved "running" state can only survive a process that died mid-job, so it is turned
        // into an error instead of showing a job that never ends.
        if("running".equals(state)) { current = new Snapshot("error", "", "Операция прервана. Запустите её снова.", 0, 0, "", store.getLong("started", 0)); persist(); }
        else current = new Snapshot(state, "", store.getString("result", ""), 0, 0, "", store.getLong("started", 0));
        NotificationManager manager = context.getSystemService(NotificationManager.class);
        manager.createNotificationChannel(new NotificationChannel(CHANNEL, "Резервные копии", NotificationManager.IMPORTANCE_LOW));
    }
    static synchronized Snapshot snapshot(Context source) { init(source); return current; }
    /**
     * Returns 0 while another job holds the slot. Tokens start at 1, so 0 is never a valid token.
     */
    static long begin(Context source) { synchronized(BackupOperation.class) { init(source); if(busy) return 0; busy=true; generation++; current=new Snapshot("running", "Подготовка резервной копии…", "", 0, 0, "", System.currentTimeMillis()); persist();
        publish(); return generation; } }
    /**
     * Once finish replaces the running snapshot, late progress and finish calls for the same token
     * are ignored.
     */
    static synchronized boolean active(long token) { return busy && token==generation && current.running(); }
    static synchronized void progress(long token, String stage, long done, long total, String unit) {
        if(!active(token)) return; long now=SystemClock.elapsedRealtime(); boolean stageChanged=!stage.equals(current.stage);
        current = new Snapshot("running", stage, "", done, total, unit, current.started);
        // Throttle updates unless the stage changed or the work is complete
        if(stageChanged || now-lastPublish>=300 || total>0&&done>=total) { lastPublish=now; publish(); }
    }
    static synchronized void finish(long token, boolean ok, String message) {
        // Keeps the original start time and saves the outcome so it is still shown after a
        // restart.
        if(!active(token)) return; current = new Snapshot(ok?"success":"error", "", message, 0, 0, "", current.started); persist(); publish();
    }
    /**
     * busy stays set between finish and release, so begin refuses a new job until the old one's
     * cleanup has run.
     */
    static synchronized void release(long token) { if(token==generation) busy=false; }
    static synchronized void dismiss() {
        // Ignored while a job is running or its slot is not yet released.
        if(busy || current.running()) return; current=new Snapshot("", "", "", 0, 0, "", 0); persist(); publish();
    }
    static void observe(Runnable listener) { listeners.add(listener); }
    static void unobserve(Runnable listener) { listeners.remove(listener); }
    /**
     * Interruptions get the same message that init uses for a job killed by a process restart.
     */
    static String failure(Exception e) { return e instanceof InterruptedIOException || e instanceof InterruptedException
            ? "Операция прервана. Запустите её снова." : "Не удалось завершить операцию. "+(e.getMessage()==null?"Повторите попытку.":e.getMessage()); }
    private static void persist() { context.getSharedPreferences("backup-operation", Context.MODE_PRIVATE).edit()
            .putString("state", current.state).putString("result", current.result).putLong("started", current.started).apply(); }
    /**
     * The snapshot is re-read on the main thread, so several queued posts all show the latest
     * state. A SecurityException from notify is swallowed so that listeners still run.
     */
    private static void publish() { MAIN.post(() -> { Snapshot snapshot; synchronized(BackupOperation.class) { snapshot=current; }
        if(snapshot.state.isEmpty()) context.getSystemService(NotificationManager.class).cancel(NOTIFICATION);
        else try { context.getSystemService(NotificationManager.class).notify(NOTIFICATION, notification(context, snapshot)); } catch(SecurityException ignored) {}
        for(Runnable listener:listeners) listener.run(); }); }
    /**
     * Tapping the notification brings MainActivity forward with the openBackups extra. While
     * running, the notification is ongoing and is not auto-cancelled.
     */
    static Notification notification(Context context, Snapshot snapshot) {
        Intent intent=new Intent(context, MainActivity.class).putExtra("openBackups", true).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP|Intent.FLAG_ACTIVITY_CLEAR_TOP);
        android.app.PendingIntent open=android.app.PendingIntent.getActivity(context, NOTIFICATION, intent, android.app.PendingIntent.FLAG_IMMUTABLE|android.app.PendingIntent.FLAG_UPDATE_CURRENT);
        Notification.Builder builder=new Notification.Builder(context, CHANNEL).setSmallIcon(R.drawable.ic_reader)
                .setContentTitle(snapshot.running()?"Резервная копия · выполняется":"success".equals(snapshot.state)?"Резервная копия · готово":"Резервная копия · не завершена")
                .setContentText(snapshot.detail()).setStyle(new Notification.BigTextStyle().bigText(snapshot.detail()))
                .setContentIntent(open).setOnlyAlertOnce(true).setOngoing(snapshot.running()).setAutoCancel(!snapshot.running());
        // The bar is indeterminate when the total is unknown (0).
        if(snapshot.running()) builder.setProgress(100, snapshot.percent(), snapshot.total<=0);
        return builder.build();
    }
    /**
     * Uses binary thresholds. For example, 1536 becomes "1.5 КБ" and 1023 stays "1023 Б".
     */
    private static String bytes(long value) { if(value<1024) return value+" Б"; if(value<1_048_576) return String.format(Locale.ROOT,"%.1f КБ",value/1024.0);
        if(value<1_073_741_824) return String.format(Locale.ROOT,"%.1f МБ",value/1_048_576.0); return String.format(Locale.ROOT,"%.2f ГБ",value/1_073_741_824.0); }
}
