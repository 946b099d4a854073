/*
 * Downloads the source registry from up to three HTTPS endpoints, tried in a fixed order, and
 * applies the first usable response. refresh uses a runtime feature flag to choose the signed path
 * or the legacy path. Both paths read bodies through getBytes, which caps their size. The signed
 * path hands the bytes to SourceRegistryTrust for verification and to SourceRegistryStore for
 * revision checks and persistence. The legacy path parses plain JSON and passes its sources array
 * straight to SourceRegistry. SkazkaBackendPolicy decides whether the third endpoint is tried and
 * is told how it went.
 */
package me.zaza.reader;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

final class SourceRegistryClient {
    static final String HOSTKEY_BASE = "https://registry-primary.example";
    static final String CF_BASE = "https://registry-mirror.example";

    private SourceRegistryClient() {}

    /**
     * Returns true once any endpoint succeeded and false when all failed. The flag defaults to
     * false, so the legacy path runs unless the runtime pack enables it.
     */
    static boolean refresh(Context context) {
        return RuntimePackManager.feature(context, "remoteSourceRegistry", false)
                ? refreshSigned(context)
                : refreshLegacy(context);
    }

    private static boolean refreshSigned(Context context) {
        ArrayList<String> endpoints = new ArrayList<>();
        endpoints.add(HOSTKEY_BASE + "/v1/source-registry");
        endpoints.add(CF_BASE + "/v1/source-registry");
        // The third endpoint is appended last and only when the policy allows it, so it is reached
        // only after both fixed hosts failed.
        if (SkazkaBackendPolicy.mayUseVercel(context))
            endpoints.add("https://core-backend.example/v1/source-registry");
        for (String url : endpoints) {
            try {
                SourceRegistryTrust.Verified registry =
                        SourceRegistryTrust.verify(getBytes(url, SourceRegistryTrust.MAX_BYTES));
                // A registry that verified but has expired is treated like a failed download, so
                // the loop moves on to the next endpoint instead of storing it.
                if (!registry.fresh(System.currentTimeMillis()))
                    throw new IOException("Source Registry устарел");
                // accept can itself throw IOException, for a lower revision or a same-revision
                // content conflict, which also sends control to the next endpoint.
                SourceRegistryStore.accept(context, registry);
                if (url.startsWith("https://core-backend.example"))
                    SkazkaBackendPolicy.markVercelSuccess(context);
                return true;
            } catch (IOException first) {
                if (url.startsWith("https://core-backend.example"))
                    SkazkaBackendPolicy.markVercelTransportFailure(context);
            }
        }
        return false;
    }

    private static boolean refreshLegacy(Context context) {
        ArrayList<String> endpoints = new ArrayList<>();
        endpoints.add(HOSTKEY_BASE + "/v1/sources");
        endpoints.add(CF_BASE + "/v1/sources");
        if (SkazkaBackendPolicy.mayUseVercel(context)) {
            endpoints.add("https://core-backend.example/v1/sources");
        }
        for (String url : endpoints) {
            try {
                JSONObject json = new JSONObject(new String(getBytes(url, SourceRegistryTrust.MAX_BYTES), StandardCharsets.UTF_8));
                JSONArray s = json.optJSONArray("sources");
                if (json.optBoolean("ok") && s != null) {
                    SourceRegistry.applyLegacy(context, s);
                    if (url.startsWith("https://core-backend.example"))
                        SkazkaBackendPolicy.markVercelSuccess(context);
                    return true;
                }
                // A body that parsed but lacks ok=true or a sources array is turned into an
                // exception, so it takes the same path as a network error.
                throw new IOException("invalid_registry");
            } catch (Exception e) {
                if (url.startsWith("https://core-backend.example"))
                    SkazkaBackendPolicy.markVercelTransportFailure(context);
            }
        }
        return false;
    }

    private static byte[] getBytes(String url, int limit) throws IOException {
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        try {
            // Redirects are not followed, so any 3xx reply fails the status check below rather
            // than fetching from another host.
            c.setInstanceFollowRedirects(false);
            c.setConnectTimeout(8000);
            c.setReadTimeout(12000);
            c.setRequestProperty("User-Agent", "SkazkaHub-Registry/2.0");
            c.setRequestProperty("Accept", "application/json");
            if (c.getResponseCode() != 200) {
                throw new IOException("HTTP " + c.getResponseCode());
            }
            // An unknown Content-Length reads as -1 and passes this check; the read loop still
            // enforces the cap.
            if (c.getContentLengthLong() > limit) {
                throw new IOException("registry_too_large");
            }
            try (InputStream input = c.getInputStream();
                    ByteArrayOutputStream buffer = new ByteArrayOutputStream()) {
                byte[] block = new byte[4096];
                int n;
                while ((n = input.read(block)) != -1) {
                    // With the 1 MiB limit, a buffer of 1,046,000 bytes plus a 4096-byte block
                    // gives 1,050,096, which is over 1,048,576, so the read aborts before writing.
                    if (buffer.size() + n > limit) {
                        throw new IOException("registry_too_large");
                    }
                    buffer.write(block, 0, n);
                }
                return buffer.toByteArray();
            }
        } finally {
            c.disconnect();
        }
    }
}
