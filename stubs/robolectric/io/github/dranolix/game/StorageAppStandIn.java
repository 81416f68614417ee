/*
 * Stand-in for the storage app that serves a document picked with the system's file picker: a
 * content provider that opens files in one folder of its own ("documents" under the files folder),
 * with the mode it is asked for, and does nothing else. Tests register it under an authority of
 * its own, as the storage app is on a phone.
 */
package io.github.dranolix.game;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileNotFoundException;

public class StorageAppStandIn extends ContentProvider {

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        File folder = new File(getContext().getFilesDir(), "documents");
        folder.mkdirs();
        return ParcelFileDescriptor.open(new File(folder, uri.getLastPathSegment()),
                ParcelFileDescriptor.parseMode(mode));
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
            String sortOrder) {
        // Here a query gives no cursor, while a phone's storage app reports the document's name
        // and size; getType below likewise gives no type.
        return null;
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
