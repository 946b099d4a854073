/*
 * Checks a downloaded registry envelope against a built-in RSA public key and turns it into a
 * Verified value. verify supplies the fixed key id and key to verifyWithKey. verifyWithKey checks
 * size, envelope format, key id and algorithm, then the signature over the decoded payload bytes.
 * Only then does it parse the payload and check its revision, row count and validity window. Every
 * failure surfaces as IOException, which the client and the store catch to fall back to another
 * endpoint or stored copy.
 */
package me.zaza.reader;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.time.Instant;
import java.util.Base64;

import org.json.JSONArray;
import org.json.JSONObject;

final class SourceRegistryTrust {
    static final int MAX_BYTES = 1024 * 1024;
    static final String ENVELOPE_FORMAT = "grouple-source-registry-envelope";
    static final String PAYLOAD_FORMAT = "grouple-source-registry";
    static final String KEY_ID = "source-registry-v1";
    static final String ALGORITHM = "SHA256withRSA";
    static final int SCHEMA = 1;
    private static final String ROOT_SPKI_B64 = "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAp0QBtlhiWsWguuBGCfedjuythLFBJrcyANO7m8+wzuPP8OTudo5xfKt9Ysh71onITOavc7UDAmn36cvRg/cH2CL0U1qzLRWBiAy8Xmkfl4QS6YwNF0LA1uqIr5Gmein/DlQ8dhZM11z+V0Qe/yetyTqPJ0dxWT16iTlzjd470uReD45zqd41AZWY/C6YP8mfBi4d+L1rClPZQPMSVkpxIK3DP3UZ+wCe7ztlDySXemJkbFNzSl3jsDJRqSP/UjibT8eUULk1HQxVOXaBQMYIaeVxq6iPPN88RUm66mV+Hfae574UybwseKS4cy5BYpZ7fu4aJCGBI+85gYqd4USHfwIDAQAB";

    private SourceRegistryTrust() {
    }

    static Verified verify(byte[] envelopeBytes) throws IOException {
        return verifyWithKey(envelopeBytes, KEY_ID,
                Base64.getDecoder().decode(ROOT_SPKI_B64));
    }

    static Verified verifyWithKey(byte[] envelopeBytes, String expectedKeyId, byte[] publicSpki)
            throws IOException {
        // The envelope, and later the payload, is capped at MAX_BYTES, the same 1 MiB limit the
        // client applies while downloading.
        if (envelopeBytes == null || envelopeBytes.length == 0
                || envelopeBytes.length > MAX_BYTES)
            throw new IOException("Некорректный размер Source Registry");
        JSONObject envelope;
        try {
            envelope = new JSONObject(new String(envelopeBytes, StandardCharsets.UTF_8));
        } catch (Exception exception) {
            throw new IOException("Source Registry повреждён", exception);
        }
        if (!ENVELOPE_FORMAT.equals(envelope.optString("format"))
                || envelope.optInt("schema", -1) != SCHEMA)
            throw new IOException("Неподдерживаемый формат Source Registry");
        // The key id and algorithm must match exactly before any cryptography runs, so an envelope
        // naming any other key is rejected early.
        if (!expectedKeyId.equals(envelope.optString("keyId"))
                || !ALGORITHM.equals(envelope.optString("algorithm")))
            throw new IOException("Source Registry подписан неизвестным ключом");
        byte[] payload;
        byte[] signature;
        try {
            payload = Base64.getDecoder().decode(envelope.getString("payload"));
            signature = Base64.getDecoder().decode(envelope.getString("signature"));
        } catch (Exception exception) {
            throw new IOException("Повреждена подпись Source Registry", exception);
        }
        // SHA256withRSA signatures are as long as the key modulus, so 256 bytes matches a 2048-bit
        // key. Any other length is rejected before a verifier is created.
        if (payload.length == 0 || payload.length > MAX_BYTES || signature.length != 256)
            throw new IOException("Некорректная подпись Source Registry");
        try {
            PublicKey key = publicKey(publicSpki);
            Signature verifier = Signature.getInstance(ALGORITHM);
            verifier.initVerify(key);
            verifier.update(payload);
            if (!verifier.verify(signature))
                throw new IOException("Подпись Source Registry недействительна");
        } catch (IOException exception) {
            // Rethrowing keeps the invalid-signature message instead of wrapping it in the generic
            // failure below.
            throw exception;
        } catch (Exception exception) {
            throw new IOException("Не удалось проверить Source Registry", exception);
        }
        JSONObject data;
        try {
            // The payload is parsed only after its signature matched, so every field read from
            // here on comes from the signed bytes.
            data = new JSONObject(new String(payload, StandardCharsets.UTF_8));
        } catch (Exception exception) {
            throw new IOException("Полезная нагрузка Source Registry повреждена", exception);
        }
        if (!PAYLOAD_FORMAT.equals(data.optString("format"))
                || data.optInt("schema", -1) != SCHEMA)
            throw new IOException("Некорректная полезная нагрузка Source Registry");
        long revision = data.optLong("revision", 0L);
        if (revision < 1L)
            throw new IOException("Некорректная revision Source Registry");
        JSONArray rows = data.optJSONArray("sources");
        if (rows == null || rows.length() > 500)
            throw new IOException("Некорректный список Source Registry");
        long generatedAt = parseTime(data.optString("generatedAt"));
        long expiresAt = parseTime(data.optString("expiresAt"));
        // parseTime returns 0 for a missing or unreadable timestamp, which this check rejects. The
        // check also requires expiresAt to be strictly after generatedAt.
        if (generatedAt <= 0L || expiresAt <= generatedAt)
            throw new IOException("Некорректный срок Source Registry");
        try {
            // Rows are copied through a string round trip, so the Verified value does not share
            // its JSONArray with the parsed payload.
            return new Verified(revision, generatedAt, expiresAt,
                    new JSONArray(rows.toString()), envelopeBytes);
        } catch (Exception exception) {
            throw new IOException("Не удалось скопировать Source Registry", exception);
        }
    }

    /**
     * Text that Instant.parse cannot read yields 0 instead of an exception, leaving the range
     * check to reject it.
     */
    private static long parseTime(String value) {
        try {
            return Instant.parse(value).toEpochMilli();
        } catch (Exception ignored) {
            return 0L;
        }
    }

    private static PublicKey publicKey(byte[] spki) throws Exception {
        return KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(spki));
    }

    static final class Verified {
        final long revision;
        final long generatedAt;
        final long expiresAt;
        final JSONArray rows;
        final byte[] envelope;

        Verified(long revision, long generatedAt, long expiresAt,
                JSONArray rows, byte[] envelope) {
            this.revision = revision;
            this.generatedAt = generatedAt;
            this.expiresAt = expiresAt;
            this.rows = rows;
            // The envelope is cloned, so later changes to the caller's array cannot alter what the
            // store persists.
            this.envelope = envelope.clone();
        }

        /**
         * Expiry is inclusive, so a time equal to expiresAt still counts as fresh. The
         * non-positive branch never fires for values from verifyWithKey, which requires expiresAt
         * to exceed a positive generatedAt.
         */
        boolean fresh(long now) {
            return expiresAt <= 0L || now <= expiresAt;
        }
    }
}
