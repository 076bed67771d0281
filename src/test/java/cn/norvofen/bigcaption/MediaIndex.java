package cn.norvofen.bigcaption;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

import org.robolectric.Robolectric;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowContentResolver;

/**
 * For tests: the device's media index (authority "media", video rows in an in-memory SQLite
 * table) as the system keeps it: an insert with a relative path gets a file under external
 * storage, a row's file can be opened, rows can be found by path, updated and deleted.
 */
public class MediaIndex extends ContentProvider {

    private SQLiteDatabase db;

    public static void install() {
        Robolectric.setupContentProvider(MediaIndex.class, "media");
    }

    /** Indexes an existing file as the media scanner would; returns its uri. */
    public static Uri add(File file) {
        ContentValues v = new ContentValues();
        v.put(MediaStore.Video.Media.DATA, file.getAbsolutePath());
        v.put(MediaStore.Video.Media.DISPLAY_NAME, file.getName());
        return Application.appContext.getContentResolver().insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, v);
    }

    @Override
    public boolean onCreate() {
        db = SQLiteDatabase.create(null);
        db.execSQL("CREATE TABLE video (_id INTEGER PRIMARY KEY, _data TEXT, _display_name TEXT, title TEXT,"
                + " mime_type TEXT, relative_path TEXT, duration INTEGER, is_pending INTEGER)");
        return true;
    }

    private static String where(Uri uri, String selection) {
        String id = uri.getPathSegments().size() > 3 ? uri.getLastPathSegment() : null;
        return id == null ? selection : "_id=" + Long.parseLong(id) + (selection == null ? "" : " AND (" + selection + ")");
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
        return db.query("video", projection, where(uri, selection), args, null, null, sort);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        ContentValues v = new ContentValues(values);
        if (!v.containsKey(MediaStore.Video.Media.DATA)) {
            File dir = new File(Environment.getExternalStorageDirectory(), v.getAsString(MediaStore.Video.Media.RELATIVE_PATH));
            dir.mkdirs();
            v.put(MediaStore.Video.Media.DATA, new File(dir, v.getAsString(MediaStore.Video.Media.DISPLAY_NAME)).getPath());
        }
        Uri row = ContentUris.withAppendedId(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, db.insert("video", null, v));
        // Streams on the row go straight to its file: a ParcelFileDescriptor cannot be closed
        // under Robolectric on this JDK without opening java.io to it.
        File file = new File(v.getAsString(MediaStore.Video.Media.DATA));
        ShadowContentResolver resolver = Shadow.extract(getContext().getContentResolver());
        resolver.registerOutputStreamSupplier(row, () -> open(() -> new FileOutputStream(file)));
        resolver.registerInputStreamSupplier(row, () -> open(() -> new FileInputStream(file)));
        return row;
    }

    interface Opener<T> {
        T open() throws IOException;
    }

    private static <T> T open(Opener<T> opener) {
        try {
            return opener.open();
        } catch (IOException e) {
            return null;
        }
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] args) {
        return db.update("video", values, where(uri, selection), args);
    }

    @Override
    public int delete(Uri uri, String selection, String[] args) {
        try (Cursor c = query(uri, new String[]{"_data"}, selection, args, null)) {
            while (c.moveToNext()) {
                new File(c.getString(0)).delete();
            }
        }
        return db.delete("video", where(uri, selection), args);
    }

    @Override
    public String getType(Uri uri) {
        return "video/mp4";
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        try (Cursor c = query(uri, new String[]{"_data"}, null, null, null)) {
            if (!c.moveToFirst()) {
                throw new FileNotFoundException(uri.toString());
            }
            return ParcelFileDescriptor.open(new File(c.getString(0)), ParcelFileDescriptor.parseMode(mode));
        }
    }
}
