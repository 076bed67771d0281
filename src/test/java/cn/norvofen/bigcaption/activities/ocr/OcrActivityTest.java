/*
 * Drives OcrActivity, the screen where a caption area is marked on a video before the order moves
 * on to payment. The tests make and index a small video with TestMedia, open the activity with it,
 * and wait until the next button is selected. The first test drags the CropView, presses next,
 * runs the recorded UploadFileService by hand, and then checks the saved OcrCaptionArea and the
 * PayActivity intent's extras. The second sets the free-time config on StandInServer and checks
 * the cost tip, the example dialog shown when no area was chosen, and the tutorial link.
 */
package cn.norvofen.bigcaption.activities.ocr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import cn.norvofen.bigcaption.AppTestBase;
import cn.norvofen.bigcaption.HomeLogin;
import cn.norvofen.bigcaption.R;
import cn.norvofen.bigcaption.TestMedia;
import cn.norvofen.bigcaption.activities.PayActivity;
import cn.norvofen.bigcaption.activities.webview.WebViewActivity;
import cn.norvofen.bigcaption.db.DBManager;
import cn.norvofen.bigcaption.db.OcrCaptionArea;
import cn.norvofen.bigcaption.extendview.CropView;
import cn.norvofen.bigcaption.models.MediaFile;
import cn.norvofen.bigcaption.service.upload.UploadFileService;
import cn.norvofen.bigcaption.utils.Md5Utils;

import java.io.File;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import stubs.server.StandInServer;

public class OcrActivityTest extends AppTestBase {

    /**
     * Set by open() and later hashed with Md5Utils to check the pay intent's MD5 extra.
     */
    private File video;

    @Before
    public void media() {
        TestMedia.install();
        grantStorage();
    }

    private OcrActivity open() throws Exception {
        // The pay intent later carries 160, 120 and 2 for this video, and its saved area is looked
        // up by 160 and 120.
        video = TestMedia.makeVideo("Movies", "a.mp4", 2);
        Uri uri = TestMedia.index(video, 1, "Movies", 2000);
        // The "extra_video_id" of -1 is passed through to PayActivity unchanged.
        OcrActivity activity = Robolectric.buildActivity(OcrActivity.class, new Intent()
                .putExtra("video_file", new MediaFile(uri, video.getPath()))
                .putExtra("extra_video_id", -1L)).setup().get();
        // the next button counts down from 3 once the video and the free time are loaded
        waitFor(() -> activity.findViewById(R.id.tv_next).isSelected());
        return activity;
    }

    private static void drag(View view, float x, float y, float dx, float dy) {
        // All three events share the down time t. The move and the up come 10 and 20 ms later at
        // the offset point, so the view sees one drag.
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, x + dx, y + dy, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, x + dx, y + dy, 0));
    }

    @Test
    public void submitsCaptionArea() throws Exception {
        long userId = HomeLogin.login("13800000011");
        OcrActivity activity = open();
        View crop = activity.findViewById(R.id.cv_caption_area);
        // move the area (10%-90% across, 70%-90% down) up by a tenth of the view
        drag(crop, crop.getWidth() / 2f, crop.getHeight() * 0.8f, 0, -crop.getHeight() / 10f);

        // Robolectric only records a started service, so the test builds UploadFileService from
        // that intent and runs its start command itself. The activity finishes once the upload is
        // done.
        activity.findViewById(R.id.tv_next).performClick();
        Intent service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        Robolectric.buildService(UploadFileService.class, service).create().startCommand(0, 1);
        waitFor(activity::isFinishing);

        // The area is stored per user and per video size. Left and right stay at 0.1 and 0.9 and
        // the height at 0.2. Moving up by a tenth puts the top near 0.6, down from 0.7, so the
        // assertion allows 0.3 to 0.65.
        OcrCaptionArea area = DBManager.getInstance().queryOcrCaptionArea(userId, 160, 120);
        assertNotNull(area);
        assertEquals(0.1f, area.getLeft(), 0.01f);
        assertEquals(0.9f, area.getRight(), 0.01f);
        assertEquals(0.2f, area.getBottom() - area.getTop(), 0.01f);
        assertTrue(area.toString(), area.getTop() < 0.65f && area.getTop() > 0.3f);
        // the next time a video of that size opens, the saved area is shown
        assertEquals(area.getTop(), ((CropView) open().findViewById(R.id.cv_caption_area)).getOcrCaptionArea().getTop(), 0.001f);

        // The pay intent is read from the first activity's shadow even though a second one was
        // opened since. FLAG_ACTIVITY_FORWARD_RESULT sends PayActivity's result on to whoever
        // started OcrActivity.
        Intent pay = shadowOf(activity).getNextStartedActivity();
        assertEquals(PayActivity.class.getName(), pay.getComponent().getClassName());
        assertTrue((pay.getFlags() & Intent.FLAG_ACTIVITY_FORWARD_RESULT) != 0);
        assertEquals(5, pay.getIntExtra("extra_recognition_type", -1));
        assertTrue(pay.getLongExtra("extra_file_id", -1) > 0);
        assertEquals("a.mp4", pay.getStringExtra("extra_video_name"));
        assertEquals(Md5Utils.fileMd5(video), pay.getStringExtra("extra_video_md5"));
        assertEquals(160, pay.getIntExtra("extra_video_is_portrait", 0));
        assertEquals(120, pay.getIntExtra("is_horizontal_video", 0));
        assertEquals(2, pay.getLongExtra("extra_video_duration", 0));
        assertEquals(-1, pay.getLongExtra("extra_video_id", 0));
    }

    @Test
    public void showsCostTipExampleAndTutorial() throws Exception {
        HomeLogin.login("13800000012");
        // The free OCR time is set to 1 second before the activity opens, which is shorter than
        // the 2-second video.
        StandInServer.setConfig("appMaxOcrFreeTime", 1);
        OcrActivity activity = open();
        // one free second is less than the video, so the price per minute is shown
        assertEquals(View.VISIBLE, activity.findViewById(R.id.layout_cost_tips).getVisibility());
        // The expected text is the tips_ocr_cost string formatted with 0 and 0.6.
        assertEquals(activity.getString(R.string.tips_ocr_cost, 0, 0.6f),
                ((TextView) activity.findViewById(R.id.tv_tips)).getText().toString());

        // next without choosing an area shows the example instead of uploading
        activity.findViewById(R.id.tv_next).performClick();
        Dialog example = ShadowDialog.getLatestDialog();
        assertTrue(example.isShowing());
        assertNotNull(example.findViewById(R.id.bt_image_cancel));
        // No service was started, so nothing was uploaded.
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());

        // The tutorial row opens WebViewActivity on the course page, with "&type=ocr" at the end
        // of the URL.
        activity.findViewById(R.id.layout_video_course).performClick();
        Intent course = shadowOf(activity).getNextStartedActivity();
        assertEquals(WebViewActivity.class.getName(), course.getComponent().getClassName());
        assertTrue(course.getStringExtra("URL"), course.getStringExtra("URL").contains("course_big_caption.html?")
                && course.getStringExtra("URL").endsWith("&type=ocr"));
    }
}
