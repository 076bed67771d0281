// Stand-in for ffmpeg-kit's StreamInformation: one entry of the "streams" array of ffprobe's JSON.
package com.arthenica.ffmpegkit;

import org.json.JSONObject;

public class StreamInformation {
    private final JSONObject properties;

    public StreamInformation(JSONObject properties) {
        this.properties = properties;
    }

    /** "video", "audio", "subtitle" ... */
    public String getType() {
        return getStringProperty("codec_type");
    }

    public Long getWidth() {
        return getNumberProperty("width");
    }

    public Long getHeight() {
        return getNumberProperty("height");
    }

    public String getBitrate() {
        return getStringProperty("bit_rate");
    }

    /** A fraction such as "30000/1001". */
    public String getAverageFrameRate() {
        return getStringProperty("avg_frame_rate");
    }

    public String getStringProperty(String key) {
        return properties.has(key) ? properties.optString(key) : null;
    }

    public Long getNumberProperty(String key) {
        return properties.has(key) ? properties.optLong(key) : null;
    }

    /** The stream's whole JSON object, side_data_list included. */
    public JSONObject getAllProperties() {
        return properties;
    }
}
