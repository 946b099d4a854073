/*
 * Checks three runtime rules with plain JUnit and the JDK: Ed25519Signatures.verify against
 * signatures made by the JDK's own Ed25519 provider, HttpsEndpointPolicy.normalize on accepted and
 * refused endpoint strings, and AtomicRuntimeStore's install and load across revisions. The store
 * test drives one store through a fixed sequence, so each assertion depends on what the earlier
 * installs left active.
 */
package com.talnotia.skazka.runtime;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** Signature checks, endpoint normalization and the atomic store's revision rules. */
public class RuntimeSecurityRulesTest {
    /**
     * JUnit creates a fresh folder before each test and deletes it afterwards, so the store
     * directory starts empty.
     */
    @Rule public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void ed25519AcceptsOnlyTheSignedMessageUnderItsKey() throws Exception {
        // Two independent key pairs; the second supplies a well-formed public key that did not
        // make the signature.
        KeyPair pair = KeyPairGenerator.getInstance("Ed25519").generateKeyPair();
        KeyPair other = KeyPairGenerator.getInstance("Ed25519").generateKeyPair();
        byte[] message = "pack".getBytes(StandardCharsets.UTF_8);
        Signature signer = Signature.getInstance("Ed25519");
        signer.initSign(pair.getPrivate());
        signer.update(message);
        byte[] signature = signer.sign();
        // getEncoded gives the X.509 SubjectPublicKeyInfo form of the public key, which is the
        // encoding verify receives here.
        byte[] key = pair.getPublic().getEncoded();

        assertTrue(Ed25519Signatures.verify(message, signature, key));
        assertFalse(Ed25519Signatures.verify("pack!".getBytes(StandardCharsets.UTF_8), signature, key));
        assertFalse(Ed25519Signatures.verify(message, signature, other.getPublic().getEncoded()));
        // Flipping one bit of an otherwise correct signature must make it fail; the array is
        // changed in place, so later checks see the altered bytes.
        signature[3] ^= 1;
        assertFalse(Ed25519Signatures.verify(message, signature, key));
        // A malformed key or a short signature is a refusal, not an error.
        assertFalse(Ed25519Signatures.verify(message, new byte[64], new byte[12]));
        assertFalse(Ed25519Signatures.verify(message, new byte[10], key));
    }

    @Test
    public void endpointsNormalizeToHttpsWithoutCredentialsOrTricks() {
        // Scheme and host are lower-cased, the default port 443 and the trailing slash are
        // dropped, and with true the path is kept.
        assertEquals("https://hub.example/api/runtime-pack",
                HttpsEndpointPolicy.normalize("HTTPS://Hub.Example:443/api/runtime-pack/", true));
        assertEquals("https://hub.example", HttpsEndpointPolicy.normalize("https://hub.example/", false));
        // Each string breaks one rule: plain http, user info, a non-default port, a query, a
        // fragment, a dot segment raw or percent-encoded, another scheme, and the empty string.
        for (String refused : new String[]{"http://hub.example", "https://user@hub.example",
                "https://hub.example:8443", "https://hub.example/a?x=1", "https://hub.example/a#f",
                "https://hub.example/a/../b", "https://hub.example/%2e%2e/b", "ftp://hub.example", ""}) {
            // The refused string is the assertion message, so a failure names the input that got
            // through.
            assertThrows(refused, IllegalArgumentException.class, () -> HttpsEndpointPolicy.normalize(refused, true));
        }
        // With false only the bare host, optionally with a trailing slash, is accepted; any path
        // is refused.
        assertThrows(IllegalArgumentException.class, () -> HttpsEndpointPolicy.normalize("https://hub.example/api", false));
    }

    /** Blobs are "revision:text"; anything else does not verify. */
    private static final AtomicRuntimeStore.Revision READER = bytes -> {
        String text = new String(bytes, StandardCharsets.UTF_8);
        // Text without leading digits and a colon throws IOException, the form a failed
        // verification takes for the store.
        if (!text.matches("\\d+:.*")) throw new IOException("unsigned");
        // Example: "12:abc" gives revision 12; indexOf finds the first colon, so any later colons
        // stay part of the text.
        return Long.parseLong(text.substring(0, text.indexOf(':')));
    };

    private static byte[] blob(String text) { return text.getBytes(StandardCharsets.UTF_8); }

    @Test
    public void storeKeepsTheNewestVerifiedCopyAndRefusesRollback() throws Exception {
        Path directory = folder.getRoot().toPath().resolve("store");
        // 64 is a byte limit: the 65-byte install below throws IOException.
        AtomicRuntimeStore store = new AtomicRuntimeStore(directory, 64);
        // With no builtin and nothing stored, load returns null.
        assertNull(store.load(null, READER));
        // install returns true only when it writes a new active copy; repeating revision 2 returns
        // false.
        assertTrue(store.install(null, blob("2:b"), READER));
        assertFalse(store.install(null, blob("2:b"), READER));
        // An older revision is not written and the newer copy stays active.
        assertFalse(store.install(null, blob("1:a"), READER));
        assertArrayEquals(blob("2:b"), store.load(null, READER).bytes());
        // A blob the reader rejects, or one over the size limit, throws rather than returning
        // false.
        assertThrows(IOException.class, () -> store.install(null, blob("bad"), READER));
        assertThrows(IOException.class, () -> store.install(null, new byte[65], READER));
        assertTrue(store.install(null, blob("3:c"), READER));
        // After a successful install no active.tmp file is left in the directory.
        assertFalse(Files.exists(directory.resolve("active.tmp")));

        // A builtin newer than the stored copy wins; an equal one loses to the stored copy.
        assertArrayEquals(blob("4:builtin"), store.load(blob("4:builtin"), READER).bytes());
        assertArrayEquals(blob("3:c"), store.load(blob("3:builtin"), READER).bytes());
        // Revision 3 is refused while the builtin is at 4, since it would not beat what load
        // returns.
        assertFalse(store.install(blob("4:builtin"), blob("3:d"), READER));

        // A stored file that no longer verifies is ignored.
        Files.write(directory.resolve("active"), blob("tampered"));
        // With no builtin the tampered file leaves nothing to load; with a builtin, even revision
        // 1 is returned.
        assertNull(store.load(null, READER));
        assertArrayEquals(blob("1:builtin"), store.load(blob("1:builtin"), READER).bytes());
    }
}
