/*
 * Groups the videos of one album under an id and a name, as a mutable bean.
 */
package cn.norvofen.bigcaption.models.item;

import java.util.List;

public class AlbumItem {

    /**
     * 相册id
     */
    private long albumId;
    /**
     * 相册名称
     */
    private String albumName;
    /**
     * 相册中视频的个数
     */
    private int videoCount;
    /**
     * 相册中视频列表
     */
    private List<VideoItem> videoList;

    public long getAlbumId() {
        return albumId;
    }

    public String getAlbumName() {
        return albumName;
    }

    public int getVideoCount() {
        return videoCount;
    }

    public List<VideoItem> getVideoList() {
        return videoList;
    }

    public void setAlbumId(long albumId) {
        this.albumId = albumId;
    }

    public void setAlbumName(String albumName) {
        this.albumName = albumName;
    }

    public void setVideoCount(int videoCount) {
        this.videoCount = videoCount;
    }

    public void setVideoList(List<VideoItem> videoList) {
        this.videoList = videoList;
    }
}
