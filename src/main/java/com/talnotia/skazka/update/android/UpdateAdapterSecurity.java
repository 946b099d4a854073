/*
 * The URI rule every update location must meet before an adapter's own policy is asked: plain
 * HTTPS to a named host on the default port, without user info or fragment, and with a path free
 * of percent-escapes and dot segments. Only an external handoff page may carry a query string.
 */
package com.talnotia.skazka.update.android;

import java.net.URI;

public final class UpdateAdapterSecurity {
    private UpdateAdapterSecurity() {}

    public static boolean allowedUri(URI uri, UpdateAdapter.Purpose purpose) {
        if (uri == null || purpose == null || !"https".equals(uri.getScheme()) || uri.getHost() == null
                || uri.getRawUserInfo() != null || uri.getRawFragment() != null
                || uri.getPort() != -1 && uri.getPort() != 443) return false;
        String path = uri.getRawPath();
        if (path == null || !path.equals(uri.getPath()) || !uri.normalize().getRawPath().equals(path))
            return false;
        return uri.getRawQuery() == null || purpose == UpdateAdapter.Purpose.EXTERNAL_HANDOFF;
    }
}
