/*
 * Serves one read-only APK file, and only while PackageMigration.legacy is true. Every entry point
 * first passes the URI through file(), which checks the authority (package name plus
 * ".migration-apk") and the path "/migration.apk", then returns PackageMigrationInstall.apk.
 * getType, openFile and query expose that file with its type, display name and size, while every
 * write operation throws.
 */
package me.zaza.reader;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;

import java.io.File;
import java.io.FileNotFoundException;

public final class PackageMigrationApkProvider extends ContentProvider {
    @Override public boolean onCreate(){return true;}
    private File file(Uri uri){
        Context context=getContext();String authority=context==null?"":context.getPackageName()+".migration-apk";
        // Any query string or fragment is rejected, so only the bare exact URI resolves.
        if(!authority.equals(uri.getAuthority())||uri.getQuery()!=null||uri.getFragment()!=null)throw new IllegalArgumentException("Unknown update file");
        if(!"/migration.apk".equals(uri.getEncodedPath())||!PackageMigration.legacy(context))throw new IllegalArgumentException("Unknown update file");
        return PackageMigrationInstall.apk(context);
    }
    @Override public String getType(Uri uri){file(uri);return "application/vnd.android.package-archive";}
    @Override public ParcelFileDescriptor openFile(Uri uri,String mode)throws FileNotFoundException{
        File apk;
        // openFile can only declare FileNotFoundException, so validation failures are rethrown as
        // that type with the same message.
        try{apk=file(uri);}catch(IllegalArgumentException e){throw new FileNotFoundException(e.getMessage());}
        // Only the exact mode "r" is accepted; "rw", "w" or a missing file all fail.
        if(!"r".equals(mode)||!apk.isFile())throw new FileNotFoundException("Read only verified APK");
        return ParcelFileDescriptor.open(apk,ParcelFileDescriptor.MODE_READ_ONLY);
    }
    @Override public Cursor query(Uri uri,String[] projection,String selection,String[] args,String sort){
        // A null projection defaults to display name and size, which is what callers of openable
        // URIs usually ask for.
        File apk=file(uri);String[] products=projection==null?new String[]{OpenableColumns.DISPLAY_NAME,OpenableColumns.SIZE}:projection;
        MatrixCursor cursor=new MatrixCursor(products);Object[] row=new Object[products.length];
        // Columns it does not recognize get null, so any projection still yields exactly one row.
        for(int i=0;i<products.length;i++){if(OpenableColumns.DISPLAY_NAME.equals(products[i]))row[i]="SkazkaHub-canonical.apk";else if(OpenableColumns.SIZE.equals(products[i]))row[i]=apk.length();else row[i]=null;}
        cursor.addRow(row);return cursor;
    }
    /**
     * Insert, delete and update are all unsupported; the provider exposes reads only.
     */
    @Override public Uri insert(Uri uri,ContentValues values){throw new UnsupportedOperationException();}
    @Override public int delete(Uri uri,String where,String[] args){throw new UnsupportedOperationException();}
    @Override public int update(Uri uri,ContentValues values,String where,String[] args){throw new UnsupportedOperationException();}
}
