/*
 * Rebuilds one backup file from a manifest JSON and its numbered part files, all picked in a
 * single intent, then restores the backup. restore finds the manifest by file name and checks its
 * format, ID, mode and Recovery Key fingerprint. It then streams each listed part, in manifest
 * order, into a temporary file in the cache directory, hashing each part and the whole stream as
 * it goes. Only when every size and SHA-256 matches is the file passed to FullBackupArchive, or to
 * BackupCrypto and BackupData, depending on the mode. The temporary file is deleted whether the
 * restore succeeds or fails.
 */
package me.zaza.reader;

import android.content.ClipData;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/** Reassembles a backup from a Telegram manifest and its parts, verifying sizes and SHA-256 hashes. */
final class TelegramBackupImport {
    private static final String FORMAT = "skazka-hub-telegram-backup";
    /**
     * Cap on manifest bytes, enforced by readLimited while reading.
     */
    private static final int MANIFEST_LIMIT = 2 * 1024 * 1024;
    /**
     * Per-part cap, checked both against the manifest's declared size and while streaming.
     */
    private static final long PART_LIMIT = 32L * 1024 * 1024;
    private static final int MAX_PARTS = 1_000;

    private TelegramBackupImport() {}

    /**
     * Returns a user-facing summary and throws IOException on any mismatch. The interrupt flag is
     * checked before each part, so interrupting the calling thread cancels between parts.
     */
    static String restore(Context context, Intent intent, String recoveryKey) throws Exception {
        Context app = context.getApplicationContext();
        List<Uri> uris = selectedUris(intent);
        // At least the manifest and one part are required.
        if (uris.size() < 2) {
            throw new IOException("Выберите manifest и все части резервной копии из Telegram");
        }
        ContentResolver resolver = app.getContentResolver();
        Map<String, Uri> byName = new LinkedHashMap<>();
        Uri manifestUri = null;
        for (Uri uri : uris) {
            String name = displayName(resolver, uri);
            if (name.isEmpty()) throw new IOException("Не удалось определить имя выбранного файла");
            // Parts are later looked up by display name, so a second file with the same name would
            // silently replace the first; it is rejected instead.
            if (byName.put(name, uri) != null) throw new IOException("Один из файлов выбран дважды: " + name);
            // The manifest is recognised only by its file name; every other selected file is a
            // candidate part, and extra files the manifest does not list are ignored.
            if (name.matches("bkp_[A-Za-z0-9-]{20,80}\\.manifest\\.json")) {
                if (manifestUri != null) throw new IOException("Выберите manifest только одной резервной копии");
                manifestUri = uri;
            }
        }
        if (manifestUri == null) throw new IOException("Не выбран файл *.manifest.json из Telegram");

        JSONObject manifest = new JSONObject(new String(
                readLimited(resolver, manifestUri, MANIFEST_LIMIT), StandardCharsets.UTF_8));
        if (!FORMAT.equals(manifest.optString("format")) || manifest.optInt("version") != 1) {
            throw new IOException("Неподдерживаемый Telegram manifest");
        }
        String backupId = manifest.optString("backupId");
        if (!backupId.matches("bkp_[A-Za-z0-9-]{20,80}")) throw new IOException("Некорректный ID Telegram backup");
        String mode = manifest.optString("mode", "standard");
        if (!"standard".equals(mode) && !"full".equals(mode)) throw new IOException("Некорректный режим Telegram backup");
        String fingerprint = manifest.optString("recoveryFingerprint");
        if (!fingerprint.matches("rk1:[A-Za-z0-9_-]{16,32}")) {
            throw new IOException("Manifest не содержит отпечаток Recovery Key");
        }
        // Constant-time comparison with the fingerprint derived from the supplied key, so a wrong
        // key fails before any part is read.
        if (!MessageDigest.isEqual(fingerprint.getBytes(StandardCharsets.US_ASCII),
                BackupCrypto.fingerprint(recoveryKey).getBytes(StandardCharsets.US_ASCII))) {
            throw new IOException("Recovery Key не подходит к выбранной Telegram-копии");
        }

        long total = manifest.optLong("totalBytes", -1L);
        String wholeSha = manifest.optString("sha256").toLowerCase(Locale.ROOT);
        // The declared total must lie between 1 byte and 8 GiB.
        if (total < 1 || total > 8L * 1024 * 1024 * 1024 || !wholeSha.matches("[a-f0-9]{64}")) {
            throw new IOException("Manifest содержит некорректный размер или SHA-256");
        }
        JSONArray parts = manifest.optJSONArray("parts");
        if (parts == null || parts.length() < 1 || parts.length() > MAX_PARTS) {
            throw new IOException("Некорректный список Telegram-частей");
        }

        File assembled = File.createTempFile("skazka-telegram-", ".skb", app.getCacheDir());
        try {
            try (FileOutputStream output = new FileOutputStream(assembled)) {
                MessageDigest whole = MessageDigest.getInstance("SHA-256");
                long copied = 0;
                byte[] buffer = new byte[64 * 1024];
                for (int i = 0; i < parts.length(); i++) {
                    if (Thread.currentThread().isInterrupted()) throw new InterruptedIOException("Восстановление отменено");
                    JSONObject part = parts.optJSONObject(i);
                    if (part == null) throw new IOException("Повреждён Telegram manifest");
                    int index = part.optInt("index", -1);
                    // Part names are fixed by position: entry 0 of backup bkp_X must be named
                    // "bkp_X.part001.skb". The array order therefore decides the concatenation
                    // order, and a renamed or reordered entry is rejected.
                    String expectedName = String.format(Locale.ROOT, "%s.part%03d.skb", backupId, i + 1);
                    String name = part.optString("name", expectedName);
                    long size = part.optLong("size", -1L);
                    String partSha = part.optString("sha256").toLowerCase(Locale.ROOT);
                    if (index != i + 1 || !expectedName.equals(name) || size < 1 || size > PART_LIMIT
                            || !partSha.matches("[a-f0-9]{64}")) {
                        throw new IOException("Некорректно описана часть " + (i + 1));
                    }
                    Uri partUri = byName.get(name);
                    if (partUri == null) throw new IOException("Не выбрана часть " + (i + 1) + ": " + name);
                    long partCopied = 0;
                    MessageDigest digest = MessageDigest.getInstance("SHA-256");
                    try (InputStream input = resolver.openInputStream(partUri)) {
                        if (input == null) throw new IOException("Не удалось открыть " + name);
                        int read;
                        while ((read = input.read(buffer)) != -1) {
                            partCopied += read;
                            copied += read;
                            // Checked before the chunk is hashed or written, so a part longer than
                            // declared fails as soon as it overruns, and the excess is never
                            // written.
                            if (partCopied > PART_LIMIT || partCopied > size
                                    || copied > 8L * 1024 * 1024 * 1024 || copied > total) {
                                throw new IOException("Размер Telegram-части не совпадает с manifest");
                            }
                            digest.update(buffer, 0, read);
                            whole.update(buffer, 0, read);
                            output.write(buffer, 0, read);
                        }
                    }
                    // Short parts are caught here, because the loop only detects overflow.
                    if (partCopied != size || !partSha.equals(hex(digest.digest()))) {
                        throw new IOException("SHA-256 части " + (i + 1) + " не совпал");
                    }
                }
                // Syncs the file to disk before its length is compared with the total.
                output.getFD().sync();
                // The running count, the file length on disk and the whole-file hash must all
                // agree with the manifest.
                if (copied != total || assembled.length() != total || !wholeSha.equals(hex(whole.digest()))) {
                    throw new IOException("Собранная Telegram-копия не прошла итоговую проверку SHA-256");
                }
            }

            if ("full".equals(mode)) {
                return FullBackupArchive.restoreEncrypted(app, assembled, recoveryKey).summary();
            }
            // Standard mode decrypts the whole backup into a byte array in memory.
            byte[] plain = BackupCrypto.decrypt(assembled, recoveryKey, 128 * 1024 * 1024);
            try {
                return "Добавлено записей: "
                        + BackupData.restore(app, BackupData.parse(new ByteArrayInputStream(plain)));
            } finally {
                // Zeroes the decrypted bytes after the restore, whether it succeeds or throws.
                Arrays.fill(plain, (byte) 0);
            }
        } finally {
            assembled.delete();
        }
    }

    /**
     * Merges the URI from getData with those in ClipData, removing duplicates by string form and
     * keeping first-seen order. A null intent gives an empty list.
     */
    private static List<Uri> selectedUris(Intent intent) {
        ArrayList<Uri> ordered = new ArrayList<>();
        LinkedHashMap<String, Uri> unique = new LinkedHashMap<>();
        if (intent != null && intent.getData() != null) {
            unique.put(intent.getData().toString(), intent.getData());
        }
        ClipData clip = intent == null ? null : intent.getClipData();
        if (clip != null) {
            for (int i = 0; i < clip.getItemCount(); i++) {
                Uri uri = clip.getItemAt(i).getUri();
                if (uri != null) unique.put(uri.toString(), uri);
            }
        }
        ordered.addAll(unique.values());
        return ordered;
    }

    /**
     * Prefers the provider's _display_name column. If the cursor is null, the name is missing or
     * the query throws, it falls back to the text after the last '/' in the last path segment. If
     * neither exists it returns an empty string, which restore rejects.
     */
    private static String displayName(ContentResolver resolver, Uri uri) {
        try (Cursor cursor = resolver.query(uri, new String[]{"_display_name"}, null, null, null)) {
            if (cursor != null && cursor.moveToFirst()) {
                String name = cursor.getString(0);
                if (name != null) return name.trim();
            }
        } catch (Exception ignored) {
        }
        String path = uri.getLastPathSegment();
        return path == null ? "" : path.substring(path.lastIndexOf('/') + 1).trim();
    }

    private static byte[] readLimited(ContentResolver resolver, Uri uri, int limit) throws IOException {
        try (InputStream input = resolver.openInputStream(uri)) {
            if (input == null) throw new IOException("Manifest недоступен");
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8 * 1024];
            int read;
            while ((read = input.read(buffer)) != -1) {
                // The check runs before each write, so the buffer never exceeds the limit; a
                // manifest of exactly the limit is accepted.
                if (out.size() + read > limit) throw new IOException("Telegram manifest слишком большой");
                out.write(buffer, 0, read);
            }
            return out.toByteArray();
        }
    }

    /**
     * Lowercase hex, two characters per byte, to match the lowercased hashes from the manifest.
     */
    private static String hex(byte[] bytes) {
        StringBuilder result = new StringBuilder(bytes.length * 2);
        for (byte b : bytes) result.append(String.format(Locale.ROOT, "%02x", b & 0xFF));
        return result.toString();
    }
}
