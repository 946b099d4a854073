/*
 * Validates a signed source-package envelope and turns it into a `SourcePackageDefinition` that
 * holds the descriptor, manifest, routing bases, account settings and a payload hash. Callers
 * enter through `verify` or `verifyWithKey`, which pass the bytes returned by `RuntimePackTrust`
 * to `parse`. `parse` checks the format, the version window, the descriptor and the rules for each
 * executor, then builds a `SourceManifest`. Only after every check passes does it call the private
 * constructor. The constructor decodes the envelope's base64 `payload` again to fill the runtime
 * fields and may replace `manifest.ota` on the manifest it receives.
 */
package me.zaza.reader;

import com.talnotia.skazka.source.SourceCapability;
import com.talnotia.skazka.source.SourceDescriptor;
import com.talnotia.skazka.source.SourceMetadata;
import com.talnotia.skazka.source.SourcePackage;
import com.talnotia.skazka.source.runtime.SourceProgramJson;

import java.io.IOException;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Base64;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

final class SourcePackageDefinition {
    static final String FORMAT = "skazka-source-installation";
    static final String ID = "skazka-readmanga";
    static final String EXECUTOR = "readmanga-html-v1";
    static final String ENVELOPE = "skazka-source-package-envelope";
    /**
     * Upper limit on the raw envelope size: 192 << 10 is 196608 bytes (192 KiB), enforced at the
     * start of `parse`.
     */
    static final int MAX_BYTES = 192 << 10;

    final SourcePackage descriptor;
    final SourceManifest manifest;
    /**
     * Holds a private clone, so later changes to the caller's array do not affect it.
     */
    final byte[] envelope;
    final String executor;
    /**
     * Taken from `rules.apiBase`, falling back to the manifest's canonical base when that key is
     * absent.
     */
    final String apiBase;
    final String imageBase;
    final SourceOtaRules ota;
    final org.json.JSONObject accountOAuth;
    final org.json.JSONObject accountSession;
    /**
     * Lowercase hex SHA-256 of the decoded `payload` bytes, not of the whole envelope.
     */
    final String sha256;

    private SourcePackageDefinition(
        SourcePackage descriptor,
        SourceManifest manifest,
        byte[] envelope
    ) throws Exception {
        this.descriptor = descriptor;
        this.manifest = manifest;
        // The clone is stored, but decoding on the next lines reads the argument array.
        this.envelope = envelope.clone();
        org.json.JSONObject outer =
            new org.json.JSONObject(new String(envelope, StandardCharsets.UTF_8));
        org.json.JSONObject program = new org.json.JSONObject(new String(
            Base64.getDecoder().decode(outer.getString("payload")),
            StandardCharsets.UTF_8));
        executor = program.getString("executor");
        // Each field below reads the same `rules` object inside the decoded program.
        apiBase = program.getJSONObject("rules")
            .optString("apiBase", manifest.canonicalBase);
        imageBase = program.getJSONObject("rules").optString("imageBase");
        org.json.JSONObject otaJson =
            program.getJSONObject("rules").optJSONObject("ota");
        // Builds a fresh `SourceOtaRules` from the first source's allowed hosts, with the
        // declarative flag derived from `executor`, as `parse` does.
        ota = otaJson == null ? null : new SourceOtaRules(otaJson,
            descriptor.sources.get(0).allowedHosts,
            "declarative-source-v1".equals(executor));
        // Overwrites the `ota` that `parse` assigned, so the manifest and this object share one
        // instance.
        if (ota != null) manifest.ota = ota;
        // Both account settings go through the same `validate` helpers that `parse` used for the
        // account-capability check.
        accountOAuth = MangaLibOAuthConfig.validate(
            program.getJSONObject("rules").optJSONObject("accountOAuth"));
        accountSession = MangaLibWebsiteSessionData.validate(
            program.getJSONObject("rules").optJSONObject("accountSession"));
        sha256 = hex(MessageDigest.getInstance("SHA-256")
            .digest(Base64.getDecoder().decode(
                outer.getString("payload"))));
    }

    static SourcePackageDefinition verify(
        byte[] envelope,
        long appVersionCode
    ) throws IOException {
        // Uses the default trust path and the `ENVELOPE` tag; the raw envelope also goes to
        // `parse` for the size check and the constructor.
        return parse(RuntimePackTrust.verifyPayload(envelope, ENVELOPE),
            envelope, appVersionCode);
    }

    static SourcePackageDefinition verifyWithKey(
        byte[] envelope,
        long appVersionCode,
        String keyId,
        byte[] publicKey
    ) throws IOException {
        // Same as `verify`, but the caller supplies the key id and public key used to check the
        // envelope.
        return parse(
            RuntimePackTrust.verifyPayloadWithKey(envelope, ENVELOPE, keyId, publicKey),
            envelope,
            appVersionCode);
    }

    private static SourcePackageDefinition parse(
        byte[] signedPayload,
        byte[] envelope,
        long appVersionCode
    ) throws IOException {
        try {
            // Measures the whole envelope, not the signed payload, against `MAX_BYTES`.
            if (envelope.length > MAX_BYTES) {
                throw new IOException("Пакет источника превышает лимит");
            }
            // A top-level value that is not a JSON object causes a `ClassCastException`, which the
            // final catch reports as a damaged package.
            org.json.JSONObject payload = (org.json.JSONObject)
                SourceProgramJson.parse(new String(
                    signedPayload, StandardCharsets.UTF_8));
            boolean declarative = "declarative-source-v1".equals(
                payload.getString("executor"));
            // Requires format `FORMAT`, schema 1, and one of four executors: declarative,
            // `EXECUTOR`, or the two API executors.
            if (!FORMAT.equals(payload.getString("format"))
                || payload.getInt("schema") != 1
                || (!declarative
                && !EXECUTOR.equals(payload.getString("executor"))
                && !"mangalib-api-v1".equals(payload.getString("executor"))
                && !"remanga-api-v1".equals(payload.getString("executor")))) {
                throw new IOException("Исполнитель пакета не поддерживается");
            }
            long minimumVersion = payload.getLong("minAppVersionCode");
            long maximumVersion = payload.getLong("maxAppVersionCode");
            // A maximum of 0 means no upper bound; a negative maximum is rejected. For example,
            // min 200 and max 0 accept app 250, but min 200 and max 240 reject app 250.
            if (minimumVersion < 1 || maximumVersion <= 0
                && maximumVersion != 0
                || maximumVersion > 0
                && maximumVersion < minimumVersion
                || appVersionCode < minimumVersion
                || maximumVersion > 0
                && appVersionCode > maximumVersion) {
                throw new IOException("Пакет несовместим с версией Hub");
            }

            org.json.JSONObject descriptorJson = payload.getJSONObject("descriptor");
            if (!"skazka-source-package".equals(descriptorJson.getString("format"))
                || descriptorJson.getInt("schemaVersion") != 1) {
                throw new IOException("Контракт пакета не поддерживается");
            }
            String packageId = descriptorJson.getString("packageId");
            long revision = descriptorJson.getLong("revision");
            List<SourceDescriptor> sources = new ArrayList<>();
            org.json.JSONArray sourceArray = descriptorJson.getJSONArray("sources");
            // Every source shares the package id and revision from the descriptor.
            for (int i = 0; i < sourceArray.length(); ++i) {
                org.json.JSONObject source = sourceArray.getJSONObject(i);
                Map<String, String> names = new LinkedHashMap<>();
                org.json.JSONObject namesJson = source.getJSONObject("names");
                java.util.Iterator<String> keys = namesJson.keys();
                while (keys.hasNext()) {
                    String key = keys.next();
                    names.put(key, namesJson.getString(key));
                }
                Set<SourceCapability> capabilities =
                    EnumSet.noneOf(SourceCapability.class);
                org.json.JSONArray capabilityArray = source.getJSONArray("capabilities");
                for (int j = 0; j < capabilityArray.length(); ++j) {
                    // A repeated capability name is an error, and an unknown name makes `valueOf`
                    // throw, which becomes the damaged-package error.
                    if (!capabilities.add(SourceCapability.valueOf(
                        capabilityArray.getString(j)))) {
                        throw new IOException("Повтор возможности");
                    }
                }
                Map<SourceMetadata.Field, SourceDescriptor.Storage> storage =
                    new EnumMap<>(SourceMetadata.Field.class);
                org.json.JSONObject storageJson =
                    source.getJSONObject("fieldStorage");
                java.util.Iterator<String> fields = storageJson.keys();
                while (fields.hasNext()) {
                    String key = fields.next();
                    // Both the field key and the storage value must be enum constant names.
                    storage.put(SourceMetadata.Field.valueOf(key),
                        SourceDescriptor.Storage.valueOf(storageJson.getString(key)));
                }
                sources.add(new SourceDescriptor(packageId,
                    source.getString("providerId"), source.getString("sourceId"),
                    source.getString("adapterVersion"), revision,
                    source.getInt("contractVersion"), names,
                    strings(source.getJSONArray("languages")),
                    strings(source.getJSONArray("allowedHosts")),
                    capabilities, storage));
            }
            SourcePackage descriptor = new SourcePackage(packageId,
                descriptorJson.getString("version"), revision,
                descriptorJson.getInt("minimumContract"),
                descriptorJson.getInt("maximumContract"), sources);
            // The package's declared contract range must include contract 1.
            if (!descriptor.compatibleWith(1)) {
                throw new IOException("Требуется новая версия контракта источников");
            }

            boolean mangaLib = "mangalib-api-v1".equals(payload.getString("executor"));
            boolean remanga = "remanga-api-v1".equals(payload.getString("executor"));
            org.json.JSONObject rules = payload.getJSONObject("rules");
            // Only the `mangaLib` executor may carry account config, and it may hold only one of
            // the two routes.
            if (!mangaLib && (rules.has("accountOAuth") || rules.has("accountSession")))
                throw new IOException("Account config belongs to MangaLib executor");
            if (rules.has("accountOAuth") && rules.has("accountSession"))
                throw new IOException("Ambiguous MangaLib account route");
            // The rules schema is checked only for these three executors; the `EXECUTOR` path
            // leaves `rules` to `SourceManifest.parse`.
            if ((mangaLib || remanga || declarative) && rules.getInt("schema") != 1) {
                throw new IOException("Неподдерживаемые правила источника");
            }
            // Every package has exactly one source. Non-declarative packages must also use the
            // fixed package, source and provider ids of their executor, while declarative ones may
            // choose their own.
            if (sources.size() != 1
                || !declarative
                    && (!(remanga ? "skazka-remanga" : mangaLib
                        ? "skazka-mangalib" : ID).equals(packageId)
                    || !(remanga ? "remanga" : mangaLib ? "mangalib" : "zazaza")
                        .equals(sources.get(0).sourceId)
                    || !(remanga ? "remanga" : mangaLib
                        ? "mangalib" : "readmanga").equals(sources.get(0).providerId))) {
                throw new IOException("Пакет не соответствует исполнителю");
            }
            SourceDescriptor source = sources.get(0);
            SourceOtaRules packageAccountOta = rules.has("ota")
                ? new SourceOtaRules(rules.getJSONObject("ota"),
                    source.allowedHosts, declarative)
                : null;
            if (packageAccountOta != null
                && packageAccountOta.raw.has("accountProtocol")) {
                // Declarative packages never pass. Protocol 3 needs `remanga` and a minimum of at
                // least 272. Protocols 1 and 2 are refused for `remanga`, and protocol 2 also for
                // `mangaLib`. For example, `mangaLib` with protocol 1 and minimum 202 passes, but
                // protocol 2 fails.
                int protocol =
                    packageAccountOta.raw.getInt("accountProtocol");
                // Account protocols are gated on the package's declared minimum host version.
                boolean supported = declarative
                    ? false
                    : protocol == 3
                        ? remanga && minimumVersion >= 272
                        : (protocol == 1 || protocol == 2)
                            && minimumVersion >= (protocol == 2 ? 203 : 202)
                            && !remanga
                            && (protocol != 2 || !mangaLib);
                if (!supported) {
                    throw new IOException("invalid_source_account_protocol");
                }
                // Each executor must declare every account operation in its list; one missing name
                // rejects the package.
                for (String operation : remanga ? new String[] {
                    "account", "accountFolders", "accountImports",
                    "accountHistory", "accountRead", "accountChapter",
                    "accountProgressRead", "accountWrite", "accountProgressWrite"
                } : mangaLib ? new String[] {
                    "accountFolders", "accountImports", "accountRead",
                    "accountWrite"
                } : new String[] {
                    "bookmarkGetAllList", "bookmarkList", "bookmarkSave"
                }) {
                    if (!packageAccountOta.operation(operation)) {
                        throw new IOException(
                            "source_account_operation_missing");
                    }
                }
            }
            if (declarative && packageAccountOta == null) {
                throw new IOException("Требуются независимые правила источника");
            }

            if (mangaLib || remanga || declarative) {
                String routeApiBase = SourceOtaRules.base(
                    rules.getString("apiBase"), true);
                String routeImageBase = SourceOtaRules.base(
                    rules.getString("imageBase"), true);
                // The hosts of both normalized bases must already appear in the source's allowed
                // hosts.
                if (!source.allowedHosts.contains(
                    URI.create(routeApiBase).getHost())
                    || !source.allowedHosts.contains(
                        URI.create(routeImageBase).getHost())) {
                    throw new IOException("Адрес источника отсутствует в контракте");
                }
                // Without OTA rules, a `mangaLib` or `remanga` package cannot move its API base
                // away from the built-in one.
                if (packageAccountOta == null && !(mangaLib
                    ? "https://api.cdnlibs.org/api"
                    : "https://api.remanga.org/api").equals(routeApiBase)) {
                    throw new IOException("Новый адрес требует OTA-правил");
                }
            }

            // The manifest comes from a factory for the three special executors; only the
            // `EXECUTOR` path builds it from the package rules.
            SourceManifest manifest = declarative
                ? SourceManifest.declarative(source.sourceId, packageAccountOta)
                : remanga ? SourceManifest.remanga() : mangaLib
                    ? SourceManifest.mangalib(source.allowedHosts)
                : SourceManifest.parse(rules);
            if (packageAccountOta != null) {
                manifest.ota = packageAccountOta;
                // OTA rules may replace routes, but not the canonical base that identifies the
                // source.
                if (!manifest.canonicalBase.equals(packageAccountOta.canonicalBase)) {
                    throw new IOException(
                        "Каноническая идентичность источника изменилась");
                }
            }
            // In `browser-cookie` mode, the account origin must equal the origin of
            // `rules.apiBase`, so cookies are sent to the same origin the API uses.
            if (declarative
                && packageAccountOta.account != null
                && "browser-cookie"
                    .equals(packageAccountOta.account.optString("mode"))
                && !SourceOtaRules.origin(rules.getString("apiBase"))
                    .equals(packageAccountOta.account.getString("origin"))) {
                throw new IOException(
                    "Account cookies require the same API origin");
            }
            // For a declarative source that declares `AUTH` or a sync capability, an account block
            // and the folders, imports and read operations are mandatory. Either sync capability
            // also requires `write`.
            if (declarative
                && (source.capabilities.contains(SourceCapability.AUTH)
                    || source.capabilities.contains(
                        SourceCapability.BOOKMARK_SYNC)
                    || source.capabilities.contains(
                        SourceCapability.PROGRESS_SYNC))) {
                if (packageAccountOta.account == null) {
                    throw new IOException(
                        "Источник не объявил способ подключения аккаунта");
                }
                for (String operation : new String[] {
                    "folders", "imports", "read"
                }) if(!packageAccountOta.operation(operation)){
                    throw new IOException(
                        "Источник не объявил операции аккаунта");
                }
                if ((source.capabilities.contains(
                    SourceCapability.BOOKMARK_SYNC)
                    || source.capabilities.contains(
                        SourceCapability.PROGRESS_SYNC))
                    && !packageAccountOta.operation("write")) {
                    throw new IOException(
                        "Источник не объявил запись и проверку аккаунта");
                }
            }
            // `browser-cookie-bearer` mode needs a minimum host version of at least 272, whatever
            // the executor.
            if (packageAccountOta != null
                && packageAccountOta.account != null
                && "browser-cookie-bearer"
                    .equals(packageAccountOta.account.optString("mode"))
                && minimumVersion < 272) {
                throw new IOException("source_account_requires_new_host");
            }
            // Any account-related capability on `remanga` requires the whole protocol-3 bearer
            // contract, including `AUTH` itself. For example, declaring only `BOOKMARK_SYNC`
            // without `AUTH` is rejected.
            if (remanga
                && (source.capabilities.contains(SourceCapability.AUTH)
                    || source.capabilities.contains(
                        SourceCapability.BOOKMARK_SYNC)
                    || source.capabilities.contains(
                        SourceCapability.PROGRESS_SYNC))
                && (packageAccountOta == null
                    || packageAccountOta.raw.optInt("accountProtocol") != 3
                    || minimumVersion < 272
                    || packageAccountOta.account == null
                    || !"browser-cookie-bearer".equals(
                        packageAccountOta.account.optString("mode"))
                    || !"auth:token".equals(
                        packageAccountOta.account.optString("cookieName"))
                    || !"https://remanga.org".equals(
                        packageAccountOta.account.optString("origin"))
                    || !source.capabilities.contains(SourceCapability.AUTH))) {
                throw new IOException("invalid_remanga_account_contract");
            }
            if (mangaLib
                && (source.capabilities.contains(SourceCapability.AUTH)
                    || source.capabilities.contains(
                        SourceCapability.BOOKMARK_SYNC)
                    || source.capabilities.contains(
                        SourceCapability.PROGRESS_SYNC))
                && !MangaLibOAuthConfig.configured(
                    MangaLibOAuthConfig.validate(
                        rules.optJSONObject("accountOAuth")))
                && !MangaLibWebsiteSessionData.configured(
                    MangaLibWebsiteSessionData.validate(
                        rules.optJSONObject("accountSession")))) {
                throw new IOException(
                    "MangaLib account capability requires a configured connection route");
            }
            // Non-declarative packages must list every manifest navigation host. Without OTA
            // rules, they must also list the executor's built-in API host and, for the two API
            // executors, its image host.
            if (!declarative
                && (!source.allowedHosts.containsAll(manifest.navigationHosts)
                || (packageAccountOta == null
                    && (!source.allowedHosts.contains(
                        remanga ? "api.remanga.org"
                            : mangaLib ? "api.cdnlibs.org" : "a.zazaza.me")
                        || mangaLib
                            && !source.allowedHosts.contains("img3.cdnlibs.org")
                        || remanga
                            && !source.allowedHosts.contains("img3.reimg2.org"))))) {
                throw new IOException("Hosts правил отсутствуют в контракте");
            }
            // Reading chapters is the one capability every package must declare.
            if (!source.capabilities.contains(SourceCapability.CHAPTER_CONTENT)) {
                throw new IOException("Пакет не поддерживает чтение");
            }
            // The constructor still runs inside this try, so a failure while decoding the payload
            // or hashing also becomes an `IOException`.
            return new SourcePackageDefinition(descriptor, manifest, envelope);
        } catch (IOException e) {
            // Validation errors raised above keep their own message and are not wrapped.
            throw e;
        } catch (Exception e) {
            // Any other failure, such as a missing JSON key, a wrong type or an unknown enum name,
            // becomes one generic damaged-package error that keeps the cause.
            throw new IOException("Пакет источника повреждён", e);
        }
    }

    /**
     * Caps a list at 64 entries and rejects duplicates; `LinkedHashSet` keeps the JSON order.
     */
    private static Set<String> strings(org.json.JSONArray array) throws Exception {
        if (array.length() > 64) throw new IOException("Слишком большой список");
        Set<String> result = new LinkedHashSet<>();
        for (int i = 0; i < array.length(); ++i) {
            if (!result.add(array.getString(i))) {
                throw new IOException("Повтор значения");
            }
        }
        return result;
    }

    /**
     * Masking with 255 turns each signed byte into 0–255, so byte -1 becomes "ff". `Locale.ROOT`
     * keeps the digits ASCII.
     */
    static String hex(byte[] value) {
        StringBuilder result = new StringBuilder();
        for (byte item : value) {
            result.append(String.format(Locale.ROOT, "%02x", item & 255));
        }
        return result.toString();
    }
}
