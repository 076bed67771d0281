/*
 * Exercises ChooseVideoActivity, the video picker, against videos indexed through TestMedia after
 * a login and a storage grant. The first test checks the album list and grid, the refusal of a
 * five-hour video, the guard against a double tap, and that RESULT_OK from VideoPreviewActivity
 * finishes the picker with RESULT_OK. The second test calls onActivityResult directly and checks
 * two cases: the uploaded-file extras for purpose 1, and the audio path for purpose 4, are both
 * copied into the picker's own result. The last test checks that the picker closes at once when
 * nobody is logged in.
 */
package cn.norvofen.bigcaption.activities.choosevideo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import cn.norvofen.bigcaption.AppTestBase;
import cn.norvofen.bigcaption.HomeLogin;
import cn.norvofen.bigcaption.R;
import cn.norvofen.bigcaption.TestMedia;
import cn.norvofen.bigcaption.activities.videopreview.VideoPreviewActivity;
import cn.norvofen.bigcaption.models.MediaFile;

import java.io.File;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

public class ChooseVideoActivityTest extends AppTestBase {

    @Test
    public void browsesAlbumsAndOpensPreview() throws Exception {
        TestMedia.install();
        HomeLogin.login("13800000001");
        grantStorage();
        // Only a, b and long are written to disk. gone.mp4 is indexed without ever being created,
        // and c.mkv is indexed as a Matroska file.
        File a = TestMedia.makeVideo("Movies", "a.mp4", 1);
        File b = TestMedia.makeVideo("Camera", "b.mp4", 1);
        File longVideo = TestMedia.makeVideo("Camera", "long.mp4", 1);
        TestMedia.index(a, 1, "Movies", 1000);
        TestMedia.index(b, 2, "Camera", 1000);
        // 5 × 3600 × 1000 = 18,000,000 ms, which the grid shows as 05:00:00.
        TestMedia.index(longVideo, 2, "Camera", 5 * 3600 * 1000L);
        TestMedia.index(new File(a.getParent(), "gone.mp4"), 1, "Movies", 1000);
        TestMedia.index(TestMedia.makeVideo("Movies", "c.mkv", 1), 1, "Movies", 1000);

        ChooseVideoActivity activity = Robolectric.buildActivity(ChooseVideoActivity.class,
                new Intent().putExtra("EXTRA_PURPOSE", 3)).setup().get();
        RecyclerView grid = activity.findViewById(R.id.rv_video_list);
        ViewGroup albums = activity.findViewById(R.id.layout_albums_list);
        // The album rows are added after loading, so the assertions wait until at least one row
        // exists.
        waitFor(() -> albums.getChildCount() > 0);
        // all videos, then one row per bucket; missing files and excluded containers are left out
        assertEquals(3, albums.getChildCount());
        assertEquals("3", ((TextView) albums.getChildAt(0).findViewById(R.id.tv_album_video_count)).getText().toString());
        assertEquals(3, grid.getAdapter().getItemCount());

        ViewGroup camera = (ViewGroup) albums.getChildAt(1);
        // The test does not fix the order of the two bucket rows, so it finds the Camera row by
        // its name.
        if (!"Camera".equals(((TextView) camera.findViewById(R.id.tv_album_name)).getText().toString())) {
            camera = (ViewGroup) albums.getChildAt(2);
        }
        camera.performClick();
        // Runs the reload queued on the main looper by the album click, before the grid is
        // counted.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        // Camera holds b and long, and the toolbar takes the album's name.
        assertEquals(2, grid.getAdapter().getItemCount());
        assertEquals("Camera", ((TextView) activity.findViewById(R.id.toolbar_title)).getText().toString());

        // a video of 5 hours is refused with a dialog
        grid.measure(1080, 1920);
        grid.layout(0, 0, 1080, 1920);
        ShadowActivity shadow = shadowOf(activity);
        RecyclerView.ViewHolder shortVideo = null;
        boolean refused = false;
        // The order of the two Camera videos is not asserted, so they are told apart by their
        // shown duration.
        for (int i = 0; i < 2; i++) {
            RecyclerView.ViewHolder holder = grid.findViewHolderForAdapterPosition(i);
            String duration = ((TextView) holder.itemView.findViewById(R.id.tv_video_duration)).getText().toString();
            if (duration.equals("05:00:00")) {
                // Tapping the five-hour video shows a dialog and starts no activity.
                holder.itemView.performClick();
                Dialog dialog = ShadowDialog.getLatestDialog();
                assertTrue(dialog.isShowing());
                assertNull(shadow.getNextStartedActivity());
                refused = true;
            } else {
                shortVideo = holder;
            }
        }
        assertTrue(refused);
        // a second tap before returning opens no second preview
        shortVideo.itemView.performClick();
        shortVideo.itemView.performClick();
        ShadowActivity.IntentForResult next = shadow.getNextStartedActivityForResult();
        assertEquals(VideoPreviewActivity.class.getName(), next.intent.getComponent().getClassName());
        // The request code is 2, purpose 3 is passed through, and the MediaFile parcel carries b's
        // path.
        assertEquals(2, next.requestCode);
        assertEquals(3, next.intent.getIntExtra("EXTRA_PURPOSE", -1));
        MediaFile file = next.intent.getParcelableExtra("video_file");
        assertEquals(b.getPath(), file.getPath());
        assertNull(shadow.getNextStartedActivityForResult());

        // the clip project was made: the result goes back to the caller
        shadow.receiveResult(next.intent, Activity.RESULT_OK, null);
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadow.getResultCode());
    }

    @Test
    public void forwardsUploadedFileAndExtractedAudio() throws Exception {
        TestMedia.install();
        HomeLogin.login("13800000009");
        grantStorage();
        // The path never has to exist, because only its pass-through is checked.
        MediaFile file = new MediaFile(null, "/x/a.mp4");
        ChooseVideoActivity feedback = Robolectric.buildActivity(ChooseVideoActivity.class,
                new Intent().putExtra("EXTRA_PURPOSE", 1)).setup().get();
        // For purpose 1, the four extras of request 8 are copied into the result, and the activity
        // finishes.
        feedback.onActivityResult(8, Activity.RESULT_OK, new Intent().putExtra("extra_file_id", 7L)
                .putExtra("extra_video_name", "a.mp4").putExtra("extra_video_file", file).putExtra("extra_video_md5", "m"));
        Intent result = shadowOf(feedback).getResultIntent();
        assertEquals(7L, result.getLongExtra("extra_file_id", 0));
        assertEquals("a.mp4", result.getStringExtra("extra_video_name"));
        assertEquals("/x/a.mp4", ((MediaFile) result.getParcelableExtra("extra_video_file")).getPath());
        assertEquals("m", result.getStringExtra("extra_video_md5"));
        assertTrue(feedback.isFinishing());

        ChooseVideoActivity music = Robolectric.buildActivity(ChooseVideoActivity.class,
                new Intent().putExtra("EXTRA_PURPOSE", 4)).setup().get();
        // For purpose 4, request 9's audio path is forwarded with RESULT_OK. This is the purpose
        // ChooseAudioActivity starts the picker with.
        music.onActivityResult(9, Activity.RESULT_OK, new Intent().putExtra("CHOOSE_AUDIO_PATH", "/x/1.wav"));
        assertEquals("/x/1.wav", shadowOf(music).getResultIntent().getStringExtra("CHOOSE_AUDIO_PATH"));
        assertEquals(Activity.RESULT_OK, shadowOf(music).getResultCode());
    }

    @Test
    public void closesWhenNotLoggedIn() {
        TestMedia.install();
        // No login happens here, so setup alone finishes the activity.
        ChooseVideoActivity activity = Robolectric.buildActivity(ChooseVideoActivity.class,
                new Intent().putExtra("EXTRA_PURPOSE", 3)).setup().get();
        assertTrue(activity.isFinishing());
    }
}
