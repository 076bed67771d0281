/*
 * Holds a content URI and a file path for one media item and carries both through a Parcel. Both
 * can be null and can be changed later through the setters.
 */
package cn.norvofen.bigcaption.models;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

/**
 * A video file known both by its content URI and by its path on disk. Either may be null.
 */
public class MediaFile implements Parcelable {
    private Uri uri;
    private String path;

    public MediaFile() {
    }

    public MediaFile(Uri uri, String path) {
        this.uri = uri;
        this.path = path;
    }

    protected MediaFile(Parcel in) {
        // The read order must match writeToParcel: the uri first, then the path. Reading in a
        // different order would misread the Parcel.
        uri = in.readParcelable(Uri.class.getClassLoader());
        path = in.readString();
    }

    /**
     * Android looks up this field when rebuilding a MediaFile from a Parcel.
     */
    public static final Creator<MediaFile> CREATOR = new Creator<MediaFile>() {
        @Override
        public MediaFile createFromParcel(Parcel in) {
            return new MediaFile(in);
        }

        @Override
        public MediaFile[] newArray(int size) {
            return new MediaFile[size];
        }
    };

    public Uri getUri() {
        return uri;
    }

    public String getPath() {
        return path;
    }

    public void setUri(Uri uri) {
        this.uri = uri;
    }

    public void setPath(String path) {
        this.path = path;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // writeParcelable also accepts a null uri, which reads back as null.
        dest.writeParcelable(uri, flags);
        dest.writeString(path);
    }
}
