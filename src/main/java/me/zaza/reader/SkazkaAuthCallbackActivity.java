/*
 * Completes a login that was started elsewhere by checking the incoming callback link against the
 * pending login saved in the "grouple-account" preferences. That saved login holds its state,
 * base, code verifier, timestamp and epoch. The code and verifier are then posted to that base's
 * exchange endpoint on CatalogUi.EXEC. A valid session is stored through SkazkaAccountStore, and
 * MainActivity is reopened with the identity, pending epoch and outcome. Every exit first checks
 * that the same identity is still current and the pending epoch is unchanged. If either has moved
 * on, the activity just finishes without reporting.
 */
package me.zaza.reader;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.Gravity;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public final class SkazkaAuthCallbackActivity extends Activity {
    /**
     * 15 minutes, that is 900,000 ms; a pending login older than this, or stamped in the future,
     * is rejected in complete.
     */
    private static final long PENDING_TTL = 15L * 60_000L;
    /**
     * Cap of 65,536 bytes on any exchange response body read by readLimited.
     */
    private static final int MAX_RESPONSE = 64 * 1024;

    /**
     * No saved state is used, so a recreated activity runs complete again with the same intent.
     */
    @Override public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        TextView status = new TextView(this);
        status.setText(Localization.text(this, "Завершение входа в Skazka…"));
        status.setTextSize(18);
        HubTheme.text(status, 0xffedf2f2);
        HubTheme.background(status, 0xff10171c);
        status.setGravity(Gravity.CENTER);
        status.setPadding(32, 32, 32, 32);
        setContentView(status);
        complete(getIntent());
    }

    private void complete(Intent intent) {
        // A null intent leaves uri null, which is then dismissed as a malformed link.
        Uri uri = intent == null ? null : intent.getData();
        SkazkaAccountStore store = new SkazkaAccountStore(this);
        String identity = ReaderStateWrites.identity(this);
        // All pending values come from this single snapshot; missing or wrongly typed entries fall
        // back to "" through string() or to 0 below.
        Map<String, ?> pending = getSharedPreferences("grouple-account",
                MODE_PRIVATE).getAll();
        long pendingEpoch = SkazkaAccountStore.pendingEpoch(pending);
        String pendingState = string(pending, "pendingState");
        String pendingBase = string(pending, "pendingBase");
        String pendingVerifier = string(pending, "pendingVerifier");
        Object pendingAtValue = pending.get("pendingAt");
        // A missing pendingAt becomes 0, so age equals the current time and always exceeds
        // PENDING_TTL.
        long pendingAt = pendingAtValue instanceof Long ? (Long) pendingAtValue : 0L;
        // If the identity is no longer current, the activity closes silently without a toast.
        if (!SkazkaAuthClient.current(this, identity)) {
            finish();
            return;
        }
        // Only scheme skazkahub, host auth and exact path /callback are accepted; a trailing slash
        // on the path is rejected.
        if (uri == null || !"skazkahub".equals(uri.getScheme())
                || !"auth".equals(uri.getHost()) || !"/callback".equals(uri.getPath())) {
            dismissCallback("Некорректная ссылка входа");
            return;
        }
        String state = value(uri.getQueryParameter("state"));
        long age = System.currentTimeMillis() - pendingAt;
        // A state mismatch only dismisses and does not call fail, so a stray link cannot clear the
        // pending login of a genuine attempt. An empty pendingState is refused explicitly, because
        // constantTime would report two empty strings as equal.
        if (pendingState.isEmpty() || !constantTime(pendingState, state)) {
            dismissCallback("Ссылка входа устарела или не принадлежит этому устройству");
            return;
        }
        // From here the state matches, so failures clear the pending login through fail. The
        // exchange is only ever posted to a base that trustedBases currently accepts.
        if (age < 0 || age > PENDING_TTL || !SkazkaAuthClient.trustedBases(this).contains(pendingBase)) {
            fail(store, identity, pendingState, pendingEpoch,
                    "Ссылка входа устарела или не принадлежит этому устройству");
            return;
        }
        // Any non-empty error parameter ends the flow, even when a code is also present.
        if (!value(uri.getQueryParameter("error")).isEmpty()) {
            fail(store, identity, pendingState, pendingEpoch,
                    "Вход отменён или не завершён");
            return;
        }
        String code = value(uri.getQueryParameter("code"));
        // Code length must be 1 to 4096, and a verifier under 43 characters ends the flow before
        // any network call.
        if (code.isEmpty() || code.length() > 4096 || pendingVerifier.length() < 43) {
            fail(store, identity, pendingState, pendingEpoch,
                    "Сервер не вернул корректный код входа");
            return;
        }
        // The network exchange runs off the UI thread; every value it uses was captured above as a
        // local snapshot.
        CatalogUi.EXEC.execute(() -> {
            try {
                JSONObject body = new JSONObject()
                        .put("code", code)
                        .put("state", state)
                        .put("codeVerifier", pendingVerifier);
                JSONObject response = request(pendingBase + "/api/auth/exchange", body);
                // A missing ok field reads as false and is treated like an HTTP failure.
                if (!response.optBoolean("ok")) {
                    throw new IOException("exchange rejected");
                }
                JSONObject user = response.optJSONObject("user");
                long expires = response.optLong("expiresAt", 0L);
                String token = response.optString("token");
                // expiresAt is compared as epoch milliseconds against now. Each rejection here
                // throws IOException so it takes the generic failure path below.
                if (user == null || expires <= System.currentTimeMillis()
                        || token.length() < 20) {
                    throw new IOException("invalid session");
                }
                // An empty result is treated on the UI thread as a flow that is no longer current,
                // and the activity just finishes.
                String saved = store.saveIfCurrent(pendingBase, token, expires, user,
                        identity, pendingState);
                runOnUiThread(() -> {
                    // Checked again on the UI thread, because another login may have started while
                    // the request was running.
                    if (saved.isEmpty() || !flowCurrent(store, saved, pendingEpoch)) {
                        finish();
                        return;
                    }
                    finishToApp("Вход в Skazka выполнен", saved, pendingEpoch, true);
                });
            } catch (Exception error) {
                // Save failures are judged through the store's own failedSaveStillCurrent and the
                // exception's identity, and they do not clear the pending login here.
                if (error instanceof SkazkaAccountStore.SessionSaveException) {
                    SkazkaAccountStore.SessionSaveException saveError =
                            (SkazkaAccountStore.SessionSaveException) error;
                    runOnUiThread(() -> {
                        if (!store.failedSaveStillCurrent(saveError)
                                || store.pendingEpoch() != pendingEpoch) {
                            finish();
                            return;
                        }
                        finishToApp(
                                "Не удалось завершить вход. Повторите попытку.",
                                saveError.identity, pendingEpoch, false);
                    });
                    return;
                }
                // Network, HTTP, parse and session-validation failures clear the pending login on
                // the worker thread, but only while identity and state still match.
                boolean cleared = store.clearPendingIfCurrent(identity, pendingState);
                runOnUiThread(() -> {
                    if (!cleared || !flowCurrent(store, identity, pendingEpoch)) {
                        finish();
                        return;
                    }
                    finishToApp("Не удалось завершить вход. Повторите попытку.",
                            identity, pendingEpoch, false);
                });
            }
        });
    }

    /**
     * Returns "" for an absent key or a non-String value, so callers never see null.
     */
    private static String string(Map<String,?> values, String key) {
        Object value = values.get(key);
        return value instanceof String ? (String) value : "";
    }
    /**
     * True only when the identity is still current and no newer login has changed the pending
     * epoch.
     */
    private boolean flowCurrent(SkazkaAccountStore store, String identity, long expected) {
        return SkazkaAuthClient.current(this, identity)
                && store.pendingEpoch() == expected;
    }
    /**
     * If the pending login could not be cleared, or the flow has moved on, the activity finishes
     * without a message. Otherwise the failure is reported to MainActivity with success false.
     */
    private void fail(SkazkaAccountStore store, String identity, String state, long expected,
                       String message) {
        boolean cleared = store.clearPendingIfCurrent(identity, state);
        if (!cleared || !flowCurrent(store, identity, expected)) {
            finish();
            return;
        }
        finishToApp(message, identity, expected, false);
    }
    /**
     * Leaves stored state untouched and does not reopen MainActivity.
     */
    private void dismissCallback(String message) {
        Toast.makeText(this, Localization.text(this, message), Toast.LENGTH_LONG).show();
        finish();
    }
    /**
     * CLEAR_TOP with SINGLE_TOP brings an existing MainActivity forward instead of stacking
     * another. The identity and epoch extras let it match the result to the login it started.
     */
    private void finishToApp(String message, String identity, long pendingEpoch,
                             boolean success) {
        Toast.makeText(this, Localization.text(this, message), Toast.LENGTH_LONG).show();
        Intent next = new Intent(this, MainActivity.class)
                .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP)
                .putExtra("openSkazkaAccount", true);
        next.putExtra("skazkaAuthIdentity", identity)
                .putExtra("skazkaAuthPendingEpoch", pendingEpoch)
                .putExtra("skazkaAuthSuccess", success);
        startActivity(next);
        finish();
    }
    /**
     * Built from the runtime pack's primary and fallback APIs, passed through addHttps. The
     * LinkedHashSet removes duplicates and keeps their order.
     */
    private java.util.Set<String> trustedBases() {
        java.util.LinkedHashSet<String> out = new java.util.LinkedHashSet<>();
        try {
            RuntimePack pack = RuntimePackStore.load(this);
            addHttps(out, pack.primaryApi());
            JSONArray fallbacks = pack.fallbackApis();
            for (int index = 0; index < fallbacks.length(); index++) {
                String base = trimSlash(fallbacks.optString(index));
                // VERCEL_BASE is admitted only while SkazkaBackendPolicy.mayUseVercel allows it;
                // every other fallback goes straight to addHttps.
                if (!SkazkaBackendPolicy.VERCEL_BASE.equals(base)
                        || SkazkaBackendPolicy.mayUseVercel(this)) addHttps(out, base);
            }
        } catch (Exception ignored) {
            // The fixed bases are used only when loading the pack or reading its lists throws.
            addHttps(out, "https://node-one.example");
            addHttps(out, "https://node-two.example");
            addHttps(out, "https://node-three.example");
            addHttps(out, "https://node-four.example");
        }
        return out;
    }
    /**
     * Keeps only https values with no query, fragment or path, so a base ending in /api is
     * dropped. Values that fail to parse are silently skipped.
     */
    private static void addHttps(java.util.Set<String> out, String value) {
        String base = trimSlash(value);
        try {
            java.net.URL url = new java.net.URL(base);
            if ("https".equalsIgnoreCase(url.getProtocol()) && url.getQuery() == null
                    && url.getRef() == null && (url.getPath().isEmpty()
                    || "/".equals(url.getPath()))) out.add(base);
        } catch (Exception ignored) {}
    }

    /**
     * Redirects are not followed, so a 3xx answer counts as a non-2xx status and throws.
     */
    private static JSONObject request(String url, JSONObject body) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setConnectTimeout(6000);
        connection.setReadTimeout(9000);
        connection.setInstanceFollowRedirects(false);
        connection.setRequestMethod("POST");
        connection.setRequestProperty("Accept", "application/json");
        connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
        byte[] payload = body.toString().getBytes(StandardCharsets.UTF_8);
        connection.setDoOutput(true);
        // Fixed-length mode sends the exact byte count of the UTF-8 payload.
        connection.setFixedLengthStreamingMode(payload.length);
        try (OutputStream out = connection.getOutputStream()) { out.write(payload); }
        int status = connection.getResponseCode();
        // The error stream can be null, in which case the body is taken as "".
        InputStream raw = status >= 200 && status < 300
                ? connection.getInputStream() : connection.getErrorStream();
        // The body is read under the size cap even for error statuses, before the status is
        // checked.
        String text = raw == null ? "" : readLimited(raw);
        connection.disconnect();
        if (status < 200 || status >= 300) {
            throw new IOException("Skazka Auth HTTP " + status);
        }
        // A body that is not a JSON object is wrapped in IOException, so the caller handles it
        // like any other failure.
        try { return new JSONObject(text); }
        catch (Exception e) { throw new IOException("Некорректный ответ Skazka Auth", e); }
    }
    /**
     * Reads 4096-byte chunks and throws as soon as the total would pass MAX_RESPONSE. For example,
     * after 16 full chunks (65,536 bytes) any further byte fails. The stream is closed in every
     * case.
     */
    private static String readLimited(InputStream raw) throws IOException {
        try (InputStream input = raw; java.io.ByteArrayOutputStream out =
                new java.io.ByteArrayOutputStream()) {
            byte[] buffer = new byte[4096];
            int count;
            while ((count = input.read(buffer)) != -1) {
                if (out.size() + count > MAX_RESPONSE) throw new IOException("Слишком большой ответ Skazka Auth");
                out.write(buffer, 0, count);
            }
            return out.toString(StandardCharsets.UTF_8);
        }
    }
    /**
     * After an equal-length check, every character pair is XORed into diff, so the loop always
     * runs the full length rather than stopping at the first difference. A null argument returns
     * false.
     */
    private static boolean constantTime(String a, String b) {
        if (a == null || b == null || a.length() != b.length()) return false;
        int diff = 0;
        for (int index = 0; index < a.length(); index++) diff |= a.charAt(index) ^ b.charAt(index);
        return diff == 0;
    }
    /**
     * Null becomes ""; whitespace and every trailing slash are removed, so "x//" becomes "x".
     */
    private static String trimSlash(String value) {
        String result = value == null ? "" : value.trim();
        while (result.endsWith("/")) result = result.substring(0, result.length() - 1);
        return result;
    }
    private static String value(String value) { return value == null ? "" : value; }
}
