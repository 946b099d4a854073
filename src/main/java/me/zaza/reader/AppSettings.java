/*
 * Reads and writes reader preferences kept in the private "reader-settings" store, clamping
 * numeric values into fixed ranges. Some setters also act on their change: they reschedule
 * download or sync jobs, or restart the download service.
 */
package me.zaza.reader;

import android.app.Activity;
import android.app.job.JobScheduler;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.WindowManager;

import org.json.JSONObject;

final class AppSettings {
    static SharedPreferences prefs(Context c) {
        return c.getSharedPreferences("reader-settings", Context.MODE_PRIVATE);
    }

    /**
     * The preference is written first, and apply updates the in-memory prefs at once, so enforce
     * and schedule read the new value through prefs.
     */
    static void downloadWifiOnly(Context c, boolean enabled) {
        prefs(c).edit().putBoolean("downloadWifiOnly", enabled).apply();
        DownloadNetwork.enforce(c);
        ManualDownloadJob.schedule(c);
        // The service is restarted only when it is not running, the network is allowed, and c is a
        // live Activity. The first queued job in state network, waiting or running starts it once,
        // and the break prevents repeated starts.
        if (!DownloadService.running && DownloadNetwork.allowed(c) &&
                c instanceof Activity && !((Activity) c).isFinishing()) {
            LocalState local = new LocalState(c);
            for (JSONObject job : local.all("queue:")) {
                String s = job.optString("state");
                if (s.equals("network") || s.equals("waiting") || s.equals("running")) {
                    c.startForegroundService(new Intent(c, DownloadService.class)
                            .setAction("network"));
                    break;
                }
            }
        }
    }

    static boolean background(Context c) {
        return prefs(c).getBoolean("backgroundSync", true);
    }

    static boolean mediaPipeline(Context c) {
        return prefs(c).getBoolean("mediaPipelineEnabled", true) &&
                RuntimePackManager.feature(c, "mediaPipeline", true);
    }

    static void mediaPipeline(Context c, boolean enabled) {
        prefs(c).edit().putBoolean("mediaPipelineEnabled", enabled).apply();
    }

    /**
     * The column count comes from width in dp minus 36, divided by 80, with a floor of 2. For
     * example, 1080 px at density 2.625 gives 411 dp, then 375, then 4. With no stored value (0),
     * the result is min(4, 3 because 411 ≥ 360) = 3. A stored 6 is clamped to 4.
     */
    static int coverColumns(Context c) {
        int value = prefs(c).getInt("coverColumns", 0);
        int grid = (int) (c.getResources().getDisplayMetrics().widthPixels /
                c.getResources().getDisplayMetrics().density - 36f);
        grid = Math.max(2, grid / 80);
        return value == 0
                ? Math.min(grid, c.getResources().getDisplayMetrics().widthPixels /
                        c.getResources().getDisplayMetrics().density >= 360f ? 3 : 2)
                : Math.max(2, Math.min(grid, value));
    }

    static int threads(Context c) {
        // The stored thread count is clamped to 1..7, and the default is 1.
        return Math.max(1, Math.min(7, prefs(c).getInt("downloadThreads", 1)));
    }

    static int mediaThreads(Context c) {
        int threads = threads(c);
        // While the media pipeline is on, media work is limited to at most 2 threads.
        return mediaPipeline(c) ? Math.min(2, threads) : threads;
    }

    static int requestDelay(Context c) {
        return Math.max(0, Math.min(5000, prefs(c).getInt("downloadRequestDelayMs", 0)));
    }

    /**
     * Keep-screen-on and the brightness override take effect only while a reader surface and an
     * active chapter both exist; otherwise both are cleared.
     */
    static void applyReader(MainActivity w) {
        SharedPreferences p = prefs(w);
        boolean active = w.readerSurface != null && w.activeChapter != null;
        if (w.readerSurface != null)
            w.readerSurface.view()
                    .setKeepScreenOn(active && p.getBoolean("keepScreen", false));
        WindowManager.LayoutParams window = w.getWindow().getAttributes();
        int brightness = p.getInt("readerBrightness", -1);
        // A stored 40 becomes 0.4. A stored 2 is raised to 0.05. A negative value, or no active
        // reading, gives -1, which lets the window follow system brightness.
        window.screenBrightness = !active || brightness < 0 ? -1f :
                Math.max(.05f, Math.min(1f, brightness / 100f));
        w.getWindow().setAttributes(window);
    }

    /**
     * Turning sync on schedules the job and kicks the engine at once. Turning it off cancels
     * engine scheduling and both scheduler jobs named below.
     */
    static void background(Context c, boolean enabled) {
        prefs(c).edit().putBoolean("backgroundSync", enabled).apply();
        if (!enabled) SyncEngine.cancelScheduled();
        if (enabled) {
            SyncJob.schedule(c, true);
            SyncEngine.kick(c);
        } else {
            JobScheduler s = c.getSystemService(JobScheduler.class);
            s.cancel(500);
            s.cancel(501);
        }
    }

}
