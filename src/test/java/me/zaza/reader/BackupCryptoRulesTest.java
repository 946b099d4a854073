/*
 * Runs BackupCrypto over temporary files. Data sealed from a byte array or from a file must open
 * only with its own Recovery Key, even when the key is typed loosely. A wrong key, a result over
 * the caller's size limit, a malformed key, a flipped bit, a chunk chain cut short and a file of
 * another format are each refused with an IOException. The byte offsets used here assume a 29-byte
 * header followed by sealed chunks of 1 MiB of data plus 16 bytes each.
 */
package me.zaza.reader;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Locale;
import java.util.Random;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** Protected backup files: sealed with the Recovery Key and opened only with it. */
public class BackupCryptoRulesTest {
    @Rule public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void aCopyOpensWithItsKeyInAnySpellingAndWithNoOtherKey() throws Exception {
        String key = BackupCrypto.generateKey();
        // Larger than one 1 MiB chunk, so the chunk chain is exercised.
        byte[] plain = new byte[2 * 1024 * 1024 + 123];
        new Random(7).nextBytes(plain);
        File sealed = BackupCrypto.encrypt(folder.getRoot(), plain, key);
        // The bytes after the 29-byte header, taken at the plain length, must differ from the
        // input, so the data is not stored readable.
        assertFalse(Arrays.equals(plain, Arrays.copyOfRange(Files.readAllBytes(sealed.toPath()), 29, 29 + plain.length)));

        // Retypes the key with spaces for dashes, in upper case and wrapped in whitespace; decrypt
        // and fingerprint below must both read it as the same key.
        String typed = " " + key.replace("-", " ").toUpperCase(Locale.ROOT) + "\n";
        assertArrayEquals(plain, BackupCrypto.decrypt(sealed, typed, plain.length));
        File file = folder.newFile("plain.bin");
        Files.write(file.toPath(), plain);
        File sealedFile = BackupCrypto.encryptFile(folder.getRoot(), file, key);
        // The file round trip goes through encryptFile and decryptFile in the temp folder and must
        // give back exactly the input bytes.
        assertArrayEquals(plain, Files.readAllBytes(BackupCrypto.decryptFile(folder.getRoot(), sealedFile, key).toPath()));
        // Two sealings of the same data differ, but the fingerprint names the key, not the file.
        assertNotEquals(BackupCrypto.sha256(sealed), BackupCrypto.sha256(sealedFile));
        assertEquals(BackupCrypto.fingerprint(key), BackupCrypto.fingerprint(typed));
        assertTrue(BackupCrypto.fingerprint(key).matches("rk1:[A-Za-z0-9_-]{16,32}"));

        String other = BackupCrypto.generateKey();
        assertNotEquals(BackupCrypto.fingerprint(key), BackupCrypto.fingerprint(other));
        // Another generated key gets a different fingerprint, and opening with it fails with a
        // message that names the Recovery Key.
        IOException wrong = assertThrows(IOException.class, () -> BackupCrypto.decrypt(sealed, other, plain.length));
        assertTrue(wrong.getMessage().contains("Recovery Key"));
        // A result over the caller's limit is refused rather than returned.
        assertThrows(IOException.class, () -> BackupCrypto.decrypt(sealed, key, plain.length - 1));
        // A string in no key format is refused by normalize, and a key missing its first character
        // is refused by encrypt too.
        assertThrows(IOException.class, () -> BackupCrypto.normalize("not a key"));
        assertThrows(IOException.class, () -> BackupCrypto.encrypt(folder.getRoot(), plain, key.substring(1)));
    }

    @Test
    public void aDamagedOrCutCopyIsRefused() throws Exception {
        String key = BackupCrypto.generateKey();
        // Exactly 3 MiB fills three whole chunks, so dropping one below leaves the file ending on
        // a chunk boundary.
        byte[] plain = new byte[3 * 1024 * 1024];
        new Random(3).nextBytes(plain);
        File sealed = BackupCrypto.encrypt(folder.getRoot(), plain, key);
        byte[] bytes = Files.readAllBytes(sealed.toPath());

        File flipped = folder.newFile("flipped.skb");
        // Flipping one bit halfway through the file lands inside the sealed chunk data, and
        // decrypt must reject the copy.
        bytes[bytes.length / 2] ^= 1;
        Files.write(flipped.toPath(), bytes);
        assertThrows(IOException.class, () -> BackupCrypto.decrypt(flipped, key, plain.length));

        // Dropping the last whole chunk leaves a file that ends on a chunk not sealed as the last.
        File cut = folder.newFile("cut.skb");
        Files.copy(sealed.toPath(), cut.toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
        try (RandomAccessFile file = new RandomAccessFile(cut, "rw")) {
            // The length is 29 + 2 × (1 048 576 + 16) = 2 097 213 bytes, which keeps the header
            // and the first two chunks whole.
            file.setLength(29 + 2L * (1024 * 1024 + 16));
        }
        assertThrows(IOException.class, () -> BackupCrypto.decrypt(cut, key, plain.length));

        File foreign = folder.newFile("foreign.skb");
        // JSON text that carries a backup format marker but no sealed header must not be taken as
        // a protected copy.
        Files.write(foreign.toPath(), "{\"format\":\"zaza-reader-backup\"}".getBytes());
        assertThrows(IOException.class, () -> BackupCrypto.decrypt(foreign, key, plain.length));
    }
}
