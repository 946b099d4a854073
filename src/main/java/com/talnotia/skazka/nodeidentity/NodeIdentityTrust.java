/*
 * Decides whether a Binder caller belongs to one of a fixed set of sibling packages by pinning
 * each package name to the SHA-256 digest of its signing certificate. isTrustedCaller maps the
 * calling UID to its packages and asks isTrustedPackage about each one. The digests are parsed
 * from hex once, when the class loads, and authority builds a provider authority from a package
 * name.
 */
package com.talnotia.skazka.nodeidentity;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Binder;
import android.os.Process;

import java.util.LinkedHashMap;
import java.util.Map;

final class NodeIdentityTrust {
    static final String SKAZKA_HUB = "com.talnotia.skazkahub";
    static final String SCREEN_AWAKE = "com.talnotia.screenawake";

    static final String SCREEN_AWAKE_LITE = "com.talnotia.screenawake.lite";
    static final String STEAM_CARD_FARMER = "com.talnotia.steamcardfarmer";
    static final String[] PACKAGES = {SKAZKA_HUB, SCREEN_AWAKE, SCREEN_AWAKE_LITE, STEAM_CARD_FARMER};

    /**
     * Built once at class load; a malformed hex entry throws there and fails class initialisation.
     */
    private static final Map<String, byte[]> CERTS = certificates();

    private NodeIdentityTrust() {
    }

    static boolean isTrustedCaller(Context context) {
        int uid = Binder.getCallingUid();
        // Calls from this app's own UID pass without any certificate check.
        if (uid == Process.myUid()) return true;
        PackageManager pm = context.getPackageManager();
        String[] packages = pm.getPackagesForUid(uid);
        if (packages == null) return false;
        // A shared UID can map to several packages, and one trusted package is enough.
        for (String pkg : packages) if (isTrustedPackage(pm, pkg)) return true;
        return false;
    }

    static boolean isTrustedPackage(PackageManager pm, String pkg) {
        byte[] expected = CERTS.get(pkg);
        // Packages outside the pinned map are rejected before the package manager is asked.
        if (expected == null) return false;
        return pm.hasSigningCertificate(pkg, expected, PackageManager.CERT_INPUT_SHA256);
    }

    static String authority(String packageName) {
        return packageName + ".skazka.node";
    }

    private static Map<String, byte[]> certificates() {
        LinkedHashMap<String, byte[]> values = new LinkedHashMap<>();
        values.put(SKAZKA_HUB, hex("3406c89a905b7af6d94dd377311cdb22c3d8b4f71b46a037e8f53f667de3ba31"));
        values.put(SCREEN_AWAKE, hex("4ad8031f7e9ad7781ba2dbd485c82fa08eb9284705052b8d48a106aed1185830"));
        // The two screen-awake editions are pinned to the same digest.
        values.put(SCREEN_AWAKE_LITE, hex("4ad8031f7e9ad7781ba2dbd485c82fa08eb9284705052b8d48a106aed1185830"));
        values.put(STEAM_CARD_FARMER, hex("fc943bcd57c9fc3ec2db2df22b03549a2185ebf352f80ec19fd6aa764ffc30a7"));
        return values;
    }

    private static byte[] hex(String value) {
        if ((value.length() & 1) != 0) throw new IllegalArgumentException("hex");
        byte[] out = new byte[value.length() >>> 1];
        for (int i = 0; i < out.length; i++) {
            int high = Character.digit(value.charAt(i << 1), 16);
            int low = Character.digit(value.charAt((i << 1) + 1), 16);
            if (high < 0 || low < 0) throw new IllegalArgumentException("hex");
            out[i] = (byte) ((high << 4) | low);
        }
        return out;
    }
}
