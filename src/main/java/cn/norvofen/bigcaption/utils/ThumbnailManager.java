/*
 * Produces small PNG thumbnails of videos on a background thread pool and announces each one
 * through the default EventBus as a StringPair of video path and thumbnail path. Each thumbnail is
 * stored in a cache file that MediaFileManager names from the video path and its length. An
 * existing non-empty file is reused without decoding the video again.
 */
package cn.norvofen.bigcaption.utils;

import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Build;

import cn.norvofen.bigcaption.Application;
import cn.norvofen.bigcaption.manager.MediaFileManager;

import org.greenrobot.eventbus.EventBus;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class ThumbnailManager {
    private static final String TAG = "BitmapManager";
    /**
     * Created when the class loads, which also reads the screen width, so Application.appContext
     * must already be set by then.
     */
    private static ThumbnailManager instance = new ThumbnailManager();
    /**
     * Fixed pool of twice the processor count; tasks beyond that wait in the queue.
     */
    private ExecutorService executor = Executors.newFixedThreadPool(Runtime.getRuntime().availableProcessors() * 2);//CPU核数*2
    private int thumbnailSize = DisplayUtils.getScreenWidth(Application.appContext);

    public static synchronized ThumbnailManager getInstance() {
        return instance;
    }

    /**
     * Returns at once; frame decoding, the file writes and the EventBus post all happen on a pool
     * thread.
     */
    public void createThumbnail(String videoPath, Uri videoUri) {
        executor.submit(new Runnable() {
            @Override
            public void run() {
                try {
                    File thumbFile = new File(MediaFileManager.getCachePath(videoPath, FileUtil.getFileLength(videoPath)));
                    // The file is created before decoding, so a failed extraction leaves it empty.
                    // An empty file is therefore deleted and recreated to try again, while a
                    // non-empty one counts as a finished thumbnail.
                    if (!thumbFile.exists()) {
                        thumbFile.createNewFile();
                    } else if (thumbFile.length() == 0) {
                        thumbFile.delete();
                        thumbFile.createNewFile();
                    } else {
                        EventBus.getDefault().post(new StringPair(videoPath, thumbFile.getPath()));
                        return;
                    }
                    Bitmap thumb = null;

                    // 获取缩略图

                    MediaMetadataRetriever retriever = new MediaMetadataRetriever();
                    try {
                        // From Android 11 the video is opened by content Uri, looked up from the
                        // path when none was passed; older versions open the path directly.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                            Uri uri = videoUri == null ? FileUtil.getVideoUriByPath(videoPath) : videoUri;
                            retriever.setDataSource(Application.appContext, uri);
                        } else {
                            retriever.setDataSource(videoPath);
                        }
                        // Takes the sync frame at or before 1 microsecond, which is a key frame at
                        // the very start of the video.
                        thumb = retriever.getFrameAtTime(1, MediaMetadataRetriever.OPTION_PREVIOUS_SYNC);
                    } catch (RuntimeException ex) {
                        ex.printStackTrace();
                    } finally {
                        try {
                            retriever.release();
                        } catch (RuntimeException ex) {
                            // Ignore failures while cleaning up.
                        }
                    }

                    if (thumb == null) {
                        Logger.debug(TAG, "Bitmap Manager get video thumb failed, video path = " + videoPath);
                        return;
                    }

                    int bmpWidth = thumb.getWidth();
                    int bmpHeight = thumb.getHeight();
                    // Holds the longer side of the frame, which is capped at one third of the
                    // screen width with the aspect ratio kept. For example, a 1080 px screen gives
                    // a cap of 360, and a 1920x1080 frame scales by 0.1875 to 360x203.
                    int minSide = Math.max(bmpWidth, bmpHeight);
                    if (minSide > thumbnailSize / 3.0f) {
                        int toHeight = Math.round(bmpHeight * (thumbnailSize / 3.0f / minSide));
                        int toWidth = Math.round(bmpWidth * (thumbnailSize / 3.0f / minSide));
                        thumb = Bitmap.createScaledBitmap(thumb, toWidth, toHeight, true);
                    }

                    // The whole PNG is encoded in memory before the cache file is opened and
                    // written.
                    ByteArrayOutputStream baos = new ByteArrayOutputStream();
                    // 压缩为 PNG
                    thumb.compress(Bitmap.CompressFormat.PNG, 0, baos);
                    byte[] imgByte = baos.toByteArray();

                    FileOutputStream fs = new FileOutputStream(thumbFile);
                    fs.write(imgByte);
                    fs.flush();
                    fs.close();

                    // Posted only after the file has been written and closed, so subscribers can
                    // read it right away.
                    EventBus.getDefault().post(new StringPair(videoPath, thumbFile.getPath()));

                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        });
    }
}
