// Stand-in for ffmpeg-kit's StatisticsCallback: called on a reader thread for each progress report.
package com.arthenica.ffmpegkit;

public interface StatisticsCallback {
    void apply(Statistics statistics);
}
