/*
 * Normalizes an HTTPS endpoint before anything connects to it. normalize accepts only https with a
 * host, no user info, query or fragment, the default port, and a path without percent-escapes or
 * dot segments. It returns "https://" plus the lowercase host plus the path without a trailing
 * slash. Without allowPath the endpoint must be a bare origin. Every refusal is an
 * IllegalArgumentException.
 */
package com.talnotia.skazka.runtime;

import java.net.URI;
import java.util.Locale;

public final class HttpsEndpointPolicy {
    private HttpsEndpointPolicy() {}

    /**
     * For example "HTTPS://Hub.Example:443/api/runtime-pack/" gives
     * "https://hub.example/api/runtime-pack" with allowPath, and is refused without it.
     */
    public static String normalize(String endpoint, boolean allowPath) {
        if (endpoint == null || endpoint.isEmpty() || endpoint.length() > 2048)
            throw new IllegalArgumentException("Invalid HTTPS endpoint");
        URI uri = URI.create(endpoint.trim());
        if (!"https".equalsIgnoreCase(uri.getScheme()) || uri.getHost() == null
                || uri.getRawUserInfo() != null || uri.getRawQuery() != null
                || uri.getRawFragment() != null || uri.getPort() != -1 && uri.getPort() != 443)
            throw new IllegalArgumentException("Invalid HTTPS endpoint");
        String path = uri.getRawPath() == null ? "" : uri.getRawPath();
        // A path equal to its decoded and normalized forms has no escapes and no . or ..
        // segments.
        if (!path.equals(uri.getPath()) || !URI.create("https://h" + path).normalize().getRawPath().equals(path)
                || path.contains("//"))
            throw new IllegalArgumentException("Invalid HTTPS endpoint path");
        while (path.endsWith("/")) path = path.substring(0, path.length() - 1);
        if (!allowPath && !path.isEmpty())
            throw new IllegalArgumentException("HTTPS origin expected");
        return "https://" + uri.getHost().toLowerCase(Locale.ROOT) + path;
    }
}
