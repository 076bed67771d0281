package cn.norvofen.bigcaption.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.VideoView;

import cn.norvofen.bigcaption.AppTestBase;
import cn.norvofen.bigcaption.R;
import cn.norvofen.bigcaption.activities.clipvideo.ClipVideoActivity;
import cn.norvofen.bigcaption.activities.clipvideo.Project;
import cn.norvofen.bigcaption.db.DBManager;
import cn.norvofen.bigcaption.db.VideoWorks;
import cn.norvofen.bigcaption.event.ExportSuccessEvent;
import cn.norvofen.bigcaption.manager.AccountManager;
import cn.norvofen.bigcaption.service.export.ExportVideoService;
import cn.norvofen.bigcaption.utils.AppPreferences;

import java.io.File;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

public class ExportVideoActivityTest extends AppTestBase {

    /** The editor's export path (C10): returns the intent it starts ExportVideoActivity with. */
    static Intent exportFromEditor(VideoWorks works, boolean vip) {
        ActivityController<ClipVideoActivity> editor = Project.open(works, 4 / 3f);
        waitFor(() -> Project.captions(editor.get()).size() == 2);
        editor.get().findViewById(R.id.toolbar_export).performClick();
        if (!vip) {
            ShadowDialog.getLatestDialog().findViewById(R.id.tv_btn_neg).performClick();
        }
        Intent intent = shadowOf(editor.get()).getNextStartedActivity();
        assertEquals(ExportVideoActivity.class.getName(), intent.getComponent().getClassName());
        return intent;
    }

    static ActivityController<ExportVideoActivity> export(Intent intent) {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, ExportVideoService.class),
                Robolectric.setupService(ExportVideoService.class).onBind(null));
        return Robolectric.buildActivity(ExportVideoActivity.class, intent).setup();
    }

    static File exportDir() {
        return new File(Environment.getExternalStorageDirectory(), "DCIM/huiyingbig/" + AccountManager.userId);
    }

    public static class Successes {
        int count;

        @Subscribe
        public void on(ExportSuccessEvent e) {
            count++;
        }
    }

    /** Waits for the export's result; its preview is then prepared as a device's player would. */
    static void finish(ActivityController<ExportVideoActivity> c, int exports) {
        Project.until(() -> AppPreferences.getInstance(c.get()).getVideoExportTimes() == exports, 90000);
        VideoView preview = c.get().findViewById(R.id.vv_video_preview);
        assertTrue(shadowOf(preview).getVideoURIString().endsWith(exported().getName()));
        shadowOf(preview).getOnPreparedListener().onPrepared(new MediaPlayer());
        waitFor(() -> c.get().findViewById(R.id.layout_export_finished).getVisibility() == View.VISIBLE);
    }

    static File exported() {
        File[] out = exportDir().listFiles();
        assertNotNull(out);
        assertEquals(1, out.length);
        return out[0];
    }

    @Test
    public void exportsCaptionedClipWithWatermark() throws Exception {
        VideoWorks works = Project.captionedClip(false);
        Intent intent = exportFromEditor(works, false);
        assertEquals(320, intent.getIntExtra("targetVideoWidth", 0));
        assertNotNull(DBManager.getInstance().queryClipWatermarkById(works.getLocalId()));
        Successes events = new Successes();
        EventBus.getDefault().register(events);
        ActivityController<ExportVideoActivity> c = export(intent);
        finish(c, 1);
        EventBus.getDefault().unregister(events);
        assertEquals(1, events.count);
        File out = exported();
        assertTrue(out.getName().startsWith("clip_"));
        long[] info = Project.probe(out);
        assertEquals(320, info[0]);
        assertEquals(240, info[1]);
        assertEquals(2000, info[2], 150);
        // The temporary caption images and watermark are gone.
        assertFalse(new File(c.get().getExternalFilesDir(null), String.valueOf(works.getCaptionOrderId())).exists());
    }
}
