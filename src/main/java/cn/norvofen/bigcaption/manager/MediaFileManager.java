/*
 * Keeps an in-memory map from video content URIs to file paths, filled by a MediaStore query and
 * kept current by content observers. queryVideos runs the query, leaving out the excluded
 * containers and any row with no path or zero duration, and reload replaces the map with its
 * result. registerListener adds a subscriber and, the first time, registers one observer on the
 * external video collection. That observer reports to the internal listener built in the
 * constructor, which forwards each event to every subscriber and then updates the map.
 * unregisterListener removes that observer and stops its handler thread.
 */
package cn.norvofen.bigcaption.manager;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.provider.MediaStore;

import cn.norvofen.bigcaption.Application;
import cn.norvofen.bigcaption.models.MediaFile;
import cn.norvofen.bigcaption.utils.LogUtils;
import cn.norvofen.bigcaption.utils.Md5Utils;
import cn.norvofen.bigcaption.utils.FileUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

public class MediaFileManager {

  private static final String TAG = "MediaFileManager";

  private final String category = "all_video";
  private static MediaFileManager instance;

  // Container formats excluded from the video query
  public static final String[] EXCLUDED_PATTERNS =
      {"%.mkv%", "%.mpg%", "%.ts%", "%.mpeg%", "%.asf%", "%.wmv%", "%.avi%", "%.vob%", "%.rm%",
          "%.mts%", "%.flv%"};

  /**
   * Keyed by the internal listener, so registerListener puts at most one entry here.
   */
  private Map<MediaFileListener, MediaContentObserver> observers = new HashMap<>();
  /**
   * Synchronized because the internal listener changes it from the observer's handler thread,
   * while reload runs on the caller's thread.
   */
  private Map<Uri, String> files = Collections.synchronizedMap(new HashMap<>());


  /**
   * Copy-on-write, so registrations made during a dispatch loop do not disturb it; the set also
   * ignores a listener that is added twice.
   */
  private Set<MediaFileListener> listeners = new CopyOnWriteArraySet<>();

  /**
   * Every method has an empty default, so a subscriber overrides only the events it needs;
   * onFilesChanged carries the full list from a rescan.
   */
  public interface MediaFileListener {

    default void onFileAdded(MediaFile mediaFile) {}

    default void onFileRemoved(Uri uri) {}

    default void onFileUpdated(MediaFile file) {}

    default void onFilesChanged(List<MediaFile> files) {}
  }

  /**
   * Runs a new MediaStore query on each call and leaves the cached map unchanged.
   */
  public static Map<Uri, String> getAllVideos() {
    return queryVideos();
  }

  private MediaFileManager() {
    // Each callback notifies the subscribers first and then applies the change to the map;
    // onFilesChanged clears the map and refills it from the given list.
    listener = new MediaFileListener() {
      @Override
      public void onFileAdded(MediaFile mediaFile) {
        for (MediaFileListener listener : listeners) {
          listener.onFileAdded(mediaFile);
        }
        files.put(mediaFile.getUri(), mediaFile.getPath());
      }

      @Override
      public void onFileRemoved(Uri uri) {
        for (MediaFileListener listener : listeners) {
          listener.onFileRemoved(uri);
        }
        files.remove(uri);
      }

      @Override
      public void onFileUpdated(MediaFile file) {
        for (MediaFileListener listener : listeners) {
          listener.onFileUpdated(file);
        }
        files.put(file.getUri(), file.getPath());
      }

      @Override
      public void onFilesChanged(List<MediaFile> mediaFiles) {
        for (MediaFileListener listener : listeners) {
          listener.onFilesChanged(mediaFiles);
        }
        files.clear();
        for (MediaFile mediaFile : mediaFiles) {
          files.put(mediaFile.getUri(), mediaFile.getPath());
        }
      }
    };
  }

  /**
   * Declared after the constructor but assigned inside it; this is the only listener that the
   * observers call.
   */
  private MediaFileListener listener;

  /**
   * The file name comes from hashing language followed by id, so "en" and 42 hash the string
   * "en42"; the file goes in the app's external files directory with a .wav suffix.
   */
  public static String getWavPath(String language, long id) {
    return Application.appContext.getExternalFilesDir(null).getAbsolutePath() + File.separator
        + Md5Utils.md5OrHash(language + id) + ".wav";
  }

  /**
   * Uses the same hashed key as getWavPath but with no extension, under the external cache
   * directory.
   */
  public static String getCachePath(String language, long id) {
    return Application.appContext.getExternalCacheDir().getAbsolutePath() + File.separator + Md5Utils.md5OrHash(language + id);
  }

  private static Map<Uri, String> queryVideos() {
    Uri externalContentUri;
    // API 30 and later ask for the collection of the VOLUME_EXTERNAL volume; older versions use
    // EXTERNAL_CONTENT_URI.
    if (Build.VERSION.SDK_INT >= 30) {
      externalContentUri = MediaStore.Video.Media.getContentUri(MediaStore.VOLUME_EXTERNAL);
    } else {
      externalContentUri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
    }
    String[] projection = {MediaStore.Video.Media._ID, MediaStore.Video.Media.DURATION,
        MediaStore.Video.Media.DATA, MediaStore.Video.Media.DISPLAY_NAME};

    StringBuilder selection = new StringBuilder();

    selection.append("(");
    selection.append(MediaStore.Video.Media.DATA);
    selection.append(" NOT LIKE ? )");
    // The loop starts at 1 because the first clause is written above, which leaves exactly one
    // placeholder per entry of EXCLUDED_PATTERNS; the array is passed as the selection arguments,
    // so both must stay the same length (11 patterns give 11 ANDed NOT LIKE clauses).
    for (int i = 1; i < EXCLUDED_PATTERNS.length; i++) {
      selection.append(" AND (");
      selection.append(MediaStore.Video.Media.DATA);
      selection.append(" NOT LIKE ? )");
    }

    Map<Uri, String> uris = new HashMap<>();
    try (Cursor cursor = Application.appContext.getContentResolver().query(externalContentUri, projection,
        selection.toString(), EXCLUDED_PATTERNS, MediaStore.Video.Media.DATE_ADDED + " DESC")) {

      int idColumnIndex = cursor
          .getColumnIndexOrThrow(MediaStore.Video.Media._ID);

      int displayNameIndex = cursor.getColumnIndexOrThrow(MediaStore.Video.Media.DISPLAY_NAME);
      int durationIndex = cursor
          .getColumnIndexOrThrow(MediaStore.Video.Media.DURATION);
      int dataIndex = cursor.getColumnIndexOrThrow(MediaStore.Video.Media.DATA);

      while (cursor.moveToNext()) {
        long videoId = cursor.getLong(idColumnIndex);
        long duration = cursor.getLong(durationIndex);
        String realPath = cursor.getString(dataIndex);
        String displayName = cursor.getString(displayNameIndex);
        // Rows with no path or zero duration are logged and skipped.
        if (realPath == null || duration == 0) {
          LogUtils.logMessage(TAG, "find video error id = " + videoId + " duration" + duration + " realPath = " + realPath + " displayName = " + displayName);
          continue;
        }
        // The key depends on the version: on API 30 and later it is a content URI with the row id
        // appended, and earlier it is a file URI built from the path, so keys from the two
        // branches never match each other.
        if (Build.VERSION.SDK_INT >= 30) {
          uris.put(ContentUris.withAppendedId(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, videoId),
              realPath);
        } else {
          uris.put(Uri.fromFile(new File(realPath)), realPath);
        }

      }
    }
    return uris;
  }

  public static MediaFileManager getInstance() {
    if (instance == null) {
      instance = new MediaFileManager();
    }
    return instance;
  }

  /**
   * Replaces the whole map with a fresh query, which runs on the calling thread.
   */
  public void reload() {
    files.clear();
    files.putAll(queryVideos());
  }


  /**
   * The subscriber is always added, but the observer is created only on the first call; later
   * calls return early because an entry for this.listener already exists. The observer runs on its
   * own handler thread and also watches descendant URIs.
   */
  public void registerListener(MediaFileListener listener) {
    listeners.add(listener);
    if (observers.get(this.listener) != null) {
      return;
    }
    MediaContentObserver observer = MediaContentObserver.create(true);
    observer.setListener(this.listener);
    observers.put(this.listener, observer);
    Uri externalContentUri;
    if (Build.VERSION.SDK_INT < 30) {
      externalContentUri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
    } else {
      externalContentUri = MediaStore.Video.Media.getContentUri(MediaStore.VOLUME_EXTERNAL);
    }
    Application.appContext.getContentResolver()
        .registerContentObserver(externalContentUri, true,
            observer);
  }

  /**
   * Each call creates a new observer for the given URI, and async decides whether it gets its own
   * thread. The observer is not stored in observers, so unregisterListener does not remove it.
   */
  public void registerUriListener(MediaFileListener listener, Uri uri, boolean async) {
    listeners.add(listener);
    MediaContentObserver observer = MediaContentObserver.create(async);
    observer.setListener(this.listener);
    Application.appContext.getContentResolver()
        .registerContentObserver(uri, true,
            observer);
  }

  /**
   * Requires an earlier registerListener call, because the removed observer is used without a null
   * check. Subscribers stay in the listeners set.
   */
  public void unregisterListener() {
    MediaContentObserver observer = observers.remove(this.listener);
    Application.appContext.getContentResolver()
        .unregisterContentObserver(observer);
    if (observer.handlerThread != null) {
      observer.handlerThread.quitSafely();
    }
  }

  /**
   * Turns change notifications into calls on one MediaFileListener, either per file or as a full
   * rescan.
   */
  public static class MediaContentObserver extends ContentObserver {

    /**
     * Creates a content observer.
     *
     * @param handler The handler to run {@link #onChange} on, or null if none.
     */
    public MediaContentObserver(Handler handler) {
      super(handler);
    }


    private HandlerThread handlerThread;

    /**
     * With async set, starts a dedicated HandlerThread and runs onChange through a Handler on its
     * looper; otherwise there is no handler and no thread. The thread is kept so that
     * unregisterListener can stop it.
     */
    static public MediaContentObserver create(boolean async) {
      Handler handler = null;
      HandlerThread handlerThread = null;
      if (async) {
        handlerThread = new HandlerThread("MediaFileContentObserver");
        handlerThread.start();
        Looper looper = handlerThread.getLooper();
        handler = new Handler(looper);
      }
      MediaContentObserver observer = new MediaContentObserver(handler);
      observer.handlerThread = handlerThread;
      return observer;
    }

    /**
     * Must be set before a change arrives, because onChange calls it without a null check.
     */
    public MediaFileListener listener;

    public void setListener(MediaFileListener listener) {
      this.listener = listener;
    }

    /**
     * The single-URI overloads pass a one-element list to the collection overload, with flags set
     * to -1.
     */
    @Override
    public void onChange(boolean selfChange) {
      this.onChange(selfChange, null);
    }

    @Override
    public void onChange(boolean selfChange, @Nullable Uri uri) {
      this.onChange(selfChange, uri, -1);
    }

    @Override
    public void onChange(boolean selfChange, @Nullable Uri uri, int flags) {
      this.onChange(selfChange, Collections.singletonList(uri), -1);
    }

    @Override
    public void onChange(boolean selfChange, @NonNull Collection<Uri> uris, int flags) {
      boolean done = false;
      if (Build.VERSION.SDK_INT >= 30 && uris.size() > 0) {
        switch (flags) {
          case ContentResolver.NOTIFY_DELETE:
            for (Uri uri : uris) {
              listener.onFileRemoved(uri);
            }
            done = true;
            break;
          case ContentResolver.NOTIFY_INSERT:
            // An insert is reported per file only when the path lookup returns exactly one
            // non-null path for each URI; for example, 3 URIs with 2 paths fall through to the
            // rescan.
            List<String> paths = FileUtil.getVideoPaths(uris);
            if (paths != null && paths.size() == uris.size() && !paths.contains(null)) {
              // Pairs paths with URIs by position in the two collections.
              Iterator<String> pathIterator = paths.iterator();
              for (Uri uri : uris) {
                listener.onFileAdded(new MediaFile(uri, pathIterator.next()));
              }
              done = true;
            }
            break;
          case ContentResolver.NOTIFY_UPDATE:
            List<String> pathList = FileUtil.getVideoPaths(uris);
            // Unlike the insert case, null entries in the path list are accepted here.
            if (pathList != null && pathList.size() == uris.size()) {
              Iterator<String> pathIterator = pathList.iterator();
              for (Uri uri : uris) {
                listener.onFileUpdated(new MediaFile(uri, pathIterator.next()));
              }
              done = true;
            }
            break;
        }
      }

      // Fall back to a full rescan when the change could not be handled per file
      if (!done) {
        // The rescan runs a full MediaStore query on the observer's thread and reports the result
        // through onFilesChanged, which replaces the whole map.
        Map<Uri, String> allVideos = MediaFileManager.getAllVideos();
        List<MediaFile> files = new ArrayList<>();
        for (Map.Entry<Uri, String> entry : allVideos.entrySet()) {
          files.add(new MediaFile(entry.getKey(), entry.getValue()));
        }
        listener.onFilesChanged(files);
      }

    }
  }
}
