package cn.norvofen.bigcaption.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import cn.norvofen.bigcaption.AppTestBase;
import cn.norvofen.bigcaption.R;
import cn.norvofen.bigcaption.db.DBManager;
import cn.norvofen.bigcaption.db.Works;
import cn.norvofen.bigcaption.manager.SysDatManager;
import cn.norvofen.bigcaption.models.MediaFile;
import cn.norvofen.bigcaption.utils.AppPreferences;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;

import stubs.server.StandInServer;

public class PayActivityTest extends AppTestBase {

    private final Context context = RuntimeEnvironment.getApplication();
    private long userId;
    private String token;
    private File video;
    private long fileId;

    @Before
    public void uploadedAudio() throws Exception {
        userId = ServerSession.login("13800000001");
        token = AppPreferences.getInstance(context).getUserToken();
        video = ServerSession.wav(new File(context.getExternalCacheDir(), "clip.wav"), 12);
        fileId = ServerSession.upload(token, video);
    }

    /** The extras VideoPreviewFragment.openPayActivity passes (a landscape 1920x1080 video). */
    private Intent payIntent(int type, long seconds) {
        return new Intent(context, PayActivity.class)
                .putExtra("extra_recognition_type", type)
                .putExtra("is_horizontal_video", 1080)
                .putExtra("extra_file_id", fileId)
                .putExtra("extra_video_is_portrait", 1920)
                .putExtra("extra_video_name", video.getName())
                .putExtra("extra_video_file", new MediaFile(null, video.getAbsolutePath()))
                .putExtra("extra_video_md5", "md5")
                .putExtra("extra_video_meta", "{}")
                .putExtra("extra_video_id", -1L)
                .putExtra("extra_audio_path", video.getAbsolutePath())
                .putExtra("extra_video_duration", seconds);
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static Activity open(Intent intent) {
        Activity activity = Robolectric.buildActivity(PayActivity.class, intent).setup().get();
        waitFor(() -> !text(activity, R.id.tv_remaining_free_meal_value).isEmpty());
        return activity;
    }

    @Test
    public void freeSpeechRecognitionDownloadsTheCaptions() throws Exception {
        Activity activity = open(payIntent(1, 12));
        assertEquals("00:10:00", text(activity, R.id.tv_remaining_free_meal_value));
        assertEquals(context.getString(R.string.recognition_free), text(activity, R.id.tv_free_recognition));
        assertEquals(View.GONE, activity.findViewById(R.id.layout_pay).getVisibility());

        activity.findViewById(R.id.layout_pay_immediately).performClick();
        waitFor(activity::isFinishing);

        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        List<Long> orders = StandInServer.orderIds(userId);
        assertEquals(1, orders.size());
        Works works = DBManager.getInstance().queryWorksById(orders.get(0));
        assertEquals(5, works.getPayType());
        File json = new File(context.getExternalFilesDir(null), orders.get(0) + ".json");
        assertEquals(json.getAbsolutePath(), works.getSrtJsonLocalPath());
        assertTrue(new String(Files.readAllBytes(json.toPath()), "UTF-8").contains("语音1"));
        assertEquals(12, SysDatManager.getInstance().getSpeechCount(System.currentTimeMillis()));
        assertEquals(2, new JSONObject(StandInServer.orderJson(orders.get(0))).getInt("asrType"));
    }
}
