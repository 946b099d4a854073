/*
 * Keeps one signed source package per source id: bundled seed assets and previously stored seeds
 * are verified and registered at startup, and signed registries delivered later can install,
 * disable or revoke packages. Each registered source owns a repository in the no-backup files
 * directory whose load result becomes the active package, pushed to the adapters, catalog and
 * accounts. Activation, registry application, uninstall and reinstall all run under one lock and
 * end by reloading the affected sources. Availability queries combine the active package with
 * disabled and developer-only flags read from preferences and with account policy.
 */
package me.zaza.reader;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.time.OffsetDateTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONObject;

/** Управляет верифицированным пакетом источника поверх встроенного seed. */
final class SourcePackageManager {
  /**
   * Held by every mutating entry point, so registration, reloads and registry writes never
   * interleave; the plain maps below are only changed while it is held.
   */
  private static final Object LOCK = new Object();
  /**
   * Source id to bundled seed asset path; insertion order is the order in which seeds are verified
   * at startup.
   */
  private static final Map<String, String> ASSETS = new LinkedHashMap<>();
  /**
   * Source id to package id, kept one-to-one by the collision checks in register and
   * applyRegistry.
   */
  private static final Map<String, String> identities =
      Collections.synchronizedMap(new LinkedHashMap<>());
  private static final Map<String, SourcePackageRepository> repositories = new HashMap<>();
  /**
   * Verified package currently in force per source, read without the lock by the availability
   * queries, hence concurrent.
   */
  private static final Map<String, SourcePackageDefinition> active =
      new ConcurrentHashMap<>();
  private static final Set<String> disabled = ConcurrentHashMap.newKeySet();
  private static final Set<String> developerOnly = ConcurrentHashMap.newKeySet();
  /**
   * Message from the last activate or registry application, appended by status while non-empty.
   */
  private static volatile String error = "";
  /**
   * Application context captured by activate; availability checks read it without a
   * caller-supplied context.
   */
  private static volatile Context app;

  static {
    ASSETS.put("zazaza", "sources/readmanga-ota-v1.json");
    ASSETS.put("mangalib", "sources/mangalib-ota-v1.json");
    ASSETS.put("remanga", "sources/remanga-ota-v1.json");
  }

  /**
   * Sources registered by an earlier call are skipped, so calling again only picks up seeds that
   * failed or are new, then every known source is reloaded.
   */
  static void activate(Context context, RuntimePack runtime) {
    synchronized (LOCK) {
      app = context.getApplicationContext();
      try {
        for (String sourceId : ASSETS.keySet()) {
          if (identities.containsKey(sourceId)) continue;
          try (InputStream seedInput = context.getAssets().open(ASSETS.get(sourceId))) {
            byte[] seed = read(seedInput);
            // A bundled seed that fails verification aborts the rest of the seeding and the
            // directory scan, leaving the error message set.
            register(context, SourcePackageDefinition.verify(seed, InstalledVersion.code(context)), seed);
          }
        }
        File directory =
            new File(context.getNoBackupFilesDir(), "source-packages");
        File[] installed = directory.listFiles();
        if (installed != null) {
          for (File dir : installed) {
            Path seedPath = dir.toPath().resolve("seed.json");
            // Anything other than a regular seed.json of at most 192 KiB is skipped before it is
            // read.
            if (!Files.isRegularFile(seedPath) || Files.size(seedPath) > 192 * 1024L) continue;
            try {
              byte[] storedSeed = Files.readAllBytes(seedPath);
              SourcePackageDefinition pack =
                  SourcePackageDefinition.verify(
                      storedSeed,
                      InstalledVersion.code(context));
              // A stored seed counts only when its directory name equals its own package id;
              // mismatches and verification failures are silently ignored.
              if (dir.getName().equals(pack.descriptor.packageId)) {
                register(context, pack, storedSeed);
              }
            } catch (Exception ignored) {
            }
          }
        }
        error = "";
      } catch (Exception failure) {
        error = "Не удалось обновить пакет источника";
      }
      // Runs even after a failure above, so sources registered before the failure still get their
      // active package.
      for (String sourceId : new ArrayList<>(identities.keySet())) reload(context, sourceId);
    }
  }

  private static void register(
      Context context, SourcePackageDefinition pack, byte[] raw) throws Exception {
    String sourceId = pack.descriptor.sources.get(0).sourceId;
    String packageId = pack.descriptor.packageId;
    // Besides the id formats, both directions of the mapping must stay one-to-one: with mangalib
    // already mapped to pkg-a, registering remanga with pkg-a fails, because pkg-a is present as a
    // value while the lookup for remanga yields null.
    if (!sourceId.matches("[a-z0-9][a-z0-9_-]{0,47}")
        || !packageId.matches("[a-z0-9][a-z0-9_-]{0,79}")
        || identities.containsKey(sourceId) && !packageId.equals(identities.get(sourceId))
        || identities.containsValue(packageId) && !packageId.equals(identities.get(sourceId)))
      throw new IOException("source_identity_collision");
    // A source registers only once, so the seed file, the repository and the catalog installs
    // below happen on first registration only.
    if (repositories.containsKey(sourceId)) return;
    Path directory =
        new File(context.getNoBackupFilesDir(), "source-packages/" + packageId).toPath();
    Files.createDirectories(directory);
    Path seed = directory.resolve("seed.json");
    // An existing seed is never overwritten; a new one goes to a temp file, is synced and then
    // moved atomically, so a crash leaves either no seed.json or a complete one.
    if (!Files.exists(seed)) {
      Path temporary = directory.resolve("seed.tmp");
      try (FileOutputStream output =
          new FileOutputStream(temporary.toFile())) {
        output.write(raw);
        output.getFD().sync();
      }
      Files.move(temporary, seed, StandardCopyOption.ATOMIC_MOVE);
    }
    long installedCode = InstalledVersion.code(context);
    SourcePackageRepository repository =
        new SourcePackageRepository(
            directory,
            raw,
            candidate -> {
              SourcePackageDefinition next =
                  SourcePackageDefinition.verify(candidate, installedCode);
              if (!packageId.equals(next.descriptor.packageId)
                  || !sourceId.equals(next.descriptor.sources.get(0).sourceId)
                  || !pack.manifest.canonicalBase.equals(next.manifest.canonicalBase)
                  || (pack.ota != null
                      && !pack.ota.sameIdentity(next.ota)))
                throw new IOException("source_identity_changed");
              return next;
            });
    // Revocation survives restarts because the highest revoked revision is stored per package and
    // reapplied to the new repository.
    long revoked =
        context
            .getSharedPreferences("source-ota-registry", Context.MODE_PRIVATE)
            .getLong("revoked." + packageId, 0);
    if (revoked > 0) repository.revoke(revoked);
    repositories.put(sourceId, repository);
    identities.put(sourceId, packageId);
    SourceAdapters.applyPackage(pack);
    SourceCatalog.install(pack);
    SourceAccounts.install(pack);
  }

  private static void reload(Context context, String sourceId) {
    // Captured before loading so the end of the method can tell whether listeners must be
    // notified.
    SourcePackageDefinition previous = active.get(sourceId);
    boolean wasDisabled = disabled.contains(sourceId);
    SourcePackageDefinition next;
    // Any load failure, including an unknown source, leaves the source with no active package
    // rather than propagating.
    try {
      next = repository(context, sourceId).load();
    } catch (Exception failure) {
      next = null;
    }
    if (next == null) active.remove(sourceId);
    else {
      active.put(sourceId, next);
      // The zazaza source is handed to the runtime; every other source goes to the adapters.
      if ("zazaza".equals(sourceId)) SourceRuntime.applyPackage(next);
      else SourceAdapters.applyPackage(next);
      SourceCatalog.install(next);
      SourceAccounts.install(next);
    }
    // Flags are keyed by package id, so they follow whatever applyOta last wrote for that package.
    boolean isDisabled =
        context
            .getSharedPreferences("source-ota-registry", Context.MODE_PRIVATE)
            .getBoolean("disabled." + identities.get(sourceId), false);
    if (isDisabled) disabled.add(sourceId);
    else disabled.remove(sourceId);
    boolean grouped =
        context
            .getSharedPreferences("source-ota-registry", Context.MODE_PRIVATE)
            .getBoolean("developerOnly." + identities.get(sourceId), false);
    if (grouped) developerOnly.add(sourceId);
    else developerOnly.remove(sourceId);
    if ("zazaza".equals(sourceId) && !available(sourceId))
      SourceRuntime.packageUnavailable();
    // Connections and page rules are refreshed only when a previously active package disappears,
    // changes hash or flips its disabled flag; a first activation, where previous is null,
    // notifies nobody.
    if (previous != null
        && (next == null || !previous.sha256.equals(next.sha256) || wasDisabled != isDisabled)) {
      SourceConnections.packageChanged(context, sourceId);
      ReaderSourcePages.rulesChanged();
    }
  }

  private static SourcePackageRepository repository(Context context, String sourceId) throws Exception {
    SourcePackageRepository repository = repositories.get(sourceId);
    if (repository == null) throw new IOException("Неизвестный пакет");
    return repository;
  }

  /**
   * Any exception from the registry leaves the error text untouched and skips the reload, so the
   * previously active packages remain in force.
   */
  static void applyOta(Context context, JSONObject registry) throws Exception {
    synchronized (LOCK) {
      applyRegistry(context, registry, true);
      for (String sourceId : new ArrayList<>(identities.keySet())) reload(context, sourceId);
      error = "";
    }
  }

  /**
   * One validated registry entry waiting to be applied; pack and raw are null for revoked entries
   * and for disabled entries without an envelope.
   */
  private static final class Install {
    final JSONObject row;
    final SourcePackageDefinition pack;
    final byte[] raw;

    Install(JSONObject row, SourcePackageDefinition pack, byte[] raw) {
      this.row = row;
      this.pack = pack;
      this.raw = raw;
    }
  }

  /**
   * The first loop only validates entries and collects them, so nothing is registered, revoked or
   * flagged until every entry has passed its checks.
   */
  private static void applyRegistry(
      Context context, JSONObject registry, boolean ota) throws Exception {
    if (registry == null) return;
    if (registry.getInt("schema") != 1) throw new IOException("Реестр источников не поддерживается");
    long revision = registry.getLong("revision");
    long now = System.currentTimeMillis();
    long generatedAt = OffsetDateTime.parse(registry.getString("generatedAt")).toInstant().toEpochMilli();
    long expiresAt = OffsetDateTime.parse(registry.getString("expiresAt")).toInstant().toEpochMilli();
    // A registry may be stamped up to 300000 ms ahead of the local clock; for example with now at
    // 1000000, generatedAt 1250000 passes and 1400000 fails, and expiresAt must lie after
    // generatedAt and not before now.
    if (revision < 1 || revision > 9_007_199_254_740_991L || generatedAt > now + 300_000
        || expiresAt <= generatedAt || expiresAt < now)
      throw new IOException("Реестр источников устарел");
    SharedPreferences prefs =
        context.getSharedPreferences(
            ota ? "source-ota-registry" : "source-package-registry",
            Context.MODE_PRIVATE);
    // Equal revisions are accepted, so the same registry can be applied again, but a lower
    // revision than the stored one is rejected.
    if (revision < prefs.getLong("revision", 0)) throw new IOException("Откат реестра источников запрещён");
    JSONArray entries = registry.getJSONArray("entries");
    if (entries.length() > 64) throw new IOException("Слишком большой реестр");
    Set<String> packageIds = new HashSet<>();
    Set<String> sourceIds = new HashSet<>();
    List<Install> installs = new ArrayList<>();
    for (int index = 0; index < entries.length(); index++) {
      JSONObject row = entries.getJSONObject(index);
      String packageId = row.getString("packageId");
      String state = row.getString("status");
      if (!packageId.matches("[a-z0-9][a-z0-9_-]{0,79}") || !packageIds.add(packageId)
          || !Arrays.asList("available", "disabled", "revoked").contains(state))
        throw new IOException("Некорректная запись реестра");
      // An access group is only allowed as developer, on the skazka-remanga entry, with status
      // disabled.
      if (row.has("accessGroup")
          && (!"developer".equals(row.optString("accessGroup"))
              || !"skazka-remanga".equals(packageId)
              || !"disabled".equals(state)))
        throw new IOException("invalid_source_access_group");
      long entryRevision = row.getLong("revision");
      if (entryRevision < 1 || entryRevision > 9_007_199_254_740_991L)
        throw new IOException("Некорректная ревизия источника");
      // These entries carry no package to verify; they are applied below as a revocation or as a
      // flag only.
      if ("revoked".equals(state) || "disabled".equals(state) && !row.has("envelope")) {
        installs.add(new Install(row, null, null));
        continue;
      }
      // The envelope is re-serialised with a trailing newline, and those bytes are what gets
      // verified, hashed against the entry's sha256 and later installed.
      byte[] raw = (row.getJSONObject("envelope").toString() + "\n").getBytes(StandardCharsets.UTF_8);
      SourcePackageDefinition pack =
          SourcePackageDefinition.verify(raw, InstalledVersion.code(context));
      String sourceId = pack.descriptor.sources.get(0).sourceId;
      // Besides matching the entry's id, revision and hash, each source may appear only once per
      // registry and must keep its existing package mapping.
      if (!packageId.equals(pack.descriptor.packageId)
          || entryRevision != pack.descriptor.revision
          || !row.getString("sha256").equals(pack.sha256)
          || !sourceIds.add(sourceId)
          || identities.containsKey(sourceId) && !packageId.equals(identities.get(sourceId))
          || identities.containsValue(packageId) && !packageId.equals(identities.get(sourceId)))
        throw new IOException("Пакет не соответствует реестру");
      // Already known sources let their repository vet the new bytes before anything is applied.
      if (repositories.containsKey(sourceId))
        repositories.get(sourceId).checkInstall(raw);
      installs.add(new Install(row, pack, raw));
    }
    for (Install install : installs) {
      String packageId = install.row.getString("packageId");
      String state = install.row.getString("status");
      if ("revoked".equals(state)) {
        // The stored revocation revision never decreases: with 5 stored and an entry of 3, 5 is
        // kept, while the repositories still receive 3.
        long revoked = install.row.getLong("revision");
        long old =
            context
                .getSharedPreferences("source-ota-registry", Context.MODE_PRIVATE)
                .getLong("revoked." + packageId, 0);
        if (!context
            .getSharedPreferences("source-ota-registry", Context.MODE_PRIVATE)
            .edit()
            .putLong("revoked." + packageId, Math.max(old, revoked))
            .commit()) throw new IOException("source_registry_save");
        for (Map.Entry<String, String> entry : identities.entrySet()) {
          if (packageId.equals(entry.getValue()))
            repository(context, entry.getKey()).revoke(revoked);
        }
      } else if (install.pack != null) {
        // Registration is a no-op for known sources; the install is skipped when the user has
        // uninstalled the package.
        register(context, install.pack, install.raw);
        SourcePackageRepository repository =
            repository(context, install.pack.descriptor.sources.get(0).sourceId);
        if (!repository.uninstalled()) repository.install(install.raw);
      }
      // Revoked and disabled entries both mark the package disabled; the developer-only flag
      // follows the entry's access group.
      if (ota
          && !prefs.edit()
              .putBoolean("disabled." + packageId, !"available".equals(state))
              .putBoolean("developerOnly." + packageId,
                  "developer".equals(install.row.optString("accessGroup")))
              .commit()) throw new IOException("source_registry_save");
    }
    // The revision is saved last, so a failure while applying entries leaves the old revision and
    // the same registry can be retried.
    if (!prefs.edit().putLong("revision", revision).commit())
      throw new IOException("Не удалось сохранить реестр источников");
  }

  /**
   * The stream is closed here in every case, and reading stops with an error once the total would
   * pass 192 KiB: exactly 196608 bytes pass, one more fails.
   */
  static byte[] read(InputStream input) throws IOException {
    try (input; ByteArrayOutputStream output = new ByteArrayOutputStream()) {
      byte[] chunk = new byte[8192];
      int count;
      while ((count = input.read(chunk)) != -1) {
        if (output.size() + count > 192 * 1024) throw new IOException("Пакет слишком большой");
        output.write(chunk, 0, count);
      }
      return output.toByteArray();
    }
  }

  static boolean available() {
    return available("zazaza");
  }

  /**
   * The volatile context is read once; the remanga source needs it for both the account policy and
   * the developer permission.
   */
  static boolean available(String sourceId) {
    Context context = app;
    boolean remanga = "remanga".equals(sourceId);
    return SourceGroupPolicy.available(
        sourceId,
        active.containsKey(sourceId),
        disabled.contains(sourceId),
        developerOnly.contains(sourceId),
        !remanga || context != null && SkazkaAccountAccess.policyReady(context),
        remanga
            && context != null
            && SkazkaAccountAccess.allowed(context, "developer_remanga"));
  }

  static String status(Context context) {
    return status(context, "zazaza");
  }

  /**
   * Unavailable sources get a reason text, with the developer-group wording only for remanga
   * holding an active developer-only package; otherwise the version, the verified-signature note
   * and any pending error are joined.
   */
  static String status(Context context, String sourceId) {
    SourcePackageDefinition pack = active.get(sourceId);
    return pack == null || !available(sourceId)
        ? Localization.text(
            context,
            "remanga".equals(sourceId)
                    && pack != null
                    && developerOnly.contains(sourceId)
                ? "Источник доступен только группе «Разработчик»"
                : "Пакет не установлен, отключён или отозван")
        : pack.descriptor.version
            + " · "
            + Localization.text(context, "Подпись проверена")
            + (error.isEmpty() ? "" : " · " + Localization.text(context, error));
  }

  static void uninstall(Context context) throws Exception {
    uninstall(context, "zazaza");
  }

  /**
   * The source's identity, flags and revocation stay registered, so a later reinstall can bring
   * the package back.
   */
  static void uninstall(Context context, String sourceId) throws Exception {
    synchronized (LOCK) {
      repository(context, sourceId).uninstall();
      active.remove(sourceId);
      if ("zazaza".equals(sourceId)) SourceRuntime.packageUnavailable();
      SourceConnections.set(context, sourceId, false);
      ReaderSourcePages.rulesChanged();
    }
  }

  static void reinstall(Context context) throws Exception {
    reinstall(context, "zazaza");
  }

  /**
   * The connection is switched on only after the reloaded source proves available; otherwise the
   * repository is already reinstalled but the call throws.
   */
  static void reinstall(Context context, String sourceId) throws Exception {
    synchronized (LOCK) {
      repository(context, sourceId).reinstall();
      reload(context, sourceId);
      if (!available(sourceId)) throw new IOException("Источник недоступен");
      SourceConnections.set(context, sourceId, true);
    }
  }

  /**
   * Returns the active package even when it is disabled or restricted; current gives null in those
   * cases.
   */
  static SourcePackageDefinition installed(String sourceId) {
    return active.get(sourceId);
  }

  /**
   * With no active package the reason distinguishes a stored revocation from a plain missing
   * package; otherwise the group policy decides, using the passed context instead of the stored
   * one.
   */
  static String availabilityReason(Context context, String sourceId) {
    SourcePackageDefinition pack = active.get(sourceId);
    if (pack == null) {
      String packageId = identities.get(sourceId);
      return packageId != null
              && context
                      .getSharedPreferences("source-ota-registry", Context.MODE_PRIVATE)
                      .getLong("revoked." + packageId, 0)
                  > 0
          ? "Пакет источника отозван"
          : "Пакет не установлен";
    }
    boolean remanga = "remanga".equals(sourceId);
    return SourceGroupPolicy.reason(
        sourceId,
        true,
        disabled.contains(sourceId),
        developerOnly.contains(sourceId),
        !remanga || SkazkaAccountAccess.policyReady(context),
        remanga && SkazkaAccountAccess.allowed(context, "developer_remanga"));
  }

  static SourcePackageDefinition current() {
    return current("zazaza");
  }

  static SourcePackageDefinition current(String sourceId) {
    return available(sourceId) ? active.get(sourceId) : null;
  }

  private SourcePackageManager() {}
}
