/*
 * The signed remote configuration, as parsed from a payload that RuntimePackTrust has already
 * verified. parse requires format "grouple-runtime-pack", schema 1, a revision of at least 1 and an
 * app version window that holds the running version code. It normalizes primaryApi and every
 * fallbackApis entry to an HTTPS origin and keeps features, refresh intervals, community links and
 * source manifests as given. Readers get copies, so nothing outside can change a parsed pack.
 */
package me.zaza.reader;

import com.talnotia.skazka.runtime.HttpsEndpointPolicy;
import com.talnotia.skazka.source.runtime.SourceProgramJson;

import java.io.IOException;
import java.nio.charset.StandardCharsets;

import org.json.JSONArray;
import org.json.JSONObject;

final class RuntimePack {
    static final String FORMAT = "grouple-runtime-pack";
    private static final long DEFAULT_BACKGROUND_MS = 6L * 60L * 60L * 1000L;
    private static final long DEFAULT_FOREGROUND_MS = 60L * 60L * 1000L;

    final int revision;
    private final String primaryApi;
    private final JSONArray fallbackApis;
    private final JSONObject features;
    private final JSONObject communityLinks;
    private final JSONObject sources;
    private final long backgroundRefreshMs;
    private final long foregroundRefreshMs;

    private RuntimePack(int revision, String primaryApi, JSONArray fallbackApis, JSONObject features,
                        JSONObject communityLinks, JSONObject sources, long backgroundRefreshMs,
                        long foregroundRefreshMs) {
        this.revision = revision;
        this.primaryApi = primaryApi;
        this.fallbackApis = fallbackApis;
        this.features = features;
        this.communityLinks = communityLinks;
        this.sources = sources;
        this.backgroundRefreshMs = backgroundRefreshMs;
        this.foregroundRefreshMs = foregroundRefreshMs;
    }

    /**
     * Every failure, including a missing key or a value of the wrong type, becomes an IOException.
     * A maxAppVersionCode of 0 means no upper bound: min 40 with max 0 accepts version 42, while
     * min 40 with max 41 does not.
     */
    static RuntimePack parse(byte[] payload, long currentVersionCode) throws IOException {
        try {
            JSONObject json = (JSONObject) SourceProgramJson.parse(new String(payload, StandardCharsets.UTF_8));
            if (!FORMAT.equals(json.getString("format")) || json.getInt("schema") != 1)
                throw new IOException("Неподдерживаемый формат Runtime Pack");
            int revision = json.getInt("revision");
            if (revision < 1) throw new IOException("Некорректная ревизия Runtime Pack");
            long min = json.optLong("minAppVersionCode", 1);
            long max = json.optLong("maxAppVersionCode", 0);
            if (min < 1 || max < 0 || max > 0 && max < min || currentVersionCode < min
                    || max > 0 && currentVersionCode > max)
                throw new IOException("Runtime Pack несовместим с версией приложения");
            String primary = json.optString("primaryApi", "");
            if (!primary.isEmpty()) primary = HttpsEndpointPolicy.normalize(primary, false);
            JSONArray fallbacks = new JSONArray();
            JSONArray listed = json.optJSONArray("fallbackApis");
            if (listed != null) {
                for (int i = 0; i < listed.length(); i++)
                    fallbacks.put(HttpsEndpointPolicy.normalize(listed.getString(i), false));
            }
            JSONObject features = json.optJSONObject("features");
            // A feature that is present must be a boolean; getBoolean also accepts "true" and
            // "false" strings, as org.json does everywhere else.
            if (features != null) {
                for (java.util.Iterator<String> keys = features.keys(); keys.hasNext(); )
                    features.getBoolean(keys.next());
            }
            long background = json.optLong("backgroundRefreshMs", DEFAULT_BACKGROUND_MS);
            long foreground = json.optLong("foregroundRefreshMs", DEFAULT_FOREGROUND_MS);
            if (background < 1 || foreground < 1)
                throw new IOException("Некорректный интервал обновления Runtime Pack");
            JSONObject links = json.optJSONObject("communityLinks");
            JSONObject sources = json.optJSONObject("sources");
            return new RuntimePack(revision, primary, fallbacks,
                    features == null ? new JSONObject() : features,
                    links == null ? new JSONObject() : links,
                    sources == null ? new JSONObject() : sources, background, foreground);
        } catch (IOException e) {
            throw e;
        } catch (Exception cause) {
            throw new IOException("Повреждённый Runtime Pack", cause);
        }
    }

    boolean feature(String name, boolean fallback) {
        return features.has(name) ? features.optBoolean(name, fallback) : fallback;
    }

    /** An HTTPS origin without a trailing slash, or "" when the pack names none. */
    String primaryApi() {
        return primaryApi;
    }

    JSONArray fallbackApis() {
        return copy(fallbackApis);
    }

    long backgroundRefreshMs() {
        return backgroundRefreshMs;
    }

    long foregroundRefreshMs() {
        return foregroundRefreshMs;
    }

    /** The link under key, or "" when it is absent or not a string. */
    String communityLink(String key) {
        Object value = communityLinks.opt(key);
        return value instanceof String ? (String) value : "";
    }

    /** A copy of the manifest for the source id, or null when the pack carries none. */
    JSONObject source(String id) {
        JSONObject manifest = sources.optJSONObject(id);
        if (manifest == null) return null;
        try {
            return new JSONObject(manifest.toString());
        } catch (Exception impossible) {
            return null;
        }
    }

    private static JSONArray copy(JSONArray array) {
        try {
            return new JSONArray(array.toString());
        } catch (Exception impossible) {
            return new JSONArray();
        }
    }
}
