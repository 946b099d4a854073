/*
 * Talks to the account's backup server over HTTPS to upload, list, download, restore and delete
 * encrypted backup files, and to register this device. Every request is built by open, which
 * derives the URL from the stored session base and adds the bearer token. responseJson reads a
 * size-capped JSON body, and apiError turns server error codes into IOExceptions. Upload and
 * download stream bodies through copy, which reports progress, stops on thread interruption and
 * enforces the byte cap. restore relies on download returning a temp file whose SHA-256 matched
 * the server header. Upload outcomes are written to the shared BackupJob preferences.
 */
package me.zaza.reader;

import android.content.Context;
import android.os.Build;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.util.Arrays;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

final class RemoteBackupClient {
    /**
     * The cap is 8 × 1024³ = 8,589,934,592 bytes. upload checks it against the file size, and copy
     * enforces it on the bytes actually streamed in both directions.
     */
    static final long MAX_ENCRYPTED_BYTES = 8L * 1024L * 1024L * 1024L;

    private final Context context;
    private final SkazkaAccountStore account;
    private final BackupKeyStore keys;

    RemoteBackupClient(Context context) {
        // Holds the application context rather than the caller's, and builds both stores from that
        // same context.
        this.context = context.getApplicationContext();
        account = new SkazkaAccountStore(this.context);
        keys = new BackupKeyStore(this.context);
    }

    /**
     * True only with a signed-in account, a non-empty token and a non-empty session base.
     * requireSession uses this, and open repeats the same checks itself.
     */
    boolean available() {
        return account.isSignedIn() && !account.token().isEmpty()
                && !account.sessionBase().isEmpty();
    }

    String deviceId() {
        // A stored id is reused only if it is 16–96 letters, digits, underscores or dashes. A new
        // id is "dev_" plus 32 hex digits from a UUID with its dashes removed, 36 characters in
        // all, so it passes the same pattern on later calls and stays stable.
        String existing = BackupJob.prefs(context).getString("remoteDeviceId", "");
        if (existing.matches("[A-Za-z0-9_-]{16,96}")) return existing;
        String created = "dev_" + UUID.randomUUID().toString().replace("-", "");
        BackupJob.prefs(context).edit().putString("remoteDeviceId", created).apply();
        return created;
    }

    String deviceName() {
        // Null Build fields get fallbacks. Characters outside the allowed set become spaces, and
        // runs of whitespace collapse to one, so "Acme  Phone™" becomes "Acme Phone". The result
        // is capped at 120 characters because it is sent as a header.
        String raw = (Build.MANUFACTURER == null ? "Android" : Build.MANUFACTURER) + " "
                + (Build.MODEL == null ? "device" : Build.MODEL);
        raw = raw.trim().replaceAll("[^A-Za-z0-9 ._()/-]", " ")
                .replaceAll("\\s+", " ").trim();
        if (raw.isEmpty()) raw = "Android device";
        return raw.length() > 120 ? raw.substring(0, 120) : raw;
    }

    JSONObject upload(File encrypted, String mode) throws Exception {
        requireSession();
        // All local checks run before any connection is opened, so a missing, empty or oversized
        // file never reaches the network.
        if (encrypted == null || !encrypted.isFile() || encrypted.length() < 1) {
            throw new IOException("Зашифрованная копия не найдена");
        }
        if (encrypted.length() > MAX_ENCRYPTED_BYTES) {
            throw new IOException("Резервная копия слишком большая");
        }
        String key = keys.get();
        if (key.isEmpty()) throw new IOException("Recovery Key не настроен");
        HttpURLConnection connection = open("/api/user-backups/upload", "POST");
        connection.setRequestProperty("Content-Type", "application/octet-stream");
        connection.setRequestProperty("X-Backup-Device-Id", deviceId());
        connection.setRequestProperty("X-Backup-Device-Name", deviceName());
        connection.setRequestProperty("X-Backup-App-Version",
                headerSafe(InstalledVersion.name(context), 72));
        // The digest reads the whole file once before the upload reads it again.
        connection.setRequestProperty("X-Backup-Sha256", BackupCrypto.sha256(encrypted));
        connection.setRequestProperty("X-Backup-Mode",
                "full".equals(mode) ? "full" : "standard");
        connection.setRequestProperty("X-Backup-Format-Version",
                String.valueOf(1));
        connection.setRequestProperty("X-Backup-Recovery-Fingerprint",
                BackupCrypto.fingerprint(key));
        connection.setRequestProperty("X-Backup-Created-At", Instant.now().toString());
        connection.setDoOutput(true);
        // Streams with a declared Content-Length instead of buffering the whole body in memory.
        // The length is taken from the file at this point.
        connection.setFixedLengthStreamingMode(encrypted.length());
        try {
            try (InputStream input = new FileInputStream(encrypted);
                 OutputStream output = connection.getOutputStream()) {
                copy(input, output, MAX_ENCRYPTED_BYTES, "Отправка резервной копии", encrypted.length());
            }
            BackupProgress.stage("Ожидание подтверждения сервера…");
            // Reading the response blocks until the server answers after the body is fully
            // written. Success needs both HTTP 201 and "ok": true.
            JSONObject response = responseJson(connection);
            if (connection.getResponseCode() != HttpURLConnection.HTTP_CREATED
                    || !response.optBoolean("ok")) {
                throw apiError(connection, response, "Не удалось сохранить серверную копию");
            }
            JSONObject backup = response.optJSONObject("backup");
            // Records the time, id and other fields of the stored backup, and clears remoteError
            // so a past failure no longer shows.
            BackupJob.prefs(context).edit()
                    .putLong("remoteLastSuccess", System.currentTimeMillis())
                    .putString("remoteLastId", backup == null ? "" : backup.optString("id"))
                    .putString("remoteLastTelegram",
                            backup == null ? "" : backup.optString("telegram"))
                    .putString("remoteError", "")
                    .apply();
            return response;
        } catch (Exception error) {
            // A failed write may still carry a server error response; prefer its message.
            if (error instanceof IOException
                    && !(error instanceof SocketTimeoutException)
                    && !Thread.currentThread().isInterrupted()) {
                try {
                    // Cuts the read timeout from 180 s to 2 s so fetching an error body cannot
                    // stall the failure path. Any exception here is swallowed, and the original
                    // error is kept.
                    connection.setReadTimeout(2000);
                    int code = connection.getResponseCode();
                    if (code >= 400) {
                        JSONObject response = responseJson(connection);
                        error = apiError(connection, response, "Не удалось сохранить серверную копию");
                    }
                } catch (Exception ignored) {}
            }
            // The message is stored flattened and trimmed by safeMessage, and the original
            // exception is rethrown.
            BackupJob.prefs(context).edit().putString("remoteError", safeMessage(error)).apply();
            throw error;
        } finally {
            connection.disconnect();
        }
    }

    JSONArray list() throws Exception {
        requireSession();
        // A missing "backups" array yields an empty array rather than null.
        HttpURLConnection connection = open("/api/user-backups", "GET");
        try {
            JSONObject response = responseJson(connection);
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK || !response.optBoolean("ok")) {
                throw apiError(connection, response, "Не удалось получить список копий");
            }
            JSONArray backups = response.optJSONArray("backups");
            return backups == null ? new JSONArray() : backups;
        } finally {
            connection.disconnect();
        }
    }

    JSONObject registerDevice() throws Exception {
        requireSession();
        HttpURLConnection connection = open("/api/user-backups/device", "POST");
        connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
        connection.setDoOutput(true);
        // The app version goes unfiltered into the JSON body, unlike the header path, which passes
        // it through headerSafe. Success needs HTTP 200 here, not 201.
        JSONObject payload = new JSONObject()
                .put("deviceId", deviceId())
                .put("name", deviceName())
                .put("appVersion", InstalledVersion.name(context));
        try {
            try (OutputStream output = connection.getOutputStream()) {
                output.write(payload.toString().getBytes(StandardCharsets.UTF_8));
            }
            JSONObject response = responseJson(connection);
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK
                    || !response.optBoolean("ok")) {
                throw apiError(connection, response, "Не удалось зарегистрировать устройство");
            }
            return response;
        } finally {
            connection.disconnect();
        }
    }

    File download(String backupId, String expectedFingerprint) throws Exception {
        requireSession();
        // Key presence, fingerprint match and id format are all checked before any request. A null
        // or empty expected fingerprint skips the fingerprint comparison.
        String key = keys.get();
        if (key.isEmpty()) throw new IOException("Введите Recovery Key для восстановления");
        if (expectedFingerprint != null && !expectedFingerprint.isEmpty()
                && !expectedFingerprint.equals(BackupCrypto.fingerprint(key))) {
            throw new IOException("Этот Recovery Key не подходит к выбранной копии");
        }
        // The id is appended to the URL path, so the pattern allows only "bkp_" followed by 20–80
        // letters, digits or dashes. No slash or dot can reach the path.
        if (backupId == null || !backupId.matches("bkp_[A-Za-z0-9-]{20,80}")) {
            throw new IOException("Некорректный идентификатор копии");
        }
        HttpURLConnection connection = open("/api/user-backups/" + backupId, "GET");
        // open only configures the connection, so the request is actually sent by getResponseCode
        // below, after this temp file exists in the cache directory.
        File output = File.createTempFile("skazka-remote-", ".skb", context.getCacheDir());
        try {
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                JSONObject error = responseJson(connection);
                throw apiError(connection, error, "Копия временно недоступна");
            }
            // An unknown length comes back as -1 and passes this check. copy still stops at the
            // cap, and progress then gets -1 as its total.
            long declared = connection.getContentLengthLong();
            if (declared > MAX_ENCRYPTED_BYTES) {
                throw new IOException("Серверная копия превышает допустимый размер");
            }
            try (InputStream input = connection.getInputStream();
                 OutputStream target = new FileOutputStream(output)) {
                copy(input, target, MAX_ENCRYPTED_BYTES, "Получение резервной копии", declared);
            }
            String serverDigest = connection.getHeaderField("X-Backup-Sha256");
            // The header must be exactly 64 hex digits and is compared case-insensitively with the
            // digest of the written file. A missing header fails the download.
            if (serverDigest == null || !serverDigest.matches("[a-fA-F0-9]{64}")
                    || !serverDigest.equalsIgnoreCase(BackupCrypto.sha256(output))) {
                throw new IOException("Серверная копия не прошла проверку SHA-256");
            }
            return output;
        } catch (Throwable error) {
            // Deletes the partial or unverified file on every failure, including a digest
            // mismatch, and then rethrows unchanged.
            output.delete();
            throw error;
        } finally {
            connection.disconnect();
        }
    }

    String restore(String backupId, String expectedFingerprint, String requestedMode) throws Exception {
        File downloaded = download(backupId, expectedFingerprint);
        try {
            // download has already rejected an empty key, so this read returns a non-empty key
            // unless the store changed in between.
            String key = keys.get();
            if ("full".equals(requestedMode)) {
                return FullBackupArchive.restoreEncrypted(context, downloaded, key).summary();
            }
            // The whole decrypted payload is held in memory. The third argument is 128 × 1024 ×
            // 1024 = 134,217,728.
            byte[] plain = BackupCrypto.decrypt(downloaded, key, 128 * 1024 * 1024);
            try {
                JSONObject data = BackupData.parse(new ByteArrayInputStream(plain));
                return "Добавлено записей: " + BackupData.restore(context, data);
            } finally {
                // Zeroes the plaintext bytes whether parsing or restoring succeeds or throws.
                Arrays.fill(plain, (byte) 0);
            }
        } finally {
            // The downloaded file is removed after both the full and the standard path, including
            // on failure.
            downloaded.delete();
        }
    }

    void delete(String backupId) throws Exception {
        requireSession();
        // Uses the same id rule as download because the id becomes part of the request path.
        if (backupId == null || !backupId.matches("bkp_[A-Za-z0-9-]{20,80}")) {
            throw new IOException("Некорректный идентификатор копии");
        }
        HttpURLConnection connection = open("/api/user-backups/" + backupId, "DELETE");
        try {
            JSONObject response = responseJson(connection);
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK || !response.optBoolean("ok")) {
                throw apiError(connection, response, "Не удалось удалить копию");
            }
        } finally {
            connection.disconnect();
        }
    }

    private HttpURLConnection open(String path, String method) throws Exception {
        String base = account.sessionBase();
        String token = account.token();
        // Rechecked here because every request, not just the public entry points, depends on a
        // token and a base.
        if (!account.isSignedIn() || token.isEmpty() || base.isEmpty()) {
            throw new IOException("Войдите в аккаунт Skazka");
        }
        URL baseUrl = new URL(base);
        // Only https bases without user info are accepted.
        if (!"https".equalsIgnoreCase(baseUrl.getProtocol()) || baseUrl.getUserInfo() != null) {
            throw new IOException("Небезопасный адрес Skazka");
        }
        // Trailing slashes are stripped so "base/" + "/api/…" yields a single slash. The host
        // check rejects a joined path that changes the host parsed from the base.
        URL url = new URL(base.replaceAll("/+$", "") + path);
        if (!url.getHost().equalsIgnoreCase(baseUrl.getHost())) {
            throw new IOException("Некорректный адрес Skazka");
        }
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        connection.setRequestMethod(method);
        connection.setConnectTimeout(15_000);
        connection.setReadTimeout(180_000);
        // With redirects off, a 3xx response comes back as is. responseJson reads its body, the
        // status check fails, and apiError reports the HTTP code.
        connection.setInstanceFollowRedirects(false);
        connection.setRequestProperty("Authorization", "Bearer " + token);
        connection.setRequestProperty("Accept", "application/json, application/octet-stream");
        connection.setRequestProperty("User-Agent",
                "Skazka-Hub/" + headerSafe(InstalledVersion.name(context), 72) + " Android");
        return connection;
    }

    private void requireSession() throws IOException {
        if (!available()) throw new IOException("Войдите в аккаунт Skazka для серверных копий");
    }

    private static JSONObject responseJson(HttpURLConnection connection) throws Exception {
        int status = connection.getResponseCode();
        // Statuses 200–399 read the normal stream and others read the error stream. The error
        // stream can be null, which yields an empty object.
        try (InputStream input = status >= 200 && status < 400
                ? connection.getInputStream() : connection.getErrorStream()) {
            if (input == null) return new JSONObject();
            ByteArrayOutputStream text = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int count;
            while ((count = input.read(buffer)) != -1) {
                // Checked before writing, so a body of exactly 1,048,576 bytes is accepted and one
                // byte more throws.
                if (text.size() + count > 1024 * 1024) {
                    throw new IOException("Слишком большой ответ Skazka");
                }
                text.write(buffer, 0, count);
            }
            String raw = new String(text.toByteArray(), StandardCharsets.UTF_8).trim();
            // An empty body becomes an empty object, so optBoolean("ok") is false and callers
            // treat it as a failure. Text that is not JSON throws a JSONException.
            return raw.isEmpty() ? new JSONObject() : new JSONObject(raw);
        }
    }

    private static IOException apiError(HttpURLConnection connection, JSONObject response,
                                        String fallback) throws IOException {
        String code = response.optString("error");
        String message;
        if ("unauthorized".equals(code)) {
            message = "Сессия Skazka истекла. Войдите снова";
        } else if ("device_revoked".equals(code)) {
            message = "Доступ этого устройства к резервным копиям отозван";
        } else if ("backup_too_large".equals(code)) {
            message = "Резервная копия превышает лимит сервера"
                    + (response.optLong("maxBytes") > 0
                    ? " (" + response.optLong("maxBytes") / (1024 * 1024) + " МБ)" : "");
        } else if ("backup_copy_unavailable".equals(code)) {
            message = "Копия отсутствует на HOSTKEY и временно не может быть собрана из Telegram";
        } else {
            // Unknown codes get the caller's fallback plus the HTTP status, and the code when
            // present, e.g. "(HTTP 500, internal)".
            message = fallback + " (HTTP " + connection.getResponseCode()
                    + (code.isEmpty() ? "" : ", " + code) + ")";
        }
        return new IOException(message);
    }

    private static long copy(InputStream input, OutputStream output, long maxBytes,
                             String label, long totalBytes) throws IOException {
        long total = 0;
        BackupProgress.update(label, 0, totalBytes, "bytes");
        byte[] buffer = new byte[32 * 1024];
        int count;
        while ((count = input.read(buffer)) != -1) {
            // Interruption is checked after each read, so a cancelled thread stops within one 32
            // KiB chunk.
            if (Thread.currentThread().isInterrupted()) {
                throw new InterruptedIOException("Операция отменена");
            }
            total += count;
            // The cap is checked before writing, so no more than maxBytes bytes are ever written
            // to output.
            if (total > maxBytes) {
                throw new IOException("Превышен лимит резервной копии");
            }
            output.write(buffer, 0, count);
            // Progress is reported after every chunk, against a total that may be -1 when the
            // length is unknown.
            BackupProgress.update(label, total, totalBytes, "bytes");
        }
        return total;
    }

    private static String headerSafe(String value, int max) {
        // Every disallowed character becomes "_", so "1.2 beta" becomes "1.2_beta", and null
        // becomes an empty string before truncation.
        String safe = (value == null ? "" : value).replaceAll("[^A-Za-z0-9._+()/-]", "_");
        return safe.length() > max ? safe.substring(0, max) : safe;
    }

    private static String safeMessage(Exception error) {
        String message = error.getMessage();
        // A null or blank message is replaced by a fixed text. Otherwise line breaks become spaces
        // and the result is capped at 180 characters for storage.
        if (message == null || message.trim().isEmpty()) return "Серверная копия не создана";
        message = message.replace('\n', ' ').replace('\r', ' ').trim();
        return message.length() > 180 ? message.substring(0, 180) : message;
    }
}
