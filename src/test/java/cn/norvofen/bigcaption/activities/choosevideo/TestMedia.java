package cn.norvofen.bigcaption.activities.choosevideo;

import static org.robolectric.Shadows.shadowOf;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;

import cn.norvofen.bigcaption.Application;
import cn.norvofen.bigcaption.api.NorvoFenApiClient;
import cn.norvofen.bigcaption.manager.AccountManager;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import okhttp3.MediaType;
import okhttp3.RequestBody;
import stubs.server.StandInServer;

/**
 * For tests: the device's media index (authority "media", video rows only, kept in SQLite) and
 * real short videos made with Debian's ffmpeg, so the app finds and reads them as on a phone.
 */
public class TestMedia extends ContentProvider {

    private SQLiteDatabase db;

    /** Registers the media index for this test. */
    public static void install() {
        Robolectric.setupContentProvider(TestMedia.class, "media");
    }

    /** Logs a new account in through the app's own API client; returns its user id. */
    public static long login(String mobile) throws Exception {
        StandInServer.createUser(mobile, "pw");
        Map<String, Object> body = new HashMap<>();
        body.put("loginMobile", mobile);
        body.put("loginPwd", "pw");
        JSONObject data = new JSONObject(NorvoFenApiClient.getInstance().login(RequestBody.create(
                MediaType.parse("application/json"), new JSONObject(body).toString())).execute().body().string())
                .getJSONObject("data");
        AccountManager.getInstance().saveLogin(data.getLong("userId"), data.getString("token"), mobile, "", false);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                "android.permission.READ_EXTERNAL_STORAGE", "android.permission.WRITE_EXTERNAL_STORAGE");
        return data.getLong("userId");
    }

    /** Writes a video of the given seconds (160x120, a 440 Hz tone) under external storage. */
    public static File makeVideo(String dir, String name, int seconds) throws Exception {
        File folder = new File(Application.appContext.getExternalFilesDir(null), dir);
        folder.mkdirs();
        File file = new File(folder, name);
        Process p = new ProcessBuilder("ffmpeg", "-hide_banner", "-loglevel", "error", "-y",
                "-f", "lavfi", "-i", "testsrc=size=160x120:rate=10",
                "-f", "lavfi", "-i", "sine=frequency=440:sample_rate=16000",
                "-t", String.valueOf(seconds), "-c:v", "mpeg4", "-c:a", "aac", "-shortest", "-movflags", "+faststart",
                file.getPath()).inheritIO().start();
        if (!p.waitFor(60, TimeUnit.SECONDS) || p.exitValue() != 0 || !file.isFile()) {
            throw new IllegalStateException("ffmpeg could not make " + file);
        }
        return file;
    }

    /** Adds the file to the media index as the system scanner would; returns its content uri. */
    public static Uri index(File file, long bucketId, String bucketName, long durationMs) {
        ContentValues v = new ContentValues();
        v.put("_data", file.getPath());
        v.put("_display_name", file.getName());
        v.put("duration", durationMs);
        v.put("bucket_id", bucketId);
        v.put("bucket_display_name", bucketName);
        v.put("date_added", System.currentTimeMillis() / 1000);
        return Application.appContext.getContentResolver()
                .insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, v);
    }

    @Override
    public boolean onCreate() {
        db = SQLiteDatabase.create(null);
        db.execSQL("CREATE TABLE video (_id INTEGER PRIMARY KEY AUTOINCREMENT, _data TEXT,"
                + " _display_name TEXT, relative_path TEXT, duration INTEGER, bucket_id INTEGER,"
                + " bucket_display_name TEXT, date_added INTEGER, mime_type TEXT)");
        return true;
    }

    private static String where(Uri uri, String selection) {
        String id = uri.getPathSegments().size() > 3 ? uri.getLastPathSegment() : null;
        if (id == null) {
            return selection;
        }
        String byId = "_id = " + Long.parseLong(id);
        return selection == null ? byId : "(" + selection + ") AND " + byId;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
        return db.query("video", projection, where(uri, selection), args, null, null, sort);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return ContentUris.withAppendedId(MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
                db.insert("video", null, values));
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] args) {
        return db.update("video", values, where(uri, selection), args);
    }

    @Override
    public int delete(Uri uri, String selection, String[] args) {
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
            return ParcelFileDescriptor.open(new File(c.getString(0)), ParcelFileDescriptor.MODE_READ_ONLY);
        }
    }
}
