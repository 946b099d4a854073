/*
 * Opens an https page outside the app's own WebView, in a browser tab over the app: sign-in pages,
 * support and community links, and external links the site view refuses to load in place. The
 * intent follows the Custom Tabs protocol (a session extra, even an empty one, asks a supporting
 * browser for a tab over the caller's task); a browser without that support opens the page as a
 * plain view. Only https pages with a host and no user info are opened. Anything else, and a
 * device with no browser, ends in a RuntimeException that every caller catches and turns into a
 * toast.
 */
package me.zaza.reader;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

final class SkazkaWebSurface {
    /**
     * The Custom Tabs extras, named as the protocol names them.
     */
    static final String EXTRA_SESSION = "android.support.customtabs.extra.SESSION";
    static final String EXTRA_TOOLBAR_COLOR = "android.support.customtabs.extra.TOOLBAR_COLOR";

    private SkazkaWebSurface() {}

    static void openHttps(Activity activity, String url) {
        openHttps(activity, Uri.parse(url));
    }

    static void openHttps(Activity activity, Uri uri) {
        if (uri == null || !"https".equalsIgnoreCase(uri.getScheme()) || uri.getHost() == null
                || uri.getHost().isEmpty() || uri.getUserInfo() != null)
            throw new IllegalArgumentException("Only https pages can be opened");
        Intent intent = new Intent(Intent.ACTION_VIEW, uri).addCategory(Intent.CATEGORY_BROWSABLE);
        // An empty session binder is enough for the browser to open a tab without a bound service.
        Bundle session = new Bundle();
        session.putBinder(EXTRA_SESSION, null);
        intent.putExtras(session);
        // The tab's toolbar takes the app's page colour, so the tab reads as part of the app.
        intent.putExtra(EXTRA_TOOLBAR_COLOR, 0xFF10171C);
        activity.startActivity(intent);
    }
}
