/*
 * Describes one video file found on the device: its content Uri, file-system path, duration and
 * thumbnail cache path, as a mutable bean.
 */
package cn.norvofen.bigcaption.models.item;

import android.net.Uri;

public class VideoItem {
    /**
     * 视频文件的uri
     */
    private Uri fileUri;

    /**
     * 视频文件的实际路径
     */
    private String realPath;

    /**
     * 视频文件的时长
     */
    private long duration;

    /**
     * 视频文件缩略图的缓存路径
     */
    private String thumbnailCachePath = null;

    public long getDuration() {
        return duration;
    }

    public Uri getFileUri() {
        return fileUri;
    }

    public String getRealPath() {
        return realPath;
    }

    public String getThumbnailCachePath() {
        return thumbnailCachePath;
    }

    public void setDuration(long duration) {
        this.duration = duration;
    }

    public void setFileUri(Uri fileUri) {
        this.fileUri = fileUri;
    }

    public void setRealPath(String realPath) {
        this.realPath = realPath;
    }

    public void setThumbnailCachePath(String thumbnailCachePath) {
        this.thumbnailCachePath = thumbnailCachePath;
    }
}
