/*
 * The native description of one installable APK: package, version, minimum Android level, exact
 * size and SHA-256, download URL and release notes. Selection compares it field by field with the
 * update identity, and ApkVerifier checks the downloaded file against it.
 */
package com.talnotia.skazka.update;

public record UpdateManifest(int schema, String packageName, long versionCode, String versionName,
                             int minSdk, long size, String sha256, String apkUrl, String notes) {
}
