/*
 * Holds the process-wide choice of source manifest and source package in volatile static fields,
 * so any thread sees the latest value without locking. There are two ways to set it: applyPackage
 * installs a package definition, and apply installs a manifest from a runtime pack or falls back
 * to BUILTIN. Readers are current, remoteActive, packageReady, supports and stamp. The adapters
 * from SourceAdapters are switched in the same calls, so the manifest and the adapters change
 * together.
 */
package me.zaza.reader;

import com.talnotia.skazka.source.SourceCapability;

import org.json.JSONObject;

final class SourceRuntime {
    private static final SourceManifest BUILTIN = SourceManifest.builtin();
    /**
     * Starts as BUILTIN, and every fallback path in apply and useForTests restores BUILTIN.
     */
    private static volatile SourceManifest active = BUILTIN;
    private static volatile boolean remote;
    /**
     * Starts true, so supports depends only on the adapter until packageUnavailable is called.
     */
    private static volatile boolean packageAvailable = true;
    private static volatile SourcePackageDefinition activePackage;

    private SourceRuntime() {
    }

    static SourceManifest current() {
        return active;
    }

    static SourceAdapter adapter() {
        return SourceAdapters.current();
    }

    static boolean remoteActive() {
        return remote;
    }

    static boolean packageReady() {
        return packageAvailable;
    }

    static boolean supports(SourceCapability capability) {
        // A capability counts only while a package is available and the current adapter also
        // supports it.
        return packageAvailable && adapter().supports(capability);
    }

    static void applyPackage(SourcePackageDefinition definition) {
        activePackage = definition;
        active = definition.manifest;
        SourceAdapters.applyPackage(definition);
        // Only a revision above 1 counts as remote, so a package at revision 1 leaves remoteActive
        // false.
        remote = definition.descriptor.revision > 1;
        packageAvailable = true;
    }

    static void packageUnavailable() {
        // Leaves the active manifest and adapters in place; it only disables supports and stops
        // stamp from tagging works.
        packageAvailable = false;
        activePackage = null;
    }

    static JSONObject stamp(JSONObject work) {
        SourcePackageDefinition definition = activePackage;
        // Tags only works whose sourceId equals the active package's manifest id; any other work
        // is returned untouched. The put mutates and returns the same object, and providerId comes
        // from the first source entry.
        if (definition == null || !definition.manifest.id.equals(work.optString("sourceId"))) return work;
        try {
            return work.put("sourcePackage", new JSONObject()
                    .put("packageId", definition.descriptor.packageId)
                    .put("providerId", definition.descriptor.sources.get(0).providerId)
                    .put("version", definition.descriptor.version)
                    .put("revision", definition.descriptor.revision)
                    .put("payloadSha256", definition.sha256));
        } catch (Exception exception) {
            // Wraps the checked JSONException from put, so callers need no throws clause.
            throw new IllegalStateException(exception);
        }
    }

    static void apply(RuntimePack pack) {
        // A missing pack, or the sourceDsl feature being off, reverts to BUILTIN; activePackage
        // and packageAvailable are left as they are.
        if (pack == null || !pack.feature("sourceDsl", false)) {
            active = BUILTIN;
            SourceAdapters.apply(active);
            remote = false;
            return;
        }
        try {
            JSONObject manifest = pack.source("zazaza");
            if (manifest == null) throw new IllegalArgumentException("Source Manifest отсутствует");
            active = SourceManifest.parse(manifest);
            SourceAdapters.apply(active);
            remote = true;
        } catch (Exception exception) {
            active = BUILTIN;
            SourceAdapters.apply(active);
            remote = false;
        }
    }

    static void resetForTests() {
        activePackage = null;
        packageAvailable = true;
        active = BUILTIN;
        SourceAdapters.reset();
        remote = false;
    }

    static void useForTests(SourceManifest manifest) {
        active = manifest == null ? BUILTIN : manifest;
        SourceAdapters.apply(active);
        remote = manifest != null;
    }
}
