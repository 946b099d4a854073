/*
 * Keeps a signed source-package registry up to date. refresh downloads the registry from the fixed
 * URL and checks it through verified. It rejects rollbacks and copies that are stale or dated in
 * the future, then fetches pack envelopes for the entries this app version can use. The updated
 * copy goes to SourcePackageManager.applyOta and the raw bytes to an AtomicRuntimeStore. The
 * "source-ota-registry" preferences hold the accepted revision, the payload hash and the fetch
 * outcome, which due and status read back. All network access goes through fetch, which calls
 * validate so that only the two allowed hosts under the source path are reached.
 */
package me.zaza.reader;

import android.content.Context;
import android.content.SharedPreferences;

import com.talnotia.skazka.runtime.AtomicRuntimeStore;
import com.talnotia.skazka.source.runtime.SourceProgramJson;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.time.OffsetDateTime;

import org.json.JSONArray;
import org.json.JSONObject;

final class SourcePackageOta {
    static final String FORMAT = "skazka-source-registry-envelope";
    static final String URL = "https://packages.example/open-source/source-packages/skazka-hub/registry.json";
    private static final String CANONICAL_HOST = "packages.example";
    private static final String LEGACY_HOST = "legacy-packages.example";
    private static final String SOURCE_PATH = "/open-source/source-packages/skazka-hub/";
    /**
     * Held for the whole of refresh, so two refreshes in one process never interleave their
     * preference writes and store installs.
     */
    private static final Object LOCK = new Object();
    private SourcePackageOta() {}

    /**
     * Takes the payload returned by RuntimePackTrust.verifyPayload for FORMAT, decodes it as UTF-8
     * and parses it. It requires schema 1, a revision from 1 to 9007199254740991 and at most 64
     * entries. A missing key makes the org.json getters throw.
     */
    static JSONObject verified(byte[] bytes) throws Exception {
        Object parsed = SourceProgramJson.parse(new String(RuntimePackTrust.verifyPayload(bytes, FORMAT), StandardCharsets.UTF_8));
        if (!(parsed instanceof JSONObject object)
                || object.getInt("schema") != 1
                || object.getLong("revision") < 1L || object.getLong("revision") > 9007199254740991L
                || object.getJSONArray("entries").length() > 64) throw new IOException("invalid_source_registry");
        return object;
    }

    private static AtomicRuntimeStore store(Context context) throws Exception {
        // Uses the same 384 KiB figure that caps the registry download.
        return new AtomicRuntimeStore(new File(context.getNoBackupFilesDir(), "source-ota-index").toPath(), 384 * 1024);
    }

    static boolean refresh(Context context) {
        synchronized (LOCK) {
        SharedPreferences prefs = context.getSharedPreferences("source-ota-registry", Context.MODE_PRIVATE);
        try {
            byte[] bytes = fetch(URL, 384 * 1024);
            JSONObject index = verified(bytes);
            long revision = index.getLong("revision");
            // The accepted revision is the larger of the two stored revision keys. It is 0 when
            // neither is set, so the first registry with revision 1 or higher passes.
            long accepted = Math.max(prefs.getLong("revision", 0),
                    prefs.getLong("indexRevision", 0));
            long now = System.currentTimeMillis();
            String hash = SourcePackageDefinition.hex(MessageDigest.getInstance("SHA-256")
                    .digest(RuntimePackTrust.verifyPayload(bytes, FORMAT)));
            // Reject older revisions and a different payload under the same revision.
            if (revision < accepted) {
                throw new IOException("source_registry_rollback");
            }
            // When no hash is stored, the default is the new hash itself, so an equal revision
            // passes.
            if (revision == accepted && !prefs.getString("indexHash", hash).equals(hash)) {
                throw new IOException("source_registry_rollback");
            }
            long generatedAt = java.time.OffsetDateTime.parse(index.getString("generatedAt"))
                    .toInstant().toEpochMilli();
            long expires = java.time.OffsetDateTime.parse(index.getString("expiresAt"))
                    .toInstant().toEpochMilli();
            // Allows five minutes of clock skew for generatedAt. With now at 1,000,000 ms, a
            // generatedAt of 1,250,000 passes and 1,400,000 fails. An expiry already past, or one
            // not later than generatedAt, also fails.
            if (generatedAt > now + 5 * 60_000L || expires < now || expires <= generatedAt) {
                throw new IOException("source_registry_expired");
            }
            // Reparsing the text gives an independent copy, so adding envelopes or removing
            // entries leaves index unchanged.
            JSONObject ota = new JSONObject(index.toString());
            JSONArray entries = ota.getJSONArray("entries");
            // The loop walks backwards because entries.remove shifts every later element down, and
            // a forward loop would skip one.
            for (int entryIndex = entries.length() - 1; entryIndex >= 0; --entryIndex) {
                JSONObject entry = entries.getJSONObject(entryIndex);
                long min = entry.optLong("minAppVersionCode", 1);
                // A max of 0 means no upper bound. For version 42, min 40 with max 0 matches,
                // while min 40 with max 41 does not.
                long max = entry.optLong("maxAppVersionCode", 0);
                long version = InstalledVersion.code(context);
                // Revoked entries skip every check and are kept exactly as received.
                if (!"revoked".equals(entry.getString("status"))) {
                    if (min < 1 || max < 0 || max > 0 && max < min) {
                        throw new IOException("invalid_source_registry_compatibility");
                    }
                    if (version >= min && (max <= 0 || version <= max)) {
                        // An envelope already inside the entry is kept. Otherwise the pack is
                        // fetched with a 192 KiB cap and stored as a JSON object.
                        if (!entry.has("envelope")) {
                            byte[] packBytes = fetch(packageDownloadUrl(
                                            entry.getString("url"), entry.optString("sha256")),
                                    192 * 1024);
                            entry.put("envelope", new JSONObject(
                                    new String(packBytes, StandardCharsets.UTF_8)));
                        }
                    } else if ("disabled".equals(entry.getString("status"))) {
                        entry.remove("envelope");
                    } else {
                        entries.remove(entryIndex);
                    }
                }
            }
            // The new revision and hash are committed before the OTA is applied. Any later refresh
            // must then meet or exceed this revision.
            if (!prefs.edit().putLong("indexRevision", revision)
                    .putString("indexHash", hash).commit()) {
                throw new IOException("source_registry_save");
            }
            SourcePackageManager.applyOta(context, ota);
            store(context).install(bytes, bytes, payload ->
                    verified(payload).getLong("revision"));
            if (!prefs.edit().putString("indexHash", hash)
                    .putLong("lastFetchAt", now)
                    .putLong("lastSuccessAt", now).putString("error", "").commit())
                throw new IOException("source_registry_save");
            return true;
        } catch (Exception ignored) {
            // The fetch time is recorded on failure too, so due waits the full interval before the
            // next attempt.
            prefs.edit().putLong("lastFetchAt", System.currentTimeMillis())
                    .putString("error", "Не удалось обновить источники. Сохранена последняя "
                            + "проверенная версия.").apply();
            return false;
        }
    }
    }

    static boolean due(Context context) {
        long last = context.getSharedPreferences("source-ota-registry", Context.MODE_PRIVATE)
                .getLong("lastFetchAt", 0);
        // A stored value of 0 means no attempt has been made yet. Otherwise at least 15 minutes
        // must have passed.
        return last == 0 || System.currentTimeMillis() - last >= 15 * 60_000L;
    }

    static String status(Context context) {
        SharedPreferences p = context.getSharedPreferences("source-ota-registry", Context.MODE_PRIVATE);
        String error = p.getString("error", "");
        // A stored error is shown as it is. With no error, the suffix appears only once a refresh
        // has succeeded.
        return error.isEmpty() ? p.getLong("lastSuccessAt", 0) == 0
                ? "Источники обновляются отдельно от приложения"
                : "Источники обновляются отдельно от приложения · проверено" : error;
    }

    private static byte[] fetch(String text, int maxBytes) throws Exception {
        validate(text);
        HttpURLConnection con = (HttpURLConnection) new URL(text).openConnection();
        try {
            // Redirects are refused so the response can only come from the URL that validate
            // accepted.
            con.setInstanceFollowRedirects(false);
            con.setConnectTimeout(7_000);
            con.setReadTimeout(10_000);
            con.setRequestMethod("GET");
            con.setRequestProperty("Accept", "application/json");
            con.setRequestProperty("Accept-Encoding", "identity");
            // getContentLengthLong returns -1 when no length is sent, which passes here. The read
            // loop then enforces the cap.
            if (con.getResponseCode() != 200 || con.getContentLengthLong() > maxBytes) {
                throw new IOException("source_registry_http");
            }
            try (InputStream in = con.getInputStream();
                 ByteArrayOutputStream out = new ByteArrayOutputStream()) {
                byte[] b = new byte[8192];
                for (int n; (n = in.read(b)) != -1; ) {
                    if (Thread.currentThread().isInterrupted()
                            || out.size() + n > maxBytes) {
                        throw new IOException("source_registry_size");
                    }
                    out.write(b, 0, n);
                }
                return out.toByteArray();
            }
        } finally { con.disconnect(); }
    }

    // Pack URLs on the legacy host are moved to the canonical host when they match the hash-named path.
    static String packageDownloadUrl(String value, String hash) throws IOException {
        URI uri = validate(value);
        return LEGACY_HOST.equals(uri.getHost()) && hash.matches("[0-9a-f]{64}")
                && (SOURCE_PATH + "packs/" + hash + ".json").equals(uri.getRawPath())
                ? "https://" + CANONICAL_HOST + uri.getRawPath() : value;
    }

    private static URI validate(String text) throws IOException {
        URI uri = URI.create(SourceOtaRules.baseUrl(text));
        String host = uri.getHost();
        // Accepts either host, but only for paths under SOURCE_PATH with no query, no fragment and
        // no "..". The result of SourceOtaRules.baseUrl is what gets checked.
        if ((!CANONICAL_HOST.equals(host) && !LEGACY_HOST.equals(host))
                || !uri.getPath().startsWith(SOURCE_PATH)
                || uri.getRawQuery() != null || uri.getRawFragment() != null
                || uri.getPath().contains("..")) {
            throw new IOException("foreign_source_registry_host");
        }
        return uri;
    }
}
