/*
 * Serializable record of a file: ids, creation time, local and remote paths, name, length, md5,
 * duration and extension. The numbers are boxed Longs, so any of them can be null. The string
 * setters trim surrounding whitespace and pass null through unchanged.
 */
package cn.norvofen.bigcaption.models;

import java.io.Serializable;

public class FileInfoEntity implements Serializable {
    /**
     * Boxed, so an unset id is null rather than 0.
     */
    private Long id;

    private Long userId;

    private Long createTime;

    private String remotePath;

    private String fileName;

    private Long length;

    private String md5;

    private Long duration;

    private String ext;

    private String localPath;

    public Long getCreateTime() {
        return createTime;
    }

    public Long getDuration() {
        return duration;
    }

    public String getExt() {
        return ext;
    }

    public String getFileName() {
        return fileName;
    }

    public Long getId() {
        return id;
    }

    public Long getLength() {
        return length;
    }

    public String getLocalPath() {
        return localPath;
    }

    public String getMd5() {
        return md5;
    }

    public String getRemotePath() {
        return remotePath;
    }

    public Long getUserId() {
        return userId;
    }

    public void setCreateTime(Long createTime) {
        this.createTime = createTime;
    }

    public void setDuration(Long duration) {
        this.duration = duration;
    }

    public void setExt(String ext) {
        // Example: " mp3 " is stored as "mp3".
        this.ext = ext == null ? null : ext.trim();
    }

    public void setFileName(String fileName) {
        this.fileName = fileName == null ? null : fileName.trim();
    }

    public void setId(Long id) {
        this.id = id;
    }

    public void setLength(Long length) {
        this.length = length;
    }

    /**
     * Writes localPath, which getLocalPath reads; the setter's name differs from the getter's.
     */
    public void setLocalSourcePath(String localPath) {
        this.localPath = localPath == null ? null : localPath.trim();
    }

    public void setMd5(String md5) {
        this.md5 = md5 == null ? null : md5.trim();
    }

    /**
     * Writes remotePath, which getRemotePath reads, trimmed like the other strings.
     */
    public void setRemoteSourcePath(String remotePath) {
        this.remotePath = remotePath == null ? null : remotePath.trim();
    }

    public void setUserId(Long userId) {
        this.userId = userId;
    }
}
