/*
 * Encrypts and decrypts .skb backup files with a Recovery Key, and computes the digests the
 * backup code compares. A Recovery Key is 32 random bytes written as 64 hex digits in groups of
 * eight; spaces, dashes and case are ignored when it is read back. A file is the header "SKB1",
 * format byte 1, a 16-byte salt and an 8-byte nonce prefix, followed by chunks of at most 1 MiB of
 * plaintext, each sealed with AES-256-GCM under a key derived from the Recovery Key and the salt.
 * Each chunk's nonce holds its index, and its associated data holds the header, the index and
 * whether it is the last chunk, so reordered, dropped or appended chunks fail like a wrong key.
 */
package me.zaza.reader;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.io.PushbackInputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Base64;
import java.util.Locale;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

final class BackupCrypto {
    private static final byte[] MAGIC = {'S', 'K', 'B', '1'};
    private static final int VERSION = 1;
    /** Magic, version, salt and nonce prefix: 4 + 1 + 16 + 8 bytes. */
    private static final int HEADER = 29;
    private static final int CHUNK = 1024 * 1024;
    private static final int TAG = 16;
    private static final SecureRandom RANDOM = new SecureRandom();

    private BackupCrypto() {}

    /**
     * A fresh Recovery Key in its display form, e.g. "0a1b2c3d-…" with eight groups.
     */
    static String generateKey() {
        byte[] key = new byte[32];
        RANDOM.nextBytes(key);
        return display(hex(key));
    }

    /**
     * The canonical display form of a typed key; throws IOException when it is not 64 hex digits.
     */
    static String normalize(String recoveryKey) throws IOException {
        String compact = recoveryKey == null ? "" : recoveryKey.replaceAll("[\\s-]", "").toLowerCase(Locale.ROOT);
        if (!compact.matches("[0-9a-f]{64}")) throw new IOException("Некорректный формат Recovery Key");
        return display(compact);
    }

    private static String display(String compact) {
        StringBuilder result = new StringBuilder();
        for (int index = 0; index < compact.length(); index += 8) {
            if (index > 0) result.append('-');
            result.append(compact, index, index + 8);
        }
        return result.toString();
    }

    private static byte[] keyBytes(String recoveryKey) throws IOException {
        String compact = normalize(recoveryKey).replace("-", "");
        byte[] bytes = new byte[32];
        for (int index = 0; index < 32; index++)
            bytes[index] = (byte) Integer.parseInt(compact.substring(index * 2, index * 2 + 2), 16);
        return bytes;
    }

    /**
     * "rk1:" and 22 URL-safe characters from a SHA-256 of the key, so a server can tell which key
     * a copy needs without learning the key. An invalid key throws IllegalArgumentException.
     */
    static String fingerprint(String recoveryKey) {
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            digest.update("skazka-backup-fingerprint-v1\n".getBytes(StandardCharsets.US_ASCII));
            byte[] hash = digest.digest(keyBytes(recoveryKey));
            return "rk1:" + Base64.getUrlEncoder().withoutPadding().encodeToString(Arrays.copyOf(hash, 16));
        } catch (IOException | GeneralSecurityException error) {
            throw new IllegalArgumentException(error.getMessage(), error);
        }
    }

    /**
     * Lowercase hex SHA-256 of the file's bytes.
     */
    static String sha256(File file) throws Exception {
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        try (InputStream input = new FileInputStream(file)) {
            byte[] buffer = new byte[64 * 1024];
            for (int read; (read = input.read(buffer)) != -1; ) {
                if (Thread.currentThread().isInterrupted()) throw new InterruptedIOException("Проверка отменена");
                digest.update(buffer, 0, read);
            }
        }
        return hex(digest.digest());
    }

    private static String hex(byte[] bytes) {
        StringBuilder result = new StringBuilder();
        for (byte item : bytes) result.append(String.format(Locale.ROOT, "%02x", item & 0xff));
        return result.toString();
    }

    /**
     * Writes the encrypted copy of plain to a new temporary .skb file in directory.
     */
    static File encrypt(File directory, byte[] plain, String recoveryKey) throws Exception {
        return encrypt(directory, new ByteArrayInputStream(plain), plain.length, recoveryKey);
    }

    static File encryptFile(File directory, File plain, String recoveryKey) throws Exception {
        try (InputStream input = new FileInputStream(plain)) {
            return encrypt(directory, input, plain.length(), recoveryKey);
        }
    }

    private static File encrypt(File directory, InputStream source, long total, String recoveryKey)
            throws Exception {
        byte[] key = keyBytes(recoveryKey);
        File output = File.createTempFile("skazka-backup-", ".skb", directory);
        boolean done = false;
        try (OutputStream target = new FileOutputStream(output)) {
            byte[] header = new byte[HEADER];
            System.arraycopy(MAGIC, 0, header, 0, 4);
            header[4] = VERSION;
            byte[] random = new byte[24];
            RANDOM.nextBytes(random);
            System.arraycopy(random, 0, header, 5, 24);
            target.write(header);
            SecretKeySpec aes = derive(key, Arrays.copyOfRange(header, 5, 21));
            PushbackInputStream input = new PushbackInputStream(source, 1);
            byte[] buffer = new byte[CHUNK];
            long processed = 0;
            for (int index = 0; ; index++) {
                if (Thread.currentThread().isInterrupted()) throw new InterruptedIOException("Шифрование отменено");
                int length = input.readNBytes(buffer, 0, CHUNK);
                boolean last = length < CHUNK || atEnd(input);
                target.write(cipher(Cipher.ENCRYPT_MODE, aes, header, index, last)
                        .doFinal(buffer, 0, length));
                processed += length;
                BackupProgress.update("Шифрование резервной копии", processed, total, "bytes");
                if (last) break;
            }
            Arrays.fill(buffer, (byte) 0);
            done = true;
            return output;
        } finally {
            if (!done) output.delete();
        }
    }

    /**
     * Decrypts a whole file into memory; more than limit plaintext bytes, a wrong key or a damaged
     * file throws IOException.
     */
    static byte[] decrypt(File encrypted, String recoveryKey, int limit) throws Exception {
        ByteArrayOutputStream plain = new ByteArrayOutputStream();
        try (InputStream input = new FileInputStream(encrypted)) {
            decrypt(input, plain, recoveryKey, limit, encrypted.length());
        }
        return plain.toByteArray();
    }

    /**
     * Decrypts to a new temporary file in directory, for copies too large to hold in memory.
     */
    static File decryptFile(File directory, File encrypted, String recoveryKey) throws Exception {
        File output = File.createTempFile("skazka-restore-", ".zip", directory);
        boolean done = false;
        try (InputStream input = new FileInputStream(encrypted);
             OutputStream target = new FileOutputStream(output)) {
            decrypt(input, target, recoveryKey, Long.MAX_VALUE, encrypted.length());
            done = true;
            return output;
        } finally {
            if (!done) output.delete();
        }
    }

    private static void decrypt(InputStream source, OutputStream target, String recoveryKey, long limit,
                                long total) throws Exception {
        byte[] key = keyBytes(recoveryKey);
        byte[] header = new byte[HEADER];
        if (source.readNBytes(header, 0, HEADER) != HEADER || !Arrays.equals(MAGIC, Arrays.copyOf(header, 4))
                || header[4] != VERSION) {
            throw new IOException("Файл не является резервной копией Skazka (.skb)");
        }
        SecretKeySpec aes = derive(key, Arrays.copyOfRange(header, 5, 21));
        PushbackInputStream input = new PushbackInputStream(source, 1);
        byte[] buffer = new byte[CHUNK + TAG];
        long written = 0, read = HEADER;
        for (int index = 0; ; index++) {
            if (Thread.currentThread().isInterrupted()) throw new InterruptedIOException("Расшифровка отменена");
            int length = input.readNBytes(buffer, 0, buffer.length);
            boolean last = length < buffer.length || atEnd(input);
            byte[] plain;
            try {
                plain = cipher(Cipher.DECRYPT_MODE, aes, header, index, last).doFinal(buffer, 0, length);
            } catch (GeneralSecurityException error) {
                throw new IOException("Recovery Key не подходит к этой копии или файл повреждён");
            }
            written += plain.length;
            if (written > limit) throw new IOException("Резервная копия превышает допустимый размер");
            target.write(plain);
            Arrays.fill(plain, (byte) 0);
            read += length;
            BackupProgress.update("Расшифровка резервной копии", read, total, "bytes");
            if (last) return;
        }
    }

    private static boolean atEnd(PushbackInputStream input) throws IOException {
        int next = input.read();
        if (next == -1) return true;
        input.unread(next);
        return false;
    }

    /**
     * HMAC-SHA256 keyed by the Recovery Key over a label and the file's salt gives a fresh AES-256
     * key per file.
     */
    private static SecretKeySpec derive(byte[] key, byte[] salt) throws GeneralSecurityException {
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(key, "HmacSHA256"));
        mac.update("skazka-backup-v1".getBytes(StandardCharsets.US_ASCII));
        return new SecretKeySpec(mac.doFinal(salt), "AES");
    }

    private static Cipher cipher(int mode, SecretKeySpec key, byte[] header, int index, boolean last)
            throws GeneralSecurityException {
        byte[] nonce = ByteBuffer.allocate(12).put(header, 21, 8).putInt(index).array();
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(mode, key, new GCMParameterSpec(TAG * 8, nonce));
        cipher.updateAAD(ByteBuffer.allocate(HEADER + 5).put(header).putInt(index)
                .put((byte) (last ? 1 : 0)).array());
        return cipher;
    }
}
