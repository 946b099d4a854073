/*
 * Builds a support-page link that carries diagnostic query parameters (category, app version,
 * screen, operation, error code, SDK level, device model and active source host) and opens it,
 * showing a toast if opening throws. The base comes from the runtime pack's primary API when that
 * is a plain HTTPS URL on a host other than the two excluded ones, and from the fixed fallback
 * otherwise. Every value has its control characters replaced and is cut to a length limit, and
 * empty values are left out.
 */
package me.zaza.reader;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.widget.Toast;

import java.net.URI;

final class SupportLinks {
    static final String FALLBACK = "https://help-desk.example/support/";
    private SupportLinks() {}

    static void open(Activity activity, String category, String screen, String operation, String code) {
        String url = build(activity, category, screen, operation, code);
        try { SkazkaWebSurface.openHttps(activity, url); }
        catch (RuntimeException e) { Toast.makeText(activity, Localization.text(activity, "Не удалось открыть поддержку"), Toast.LENGTH_SHORT).show(); }
    }

    /**
     * Each value passes through safe and then put, so null or empty fields never appear in the
     * query.
     */
    static String build(Context context, String category, String screen, String operation, String code) {
        Uri.Builder builder = Uri.parse(base(context)).buildUpon();
        put(builder, "category", safe(category, 24));
        String app = InstalledVersion.name(context).trim();
        // The version is left out when it is empty or equals the placeholder text meaning the
        // version could not be read.
        if (!app.isEmpty() && !"версия недоступна".equals(app)) put(builder, "version", safe(app, 64));
        put(builder, "screen", safe(screen, 80));
        put(builder, "operation", safe(operation, 80));
        put(builder, "errorCode", safe(code, 300));
        put(builder, "androidVersion", String.valueOf(Build.VERSION.SDK_INT));
        put(builder, "deviceModel", safe((Build.MANUFACTURER + " " + Build.MODEL).trim(), 100));
        // If the active source lookup throws, only the sourceName parameter is left out.
        try { put(builder, "sourceName", safe(SourceRegistry.host(SourceRegistry.activeBase()), 120)); }
        catch (RuntimeException ignored) {}
        return builder.build().toString();
    }

    /**
     * Any RuntimeException, a missing pack, or an API that fails the checks all lead to FALLBACK.
     */
    static String base(Context context) {
        try {
            RuntimePack pack = RuntimePackManager.get(context);
            if (pack != null) {
                String api = pack.primaryApi();
                if (validHttps(api)) {
                    String host = URI.create(api).getHost();
                    if (!"core-one.example".equalsIgnoreCase(host)
                            && !"core-two.example".equalsIgnoreCase(host)) {
                        // Trailing slashes are trimmed before the support path is appended, so the
                        // result never contains a double slash.
                        return trimSlash(api) + "/support/";
                    }
                }
            }
        } catch (RuntimeException ignored) {}
        return FALLBACK;
    }

    /**
     * Accepts only https URLs that have a host and no user info, explicit port or fragment.
     * Malformed or null input makes URI.create throw, which gives false.
     */
    static boolean validHttps(String value) {
        try {
            URI uri = URI.create(value);
            return "https".equalsIgnoreCase(uri.getScheme()) && uri.getHost() != null
                    && uri.getUserInfo() == null && uri.getPort() == -1 && uri.getFragment() == null;
        } catch (Exception e) { return false; }
    }

    static String safe(String value, int maxLength) {
        if (value == null) return "";
        // Control characters 0x00–0x1F and 0x7F become spaces before trimming, so a message like
        // "a\nb" becomes "a b". The result is then cut to maxLength characters.
        String clean = value.replaceAll("[\\x00-\\x1F\\x7F]", " ").trim();
        return clean.length() > maxLength ? clean.substring(0, maxLength) : clean;
    }

    static String trimSlash(String value) {
        // The loop removes every trailing slash, not just one. Null input becomes an empty string.
        String result = value == null ? "" : value.trim();
        while (result.endsWith("/")) result = result.substring(0, result.length() - 1);
        return result;
    }

    static void put(Uri.Builder builder, String name, String value) {
        if (value != null && !value.isEmpty()) builder.appendQueryParameter(name, value);
    }
}
