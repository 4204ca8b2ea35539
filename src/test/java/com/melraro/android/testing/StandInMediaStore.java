// Stand-in for the device's media store, which the test host lacks (README, "Build and test").
package com.melraro.android.testing;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Bundle;

import java.io.File;

/**
 * The photos it lists ({@link #paths}, newest first, for the image picker) and the scan that Android asks of it
 * below target SDK 30 for a file:// uri handed to the camera, whose answer the camera is handed: here the file's own
 * uri. Register it with {@code Robolectric.setupContentProvider(StandInMediaStore.class, MediaStore.AUTHORITY)}.
 */
public class StandInMediaStore extends ContentProvider {

    public static String[] paths = new String[0];

    @Override
    public Bundle call(String method, String arg, Bundle extras) {
        Bundle out = new Bundle();
        out.putParcelable(Intent.EXTRA_STREAM, Uri.fromFile(new File(arg)));
        return out;
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
        MatrixCursor c = new MatrixCursor(projection);
        for (int i = 0; i < paths.length; i++)
            c.addRow(new Object[]{paths[i], i + 1, 0, "Camera"});
        return c;
    }

    @Override
    public String getType(Uri uri) {
        return "image/jpeg";
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] args) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] args) {
        return 0;
    }
}
