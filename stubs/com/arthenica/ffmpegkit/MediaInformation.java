// Stand-in for ffmpeg-kit's MediaInformation: the "format" and "streams" parts of ffprobe's JSON.
package com.arthenica.ffmpegkit;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class MediaInformation {
    private final JSONObject format;
    private final List<StreamInformation> streams = new ArrayList<>();

    public MediaInformation(JSONObject json) {
        JSONObject f = json.optJSONObject("format");
        format = f != null ? f : new JSONObject();
        JSONArray array = json.optJSONArray("streams");
        if (array != null) {
            for (int i = 0; i < array.length(); i++) {
                JSONObject stream = array.optJSONObject(i);
                if (stream != null) {
                    streams.add(new StreamInformation(stream));
                }
            }
        }
    }

    public List<StreamInformation> getStreams() {
        return streams;
    }

    /** Seconds, as ffprobe prints them (e.g. "12.345000"); null when unknown. */
    public String getDuration() {
        return format.optString("duration", null);
    }

    /** Bits per second; null when unknown. */
    public String getBitrate() {
        return format.optString("bit_rate", null);
    }

    /** File size in bytes; null when unknown. */
    public String getSize() {
        return format.optString("size", null);
    }
}
