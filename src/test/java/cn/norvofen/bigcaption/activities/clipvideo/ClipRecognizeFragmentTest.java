package cn.norvofen.bigcaption.activities.clipvideo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.widget.TextView;

import cn.norvofen.bigcaption.AppTestBase;
import cn.norvofen.bigcaption.R;
import cn.norvofen.bigcaption.activities.chooseaudio.ChooseAudioActivityTest;
import cn.norvofen.bigcaption.db.DBManager;
import cn.norvofen.bigcaption.db.VideoWorks;
import cn.norvofen.bigcaption.db.Works;
import cn.norvofen.bigcaption.manager.AccountManager;

import java.io.File;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import stubs.server.StandInServer;

public class ClipRecognizeFragmentTest extends AppTestBase {

    @After
    public void closeEditors() {
        Project.closeAll();
    }

    /** The editor of a project without captions, with "add caption" pressed. */
    static ActivityController<ClipVideoActivity> addCaption(VideoWorks works) {
        ActivityController<ClipVideoActivity> c = Project.open(works, 4 / 3f);
        Project.ready(c);
        return addCaption(c);
    }

    static ActivityController<ClipVideoActivity> addCaption(ActivityController<ClipVideoActivity> c) {
        c.get().findViewById(R.id.rb_function_select_caption).performClick();
        c.get().findViewById(R.id.tv_empty_button).performClick();
        waitFor(() -> c.get().getSupportFragmentManager().findFragmentByTag("ClipRecognizeFragment") != null);
        return c;
    }

    @Test
    public void offersRecognitionKindsThenReloadsCaptionsOnReturn() throws Exception {
        Project.login(false);
        File video = Project.video("a.mp4", 2, 320, 240);
        VideoWorks works = Project.clip(video, 2000, -1);
        ActivityController<ClipVideoActivity> c = Project.open(works, 4 / 3f);
        Project.ready(c);
        // With music in the project, speech recognition first asks which sound to recognise.
        ClipVideoActivityTest.addMusic(c, ChooseAudioActivityTest.extracted("20240101_100000.wav"));
        addCaption(c);
        assertEquals(View.GONE, c.get().findViewById(R.id.toolbar_export).getVisibility());
        c.get().findViewById(R.id.tv_submit_speech_recognition).performClick();
        Dialog sources = ShadowDialog.getLatestDialog();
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
        // A speech order paid in PayActivity (request 10) for this clip, as PayActivity leaves it.
        long orderId = Project.speechOrder(video, works.getServerId());
        JSONObject order = new JSONObject(StandInServer.orderJson(orderId));
        DBManager.getInstance().insertWork(new Works(orderId, AccountManager.userId, video.getPath(), order.getLong("duration"),
                video.length(), order.getLong("createDate"), -1L, false, "", "", 20, -1, null, 1, 2, null));
        works.setCaptionOrderId(orderId);
        DBManager.getInstance().updateVideoWorks(works);
        c.get().onActivityResult(10, Activity.RESULT_OK, null);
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
        DBManager.getInstance().insertWork(new Works(order.getLong("orderId"), AccountManager.userId, video.getPath(),
                order.getLong("duration"), video.length(), order.getLong("createDate"), 0, false,
                order.getString("remoteAsrJsonPath"), "", 3, -1, null, 3, 2, null));
        works.setCaptionOrderId(order.getLong("orderId"));
        DBManager.getInstance().updateVideoWorks(works);
        ActivityController<ClipVideoActivity> c = Project.open(works, 4 / 3f);
        // The captions (none yet) load and their controls show, with "add caption" for the first.
        waitFor(() -> c.get().findViewById(R.id.layout_caption_control).getVisibility() == View.VISIBLE);
        assertTrue(Project.captions(c.get()).isEmpty());
        assertEquals(c.get().getString(R.string.label_add_caption),
                ((TextView) c.get().findViewById(R.id.tv_function_edit)).getText().toString());
    }
}
