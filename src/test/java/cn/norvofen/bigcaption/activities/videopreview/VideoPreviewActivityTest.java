/*
 * Robolectric tests that open VideoPreviewActivity in each of its modes and press the button for
 * that mode. The modes cover starting a clip project, extracting audio as music, uploading a
 * feedback video, sending audio for speech or song recognition, editing directly, and opening OCR.
 * Each test logs in, makes a short video with TestMedia and opens the screen through open(). It
 * then checks what comes out: the started intent, the result intent, database rows, files on disk,
 * or the orders StandInServer recorded. The screen never runs an upload itself; it only starts
 * UploadFileService, so a test must click first and then call runUploadService to run that queued
 * start.
 */
package cn.norvofen.bigcaption.activities.videopreview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.TextView;

import cn.norvofen.bigcaption.AppTestBase;
import cn.norvofen.bigcaption.HomeLogin;
import cn.norvofen.bigcaption.R;
import cn.norvofen.bigcaption.TestMedia;
import cn.norvofen.bigcaption.activities.PayActivity;
import cn.norvofen.bigcaption.activities.clipvideo.ClipVideoActivity;
import cn.norvofen.bigcaption.activities.ocr.OcrActivity;
import cn.norvofen.bigcaption.db.DBManager;
import cn.norvofen.bigcaption.db.VideoWorks;
import cn.norvofen.bigcaption.db.Works;
import cn.norvofen.bigcaption.models.MediaFile;
import cn.norvofen.bigcaption.service.upload.UploadFileService;
import cn.norvofen.bigcaption.utils.Md5Utils;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.util.Arrays;
import java.util.Random;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import stubs.server.StandInServer;

public class VideoPreviewActivityTest extends AppTestBase {

    /**
     * Runs before every test, because each test opens the screen on a real video file that must be
     * indexed and readable.
     */
    @Before
    public void media() {
        TestMedia.install();
        grantStorage();
    }

    /**
     * The purpose extra picks the screen's mode; these tests use 0, 1, 3 and 4. The video goes in
     * as a MediaFile holding both the indexed content Uri and the file path. The method waits
     * until the play button appears, so a test's first click doesn't race the player.
     */
    private VideoPreviewActivity open(int purpose, File video) {
        Uri uri = TestMedia.index(video, 1, "Movies", 2000);
        VideoPreviewActivity activity = Robolectric.buildActivity(VideoPreviewActivity.class, new Intent()
                .putExtra("EXTRA_PURPOSE", purpose)
                .putExtra("video_file", new MediaFile(uri, video.getPath()))).setup().get();
        // the player has read the video once the play button shows
        waitFor(() -> activity.findViewById(R.id.iv_video_preview_play).getVisibility() == View.VISIBLE);
        return activity;
    }

    @Test
    public void startsClipProject() throws Exception {
        // The returned user id is checked later as the owner of the project and as part of its
        // folder path.
        long userId = HomeLogin.login("13800000002");
        // The duration check below expects roughly 2000 ms for this video.
        File video = TestMedia.makeVideo("Movies", "a.mp4", 2);
        VideoPreviewActivity activity = open(3, video);

        activity.findViewById(R.id.tv_next).performClick();
        ShadowActivity shadow = shadowOf(activity);
        // The next activity is not started at the moment of the click, so the test polls for it.
        waitFor(() -> shadow.peekNextStartedActivity() != null);
        Intent next = shadow.getNextStartedActivity();
        assertEquals(ClipVideoActivity.class.getName(), next.getComponent().getClassName());
        // The -1 default means a missing extra gives a lookup that fails the following checks.
        long localId = next.getLongExtra("video_order_id", -1);
        VideoWorks works = DBManager.getInstance().queryVideoWorksByLocalId(localId);
        assertEquals(userId, works.getUserId());
        // A positive server id shows the work was registered with the server before the clip
        // screen opened.
        assertTrue(works.getServerId() > 0);
        // The project file lives under video-edit/<userId>/ and is named with a leading dash. For
        // example, user 7 and local id 3 give video-edit/7/-3.json.
        File project = new File(activity.getExternalFilesDir(null), "video-edit/" + userId + "/-" + localId + ".json");
        // Reads the first chunk of the first track under "video" from the saved project JSON.
        JSONObject clip = new JSONObject(new String(Files.readAllBytes(project.toPath()), StandardCharsets.UTF_8))
                .getJSONObject("video").getJSONArray("tracks").getJSONObject(0).getJSONArray("chunks").getJSONObject(0);
        assertEquals(video.getPath(), clip.getString("filePath"));
        // The chunk's identifier is the file length in bytes, written as a string.
        assertEquals(String.valueOf(video.length()), clip.getString("identifier"));
        // Allows 100 ms either side of 2000 ms, and prints the chunk JSON on failure.
        assertTrue(clip.toString(), clip.getLong("duration") >= 1900 && clip.getLong("duration") <= 2100);
        // Handing off to the clip screen also closes this screen with RESULT_OK.
        assertEquals(Activity.RESULT_OK, shadow.getResultCode());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void extractsAudioAsMusic() throws Exception {
        HomeLogin.login("13800000003");
        VideoPreviewActivity activity = open(4, TestMedia.makeVideo("Movies", "a.mp4", 2));

        activity.findViewById(R.id.tv_next).performClick();
        waitFor(activity::isFinishing);
        ShadowActivity shadow = shadowOf(activity);
        assertEquals(Activity.RESULT_OK, shadow.getResultCode());
        // The audio path comes back in CHOOSE_AUDIO_PATH and must sit directly in the external
        // cache's audio folder.
        File wav = new File(shadow.getResultIntent().getStringExtra("CHOOSE_AUDIO_PATH"));
        assertEquals(new File(activity.getExternalCacheDir(), "audio"), wav.getParentFile());
        // The name must be eight digits, an underscore, six digits, then .wav.
        assertTrue(wav.getName(), wav.getName().matches("\\d{8}_\\d{6}\\.wav"));
        // 44 bytes is the standard WAV header; copyOf pads with zeros if the file is shorter, so
        // the checks below fail rather than throw.
        byte[] header = Arrays.copyOf(Files.readAllBytes(wav.toPath()), 44);
        // WAV header fields are little-endian.
        ByteBuffer b = ByteBuffer.wrap(header).order(ByteOrder.LITTLE_ENDIAN);
        assertEquals("RIFF", new String(header, 0, 4, StandardCharsets.US_ASCII));
        // Offset 22 holds the channel count, so the audio must be mono; offset 24 holds the sample
        // rate.
        assertEquals(1, b.getShort(22));
        assertEquals(16000, b.getInt(24));
        // With 16-bit samples, two seconds of mono audio at 16000 Hz is 2 × 16000 × 2 = 64000
        // bytes, so most of the clip must have been written.
        assertTrue(wav.length() > 60000);
    }

    /** Runs the upload the screen handed to UploadFileService, as the system would. */
    public static void runUploadService() {
        // getNextStartedService removes the intent from the queue, so each call consumes one
        // start. Calling it with nothing queued gives null and the test fails.
        Intent service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(UploadFileService.class.getName(), service.getComponent().getClassName());
        // Drives create and onStartCommand through the service controller, with flags 0 and start
        // id 1.
        Robolectric.buildService(UploadFileService.class, service).create().startCommand(0, 1);
    }

    @Test
    public void uploadsFeedbackVideo() throws Exception {
        long userId = HomeLogin.login("13800000004");
        File video = TestMedia.makeVideo("Movies", "a.mp4", 2);
        // Purpose 1 uploads the file and hands its server id back to the caller.
        VideoPreviewActivity activity = open(1, video);

        activity.findViewById(R.id.btn_upload_video).performClick();
        runUploadService();
        waitFor(activity::isFinishing);
        ShadowActivity shadow = shadowOf(activity);
        assertEquals(Activity.RESULT_OK, shadow.getResultCode());
        Intent result = shadow.getResultIntent();
        // A positive id shows the upload reached the server; -1 means the extra is absent.
        long fileId = result.getLongExtra("extra_file_id", -1);
        assertTrue(fileId > 0);
        assertEquals("a.mp4", result.getStringExtra("extra_video_name"));
        // The MD5 returned must match the file's own MD5, so the upload reports the bytes of this
        // exact file.
        assertEquals(Md5Utils.fileMd5(video), result.getStringExtra("extra_video_md5"));
        assertEquals(video.getPath(), ((MediaFile) result.getParcelableExtra("extra_video_file")).getPath());
    }

    @Test
    public void uploadsAudioForSpeechAndSongRecognition() throws Exception {
        HomeLogin.login("13800000005");
        File video = TestMedia.makeVideo("Movies", "a.mp4", 2);
        // Each pair holds a button id and the recognition type the pay screen must receive: 1 for
        // speech, 6 for song.
        int[][] buttons = {{R.id.tv_submit_speech_recognition, 1}, {R.id.tv_submit_song_recognition, 6}};
        for (int[] button : buttons) {
            // Each round opens a fresh screen on the same file, because the previous screen
            // finishes.
            VideoPreviewActivity activity = open(0, video);
            activity.findViewById(button[0]).performClick();
            // The service starts some time after the click. peekNextStartedService checks without
            // removing the intent, so runUploadService can still take it.
            waitFor(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedService() != null);
            runUploadService();
            waitFor(activity::isFinishing);
            Intent pay = shadowOf(activity).getNextStartedActivity();
            assertEquals(PayActivity.class.getName(), pay.getComponent().getClassName());
            // FORWARD_RESULT lets PayActivity's result go to whoever opened this screen, since
            // this screen finishes right away.
            assertTrue((pay.getFlags() & Intent.FLAG_ACTIVITY_FORWARD_RESULT) != 0);
            assertEquals(button[1], pay.getIntExtra("extra_recognition_type", -1));
            assertTrue(pay.getLongExtra("extra_file_id", -1) > 0);
            assertEquals("a.mp4", pay.getStringExtra("extra_video_name"));
            assertEquals(video.getPath(), ((MediaFile) pay.getParcelableExtra("extra_video_file")).getPath());
            assertEquals(Md5Utils.fileMd5(video), pay.getStringExtra("extra_video_md5"));
            // The metadata JSON must include a bpcookie key.
            assertTrue(new JSONObject(pay.getStringExtra("extra_video_meta")).has("bpcookie"));
            // Reading with default 0 separates an explicit -1 from a missing extra.
            assertEquals(-1, pay.getLongExtra("extra_video_id", 0));
            assertTrue(new File(pay.getStringExtra("extra_audio_path")).getName().endsWith(".wav"));
            // The duration extra is in whole seconds: 2 for this two-second video.
            assertEquals(2, pay.getLongExtra("extra_video_duration", 0));
            assertEquals(160, pay.getIntExtra("extra_video_is_portrait", 0));
            assertEquals(120, pay.getIntExtra("is_horizontal_video", 0));
        }
    }

    @Test
    public void editsDirectlyWithoutRecognition() throws Exception {
        long userId = HomeLogin.login("13800000006");
        File video = TestMedia.makeVideo("Movies", "a.mp4", 2);
        VideoPreviewActivity activity = open(0, video);

        activity.findViewById(R.id.direct_edit).performClick();
        waitFor(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedService() != null);
        runUploadService();
        // The server order and the local row appear asynchronously after the upload, so the test
        // waits for both.
        waitFor(() -> !StandInServer.orderIds(userId).isEmpty() && !DBManager.getInstance().queryAllWorks().isEmpty());
        long orderId = StandInServer.orderIds(userId).get(0);
        // Checks the stored order JSON as raw text for the recoType field.
        assertTrue(StandInServer.orderJson(orderId).contains("\"recoType\":3"));
        Works work = DBManager.getInstance().queryAllWorks().get(0);
        // The cast selects assertEquals(long, long), so the order id is compared by value.
        assertEquals(orderId, (long) work.getOrderId());
        assertEquals(3, work.getRecoType());
        assertEquals(0, work.getPayType());
        assertEquals(video.getPath(), work.getVideoPath());
    }

    @Test
    public void uploadFailsOnServerErrorAndCanBeCancelled() throws Exception {
        HomeLogin.login("13800000007");
        File video = TestMedia.makeVideo("Movies", "a.mp4", 2);
        // 24 MB after the movie, so the upload takes many parts
        byte[] padding = new byte[24 << 20];
        // Seed 1 makes the padding the same on every run.
        new Random(1).nextBytes(padding);
        // The bytes are appended after the existing movie data, so the file still starts as a
        // valid video.
        Files.write(video.toPath(), padding, StandardOpenOption.APPEND);
        VideoPreviewActivity activity = open(1, video);
        // Keeps the fragment's progress dialog; the same Dialog object is checked through both
        // uploads below.
        Dialog progress = ((VideoPreviewFragment) activity.getSupportFragmentManager()
                .findFragmentById(R.id.contentFrame)).progressDialog;

        // the server refuses the upload parameters
        StandInServer.setMaintenance("维护中");
        activity.findViewById(R.id.btn_upload_video).performClick();
        runUploadService();
        // Failure closes the dialog, shows the failed toast and leaves the screen open, with no
        // result set.
        waitFor(() -> !progress.isShowing());
        assertEquals(activity.getString(R.string.failed), ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());

        // the user backs out of the dialog once the upload has started
        StandInServer.setMaintenance(null);
        // Clears the earlier toast so it cannot satisfy a later check.
        ShadowToast.reset();
        activity.findViewById(R.id.btn_upload_video).performClick();
        Intent service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        // Builds the service by hand instead of calling runUploadService, and calls onHandleIntent
        // on its own thread. This frees the test thread to press back while the upload is still
        // running.
        UploadFileService uploader = Robolectric.buildService(UploadFileService.class, service).create().get();
        Thread upload = new Thread(() -> uploader.onHandleIntent(service));
        upload.start();
        // The action label turning to the uploading string shows that the upload parameters were
        // accepted and parts are being sent.
        waitFor(() -> ((TextView) progress.findViewById(R.id.tv_progress_action)).getText()
                .toString().equals(activity.getString(R.string.uploading)));
        // Backing out closes the dialog at once.
        progress.onBackPressed();
        assertFalse(progress.isShowing());
        // The upload thread must end after the cancel, rather than finish all 24 MB.
        waitFor(() -> !upload.isAlive());
        assertFalse(activity.isFinishing());
        // No result was set, so the code stays at the default RESULT_CANCELED.
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
    }

    @Test
    public void opensOcr() throws Exception {
        HomeLogin.login("13800000008");
        File video = TestMedia.makeVideo("Movies", "a.mp4", 1);
        VideoPreviewActivity activity = open(0, video);

        // The OCR screen starts straight from the click, with no upload, so the test reads the
        // intent without waiting.
        activity.findViewById(R.id.tv_submit_ocr_recognition).performClick();
        Intent ocr = shadowOf(activity).getNextStartedActivity();
        assertEquals(OcrActivity.class.getName(), ocr.getComponent().getClassName());
        assertTrue((ocr.getFlags() & Intent.FLAG_ACTIVITY_FORWARD_RESULT) != 0);
        assertEquals(video.getPath(), ((MediaFile) ocr.getParcelableExtra("video_file")).getPath());
        // Reading with default 0 separates the explicit -1 video id from a missing extra.
        assertEquals(-1, ocr.getLongExtra("extra_video_id", 0));
        assertTrue(activity.isFinishing());
    }
}
