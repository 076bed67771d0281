// Stand-in for ffmpeg-kit's Log: handed to the LogCallback for each line of ffmpeg/ffprobe stderr output.
package com.arthenica.ffmpegkit;

public class Log {
}
