/*
 * Drives ChooseAudioActivity under Robolectric against real WAV files written into the external
 * cache's audio folder. The static helper extracted makes a three-second tone with ffmpeg and
 * registers its length with ShadowMediaPlayer, so the activity's player reports 3000 ms;
 * ClipRecognizeFragmentTest reuses it. One test lists two files, deletes the newer one, renames
 * the other and picks it, then checks the result intent. The other test checks that choosing audio
 * from a video hands over to ChooseVideoActivity and forwards that activity's result.
 */
package cn.norvofen.bigcaption.activities.chooseaudio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;

import androidx.recyclerview.widget.RecyclerView;

import cn.norvofen.bigcaption.AppTestBase;
import cn.norvofen.bigcaption.Application;
import cn.norvofen.bigcaption.R;
import cn.norvofen.bigcaption.TestMedia;
import cn.norvofen.bigcaption.activities.choosevideo.ChooseVideoActivity;

import java.io.File;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

public class ChooseAudioActivityTest extends AppTestBase {

    /** Audio extracted earlier (extCache/audio), which the phone's player can play (3 s). */
    public static File extracted(String name) throws Exception {
        // The activity lists files from this folder. mkdirs is needed on a fresh cache and does
        // nothing if the folder already exists.
        File dir = new File(Application.appContext.getExternalCacheDir(), "audio");
        dir.mkdirs();
        File wav = new File(dir, name);
        // Writes a 330 Hz sine sampled at 16 kHz. The -t 3 option ends the lavfi source after
        // three seconds.
        TestMedia.ffmpeg("-f", "lavfi", "-i", "sine=frequency=330:sample_rate=16000", "-t", "3", wav.getPath());
        // Robolectric's media player decodes nothing, so this path is registered with a 3000 ms
        // duration and no preparation delay. The use test reads that 3000 back as the duration
        // extra.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(wav.getPath()), new ShadowMediaPlayer.MediaInfo(3000, 0));
        return wav;
    }

    /**
     * Rows are bound later than the adapter changes, so this waits until a holder exists at the
     * given position before returning it.
     */
    static RecyclerView.ViewHolder row(RecyclerView list, int position) {
        waitFor(() -> list.findViewHolderForAdapterPosition(position) != null);
        return list.findViewHolderForAdapterPosition(position);
    }

    @Test
    public void playsRenamesDeletesAndUsesExtractedAudio() throws Exception {
        File a = extracted("20240101_100000.wav");
        File b = extracted("20240101_110000.wav");
        // Gives b a timestamp 5 s later than a, so b sorts to position 0.
        b.setLastModified(a.lastModified() + 5000);
        ActivityController<ChooseAudioActivity> c = Robolectric.buildActivity(ChooseAudioActivity.class).setup();
        RecyclerView list = c.get().findViewById(R.id.recycle_view_audio);
        // Both files must be listed before any row is touched.
        waitFor(() -> list.getAdapter().getItemCount() == 2);
        // The newest first: play it, then delete it from its player row.
        row(list, 0).itemView.findViewById(R.id.iv_play_state).performClick();
        // After the play click, position 1 holds the controls for the file at position 0. The
        // delete therefore removes b, as the exists check below confirms.
        row(list, 1).itemView.findViewById(R.id.tv_delete_audio).performClick();
        // Confirms the delete dialog with its positive button.
        ShadowDialog.getLatestDialog().findViewById(R.id.tv_btn_pos).performClick();
        waitFor(() -> list.getAdapter().getItemCount() == 1);
        assertFalse(b.exists());
        // Play the other one, rename it and use it.
        row(list, 0).itemView.findViewById(R.id.iv_play_state).performClick();
        // As before, position 1 is the player row, which now belongs to a.
        row(list, 1).itemView.findViewById(R.id.tv_edit_audio_name).performClick();
        ((EditText) ShadowDialog.getLatestDialog().findViewById(R.id.et_audio_name)).setText("我的歌");
        ShadowDialog.getLatestDialog().findViewById(R.id.tv_confirm).performClick();
        // The rename keeps the folder and the .wav extension, so the expected path is built from
        // a's parent.
        File renamed = new File(a.getParent(), "我的歌.wav");
        assertTrue(renamed.exists());
        // Using the file returns RESULT_OK with the renamed path and the 3000 ms registered by
        // extracted, and then finishes the activity.
        row(list, 0).itemView.findViewById(R.id.cv_use_audio).performClick();
        assertTrue(c.get().isFinishing());
        Intent result = shadowOf(c.get()).getResultIntent();
        assertEquals(Activity.RESULT_OK, shadowOf(c.get()).getResultCode());
        assertEquals(renamed.getPath(), result.getStringExtra(ChooseAudioActivity.EXTRA_AUDIO_PATH));
        assertEquals(3000, result.getLongExtra(ChooseAudioActivity.EXTRA_AUDIO_DURATION, 0));
    }

    @Test
    public void extractingFromVideoGoesToVideoChoice() {
        ActivityController<ChooseAudioActivity> c = Robolectric.buildActivity(ChooseAudioActivity.class).setup();
        // The activity starts ChooseVideoActivity with purpose 4 and FLAG_ACTIVITY_FORWARD_RESULT,
        // then finishes. As a result, the video picker answers this activity's caller directly.
        c.get().findViewById(R.id.tv_choose_audio_from_video).performClick();
        Intent next = shadowOf(c.get()).getNextStartedActivity();
        assertEquals(ChooseVideoActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(4, next.getIntExtra("EXTRA_PURPOSE", 0));
        assertTrue((next.getFlags() & Intent.FLAG_ACTIVITY_FORWARD_RESULT) != 0);
        assertTrue(c.get().isFinishing());
    }
}
