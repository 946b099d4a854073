/*
 * Opens the Skazka Auth page through SkazkaWebSurface.openHttps.
 */
package me.zaza.reader;

import android.net.Uri;

/** Skazka Auth is opened as its HTTPS page. */
final class SkazkaAuthSurface {
    private SkazkaAuthSurface() {}

    static void openWebAuth(MainActivity activity, Uri uri) {
        SkazkaWebSurface.openHttps(activity, uri);
    }
}
