/*
 * Drives ClipVideoActivity under Robolectric through the Project helpers. Each test logs a user
 * in, makes a short ffmpeg video with a clip project row and project JSON, opens the editor, then
 * checks views, database rows and the saved project JSON. Captions come either from a local WORKS
 * row and JSON file or from a speech order whose result the editor must download. Input is
 * simulated with performClick, dispatched MotionEvents and main-looper idling, and asynchronous
 * results are awaited with waitFor. The @After step destroys every editor Project opened, so no
 * test starts with editors left open by the one before.
 */
package cn.norvofen.bigcaption.activities.clipvideo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;

import cn.norvofen.bigcaption.AppTestBase;
import cn.norvofen.bigcaption.R;
import cn.norvofen.bigcaption.TestMedia;
import cn.norvofen.bigcaption.activities.VipActivity;
import cn.norvofen.bigcaption.db.ClipWatermarkSettings;
import cn.norvofen.bigcaption.db.DBManager;
import cn.norvofen.bigcaption.event.VipSuccessEvent;
import cn.norvofen.bigcaption.db.VideoWorks;
import cn.norvofen.bigcaption.db.Works;
import cn.norvofen.bigcaption.manager.AccountManager;
import cn.norvofen.bigcaption.manager.BackgroundDataSaveManager;
import cn.norvofen.bigcaption.activities.chooseaudio.ChooseAudioActivity;
import cn.norvofen.bigcaption.activities.chooseaudio.ChooseAudioActivityTest;
import cn.norvofen.bigcaption.extendview.WaveFormView;
import cn.norvofen.bigcaption.utils.FileUtil;
import cn.norvofen.bigcaption.utils.FrameTimeConverter;
import cn.norvofen.bigcaption.utils.ProjectJsonUtils;


import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

public class ClipVideoActivityTest extends AppTestBase {

    /**
     * Runs after every test, failed ones included: each controller Project.open recorded is
     * paused, stopped and destroyed, and the OPEN list is emptied. Tests also call closeAll
     * mid-way before reading the saved JSON or reopening.
     */
    @After
    public void closeEditors() {
        Project.closeAll();
    }

    @Test
    public void opensProjectWithLocalCaptions() throws Exception {
        Project.login(false);
        File video = Project.video("a.mp4", 2, 320, 240);
        // The caption order id starts at -1 because the speech order below needs the clip's server
        // id, which exists only after this call.
        VideoWorks works = Project.clip(video, 2000, -1);
        // speechOrder creates and free-pays the order on the server; localCaptions then writes
        // <orderId>.json into the external files dir and inserts the matching WORKS row, so the
        // captions are on disk before the editor opens.
        long orderId = Project.localCaptions(video, Project.speechOrder(video, works.getServerId()), Project.CAPTIONS);
        works.setCaptionOrderId(orderId);
        // The editor gets only the local id through its intent and reads the caption order id from
        // the database, so the change must be saved before open.
        DBManager.getInstance().updateVideoWorks(works);
        // 4/3f is the shape of the 320x240 video, given to the player's AspectRatioFrameLayout
        // because no frame is ever decoded.
        ActivityController<ClipVideoActivity> c = Project.open(works, 4 / 3f);
        // Two, one per entry of Project.CAPTIONS.
        waitFor(() -> Project.captions(c.get()).size() == 2);
        assertEquals(View.VISIBLE, c.get().findViewById(R.id.layout_buy_vip).getVisibility());
    }

    @Test
    public void downloadsCaptionsOfFinishedOrder() throws Exception {
        Project.login(false);
        File video = Project.video("a.mp4", 2, 320, 240);
        VideoWorks works = Project.clip(video, 2000, -1);
        // No WORKS row or local JSON is written here, so the captions can only come from the
        // finished order's result on the server.
        long orderId = Project.speechOrder(video, works.getServerId());
        works.setCaptionOrderId(orderId);
        DBManager.getInstance().updateVideoWorks(works);
        ActivityController<ClipVideoActivity> c = Project.open(works, 4 / 3f);
        // The order detail is polled every 10 s until the result path is there.
        waitFor(() -> Project.captions(c.get()).size() > 0);
        // The same place localCaptions writes to, so downloaded and local captions end up under
        // one path rule.
        File json = new File(c.get().getExternalFilesDir(null), orderId + ".json");
        assertTrue(json.isFile());
        assertEquals(json.getPath(), DBManager.getInstance().queryWorksById(orderId).getSrtJsonLocalPath());
    }

    /** Music tab, "add music", and ChooseAudioActivity's answer (request 9) with the wav. */
    static void addMusic(ActivityController<ClipVideoActivity> c, File wav) {
        c.get().findViewById(R.id.rb_function_select_audio).performClick();
        c.get().findViewById(R.id.tv_empty_button).performClick();
        ShadowActivity.IntentForResult choose = shadowOf(c.get()).getNextStartedActivityForResult();
        assertEquals(ChooseAudioActivity.class.getName(), choose.intent.getComponent().getClassName());
        // 9 is the editor's request code for choosing audio; receiveResult delivers the answer to
        // onActivityResult under it.
        assertEquals(9, choose.requestCode);
        // The path is the only link to the real wav; the 3000 ms duration is passed as given,
        // longer than the 2 s clip.
        shadowOf(c.get()).receiveResult(choose.intent, Activity.RESULT_OK, new Intent()
                .putExtra(ChooseAudioActivity.EXTRA_AUDIO_PATH, wav.getPath())
                .putExtra(ChooseAudioActivity.EXTRA_AUDIO_DURATION, 3000L));
        // The music lane gets exactly one WaveFormView once the result has been handled.
        waitFor(() -> waves(c.get()).size() == 1);
    }

    /**
     * Project.find walks the tree depth-first and includes the root, so the list is in view order
     * below the music content layout.
     */
    static List<WaveFormView> waves(Activity a) {
        return Project.find(a.findViewById(R.id.layout_select_audio_content), WaveFormView.class);
    }

    @Test
    public void addsSplitsAndDeletesMusicAndMutesTheVideo() throws Exception {
        Project.login(false);
        VideoWorks works = Project.clip(Project.video("a.mp4", 2, 320, 240), 2000, -1);
        File wav = ChooseAudioActivityTest.extracted("20240101_100000.wav");
        ActivityController<ClipVideoActivity> c = Project.open(works, 4 / 3f);
        // ready returns once the view model's save flag is set and the captions, if any, are laid
        // out, so the edits below are saved.
        Project.ready(c);
        addMusic(c, wav);
        String project = ProjectJsonUtils.getVideoEditJsonPath(works);
        // The project JSON is written asynchronously; the wav's file name in it shows the music
        // chunk was saved.
        waitFor(() -> FileUtil.readFileAsText(project).contains(wav.getName()));
        // Move the pointer to 1 s, tap the clip and split it there; then delete the selected part.
        ((HorizontalScrollView) c.get().findViewById(R.id.sv_time_line))
                .scrollTo(FrameTimeConverter.getInstance().timeToFrames(1000), 0);
        waitFor(() -> true);
        WaveFormView wave = waves(c.get()).get(0);
        ViewGroup track = (ViewGroup) wave.getParent();
        // A quarter of the way into the wave lies inside the clip, so the tap below selects it.
        float x = wave.getLeft() + wave.getWidth() / 4f;
        // DOWN and UP at one point 10 ms apart make a tap; the later long press holds for 1 s
        // instead.
        track.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, 10, 0));
        track.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_UP, x, 10, 0));
        c.get().findViewById(R.id.tv_function_split).performClick();
        // Splitting at the 1 s pointer turns one wave into two.
        waitFor(() -> waves(c.get()).size() == 2);
        c.get().findViewById(R.id.tv_function_delete).performClick();
        // Delete removes the selected part; the JSON check at the end shows it was the part before
        // 1 s.
        waitFor(() -> waves(c.get()).size() == 1);
        // A long press on the clip, let go where it began, leaves it there.
        x = waves(c.get()).get(0).getLeft() + waves(c.get()).get(0).getWidth() / 2f;
        track.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, 10, 0));
        // One second of main-looper time with the finger down runs past the long-press timeout, so
        // the UP ends a drag with no movement.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        track.dispatchTouchEvent(MotionEvent.obtain(0, 1000, MotionEvent.ACTION_UP, x, 10, 0));
        // The video's own sound off.
        c.get().findViewById(R.id.layout_video_voice).performClick();
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals(c.get().getString(R.string.text_turn_off_source_sound_track), ShadowToast.getTextOfLatestToast());
        // Back and then closeAll end the editor; the JSON is then polled until it holds the
        // expected state.
        c.get().onBackPressed();
        Project.closeAll();
        waitFor(() -> {
            try {
                JSONObject json = new JSONObject(FileUtil.readFileAsText(project));
                // audio.tracks[0].chunks are the music parts; a volume of 0 on
                // video.tracks[0].chunks[0] is the muted source sound.
                JSONArray music = json.getJSONObject("audio").getJSONArray("tracks").getJSONObject(0).getJSONArray("chunks");
                // The part after 1 s is left (to the nearest timeline pixel).
                return music.length() == 1 && Math.abs(music.getJSONObject(0).getLong("btInClip") - 1000) < 20
                        && json.getJSONObject("video").getJSONArray("tracks").getJSONObject(0)
                        .getJSONArray("chunks").getJSONObject(0).getInt("volume") == 0;
            } catch (JSONException e) {
                // A file not yet rewritten may lack a key; that counts as not ready and waitFor
                // tries again.
                return false;
            }
        });
    }

    @Test
    public void reopensProjectWithMusicShorterThanOneWaveBar() throws Exception {
        Project.login(false);
        File video = Project.video("a.mp4", 2, 320, 240);
        VideoWorks works = Project.clip(video, 2000, -1);
        // 10 ms of sound: fewer bytes than one bar of the waveform (1600).
        File wav = new File(video.getParent(), "short.wav");
        // 0.01 s at 16000 Hz is 160 samples; as 16-bit mono PCM, ffmpeg's default for .wav, that
        // is 320 bytes, well under 1600.
        TestMedia.ffmpeg("-f", "lavfi", "-i", "sine=frequency=330:sample_rate=16000", "-t", "0.01", wav.getPath());
        // Robolectric's media player knows nothing of the file, so it is told its duration is 10
        // ms with no preparation delay.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(wav.getPath()), new ShadowMediaPlayer.MediaInfo(10, 0));
        ActivityController<ClipVideoActivity> c = Project.open(works, 4 / 3f);
        Project.ready(c);
        addMusic(c, wav);
        waitFor(() -> FileUtil.readFileAsText(ProjectJsonUtils.getVideoEditJsonPath(works)).contains(wav.getName()));
        c.get().onBackPressed();
        Project.closeAll();
        // Reopened, the saved music's waveform is built from the file.
        ActivityController<ClipVideoActivity> again = Project.open(works, 4 / 3f);
        Project.ready(again);
        waitFor(() -> waves(again.get()).size() == 1);
    }

    @Test
    public void nonVipMovesWatermarkAndBuysVipFromTheEditor() throws Exception {
        Project.login(false);
        VideoWorks works = Project.clip(Project.video("a.mp4", 2, 320, 240), 2000, -1);
        ActivityController<ClipVideoActivity> c = Project.open(works, 4 / 3f);
        Project.ready(c);
        View watermark = c.get().findViewById(R.id.tv_watermark_view);
        // For a non-VIP user the watermark is shown once the editor has loaded it.
        waitFor(() -> watermark.getVisibility() == View.VISIBLE);
        // Dragging the watermark right and up moves it from its corner.
        watermark.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 100, 100, 0));
        watermark.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 140, 80, 0));
        // The buy-VIP bar opens the VIP page; a purchase hides the bar and the watermark.
        c.get().findViewById(R.id.layout_buy_vip).performClick();
        Intent vip = shadowOf(c.get()).getNextStartedActivity();
        assertEquals(VipActivity.class.getName(), vip.getComponent().getClassName());
        // editPageTOPBtn is the source tag this bar passes to the VIP page.
        assertEquals("editPageTOPBtn", vip.getStringExtra("extra_source_page"));
        // Posting VipSuccessEvent on the default EventBus is how a purchase reaches the editor.
        EventBus.getDefault().post(new VipSuccessEvent());
        waitFor(() -> watermark.getVisibility() == View.GONE);
        assertEquals(View.GONE, c.get().findViewById(R.id.layout_buy_vip).getVisibility());
        c.get().onBackPressed();
        Project.closeAll();
        ClipWatermarkSettings saved = DBManager.getInstance().queryClipWatermarkById(works.getLocalId());
        // The saved horizontal margin, scaled by the 320 px video width, must exceed 20 px, which
        // the 40 px drag to the right gives.
        assertTrue(saved.getMarginH() * 320 > 20);
    }

    @Test
    public void fullScreenPreviewAndBack() throws Exception {
        // login(true) gives the user VIP on the server for 86400000 ms, one day, and saves that
        // VIP info locally.
        Project.login(true);
        VideoWorks works = Project.clip(Project.video("a.mp4", 2, 320, 240), 2000, -1);
        ActivityController<ClipVideoActivity> c = Project.open(works, 4 / 3f);
        Project.ready(c);
        // A VIP user's editor has neither the buy-VIP bar nor a watermark.
        assertEquals(View.GONE, c.get().findViewById(R.id.layout_buy_vip).getVisibility());
        assertEquals(View.GONE, c.get().findViewById(R.id.tv_watermark_view).getVisibility());
        c.get().findViewById(R.id.iv_show_full_screen).performClick();
        waitFor(() -> c.get().findViewById(R.id.layout_full_control_view).getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, c.get().findViewById(R.id.layout_toolbar).getVisibility());
        // Playing hides the full-screen play button; tapping the control view pauses and brings it
        // back.
        c.get().findViewById(R.id.iv_full_player_play).performClick();
        waitFor(() -> c.get().findViewById(R.id.iv_full_player_play).getVisibility() == View.GONE);
        c.get().findViewById(R.id.layout_full_control_view).performClick();
        waitFor(() -> c.get().findViewById(R.id.iv_full_player_play).getVisibility() == View.VISIBLE);
        // Back leaves full screen first, then the editor.
        c.get().onBackPressed();
        assertEquals(View.VISIBLE, c.get().findViewById(R.id.layout_toolbar).getVisibility());
        assertFalse(c.get().isFinishing());
        c.get().onBackPressed();
        assertTrue(c.get().isFinishing());
    }

    /** Opens the project and expects the network notice, whose button closes the editor. */
    static void noticeCloses(VideoWorks works) {
        ActivityController<ClipVideoActivity> c = Project.open(works, 4 / 3f);
        // Waits for a showing dialog that holds the tv_i_know button, which marks it as the
        // network notice.
        waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                && ShadowDialog.getLatestDialog().findViewById(R.id.tv_i_know) != null);
        ShadowDialog.getLatestDialog().findViewById(R.id.tv_i_know).performClick();
        assertTrue(c.get().isFinishing());
    }

    @Test
    public void missingOrUnreachableCaptionsCloseTheEditor() throws Exception {
        Project.login(false);
        File video = Project.video("a.mp4", 2, 320, 240);
        // Orders the server knows. A song order (type 2) whose local caption file is gone:
        long song = Project.speechOrder(video, 0);
        // The local path names <orderId>.json in the video's folder, a file that is never written.
        DBManager.getInstance().insertWork(new Works(song, AccountManager.userId, video.getPath(), 2L, video.length(),
                System.currentTimeMillis(), 0, false, "", new File(video.getParent(), song + ".json").getPath(), 5, -1, null, 2, 2, null));
        // The clip is made with the order id already set, so no updateVideoWorks is needed.
        noticeCloses(Project.clip(video, 2000, song));
        // A speech order whose result cannot be fetched:
        long speech = Project.speechOrder(video, 0);
        // The local path is left empty, so only the remote address, on loopback port 1, could
        // supply the captions.
        DBManager.getInstance().insertWork(new Works(speech, AccountManager.userId, video.getPath(), 2L, video.length(),
                System.currentTimeMillis(), 0, false, "http://127.0.0.1:1/" + speech + ".json", "", 5, -1, null, 1, 2, null));
        noticeCloses(Project.clip(video, 2000, speech));
    }

    @Test
    public void failedMediaSaveInTheBackgroundShowsTheError() {
        // No project row under this id: the save on the background thread fails.
        new BackgroundDataSaveManager().saveMedia(new ArrayList<>(), new ArrayList<>(), 987654L);
        // The error appears as a toast once the background thread fails, so the test waits for a
        // toast to show.
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.toast_save_clip_data_error), ShadowToast.getTextOfLatestToast());
    }
}
