/*
 * Verifies Ed25519 signatures with the platform provider. The public key is an X.509
 * SubjectPublicKeyInfo in DER form, the shape of the Base64 keys the callers hold. verify answers
 * only true or false: a malformed key or signature counts as a signature that does not verify.
 */
package com.talnotia.skazka.runtime;

import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;

public final class Ed25519Signatures {
    private Ed25519Signatures() {}

    public static boolean verify(byte[] message, byte[] signature, byte[] publicKey) {
        try {
            PublicKey key = KeyFactory.getInstance("Ed25519")
                    .generatePublic(new X509EncodedKeySpec(publicKey));
            Signature verifier = Signature.getInstance("Ed25519");
            verifier.initVerify(key);
            verifier.update(message);
            return verifier.verify(signature);
        } catch (GeneralSecurityException refused) {
            return false;
        }
    }
}
