/*
 * Stand-in for a font provider app, which can't be had here. A ContentProvider that answers a font
 * query with a row for each file of that name in DIR (the machine's DejaVu fonts), or one row with
 * RESULT_CODE_FONT_NOT_FOUND when there is none, and opens the files in openFile.
 */
package stubs;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import androidx.core.provider.FontsContractCompat.Columns;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.Arrays;

public class FontProviderStub extends ContentProvider {
    static final File DIR = new File("/usr/share/fonts/truetype/dejavu");

    private static File[] files() {
        File[] files = DIR.listFiles();
        Arrays.sort(files);
        return files;
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        MatrixCursor cursor = new MatrixCursor(new String[]{Columns._ID, Columns.FILE_ID, Columns.TTC_INDEX, Columns.WEIGHT, Columns.ITALIC, Columns.RESULT_CODE});
        File[] files = files();
        for (int i = 0; i < files.length; i++) {
            if (files[i].getName().equals(selectionArgs[0] + ".ttf")) {
                cursor.addRow(new Object[]{i, i, 0, 400, 0, Columns.RESULT_CODE_OK});
            }
        }
        if (cursor.getCount() == 0) {
            cursor.addRow(new Object[]{-1, -1, 0, 400, 0, Columns.RESULT_CODE_FONT_NOT_FOUND});
        }
        return cursor;
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        return ParcelFileDescriptor.open(files()[(int) ContentUris.parseId(uri)], ParcelFileDescriptor.MODE_READ_ONLY);
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}
