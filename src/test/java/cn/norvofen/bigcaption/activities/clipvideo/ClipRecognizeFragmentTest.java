/*
 * Checks the recognition panel that ClipVideoActivity shows for a clip without captions, and what
 * happens after an order is placed. addCaption selects the caption function and presses the
 * empty-state button, returning once ClipRecognizeFragment is attached; one overload also opens
 * the project first. The first test walks through the speech and song dialogs, then follows a free
 * speech order through the upload service and PayActivity. It checks the stored order, the
 * project's link to it, and the captions loaded on return. The second test builds a direct-edit
 * order by hand and checks that the editor opens it with no captions.
 */
package cn.norvofen.bigcaption.activities.clipvideo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.view.View;
import android.widget.TextView;

import cn.norvofen.bigcaption.AppTestBase;
import cn.norvofen.bigcaption.R;
import cn.norvofen.bigcaption.activities.PayActivity;
import cn.norvofen.bigcaption.activities.chooseaudio.ChooseAudioActivityTest;
import cn.norvofen.bigcaption.activities.videopreview.VideoPreviewActivityTest;
import cn.norvofen.bigcaption.db.DBManager;
import cn.norvofen.bigcaption.db.VideoWorks;
import cn.norvofen.bigcaption.db.Works;
import cn.norvofen.bigcaption.manager.AccountManager;

import java.io.File;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import stubs.server.StandInServer;

public class ClipRecognizeFragmentTest extends AppTestBase {

    @After
    public void closeEditors() {
        Project.closeAll();
    }

    /** The editor of a project without captions, with "add caption" pressed. */
    static ActivityController<ClipVideoActivity> addCaption(VideoWorks works) {
        // 4 / 3f is the float ratio 1.333…, not the int 1.
        ActivityController<ClipVideoActivity> c = Project.open(works, 4 / 3f);
        Project.ready(c);
        return addCaption(c);
    }

    static ActivityController<ClipVideoActivity> addCaption(ActivityController<ClipVideoActivity> c) {
        c.get().findViewById(R.id.rb_function_select_caption).performClick();
        c.get().findViewById(R.id.tv_empty_button).performClick();
        // The fragment is attached by tag after the click, so callers only look up its views once
        // it is present.
        waitFor(() -> c.get().getSupportFragmentManager().findFragmentByTag("ClipRecognizeFragment") != null);
        return c;
    }

    @Test
    public void offersRecognitionKindsThenReloadsCaptionsOnReturn() throws Exception {
        // The returned user id is used at the end to read this user's orders from the server.
        long userId = Project.login(false);
        grantStorage();
        File video = Project.video("a.mp4", 2, 320, 240);
        VideoWorks works = Project.clip(video, 2000, -1);
        ActivityController<ClipVideoActivity> c = Project.open(works, 4 / 3f);
        Project.ready(c);
        // With music in the project, speech recognition first asks which sound to recognise.
        ClipVideoActivityTest.addMusic(c, ChooseAudioActivityTest.extracted("20240101_100000.wav"));
        addCaption(c);
        // The export button stays hidden while the recognition panel is up and shows again once
        // the fragment is removed.
        assertEquals(View.GONE, c.get().findViewById(R.id.toolbar_export).getVisibility());
        c.get().findViewById(R.id.tv_submit_speech_recognition).performClick();
        Dialog sources = ShadowDialog.getLatestDialog();
        // The dialog offers three sources: the video's own sound, the added music, and the two
        // mixed.
        assertNotNull(sources.findViewById(R.id.tv_select_src));
        assertNotNull(sources.findViewById(R.id.tv_select_add));
        assertNotNull(sources.findViewById(R.id.tv_select_mixed));
        sources.findViewById(R.id.iv_cancel).performClick();
        // Song recognition: automatic or manual search.
        c.get().findViewById(R.id.tv_submit_song_recognition).performClick();
        Dialog songs = ShadowDialog.getLatestDialog();
        assertNotNull(songs.findViewById(R.id.layout_choose_auto));
        assertNotNull(songs.findViewById(R.id.layout_choose_manual));
        songs.findViewById(R.id.iv_close_dialog).performClick();
        // Speech recognition of the video's own sound: the sound is uploaded and PayActivity opens for this clip.
        c.get().findViewById(R.id.tv_submit_speech_recognition).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.tv_select_src).performClick();
        // The upload starts as a service. The test waits for it with a longer limit of 30000, runs
        // it through VideoPreviewActivityTest.runUploadService, and then waits again for
        // PayActivity.
        waitFor(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedService() != null, 30000);
        VideoPreviewActivityTest.runUploadService();
        waitFor(() -> shadowOf(c.get()).peekNextStartedActivityForResult() != null, 30000);
        ShadowActivity.IntentForResult pay = shadowOf(c.get()).getNextStartedActivityForResult();
        assertEquals(PayActivity.class.getName(), pay.intent.getComponent().getClassName());
        // The request code is 10, and the extra carries the project's local id rather than its
        // server id.
        assertEquals(10, pay.requestCode);
        assertEquals(works.getLocalId().longValue(), pay.intent.getLongExtra("extra_video_id", 0));
        // PayActivity is built from the very intent the editor sent, so it sees the same extras.
        PayActivity payActivity = Robolectric.buildActivity(PayActivity.class, pay.intent).setup().get();
        // Paying is only pressed once the remaining free amount has loaded.
        waitFor(() -> !((TextView) payActivity.findViewById(R.id.tv_remaining_free_meal_value)).getText().toString().isEmpty());
        payActivity.findViewById(R.id.layout_pay_immediately).performClick();
        waitFor(payActivity::isFinishing);
        // The free order is saved as the clip's (work type 2, with its sound) and the project points to it.
        long orderId = StandInServer.orderIds(userId).get(0);
        Works order = DBManager.getInstance().queryWorksById(orderId);
        assertEquals(2, order.getWorkType());
        // The order's audio path matches the one sent to PayActivity, and the VideoWorks row now
        // holds the order id.
        assertEquals(pay.intent.getStringExtra("extra_audio_path"), order.getAudioPath());
        assertEquals(orderId, DBManager.getInstance().queryVideoWorksByLocalId(works.getLocalId()).getCaptionOrderId());
        // Hands PayActivity's result code and intent back to the editor as the result of request
        // 10. The editor then removes the fragment and loads the new captions.
        shadowOf(c.get()).receiveResult(pay.intent, shadowOf(payActivity).getResultCode(), shadowOf(payActivity).getResultIntent());
        waitFor(() -> c.get().getSupportFragmentManager().findFragmentByTag("ClipRecognizeFragment") == null);
        assertEquals(View.VISIBLE, c.get().findViewById(R.id.toolbar_export).getVisibility());
        waitFor(() -> !Project.captions(c.get()).isEmpty());
    }

    @Test
    public void directEditOrderOpensEmptyForEditing() throws Exception {
        Project.login(false);
        File video = Project.video("a.mp4", 2, 320, 240);
        VideoWorks works = Project.clip(video, 2000, -1);
        // Direct edit creates an empty order (type 3) for the clip and saves it as
        // VideoPreviewPresenter.saveWork does.
        JSONObject order = Project.order(video, works.getServerId(), 3);
        // The id, video path, duration, creation date and remote ASR path come from the server's
        // order JSON. The size comes from the video file, and the user is the one logged in.
        DBManager.getInstance().insertWork(new Works(order.getLong("orderId"), AccountManager.userId, video.getPath(),
                order.getLong("duration"), video.length(), order.getLong("createDate"), 0, false,
                order.getString("remoteAsrJsonPath"), "", 3, -1, null, 3, 2, null));
        works.setCaptionOrderId(order.getLong("orderId"));
        // Storing the order id on the project is what makes the editor load that order's captions
        // when it opens.
        DBManager.getInstance().updateVideoWorks(works);
        ActivityController<ClipVideoActivity> c = Project.open(works, 4 / 3f);
        // The captions (none yet) load and their controls show, with "add caption" for the first.
        waitFor(() -> c.get().findViewById(R.id.layout_caption_control).getVisibility() == View.VISIBLE);
        assertTrue(Project.captions(c.get()).isEmpty());
        // With no captions, the edit button reads label_add_caption.
        assertEquals(c.get().getString(R.string.label_add_caption),
                ((TextView) c.get().findViewById(R.id.tv_function_edit)).getText().toString());
    }
}
