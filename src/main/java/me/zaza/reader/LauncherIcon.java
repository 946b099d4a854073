/*
 * Chooses which of two launcher activity aliases is visible and keeps the choice in app
 * preferences. The hub alias is the default: in the default state only hub counts as enabled, so
 * classic is the current icon only when explicitly enabled. `select` changes both components, then
 * persists the choice and rolls back if saving fails. `restore` reapplies the saved choice when
 * the component states disagree with it.
 */
package me.zaza.reader;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;

import java.util.Arrays;

final class LauncherIcon {
    static final String KEY = "launcherIcon";
    static final String HUB = "hub", CLASSIC = "classic";
    static final String HUB_ALIAS = "me.zaza.reader.HubLauncher";
    static final String CLASSIC_ALIAS = "me.zaza.reader.ClassicLauncher";

    private LauncherIcon() {}

    static boolean valid(String value) { return HUB.equals(value) || CLASSIC.equals(value); }
    static ComponentName component(Context context, String value) {
        return new ComponentName(context.getPackageName(),
                CLASSIC.equals(value) ? CLASSIC_ALIAS : HUB_ALIAS);
    }
    static boolean enabled(Context context, String value) {
        int state = context.getPackageManager()
                .getComponentEnabledSetting(component(context, value));
        // `&&` binds tighter than `||`. The default state therefore counts as enabled only for the
        // hub value.
        return state == PackageManager.COMPONENT_ENABLED_STATE_ENABLED
                || state == PackageManager.COMPONENT_ENABLED_STATE_DEFAULT && HUB.equals(value);
    }
    static String current(Context context) {
        return enabled(context, CLASSIC) ? CLASSIC : HUB;
    }
    private static void switchComponents(Context context, String value) {
        // Both aliases change in one call, leaving exactly one enabled. `DONT_KILL_APP` keeps the
        // process alive.
        context.getPackageManager().setComponentEnabledSettings(Arrays.asList(
                new PackageManager.ComponentEnabledSetting(component(context, HUB),
                        HUB.equals(value) ? PackageManager.COMPONENT_ENABLED_STATE_ENABLED
                                : PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
                        PackageManager.DONT_KILL_APP),
                new PackageManager.ComponentEnabledSetting(component(context, CLASSIC),
                        CLASSIC.equals(value) ? PackageManager.COMPONENT_ENABLED_STATE_ENABLED
                                : PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
                        PackageManager.DONT_KILL_APP)));
    }
    /**
     * `select` and `restore` are serialized on the class, so a switch and a repair cannot
     * interleave.
     */
    static synchronized void select(Context context, String value) {
        if (!valid(value)) throw new IllegalArgumentException("Unknown launcher icon");
        String previous = current(context);
        switchComponents(context, value);
        // `commit` is synchronous, so a failed save is detected. The components are switched back
        // and the previous value is re-saved before throwing.
        if (!AppSettings.prefs(context).edit().putString(KEY, value).commit()) {
            switchComponents(context, previous);
            AppSettings.prefs(context).edit().putString(KEY, previous).apply();
            throw new IllegalStateException("Launcher preference could not be saved");
        }
    }
    static synchronized void restore(Context context) {
        String expected = AppSettings.prefs(context).getString(KEY, HUB);
        // Switches only when the saved choice is valid and either it is not enabled or both
        // aliases are enabled at once.
        if (valid(expected) && (!enabled(context, expected)
                || enabled(context, HUB) && enabled(context, CLASSIC)))
            switchComponents(context, expected);
    }
}
