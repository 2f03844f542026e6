// Stands in for the device's MediaStore provider (authority "media"): each query walks the shared storage
// (Environment.getExternalStorageDirectory(), hidden entries skipped) and answers from the files really there:
// _display_name, _data, date_added (seconds), _size, media_type and mime_type by extension. ".../images/..." and
// ".../video/..." URIs hold only their kind; "file" URIs hold every file. Delete removes the matching files.
// Selections are the app's: equalities joined by AND and OR, matched here without an SQL engine.
// Set up by Device.useStorage.
package com.prirorio.xfiles.stubs;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore.Files.FileColumns;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

public class MediaStoreProvider extends ContentProvider {
    private static final String[] COLUMNS = {FileColumns.DISPLAY_NAME, FileColumns.DATA, FileColumns.DATE_ADDED,
            FileColumns.SIZE, FileColumns.MEDIA_TYPE, FileColumns.MIME_TYPE};

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        List<ContentValues> rows = new ArrayList<>();
        add(rows, Environment.getExternalStorageDirectory());
        String kind = uri.getPathSegments().contains("images") ? "1"
                : uri.getPathSegments().contains("video") ? "3" : null;
        rows.removeIf(row -> (kind != null && !kind.equals(row.getAsString(FileColumns.MEDIA_TYPE)))
                || !matches(row, selection, selectionArgs));
        if (sortOrder != null) {
            String[] order = sortOrder.trim().split("\\s+");
            Comparator<ContentValues> byColumn = Comparator.comparing(row -> (Comparable) row.get(order[0]),
                    Comparator.nullsFirst(Comparator.naturalOrder()));
            rows.sort(order.length > 1 && order[1].equalsIgnoreCase("DESC") ? byColumn.reversed() : byColumn);
        }
        String[] columns = projection != null ? projection : COLUMNS;
        MatrixCursor cursor = new MatrixCursor(columns);
        for (ContentValues row : rows) {
            Object[] values = new Object[columns.length];
            for (int i = 0; i < columns.length; i++) {
                values[i] = row.get(columns[i]);
            }
            cursor.addRow(values);
        }
        return cursor;
    }

    /**
     * The selections the app sends: terms "column = value" or "column = ?" (bound in order from the
     * arguments), joined by AND and OR, AND binding tighter.
     */
    private static boolean matches(ContentValues row, String selection, String[] selectionArgs) {
        if (selection == null) {
            return true;
        }
        int arg = 0;
        boolean any = false;
        for (String alternative : selection.split("(?i)\\s+OR\\s+")) {
            boolean all = true;
            for (String term : alternative.split("(?i)\\s+AND\\s+")) {
                String[] sides = term.replaceAll("[()]", "").split("=", 2);
                String value = sides[1].trim();
                if (value.equals("?")) {
                    value = selectionArgs[arg++];
                }
                all &= value.replaceAll("^'|'$", "").equals(row.getAsString(sides[0].trim()));
            }
            any |= all;
        }
        return any;
    }

    private static void add(List<ContentValues> rows, File folder) {
        File[] files = folder.listFiles();
        if (files == null) {
            return;
        }
        for (File file : files) {
            if (file.isHidden()) {
                continue;
            }
            if (file.isDirectory()) {
                add(rows, file);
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
            rows.add(row);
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
