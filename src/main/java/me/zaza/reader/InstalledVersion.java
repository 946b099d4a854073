/*
 * Reads the installed app's version from PackageManager. code gives the long version code, name
 * the version name, or the fixed "версия недоступна" text when the name cannot be read, which
 * SupportLinks and CommunityLinks recognise and leave out. sourceUserAgent is the WebView's default
 * user agent, the same string MainActivity stores under "userAgent" once its WebView exists, so
 * source requests made before that look the same as after. nameForUserAgent has no context and
 * gives the last name read, reduced to token characters.
 */
package me.zaza.reader;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.webkit.WebSettings;

final class InstalledVersion {
    static final String UNAVAILABLE = "версия недоступна";
    /**
     * Set by every successful name read; nameForUserAgent reports "unknown" until then.
     */
    private static volatile String lastName = "";

    private InstalledVersion() {}

    static long code(Context context) throws PackageManager.NameNotFoundException {
        return info(context).getLongVersionCode();
    }

    static String name(Context context) {
        try {
            String name = info(context).versionName;
            if (name == null || name.trim().isEmpty()) return UNAVAILABLE;
            lastName = name;
            return name;
        } catch (PackageManager.NameNotFoundException e) {
            return UNAVAILABLE;
        }
    }

    static String nameForUserAgent() {
        // Anything outside the User-Agent token characters is dropped, so "1.2 beta" gives
        // "1.2beta".
        String safe = lastName.replaceAll("[^0-9A-Za-z._-]", "");
        return safe.isEmpty() ? "unknown" : safe;
    }

    static String sourceUserAgent(Context context) {
        return WebSettings.getDefaultUserAgent(context);
    }

    private static PackageInfo info(Context context) throws PackageManager.NameNotFoundException {
        return context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
    }
}
