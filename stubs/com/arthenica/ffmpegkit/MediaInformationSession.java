// Stand-in for ffmpeg-kit's MediaInformationSession: runs /usr/bin/ffprobe and parses the JSON it
// prints (-print_format json) into a MediaInformation.
package com.arthenica.ffmpegkit;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class MediaInformationSession extends AbstractSession {
    private String json;

    public MediaInformationSession(String[] arguments) {
        super(arguments, null);
    }

    @Override
    protected List<String> commandPrefix() {
        // Runs /usr/bin/ffprobe as a child process, whereas ffmpeg-kit runs its bundled ffprobe
        // inside the app's own process.
        return Collections.singletonList("/usr/bin/ffprobe");
    }

    @Override
    protected void readStdout(InputStream in) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int n;
        while ((n = in.read(buffer)) != -1) {
            bytes.write(buffer, 0, n);
        }
        json = new String(bytes.toByteArray(), StandardCharsets.UTF_8);
    }

    /** Null when ffprobe failed or printed no usable JSON. */
    public MediaInformation getMediaInformation() {
        if (!ReturnCode.isSuccess(getReturnCode()) || json == null || json.trim().isEmpty()) {
            return null;
        }
        try {
            return new MediaInformation(new JSONObject(json));
        } catch (JSONException e) {
            return null;
        }
    }
}
