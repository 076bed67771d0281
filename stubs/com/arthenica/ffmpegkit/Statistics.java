// Stand-in for ffmpeg-kit's Statistics: one progress report of a running ffmpeg, read from the
// key=value blocks that ffmpeg writes for "-progress pipe:1".
package com.arthenica.ffmpegkit;

public class Statistics {
    private final int time;

    public Statistics(int time) {
        this.time = time;
    }

    /** Output time reached so far, in milliseconds. */
    public int getTime() {
        return time;
    }
}
