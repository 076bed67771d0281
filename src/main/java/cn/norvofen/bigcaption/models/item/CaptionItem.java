/*
 * Represents one subtitle cue with a sequence number, begin and end times held as "HH:mm:ss,SSS"
 * strings, and two text fields s and t. It also carries a clip-relative start and duration through
 * ClipTimeData. The string setters parse times into milliseconds with formatTimeToMilliSec, and
 * the int setters format milliseconds through TimeUtils, keeping both forms in step. The
 * constructors set only the strings, so the inherited clip values are set only by setBt and setEt.
 * equals, hashCode and the Parcel round trip cover seq and the four strings only.
 */
package cn.norvofen.bigcaption.models.item;

import android.os.Parcel;
import android.os.Parcelable;

import cn.norvofen.bigcaption.models.ClipTimeData;
import cn.norvofen.bigcaption.utils.TimeUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

public class CaptionItem extends ClipTimeData implements Parcelable {

    private int seq;
    private String bt;
    private String et;
    private String s;
    private String t;
    /**
     * Starts as an empty list. It is not copied by the copy constructor, not written to the
     * Parcel, and not compared by equals.
     */
    private List<Integer> wordsDuration = new ArrayList<>();

    public CaptionItem() {
        // Default cue: seq -1, both times formatted from 0 ms, and empty texts.
        this(-1, 0, 0, "", "");
    }

    public CaptionItem(int startMs, int endMs) {
        this(-1, startMs, endMs, "", "");
    }

    public CaptionItem(int seq, int startMs, int endMs) {
        this(seq, startMs, endMs, "", "");
    }

    public CaptionItem(int seq, int startMs, int endMs, String s, String t) {
        this.seq = seq;
        this.bt = TimeUtils.formatSrtTime(startMs);
        this.et = TimeUtils.formatSrtTime(endMs);
        this.s = s;
        this.t = t;
    }

    public CaptionItem(Parcel parcel) {
        this.seq = parcel.readInt();
        this.bt = parcel.readString();
        this.et = parcel.readString();
        this.s = parcel.readString();
        this.t = parcel.readString();
    }

    /**
     * Copies seq and the four strings only. The new item gets its own empty wordsDuration list,
     * and its clip values are not taken from the source.
     */
    public CaptionItem(CaptionItem captionItem) {
        this.seq = captionItem.seq;
        this.bt = captionItem.bt;
        this.et = captionItem.et;
        this.s = captionItem.s;
        this.t = captionItem.t;
    }

    /**
     * 把 "HH:mm:ss,SSS" 格式的时间转换为毫秒
     */
    private int formatTimeToMilliSec(String timeStr) {
        // Example: "00:01:02,345" splits into "00:01:02" and "345", giving (0*3600 + 1*60 +
        // 2)*1000 + 345 = 62345. A string without a comma or a colon throws
        // ArrayIndexOutOfBoundsException, and non-digits throw NumberFormatException.
        String hms = timeStr.split(",")[0];
        String milliSec = timeStr.split(",")[1];
        return (Integer.parseInt(hms.split(":")[0]) * 3600
                + Integer.parseInt(hms.split(":")[1]) * 60
                + Integer.parseInt(hms.split(":")[2])) * 1000
                + Integer.parseInt(milliSec);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        CaptionItem that = (CaptionItem) o;
        // wordsDuration and the inherited clip start and duration are not compared, matching
        // hashCode below.
        return seq == that.seq &&
                Objects.equals(bt, that.bt) &&
                Objects.equals(et, that.et) &&
                Objects.equals(s, that.s) &&
                Objects.equals(t, that.t);
    }

    public String getBt() {
        return bt;
    }

    /**
     * Re-parses the stored et string on every call rather than caching a value.
     */
    public int getEndTime() {
        return formatTimeToMilliSec(getEt());
    }

    public String getEt() {
        return et;
    }

    /**
     * Clip-relative end time, as start plus duration. After setBt("00:00:01,000") and then
     * setEt("00:00:03,500"), the duration is 2500 and this returns 3500.
     */
    public long getEtInClip() {
        return getBtInClip() + getDuration();
    }

    public String getS() {
        return s;
    }

    public int getSeq() {
        return seq;
    }

    public int getStartTime() {
        return formatTimeToMilliSec(getBt());
    }

    public String getT() {
        return t;
    }

    public List<Integer> getWordsDuration() {
        return wordsDuration;
    }

    @Override
    public int hashCode() {
        return Objects.hash(seq, bt, et, s, t);
    }

    /**
     * The clip start must be set before setEt, because setEt derives the duration from it.
     */
    public void setBt(String startTimeStr) {
        setBtInClip(formatTimeToMilliSec(startTimeStr));
        this.bt = startTimeStr;
    }

    public void setEt(String endTimeStr) {
        // Duration is end minus the current clip start, so the order of calls matters. If
        // setEt("00:00:03,500") runs while the start is 0, the duration becomes 3500. A later
        // setBt to 1000 leaves it at 3500, so getEtInClip returns 4500.
        setDuration(formatTimeToMilliSec(endTimeStr) - getBtInClip());
        this.et = endTimeStr;
    }

    public void setS(String s) {
        this.s = s;
    }

    public void setSeq(int seq) {
        this.seq = seq;
    }

    public void setT(String t) {
        this.t = t;
    }

    public void setWordsDuration(List<Integer> wordsDuration) {
        this.wordsDuration = wordsDuration;
    }

    /**
     * Millisecond overload. The int is widened to long for ClipTimeData, and bt is reformatted so
     * that the string and the clip start agree.
     */
    public void setBt(int startTime) {
        long startMs = startTime;
        setBtInClip(startMs);
        this.bt = TimeUtils.formatSrtTime(startMs);
    }

    public void setEt(int endTime) {
        long endMs = endTime;
        // Same ordering rule as the string version: the duration uses whatever clip start is set
        // at this moment.
        setDuration(endMs - getBtInClip());
        this.et = TimeUtils.formatSrtTime(endMs);
    }

    /**
     * Used by Android to rebuild items from a Parcel through the Parcel constructor.
     */
    public static final Creator<CaptionItem> CREATOR = new Creator<CaptionItem>() {

        @Override
        public CaptionItem createFromParcel(Parcel source) {
            return new CaptionItem(source);
        }

        @Override
        public CaptionItem[] newArray(int size) {
            return new CaptionItem[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        // Only seq and the four strings are written, in the order the Parcel constructor reads
        // them. The clip values and wordsDuration do not survive the round trip.
        parcel.writeInt(seq);
        parcel.writeString(bt);
        parcel.writeString(et);
        parcel.writeString(s);
        parcel.writeString(t);
    }
}
