/*
 * Fetches a translation catalog from a remote HTTPS API, turns it into separate Russian and
 * English key-to-text maps, and writes it atomically into app storage. It also submits translation
 * suggestions and queries their review status. All network and file work runs on one shared
 * single-thread executor, so refreshes, submissions and status checks never overlap and run in the
 * order they were queued. Endpoints come from the runtime pack, primary first and then fallbacks.
 * A private preferences store holds the client id, the last fetch time and error, the installed
 * version and recent suggestion ids, and callbacks are delivered on the main thread.
 */
package me.zaza.reader;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONArray;
import org.json.JSONObject;

/** Device-scoped Skazka translation catalog transport. */
final class LocalizationClient {
    /**
     * Receives ok plus either a user-facing result line or an error message, always on the main
     * looper via finish.
     */
    interface Callback { void done(boolean ok, String message); }

    /**
     * One worker thread serializes every request and file write made by this class.
     */
    private static final ExecutorService IO = Executors.newSingleThreadExecutor();
    /**
     * Stays set while a catalog refresh is queued or running, so overlapping refreshAsync calls
     * return without queuing a second fetch.
     */
    private static final AtomicBoolean REFRESHING = new AtomicBoolean();
    /**
     * 6 × 60 × 60 × 1000 = 21,600,000 ms between catalog fetches.
     */
    private static final long REFRESH_MS = 6L * 60L * 60L * 1000L;
    /**
     * Response cap of 524,288 bytes, enforced by readLimited.
     */
    private static final int MAX_BYTES = 512 * 1024;

    private LocalizationClient() {}

    static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences("i18n-runtime", Context.MODE_PRIVATE);
    }

    /**
     * Returns the stored id only if it has at least 8 characters. Otherwise, including the empty
     * default on first run, it creates a random UUID and persists it.
     */
    static String clientId(Context context) {
        SharedPreferences store = prefs(context);
        String value = store.getString("clientId", "");
        if (value.length() >= 8) return value;
        value = UUID.randomUUID().toString();
        store.edit().putString("clientId", value).apply();
        return value;
    }

    static void refreshAsync(Context context) {
        Context app = context.getApplicationContext();
        long lastAt = prefs(app).getLong("lastFetchAt", 0);
        // The throttle is checked first: with lastFetchAt at its default of 0 the difference is
        // huge and a fetch proceeds. compareAndSet then claims the flag, so only one refresh is
        // pending at a time.
        if (System.currentTimeMillis() - lastAt < REFRESH_MS || !REFRESHING.compareAndSet(false, true)) return;
        IO.execute(() -> {
            try {
                installCatalog(app, getCatalog(app));
                prefs(app).edit().putLong("lastFetchAt", System.currentTimeMillis()).putString("error", "").apply();
            } catch (Exception error) {
                // A failed fetch still stamps lastFetchAt, so the next attempt waits the full
                // interval instead of retrying on every call. The trimmed error text is kept for
                // display.
                prefs(app).edit().putLong("lastFetchAt", System.currentTimeMillis()).putString("error", safeMessage(error)).apply();
            } finally {
                // Cleared in finally, so an exception cannot leave refreshes blocked for the life
                // of the process.
                REFRESHING.set(false);
            }
        });
    }

    /**
     * On success the suggestion id is recorded locally and the callback receives "id · label".
     */
    static void submitSuggestion(Context context, String key, String locale, String current, String proposed, String note, Callback callback) {
        Context app = context.getApplicationContext();
        IO.execute(() -> {
            try {
                JSONObject payload = new JSONObject()
                    .put("action", "submit")
                    .put("clientId", clientId(app))
                    .put("key", key)
                    .put("locale", locale)
                    .put("currentText", current)
                    .put("proposedText", proposed);
                // The note is optional: null or blank notes are omitted, and others are sent
                // trimmed.
                if (note != null && !note.trim().isEmpty()) payload.put("comment", note.trim());
                JSONObject response = post(app, payload);
                JSONObject suggestion = response.optJSONObject("suggestion");
                // A response without a suggestion object counts as a failure even when the status
                // is 2xx.
                if (suggestion == null) throw new IOException("Некорректный ответ Skazka");
                rememberSuggestion(app, suggestion.optString("id"));
                finish(callback, true, suggestion.optString("id") + " · " + statusLabel(suggestion.optString("status")));
            } catch (Exception error) {
                finish(callback, false, safeMessage(error));
            }
        });
    }

    static void checkStatus(Context context, String id, Callback callback) {
        Context app = context.getApplicationContext();
        IO.execute(() -> {
            try {
                JSONObject response = post(app, new JSONObject().put("action", "status").put("clientId", clientId(app)).put("id", id));
                JSONObject suggestion = response.optJSONObject("suggestion");
                if (suggestion == null) throw new IOException("Предложение не найдено");
                String status = id + " · " + statusLabel(suggestion.optString("status"));
                // optString yields an empty string when the field is absent, so the duplicate
                // suffix appears only when the server names another suggestion.
                String duplicate = suggestion.optString("duplicateOf");
                if (!duplicate.isEmpty()) status += " · дубликат " + duplicate;
                finish(callback, true, status);
            } catch (Exception error) {
                finish(callback, false, safeMessage(error));
            }
        });
    }

    /**
     * Reads the stored JSON array and skips empty entries. A corrupt stored value yields an empty
     * list instead of an error.
     */
    static List<String> suggestionIds(Context context) {
        List<String> ids = new ArrayList<>();
        String raw = prefs(context).getString("suggestionIds", "[]");
        try {
            JSONArray array = new JSONArray(raw);
            for (int i = 0; i < array.length(); i++) {
                String id = array.optString(i);
                if (!id.isEmpty()) ids.add(id);
            }
        } catch (Exception ignored) {}
        return ids;
    }

    private static void rememberSuggestion(Context context, String id) {
        if (id == null || id.isEmpty()) return;
        // Builds a newest-first list: the new id, then earlier ids minus any copy of it, capped at
        // 20. With 20 ids already stored, adding one drops the oldest.
        JSONArray next = new JSONArray();
        next.put(id);
        for (String old : suggestionIds(context)) {
            if (!id.equals(old) && next.length() < 20) next.put(old);
        }
        prefs(context).edit().putString("suggestionIds", next.toString()).apply();
    }

    /**
     * Tries each endpoint in order and returns the first successful response. If all fail, the
     * last error is rethrown, and apis never returns an empty list.
     */
    private static JSONObject getCatalog(Context context) throws IOException {
        IOException last = null;
        for (String api : apis(context)) {
            try { return request(api + "/api/i18n", "GET", null); }
            catch (IOException error) { last = error; }
        }
        throw last == null ? new IOException("Skazka недоступен") : last;
    }

    /**
     * Submissions and status checks use only the first endpoint, with no fallback.
     */
    private static JSONObject post(Context context, JSONObject payload) throws IOException {
        List<String> apis = apis(context);
        if (apis.isEmpty()) throw new IOException("Skazka недоступен");
        return request(apis.get(0) + "/api/i18n", "POST", payload.toString());
    }

    private static List<String> apis(Context context) {
        List<String> result = new ArrayList<>();
        RuntimePack pack = RuntimePackManager.get(context);
        if (pack != null) {
            String primary = pack.primaryApi();
            if (!primary.isEmpty()) result.add(primary);
            JSONArray fallbacks = pack.fallbackApis();
            for (int i = 0; i < fallbacks.length(); i++) {
                String value = trimSlash(fallbacks.optString(i));
                // Fallbacks are trimmed of trailing slashes and deduplicated against earlier
                // entries. Ones on the .vercel.app domain are kept only when the backend policy
                // check allows them.
                if (!value.isEmpty() && !result.contains(value)
                    && (!value.contains(".vercel.app") || SkazkaBackendPolicy.mayUseVercel(context))) result.add(value);
            }
        }
        // When the pack is absent or yields nothing, a built-in default endpoint keeps the list
        // non-empty.
        if (result.isEmpty()) result.add("https://backend.example");
        return result;
    }

    private static JSONObject request(String url, String method, String body) throws IOException {
        // Any URL that is not HTTPS is rejected before a connection is opened.
        if (!url.startsWith("https://")) throw new IOException("Небезопасный адрес Skazka");
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            connection.setConnectTimeout(7000);
            connection.setReadTimeout(10000);
            connection.setRequestMethod(method);
            connection.setRequestProperty("Accept", "application/json");
            // Asks for an uncompressed body, so the bytes counted by readLimited are the payload
            // itself.
            connection.setRequestProperty("Accept-Encoding", "identity");
            connection.setRequestProperty("X-Grouple-Client", "skazka-hub");
            if (body != null) {
                byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
                // Request bodies over 32,768 bytes are refused before anything is sent.
                if (bytes.length > 32 * 1024) throw new IOException("Слишком большое предложение перевода");
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                connection.setFixedLengthStreamingMode(bytes.length);
                try (OutputStream out = connection.getOutputStream()) { out.write(bytes); }
            }
            int status = connection.getResponseCode();
            // For error statuses the error stream may be null. readLimited then returns no bytes
            // and JSON parsing fails, so the failure is reported as a malformed response rather
            // than as an HTTP status.
            byte[] response = readLimited(status >= 200 && status < 300 ? connection.getInputStream() : connection.getErrorStream());
            JSONObject json;
            try { json = new JSONObject(new String(response, StandardCharsets.UTF_8)); }
            catch (Exception error) { throw new IOException("Skazka вернул некорректный ответ", error); }
            // For a non-2xx response with valid JSON, its error field, or for example "HTTP 503"
            // when that field is absent, is passed through errorMessage.
            if (status < 200 || status >= 300) throw new IOException(errorMessage(json.optString("error", "HTTP " + status)));
            return json;
        } finally { connection.disconnect(); }
    }

    /**
     * Throws once the accumulated size would pass MAX_BYTES: with 520,000 bytes read, the next
     * full 8,192-byte block makes 528,192 and fails. The stream is closed in every case.
     */
    private static byte[] readLimited(InputStream input) throws IOException {
        if (input == null) return new byte[0];
        try (InputStream source = input; ByteArrayOutputStream output = new ByteArrayOutputStream()) {
            byte[] block = new byte[8192];
            int read;
            while ((read = source.read(block)) != -1) {
                if (output.size() + read > MAX_BYTES) throw new IOException("Ответ Skazka слишком большой");
                output.write(block, 0, read);
            }
            return output.toByteArray();
        }
    }

    private static void installCatalog(Context context, JSONObject source) throws IOException {
        // Only format "grouple-i18n-catalog" with schema 1 and a non-negative version is accepted;
        // anything else aborts before any file is touched.
        if (!"grouple-i18n-catalog".equals(source.optString("format")) || source.optInt("schema") != 1)
            throw new IOException("Неподдерживаемый словарь переводов");
        long version = source.optLong("version", -1);
        if (version < 0) throw new IOException("Некорректная версия словаря");
        JSONObject ru = new JSONObject();
        JSONObject en = new JSONObject();
        JSONArray entries = source.optJSONArray("entries");
        if (entries == null) entries = new JSONArray();
        for (int i = 0; i < entries.length(); i++) {
            JSONObject item = entries.optJSONObject(i);
            if (item == null) continue;
            String key = item.optString("key", "");
            // Keys must be 2 to 160 characters of letters, digits, underscore, dot, colon or
            // hyphen. Other entries are skipped silently.
            if (!key.matches("[A-Za-z0-9_.:-]{2,160}")) continue;
            String textRu = item.optString("ru", "");
            String textEn = item.optString("en", "");
            // Each locale is checked on its own: empty text or text over 4,000 characters is
            // dropped only for that locale. A repeated key overwrites the earlier text.
            if (!textRu.isEmpty() && textRu.length() <= 4000) try { ru.put(key, textRu); } catch (Exception ignored) {}
            if (!textEn.isEmpty() && textEn.length() <= 4000) try { en.put(key, textEn); } catch (Exception ignored) {}
        }
        JSONObject output = new JSONObject();
        try { output.put("version", version).put("ru", ru).put("en", en); }
        catch (Exception error) { throw new IOException("Не удалось подготовить словарь", error); }
        File dir = new File(context.getFilesDir(), "i18n");
        File target = new File(dir, "overrides.json");
        File staging = new File(dir, "overrides.part");
        if (!dir.isDirectory() && !dir.mkdirs()) throw new IOException("Не удалось создать папку переводов");
        // The whole catalog goes to a staging file and is synced to disk before the move, so the
        // target is only ever replaced by a complete copy.
        try (FileOutputStream out = new FileOutputStream(staging)) {
            out.write(output.toString().getBytes(StandardCharsets.UTF_8));
            out.getFD().sync();
        }
        try {
            // An atomic replace is tried first. If it throws, File.renameTo is the fallback, and
            // only a failure there aborts the install.
            Files.move(staging.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
        } catch (Exception moveError) {
            if (!staging.renameTo(target)) throw new IOException("Не удалось сохранить словарь", moveError);
        }
        // The version preference is written only after the file is in place.
        prefs(context).edit().putLong("version", version).apply();
    }

    /**
     * Null becomes empty, surrounding whitespace is trimmed, and then every trailing slash is
     * removed, so " host/api// " becomes "host/api".
     */
    private static String trimSlash(String value) {
        if (value == null) value = "";
        value = value.trim();
        while (value.endsWith("/")) value = value.substring(0, value.length() - 1);
        return value;
    }

    private static void finish(Callback callback, boolean ok, String message) {
        if (callback == null) return;
        // A null callback returns early; otherwise the result is posted to the main thread.
        new Handler(Looper.getMainLooper()).post(() -> callback.done(ok, message));
    }

    /**
     * Unknown status codes, including empty ones, pass through unchanged.
     */
    private static String statusLabel(String status) {
        if ("pending".equals(status)) return "На проверке";
        if ("accepted".equals(status)) return "Принято";
        if ("rejected".equals(status)) return "Отклонено";
        if ("duplicate".equals(status)) return "Дубликат";
        if ("spam".equals(status)) return "Спам";
        return status;
    }

    private static String errorMessage(String code) {
        if ("translation_rate_limited".equals(code)) return "Слишком много предложений за короткое время";
        if ("translation_proposal_unchanged".equals(code)) return "Новый текст совпадает с текущим";
        if ("translation_suggestion_not_found".equals(code)) return "Предложение не найдено";
        // Any other code starting with "translation_" gets a generic message; everything else,
        // such as "HTTP 500", is shown as is.
        return code.startsWith("translation_") ? "Не удалось принять предложение перевода" : code;
    }

    private static String safeMessage(Exception error) {
        String message = error.getMessage();
        // A null or blank message becomes the generic unavailable text; others are cut to at most
        // 220 characters.
        return message == null || message.trim().isEmpty() ? "Skazka недоступен" : message.substring(0, Math.min(220, message.length()));
    }
}
