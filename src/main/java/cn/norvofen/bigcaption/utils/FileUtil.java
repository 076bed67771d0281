/*
 * Static file helpers built on java.io, the asset manager and MediaStore. Reads and copies go
 * through the private copy loop with an 8 KB buffer. Most methods catch failures, log them through
 * LogUtils with TAG, and return null, false, -1 or an empty array. unzipFile, copyAssetDir,
 * copyAssetFile and copyAsset let IOException propagate instead. The MediaStore helpers go through
 * Application.appContext, so that field must be set before they run. Videos are matched to
 * MediaStore entries by their DATA column path, and getVideoUriByPath and deleteMediaFile build on
 * getVideoIdByPath.
 */
package cn.norvofen.bigcaption.utils;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.res.AssetManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.text.TextUtils;

import cn.norvofen.bigcaption.Application;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * 文件读写、assets 拷贝、解压以及 MediaStore 视频条目的查找、插入与删除
 */
public class FileUtil {
    /**
     * Tag for every log line written here.
     */
    private static final String TAG = "FileUtil";

    public static boolean isExistingFile(String path) {
        // Only a regular file counts: a null or empty path, a folder, or a missing path all give
        // false.
        return !TextUtils.isEmpty(path) && new File(path).isFile();
    }

    /**
     * 0 for a missing file.
     */
    public static long getFileLength(String path) {
        // A null or empty path gives 0 instead of throwing; File.length also returns 0 for a path
        // that does not exist.
        if (TextUtils.isEmpty(path)) {
            return 0;
        }
        return new File(path).length();
    }

    /**
     * "/a/b/video.1.mp4" gives "video.1".
     */
    public static String getFileNameWithoutExtension(String path) {
        String name = new File(path).getName();
        // dot > 0 keeps a leading dot as part of the name: ".nomedia" stays ".nomedia", and a name
        // without a dot comes back whole.
        int dot = name.lastIndexOf('.');
        return dot > 0 ? name.substring(0, dot) : name;
    }

    public static void closeQuietly(Closeable closeable) {
        // Null is accepted, so finally blocks can pass a stream that was never opened.
        if (closeable == null) {
            return;
        }
        try {
            closeable.close();
        } catch (IOException ignored) {
        }
    }

    /**
     * The whole file as UTF-8 text, or null when it cannot be read.
     */
    public static String readFileAsText(File file) {
        // Only a missing path or a folder gives null here. A regular file whose read fails gives
        // "", because readFileBytes returns an empty array.
        if (!file.isFile()) {
            return null;
        }
        return new String(readFileBytes(file), StandardCharsets.UTF_8);
    }

    public static String readFileAsText(String path) {
        // A null or empty path gives null without touching the file system.
        if (TextUtils.isEmpty(path)) {
            return null;
        }
        return readFileAsText(new File(path));
    }

    /**
     * An empty array when the file cannot be read.
     */
    public static byte[] readFileBytes(File file) {
        InputStream in = null;
        // A missing or unreadable file makes FileInputStream throw FileNotFoundException, an
        // IOException, so that case also ends in the empty array.
        try {
            in = new FileInputStream(file);
            return readAll(in);
        } catch (IOException e) {
            LogUtils.logThrowableWithMessage(TAG, e, "readFileBytes " + file);
            return new byte[0];
        } finally {
            // in is still null when opening failed, which closeQuietly accepts.
            closeQuietly(in);
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        // Buffers the whole stream in memory before returning it.
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        copy(in, out);
        return out.toByteArray();
    }

    private static void copy(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[8 * 1024];
        int len;
        // read returns -1 only at the end of the stream. Each pass writes just the len bytes it
        // filled, so a short last read is not padded.
        while ((len = in.read(buffer)) != -1) {
            out.write(buffer, 0, len);
        }
    }

    /**
     * Creates the missing parent folders. Returns false when the file could not be written.
     */
    public static boolean writeStringToFile(String path, String content, boolean append) {
        File file = new File(path);
        File parent = file.getParentFile();
        // If creating the folders fails, opening the stream below throws and the method returns
        // false.
        if (parent != null && !parent.exists()) {
            parent.mkdirs();
        }
        FileOutputStream out = null;
        try {
            // append true adds to the end of an existing file, false truncates it first; the
            // content is always encoded as UTF-8.
            out = new FileOutputStream(file, append);
            out.write(content.getBytes(StandardCharsets.UTF_8));
            out.flush();
            return true;
        } catch (IOException e) {
            LogUtils.logThrowableWithMessage(TAG, e, "writeStringToFile " + path);
            return false;
        } finally {
            closeQuietly(out);
        }
    }

    /**
     * Writes the stream to path (parent folders are created) and closes it. Returns the file, or
     * null on failure.
     */
    public static File saveStreamToFile(InputStream in, String path) {
        File file = new File(path);
        File parent = file.getParentFile();
        if (parent != null && !parent.exists()) {
            parent.mkdirs();
        }
        FileOutputStream out = null;
        try {
            out = new FileOutputStream(file);
            copy(in, out);
            out.flush();
            return file;
        } catch (IOException e) {
            LogUtils.logThrowableWithMessage(TAG, e, "saveStreamToFile " + path);
            return null;
        } finally {
            closeQuietly(out);
            // The input stream is closed on success and on failure, so the caller hands over
            // ownership of it.
            closeQuietly(in);
        }
    }

    public static void deleteRecursively(File file) {
        // listFiles returns null for a plain file or a missing path, which ends the recursion.
        // Children go first because File.delete refuses a folder that is not empty.
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                deleteRecursively(child);
            }
        }
        // Nothing is reported; whatever cannot be deleted stays behind.
        file.delete();
    }

    /**
     * Extracts every entry of zipFile into destDir, keeping the folders inside the archive.
     */
    public static void unzipFile(File zipFile, File destDir) throws IOException {
        // Canonical form plus a trailing separator, so the prefix test cannot match a sibling.
        // With destDir /data/out, an entry resolving to /data/out-other/x starts with "/data/out"
        // but not with "/data/out/".
        String destPath = destDir.getCanonicalPath() + File.separator;
        ZipInputStream zin = new ZipInputStream(new FileInputStream(zipFile));
        try {
            ZipEntry entry;
            while ((entry = zin.getNextEntry()) != null) {
                File out = new File(destDir, entry.getName());
                // 不允许解压到目标目录之外
                if (!out.getCanonicalPath().startsWith(destPath)) {
                    // An entry such as "../x" resolves outside destPath and aborts the whole
                    // extraction; entries written before it stay on disk.
                    throw new IOException("bad zip entry " + entry.getName());
                }
                // A folder entry only creates the folder. Archives that list files without their
                // folders are covered by the parent mkdirs below.
                if (entry.isDirectory()) {
                    out.mkdirs();
                    continue;
                }
                out.getParentFile().mkdirs();
                FileOutputStream fos = new FileOutputStream(out);
                try {
                    // Reading zin stops at the end of the current entry, so the loop then moves on
                    // to the next one.
                    copy(zin, fos);
                } finally {
                    closeQuietly(fos);
                }
            }
        } finally {
            closeQuietly(zin);
        }
    }

    /**
     * The asset as UTF-8 text, or null when it cannot be read.
     */
    public static String readAssetAsString(Context context, String assetPath) {
        InputStream in = null;
        try {
            in = context.getAssets().open(assetPath);
            // A missing asset makes open throw IOException, so it returns null the same way a
            // failed read does.
            return new String(readAll(in), StandardCharsets.UTF_8);
        } catch (IOException e) {
            LogUtils.logThrowableWithMessage(TAG, e, "readAssetAsString " + assetPath);
            return null;
        } finally {
            closeQuietly(in);
        }
    }

    /**
     * Copies assets/assetDir with its sub folders to filesDir/assetDir. Without overwrite, files
     * that are already there are kept.
     */
    public static void copyAssetDir(Context context, String assetDir, boolean overwrite) throws IOException {
        AssetManager assets = context.getAssets();
        // list gives the names directly under assetDir. When that array is empty the loop does
        // nothing, though the target folder below is still created.
        String[] names = assets.list(assetDir);
        if (names == null) {
            return;
        }
        new File(context.getFilesDir(), assetDir).mkdirs();
        for (String name : names) {
            String assetPath = assetDir + "/" + name;
            String[] children = assets.list(assetPath);
            // A path that lists children is handled as a folder and recursed into; anything else
            // is copied as a file.
            if (children != null && children.length > 0) {
                copyAssetDir(context, assetPath, overwrite);
            } else {
                // Mirrors the asset path under filesDir: for assetDir "fonts" and name "a.ttf",
                // the target is filesDir/fonts/a.ttf.
                File target = new File(context.getFilesDir(), assetPath);
                // Without overwrite, only missing targets are copied, so files already there are
                // kept even if they differ from the asset.
                if (overwrite || !target.exists()) {
                    copyAsset(assets, assetPath, target);
                }
            }
        }
    }

    /**
     * Copies assets/assetDir/fileName to filesDir/assetDir/fileName, replacing what is there.
     */
    public static void copyAssetFile(Context context, String assetDir, String fileName) throws IOException {
        String assetPath = assetDir + "/" + fileName;
        copyAsset(context.getAssets(), assetPath, new File(context.getFilesDir(), assetPath));
    }

    private static void copyAsset(AssetManager assets, String assetPath, File target) throws IOException {
        // Creates the folders for nested asset paths; copyAssetFile relies on this because it
        // creates none itself.
        target.getParentFile().mkdirs();
        // Opened before the try, so a missing asset throws before the target file is created.
        InputStream in = assets.open(assetPath);
        FileOutputStream out = null;
        try {
            out = new FileOutputStream(target);
            copy(in, out);
        } finally {
            closeQuietly(out);
            closeQuietly(in);
        }
    }

    /**
     * What ffmpeg is given to open a file: the path itself while it can be reached directly (an
     * existing readable file for "r", a writable folder for "w"). Null otherwise; ffmpeg here runs
     * as a separate program, so a descriptor opened through the uri would not reach it.
     */
    public static String resolveFilePath(String path, Uri uri, String mode) {
        if (TextUtils.isEmpty(path)) {
            return null;
        }
        File file = new File(path);
        // getAbsoluteFile first, so a bare relative name such as "a.mp4" still has a parent folder
        // to test.
        File parent = file.getAbsoluteFile().getParentFile();
        // For "r" the file itself must be readable. Any other mode, null included, only needs a
        // writable parent, so an output file that does not exist yet still resolves. For example,
        // mode "w" on /sdcard/out/a.mp4 gives the path when /sdcard/out is writable, else null.
        boolean reachable = "r".equals(mode) ? file.canRead() : parent != null && parent.canWrite();
        return reachable ? path : null;
    }

    public static FileInputStream openUriInputStream(Uri uri) {
        try {
            ParcelFileDescriptor pfd = Application.appContext.getContentResolver().openFileDescriptor(uri, "r");
            // AutoCloseInputStream ties the descriptor to the stream, so closing the stream closes
            // the descriptor. Any failure to open gives null.
            return pfd == null ? null : new ParcelFileDescriptor.AutoCloseInputStream(pfd);
        } catch (Exception e) {
            LogUtils.logThrowableWithMessage(TAG, e, "openUriInputStream " + uri);
            return null;
        }
    }

    /**
     * The MediaStore id of the video stored at path, or -1 when it is not indexed.
     */
    public static long getVideoIdByPath(String path) {
        if (TextUtils.isEmpty(path)) {
            return -1;
        }
        ContentResolver resolver = Application.appContext.getContentResolver();
        // Matches the DATA column exactly, so the path must be written the way MediaStore stored
        // it; with several matches, the first row's id wins. try-with-resources accepts a null
        // cursor and simply skips closing it.
        try (Cursor cursor = resolver.query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
                new String[]{MediaStore.Video.Media._ID},
                MediaStore.Video.Media.DATA + "=?", new String[]{path}, null)) {
            if (cursor != null && cursor.moveToFirst()) {
                return cursor.getLong(0);
            }
        } catch (Exception e) {
            LogUtils.logThrowableWithMessage(TAG, e, "getVideoIdByPath " + path);
        }
        return -1;
    }

    public static Uri getVideoUriByPath(String path) {
        long id = getVideoIdByPath(path);
        // id > 0, so both -1 and 0 give null.
        return id > 0 ? ContentUris.withAppendedId(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, id) : null;
    }

    /**
     * One entry per uri, in order: its file path, or null when the uri gives none.
     */
    public static List<String> getVideoPaths(Collection<Uri> uris) {
        ContentResolver resolver = Application.appContext.getContentResolver();
        List<String> paths = new ArrayList<>();
        for (Uri uri : uris) {
            // path stays null after a failed query or an empty cursor and is still added, keeping
            // the list aligned index by index with uris.
            String path = null;
            try (Cursor cursor = resolver.query(uri, new String[]{MediaStore.Video.Media.DATA}, null, null, null)) {
                if (cursor != null && cursor.moveToFirst()) {
                    path = cursor.getString(0);
                }
            } catch (Exception e) {
                LogUtils.logThrowableWithMessage(TAG, e, "getVideoPaths " + uri);
            }
            paths.add(path);
        }
        return paths;
    }

    /**
     * Adds a video entry named displayName under relativePath (e.g. "DCIM/huiyingbig/12/").
     * Returns its uri, or null when MediaStore refuses it.
     */
    public static Uri insertVideoUri(String relativePath, String displayName) {
        ContentValues values = new ContentValues();
        values.put(MediaStore.Video.Media.DISPLAY_NAME, displayName);
        values.put(MediaStore.Video.Media.MIME_TYPE, "video/mp4");
        // RELATIVE_PATH is a column added to MediaStore in Android 10.
        values.put(MediaStore.Video.Media.RELATIVE_PATH, relativePath);
        return insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, values);
    }

    /**
     * The parameters come as displayName then relativePath, the reverse of insertVideoUri.
     */
    public static Uri insertImageUri(String displayName, String relativePath) {
        ContentValues values = new ContentValues();
        values.put(MediaStore.Images.Media.DISPLAY_NAME, displayName);
        values.put(MediaStore.Images.Media.MIME_TYPE, "image/png");
        values.put(MediaStore.Images.Media.RELATIVE_PATH, relativePath);
        return insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
    }

    /**
     * Any exception from the resolver is logged and turned into null, so callers need only a null
     * check.
     */
    private static Uri insert(Uri collection, ContentValues values) {
        try {
            return Application.appContext.getContentResolver().insert(collection, values);
        } catch (Exception e) {
            LogUtils.logThrowableWithMessage(TAG, e, "insert " + values);
            return null;
        }
    }

    /**
     * Removes the video's MediaStore entry and the file itself. True when the file is gone.
     */
    public static boolean deleteMediaFile(Context context, String path) {
        if (context == null) {
            context = Application.appContext;
        }
        // The index entry goes first. A path that is not indexed (-1) skips straight to the file,
        // and a failed MediaStore delete is logged while the file is still removed.
        long id = getVideoIdByPath(path);
        if (id > 0) {
            try {
                context.getContentResolver().delete(
                        ContentUris.withAppendedId(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, id), null, null);
            } catch (Exception e) {
                LogUtils.logThrowableWithMessage(TAG, e, "deleteMediaFile " + path);
            }
        }
        File file = new File(path);
        if (file.exists()) {
            file.delete();
        }
        // Reports only the file's state, not the MediaStore result. It is also true when the file
        // never existed, even if its entry could not be removed.
        return !file.exists();
    }
}
