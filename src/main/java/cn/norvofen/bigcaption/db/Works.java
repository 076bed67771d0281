/*
 * Holds the data of one work: video and audio file references, duration and file size, creation
 * and last-edit times, upload state, two subtitle JSON locations and several int codes. An
 * instance is filled either field by field through setters after the no-argument constructor, or
 * in one step through the sixteen-argument constructor. toString renders the fields as one line
 * for logging.
 */
package cn.norvofen.bigcaption.db;

public class Works {
    /**
     * orderId, userId and duration are boxed Long and may be null; the other numeric fields are
     * primitives that read as 0, and isUploaded as false, under the no-argument constructor.
     */
    private Long orderId;
    private Long userId;
    private String videoPath;
    private Long duration;

    private long videoFileLength;
    private long orderCreatedTime;
    private long lastEditTime;
    /**
     * Written by both setIsUploaded and setUploaded and read by both getIsUploaded and isUploaded;
     * each pair is interchangeable.
     */
    private boolean isUploaded;
    private String srtRasrJsonRemotePath;
    private String srtJsonLocalPath;

    /**
     * payType, wordMaxCnt, recoType and workType are plain ints whose setters do no range checks;
     * any value is stored as given.
     */
    private int payType;
    private int wordMaxCnt;
    /**
     * The explicit null matches a String field's default, so getThumbnailCachePath returns null
     * until a path is set.
     */
    private String thumbnailCachePath = null;

    private int recoType;

    private int workType;

    private String audioPath;

    public Works() {
    }

    public String getAudioPath() {
        return audioPath;
    }

    public Long getDuration() {
        return duration;
    }

    public boolean getIsUploaded() {
        return this.isUploaded;
    }

    public long getLastEditTime() {
        return this.lastEditTime;
    }

    public long getOrderCreatedTime() {
        return this.orderCreatedTime;
    }

    public Long getOrderId() {
        return orderId;
    }

    public int getPayType() {
        return payType;
    }

    public int getRecoType() {
        return recoType;
    }

    public String getSrtJsonLocalPath() {
        return this.srtJsonLocalPath;
    }

    public String getSrtRasrJsonRemotePath() {
        return this.srtRasrJsonRemotePath;
    }

    public String getThumbnailCachePath() {
        return thumbnailCachePath;
    }

    public Long getUserId() {
        return this.userId;
    }

    public long getVideoFileLength() {
        return videoFileLength;
    }

    public String getVideoPath() {
        return this.videoPath;
    }

    public int getWordMaxCnt() {
        return wordMaxCnt;
    }

    public int getWorkType() {
        return workType;
    }

    public boolean isUploaded() {
        return isUploaded;
    }

    public void setAudioPath(String audioPath) {
        this.audioPath = audioPath;
    }

    public void setDuration(Long duration) {
        this.duration = duration;
    }

    public void setIsUploaded(boolean uploaded) {
        isUploaded = uploaded;
    }

    public void setLastEditTime(long lastEditTime) {
        this.lastEditTime = lastEditTime;
    }

    public void setOrderCreatedTime(long orderCreatedTime) {
        this.orderCreatedTime = orderCreatedTime;
    }

    public void setOrderId(Long orderId) {
        this.orderId = orderId;
    }

    public void setPayType(int payType) {
        this.payType = payType;
    }

    public void setRecoType(int recoType) {
        this.recoType = recoType;
    }

    public void setSrtJsonLocalPath(String localPath) {
        this.srtJsonLocalPath = localPath;
    }

    public void setSrtRasrJsonRemotePath(String remotePath) {
        this.srtRasrJsonRemotePath = remotePath;
    }

    public void setThumbnailCachePath(String thumbnailCachePath) {
        this.thumbnailCachePath = thumbnailCachePath;
    }

    public void setUploaded(boolean uploaded) {
        isUploaded = uploaded;
    }

    public void setUserId(Long userId) {
        this.userId = userId;
    }

    public void setVideoFileLength(long videoFileLength) {
        this.videoFileLength = videoFileLength;
    }

    public void setVideoPath(String path) {
        this.videoPath = path;
    }

    public void setWordMaxCnt(int wordMaxCnt) {
        this.wordMaxCnt = wordMaxCnt;
    }

    public void setWorkType(int workType) {
        this.workType = workType;
    }

    /**
     * Builds a single-line description for logs. String fields are wrapped in single quotes, so a
     * null videoPath prints as 'null', while a null duration prints as a bare null.
     */
    @Override
    public String toString() {
        return "Works{" +
                "orderId=" + orderId +
                ", userId=" + userId +
                ", videoPath='" + videoPath + '\'' +
                ", duration=" + duration +
                ", orderCreatedTime=" + orderCreatedTime +
                ", lastEditTime=" + lastEditTime +
                ", isUploaded=" + isUploaded +
                ", srtRasrJsonRemotePath='" + srtRasrJsonRemotePath + '\'' +
                ", srtJsonLocalPath='" + srtJsonLocalPath + '\'' +
                ", payType='" + payType + '\'' +
                ", wordMaxCnt='" + wordMaxCnt + '\'' +
                ", thumbnailCachePath='" + thumbnailCachePath + '\'' +
                ", recoType=" + recoType + '\'' +
                ", videoFileLength=" + videoFileLength +
                '}';
    }

    /**
     * Assigns every field in parameter order. Many neighbours share a type, such as the longs
     * videoFileLength, orderCreatedTime and lastEditTime, or the int codes, so swapped arguments
     * still compile but land in the wrong fields.
     */
    public Works(Long orderId, Long userId, String videoPath, Long duration, long videoFileLength, long orderCreatedTime, long lastEditTime, boolean isUploaded, String srtRasrJsonRemotePath, String srtJsonLocalPath, int payType, int wordMaxCnt, String thumbnailCachePath, int recoType, int workType, String audioPath) {
        this.orderId = orderId;
        this.userId = userId;
        this.videoPath = videoPath;
        this.duration = duration;
        this.videoFileLength = videoFileLength;
        this.orderCreatedTime = orderCreatedTime;
        this.lastEditTime = lastEditTime;
        this.isUploaded = isUploaded;
        this.srtRasrJsonRemotePath = srtRasrJsonRemotePath;
        this.srtJsonLocalPath = srtJsonLocalPath;
        this.payType = payType;
        this.wordMaxCnt = wordMaxCnt;
        this.thumbnailCachePath = thumbnailCachePath;
        this.recoType = recoType;
        this.workType = workType;
        this.audioPath = audioPath;

    }
}
