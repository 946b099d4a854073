/*
 * Reports this app install to a node registry over HTTPS, once per registerAsync call, on one
 * shared background thread. register maps the running package to an app id and edition and builds
 * a JSON body of app, version, API level and device class. It then POSTs that body with an
 * Authorization header built from the NodeIdentity's nodeId and secret. Any failure, including a
 * non-2xx status, ends as an exception that registerAsync drops.
 */
package com.talnotia.skazka.nodeidentity;

import android.app.UiModeManager;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.res.Configuration;
import android.os.Build;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

final class NodeRegistryClient {
    private static final String ENDPOINT = "https://node-registry.example/api/node/register";
    /**
     * One thread serves the whole process, so registrations run one after another in submission
     * order.
     */
    private static final ExecutorService IO = Executors.newSingleThreadExecutor();

    private NodeRegistryClient() {
    }

    static void registerAsync(Context context, NodeIdentity identity) {
        // The queued task holds the application context, never the caller's own context.
        Context app = context.getApplicationContext();
        IO.execute(() -> {
            try {
                register(app, identity);
            } catch (Exception ignored) {
                // Registration is best-effort; failures are ignored.
            }
        });
    }

    private static void register(Context context, NodeIdentity identity) throws Exception {
        AppDescriptor app = describeApp(context);
        // Packages that describeApp does not list send nothing and return normally.
        if (app == null) return;

        PackageInfo package_ = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
        long versionCode = package_.getLongVersionCode();
        // A missing versionName is sent as "-", so the appVersion key is always present in the
        // body.
        String version = package_.versionName == null ? "-" : package_.versionName;
        JSONObject body = new JSONObject()
                .put("schema", 1)
                .put("appId", app.appId)
                .put("edition", app.edition)
                .put("packageName", context.getPackageName())
                .put("appVersion", version)
                .put("versionCode", versionCode)
                .put("androidApi", Build.VERSION.SDK_INT)
                .put("platform", "android")
                .put("nodeClass", nodeClass(context))
                .put("identityCoreVersion", 2);

        HttpURLConnection connection = (HttpURLConnection) new URL(ENDPOINT).openConnection();
        connection.setConnectTimeout(8_000);
        connection.setReadTimeout(12_000);
        connection.setUseCaches(false);
        connection.setRequestMethod("POST");
        connection.setDoOutput(true);
        connection.setRequestProperty("Accept", "application/json");
        connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
        connection.setRequestProperty("Authorization", "SkazkaNode " + identity.nodeId + "." + identity.secret);
        connection.setRequestProperty("X-Skazka-Client", app.appId);

        byte[] bytes = body.toString().getBytes(StandardCharsets.UTF_8);
        // Fixed-length streaming sends the exact body size as Content-Length instead of buffering
        // or chunking the body.
        connection.setFixedLengthStreamingMode(bytes.length);
        try {
            try (OutputStream output = connection.getOutputStream()) {
                output.write(bytes);
            }
            int status = connection.getResponseCode();
            // The response is drained on both the success and error paths, capped at 16 KiB,
            // before the status decides the outcome. The error stream can be null, and readLimited
            // treats that as empty.
            try (InputStream input = status >= 200 && status < 300
                    ? connection.getInputStream()
                    : connection.getErrorStream()) {
                readLimited(input, 16 * 1024);
            }
            if (status < 200 || status >= 300) throw new IOException("Node Registry HTTP " + status);
        } finally {
            // Runs on every path, so the connection is released even when writing or reading
            // throws.
            connection.disconnect();
        }
    }

    private static String nodeClass(Context context) {
        UiModeManager ui = context.getSystemService(UiModeManager.class);
        // Television UI mode takes precedence over screen size.
        if (ui != null && ui.getCurrentModeType() == Configuration.UI_MODE_TYPE_TELEVISION) return "tv";
        // A smallestScreenWidthDp of 600 or more counts as a tablet: 600 gives "tablet" and 411
        // gives "phone".
        boolean tablet = context.getResources().getConfiguration().smallestScreenWidthDp >= 600;
        return tablet ? "tablet" : "phone";
    }

    private static AppDescriptor describeApp(Context context) {
        switch (context.getPackageName()) {
            case NodeIdentityTrust.SKAZKA_HUB:
                return new AppDescriptor("skazka-hub", "standard");
            case NodeIdentityTrust.SCREEN_AWAKE:
                return new AppDescriptor("screen-awake", "full");
            case NodeIdentityTrust.SCREEN_AWAKE_LITE:
                return new AppDescriptor("screen-awake", "lite");
            case NodeIdentityTrust.STEAM_CARD_FARMER:
                return new AppDescriptor("steam-card-farmer", "standard");
            default:
                return null;
        }
    }

    private static byte[] readLimited(InputStream input, int limit) throws Exception {
        // Returns at most limit bytes; the caller discards the result and reads only to consume
        // the response.
        if (input == null) return new byte[0];
        try (InputStream in = input; ByteArrayOutputStream output = new ByteArrayOutputStream()) {
            byte[] buffer = new byte[2048];
            int read;
            // The size check runs after each read, so the loop stops at end of stream or on the
            // first read after the cap is reached. A 20 KiB body yields 16384 bytes and leaves the
            // rest unread.
            while ((read = in.read(buffer)) >= 0 && output.size() < limit) {
                output.write(buffer, 0, Math.min(read, limit - output.size()));
            }
            return output.toByteArray();
        }
    }

    private static final class AppDescriptor {
        final String appId;
        final String edition;

        AppDescriptor(String appId, String edition) {
            this.appId = appId;
            this.edition = edition;
        }
    }
}
