/*
 * Holds the update feed locations and validates one update.json entry against them.
 * feedCandidates() picks the feed for the running package. The constructor rejects entries for
 * another package or with out-of-range fields, and newer() decides whether a parsed entry should
 * be offered. asset() and transfer() are URL allowlists built on base(): asset() accepts only APK
 * locations, while transfer() also accepts feed files and GitHub download hosts.
 */
package me.zaza.reader;

import java.net.URI;
import java.util.Arrays;

import org.json.JSONObject;

final class UpdatePolicy {
    private static final String LEGACY_MANAGED_HOST = "legacy-updates.example",
            LEGACY_MANAGED_BASE = "https://" + LEGACY_MANAGED_HOST + "/api/update/example-hub";
    static final String OWNER = "example-owner", REPO = "https://github.com/example-owner/example-releases",
            SKAZKA_REPO = REPO, FEED = REPO + "/releases/latest/download/update.json",
            LEGACY_PACKAGE = "me.zaza.reader",
            CANONICAL_PACKAGE = "com.example.hub",  CANONICAL_FEED = REPO +
            "/releases/latest/download/update-canonical.json", MANAGED_HOST = "updates.example",
            MANAGED_FEED = "https://" + MANAGED_HOST + "/api/update/example-hub",
            MANAGED_PRIVATE_APK = MANAGED_FEED + "/private-test.apk",
            MANAGED_PREVIEW_APK = MANAGED_FEED + "/preview.apk",
            PUBLIC_RELEASE_BASE = "https://" + MANAGED_HOST
            + "/open-source/releases/example-releases";
    static final String SKAZKA_REPOSITORY = "example-releases";
    static final long LIMIT = 100L * 1024 * 1024;
    final long code, size; final int minSdk; final String name, sha, url, notes;

    static String[] feedCandidates(String packageName) {
        // Unknown package names get an empty array, so no feed is queried.
        if (CANONICAL_PACKAGE.equals(packageName)) return new String[]{MANAGED_FEED};
        if (LEGACY_PACKAGE.equals(packageName)) return new String[]{FEED};
        return new String[0];
    }
    static boolean managedArtifact(String url, String artifact) {
        return (MANAGED_FEED + "/" + artifact + ".apk").equals(url)
                || (LEGACY_MANAGED_BASE + "/" + artifact + ".apk").equals(url);
    }
    static boolean managedApk(String url) {
        return managedArtifact(url, "private-test")
                || managedArtifact(url, "preview");
    }
    /**
     * With manifest true, only the managed feed URL qualifies. Otherwise only the two managed APKs
     * on MANAGED_HOST qualify, never their copies on the legacy host.
     */
    static boolean managedCredentialRoute(String url, boolean manifest) {
        return manifest ? MANAGED_FEED.equals(url) : MANAGED_PRIVATE_APK.equals(url)
                || MANAGED_PREVIEW_APK.equals(url);
    }

    UpdatePolicy(JSONObject j) throws Exception { this(j, LEGACY_PACKAGE); }
    UpdatePolicy(JSONObject j, String packageName) throws Exception {
        if (!LEGACY_PACKAGE.equals(packageName)
                && !CANONICAL_PACKAGE.equals(packageName))
            throw new Exception("Неизвестный package приложения");
        if (j.getInt("schema") != 1
                || !j.getString("packageName").equals(packageName))
            throw new Exception("Неподходящий файл обновления");
        code = j.getLong("versionCode"); size = j.getLong("size"); minSdk = j.getInt("minSdk");
        name = j.getString("versionName"); sha = j.getString("sha256"); url = j.getString("apkUrl");
        notes = j.optString("notes");
        // The size must be between 1 and LIMIT (104857600 bytes) and minSdk at least 28. The
        // sha256 must be 64 lowercase hex characters, apkUrl must pass asset(), and notes may have
        // at most 12000 characters.
        if (code < 1 || size < 1 || size > LIMIT || minSdk < 28
                || !name.matches("[0-9A-Za-z._-]{1,64}") || !sha.matches("[a-f0-9]{64}")
                || !asset(url) || notes.length() > 12000) throw new Exception("Некорректные сведения об обновлении");
    }
    /**
     * An entry with code 42 is offered to installed code 41 on SDK 30 only if its minSdk is 30 or
     * lower. An equal code is never newer.
     */
    boolean newer(long installed, int sdk) {
        return code > installed && minSdk <= sdk;
    }
    static String repoPattern() {
        return "/" + OWNER + "/" + SKAZKA_REPOSITORY;
    }

    static boolean asset(String s) {
        try {
            URI u = URI.create(s);
            if (!base(u) || u.getRawQuery() != null) return false;
            // The two fixed managed APK URLs are accepted on either managed host here, because
            // their paths would not match the release pattern below.
            if (managedApk(s)) return true;
            if ("updates.example".equals(u.getHost())
                    || "legacy-updates.example".equals(u.getHost()))
                return u.getPath().equals(u.getRawPath()) && u.getPath().matches("/open-source/releases/" + SKAZKA_REPOSITORY + "/[A-Za-z0-9][A-Za-z0-9._-]{0,79}/[A-Za-z0-9][A-Za-z0-9._-]{0,119}\\.apk");
            return "github.com".equals(u.getHost()) && u.getPath().equals(u.getRawPath())
                && u.getPath().matches(repoPattern()
                + "/releases/download/[A-Za-z0-9._-]+/[A-Za-z0-9._-]+\\.apk")
                && !u.getPath().contains("/../");
        } catch (Exception ignored) { return false; }
    }
    static boolean base(URI u) {
        return "https".equals(u.getScheme()) && u.getUserInfo() == null
                && (u.getPort() == -1 || u.getPort() == 443) && u.getFragment() == null;
    }
    static boolean transfer(String s) {
        try {
            URI u = URI.create(s);
            if (!base(u)) return false;
            // The current managed host allows its feed URL or any asset. The legacy host allows
            // assets except the two managed APKs.
            if ("updates.example".equals(u.getHost()))
                return u.getRawQuery() == null && (s.equals(MANAGED_FEED) || asset(s));
            if ("legacy-updates.example".equals(u.getHost()))
                return !managedApk(s) && asset(s);
            if ("github.com".equals(u.getHost()))
                return u.getRawQuery() == null && u.getPath().equals(u.getRawPath())
                        && !u.getPath().contains("/../")
                        && (s.equals(FEED) || s.equals(CANONICAL_FEED) || asset(s)
                        || u.getPath().matches(repoPattern()
                        + "/releases/download/[A-Za-z0-9._-]+/update"
                        + "(?:-android9|-canonical)?\\.json"));
            // Any other host passes only if it is one of three GitHub asset hosts, and query
            // strings are not checked for them.
            return Arrays.asList(
                    "release-assets.githubusercontent.com",
                    "objects.githubusercontent.com",
                    "github-releases.githubusercontent.com").contains(u.getHost());
        } catch (Exception ignored) { return false; }
    }
}
