package cn.norvofen.bigcaption.service.export;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * The watermark logo of one export: the image, its size and place on the target video (pixels from
 * the left and top) and the seconds during which it shows. Parcelable so that it can cross the
 * ExportVideoOperation binder.
 */
public class LogoValues implements Parcelable {
    public boolean enabled;
    public int startTime;
    public int endTime;
    public int width;
    public int height;
    public int marginH;
    public int marginV;
    public String path;

    public LogoValues() {
    }

    protected LogoValues(Parcel in) {
        enabled = in.readInt() != 0;
        startTime = in.readInt();
        endTime = in.readInt();
        width = in.readInt();
        height = in.readInt();
        marginH = in.readInt();
        marginV = in.readInt();
        path = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(enabled ? 1 : 0);
        dest.writeInt(startTime);
        dest.writeInt(endTime);
        dest.writeInt(width);
        dest.writeInt(height);
        dest.writeInt(marginH);
        dest.writeInt(marginV);
        dest.writeString(path);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<LogoValues> CREATOR = new Creator<LogoValues>() {
        @Override
        public LogoValues createFromParcel(Parcel in) {
            return new LogoValues(in);
        }

        @Override
        public LogoValues[] newArray(int size) {
            return new LogoValues[size];
        }
    };
}
