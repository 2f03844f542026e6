// Stands in for the device's MediaStore provider (authority "media"): each query walks the shared storage
// (Environment.getExternalStorageDirectory(), hidden entries skipped) and answers from the files really there:
// _display_name, _data, date_added (seconds), _size, media_type and mime_type by extension. ".../images/..." and
// ".../video/..." URIs hold only their kind; "file" URIs hold every file. Delete removes the matching files.
// Set up by Device.useStorage.
package com.prirorio.xfiles.stubs;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.CursorWrapper;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore.Files.FileColumns;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.util.Locale;

public class MediaStoreProvider extends ContentProvider {
    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        SQLiteDatabase db = SQLiteDatabase.create(null);
        db.execSQL("CREATE TABLE files (_id INTEGER PRIMARY KEY, _display_name TEXT, _data TEXT, date_added INTEGER,"
                + " _size INTEGER, media_type INTEGER, mime_type TEXT)");
        add(db, Environment.getExternalStorageDirectory());
        String kind = uri.getPathSegments().contains("images") ? "1"
                : uri.getPathSegments().contains("video") ? "3" : null;
        if (kind != null) {
            selection = FileColumns.MEDIA_TYPE + "=" + kind + (selection == null ? "" : " AND (" + selection + ")");
        }
        return new CursorWrapper(db.query("files", projection, selection, selectionArgs, null, null, sortOrder)) {
            @Override
            public void close() {
                super.close();
                db.close();
            }
        };
    }

    private static void add(SQLiteDatabase db, File folder) {
        File[] files = folder.listFiles();
        if (files == null) {
            return;
        }
        for (File file : files) {
            if (file.isHidden()) {
                continue;
            }
            if (file.isDirectory()) {
                add(db, file);
                continue;
            }
            String name = file.getName();
            String mime = MimeTypeMap.getSingleton().getMimeTypeFromExtension(
                    name.substring(name.lastIndexOf('.') + 1).toLowerCase(Locale.ROOT));
            ContentValues row = new ContentValues();
            row.put(FileColumns.DISPLAY_NAME, name);
            row.put(FileColumns.DATA, file.getAbsolutePath());
            row.put(FileColumns.DATE_ADDED, file.lastModified() / 1000);
            row.put(FileColumns.SIZE, file.length());
            row.put(FileColumns.MEDIA_TYPE, mime == null ? 0 : mime.startsWith("image/") ? 1
                    : mime.startsWith("audio/") ? 2 : mime.startsWith("video/") ? 3 : 0);
            row.put(FileColumns.MIME_TYPE, mime);
            db.insert("files", null, row);
        }
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        int count = 0;
        try (Cursor cursor = query(uri, new String[]{FileColumns.DATA}, selection, selectionArgs, null)) {
            while (cursor.moveToNext()) {
                if (new File(cursor.getString(0)).delete()) {
                    count++;
                }
            }
        }
        return count;
    }

    @Override
    public String getType(Uri uri) {
        // The app asks only for rows, each with its own mime_type.
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        throw new UnsupportedOperationException("The media store here is read from the files on storage");
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("The media store here is read from the files on storage");
    }
}
