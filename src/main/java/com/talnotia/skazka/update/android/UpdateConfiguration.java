/*
 * Holds an app's update settings: a registry URL, an asset root URL, and display flags and colour
 * values. Both URLs are validated when the record is built, and allows tests whether a given URL
 * lies under the asset root.
 */
package com.talnotia.skazka.update.android;

import java.net.URI;

public record UpdateConfiguration(String appId, String registryUrl, String assetRoot,
        boolean english, boolean light, int background, int surface, int text,
        int muted, int accent) {
    public interface Source { UpdateConfiguration updateConfiguration(); }
    public UpdateConfiguration {
        if (appId == null || !appId.matches("[a-z0-9-]{1,80}"))
            throw new IllegalArgumentException("Invalid app identity");
        URI registry = URI.create(registryUrl);
        URI assets = URI.create(assetRoot);
        for (URI uri : new URI[] { registry, assets }) {
            // Each URL must be plain HTTPS with a host and no credentials, query, fragment or port
            // other than 443. A raw path equal to the decoded path rules out percent-escapes, and
            // the normalize check rules out . and .. segments.
            if (!"https".equals(uri.getScheme()) || uri.getHost() == null || uri.getUserInfo() != null
                    || uri.getQuery() != null || uri.getFragment() != null
                    || (uri.getPort() != -1 && uri.getPort() != 443)
                    || !uri.getRawPath().equals(uri.getPath()) || !uri.normalize().equals(uri))
                throw new IllegalArgumentException("An explicit HTTPS origin is required");
        }
        if (!assetRoot.endsWith("/")) throw new IllegalArgumentException("Asset root must end with a slash");
    }

    public boolean allows(String url) {
        try {
            URI parsed = URI.create(url); URI root = URI.create(assetRoot);
            return "https".equals(parsed.getScheme()) && root.getHost().equals(parsed.getHost())
                    && parsed.getPort() == root.getPort() && parsed.getUserInfo() == null
                    && parsed.getQuery() == null && parsed.getFragment() == null
                    && parsed.getRawPath().equals(parsed.getPath())
                    && parsed.normalize().equals(parsed) && url.startsWith(assetRoot);
        } catch (RuntimeException ignored) { return false; }
    }
}
