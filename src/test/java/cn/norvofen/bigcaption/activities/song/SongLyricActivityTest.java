/*
 * Tests the lyric page for the shared song order. It loads a song's lyrics into a scroll picker
 * and plays the order's 12 s audio through Robolectric's MediaPlayer. The user picks the point
 * where the first line starts, then "next" shifts the lines to that point and either saves them
 * for a clip project or returns them to the caption editor. startFirstLineHere waits for both the
 * lyrics and the player duration before setting the start point, because the next button only
 * appears after that step.
 */
package cn.norvofen.bigcaption.activities.song;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import cn.norvofen.bigcaption.R;
import cn.norvofen.bigcaption.activities.clipvideo.ClipVideoActivity;
import cn.norvofen.bigcaption.db.DBManager;
import cn.norvofen.bigcaption.extendview.ScrollPicker.view.ScrollPickerView;
import cn.norvofen.bigcaption.manager.MediaFileManager;

import java.io.File;
import java.nio.file.Files;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;

public class SongLyricActivityTest extends SongOrderTestBase {

    @Before
    public void mediaPlayerKnowsTheAudio() {
        // Robolectric's MediaPlayer plays nothing: it is told each source's length (12 s).
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(12000, 0));
    }

    /** As PayActivity / SongSearchActivity open it. */
    private Intent lyricIntent(String songId) {
        // Auto-recognition is true and the temp-file flag false, so the page loads the lyrics
        // fresh and writes its own <orderId>.json.tmp.
        return new Intent(context, SongLyricActivity.class).putExtra("extra_song_id", songId)
                .putExtra("extra_song_name", "晨光小路-林远").putExtra("extra_order_id", orderId)
                .putExtra("extra_start_from_tmp_file", false).putExtra("extra_start_from_auto_reco", true);
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** Waits for the audio and the lyrics, then sets the start point and confirms the centred first line. */
    private static void startFirstLineHere(Activity activity) {
        ScrollPickerView picker = activity.findViewById(R.id.lyric_scroll_picker);
        // "00:12" shows that the player has read the 12000 ms length given to the media info
        // provider.
        waitFor(() -> picker.getAdapter() != null && text(activity, R.id.tv_player_duration).equals("00:12"));
        activity.findViewById(R.id.btn_set_lyric_starting_point).performClick();
        // What a tap on the picker's "set as lyric start" button does.
        picker.changeScrollStatus(ScrollPickerView.ScrollStatus.STEP_TWO_OVER);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.btn_next_enable).getVisibility());
    }

    @Test
    public void lyricsShiftedToTheStartPointGoToTheProject() throws Exception {
        // A clip project makes "next" open ClipVideoActivity for that project instead of returning
        // a result.
        long projectId = clipProject();
        Activity activity = Robolectric.buildActivity(SongLyricActivity.class, lyricIntent("bp-1-1001")).setup().get();
        ScrollPickerView picker = activity.findViewById(R.id.lyric_scroll_picker);
        waitFor(() -> picker.getAdapter() != null && text(activity, R.id.tv_player_duration).equals("00:12"));
        // The temp caption file exists as soon as the lyrics are loaded, before anything is
        // confirmed.
        assertTrue(new File(context.getExternalFilesDir(null), orderId + ".json.tmp").isFile());
        // Playing until the clock reads 00:02 and pausing sets the start point to 2 s, so every
        // line shifts by 2 s.
        activity.findViewById(R.id.iv_play_pause).performClick();
        waitFor(() -> text(activity, R.id.tv_player_time).equals("00:02"));
        activity.findViewById(R.id.iv_play_pause).performClick();
        startFirstLineHere(activity);

        activity.findViewById(R.id.btn_next_enable).performClick();
        assertTrue(activity.isFinishing());
        Intent editor = shadowOf(activity).getNextStartedActivity();
        assertEquals(ClipVideoActivity.class.getName(), editor.getComponent().getClassName());
        assertEquals(projectId, editor.getLongExtra("video_order_id", 0));
        File caption = new File(context.getExternalFilesDir(null), orderId + ".json");
        assertEquals(caption.getAbsolutePath(), DBManager.getInstance().queryWorksById(orderId).getSrtJsonLocalPath());
        JSONObject saved = new JSONObject(new String(Files.readAllBytes(caption.toPath()), "UTF-8"));
        assertEquals(3, saved.getInt("version"));
        // Lines at 0 s and 5 s move to about 2 s and 7 s; the one at 10 s falls past the 12 s audio.
        JSONArray results = saved.getJSONArray("results");
        assertEquals(2, results.length());
        assertTrue(results.getJSONObject(0).getString("bt").startsWith("00:00:02"));
        assertEquals("露水还挂在树梢", results.getJSONObject(1).getString("s"));
        waitFor(() -> remoteUserJsonPath().endsWith(orderId + ".json"));
    }

    @Test
    public void fromTheEditorTheVideoSoundIsExtractedAndTheLinesReturned() throws Exception {
        Activity activity = Robolectric.buildActivity(SongLyricActivity.class, lyricIntent("bp-1-1001")
                .putExtra("extra_from_caption_edit_activity", true)).setup().get();
        startFirstLineHere(activity);
        // Coming from the editor, the video's sound is extracted to a WAV whose path comes from
        // the audio's path and length.
        assertTrue(new File(MediaFileManager.getWavPath(audio.getAbsolutePath(), audio.length())).isFile());

        activity.findViewById(R.id.btn_next_enable).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        JSONArray lines = new JSONArray(shadowOf(activity).getResultIntent().getStringExtra("captionListStr"));
        // Nothing was played, so no line is shifted past the end: all three lines return, and the
        // last one ends at the audio's 12 s length.
        assertEquals(3, lines.length());
        assertEquals("00:00:12,000", lines.getJSONObject(2).getString("et"));
    }

    @Test
    public void closingBeforeTheSoundIsPreparedReleasesThePlayer() {
        clipProject();
        // The sound takes 10 s to prepare and, as on a device, stop() before that throws.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(12000, 10000));
        // ASSERT makes any call in an invalid state, such as stop() before prepare, fail the test,
        // so finishing the lifecycle cleanly is the whole check.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> shadow.setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.ASSERT));
        Robolectric.buildActivity(SongLyricActivity.class, lyricIntent("bp-1-1001")).setup().pause().stop().destroy();
    }

    @Test
    public void anUnknownSongShowsTheFailureAndCloses() {
        clipProject();
        // "bp-9-0000" is a song id the server does not know, so loading the lyrics fails.
        Activity activity = Robolectric.buildActivity(SongLyricActivity.class, lyricIntent("bp-9-0000")).setup().get();
        waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                && ShadowDialog.getLatestDialog().findViewById(R.id.tv_i_know) != null);
        ShadowDialog.getLatestDialog().findViewById(R.id.tv_i_know).performClick();
        assertTrue(activity.isFinishing());
    }
}
