/*
 * Describes one video clip: its source file path, identifier, volume and offset into the file,
 * plus the clip-relative start and duration inherited from ClipTimeData. It implements Parcelable
 * so it can travel inside an Android Parcel. writeToParcel and the Parcel constructor must write
 * and read the same six values in the same order.
 */
package cn.norvofen.bigcaption.models;

import android.os.Parcel;
import android.os.Parcelable;

public class VideoClipInfoEntity extends ClipTimeData implements Parcelable {

    private String filePath;
    private String identifier;

    /**
     * 音量，默认为 100
     */
    private int volume;

    /**
     * 裁剪开始的位置（距离视频开头的位置，单位毫秒）
     */
    private long btInFile;

    /**
     * A new clip starts at the beginning of the file and at position 0 in the clip, at volume 100,
     * and covers durationInMillis. identifier stays null until it is set.
     */
    public VideoClipInfoEntity(String filePath, long durationInMillis) {
        this.filePath = filePath;
        volume = 100;
        btInFile = 0;
        setBtInClip(0);
        setDuration(durationInMillis);
    }

    public long getBtInFile() {
        return btInFile;
    }

    public String getFilePath() {
        return filePath;
    }

    public String getIdentifier() {
        return identifier;
    }

    public int getVolume() {
        return volume;
    }

    public void setBtInFile(long btInFile) {
        this.btInFile = btInFile;
    }

    public void setFilePath(String filePath) {
        this.filePath = filePath;
    }

    public void setIdentifier(String identifier) {
        this.identifier = identifier;
    }

    public void setVolume(int volume) {
        this.volume = volume;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        parcel.writeString(filePath);
        parcel.writeString(identifier);
        parcel.writeInt(volume);
        parcel.writeLong(btInFile);
        parcel.writeLong(getBtInClip());
        parcel.writeLong(getDuration());
    }

    /**
     * Reads in exactly the write order: path, identifier, volume, btInFile, then the inherited
     * clip start and duration.
     */
    public VideoClipInfoEntity(Parcel parcel) {
        this.filePath = parcel.readString();
        this.identifier = parcel.readString();
        this.volume = parcel.readInt();
        this.btInFile = parcel.readLong();
        setBtInClip(parcel.readLong());
        setDuration(parcel.readLong());
    }

    /**
     * Required by Parcelable so that Android can rebuild instances and arrays from a Parcel.
     */
    public static final Creator<VideoClipInfoEntity> CREATOR = new Creator<VideoClipInfoEntity>() {

        @Override
        public VideoClipInfoEntity createFromParcel(Parcel source) {
            return new VideoClipInfoEntity(source);
        }

        @Override
        public VideoClipInfoEntity[] newArray(int size) {
            return new VideoClipInfoEntity[size];
        }
    };

}
