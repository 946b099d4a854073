/*
 * Checks an Ed25519 signature over a fixed purpose prefix followed by the decoded payload. On
 * success it returns the payload as UTF-8 text; every failure throws IllegalArgumentException.
 */
package com.talnotia.skazka.access;

import com.talnotia.skazka.runtime.Ed25519Signatures;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

/** Проверка Ed25519-подписи offline grant. */
public final class SignedAccessEnvelope {
    private static final byte[] PURPOSE =
        "skazka-account-offline-grant-v1\0".getBytes(StandardCharsets.UTF_8);
    private SignedAccessEnvelope() {}

    /** Принимает Base64URL-payload и 64-байтовую подпись над префиксом назначения и payload. */
    public static String verify(String payload, String signature, String publicSpki) throws Exception {
        // 86 unpadded Base64URL characters hold exactly 64 bytes, and 65,536 payload characters
        // decode to at most 49,152 bytes.
        if (payload == null || payload.length() > 65_536 || !payload.matches("[A-Za-z0-9_-]+") ||
            signature == null || !signature.matches("[A-Za-z0-9_-]{86}")) {
            throw new IllegalArgumentException("invalid_grant_envelope");
        }
        byte[] canonical = Base64.getUrlDecoder().decode(payload);
        byte[] signatureBytes = Base64.getUrlDecoder().decode(signature);
        if (canonical.length > 49_152 || signatureBytes.length != 64) {
            throw new IllegalArgumentException("invalid_grant_size");
        }
        // Prepending the prefix, with its trailing NUL, binds the signature to this purpose, so
        // the bare payload is never what is signed.
        byte[] message = new byte[PURPOSE.length + canonical.length];
        System.arraycopy(PURPOSE, 0, message, 0, PURPOSE.length);
        System.arraycopy(canonical, 0, message, PURPOSE.length, canonical.length);
        // The public key uses the standard Base64 alphabet, unlike the URL-safe payload and
        // signature.
        if (!Ed25519Signatures.verify(message, signatureBytes, Base64.getDecoder().decode(publicSpki))) {
            throw new IllegalArgumentException("invalid_grant_signature");
        }
        return new String(canonical, StandardCharsets.UTF_8);
    }
}
