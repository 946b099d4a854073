/*
 * Builds and checks a signed package: a zip holding two entries, manifest.json and payload.bin.
 * create validates its inputs and records the payload's size and SHA-256 and the signer's public
 * key in a JSON manifest. It signs a fixed binary encoding of chosen manifest fields with ECDSA
 * over SHA-256, then writes both entries with a zero timestamp. verify reverses this: it reads the
 * zip under size limits, checks each manifest field against the payload, recomputes the signer id
 * from the embedded key and checks the signature over the same encoding. readyMarker and
 * verifyReady add a second JSON record that ties the whole package's size and hash to its id.
 */
package me.zaza.reader;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.Base64;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import org.json.JSONObject;

/** Strict signed package container: a signed manifest and a payload stored in a zip. */
final class SkazkaPackage {
    /**
     * FORMAT, SCHEMA and TARGET are written into every manifest by create and must match exactly
     * in verify; a schema mismatch raises UnsupportedSchemaException instead of a plain
     * IOException.
     */
    static final String FORMAT = "grouple-package";
    static final String READY_FORMAT = "grouple-ready";
    static final String TARGET = "grouple";
    static final int SCHEMA = 1;
    static final int READY_SCHEMA = 1;
    static final String SIGNATURE_ALGORITHM = "SHA256withECDSA";
    /**
     * Limits in bytes: 65,536 for the manifest, 33,554,432 for the payload and 35,651,584 for the
     * whole package, leaving 2 MiB above the payload cap for the manifest and zip headers.
     */
    static final int MAX_MANIFEST_BYTES = 64 * 1024;
    static final int MAX_PAYLOAD_BYTES = 32 * 1024 * 1024;
    static final int MAX_PACKAGE_BYTES = 34 * 1024 * 1024;
    /**
     * package_id is 1 to 128 ASCII letters, digits, dots, underscores, colons or hyphens, so it
     * holds no path separator and can be used directly by fileName and readyFileName.
     */
    private static final Pattern ID = Pattern.compile("[A-Za-z0-9._:-]{1,128}");
    /**
     * kind starts with a lowercase letter or digit and has at most 64 characters, all lowercase
     * letters, digits, dots, underscores or hyphens.
     */
    private static final Pattern KIND = Pattern.compile("[a-z0-9][a-z0-9._-]{0,63}");

    private SkazkaPackage() {}

    /**
     * Thrown for an unknown manifest or marker schema, so a caller can catch this subtype first to
     * tell an unreadable version from a damaged package.
     */
    static final class UnsupportedSchemaException extends IOException {
        UnsupportedSchemaException(String message) { super(message); }
    }

    /**
     * Result of a successful verify; the accessors use opt getters on fields that verify has
     * already required to be present and valid.
     */
    static final class Verified {
        final JSONObject manifest;
        final byte[] payload;
        Verified(JSONObject manifest, byte[] payload) {
            this.manifest = manifest;
            this.payload = payload;
        }
        String packageId() { return manifest.optString("package_id"); }
        String kind() { return manifest.optString("kind"); }
        int payloadSchema() { return manifest.optInt("payload_schema"); }
        String signerId() { return manifest.optString("signer_id"); }
    }

    /**
     * Stamps created_ms with the current wall-clock time; created_ms is one of the signed fields.
     */
    static byte[] create(String packageId, String kind, int payloadSchema,
                         String payloadName, byte[] payload,
                         PrivateKey privateKey, PublicKey publicKey)
            throws Exception {
        return create(packageId, kind, payloadSchema, payloadName, payload,
                System.currentTimeMillis(), privateKey, publicKey);
    }

    /**
     * The order of steps matters: validate, build the manifest without a signature, sign
     * signingBytes of it, then add the signature field. signing_public_key is not in the signed
     * encoding; it is bound through signer_id, which is its SHA-256.
     */
    static byte[] create(String packageId, String kind, int payloadSchema,
                         String payloadName, byte[] payload,
                         long createdMs,
                         PrivateKey privateKey, PublicKey publicKey)
            throws Exception {
        validateId(packageId); validateKind(kind); validatePayloadName(payloadName);
        // Zero or a negative payloadSchema is rejected here and also in verify, which reads a
        // missing value as 0.
        if (payloadSchema < 1) throw new IOException("Некорректная версия полезной нагрузки");
        // An empty payload is allowed; only null or more than MAX_PAYLOAD_BYTES fails.
        if (payload == null || payload.length > MAX_PAYLOAD_BYTES) {
            throw new IOException("Полезная нагрузка слишком большая");
        }
        if (privateKey == null || publicKey == null) throw new IOException("Ключ подписи отсутствует");

        byte[] publicKeyBytes = publicKey.getEncoded();
        String signerPublicKey = Base64.getEncoder().encodeToString(publicKeyBytes);
        // signer_id is the 64-character lowercase hex SHA-256 of the X.509-encoded public key;
        // verify recomputes it from signing_public_key.
        String signerId = sha256Hex(publicKeyBytes);
        String payloadSha = sha256Hex(payload);
        JSONObject manifest = new JSONObject()
                .put("format", FORMAT)
                .put("schema", SCHEMA)
                .put("target", TARGET)
                .put("package_id", packageId)
                .put("kind", kind)
                .put("payload_schema", payloadSchema)
                .put("created_ms", createdMs)
                .put("payload_name", payloadName)
                .put("payload_size", payload.length)
                .put("payload_sha256", payloadSha)
                .put("signer_id", signerId)
                .put("signing_public_key", signerPublicKey)
                .put("signature_algorithm", SIGNATURE_ALGORITHM);

        Signature signature = Signature.getInstance(SIGNATURE_ALGORITHM);
        signature.initSign(privateKey);
        signature.update(signingBytes(manifest));
        manifest.put("signature", Base64.getEncoder().encodeToString(signature.sign()));

        // The size check comes after signing, so the Base64 signature and key count toward the 64
        // KiB.
        byte[] manifestBytes = manifest.toString().getBytes(StandardCharsets.UTF_8);
        if (manifestBytes.length > MAX_MANIFEST_BYTES)
            throw new IOException("Манифест слишком большой");
        // The initial capacity covers both entries plus 512 bytes of headroom;
        // ByteArrayOutputStream grows past it if needed.
        ByteArrayOutputStream out = new ByteArrayOutputStream(
                manifestBytes.length + payload.length + 512);
        try (ZipOutputStream zip = new ZipOutputStream(out, StandardCharsets.UTF_8)) {
            // A stable timestamp keeps package hashes independent of local clock time.
            ZipEntry manifestEntry = new ZipEntry("manifest.json");
            manifestEntry.setTime(0L);
            zip.putNextEntry(manifestEntry);
            zip.write(manifestBytes); zip.closeEntry();
            // The manifest is written first, but verify accepts the two entries in either order.
            ZipEntry payloadEntry = new ZipEntry("payload.bin");
            payloadEntry.setTime(0L);
            zip.putNextEntry(payloadEntry);
            zip.write(payload); zip.closeEntry();
        }
        // The zip is closed by the try block before reading, which writes the central directory;
        // bytes taken inside the block would form an incomplete archive.
        byte[] result = out.toByteArray();
        // This cap is the same one verify enforces first, so create never returns a package that
        // verify would reject for its size.
        if (result.length > MAX_PACKAGE_BYTES) throw new IOException("Пакет слишком большой");
        return result;
    }

    /**
     * Checks run from cheapest to most costly: size, zip structure, manifest fields, payload hash,
     * signer id and finally the signature. Every failure throws IOException.
     */
    static Verified verify(byte[] packageBytes) throws Exception {
        if (packageBytes == null || packageBytes.length == 0
                || packageBytes.length > MAX_PACKAGE_BYTES) {
            throw new IOException("Некорректный размер пакета");
        }
        byte[] manifestBytes = null;
        byte[] payloadBytes = null;
        Set<String> seen = new HashSet<>();
        try (ZipInputStream zip = new ZipInputStream(
                new ByteArrayInputStream(packageBytes), StandardCharsets.UTF_8)) {
            ZipEntry entry;
            while ((entry = zip.getNextEntry()) != null) {
                // Directory entries, repeated names and any name other than the two expected ones
                // all abort.
                if (entry.isDirectory()) throw new IOException("Каталоги в пакете запрещены");
                String name = entry.getName();
                // seen.add returns false for a repeated name, so a second manifest.json cannot
                // replace the first.
                if (!seen.add(name)) throw new IOException("Повторяющаяся запись в пакете");
                if ("manifest.json".equals(name))
                    manifestBytes = readLimited(zip, MAX_MANIFEST_BYTES);
                else if ("payload.bin".equals(name))
                    payloadBytes = readLimited(zip, MAX_PAYLOAD_BYTES);
                else throw new IOException("Неизвестная запись в пакете");
                zip.closeEntry();
            }
        }
        // A zip with no entries, or with only one of the two names, reaches here with a null
        // array.
        if (manifestBytes == null || payloadBytes == null || seen.size() != 2)
            throw new IOException("Неполный пакет");

        JSONObject manifest;
        try { manifest = new JSONObject(new String(manifestBytes, StandardCharsets.UTF_8)); }
        catch (Exception e) { throw new IOException("Повреждённый манифест", e); }
        // optString and optInt return defaults for missing keys, so an absent field fails these
        // checks instead of throwing JSONException; schema defaults to -1, which never equals
        // SCHEMA.
        if (!FORMAT.equals(manifest.optString("format"))) throw new IOException("Это не пакет Skazka");
        int schema = manifest.optInt("schema", -1);
        if (schema != SCHEMA) throw new UnsupportedSchemaException("Неподдерживаемая версия пакета: " + schema);
        if (!TARGET.equals(manifest.optString("target")))
            throw new IOException("Пакет предназначен для другой системы");
        validateId(manifest.optString("package_id"));
        validateKind(manifest.optString("kind"));
        validatePayloadName(manifest.optString("payload_name"));
        if (manifest.optInt("payload_schema", 0) < 1)
            throw new IOException("Некорректная версия полезной нагрузки");
        // payload_size defaults to -1 when absent, which never equals an array length. Example: a
        // 1,000-byte payload.bin with payload_size 999 is rejected here, before any hashing.
        if (manifest.optLong("payload_size", -1) != payloadBytes.length)
            throw new IOException("Размер полезной нагрузки не совпадает");
        // sha256Hex yields lowercase hex, so a stored hash written in uppercase does not match.
        if (!constantEquals(manifest.optString("payload_sha256"), sha256Hex(payloadBytes)))
            throw new IOException("Контрольная сумма полезной нагрузки не совпадает");
        if (!SIGNATURE_ALGORITHM.equals(manifest.optString("signature_algorithm")))
            throw new IOException("Недопустимый алгоритм подписи");
        byte[] publicKeyBytes, signatureBytes;
        try {
            // getString, unlike optString, throws on a missing key; that and invalid Base64 both
            // surface as one IOException.
            publicKeyBytes = Base64.getDecoder().decode(manifest.getString("signing_public_key"));
            signatureBytes = Base64.getDecoder().decode(manifest.getString("signature"));
        } catch (Exception e) { throw new IOException("Повреждены данные подписи", e); }
        // The key comes from the manifest itself, so verify accepts any EC key whose hash equals
        // signer_id; Verified.signerId exposes that id to the caller.
        if (!constantEquals(manifest.optString("signer_id"), sha256Hex(publicKeyBytes)))
            throw new IOException("Идентификатор подписанта не совпадает");
        PublicKey publicKey;
        try {
            publicKey = KeyFactory.getInstance("EC")
                    .generatePublic(new X509EncodedKeySpec(publicKeyBytes));
        } catch (Exception e) { throw new IOException("Некорректный открытый ключ", e); }
        Signature verifier = Signature.getInstance(SIGNATURE_ALGORITHM);
        verifier.initVerify(publicKey);
        // signingBytes rebuilds the field sequence that create signed, so a change to any covered
        // field, created_ms included, fails this check.
        verifier.update(signingBytes(manifest));
        if (!verifier.verify(signatureBytes))
            throw new IOException("Подпись пакета недействительна");
        return new Verified(manifest, payloadBytes);
    }

    /**
     * Verifies the package first, then returns a compact JSON marker holding its id, byte length
     * and lowercase hex SHA-256.
     */
    static String readyMarker(byte[] packageBytes) throws Exception {
        Verified verified = verify(packageBytes);
        return new JSONObject()
                .put("format", READY_FORMAT)
                .put("schema", READY_SCHEMA)
                .put("package_id", verified.packageId())
                .put("package_size", packageBytes.length)
                .put("package_sha256", sha256Hex(packageBytes))
                .toString();
    }

    /**
     * The cheap marker checks run before verify: a size mismatch catches a truncated package and a
     * hash mismatch catches altered bytes. Then comes full verification, and finally package_id
     * must equal the one in the verified manifest.
     */
    static Verified verifyReady(String markerJson, byte[] packageBytes) throws Exception {
        final JSONObject marker;
        try { marker = new JSONObject(markerJson); }
        catch (Exception e) { throw new IOException("Повреждён маркер готовности", e); }
        if (!READY_FORMAT.equals(marker.optString("format")))
            throw new IOException("Некорректный маркер готовности");
        int schema = marker.optInt("schema", -1);
        if (schema != READY_SCHEMA)
            throw new UnsupportedSchemaException("Неподдерживаемая версия маркера: " + schema);
        // Example: a marker recorded for 10,240 bytes, checked against a 4,096-byte file, fails
        // here without hashing or unzipping.
        if (marker.optLong("package_size", -1) != packageBytes.length)
            throw new IOException("Пакет загружен не полностью");
        if (!constantEquals(marker.optString("package_sha256"), sha256Hex(packageBytes)))
            throw new IOException("Контрольная сумма пакета не совпадает");
        Verified verified = verify(packageBytes);
        if (!verified.packageId().equals(marker.optString("package_id")))
            throw new IOException("Маркер относится к другому пакету");
        return verified;
    }

    /**
     * validateId admits no path separator, so the result is a plain file name such as abc.gpk.
     */
    static String fileName(String packageId) throws IOException {
        validateId(packageId); return packageId + ".gpk";
    }

    static String readyFileName(String packageId) throws IOException {
        validateId(packageId); return packageId + ".ready";
    }

    /**
     * Returns 64 lowercase hex characters; Locale.ROOT keeps the formatting independent of the
     * default locale.
     */
    static String sha256Hex(byte[] bytes) throws Exception {
        byte[] digest = MessageDigest.getInstance("SHA-256").digest(bytes);
        StringBuilder sb = new StringBuilder(digest.length * 2);
        // b & 0xff maps a negative byte into 0 to 255, so -1 prints as ff rather than as a
        // sign-extended value.
        for (byte b : digest) sb.append(String.format(Locale.ROOT, "%02x", b & 0xff));
        return sb.toString();
    }

    /**
     * Covers every manifest field except signing_public_key and signature, in a fixed order;
     * writeUTF prefixes each string with a two-byte length, so field boundaries cannot shift
     * between fields. getString, getInt and getLong throw if a field is missing.
     */
    private static byte[] signingBytes(JSONObject manifest) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (DataOutputStream out = new DataOutputStream(bytes)) {
            // Canonical length-prefixed encoding is not affected by JSON formatting.
            out.writeUTF(manifest.getString("format"));
            out.writeInt(manifest.getInt("schema"));
            out.writeUTF(manifest.getString("target"));
            out.writeUTF(manifest.getString("package_id"));
            out.writeUTF(manifest.getString("kind"));
            out.writeInt(manifest.getInt("payload_schema"));
            out.writeLong(manifest.getLong("created_ms"));
            out.writeUTF(manifest.getString("payload_name"));
            out.writeLong(manifest.getLong("payload_size"));
            out.writeUTF(manifest.getString("payload_sha256"));
            out.writeUTF(manifest.getString("signer_id"));
            out.writeUTF(manifest.getString("signature_algorithm"));
        }
        return bytes.toByteArray();
    }

    /**
     * Reads the current entry to its end and fails as soon as the decompressed total would exceed
     * limit, so a small compressed entry cannot grow past the limit in memory.
     */
    private static byte[] readLimited(ZipInputStream zip, int limit) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192]; int n;
        while ((n = zip.read(buffer)) != -1) {
            // Example: with limit 65,536 and 65,000 bytes already read, a further 8,192-byte read
            // gives 73,192 and throws before writing.
            if (out.size() + n > limit) throw new IOException("Запись в пакете превышает лимит");
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    private static void validateId(String value) throws IOException {
        if (value == null || !ID.matcher(value).matches())
            throw new IOException("Некорректный package_id");
    }
    private static void validateKind(String value) throws IOException {
        if (value == null || !KIND.matcher(value).matches())
            throw new IOException("Некорректный тип пакета");
    }
    /**
     * Accepts names of 1 to 128 characters with no slash, backslash or control character; unlike
     * package_id, other Unicode characters are allowed.
     */
    private static void validatePayloadName(String value) throws IOException {
        if (value == null || value.isEmpty() || value.length() > 128
                || value.contains("/") || value.contains("\\")) {
            throw new IOException("Некорректное имя полезной нагрузки");
        }
        for (int i = 0; i < value.length(); i++) {
            if (Character.isISOControl(value.charAt(i)))
                throw new IOException("Некорректное имя полезной нагрузки");
        }
    }

    /**
     * MessageDigest.isEqual compares the whole byte arrays rather than stopping at the first
     * differing byte; null on either side counts as unequal, and non-ASCII characters encode as
     * '?'.
     */
    private static boolean constantEquals(String a, String b) {
        if (a == null || b == null) return false;
        return MessageDigest.isEqual(a.getBytes(StandardCharsets.US_ASCII),
                b.getBytes(StandardCharsets.US_ASCII));
    }
}
