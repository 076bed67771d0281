// Stand-in for ffmpeg-kit's Statistics: one progress report of a running ffmpeg, read from the
// key=value blocks that ffmpeg writes for "-progress pipe:1".
package com.arthenica.ffmpegkit;

public class Statistics {
    private final int time;
    private final long size;

    public Statistics(int time, long size) {
        this.time = time;
        this.size = size;
    }

    /** Output time reached so far, in milliseconds. */
    public int getTime() {
        return time;
    }

    /** Output bytes written so far. */
    public long getSize() {
        return size;
    }
}
