/*
 * Verifies Ed25519-signed JSON envelopes against the built-in root key or a supplied key and turns
 * the payload into a RuntimePack. verifyRemote and verifyRemoteWithKey both go through
 * verifyPayloadWithKey. It checks size, format, schema, key id and algorithm before checking the
 * signature over the decoded payload, and the payload then goes to RuntimePack.parse. verifyGrant
 * is a separate path that checks a signature over a domain-prefixed message in URL-safe Base64.
 * Every failure surfaces as an IOException.
 */
package me.zaza.reader;

import com.talnotia.skazka.runtime.Ed25519Signatures;
import com.talnotia.skazka.source.runtime.SourceProgramJson;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

import org.json.JSONObject;

final class RuntimePackTrust {
    static final String ENVELOPE_FORMAT = "grouple-runtime-envelope"; static final int ENVELOPE_SCHEMA = 1;
    /**
     * MAX_ENVELOPE_BYTES is 393,216, and RuntimePackClient uses the same download limit.
     */
    static final String KEY_ID = "runtime-v1"; static final String ALGORITHM = "Ed25519"; static final int MAX_ENVELOPE_BYTES = 384 * 1024;
    /**
     * Standard Base64, decoded afresh on each verification and passed to Ed25519Signatures.verify.
     */
    private static final String ROOT_V1_SPKI_B64 = "MCowBQYDK2VwAyEA3NZzgsW+D+9IYnJ8zUJlIIvBEw4BbJlw4nIngmV1PkU=";
    private RuntimePackTrust() {}

    static final class Verified {
        final RuntimePack pack; final byte[] envelope; final String keyId;
        /**
         * Holds its own copy of the raw envelope, so later changes to the caller's array do not
         * reach it.
         */
        Verified(RuntimePack pack, byte[] envelope, String keyId) { this.pack = pack; this.envelope = envelope.clone(); this.keyId = keyId; }
    }

    /** Verifies an outer envelope whose decoded payload must be a RuntimePack JSON object. */
    static Verified verifyRemote(byte[] envelopeBytes, long currentVersionCode) throws IOException {
        // The pack is parsed only after the signature passes, with currentVersionCode passed on to
        // RuntimePack.parse.
        return new Verified(RuntimePack.parse(verifyPayload(envelopeBytes, ENVELOPE_FORMAT), currentVersionCode), envelopeBytes, KEY_ID);
    }

    static Verified verifyRemoteWithKey(byte[] envelopeBytes, long currentVersionCode, String keyId, byte[] publicKey) throws IOException {
        return new Verified(RuntimePack.parse(verifyPayloadWithKey(envelopeBytes, ENVELOPE_FORMAT, keyId, publicKey), currentVersionCode), envelopeBytes, keyId);
    }

    /** Verifies an Ed25519 envelope of the given format against the built-in root key. */
    static byte[] verifyPayload(byte[] envelopeBytes, String expectedFormat) throws IOException {
        return verifyPayloadWithKey(envelopeBytes, expectedFormat, KEY_ID,
            Base64.getDecoder().decode(ROOT_V1_SPKI_B64));
    }

    static JSONObject verifyGrant(JSONObject envelope, String domain) throws IOException {
        try {
            // Grants need only the built-in key id and algorithm; there is no format or schema
            // check.
            if (!KEY_ID.equals(envelope.optString("keyId")) || !ALGORITHM.equals(envelope.optString("algorithm")))
                throw new IOException("unknown_grant_key");
            byte[] payload = Base64.getUrlDecoder().decode(envelope.getString("payload"));
            byte[] signature = Base64.getUrlDecoder().decode(envelope.getString("signature"));
            // An Ed25519 signature is always 64 bytes, and a grant payload is capped at 32,768
            // bytes.
            if (payload.length < 1 || payload.length > 32768 ||
                    signature.length != 64) throw new IOException("invalid_grant_size");
            // Signed message is the domain, a zero byte, then the payload.
            byte[] prefix = domain.getBytes(StandardCharsets.UTF_8); byte[] message = new byte[prefix.length + 1 + payload.length];
            System.arraycopy(prefix, 0, message, 0, prefix.length);
            // The zero byte is the new array's default value, so it needs no write. For example,
            // domain "ab" and a 3-byte payload give a, b, 0, then the 3 payload bytes.
            System.arraycopy(payload, 0, message, prefix.length + 1, payload.length);
            if (!Ed25519Signatures.verify(message, signature,
                    Base64.getDecoder().decode(ROOT_V1_SPKI_B64))) throw new IOException("invalid_grant_signature");
            // JSON errors here, like Base64 or missing-field errors above, fall to the generic
            // catch as invalid_signed_grant.
            return new JSONObject(new String(payload, StandardCharsets.UTF_8));
        } catch (IOException e) { throw e; }
        catch (Exception cause) { throw new IOException("invalid_signed_grant", cause); }
    }

    static byte[] verifyPayloadWithKey(byte[] envelopeBytes, String expectedFormat, String expectedKeyId, byte[] publicKey) throws IOException {
        try {
            // Both bounds are checked before parsing, so oversized input never reaches the JSON
            // parser.
            if (envelopeBytes == null || envelopeBytes.length < 1 || envelopeBytes.length > MAX_ENVELOPE_BYTES)
                throw new IOException("Некорректный размер подписанного пакета");
            // A top level that is not an object fails the cast, and the generic catch wraps that
            // error.
            JSONObject envelope = (JSONObject) SourceProgramJson.parse(new String(envelopeBytes, StandardCharsets.UTF_8));
            if (!expectedFormat.equals(envelope.optString("format")) || envelope.optInt("schema", -1) != ENVELOPE_SCHEMA)
                throw new IOException("Неподдерживаемый формат подписанного пакета");
            if (!expectedKeyId.equals(envelope.optString("keyId")) || !ALGORITHM.equals(envelope.optString("algorithm")))
                throw new IOException("Пакет подписан неизвестным ключом");

            byte[] payload = Base64.getDecoder().decode(envelope.getString("payload"));
            byte[] signature = Base64.getDecoder().decode(envelope.getString("signature"));
            // The payload limit is 262,144 bytes. Encoded, that is 349,528 Base64 characters,
            // which still fits under the envelope limit.
            if (payload.length < 1 || payload.length > MAX_ENVELOPE_BYTES - 128 * 1024 || signature.length != 64)
                throw new IOException("Некорректная подпись пакета");
            // The signature covers only the decoded payload bytes, not the envelope fields.
            if (!Ed25519Signatures.verify(payload, signature, publicKey))
                throw new IOException("Подпись пакета недействительна");
            return payload;
        } catch (IOException e) {
            // IOExceptions keep their own message, and every other error is wrapped.
            throw e;
        } catch (Exception cause) {
            throw new IOException("Не удалось проверить подпись пакета", cause);
        }
    }

}
