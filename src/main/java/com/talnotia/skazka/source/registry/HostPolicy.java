/*
 * Host rules for source URLs. httpsHost gives the lowercase host of an https URL without user info
 * on the default port, or "" for anything else. safePublicHost refuses IP literals, local or
 * internal names and anything outside lowercase host characters. Both follow
 * SourceRegistry.host and SourceRegistry.safeHost.
 */
package com.talnotia.skazka.source.registry;

import java.net.URI;
import java.util.Locale;

public final class HostPolicy {
    private HostPolicy() {}

    public static String httpsHost(String url) {
        try {
            URI uri = URI.create(url);
            return "https".equalsIgnoreCase(uri.getScheme()) && uri.getRawUserInfo() == null
                    && (uri.getPort() == -1 || uri.getPort() == 443) && uri.getHost() != null
                    ? uri.getHost().toLowerCase(Locale.ROOT) : "";
        } catch (Exception ignored) {
            return "";
        }
    }

    public static boolean safePublicHost(String host) {
        if (host == null || host.isEmpty() || host.length() > 253 || host.contains("..")
                || !host.contains(".")) return false;
        if (host.matches("\\d{1,3}(?:\\.\\d{1,3}){3}") || host.contains(":")
                || host.equals("localhost") || host.equals("metadata.google.internal")) return false;
        for (String ending : new String[]{".local", ".localhost", ".internal", ".home", ".lan"})
            if (host.endsWith(ending)) return false;
        return host.matches("[a-z0-9.-]+");
    }
}
