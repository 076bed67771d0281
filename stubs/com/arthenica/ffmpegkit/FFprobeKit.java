// Stand-in for ffmpeg-kit's FFprobeKit: probes a file with /usr/bin/ffprobe.
package com.arthenica.ffmpegkit;

public class FFprobeKit {

    /** Runs synchronously on the calling thread. */
    public static MediaInformationSession getMediaInformation(String path) {
        MediaInformationSession session = new MediaInformationSession(new String[]{
                "-v", "error", "-hide_banner", "-print_format", "json",
                "-show_format", "-show_streams", "-show_chapters", "-i", path});
        session.execute();
        return session;
    }
}
