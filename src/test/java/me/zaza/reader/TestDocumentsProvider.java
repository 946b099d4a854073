/*
 * Test host only: stands in for the device's storage documents provider, the one whose tree the
 * system folder picker hands back (ACTION_OPEN_DOCUMENT_TREE). It serves one folder of the test's
 * cache directory through the calls DocumentsContract makes (create and delete by "call", query,
 * open); a document id is the path below that folder's parent, so "picked" is the picked folder
 * and "picked/Work/1.cbz" a file in it. It is a plain ContentProvider because Robolectric's
 * resolver queries in the pre-O form, which DocumentsProvider refuses.
 */
package me.zaza.reader;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.provider.DocumentsContract;
import android.provider.DocumentsContract.Document;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

public class TestDocumentsProvider extends ContentProvider {
    static final String AUTHORITY = "me.zaza.reader.test.documents";

    /** Registers the provider and returns the folder that its tree URI (tree()) shows. */
    static File install() {
        ProviderInfo info = new ProviderInfo();
        info.authority = AUTHORITY;
        Robolectric.buildContentProvider(TestDocumentsProvider.class).create(info);
        File folder = file("picked");
        folder.mkdirs();
        return folder;
    }

    static Uri tree() {
        return DocumentsContract.buildTreeDocumentUri(AUTHORITY, "picked");
    }

    static File file(String id) {
        return new File(RuntimeEnvironment.getApplication().getCacheDir(), id);
    }

    @Override public boolean onCreate() { return true; }

    @Override public Bundle call(String method, String arg, Bundle extras) {
        Uri uri = extras.getParcelable(DocumentsContract.EXTRA_URI, Uri.class);
        String id = DocumentsContract.getDocumentId(uri);
        Bundle out = new Bundle();
        try {
            if (DocumentsContract.METHOD_CREATE_DOCUMENT.equals(method)) {
                String child = id + "/" + extras.getString(Document.COLUMN_DISPLAY_NAME);
                boolean made = Document.MIME_TYPE_DIR.equals(extras.getString(Document.COLUMN_MIME_TYPE))
                        ? file(child).mkdir() : file(child).createNewFile();
                if (!made) throw new IOException(child);
                out.putParcelable(DocumentsContract.EXTRA_URI, DocumentsContract.buildDocumentUriUsingTree(uri, child));
            } else if (DocumentsContract.METHOD_DELETE_DOCUMENT.equals(method)) {
                if (!delete(file(id))) throw new IOException(id);
            } else throw new UnsupportedOperationException(method);
        } catch (IOException error) {
            throw new IllegalStateException(error);
        }
        return out;
    }

    static boolean delete(File file) {
        File[] children = file.listFiles();
        if (children != null) for (File child : children) delete(child);
        return file.delete();
    }

    @Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
        File file = file(DocumentsContract.getDocumentId(uri));
        MatrixCursor cursor = new MatrixCursor(projection);
        if (!file.exists()) return cursor;
        MatrixCursor.RowBuilder row = cursor.newRow();
        row.add(Document.COLUMN_DOCUMENT_ID, DocumentsContract.getDocumentId(uri))
                .add(Document.COLUMN_DISPLAY_NAME, file.getName())
                .add(Document.COLUMN_MIME_TYPE, file.isDirectory() ? Document.MIME_TYPE_DIR : "application/octet-stream")
                .add(Document.COLUMN_SIZE, file.length());
        return cursor;
    }

    @Override public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        return ParcelFileDescriptor.open(file(DocumentsContract.getDocumentId(uri)), ParcelFileDescriptor.parseMode(mode));
    }

    @Override public String getType(Uri uri) { return null; }

    @Override public Uri insert(Uri uri, ContentValues values) { throw new UnsupportedOperationException(); }

    @Override public int delete(Uri uri, String selection, String[] args) { throw new UnsupportedOperationException(); }

    @Override public int update(Uri uri, ContentValues values, String selection, String[] args) {
        throw new UnsupportedOperationException();
    }
}
