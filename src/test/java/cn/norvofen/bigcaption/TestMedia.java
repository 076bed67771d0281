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
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.robolectric.Robolectric;

/**
 * For tests: the device's media index (authority "media": the rows of every collection in one
 * in-memory SQLite table) as the system keeps it, and real short videos made with Debian's ffmpeg.
 * An insert with a relative path and no file path gets a file under external storage, a row's file
 * can be opened, rows can be found by path, updated and deleted (with their files).
 */
public class TestMedia extends ContentProvider {

    private SQLiteDatabase db;

    /** Registers the media index for this test. */
    public static void install() {
        Robolectric.setupContentProvider(TestMedia.class, "media");
    }

    /** Runs ffmpeg with the given arguments (quiet, overwriting its output). */
    public static void ffmpeg(String... args) throws Exception {
        List<String> cmd = new ArrayList<>();
        Collections.addAll(cmd, "ffmpeg", "-hide_banner", "-loglevel", "error", "-y");
        Collections.addAll(cmd, args);
        Process p = new ProcessBuilder(cmd).inheritIO().start();
        if (!p.waitFor(60, TimeUnit.SECONDS) || p.exitValue() != 0) {
            throw new IllegalStateException("ffmpeg failed: " + cmd);
        }
    }

    /** Writes a video of the given seconds (160x120, a 440 Hz tone) under external storage. */
    public static File makeVideo(String dir, String name, int seconds) throws Exception {
        File folder = new File(Application.appContext.getExternalFilesDir(null), dir);
        folder.mkdirs();
        File file = new File(folder, name);
        ffmpeg("-f", "lavfi", "-i", "testsrc=size=160x120:rate=10",
                "-f", "lavfi", "-i", "sine=frequency=440:sample_rate=16000",
                "-t", String.valueOf(seconds), "-c:v", "mpeg4", "-c:a", "aac", "-shortest", "-movflags", "+faststart",
                file.getPath());
        return file;
    }

    /** Indexes an existing file as the media scanner would; returns its content uri. */
    public static Uri add(File file) {
        return add(file, new ContentValues());
    }

    /** Indexes the file in the given bucket with its duration; returns its content uri. */
    public static Uri index(File file, long bucketId, String bucketName, long durationMs) {
        ContentValues v = new ContentValues();
        v.put("duration", durationMs);
        v.put("bucket_id", bucketId);
        v.put("bucket_display_name", bucketName);
        return add(file, v);
    }

    private static Uri add(File file, ContentValues v) {
        v.put("_data", file.getPath());
        v.put("_display_name", file.getName());
        return Application.appContext.getContentResolver().insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, v);
    }

    @Override
    public boolean onCreate() {
        db = SQLiteDatabase.create(null);
        db.execSQL("CREATE TABLE video (_id INTEGER PRIMARY KEY AUTOINCREMENT, _data TEXT, _display_name TEXT,"
                + " title TEXT, mime_type TEXT, relative_path TEXT, duration INTEGER, bucket_id INTEGER,"
                + " bucket_display_name TEXT, date_added INTEGER DEFAULT (strftime('%s','now')))");
        return true;
    }

    private static String where(Uri uri, String selection) {
        String id = uri.getLastPathSegment();
        if (id == null || !id.matches("\\d+")) {
            return selection;
        }
        return "_id=" + id + (selection == null ? "" : " AND (" + selection + ")");
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
        return db.query("video", projection, where(uri, selection), args, null, null, sort);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        ContentValues v = new ContentValues(values);
        if (!v.containsKey(MediaStore.MediaColumns.DATA)) {
            File dir = new File(Environment.getExternalStorageDirectory(), v.getAsString(MediaStore.MediaColumns.RELATIVE_PATH));
            dir.mkdirs();
            v.put(MediaStore.MediaColumns.DATA, new File(dir, v.getAsString(MediaStore.MediaColumns.DISPLAY_NAME)).getPath());
        }
        return ContentUris.withAppendedId(uri, db.insert("video", null, v));
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] args) {
        return db.update("video", values, where(uri, selection), args);
    }

    @Override
    public int delete(Uri uri, String selection, String[] args) {
        try (Cursor c = query(uri, new String[]{"_data"}, selection, args, null)) {
            while (c.moveToNext()) {
                if (c.getString(0) != null) {
                    new File(c.getString(0)).delete();
                }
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
