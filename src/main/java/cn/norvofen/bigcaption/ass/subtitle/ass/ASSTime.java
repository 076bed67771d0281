package cn.norvofen.bigcaption.ass.subtitle.ass;

import java.io.Serializable;
import java.util.Locale;

/**
 * Start and end of an event. Each value keeps whole seconds in its thousands and the hundredths of
 * a second below them, e.g. 12034 is 12.34 s, and is written as the ASS time H:MM:SS.cc
 * (0:00:12.34).
 */
public class ASSTime implements Serializable {
    private static final long serialVersionUID = 1L;

    private long start;
    private long end;

    public ASSTime() {
    }

    public ASSTime(long start, long end) {
        this.start = start;
        this.end = end;
    }

    public long getStart() {
        return start;
    }

    public void setStart(long start) {
        this.start = start;
    }

    public long getEnd() {
        return end;
    }

    public void setEnd(long end) {
        this.end = end;
    }

    /**
     * Negative times are written as 0:00:00.00.
     */
    public static String format(long time) {
        long t = Math.max(0, time);
        long seconds = t / 1000;
        return String.format(Locale.US, "%d:%02d:%02d.%02d",
                seconds / 3600, seconds / 60 % 60, seconds % 60, t % 1000);
    }
}
