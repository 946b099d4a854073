/*
 * Supplies one P-256 EC key pair for signing and verifying with SHA-256. The pair is kept in the
 * Android Keystore under a fixed alias and created on first use. A signer id is computed from its
 * public key.
 */
package me.zaza.reader;

import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;

import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.cert.Certificate;
import java.security.spec.ECGenParameterSpec;

final class SkazkaSigning {
    private static final String STORE = "AndroidKeyStore";
    private static final String ALIAS = "grouple-transport-v1";

    private SkazkaSigning() {}

    /**
     * Class-level synchronization keeps two first calls from both generating a key under the
     * alias. Later calls rebuild the pair from the stored private key and the certificate's public
     * key.
     */
    static synchronized KeyPair keyPair() throws Exception {
        KeyStore store = KeyStore.getInstance(STORE);
        store.load(null);
        if (!store.containsAlias(ALIAS)) {
            KeyPairGenerator generator = KeyPairGenerator.getInstance(
                    KeyProperties.KEY_ALGORITHM_EC, STORE);
            generator.initialize(new KeyGenParameterSpec.Builder(ALIAS,
                    KeyProperties.PURPOSE_SIGN | KeyProperties.PURPOSE_VERIFY)
                    .setAlgorithmParameterSpec(new ECGenParameterSpec("secp256r1"))
                    .setDigests(KeyProperties.DIGEST_SHA256)
                    .build());
            return generator.generateKeyPair();
        }
        PrivateKey privateKey = (PrivateKey) store.getKey(ALIAS, null);
        Certificate certificate = store.getCertificate(ALIAS);
        if (privateKey == null || certificate == null)
            throw new IllegalStateException("Ключ Skazka недоступен");
        PublicKey publicKey = certificate.getPublicKey();
        return new KeyPair(publicKey, privateKey);
    }

    static String signerId() throws Exception {
        // The id stays the same on every call as long as the keystore entry is kept.
        return SkazkaPackage.sha256Hex(keyPair().getPublic().getEncoded());
    }
}
