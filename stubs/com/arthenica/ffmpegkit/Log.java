// Stand-in for ffmpeg-kit's Log: one line of ffmpeg/ffprobe stderr output.
package com.arthenica.ffmpegkit;

public class Log {
    private final String message;

    public Log(String message) {
        this.message = message;
    }

    public String getMessage() {
        return message;
    }
}
