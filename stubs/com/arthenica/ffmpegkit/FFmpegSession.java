// Stand-in for ffmpeg-kit's FFmpegSession: runs /usr/bin/ffmpeg on the session's arguments and
// turns the "-progress pipe:1" reports it writes to stdout into Statistics.
package com.arthenica.ffmpegkit;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;

public class FFmpegSession extends AbstractSession {
    private final FFmpegSessionCompleteCallback completeCallback;
    private final StatisticsCallback statisticsCallback;

    public FFmpegSession(String[] arguments, FFmpegSessionCompleteCallback completeCallback,
                         LogCallback logCallback, StatisticsCallback statisticsCallback) {
        super(arguments, logCallback);
        this.completeCallback = completeCallback;
        this.statisticsCallback = statisticsCallback;
    }

    public FFmpegSessionCompleteCallback getCompleteCallback() {
        return completeCallback;
    }

    @Override
    protected List<String> commandPrefix() {
        // -nostdin: nothing can answer a prompt, so an existing output file fails as in the library
        return Arrays.asList("/usr/bin/ffmpeg", "-nostdin", "-progress", "pipe:1");
    }

    /**
     * Each report is a block of key=value lines ending with "progress=continue" or
     * "progress=end"; out_time_us is the output time in microseconds.
     */
    @Override
    protected void readStdout(InputStream in) throws IOException {
        BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8));
        long timeUs = 0;
        String line;
        while ((line = reader.readLine()) != null) {
            int eq = line.indexOf('=');
            if (eq < 0) {
                continue;
            }
            String key = line.substring(0, eq).trim();
            String value = line.substring(eq + 1).trim();
            if (key.equals("out_time_us")) {
                timeUs = parseLong(value, timeUs);
            } else if (key.equals("progress") && statisticsCallback != null) {
                statisticsCallback.apply(new Statistics((int) (timeUs / 1000)));
            }
        }
    }

    private static long parseLong(String value, long fallback) {
        try {
            return Long.parseLong(value);
        } catch (NumberFormatException e) {
            // "N/A" before the first frame is written
            return fallback;
        }
    }
}
