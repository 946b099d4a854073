/*
 * Decides whether a downloaded APK may be handed to the installer. The file must have the
 * manifest's exact size and SHA-256, and PackageManager must read it as this app's package with
 * the manifest's version code and name, a higher version code than the installed one, a minimum
 * SDK this device meets, and the same signer set as the running app. Any mismatch throws, so a
 * file signed by another key is never installed.
 */
package com.talnotia.skazka.update.android;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;
import android.os.Build;

import com.talnotia.skazka.update.Hashing;
import com.talnotia.skazka.update.UpdateManifest;

import java.io.File;
import java.io.IOException;
import java.util.HashSet;
import java.util.Objects;
import java.util.Set;

public final class ApkVerifier {
    private ApkVerifier() {}

    public static void verify(Context context, File file, UpdateManifest manifest) throws Exception {
        // Size and hash come first, so an archive that differs from the manifest is never parsed.
        if (!file.isFile() || file.length() != manifest.size())
            throw new IOException("Update APK size differs from the manifest");
        if (!Hashing.sha256(file.toPath()).equals(manifest.sha256()))
            throw new IOException("Update APK SHA-256 differs from the manifest");
        PackageManager manager = context.getPackageManager();
        PackageInfo candidate = manager.getPackageArchiveInfo(file.getAbsolutePath(),
                PackageManager.GET_SIGNING_CERTIFICATES);
        PackageInfo installed = manager.getPackageInfo(context.getPackageName(),
                PackageManager.GET_SIGNING_CERTIFICATES);
        if (candidate == null || !context.getPackageName().equals(candidate.packageName)
                || !manifest.packageName().equals(candidate.packageName)
                || candidate.getLongVersionCode() != manifest.versionCode()
                || !Objects.equals(candidate.versionName, manifest.versionName())
                || candidate.getLongVersionCode() <= installed.getLongVersionCode()
                || candidate.applicationInfo == null
                || candidate.applicationInfo.minSdkVersion > Build.VERSION.SDK_INT)
            throw new IOException("Update APK does not match the selected release");
        // Signers are compared as sets; a signer on only one side fails.
        if (candidate.signingInfo == null || installed.signingInfo == null
                || !signers(candidate.signingInfo).equals(signers(installed.signingInfo)))
            throw new IOException("Update APK is signed by a different key");
    }

    private static Set<String> signers(SigningInfo info) {
        Set<String> result = new HashSet<>();
        for (Signature signature : info.getApkContentsSigners()) result.add(signature.toCharsString());
        return result;
    }
}
