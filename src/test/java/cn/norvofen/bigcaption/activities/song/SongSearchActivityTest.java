/*
 * Tests the basic song search on the shared order. A recognised name is offered for search in a
 * dialog, results open the lyric page for a result, and an OK result closes the search. When
 * nothing is found, a footer row lets the user go straight to the editor with empty captions,
 * replacing the temp caption file.
 */
package cn.norvofen.bigcaption.activities.song;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import cn.norvofen.bigcaption.R;
import cn.norvofen.bigcaption.activities.clipvideo.ClipVideoActivity;
import cn.norvofen.bigcaption.db.DBManager;

import java.io.File;
import java.nio.file.Files;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

public class SongSearchActivityTest extends SongOrderTestBase {

    private Activity open(Intent intent) {
        // setClass turns a caller-built intent holding only extras into an explicit one, and every
        // test gets the order id the same way.
        return Robolectric.buildActivity(SongSearchActivity.class, intent.setClass(context, SongSearchActivity.class)
                .putExtra("extra_order_id", orderId)).setup().get();
    }

    @Test
    public void aRecognisedNameIsSearchedAndASongOpensItsLyrics() {
        // As PayActivity.startSongSearchWithName opens it.
        Activity activity = open(new Intent().putExtra("extra_song_name", "晨光小路 林远").putExtra("extra_from_auto_reco", true));
        Dialog offer = ShadowDialog.getLatestDialog();
        // Confirming the offer dialog starts the search for the recognised name.
        offer.findViewById(R.id.tv_confirm).performClick();
        ListView list = activity.findViewById(R.id.search_result_list);
        waitFor(() -> list.getChildCount() > 1);
        TextView name = list.getChildAt(0).findViewById(R.id.tv_song_name);
        assertEquals("晨光小路", name.getText().toString());
        // The artist row joins the singer and the album with " - ".
        assertEquals("林远 - 晨光", ((TextView) list.getChildAt(0).findViewById(R.id.tv_song_artist)).getText().toString());

        shadowOf(list).performItemClick(0);
        ShadowActivity.IntentForResult lyric = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(SongLyricActivity.class.getName(), lyric.intent.getComponent().getClassName());
        assertEquals(7, lyric.requestCode);
        assertEquals("bp-1-1001", lyric.intent.getStringExtra("extra_song_id"));
        assertEquals(orderId, lyric.intent.getLongExtra("extra_order_id", 0));
        assertTrue(lyric.intent.getBooleanExtra("extra_from_song_search_activity", false));
        // The default passed is true, so false proves the search set the flag explicitly rather
        // than leaving it out.
        assertFalse(lyric.intent.getBooleanExtra("extra_start_from_auto_reco", true));

        // A returned OK from the lyric page is what closes the search.
        shadowOf(activity).receiveResult(lyric.intent, Activity.RESULT_OK, null);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void withNoSongFoundTheCaptionsAreEditedWithoutLyrics() throws Exception {
        long projectId = clipProject();
        File tmp = new File(context.getExternalFilesDir(null), orderId + ".json.tmp");
        // A prewritten temp file lets the test check that choosing "edit captions" deletes it.
        Files.write(tmp.toPath(), "{}".getBytes());
        Activity activity = open(new Intent().putExtra("extra_from_auto_reco", false));
        // Searching with an empty box only shows a dialog, which is dismissed before typing a
        // query.
        activity.findViewById(R.id.btn_search).performClick();
        assertTrue(ShadowDialog.getLatestDialog().findViewById(R.id.tv_i_know) != null);
        ShadowDialog.getLatestDialog().dismiss();

        ((TextView) activity.findViewById(R.id.edit_text)).setText("没有这首歌");
        activity.findViewById(R.id.btn_search).performClick();
        ListView list = activity.findViewById(R.id.search_result_list);
        // Only the footer with "edit captions" is listed.
        waitFor(() -> list.getChildCount() == 1);
        list.getChildAt(0).findViewById(R.id.tv_edit_caption).performClick();
        assertTrue(activity.isFinishing());
        assertFalse(tmp.exists());
        File caption = new File(context.getExternalFilesDir(null), orderId + ".json");
        assertEquals(caption.getAbsolutePath(), DBManager.getInstance().queryWorksById(orderId).getSrtJsonLocalPath());
        // The saved caption file has an empty results array, because no lyrics were used.
        assertEquals(0, new JSONObject(new String(Files.readAllBytes(caption.toPath()), "UTF-8")).getJSONArray("results").length());
        Intent editor = shadowOf(activity).getNextStartedActivity();
        assertEquals(ClipVideoActivity.class.getName(), editor.getComponent().getClassName());
        assertEquals(projectId, editor.getLongExtra("video_order_id", 0));
        waitFor(() -> remoteUserJsonPath().endsWith(orderId + ".json"));
    }
}
