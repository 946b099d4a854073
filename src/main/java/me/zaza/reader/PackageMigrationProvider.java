/*
 * Exposes a read-only migration endpoint to one other package. /bundle streams an archive written
 * by PackageMigrationArchive through a pipe, and /status returns a one-row summary cursor. Every
 * data access first passes verifyCaller, which requires a custom permission, a calling uid that
 * includes the target package, and a target signed by a certificate with the expected SHA-256
 * digest. Insert, delete and update always throw.
 */
package me.zaza.reader;

import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Binder;
import android.os.ParcelFileDescriptor;

import java.io.FileNotFoundException;
import java.util.Arrays;

public final class PackageMigrationProvider extends ContentProvider {
    @Override public boolean onCreate() { return true; }

    /**
     * Failures are raised as FileNotFoundException so openFile can throw them directly, while
     * query turns them into SecurityException. checkCallingPermission reports denied when not
     * serving an incoming IPC call.
     */
    private void verifyCaller() throws FileNotFoundException {
        Context context = getContext();
        if (context == null) throw new FileNotFoundException("context unavailable");
        if (context.checkCallingPermission("com.example.skazkahub.permission.MIGRATE") !=
                PackageManager.PERMISSION_GRANTED)
            throw new FileNotFoundException("migration permission denied");
        // A uid may be shared by several packages, so the caller passes if any package under that
        // uid is the target.
        int uid = Binder.getCallingUid();
        String[] packages = context.getPackageManager().getPackagesForUid(uid);
        if (packages == null || !Arrays.asList(packages).contains(
                "com.example.skazkahub"))
            throw new FileNotFoundException("migration caller rejected");
        // SHA-256 of the expected signing certificate
        byte[] expected = hex(
            "3406c89a905b7af6d94dd377311cdb22c3d8b4f71b46a037e8f53f667de3ba31");
        // The certificate is checked on the named target package, which the previous step tied to
        // the calling uid.
        if (!context.getPackageManager().hasSigningCertificate("com.example.skazkahub",
                expected, PackageManager.CERT_INPUT_SHA256))
            throw new FileNotFoundException("migration signer rejected");
    }

    /**
     * Converts 64 hex characters into 32 bytes, two characters per byte; for example, "ff" parses
     * to 255 and the cast stores -1. A wrong length or a non-hex pair throws, which would reject
     * every caller.
     */
    private static byte[] hex(String value) throws FileNotFoundException {
        if (value.length() != 64) throw new FileNotFoundException("bad cert digest");
        byte[] result = new byte[32];
        for (int i = 0; i < result.length; i++) try {
            result[i] = (byte) Integer.parseInt(value.substring(i * 2, i * 2 + 2), 16);
        } catch (Exception e) {
            throw new FileNotFoundException("bad cert digest");
        }
        return result;
    }

    /**
     * Maps a null URI or path to an empty string so the path comparisons never see null.
     */
    private static String path(Uri uri) { return uri == null || uri.getPath() == null ? "" : uri.getPath(); }

    /**
     * Only /bundle reports the archive type; every other path, including unknown ones, reports the
     * status item type.
     */
    @Override public String getType(Uri uri) {
        return "/bundle".equals(path(uri)) ?
            "application/vnd.skazkahub.package-migration+zip" :
            ContentResolver.CURSOR_ITEM_BASE_TYPE + "/vnd.skazkahub.migration-status";
    }

    /**
     * Serves only read mode on /bundle; every other mode or path is refused after the caller
     * check.
     */
    @Override public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        verifyCaller();
        if (!"r".equals(mode) || !"/bundle".equals(path(uri)))
            throw new FileNotFoundException("unknown migration resource");
        // Returns the read end at once while a worker thread writes the archive into the write
        // end, so the caller starts reading without waiting for the export to finish.
        ParcelFileDescriptor[] pipe;
        try { pipe = ParcelFileDescriptor.createReliablePipe(); }
        catch (Exception e) { throw new FileNotFoundException("cannot create migration pipe"); }
        Context app = getContext().getApplicationContext();
        Thread worker = new Thread(() -> {
            // The archive may close its stream before it fails, so it writes to a duplicate and
            // the pipe's own end stays open to report how the export ended.
            try (ParcelFileDescriptor.AutoCloseOutputStream output =
                     new ParcelFileDescriptor.AutoCloseOutputStream(pipe[1].dup())) {
                PackageMigrationArchive.write(app, output);
                pipe[1].close();
            } catch (Exception e) {
                try { pipe[1].closeWithError("migration export failed"); }
                catch (Exception ignored) {}
            }
        }, "SkazkaMigrationExport");
        // Daemon status keeps the export thread from holding the process alive on its own.
        worker.setDaemon(true);
        worker.start();
        return pipe[0];
    }

    @Override public Cursor query(Uri uri, String[] projection, String selection,
                                  String[] arguments, String order)
            throws IllegalArgumentException {
        // query cannot declare FileNotFoundException, so a rejected caller surfaces as
        // SecurityException.
        try { verifyCaller(); } catch (FileNotFoundException error) {
            throw new SecurityException(error.getMessage());
        }
        if (!"/status".equals(path(uri)))
            throw new IllegalArgumentException("unknown migration resource");
        // A null projection yields six default columns; a caller-supplied projection may also ask
        // for _display_name, and any unknown column is filled with null.
        String[] columns = projection == null ? new String[] {
            "ready", "packageName", "versionName", "versionCode", "records", "content"
        } : projection;
        MatrixCursor cursor = new MatrixCursor(columns);
        Object[] row = new Object[columns.length];
        Context context = getContext();
        for (int i = 0; i < columns.length; i++) switch (columns[i]) {
            // Always 1 once the caller check and path check have passed.
            case "ready": row[i] = 1; break;
            case "packageName": row[i] = context.getPackageName(); break;
            case "versionName":
                // Version lookups fall back to an empty name and a code of 0 when they throw.
                try { row[i] = InstalledVersion.name(context); }
                catch (Exception e) { row[i] = ""; }
                break;
            case "versionCode":
                try { row[i] = InstalledVersion.code(context); }
                catch (Exception e) { row[i] = 0L; }
                break;
            // These counts are not wrapped in try blocks, so their exceptions propagate to the
            // caller.
            case "records": row[i] = new LocalState(context).count(""); break;
            case "content": row[i] = new ContentStore(context).list().size(); break;
            case "_display_name": row[i] = "SkazkaHub-package-migration.zip"; break;
            default: row[i] = null; break;
        }
        cursor.addRow(row);
        return cursor;
    }

    /**
     * Write operations are rejected unconditionally.
     */
    @Override public Uri insert(Uri uri, ContentValues values) { throw new UnsupportedOperationException(); }
    @Override public int delete(Uri uri, String selection, String[] arguments) { throw new UnsupportedOperationException(); }
    @Override public int update(Uri uri, ContentValues values, String selection,
                                String[] arguments) { throw new UnsupportedOperationException(); }
}
