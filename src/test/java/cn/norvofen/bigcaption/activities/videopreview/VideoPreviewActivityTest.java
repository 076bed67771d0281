package cn.norvofen.bigcaption.activities.videopreview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.View;

import cn.norvofen.bigcaption.AppTestBase;
import cn.norvofen.bigcaption.R;
import cn.norvofen.bigcaption.activities.choosevideo.TestMedia;
import cn.norvofen.bigcaption.activities.clipvideo.ClipVideoActivity;
import cn.norvofen.bigcaption.db.DBManager;
import cn.norvofen.bigcaption.db.VideoWorks;
import cn.norvofen.bigcaption.models.MediaFile;
import cn.norvofen.bigcaption.service.upload.UploadFileService;
import cn.norvofen.bigcaption.utils.Md5Utils;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

public class VideoPreviewActivityTest extends AppTestBase {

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
        TestMedia.install();
        long userId = TestMedia.login("13800000002");
        File video = TestMedia.makeVideo("Movies", "a.mp4", 2);
        VideoPreviewActivity activity = open(3, video);

        activity.findViewById(R.id.tv_next).performClick();
        ShadowActivity shadow = shadowOf(activity);
        waitFor(() -> shadow.peekNextStartedActivity() != null);
        Intent next = shadow.getNextStartedActivity();
        assertEquals(ClipVideoActivity.class.getName(), next.getComponent().getClassName());
        long localId = next.getLongExtra("video_order_id", -1);
        VideoWorks works = DBManager.getInstance().queryVideoWorksByLocalId(localId);
        assertEquals(userId, works.getUserId());
        assertTrue(works.getServerId() > 0);
        File project = new File(activity.getExternalFilesDir(null), "video-edit/" + userId + "/-" + localId + ".json");
        JSONObject clip = new JSONObject(new String(Files.readAllBytes(project.toPath()), StandardCharsets.UTF_8))
                .getJSONObject("video").getJSONArray("tracks").getJSONObject(0).getJSONArray("chunks").getJSONObject(0);
        assertEquals(video.getPath(), clip.getString("filePath"));
        assertEquals(String.valueOf(video.length()), clip.getString("identifier"));
        assertTrue(clip.toString(), clip.getLong("duration") >= 1900 && clip.getLong("duration") <= 2100);
        assertEquals(Activity.RESULT_OK, shadow.getResultCode());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void extractsAudioAsMusic() throws Exception {
        TestMedia.install();
        TestMedia.login("13800000003");
        VideoPreviewActivity activity = open(4, TestMedia.makeVideo("Movies", "a.mp4", 2));

        activity.findViewById(R.id.tv_next).performClick();
        waitFor(activity::isFinishing);
        ShadowActivity shadow = shadowOf(activity);
        assertEquals(Activity.RESULT_OK, shadow.getResultCode());
        File wav = new File(shadow.getResultIntent().getStringExtra("CHOOSE_AUDIO_PATH"));
        assertEquals(new File(activity.getExternalCacheDir(), "audio"), wav.getParentFile());
        assertTrue(wav.getName(), wav.getName().matches("\\d{8}_\\d{6}\\.wav"));
        byte[] header = Arrays.copyOf(Files.readAllBytes(wav.toPath()), 44);
        ByteBuffer b = ByteBuffer.wrap(header).order(ByteOrder.LITTLE_ENDIAN);
        assertEquals("RIFF", new String(header, 0, 4, StandardCharsets.US_ASCII));
        assertEquals(1, b.getShort(22));
        assertEquals(16000, b.getInt(24));
        assertTrue(wav.length() > 60000);
    }

    /** Runs the upload the screen handed to UploadFileService, as the system would. */
    static void runUploadService() {
        Intent service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(UploadFileService.class.getName(), service.getComponent().getClassName());
        Robolectric.buildService(UploadFileService.class, service).create().startCommand(0, 1);
    }

    @Test
    public void uploadsFeedbackVideo() throws Exception {
        TestMedia.install();
        long userId = TestMedia.login("13800000004");
        File video = TestMedia.makeVideo("Movies", "a.mp4", 2);
        VideoPreviewActivity activity = open(1, video);

        activity.findViewById(R.id.btn_upload_video).performClick();
        runUploadService();
        waitFor(activity::isFinishing);
        ShadowActivity shadow = shadowOf(activity);
        assertEquals(Activity.RESULT_OK, shadow.getResultCode());
        Intent result = shadow.getResultIntent();
        long fileId = result.getLongExtra("extra_file_id", -1);
        assertTrue(fileId > 0);
        assertEquals("a.mp4", result.getStringExtra("extra_video_name"));
        assertEquals(Md5Utils.fileMd5(video), result.getStringExtra("extra_video_md5"));
        assertEquals(video.getPath(), ((MediaFile) result.getParcelableExtra("extra_video_file")).getPath());
    }
}
