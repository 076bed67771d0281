/*
 * Abstract base that gives a clip a group number, a start time on the clip timeline and a
 * duration, each with a plain getter and setter.
 */
package cn.norvofen.bigcaption.models;

/**
 * 片段时间信息.
 *
 */
public abstract class ClipTimeData {

    /**
     * 该段音频属于哪个音频组.
     */
    private transient int belong;

    /**
     * 开始时间.
     */
    private long btInClip;

    /**
     * 持续时间.
     */
    private long duration;

    /**
     * 获取片段所属组.
     */
    public int getBelong() {
        // AudioClipInfoEntity's Parcel form does not carry this value, so it reads 0 after
        // unparcelling.
        return this.belong;
    }

    /**
     * 获取片段在音频时间轴上的开始时间.
     */
    public long getBtInClip() {
        return this.btInClip;
    }

    public long getDuration() {
        return duration;
    }

    public void setBelong(int belong) {
        this.belong = belong;
    }

    /**
     * 设置开始位置.
     */
    public void setBtInClip(long btInClip) {
        this.btInClip = btInClip;
    }

    public void setDuration(long duration) {
        this.duration = duration;
    }
}
