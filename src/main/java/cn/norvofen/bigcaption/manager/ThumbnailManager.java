/*
 * Pulls video frames on a background executor and caches them per path behind soft references.
 * loadFrames answers from the cache when the frame count matches; otherwise it joins a pending
 * task for the same path or starts one. A task takes one frame per second of video, scales each
 * frame and posts partial results and then a final state to every callback through
 * DelayedTaskScheduler under one shared tag. cancelTask sets a flag that stops the extraction
 * loop. getFirstFrame takes a single frame on the calling thread and caches it.
 */
package cn.norvofen.bigcaption.manager;

import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.media.ThumbnailUtils;
import android.os.Build;

import cn.norvofen.bigcaption.Application;
import cn.norvofen.bigcaption.R;
import cn.norvofen.bigcaption.models.MediaFile;
import org.androidannotations.api.BackgroundExecutor;
import cn.norvofen.bigcaption.utils.DelayedTaskScheduler;

import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

public class ThumbnailManager {
  
  private static ThumbnailManager instance;
  
  /**
   * State codes that postCallbacks passes to notifyCallbacks.
   */
  private final int CANCELED_STATE = 0;
  private final int ERROR_STATE = 1;
  private final int PART_SUCCESS_STATE = 2;
  private final int SUCCESS_STATE = 3;
  /**
   * Keyed by file path. When the garbage collector clears a soft reference, frames.get() returns
   * null and the next request extracts again.
   */
  private final Map<String, ThumbnailEntry> thumbCache = Collections.synchronizedMap(new HashMap<>());
  /**
   * Holds tasks from their start until their background run ends; used for joining and for
   * cancelling.
   */
  private final List<ThumbnailTask> pendingTasks = new CopyOnWriteArrayList<>();

  public interface ThumbnailCallback {
    void success(List<Bitmap> frames);

    void partSuccess(List<Bitmap> frames);

    default void cancel() {}

    default void error() {}
  }

  private ThumbnailManager() {

  }

  public static ThumbnailManager getInstance() {
    if (instance == null) {
      instance = new ThumbnailManager();
    }
    return instance;
  }

  /**
   * Cancel, error and success call DelayedTaskScheduler.cancel with the shared tag before the
   * callback; partial-success updates do not.
   */
  private void notifyCallbacks(ThumbnailTask task, int state, List<Bitmap> frames) {
    for (ThumbnailCallback callback : task.callbacks) {
      switch (state) {
        case CANCELED_STATE:
          DelayedTaskScheduler.cancel("notifyThumbCallback");
          callback.cancel();
          break;
        case ERROR_STATE:
          DelayedTaskScheduler.cancel("notifyThumbCallback");
          callback.error();
          break;
        case PART_SUCCESS_STATE:
          callback.partSuccess(frames);
          break;
        case SUCCESS_STATE:
          DelayedTaskScheduler.cancel("notifyThumbCallback");
          callback.success(frames);
          break;
      }
    }
  }

  /**
   * Does nothing when the task has no callbacks; otherwise posts with zero delay under the shared
   * tag.
   */
  private void postCallbacks(ThumbnailTask task, List<Bitmap> frames, int state) {
    if (task.callbacks.size() == 0) return;
    DelayedTaskScheduler.postDelayed("notifyThumbCallback", () -> this.notifyCallbacks(task, state, frames), 0);
  }


  /**
   * Accepts null and ignores errors from release, so it can run on failure paths.
   */
  private static void releaseRetriever(MediaMetadataRetriever retriever) {
    if (retriever == null) return;
    try {
      retriever.release();
    } catch (Exception ignored) {
    }
  }

  /**
   * Only the first task with a matching path is flagged, and its loop stops at the next frame
   * check.
   */
  public void cancelTask(String path) {
    for (ThumbnailTask task : pendingTasks) {
      if (task.path.equals(path)) {
        task.cancelled = true;
        break;
      }
    }
  }

  /**
   * A cached list is used only when it holds more than one frame and its first frame is not null.
   */
  public Bitmap getFirstFrame(String videoPath) {
    ThumbnailEntry entry = thumbCache.get(videoPath);
    if (entry != null && entry.frames != null) {
      List<Bitmap> cachedFrames = entry.frames.get();
      if (cachedFrames != null && cachedFrames.size() > 1 && cachedFrames.get(0) != null) {
        return cachedFrames.get(0);
      }
    }

    MediaMetadataRetriever retriever = new MediaMetadataRetriever();

    try {
      retriever.setDataSource(videoPath);
      // Asks for the sync frame closest to 1 microsecond.
      Bitmap frame = retriever.getFrameAtTime(1, MediaMetadataRetriever.OPTION_CLOSEST_SYNC);
      retriever.release();

      if (frame == null) {
        return null;
      }

      // The entry is given state 1 and the frame size, which getFrameSize later reads.
      entry = new ThumbnailEntry();
      entry.state = 1;
      entry.height = frame.getHeight();
      entry.width = frame.getWidth();

      List<Bitmap> result = new ArrayList<>();
      result.add(frame);
      entry.frames = new SoftReference<>(result);
      thumbCache.put(videoPath, entry);
      return frame;
    } catch (Exception e) {
      releaseRetriever(retriever);
      e.printStackTrace();
    }

    return null;
  }

  /**
   * Returns {width, height} only when both are positive; the default of -1 means no frame has been
   * seen.
   */
  public int[] getFrameSize(String videoPath) {
    ThumbnailEntry entry = thumbCache.get(videoPath);
    if (entry == null) {
      return null;
    }
    if (entry.width > 0 && entry.height > 0) {
      return new int[]{entry.width, entry.height};
    }
    return null;
  }

  /**
   * On a cache hit, the callback runs right away on the caller's thread. A count mismatch evicts
   * the entry; for example, 10 cached frames and a request for 12 leads to a new extraction.
   */
  public void loadFrames(MediaFile mediaFile, int count, int divisor, ThumbnailCallback callback) {
    ThumbnailEntry entry = thumbCache.get(mediaFile.getPath());
    if (entry != null && entry.frames != null) {
      List<Bitmap> cachedFrames = entry.frames.get();
      if (cachedFrames != null && cachedFrames.size() == count) {
        callback.success(cachedFrames);
        return;
      } else {
        thumbCache.remove(mediaFile.getPath());
      }
    }

    // join a running task for the same file instead of starting another one
    for (ThumbnailTask thumbnailTask : pendingTasks) {
      if (thumbnailTask.path.equals(mediaFile.getPath())) {
        if (!thumbnailTask.cancelled) {
          thumbnailTask.addCallback(callback);
          return;
        }
      }
    }

    // The divisor argument goes into the task's frameCount field.
    final ThumbnailTask task = new ThumbnailTask(mediaFile.getPath(), callback, divisor);
    pendingTasks.add(task);
    // The executor task uses the file path as its id, with no delay and a null serial.
    BackgroundExecutor.execute(new BackgroundExecutor.Task(mediaFile.getPath(), 0L, null) {
      @Override
      public void execute() {
        List<Bitmap> frames = new ArrayList<>();
        MediaMetadataRetriever metadataRetriever = null;
        int frameWidth = Application.appContext.getResources().getDimensionPixelOffset(R.dimen.time_line_frame_width);
        int frameHeight = Application.appContext.getResources().getDimensionPixelOffset(R.dimen.frames_video_height);

        // The entry is cached before extraction, with state set to divisor; its size is updated
        // with each frame.
        ThumbnailEntry entry = new ThumbnailEntry();
        entry.state = divisor;
        thumbCache.put(mediaFile.getPath(), entry);

        try {
          metadataRetriever = new MediaMetadataRetriever();
          if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            metadataRetriever.setDataSource(Application.appContext, mediaFile.getUri());
          } else {
            metadataRetriever.setDataSource(mediaFile.getPath());
          }

          for (int i = 0; i < count; i++) {
            if (task.cancelled) {
              break;
            }
            // Frame i is taken at i seconds (1000000 × i microseconds, so i = 3 gives 3,000,000).
            // A null frame ends the loop early, which gives fewer than count frames.
            Bitmap frame = metadataRetriever.getFrameAtTime(1000000L * i, MediaMetadataRetriever.OPTION_CLOSEST_SYNC);
            if (frame == null) {
              break;
            }
            entry.height = frame.getHeight();
            entry.width = frame.getWidth();

            // The target size is each dimension resource divided by divisor, using integer
            // division, so a divisor of 2 halves both sides; the source frame is recycled.
            Bitmap thumbnail = ThumbnailUtils.extractThumbnail(frame, frameWidth / divisor, frameHeight / divisor, ThumbnailUtils.OPTIONS_RECYCLE_INPUT);

            frames.add(thumbnail);
            // Copies the list so that frames added later do not change a list already given to
            // callbacks.
            List<Bitmap> partSuccessResult = new ArrayList<>(frames);
            postCallbacks(task, partSuccessResult, PART_SUCCESS_STATE);
          }
          metadataRetriever.release();

          // A cancel is reported even when some frames were already taken.
          if (task.cancelled) {
            postCallbacks(task, null, CANCELED_STATE);
          } else {
            postCallbacks(task, frames, SUCCESS_STATE);
          }
        } catch (Exception e) {
          releaseRetriever(metadataRetriever);
          postCallbacks(task, null, ERROR_STATE);
          thumbCache.remove(mediaFile.getPath());
          e.printStackTrace();
        }

        // The task leaves the pending list after every run. If any frames were taken they are
        // cached, even after a cancel. With no frames, an error is posted and the entry removed,
        // in addition to whatever was posted above.
        pendingTasks.remove(task);
        if (frames.size() > 0) {
          entry.frames = new SoftReference<>(frames);
        } else {
          postCallbacks(task, null, ERROR_STATE);
          thumbCache.remove(mediaFile.getPath());
        }
      }
    });
  }

  /**
   * width and height stay -1 until a frame has been read.
   */
  public static class ThumbnailEntry {
    public SoftReference<List<Bitmap>> frames;
    public int state;
    public int width = -1;
    public int height = -1;
  }

  /**
   * cancelled is volatile so that the worker thread sees a flag set by cancelTask. The callback
   * list is copy-on-write, so joining while the worker iterates it does no harm.
   */
  public static class ThumbnailTask {
    private final String path;
    private final int frameCount;
    private volatile boolean cancelled;
    private final List<ThumbnailCallback> callbacks;

    public void addCallback(ThumbnailCallback callback) {
      callbacks.add(callback);
    }

    private ThumbnailTask(String path, ThumbnailCallback callback, int frameCount) {
      this.path = path;
      this.frameCount = frameCount;
      this.cancelled = false;
      this.callbacks = new CopyOnWriteArrayList<>();
      if (callback != null) {
        callbacks.add(callback);
      }
    }
  }
}
