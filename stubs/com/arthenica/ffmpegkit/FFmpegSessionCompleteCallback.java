// Stand-in for ffmpeg-kit's FFmpegSessionCompleteCallback: called on the worker thread once an
// asynchronous session has ended.
package com.arthenica.ffmpegkit;

public interface FFmpegSessionCompleteCallback {
    void apply(FFmpegSession session);
}
