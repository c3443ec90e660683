/*
 * Serves files from the app's cache directory through content URIs made by getUri, as a read-only
 * provider. Every URI is cut down to its last path segment and resolved in the cache directory, so
 * openFile, getType and query all act on the same file. query returns a single-row cursor holding
 * whichever of five metadata columns were asked for, while delete, insert, update and
 * getStreamTypes throw.
 */
package com.allero.privatebrowser.provider;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import com.allero.privatebrowser.util.Utils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;

import org.apache.commons.io.FilenameUtils;

import timber.log.Timber;

public class FileContentProvider extends ContentProvider {
    public static final String TAG = FileContentProvider.class.getCanonicalName();

    // column names reported by query()
    public static final String DISPLAY_NAME_COLUMN = "_display_name";
    public static final String SIZE_COLUMN = "_size";
    public static final String MIME_TYPE_COLUMN = "mime_type";
    public static final String DATA_COLUMN = "_data";
    public static final String ORIENTATION_COLUMN = "orientation";

    /** The content URI that serves the cache directory's file of this name. */
    public static Uri getUri(String fileName) {
        // getFile keeps only the last segment of this path, so "private" is never used for lookup
        // and the name is always resolved in the cache directory.
        return Uri.parse("content://com.allero.privatebrowser.provider").buildUpon().appendPath("private").appendPath(fileName).build();
    }

    private File getFile(final Uri uri) {
        // getName drops everything up to the last separator, so "/private/a.jpg" maps to
        // cacheDir/a.jpg and any directory parts of the URI path, including "..", never reach the
        // File.
        return new File(getContext().getCacheDir(), FilenameUtils.getName(uri.getPath()));
    }

    @Override
    public boolean onCreate() {
        // Nothing is prepared here; each call resolves its file from the URI.
        return true;
    }

    @Override
    public int delete(Uri uri, String s, String[] strings) {
        // Callers receive a RuntimeException whose cause is the UnsupportedOperationException.
        throw new RuntimeException(new UnsupportedOperationException("delete"));
    }

    @Override
    public String[] getStreamTypes(Uri uri, String s) {
        throw new RuntimeException(new UnsupportedOperationException("getStreamTypes"));
    }

    @Override
    public String getType(Uri uri) {
        Timber.v("getType: " + uri);
        String type = null;
        try {
            // The type is worked out from the file's content; on an IOException it stays null, and
            // query reports that null in the MIME column.
            type = Utils.getTypeFromContent(getFile(uri));
        } catch (final IOException ex) {
            Timber.e(ex);
        }
        return type;
    }

    @Override
    public Uri insert(Uri uri, ContentValues contentValues) {
        throw new RuntimeException(new UnsupportedOperationException("insert"));
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        Timber.v("openFile: " + uri);
        // parseMode turns a mode string such as "r" or "rw" into open flags; a file that does not
        // exist surfaces as FileNotFoundException.
        return ParcelFileDescriptor.open(getFile(uri), ParcelFileDescriptor.parseMode(mode));
    }

    @Override
    public Cursor query(Uri uri, String[] columns, String selection, String[] selectionArgs, String sortOrder) {
        Timber.v("query: " + uri + " projection: " + Arrays.toString(columns) + " selection: " + selection + " selectionArgs: " + Arrays.toString(selectionArgs));

        final File file = getFile(uri);

        // A null or empty projection gets all five columns, in this order.
        if (columns == null || columns.length == 0) {
            columns = new String[] {DISPLAY_NAME_COLUMN, SIZE_COLUMN, MIME_TYPE_COLUMN, DATA_COLUMN, ORIENTATION_COLUMN};
        }

        final List<String> columnNames = new LinkedList<String>();
        final List<Object> columnVals = new LinkedList<Object>();
        // Output columns follow the requested order, a column asked for twice appears twice, and
        // unknown names are skipped.
        for (final String col : columns) {
            if (DISPLAY_NAME_COLUMN.equals(col)) {
                columnNames.add(DISPLAY_NAME_COLUMN);
                columnVals.add(FilenameUtils.getName(file.getAbsolutePath()));
            } else if (SIZE_COLUMN.equals(col)) {
                columnNames.add(SIZE_COLUMN);
                // File.length() gives 0 for a file that does not exist, so a missing file reports
                // size 0 rather than failing.
                columnVals.add(file.length());
            } else if (MIME_TYPE_COLUMN.equals(col)) {
                columnNames.add(MIME_TYPE_COLUMN);
                // getType reads the same file again to detect its type.
                columnVals.add(getType(uri));
            } else if (DATA_COLUMN.equals(col)) {
                columnNames.add(DATA_COLUMN);
                // The data column holds the content URI string, not a filesystem path.
                columnVals.add(uri.toString());
            } else if (ORIENTATION_COLUMN.equals(col)) {
                columnNames.add(ORIENTATION_COLUMN);
                try {
                    // getAttribute returns the EXIF orientation as a string, or null when the tag
                    // is absent; an unreadable file falls back to ORIENTATION_UNDEFINED, also as a
                    // string.
                    columnVals.add((new ExifInterface(getFile(uri).getAbsolutePath())).getAttribute(ExifInterface.TAG_ORIENTATION));
                } catch (final IOException ex) {
                    Timber.e(ex);
                    columnVals.add(String.valueOf(ExifInterface.ORIENTATION_UNDEFINED));
                }
            } else {
                // unknown columns are skipped
                Timber.e("unknown column requested: " + col);
            }
        }

        // Each branch adds to both lists together, so the name at index i always matches the value
        // at index i.
        final String[] columnNamesArr = columnNames.toArray(new String[columnNames.size()]);
        final Object[] columnValsArr = columnVals.toArray(new Object[columnVals.size()]);

        Timber.v("columnNamesArr: " + Arrays.toString(columnNamesArr));
        Timber.v("columnValsArr: " + Arrays.toString(columnValsArr));

        // One file gives one row; a query naming only unknown columns returns a row with no
        // columns.
        final MatrixCursor cursor = new MatrixCursor(columnNamesArr, 1);
        cursor.addRow(columnValsArr);
        return cursor;
    }

    @Override
    public int update(Uri uri, ContentValues contentValues, String s, String[] strings) {
        throw new RuntimeException(new UnsupportedOperationException("update"));
    }
}
