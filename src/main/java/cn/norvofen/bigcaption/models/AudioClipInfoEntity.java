/*
 * Describes one audio clip: the file it comes from, its volume and its start within that file,
 * plus, through ClipTimeData, its start on the clip timeline and its length. It implements
 * Parcelable so it can travel in an Android Parcel. writeToParcel and the Parcel constructor must
 * keep the same field order.
 */
package cn.norvofen.bigcaption.models;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * 声音片段信息.
 *
 */
public class AudioClipInfoEntity extends ClipTimeData implements Parcelable {

    /**
     * 音频文件在硬盘上的路径.
     */
    private String filePath;

    /**
     * 音量.
     */
    private int volume;

    /**
     * 音频文件原始开始位置.
     */
    private long btInFile;

    /**
     * Used when the fields are filled in later through setters; until then the numbers are 0 and
     * filePath is null.
     */
    public AudioClipInfoEntity() {
    }

    /**
     * Reads in the order writeToParcel writes: filePath, volume, btInFile, btInClip, duration.
     * belong is not carried, so it comes back as 0.
     */
    public AudioClipInfoEntity(Parcel in) {
        this.filePath = in.readString();
        this.volume = in.readInt();
        this.btInFile = in.readLong();
        this.setBtInClip(in.readLong());
        this.setDuration(in.readLong());
    }

    public long getBtInFile() {
        return this.btInFile;
    }

    /**
     * 获得文件路径.
     */
    public String getFilePath() {
        return filePath;
    }

    public int getVolume() {
        return this.volume;
    }

    public void setBtInFile(long btInFile) {
        this.btInFile = btInFile;
    }

    /**
     * 设置文件路径.
     */
    public void setFilePath(String filePath) {
        this.filePath = filePath;
    }

    public void setVolume(int volume) {
        this.volume = volume;
    }

    @Override
    public String toString() {
        return "AudioClipInfoEntity{" +
                "filePath='" + filePath + '\'' +
                ", volume=" + volume +
                ", btInFile=" + btInFile +
                ", btInClip=" + getBtInClip() +
                ", duration=" + getDuration() +
                '}';
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // A new field has to be written here and read at the same position in the Parcel
        // constructor, or every later value is read into the wrong field.
        dest.writeString(this.filePath);
        dest.writeInt(this.volume);
        dest.writeLong(this.btInFile);
        dest.writeLong(this.getBtInClip());
        dest.writeLong(this.getDuration());
    }

    public static final Creator<AudioClipInfoEntity> CREATOR = new Creator<AudioClipInfoEntity>() {
        @Override
        public AudioClipInfoEntity createFromParcel(Parcel in) {
            return new AudioClipInfoEntity(in);
        }

        @Override
        public AudioClipInfoEntity[] newArray(int size) {
            return new AudioClipInfoEntity[size];
        }
    };
}
