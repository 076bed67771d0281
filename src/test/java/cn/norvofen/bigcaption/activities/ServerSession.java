/*
 * Prepares server-side data for tests by making the same HTTP calls the app makes. wav builds a
 * test audio file. upload fetches STS credentials, PUTs the bytes under a key derived from their
 * MD5 and registers the file. createOrder turns the returned file id into an order. Every request
 * goes through call, which adds the auth-token header and parses the JSON reply, and front
 * supplies the API base from the bigcaption.server system property. The usual order is wav, then
 * upload, then createOrder, each with the token of a logged-in account.
 */
package cn.norvofen.bigcaption.activities;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.Map;

import org.json.JSONObject;

/**
 * Sets up what the recognition screens expect to find besides a logged-in account (HomeLogin): an
 * uploaded audio file and its order. It talks to the stand-in server over HTTP as the app does
 * (sts/sts-params, an OSS PUT, file/direct-upload2, order/create).
 */
public final class ServerSession {

    /**
     * Only static helpers, so no instances are made.
     */
    private ServerSession() {
    }

    public static String front() {
        // The bigcaption.server property must be set and end with a slash, since the path is
        // appended directly; an unset property gives a URL starting with "null".
        return System.getProperty("bigcaption.server") + "caption-server-front/api/v1/";
    }

    /** Uploads a file to the audio bucket with STS credentials and registers it; returns the file id. */
    public static long upload(String token, File file) throws Exception {
        // Credentials come first because the PUT below needs the accessKeyId and securityToken
        // from data.stsParams.
        JSONObject sts = call("GET", front() + "sts/sts-params", token, null, null)
                .getJSONObject("data").getJSONObject("stsParams");
        byte[] bytes = Files.readAllBytes(file.toPath());
        StringBuilder md5 = new StringBuilder();
        // Each digest byte becomes two lowercase hex digits, so the 16-byte MD5 gives a
        // 32-character name and identical audio always maps to the same key.
        for (byte b : MessageDigest.getInstance("MD5").digest(bytes)) md5.append(String.format("%02x", b));
        String key = "test/" + md5 + ".wav";
        // The object goes straight to the audio bucket without auth-token; an error status
        // surfaces as an IOException from getInputStream inside call, so upload stops before
        // registering.
        call("PUT", System.getProperty("bigcaption.server") + "example-audio/" + key, null, bytes, Map.of("Authorization", "OSS " + sts.getString("accessKeyId") + ":x",
                "x-oss-security-token", sts.getString("securityToken")));
        // Registration sends the same MD5 and a remotePath ending in the key just written; ext is
        // fixed to wav whatever the file is called.
        JSONObject body = new JSONObject().put("md5", md5).put("fileName", file.getName())
                .put("length", file.length()).put("ext", "wav")
                .put("remotePath", "https://example-audio.oss-cn-beijing.aliyuncs.com/" + key);
        return call("POST", front() + "file/direct-upload2", token, body.toString().getBytes(StandardCharsets.UTF_8), null)
                .getJSONObject("data").getLong("fileId");
    }

    /** A 16 kHz mono WAV of the given length with a tone in each second except every third. */
    public static File wav(File file, int seconds) throws IOException {
        int rate = 16000;
        // Two bytes per 16-bit sample: for 3 seconds the buffer holds 3 * 16000 * 2 = 96000 bytes;
        // seconds * 32000 must fit in an int.
        ByteBuffer pcm = ByteBuffer.allocate(seconds * rate * 2).order(ByteOrder.LITTLE_ENDIAN);
        for (int k = 0; k < seconds * rate; k++) {
            // k / rate is the whole second the sample falls in, so seconds 2, 5, 8 and so on are
            // silent; a 3-second file has tone for 0 to 2 s and silence for 2 to 3 s.
            boolean voiced = (k / rate) % 3 != 2;
            // A 440 Hz sine at amplitude 8000, well inside the 16-bit range of plus or minus
            // 32767.
            pcm.putShort((short) (voiced ? 8000 * Math.sin(k * 2 * Math.PI * 440 / rate) : 0));
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ByteBuffer head = ByteBuffer.allocate(44).order(ByteOrder.LITTLE_ENDIAN);
        // The 44-byte header: RIFF size is 36 plus the data length (96036 for 3 seconds), a
        // 16-byte fmt chunk with PCM format 1, one channel, 16000 Hz, byte rate 32000, block align
        // 2 and 16 bits per sample.
        head.put("RIFF".getBytes(StandardCharsets.US_ASCII)).putInt(36 + pcm.capacity())
                .put("WAVEfmt ".getBytes(StandardCharsets.US_ASCII)).putInt(16).putShort((short) 1).putShort((short) 1)
                .putInt(rate).putInt(rate * 2).putShort((short) 2).putShort((short) 16)
                .put("data".getBytes(StandardCharsets.US_ASCII)).putInt(pcm.capacity());
        out.write(head.array());
        out.write(pcm.array());
        // The file must have a parent path, since getParentFile is used without a null check.
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), out.toByteArray());
        return file;
    }

    /**
     * Sends one request and returns its reply as JSON; extra headers are set after auth-token and
     * can replace it, and a body always gets Content-Type application/json, overriding a caller
     * header of that name.
     */
    public static JSONObject call(String method, String url, String token, byte[] body, Map<String, String> headers) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        c.setRequestMethod(method);
        if (token != null) c.setRequestProperty("auth-token", token);
        if (headers != null) headers.forEach(c::setRequestProperty);
        if (body != null) {
            c.setDoOutput(true);
            c.setRequestProperty("Content-Type", "application/json");
            try (OutputStream out = c.getOutputStream()) {
                out.write(body);
            }
        }
        try (InputStream in = c.getInputStream()) {
            String text = new String(in.readAllBytes(), StandardCharsets.UTF_8);
            // An empty reply becomes an empty JSONObject instead of a parse error.
            return text.isEmpty() ? new JSONObject() : new JSONObject(text);
        }
    }

    /** Creates an order for the file as VideoPreviewPresenter.startDirectEdit does; returns data.order. */
    public static JSONObject createOrder(String token, long fileId, String videoPath, int recoType) throws Exception {
        // Only fileId, videoPathInApp and recoType vary; the other fields are the same for every
        // order made here.
        JSONObject body = new JSONObject().put("fileId", fileId).put("wordMaxCnt", -1).put("videoPathInApp", videoPath)
                .put("recoType", recoType).put("langDisplay", 0).put("lyricGotType", 2);
        // getJSONObject throws a JSONException if the reply lacks data or data.order.
        return call("POST", front() + "order/create", token, body.toString().getBytes(StandardCharsets.UTF_8), null)
                .getJSONObject("data").getJSONObject("order");
    }
}
