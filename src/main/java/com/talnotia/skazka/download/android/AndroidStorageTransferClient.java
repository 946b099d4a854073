package com.talnotia.skazka.download.android;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.DocumentsContract;

import com.talnotia.skazka.download.DownloadErrorCategory;
import com.talnotia.skazka.download.DownloadException;
import com.talnotia.skazka.download.HttpTransferClient;
import com.talnotia.skazka.download.HttpTransferRequest;
import com.talnotia.skazka.download.HttpTransferResult;
import com.talnotia.skazka.download.MirrorSet;
import com.talnotia.skazka.download.MirrorTransferClient;
import com.talnotia.skazka.download.MirrorTransferResult;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.SyncFailedException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.UUID;

/**
 * Android transfer boundary for content URIs and SAF trees.
 *
 * <p>Downloads are first fetched by {@link HttpTransferClient} or a mirror client into an
 * app-private staging directory. Only the staging file is then written to the selected
 * Android storage destination.</p>
 */
public final class AndroidStorageTransferClient {

    private final Context context;
    private final ContentResolver resolver;
    private final HttpTransferClient transferClient;
    private final Path stagingDirectory;

    public AndroidStorageTransferClient(Context context, HttpTransferClient transferClient) {
        if (context == null || transferClient == null) {
            throw new IllegalArgumentException("Context and transfer client are required");
        }
        this.context = context.getApplicationContext();
        this.resolver = this.context.getContentResolver();
        this.transferClient = transferClient;
        File root = new File(this.context.getCacheDir(), "skazka-download-staging");
        if (!root.exists() && !root.mkdirs() && !root.isDirectory()) {
            throw new IllegalStateException("Unable to create Skazka download staging directory");
        }
        this.stagingDirectory = root.toPath();
    }

    public HttpTransferResult download(HttpTransferRequest request, Uri targetUri) throws IOException {
        requireContentUri(targetUri);
        Path stagingPath = stagingPath("content", targetUri.toString(), request.uri().toString());
        HttpTransferResult result = transferClient.download(request, stagingPath);
        commitVerified(stagingPath, targetUri);
        Files.deleteIfExists(stagingPath);
        return result;
    }

    public MirrorTransferResult download(MirrorTransferClient mirrorClient,
                                         MirrorSet mirrorSet,
                                         HttpTransferRequest request,
                                         Uri targetUri) throws IOException {
        if (mirrorClient == null || mirrorSet == null) {
            throw new IllegalArgumentException("Mirror client and mirror set are required");
        }
        requireContentUri(targetUri);
        Path stagingPath = stagingPath("content", targetUri.toString(), request.uri().toString());
        MirrorTransferResult result = mirrorClient.download(mirrorSet, request, stagingPath);
        commitVerified(stagingPath, targetUri);
        Files.deleteIfExists(stagingPath);
        return result;
    }

    public HttpTransferResult downloadToTree(HttpTransferRequest request,
                                             Uri treeUri,
                                             String displayName,
                                             String mimeType) throws IOException {
        requireTreeUri(treeUri);
        String verifiedName = requireName(displayName);
        Path stagingPath = stagingPath("tree", treeUri.toString(), verifiedName, request.uri().toString());
        HttpTransferResult result = transferClient.download(request, stagingPath);
        commitVerifiedToTree(stagingPath, treeUri, verifiedName, requireMime(mimeType));
        Files.deleteIfExists(stagingPath);
        return result;
    }

    public MirrorTransferResult downloadToTree(MirrorTransferClient mirrorClient,
                                               MirrorSet mirrorSet,
                                               HttpTransferRequest request,
                                               Uri treeUri,
                                               String displayName,
                                               String mimeType) throws IOException {
        if (mirrorClient == null || mirrorSet == null) {
            throw new IllegalArgumentException("Mirror client and mirror set are required");
        }
        requireTreeUri(treeUri);
        String verifiedName = requireName(displayName);
        Path stagingPath = stagingPath("tree", treeUri.toString(), verifiedName, request.uri().toString());
        MirrorTransferResult result = mirrorClient.download(mirrorSet, request, stagingPath);
        commitVerifiedToTree(stagingPath, treeUri, verifiedName, requireMime(mimeType));
        Files.deleteIfExists(stagingPath);
        return result;
    }

    /**
     * Overwrites the selected content document from an already verified staging file.
     *
     * @param stagedFile verified app-private staging file
     * @param targetUri selected content URI
     */
    public void commitVerified(Path stagedFile, Uri targetUri) throws IOException {
        requireContentUri(targetUri);
        if (stagedFile == null || !Files.isRegularFile(stagedFile)) {
            throw new IllegalArgumentException("Verified staging file is required");
        }
        try {
            writeContent(stagedFile, targetUri);
        } catch (SecurityException denied) {
            throw new DownloadException(DownloadErrorCategory.PERMISSION_DENIED, 0,
                    "Content URI write permission denied", denied);
        }
    }

    /**
     * Commits a verified staging file to a SAF tree.
     *
     * <p>The target name remains exact. A provider rename swap is used when the provider
     * supports renaming; otherwise the bytes are written directly into the existing document.</p>
     *
     * @return the final committed SAF child document URI
     */
    public Uri commitVerifiedToTree(Path stagedFile,
                                    Uri treeUri,
                                    String displayName,
                                    String mimeType) throws IOException {
        requireTreeUri(treeUri);
        if (stagedFile == null || !Files.isRegularFile(stagedFile)) {
            throw new IllegalArgumentException("Verified staging file is required");
        }
        String verifiedName = requireName(displayName);
        String verifiedMime = requireMime(mimeType);
        Uri parent = parentDocumentUri(treeUri);
        Uri existing = findChild(treeUri, verifiedName);
        String token = UUID.randomUUID().toString();
        String temporaryName = "." + verifiedName + ".skazka-part-" + token;
        Uri temporary = null;
        try {
            temporary = DocumentsContract.createDocument(resolver, parent, verifiedMime, temporaryName);
            if (temporary == null) {
                throw new IOException("SAF provider refused temporary document creation");
            }
            writeContent(stagedFile, temporary);
            if (existing == null) {
                Uri committed = tryRename(temporary, verifiedName);
                if (committed != null) {
                    return committed;
                }
                Uri direct = DocumentsContract.createDocument(resolver, parent, verifiedMime, verifiedName);
                if (direct == null) {
                    throw new IOException("SAF provider refused final document creation");
                }
                writeContent(stagedFile, direct);
                deleteQuietly(temporary);
                return direct;
            }

            String backupName = "." + verifiedName + ".skazka-backup-" + token;
            Uri backup = tryRename(existing, backupName);
            if (backup != null) {
                Uri committed = tryRename(temporary, verifiedName);
                if (committed == null) {
                    tryRename(backup, verifiedName);
                    deleteQuietly(temporary);
                    throw new IOException("SAF provider failed verified rename swap");
                }
                deleteQuietly(backup);
                return committed;
            }

            writeContent(stagedFile, existing);
            deleteQuietly(temporary);
            return existing;
        } catch (IOException failure) {
            if (temporary != null) {
                deleteQuietly(temporary);
            }
            throw failure;
        } catch (SecurityException denied) {
            if (temporary != null) {
                deleteQuietly(temporary);
            }
            throw new DownloadException(DownloadErrorCategory.PERMISSION_DENIED, 0,
                    "SAF tree write permission denied", denied);
        }
    }

    /**
     * Persists the caller's SAF grant, keeping only the read and write access flags.
     */
    public static void takePersistableTreePermission(Context context, Uri treeUri, int grantFlags) {
        if (context == null) {
            throw new IllegalArgumentException("Context is required");
        }
        requireTreeUri(treeUri);
        int access = grantFlags & (Intent.FLAG_GRANT_READ_URI_PERMISSION
                | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        if (access == 0) {
            throw new IllegalArgumentException("Read and/or write grant flag is required");
        }
        context.getContentResolver().takePersistableUriPermission(treeUri, access);
    }

    /** Finds an existing direct child document by exact display name. */
    public Uri findChild(Uri treeUri, String displayName) throws IOException {
        requireTreeUri(treeUri);
        String verifiedName = requireName(displayName);
        String rootDocumentId = DocumentsContract.getTreeDocumentId(treeUri);
        Uri children = DocumentsContract.buildChildDocumentsUriUsingTree(treeUri, rootDocumentId);
        String[] projection = new String[] {
                DocumentsContract.Document.COLUMN_DOCUMENT_ID,
                DocumentsContract.Document.COLUMN_DISPLAY_NAME
        };
        try (Cursor cursor = resolver.query(children, projection, null, null, null)) {
            if (cursor == null) {
                return null;
            }
            int idColumn = cursor.getColumnIndexOrThrow(DocumentsContract.Document.COLUMN_DOCUMENT_ID);
            int nameColumn = cursor.getColumnIndexOrThrow(DocumentsContract.Document.COLUMN_DISPLAY_NAME);
            while (cursor.moveToNext()) {
                if (verifiedName.equals(cursor.getString(nameColumn))) {
                    return DocumentsContract.buildDocumentUriUsingTree(
                            treeUri, cursor.getString(idColumn));
                }
            }
        } catch (SecurityException denied) {
            throw new DownloadException(DownloadErrorCategory.PERMISSION_DENIED, 0,
                    "SAF tree read permission denied", denied);
        }
        return null;
    }

    public Path stagingDirectory() {
        return stagingDirectory;
    }

    private Path stagingPath(String... parts) {
        MessageDigest digest = sha256Digest();
        for (String part : parts) {
            if (part != null) {
                digest.update(part.getBytes(StandardCharsets.UTF_8));
            }
            digest.update((byte) 0);
        }
        return stagingDirectory.resolve(hex(digest.digest()) + ".bin");
    }

    private void writeContent(Path stagedFile, Uri targetUri) throws IOException {
        long expectedSize = Files.size(stagedFile);
        long copied;
        try (ParcelFileDescriptor descriptor = resolver.openFileDescriptor(targetUri, "rwt")) {
            if (descriptor == null) {
                throw new FileNotFoundException("Content provider returned no file descriptor");
            }
            try (InputStream input = Files.newInputStream(stagedFile);
                 FileOutputStream output = new FileOutputStream(descriptor.getFileDescriptor())) {
                copied = copy(input, output);
                output.flush();
                try {
                    output.getFD().sync();
                } catch (SyncFailedException ignored) {
                    // Syncing is best effort.
                }
            }
        } catch (FileNotFoundException rwtUnsupported) {
            try (InputStream input = Files.newInputStream(stagedFile);
                 OutputStream output = resolver.openOutputStream(targetUri, "w")) {
                if (output == null) {
                    throw new FileNotFoundException("Content provider returned no output stream");
                }
                copied = copy(input, output);
                output.flush();
            }
        }
        if (copied != expectedSize) {
            throw new DownloadException(DownloadErrorCategory.CONTENT_TRUNCATED,
                    "Content URI commit length mismatch");
        }
    }

    private static long copy(InputStream input, OutputStream output) throws IOException {
        byte[] buffer = new byte[32 * 1024];
        long total = 0L;
        int read;
        while ((read = input.read(buffer)) != -1) {
            output.write(buffer, 0, read);
            total += read;
        }
        return total;
    }

    private Uri parentDocumentUri(Uri treeUri) {
        String rootDocumentId = DocumentsContract.getTreeDocumentId(treeUri);
        return DocumentsContract.buildDocumentUriUsingTree(treeUri, rootDocumentId);
    }

    private Uri tryRename(Uri document, String displayName) {
        try {
            return DocumentsContract.renameDocument(resolver, document, displayName);
        } catch (FileNotFoundException | SecurityException ignored) {
            return null;
        }
    }

    private void deleteQuietly(Uri document) {
        try {
            DocumentsContract.deleteDocument(resolver, document);
        } catch (FileNotFoundException | SecurityException ignored) {
        }
    }

    private static void requireContentUri(Uri uri) {
        if (uri == null || !ContentResolver.SCHEME_CONTENT.equalsIgnoreCase(uri.getScheme())) {
            throw new IllegalArgumentException("content:// URI is required");
        }
    }

    private static void requireTreeUri(Uri treeUri) {
        requireContentUri(treeUri);
        if (!DocumentsContract.isTreeUri(treeUri)) {
            throw new IllegalArgumentException("SAF tree URI is required");
        }
    }

    private static String requireName(String displayName) {
        String verified = displayName == null ? "" : displayName.trim();
        if (verified.isEmpty() || verified.contains("/") || verified.contains("\u0000")) {
            throw new IllegalArgumentException("Valid SAF display name is required");
        }
        return verified;
    }

    private static String requireMime(String mimeType) {
        String verified = mimeType == null ? "" : mimeType.trim();
        if (verified.isEmpty()) {
            throw new IllegalArgumentException("MIME type is required");
        }
        return verified;
    }

    private static MessageDigest sha256Digest() {
        try {
            return MessageDigest.getInstance("SHA-256");
        } catch (NoSuchAlgorithmException impossible) {
            throw new IllegalStateException("SHA-256 is unavailable", impossible);
        }
    }

    private static String hex(byte[] bytes) {
        char[] alphabet = "0123456789abcdef".toCharArray();
        char[] result = new char[bytes.length * 2];
        for (int index = 0; index < bytes.length; index++) {
            int value = bytes[index] & 0xff;
            result[index * 2] = alphabet[value >>> 4];
            result[index * 2 + 1] = alphabet[value & 0x0f];
        }
        return new String(result);
    }
}
