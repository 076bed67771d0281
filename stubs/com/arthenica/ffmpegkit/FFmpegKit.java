// Stand-in for ffmpeg-kit's FFmpegKit: runs /usr/bin/ffmpeg on the given arguments.
package com.arthenica.ffmpegkit;

public class FFmpegKit {

    /**
     * Starts the session on a worker thread and returns at once; the callback runs on that worker
     * thread when ffmpeg has ended.
     */
    public static FFmpegSession executeWithArgumentsAsync(String[] arguments,
                                                          FFmpegSessionCompleteCallback completeCallback) {
        FFmpegSession session = new FFmpegSession(arguments, completeCallback, null, null);
        FFmpegKitConfig.asyncFFmpegExecute(session);
        return session;
    }

    /** Cancels every running session. */
    public static void cancel() {
        FFmpegKitConfig.cancelAll();
    }
}
