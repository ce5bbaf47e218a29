/*
 * Serves one cached update package through a read-only content URI, so another app such as the
 * system installer can read it without access to this app's files. Every entry point passes its
 * URI through file(), which accepts a single path and maps it to a fixed file under the app's
 * cache directory. Reads go through openFile and metadata through query, and all writes are
 * refused.
 */
package com.evlebex.nativeandroid.update;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;

import java.io.File;
import java.io.FileNotFoundException;

public final class ApkProvider extends ContentProvider {
    private File file(Uri uri) throws FileNotFoundException {
        // Only the path is checked, not the authority; any other path, a null path or an added
        // query string is rejected, so callers cannot name other cache files.
        if (!"/candidate.apk".equals(uri.getPath()) || uri.getQuery() != null) {
            throw new FileNotFoundException();
        }
        return new File(getContext().getCacheDir(), "updates/candidate.apk");
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public String getType(Uri uri) {
        return "application/vnd.android.package-archive";
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        // Only mode "r" passes; "w", "rw" or null fail as not found rather than opening the file
        // for writing.
        if (!"r".equals(mode)) {
            throw new FileNotFoundException();
        }
        return ParcelFileDescriptor.open(file(uri), ParcelFileDescriptor.MODE_READ_ONLY);
    }

    @Override
    public Cursor query(
            Uri uri,
            String[] projection,
            String selection,
            String[] selectionArgs,
            String sortOrder
    ) {
        try {
            File file = file(uri);
            MatrixCursor result = new MatrixCursor(
                    new String[] { OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE }
            );
            // The projection is ignored; the row reports a fixed display name and the byte length,
            // which File.length gives as 0 when the file is absent.
            result.addRow(new Object[] { "EvleBex-update.apk", file.length() });
            return result;
        } catch (FileNotFoundException exception) {
            // A rejected URI gives a null cursor instead of an exception.
            return null;
        }
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        throw new UnsupportedOperationException();
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException();
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException();
    }
}
