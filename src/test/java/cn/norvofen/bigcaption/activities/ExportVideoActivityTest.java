/*
 * Drives the export flow end to end under Robolectric. A saved clip is opened in
 * ClipVideoActivity, and its export button and dialogs are clicked to get the intent the editor
 * starts ExportVideoActivity with. That intent then launches the export activity with
 * ExportVideoService bound. The helpers share two pieces of state: the pinned external storage
 * folder and the export count in AppPreferences. export() empties the output folder, finish()
 * waits for the count to reach a target and then prepares the preview by hand, and exported()
 * requires exactly one output file. Tests check the output with Project.probe (width, height and
 * duration in ms) and cover temporary files, sharing, rating and the quality choices for large
 * sources.
 */
package cn.norvofen.bigcaption.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.GridView;
import android.widget.VideoView;

import cn.norvofen.bigcaption.AppTestBase;
import cn.norvofen.bigcaption.R;
import cn.norvofen.bigcaption.activities.clipvideo.ClipVideoActivity;
import cn.norvofen.bigcaption.activities.clipvideo.Project;
import cn.norvofen.bigcaption.db.DBManager;
import cn.norvofen.bigcaption.db.VideoWorks;
import cn.norvofen.bigcaption.event.ExportSuccessEvent;
import cn.norvofen.bigcaption.manager.AccountManager;
import cn.norvofen.bigcaption.models.MediaFile;
import cn.norvofen.bigcaption.service.export.ExportVideoService;
import cn.norvofen.bigcaption.utils.AppPreferences;
import cn.norvofen.bigcaption.utils.FileUtil;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.io.FileUtils;
import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;

public class ExportVideoActivityTest extends AppTestBase {

    /** The editor's export path (C10): returns the intent it starts ExportVideoActivity with. */
    static Intent exportFromEditor(VideoWorks works, boolean vip) {
        // The 4 / 3f ratio matches the 320x240 clips these tests export;
        // largeVideoOffersExportQualities passes 16 / 9f for its 1920x1080 source.
        return exportIntent(Project.open(works, 4 / 3f), vip);
    }

    /**
     * Returns the intent from the editor's export button. The editor must already be ready, and
     * for a VIP no dialog may appear first, as is the case for the small clips here (a large
     * source shows a quality dialog instead).
     */
    static Intent exportIntent(ActivityController<ClipVideoActivity> editor, boolean vip) {
        Project.ready(editor);
        editor.get().findViewById(R.id.toolbar_export).performClick();
        if (!vip) {
            // A non-VIP sees a dialog where the negative button continues the export and the
            // positive one opens the VIP page (see exportsCaptionedClipWithWatermark).
            ShadowDialog.getLatestDialog().findViewById(R.id.tv_btn_neg).performClick();
        }
        // getNextStartedActivity takes the intent off the shadow's queue, so the next call sees
        // only later starts.
        Intent intent = shadowOf(editor.get()).getNextStartedActivity();
        assertEquals(ExportVideoActivity.class.getName(), intent.getComponent().getClassName());
        return intent;
    }

    /**
     * Starts ExportVideoActivity with its service bound. Its EXPORT_DIR is fixed when the class
     * loads, while Robolectric gives each test a new external storage folder: storage is pinned to
     * the folder EXPORT_DIR names, as on a device where both are the same, and emptied.
     */
    static ActivityController<ExportVideoActivity> export(Intent intent) throws Exception {
        // Going up two parents from EXPORT_DIR gives the storage root. Pinning storage there makes
        // exportDir(), which is built from Environment, name the folder the activity actually
        // writes to.
        File root = new File(ExportVideoActivity.EXPORT_DIR).getParentFile().getParentFile();
        ShadowEnvironment.setExternalStorageDirectory(root.toPath());
        // Old output from earlier tests would break exported()'s one-file check.
        // FileUtils.deleteDirectory returns quietly when the folder does not exist.
        FileUtils.deleteDirectory(exportDir());
        Application app = RuntimeEnvironment.getApplication();
        // Robolectric does not start real services on bindService. This makes a bind to
        // ExportVideoService deliver the binder of a service instance created here.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, ExportVideoService.class),
                Robolectric.setupService(ExportVideoService.class).onBind(null));
        // setup() runs the activity through create, start, resume and visible, so the export
        // begins at once.
        return Robolectric.buildActivity(ExportVideoActivity.class, intent).setup();
    }

    /**
     * Depends on AccountManager.userId, so it gives the right folder only after a login.
     */
    static File exportDir() {
        return new File(Environment.getExternalStorageDirectory(), "DCIM/huiyingbig/" + AccountManager.userId);
    }

    /**
     * Counts ExportSuccessEvent posts while registered on the default EventBus; the watermark test
     * expects exactly one per export.
     */
    public static class Successes {
        int count;

        @Subscribe
        public void on(ExportSuccessEvent e) {
            count++;
        }
    }

    /** Waits for the export's result; its preview is then prepared as a device's player would. */
    static void finish(ActivityController<ExportVideoActivity> c, int exports) {
        // The stored export count is the completion signal. exports is its expected value after
        // this export: 1 normally, and 2 after a test has already incremented it once. The long
        // timeout allows for real encoding.
        waitFor(() -> AppPreferences.getInstance(c.get()).getVideoExportTimes() == exports, 90000);
        VideoView preview = c.get().findViewById(R.id.vv_video_preview);
        // The preview must point at the single file in the export folder.
        assertTrue(shadowOf(preview).getVideoURIString().endsWith(exported().getName()));
        // Robolectric's VideoView never prepares media by itself. Firing the listener with a bare
        // MediaPlayer lets the activity go on to show the finished layout.
        shadowOf(preview).getOnPreparedListener().onPrepared(new MediaPlayer());
        waitFor(() -> c.get().findViewById(R.id.layout_export_finished).getVisibility() == View.VISIBLE);
    }

    static File exported() {
        // listFiles returns null when the folder was never created, hence the null check before
        // the count.
        File[] out = exportDir().listFiles();
        assertNotNull(out);
        assertEquals(1, out.length);
        return out[0];
    }

    @After
    public void closeEditors() {
        // Releases every editor Project.open made in the test, whether or not the test got to use
        // it.
        Project.closeAll();
    }

    @Test
    public void exportsCaptionedClipWithWatermark() throws Exception {
        VideoWorks works = Project.captionedClip(false);
        ActivityController<ClipVideoActivity> editor = Project.open(works, 4 / 3f);
        Project.ready(editor);
        // A non-VIP export asks first: "open VIP" goes to the VIP page ...
        editor.get().findViewById(R.id.toolbar_export).performClick();
        // The positive button is "open VIP"; the same editor is then used again for the "continue"
        // path.
        ShadowDialog.getLatestDialog().findViewById(R.id.tv_btn_pos).performClick();
        assertEquals(VipActivity.class.getName(), shadowOf(editor.get()).getNextStartedActivity().getComponent().getClassName());
        // ... and "continue" exports with the watermark.
        Intent intent = exportIntent(editor, false);
        // The editor asks for a 320-pixel-wide target, matching the clip.
        assertEquals(320, intent.getIntExtra("targetVideoWidth", 0));
        // A non-VIP export leaves a watermark row for the clip in the database.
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
        // Duration in ms, within 150 ms of the 2-second clip.
        assertEquals(2000, info[2], 150);
        // The temporary caption images and watermark are gone.
        assertFalse(new File(c.get().getExternalFilesDir(null), String.valueOf(works.getCaptionOrderId())).exists());
    }

    @Test
    public void exportsPlainClipThenAsksForRatingAndShares() throws Exception {
        Project.login(true);
        File video = Project.video("plain.mp4", 2, 320, 240);
        VideoWorks works = Project.clip(video, 2000, -1);
        // Recording one earlier export makes this one the second, which is what triggers the
        // rating dialog later and why finish waits for a count of 2.
        AppPreferences.getInstance(RuntimeEnvironment.getApplication()).incrementVideoExportTimes();
        ActivityController<ExportVideoActivity> c = export(exportFromEditor(works, true));
        finish(c, 2);
        assertEquals(2000, Project.probe(exported())[2], 150);
        // Sharing sends the video's media entry to WeChat, or to any app.
        c.get().findViewById(R.id.iv_wx_share).performClick();
        // Sharing starts a chooser; the actual send intent is carried in its EXTRA_INTENT.
        Intent send = shadowOf(c.get()).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("com.tencent.mm", send.getComponent().getPackageName());
        c.get().findViewById(R.id.iv_more_share).performClick();
        send = shadowOf(c.get()).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        // The stream's "media" authority shows the exported file was indexed in the media store
        // and is shared by its content uri.
        assertEquals("media", ((Uri) send.getParcelableExtra(Intent.EXTRA_STREAM)).getAuthority());
        assertEquals(View.VISIBLE, c.get().findViewById(R.id.layout_share_to_official).getVisibility());
        c.get().findViewById(R.id.iv_hy_official_share).performClick();
        // The official share passes the file path itself, not a content uri.
        assertEquals(exported().getPath(), shadowOf(c.get()).getNextStartedActivity().getStringExtra("videoUriStr"));
        // The second export asks for a rating; "good" opens the store page and is remembered.
        c.get().findViewById(R.id.tv_export_finished).performClick();
        // After "good", the next started activity has a market: uri, and the choice is kept in the
        // preferences.
        ShadowDialog.getLatestDialog().findViewById(R.id.tv_btn_rate_good).performClick();
        assertEquals("market", shadowOf(c.get()).getNextStartedActivity().getData().getScheme());
        assertTrue(AppPreferences.getInstance(c.get()).isRateAlready());
        // With the rating done, a second tap on "finished" closes the page.
        c.get().findViewById(R.id.tv_export_finished).performClick();
        assertTrue(c.get().isFinishing());
    }

    @Test
    public void cancelRemovesPartialOutput() throws Exception {
        Project.login(true);
        // A 60-second source keeps the export running long enough to cancel it part way.
        File video = Project.video("long.mp4", 60, 160, 120);
        VideoWorks works = Project.clip(video, 60000, -1);
        // Started with the extras the editor gives a project without captions.
        ActivityController<ExportVideoActivity> c = export(new Intent().putExtra("extra_video_id", works.getLocalId().longValue())
                .putExtra("video_duration", 60L).putExtra("targetVideoWidth", 160).putExtra("targetVideoHeight", 120)
                .putExtra("targetVideoQuality", 20).putExtra("fontSizeOnVideoWidth", 160)
                .putExtra("video_file", new MediaFile(FileUtil.getVideoUriByPath(video.getPath()), video.getPath())));
        File cache = c.get().getExternalCacheDir();
        // A "long_"-prefixed file in the external cache shows the export has started writing, so
        // the cancel interrupts real work.
        waitFor(() -> cache.list((dir, name) -> name.startsWith("long_")).length > 0, 30000);
        ShadowDialog.getLatestDialog().cancel();
        // Cancelling the progress dialog posts a confirm dialog; idling the main looper makes it
        // show before its button is clicked.
        shadowOf(Looper.getMainLooper()).idle();
        ShadowDialog.getLatestDialog().findViewById(R.id.tv_btn_exporting_cancel_no).performClick();
        assertTrue(c.get().isFinishing());
        // Both the cache's partial files and the export folder must be empty after the cancel.
        assertEquals(0, cache.list((dir, name) -> name.startsWith("long_")).length);
        String[] left = exportDir().list();
        // list() returns null if the export folder was never created.
        assertTrue(left == null || left.length == 0);
    }

    /** A VIP picks the effect at the position in one tab of the editor's effect panel, saves and exports. */
    static ActivityController<ExportVideoActivity> exportEffect(VideoWorks works, int tab, int grid, int position) throws Exception {
        ActivityController<ClipVideoActivity> editor = Project.open(works, 4 / 3f);
        Project.ready(editor);
        // Opens the effect panel; tab is the radio button of one effect family, and grid is that
        // family's grid.
        editor.get().findViewById(R.id.tv_function_effect).performClick();
        editor.get().findViewById(tab).performClick();
        GridView effects = editor.get().findViewById(grid);
        // populateItems lays out the GridView's children so getChildAt(position) returns a real
        // view to click.
        shadowOf(effects).populateItems();
        effects.performItemClick(effects.getChildAt(position), position, effects.getItemIdAtPosition(position));
        editor.get().findViewById(R.id.btn_caption_effect_save).performClick();
        Intent intent = exportIntent(editor, true);
        // Only a saved effect sets effectEnabled on the export intent.
        assertTrue(intent.getBooleanExtra("effectEnabled", false));
        return export(intent);
    }

    @Test
    public void exportsKaraokeEffectThroughAss() throws Exception {
        VideoWorks works = Project.captionedClip(true);
        // Position 1 is taken as the first karaoke effect after "none".
        ActivityController<ExportVideoActivity> c = exportEffect(works, R.id.radio_btn_effect_karaoke, R.id.gridview_karaoke, 1);
        finish(c, 1);
        long[] info = Project.probe(exported());
        assertEquals(320, info[0]);
        assertEquals(2000, info[2], 150);
        // The ASS script is removed once the video is made.
        assertFalse(new File(c.get().getExternalFilesDir(null), works.getCaptionOrderId() + ".ass").exists());
    }

    @Test
    public void exportsDynamicLyricEffectThroughAss() throws Exception {
        VideoWorks works = Project.captionedClip(true);
        // The sixth effect after "none" is 2006, drawn by DynamicLyricEffect2.
        ActivityController<ExportVideoActivity> c = exportEffect(works, R.id.radio_btn_dynamic_lyric, R.id.gridview_dynamic_lyric, 6);
        // The script stays until the export's result reaches the screen.
        File ass = new File(c.get().getExternalFilesDir(null), works.getCaptionOrderId() + ".ass");
        // The script exists only while the export runs, so it is read before finish() lets the
        // activity delete it.
        waitFor(ass::exists, 30000);
        String script = new String(Files.readAllBytes(ass.toPath()), StandardCharsets.UTF_8);
        finish(c, 1);
        File out = exported();
        // The result keeps both a video and an audio stream after the effect is burned in.
        assertEquals("video,audio", Project.streams(out));
        long[] info = Project.probe(out);
        assertEquals(320, info[0]);
        assertEquals(240, info[1]);
        assertEquals(2000, info[2], 150);
        assertFalse(ass.exists());
        // Each syllable of the two captions: a highlight for its karaoke time, a pop-in (layer 2),
        // a glow (layer 1) and particle trails drawn as circles (layer 0).
        List<String> highlights = new ArrayList<>();
        int glows = 0;
        int trails = 0;
        for (String line : script.split("\n")) {
            if (line.startsWith("Dialogue: 2,") && line.contains("\\1c&HFF0A00&")) {
                // "Dialogue: 2," is 12 characters, and the next 21 are "start,end" (for example
                // "0:00:00.10,0:00:00.26"). Adding the line's last character, the syllable, gives
                // "0:00:00.10,0:00:00.26第".
                highlights.add(line.substring(12, 33) + line.charAt(line.length() - 1));
            }
            glows += line.startsWith("Dialogue: 1,") ? 1 : 0;
            // Trails are recognised by the start of the circle drawing that follows a \p1 drawing
            // tag.
            trails += line.startsWith("Dialogue: 0,") && line.contains("\\p1}m 5 0 b 2 0 0 2 0 5 ") ? 1 : 0;
        }
        assertEquals(Arrays.asList("0:00:00.10,0:00:00.26第", "0:00:00.26,0:00:00.42一", "0:00:00.42,0:00:00.58句",
                "0:00:01.00,0:00:01.16第", "0:00:01.16,0:00:01.32二", "0:00:01.32,0:00:01.48句"), highlights);
        assertEquals(6, glows);
        // At least four trail lines are expected for each of the six syllables.
        assertTrue(String.valueOf(trails), trails >= 6 * 4);
        // Every colour, the trails' random sparkle colours too, has all six hex digits.
        Matcher colour = Pattern.compile("\\\\[1-4]c&H([0-9A-F]*)&").matcher(script);
        while (colour.find()) {
            assertEquals(colour.group(), 6, colour.group(1).length());
        }
    }

    @Test
    public void watermarkedExportWithoutSizeExtrasTakesTheVideoSize() throws Exception {
        // Logs in as a non-VIP so the export gets a watermark.
        Project.login(false);
        File video = Project.video("nosize.mp4", 2, 320, 240);
        VideoWorks works = Project.clip(video, 2000, -1);
        Intent intent = exportFromEditor(works, false);
        assertNotNull(DBManager.getInstance().queryClipWatermarkById(works.getLocalId()));
        // Started without the target width and font size extras: the width comes from the
        // video's first frame, as a device's retriever gives it.
        intent.removeExtra("targetVideoWidth");
        intent.removeExtra("fontSizeOnVideoWidth");
        // Gives the shadow retriever a 320x240 frame for this path; without it the activity would
        // get no frame to size the export from.
        ShadowMediaMetadataRetriever.addFrame(video.getPath(), 1, Bitmap.createBitmap(320, 240, Bitmap.Config.ARGB_8888));
        finish(export(intent), 1);
        assertEquals(320, Project.probe(exported())[0]);
    }

    @Test
    public void largeVideoOffersExportQualities() throws Exception {
        Project.login(true);
        // A 1-second 1920x1080 source, large enough for the quality dialog to appear.
        VideoWorks works = Project.clip(Project.video("big.mp4", 1, 1920, 1080), 1000, -1);
        ActivityController<ClipVideoActivity> editor = Project.open(works, 16 / 9f);
        Project.ready(editor);
        editor.get().findViewById(R.id.toolbar_export).performClick();
        // The short side is over 720: original (preselected) or 720p; no 1080p for a 1080 source.
        Dialog quality = ShadowDialog.getLatestDialog();
        // The original-quality option is selected before any click, and the standard option is
        // hidden.
        assertTrue(quality.findViewById(R.id.layout_super_high_quality).isSelected());
        assertEquals(View.GONE, quality.findViewById(R.id.layout_standard_video_quality).getVisibility());
        // Choosing the 720p size gives a 1280x720 target at quality 10.
        quality.findViewById(R.id.layout_best_video_size).performClick();
        quality.findViewById(R.id.btn_export_video).performClick();
        Intent intent = shadowOf(editor.get()).getNextStartedActivity();
        assertEquals(ExportVideoActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(1280, intent.getIntExtra("targetVideoWidth", 0));
        assertEquals(720, intent.getIntExtra("targetVideoHeight", 0));
        assertEquals(10, intent.getIntExtra("targetVideoQuality", 0));
        // Exported as preselected: the original size at the original quality.
        editor.get().findViewById(R.id.toolbar_export).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_export_video).performClick();
        intent = shadowOf(editor.get()).getNextStartedActivity();
        assertEquals(1920, intent.getIntExtra("targetVideoWidth", 0));
        assertEquals(30, intent.getIntExtra("targetVideoQuality", 0));
    }
}
