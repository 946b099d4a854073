/*
 * The process start. It registers the text download workers of the legacy text sites, decides
 * the startup memory mode, starts the reporter (crash handler and
 * app.start), restores the source registry and installs the account access controller, then
 * tells the reporter and the daily participation when the app comes to the foreground (the first
 * started activity) and goes to the background (the last one stopped). Memory trims are recorded
 * for low-memory exit reports.
 */
package me.zaza.reader;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

public final class SkazkaApplication extends Application {
    private int started;

    @Override
    public void onCreate() {
        super.onCreate();
        for (GroupleSources.Site site : GroupleSources.legacySites())
            if (site.kind == ContentKind.TEXT) ContentDownloadExecutors.install(new GroupleTextWorker(site.id));
        StartupMemoryPolicy.begin(this);
        SkazkaReporter.onAppStart(this);
        SourceRegistry.install(this);
        SkazkaAccountAccess.install(this);
        registerActivityLifecycleCallbacks(new ActivityLifecycleCallbacks() {
            @Override public void onActivityStarted(Activity activity) {
                if (started++ > 0) return;
                SkazkaReporter.foreground(activity);
                HubDailyParticipation.foreground(activity);
            }
            @Override public void onActivityStopped(Activity activity) {
                if (--started > 0) return;
                SkazkaReporter.background(activity);
                HubDailyParticipation.background();
            }
            @Override public void onActivityCreated(Activity activity, Bundle state) {}
            @Override public void onActivityResumed(Activity activity) {}
            @Override public void onActivityPaused(Activity activity) {}
            @Override public void onActivitySaveInstanceState(Activity activity, Bundle state) {}
            @Override public void onActivityDestroyed(Activity activity) {}
        });
    }

    @Override
    public void onTrimMemory(int level) {
        super.onTrimMemory(level);
        SkazkaReporter.memoryPressure(this, level);
    }
}
