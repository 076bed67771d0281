package cn.norvofen.bigcaption;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import org.robolectric.Robolectric;

/**
 * The system's MediaStore videos (authority "media"), which Robolectric does not have: one table
 * of the columns the app reads and writes, kept in memory for the test.
 */
public class TestMediaStore extends ContentProvider {

    private SQLiteDatabase db;

    public static void install() {
        Robolectric.setupContentProvider(TestMediaStore.class, "media");
    }

    @Override
    public boolean onCreate() {
        db = SQLiteDatabase.create(null);
        db.execSQL("CREATE TABLE video (_id INTEGER PRIMARY KEY AUTOINCREMENT, _data TEXT, duration INTEGER,"
                + " relative_path TEXT, _display_name TEXT, title TEXT, mime_type TEXT, is_pending INTEGER,"
                + " date_added INTEGER DEFAULT (strftime('%s','now')))");
        return true;
    }

    private static String where(Uri uri, String selection) {
        String last = uri.getLastPathSegment();
        if (last == null || !last.matches("\\d+")) {
            return selection;
        }
        String byId = "_id=" + last;
        return selection == null ? byId : DatabaseUtils.concatenateWhere(byId, selection);
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
        return db.query("video", projection, where(uri, selection), args, null, null, sort);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return ContentUris.withAppendedId(uri, db.insert("video", null, values));
    }

    @Override
    public int delete(Uri uri, String selection, String[] args) {
        return db.delete("video", where(uri, selection), args);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] args) {
        return db.update("video", values, where(uri, selection), args);
    }

    @Override
    public String getType(Uri uri) {
        return "video/mp4";
    }
}
