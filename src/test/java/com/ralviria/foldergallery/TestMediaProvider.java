/*
 * Serves content URIs as tables of one in-memory SQLite database created in onCreate. Each
 * operation maps onto the SQLite call of the same kind, with the table taken from the URI. The
 * column names are the ones MediaStore uses, so rows a test inserts come back through the app's
 * own queries.
 */
package com.ralviria.foldergallery;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

/**
 * The device's MediaStore for tests: the columns the app reads of images and audio, in SQLite.
 */
public class TestMediaProvider extends ContentProvider {
    private SQLiteDatabase db;

    @Override
    public boolean onCreate() {
        // A null path gives an in-memory database, so every provider instance starts empty.
        db = SQLiteDatabase.create(null);
        db.execSQL("CREATE TABLE images (_id INTEGER PRIMARY KEY, _data TEXT, bucket_display_name TEXT, date_added INTEGER)");
        db.execSQL("CREATE TABLE audio (_id INTEGER PRIMARY KEY, title TEXT, artist TEXT, album TEXT, duration INTEGER,"
                + " _data TEXT, album_id INTEGER, date_modified INTEGER, is_music INTEGER, mime_type TEXT)");
        return true;
    }

    // content://media/external/images/media -> images, content://media/external/audio/media -> audio
    private static String table(Uri uri) {
        // Any URI whose second path segment is not images or audio names a table that doesn't
        // exist.
        return uri.getPathSegments().get(1);
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
        // No grouping is applied; the selection, arguments and sort order go to SQLite unchanged.
        return db.query(table(uri), projection, selection, args, null, null, sortOrder);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        // The new row id becomes the last segment of the returned URI.
        return ContentUris.withAppendedId(uri, db.insert(table(uri), null, values));
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] args) {
        return db.update(table(uri), values, selection, args);
    }

    @Override
    public int delete(Uri uri, String selection, String[] args) {
        return db.delete(table(uri), selection, args);
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }
}
