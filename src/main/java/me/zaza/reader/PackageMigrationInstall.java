/*
 * Downloads a JSON descriptor from a fixed release feed and validates it. It then downloads the
 * package file the descriptor points to and checks its size, SHA-256 digest, package identity,
 * version and signer set against the running app. Only then is the file moved into app-private
 * storage. fetch produces the Descriptor, download consumes it and calls verify before the move,
 * and installIntent then hands the system installer a content URI under this app's package name.
 * All network access goes through open, which follows redirects by hand so that allowed rechecks
 * every hop.
 */
package me.zaza.reader;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;
import android.net.Uri;
import android.os.Build;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Objects;
import java.util.Set;

import org.json.JSONObject;

/** Скачивает, проверяет и готовит установку canonical-пакета. */
final class PackageMigrationInstall {
    static final String FEED =
        "https://github.com/example-dev/skazka-hub-releases/releases/latest/download/package-migration.json";
    /**
     * Upper bound of 100 MiB (104,857,600 bytes), applied both to the declared size in the
     * descriptor and to the bytes actually streamed in download.
     */
    static final long LIMIT = 100L * 1024 * 1024;

    private PackageMigrationInstall() {}

    /**
     * Parsed manifest whose fields are final; construction throws IOException unless every field
     * passes the range and pattern checks, so holders of an instance can rely on those checks
     * having passed.
     */
    static final class Descriptor {
        final long code, size;
        final int minSdk;
        final String name, sha, url;

        Descriptor(JSONObject object) throws Exception {
            // Schema must be exactly 1 and the package name must match the fixed target; a missing
            // key makes the JSONObject getters throw JSONException before this comparison
            // completes.
            if (object.getInt("schema") != 1 ||
                !"com.example.skazkahub".equals(object.getString("packageName")))
                throw new IOException("Некорректный migration manifest");
            code = object.getLong("versionCode");
            size = object.getLong("size");
            minSdk = object.getInt("minSdk");
            name = object.getString("versionName");
            sha = object.getString("sha256");
            url = object.getString("apkUrl");
            // minSdk below 33 is rejected, the version name must be 1 to 64 letters, digits, dots,
            // underscores or hyphens, and the digest must be exactly 64 lowercase hex characters,
            // so an uppercase digest fails here.
            if (code < 1 || size < 1 || size > LIMIT || minSdk < 33 ||
                !name.matches("[0-9A-Za-z._-]{1,64}") ||
                !sha.matches("[a-f0-9]{64}") || !allowedApk(url))
                throw new IOException("Некорректные данные canonical APK");
        }
    }

    /**
     * Final location of the verified file inside the app's private files directory; download
     * writes its temporary part file into the same folder, so the closing move stays within one
     * directory.
     */
    static File apk(Context context) {
        return new File(new File(context.getFilesDir(), "package-migration"),
            "canonical.apk");
    }

    static Descriptor fetch() throws Exception {
        HttpURLConnection connection = open(FEED);
        try (InputStream input = connection.getInputStream();
             ByteArrayOutputStream bytes = new ByteArrayOutputStream()) {
            byte[] buffer = new byte[4096];
            for (int read; (read = input.read(buffer)) != -1; ) {
                // Caps the manifest at 64 KiB: after 63,000 bytes, a further 4,096-byte read gives
                // 67,096, which exceeds 65,536 and aborts before that chunk is written.
                if (bytes.size() + read > 64 * 1024)
                    throw new IOException("Migration manifest слишком большой");
                bytes.write(buffer, 0, read);
            }
            return new Descriptor(new JSONObject(
                bytes.toString(StandardCharsets.UTF_8)));
        } finally {
            // Runs even when the size check or JSON parsing throws, so the connection is always
            // released.
            connection.disconnect();
        }
    }

    static File download(Context context, Descriptor descriptor)
            throws Exception {
        // Rejects the declared minimum SDK before any network traffic; verify later rechecks the
        // minSdk stored inside the downloaded archive itself.
        if (descriptor.minSdk > Build.VERSION.SDK_INT)
            throw new IOException("Новая версия требует более новый Android");
        File target = apk(context);
        // Bytes go to a separate part file so the canonical path only receives a file that passed
        // every check; a failed attempt leaves the part file, and the next attempt's
        // FileOutputStream truncates it.
        File temporary = new File(target.getParentFile(), "canonical.part");
        if (!target.getParentFile().isDirectory() &&
                !target.getParentFile().mkdirs())
            throw new IOException("Не удалось создать папку миграции");
        HttpURLConnection connection = open(descriptor.url);
        long total = 0;
        try (InputStream input = connection.getInputStream();
             FileOutputStream output = new FileOutputStream(temporary)) {
            byte[] buffer = new byte[32768];
            for (int read; (read = input.read(buffer)) != -1; ) {
                total += read;
                // Aborts as soon as the running total exceeds the declared size, so an oversized
                // response never lands fully on disk.
                if (total > descriptor.size || total > LIMIT)
                    throw new IOException("Canonical APK имеет неверный размер");
                output.write(buffer, 0, read);
            }
            // Forces file contents to storage before hashing and renaming.
            output.getFD().sync();
        } finally {
            connection.disconnect();
        }
        // A short stream never trips the loop's check, so exact equality is required here; the
        // hash result is compared to the descriptor's digest string as-is.
        if (total != descriptor.size ||
            !UpdateClient.hash(temporary).equals(descriptor.sha))
            throw new IOException("Canonical APK не прошёл SHA-256");
        // Runs on the temporary file so a rejected archive is never moved to the canonical path.
        verify(context, temporary, descriptor);
        // REPLACE_EXISTING lets a newer download overwrite a canonical file left by an earlier
        // run.
        Files.move(temporary.toPath(), target.toPath(),
            StandardCopyOption.REPLACE_EXISTING);
        return target;
    }

    /**
     * Parses the archive with PackageManager and compares package name, version code, version name
     * and minSdk against the descriptor and the device. It then requires the archive's signer set
     * to equal the running app's.
     */
    static void verify(Context context, File file, Descriptor descriptor)
            throws Exception {
        PackageManager manager = context.getPackageManager();
        PackageInfo candidate = manager.getPackageArchiveInfo(file.getAbsolutePath(),
            PackageManager.GET_SIGNATURES | PackageManager.GET_SIGNING_CERTIFICATES);
        PackageInfo installed = manager.getPackageInfo(context.getPackageName(),
            PackageManager.GET_SIGNATURES | PackageManager.GET_SIGNING_CERTIFICATES);
        // A null candidate means PackageManager could not parse the file as a package archive.
        if (candidate == null ||
            !"com.example.skazkahub".equals(candidate.packageName) ||
            candidate.getLongVersionCode() != descriptor.code ||
            !Objects.equals(candidate.versionName, descriptor.name) ||
            candidate.applicationInfo == null ||
            candidate.applicationInfo.minSdkVersion > Build.VERSION.SDK_INT)
            throw new IOException("APK не является canonical Skazka Hub");
        // The signers are compared as sets, so their order and duplicates don't matter; a signer
        // present on only one side fails the check.
        if (candidate.signingInfo == null || installed.signingInfo == null ||
            !signers(candidate.signingInfo).equals(signers(installed.signingInfo)))
            throw new IOException("Подпись canonical APK не совпадает с переходной версией");
    }

    /**
     * Encodes each current content signer with toCharsString so the two packages' signers can be
     * compared as strings.
     */
    private static Set<String> signers(SigningInfo signingInfo) {
        Set<String> result = new HashSet<>();
        for (Signature signature : signingInfo.getApkContentsSigners())
            result.add(signature.toCharsString());
        return result;
    }

    /**
     * Builds an install request for a content URI whose authority is this package name plus
     * ".migration-apk". The read grant lets the installer open that URI, and NEW_TASK allows
     * starting it from a non-activity context.
     */
    static Intent installIntent(Context context) {
        Uri source = Uri.parse("content://" + context.getPackageName() +
            ".migration-apk/migration.apk");
        return new Intent(Intent.ACTION_INSTALL_PACKAGE, source)
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                Intent.FLAG_GRANT_READ_URI_PERMISSION);
    }

    /**
     * Allows six attempts, each rechecked by allowed before connecting, so at most five redirects
     * are followed; a sixth 3xx response ends the loop and throws.
     */
    private static HttpURLConnection open(String url) throws Exception {
        for (int hops = 0; hops < 6; hops++) {
            if (!allowed(url)) throw new IOException("Недоверенный адрес миграции");
            HttpURLConnection connection = (HttpURLConnection) new URL(url)
                .openConnection();
            // Automatic redirects are off so every Location target passes through allowed on the
            // next iteration.
            connection.setInstanceFollowRedirects(false);
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(30000);
            connection.setRequestProperty("User-Agent", "SkazkaHub-Migration");
            int response = connection.getResponseCode();
            if (response >= 300 && response < 400) {
                String next = connection.getHeaderField("Location");
                connection.disconnect();
                if (next == null) throw new IOException("Пустой redirect");
                // Relative Location values are resolved against the current URL before being
                // rechecked.
                url = URI.create(url).resolve(next).toString();
                continue;
            }
            if (response != 200) {
                connection.disconnect();
                throw new IOException("Migration HTTP " + response);
            }
            return connection;
        }
        throw new IOException("Слишком много redirect");
    }

    /**
     * Accepts only https on the default port, with no user info or fragment. On the feed host, the
     * path must be the feed path or satisfy allowedApk; any other host must be one of three asset
     * hosts, with any path.
     */
    private static boolean allowed(String raw) {
        try {
            URI uri = URI.create(raw);
            if (!"https".equals(uri.getScheme()) || uri.getUserInfo() != null ||
                (uri.getPort() != -1 && uri.getPort() != 443) ||
                uri.getFragment() != null) return false;
            if ("github.com".equals(uri.getHost()))
                return uri.getPath().equals(
                    "/example-dev/skazka-hub-releases/releases/latest/download/package-migration.json")
                    || allowedApk(raw);
            return Arrays.asList("release-assets.githubusercontent.com",
                "objects.githubusercontent.com",
                "github-releases.githubusercontent.com")
                .contains(uri.getHost());
        } catch (Exception ignored) {
            // Malformed strings make URI.create throw and are treated as disallowed.
            return false;
        }
    }

    /**
     * Descriptor links must name the feed host with no query string. The path must name a release
     * tag and a file that starts with the product prefix and ends in .apk.
     */
    private static boolean allowedApk(String raw) {
        try {
            URI uri = URI.create(raw);
            return "https".equals(uri.getScheme()) &&
                "github.com".equals(uri.getHost()) &&
                uri.getRawQuery() == null &&
                uri.getPath().matches(
                    "/example-dev/skazka-hub-releases/releases/download/[A-Za-z0-9._-]+/SkazkaHub-[A-Za-z0-9._-]+\\.apk");
        } catch (Exception ignored) {
            return false;
        }
    }
}
