/*
 * Drives the advanced song search on the shared song order. A title-and-singer search lists songs,
 * and tapping one starts the lyric page for a result with the order id. From the caption editor,
 * an empty result row lets the user finish with an empty caption list, saved as the order's
 * caption file and uploaded.
 */
package cn.norvofen.bigcaption.activities.song;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import cn.norvofen.bigcaption.R;
import cn.norvofen.bigcaption.db.DBManager;

import java.io.File;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;

public class AdvancedSongSearchActivityTest extends SongOrderTestBase {

    /** As SongSearchActivity's "advanced search" opens it; from the editor it also carries that flag. */
    private Activity open(boolean fromCaptionEdit) {
        // The auto-recognition flag is always false here, so only the editor flag changes the
        // page's behaviour between the two tests.
        Intent intent = new Intent(context, AdvancedSongSearchActivity.class).putExtra("extra_order_id", orderId)
                .putExtra("extra_from_auto_reco", false).putExtra("extra_from_caption_edit_activity", fromCaptionEdit);
        return Robolectric.buildActivity(AdvancedSongSearchActivity.class, intent).setup().get();
    }

    @Test
    public void searchByNameAndArtistOpensTheLyrics() {
        Activity activity = open(false);
        ((TextView) activity.findViewById(R.id.edit_text_song_title)).setText("海边");
        ((TextView) activity.findViewById(R.id.edit_text_singer_name)).setText("苏晴");
        activity.findViewById(R.id.advanced_btn_search).performClick();
        ListView list = activity.findViewById(R.id.search_result_list);
        // Two rows appear for this title and singer, and the first is the expected song.
        waitFor(() -> list.getChildCount() == 2);
        assertEquals("海边的夏天", ((TextView) list.getChildAt(0).findViewById(R.id.tv_song_name)).getText().toString());

        shadowOf(list).performItemClick(0);
        ShadowActivity.IntentForResult lyric = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(SongLyricActivity.class.getName(), lyric.intent.getComponent().getClassName());
        // Request code 7 is what the caller later matches in onActivityResult.
        assertEquals(7, lyric.requestCode);
        assertEquals("bp-1-1002", lyric.intent.getStringExtra("extra_song_id"));
        assertEquals(orderId, lyric.intent.getLongExtra("extra_order_id", 0));
    }

    @Test
    public void fromTheEditorNoResultReturnsEmptyCaptions() {
        Activity activity = open(true);
        ((TextView) activity.findViewById(R.id.edit_text_lyrics)).setText("没有这句歌词");
        activity.findViewById(R.id.advanced_btn_search).performClick();
        ListView list = activity.findViewById(R.id.search_result_list);
        // A single row means no songs, only the tip row that carries the edit-caption button.
        waitFor(() -> list.getChildCount() == 1);
        assertEquals(context.getString(R.string.tips_song_search_result_empty),
                ((TextView) list.getChildAt(0).findViewById(R.id.tv_search_result_tip)).getText().toString());

        list.getChildAt(0).findViewById(R.id.tv_edit_caption).performClick();
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        // "[]" is an empty JSON array, because no lyric lines were chosen.
        assertEquals("[]", shadowOf(activity).getResultIntent().getStringExtra("captionListStr"));
        // Even an empty result is written as <orderId>.json and recorded on the order's WORKS row.
        assertEquals(new File(context.getExternalFilesDir(null), orderId + ".json").getAbsolutePath(),
                DBManager.getInstance().queryWorksById(orderId).getSrtJsonLocalPath());
        // The upload happens in the background, so this polls until the server's order records the
        // uploaded file name.
        waitFor(() -> remoteUserJsonPath().endsWith(orderId + ".json"));
    }
}
