package cn.norvofen.bigcaption.activities.clipvideo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;

import cn.norvofen.bigcaption.AppTestBase;
import cn.norvofen.bigcaption.R;
import cn.norvofen.bigcaption.db.DBManager;
import cn.norvofen.bigcaption.db.VideoWorks;
import cn.norvofen.bigcaption.extendview.CaptionMoveView;

import com.google.android.exoplayer2.ui.AspectRatioFrameLayout;
import com.google.android.exoplayer2.ui.PlayerView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

public class ClipVideoActivityTest extends AppTestBase {

    @After
    public void closeEditors() {
        Project.closeAll();
    }

    @Test
    public void opensProjectWithLocalCaptions() throws Exception {
        Project.login(false);
        File video = Project.video("a.mp4", 2, 320, 240);
        VideoWorks works = Project.clip(video, 2000, -1);
        long orderId = Project.localCaptions(video, Project.speechOrder(video, works.getServerId()), Project.CAPTIONS);
        works.setCaptionOrderId(orderId);
        DBManager.getInstance().updateVideoWorks(works);
        ActivityController<ClipVideoActivity> c = Project.open(works, 4 / 3f);
        waitFor(() -> Project.captions(c.get()).size() == 2);
        assertEquals(View.VISIBLE, c.get().findViewById(R.id.layout_buy_vip).getVisibility());
    }

    @Test
    public void downloadsCaptionsOfFinishedOrder() throws Exception {
        Project.login(false);
        File video = Project.video("a.mp4", 2, 320, 240);
        VideoWorks works = Project.clip(video, 2000, -1);
        long orderId = Project.speechOrder(video, works.getServerId());
        works.setCaptionOrderId(orderId);
        DBManager.getInstance().updateVideoWorks(works);
        ActivityController<ClipVideoActivity> c = Project.open(works, 4 / 3f);
        // The order detail is polled every 10 s until the result path is there.
        waitFor(() -> Project.captions(c.get()).size() > 0);
        File json = new File(c.get().getExternalFilesDir(null), orderId + ".json");
        assertTrue(json.isFile());
        assertEquals(json.getPath(), DBManager.getInstance().queryWorksById(orderId).getSrtJsonLocalPath());
    }
}
