/*
 * Checks the batch caption editing screen in two ways. Started from the clip editor's batch
 * button, it saves edits to the order's JSON file and sends them back to reload the editor.
 * Started with hand-built extras for a two-language project, editing a line brings a fresh
 * translation. Project supplies the captioned clip, opens and readies the editor and finds views,
 * and closeAll after each test shuts editors down. Audio comes from Robolectric's shadow extractor
 * and player, set up before the screen is built.
 */
package cn.norvofen.bigcaption.activities.batchedit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.media.MediaFormat;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.TextView;

import cn.norvofen.bigcaption.AppTestBase;
import cn.norvofen.bigcaption.R;
import cn.norvofen.bigcaption.activities.clipvideo.ClipVideoActivity;
import cn.norvofen.bigcaption.activities.clipvideo.Project;
import cn.norvofen.bigcaption.db.VideoWorks;
import cn.norvofen.bigcaption.models.MediaFile;
import cn.norvofen.bigcaption.manager.MediaFileManager;
import cn.norvofen.bigcaption.utils.FileUtil;
import cn.norvofen.bigcaption.utils.ProjectJsonUtils;
import cn.norvofen.bigcaption.utils.FrameTimeConverter;

import java.io.File;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowMediaExtractor;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

public class BatchEditActivityTest extends AppTestBase {

    @After
    public void closeEditors() {
        Project.closeAll();
    }

    @Test
    public void editsLinesAndReturnsThemToTheEditor() throws Exception {
        VideoWorks works = Project.captionedClip(false);
        // 4 / 3f is float division, 1.333..., passed to Project.open with the works.
        ActivityController<ClipVideoActivity> editor = Project.open(works, 4 / 3f);
        Project.ready(editor);
        editor.get().findViewById(R.id.tv_function_batch).performClick();
        ShadowActivity.IntentForResult started = shadowOf(editor.get()).getNextStartedActivityForResult();
        // The editor starts batch editing for result with request code 1 and passes the order id
        // and local video id as extras.
        assertEquals(1, started.requestCode);
        assertEquals(works.getCaptionOrderId(), started.intent.getLongExtra("BatchEditingExtraOrderId", 0));
        assertEquals(works.getLocalId().longValue(), started.intent.getLongExtra("extra_video_id", 0));
        // The phone's media extractor and player read the sound the screen extracts (16 kHz mono).
        File video = new File(editor.get().getExternalFilesDir(null), "clip.mp4");
        // Duration is in microseconds: 2,000,000 is the same 2 s the player below reports as 2000
        // ms.
        MediaFormat pcm = MediaFormat.createAudioFormat("audio/raw", 16000, 1);
        pcm.setLong(MediaFormat.KEY_DURATION, 2000000L);
        // The track is registered under the wav path MediaFileManager derives from the video's
        // path and length; no sample bytes are given.
        ShadowMediaExtractor.addTrack(DataSource.toDataSource(MediaFileManager.getWavPath(video.getAbsolutePath(), video.length())), pcm, new byte[0]);
        // Every data source reports 2000 ms duration and no preparation delay.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(2000, 0));
        ActivityController<BatchEditActivity> c = Robolectric.buildActivity(BatchEditActivity.class, started.intent).setup();
        View list = c.get().findViewById(R.id.layout_batch_caption_list);
        waitFor(() -> !Project.find(list, EditText.class).isEmpty());
        // It plays the project's sound mixed into extCache/audio/mixed.
        String[] mixed = new File(ProjectJsonUtils.getMixedAudioDir()).list();
        // Exactly one file in the mixed directory after the screen loads.
        assertEquals(1, mixed.length);
        ((EditText) list.findViewById(R.id.et_caption_original_text)).setText("批量改过");
        // Saving finishes the screen with RESULT_OK and the caption list in captionListStr.
        c.get().findViewById(R.id.toolbar_save).performClick();
        waitFor(() -> c.get().isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(c.get()).getResultCode());
        Intent result = shadowOf(c.get()).getResultIntent();
        assertTrue(result.getStringExtra("captionListStr").contains("批量改过"));
        // The saved JSON is named by the caption order id, in the app's external files directory.
        File json = new File(c.get().getExternalFilesDir(null), works.getCaptionOrderId() + ".json");
        assertTrue(FileUtil.readFileAsText(json.getPath()).contains("批量改过"));
        // Back in the editor the captions are reloaded.
        shadowOf(editor.get()).receiveResult(started.intent, Activity.RESULT_OK, result);
        // The pause and resume cycle follows the result delivery, as when returning from the batch
        // screen.
        editor.pause().resume();
        // Still two captions, so the edit replaced a line instead of adding one.
        waitFor(() -> Project.captions(editor.get()).size() == 2);
        ((HorizontalScrollView) editor.get().findViewById(R.id.sv_time_line))
                .scrollTo(FrameTimeConverter.getInstance().timeToFrames(500), 0);
        // The timeline is scrolled to the frame for 500, where the caption view is expected to
        // show the edited text.
        TextView shown = editor.get().findViewById(R.id.tv_caption_text);
        waitFor(() -> "批量改过".equals(shown.getText().toString()));
    }

    @Test
    public void retranslatesAnEditedLineOfTwoLanguageCaptions() throws Exception {
        VideoWorks works = Project.captionedClip(false);
        // Same clip.mp4 path as in the editor test, built from the application since no editor is
        // open.
        File video = new File(RuntimeEnvironment.getApplication().getExternalFilesDir(null), "clip.mp4");
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(2000, 0));
        // Started with the extras the editor gives a translated project (Chinese to English).
        Intent intent = new Intent().putExtra("captionListStr", "[{\"bt\":\"00:00:00,100\",\"et\":\"00:00:00,900\","
                + "\"s\":\"第一句\",\"t\":\"[en] 第一句\"},{\"bt\":\"00:00:01,000\",\"et\":\"00:00:01,800\","
                + "\"s\":\"第二句\",\"t\":\"[en] 第二句\"}]")
                .putExtra("BatchEditingExtraOrderId", works.getCaptionOrderId()).putExtra("isSingleLanguage", 2)
                .putExtra("captionSrcLanguage", 1).putExtra("currentTime", 0).putExtra("extra_video_id", works.getLocalId().longValue())
                .putExtra("video_file", new MediaFile(FileUtil.getVideoUriByPath(video.getPath()), video.getPath()));
        // Each line has begin bt, end et, source s and translation t; each translation is "[en] "
        // plus its source, the pattern later expected for the edited line.
        ActivityController<BatchEditActivity> c = Robolectric.buildActivity(BatchEditActivity.class, intent).setup();
        ViewGroup list = c.get().findViewById(R.id.layout_batch_caption_list);
        // One row per caption line.
        waitFor(() -> list.getChildCount() == 2);
        ((CheckBox) c.get().findViewById(R.id.cb_edit_auto_translate)).setChecked(true);
        // Edit the first line, then move to the second: the first line is translated again.
        EditText first = list.getChildAt(0).findViewById(R.id.et_caption_original_text);
        // Focus is taken before editing so that leaving the field afterwards ends the edit.
        first.requestFocus();
        first.setText("改了");
        // Moving focus to the second line is what sends the first line for translation.
        list.getChildAt(1).findViewById(R.id.et_caption_original_text).requestFocus();
        EditText translation = list.getChildAt(0).findViewById(R.id.et_caption_translate_text);
        // The new translation keeps the same "[en] " prefix as the given ones.
        waitFor(() -> "[en] 改了".equals(translation.getText().toString()));
    }
}
