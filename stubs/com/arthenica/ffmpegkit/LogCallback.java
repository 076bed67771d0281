// Stand-in for ffmpeg-kit's LogCallback: called for each line the process writes to stderr.
package com.arthenica.ffmpegkit;

public interface LogCallback {
    void apply(Log log);
}
