/*
 * Exercises the clip works page of MainActivity under Robolectric. Each test seeds VIDEO_WORKS
 * rows, their project JSON files and order rows through DBManager, opens MainActivity on its works
 * tab, and then checks which drafts the grid lists, in what order, and which activity a tap starts
 * with which extras. The draft and order helpers stamp rows with userId, so each test logs in
 * through HomeLogin before calling them. One test also drives the recognition poll against
 * StandInServer, switching maintenance and pay state between polls while it idles the main looper.
 */
package cn.norvofen.bigcaption.activities.main.works;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import cn.norvofen.bigcaption.AppTestBase;
import cn.norvofen.bigcaption.HomeLogin;
import cn.norvofen.bigcaption.R;
import cn.norvofen.bigcaption.activities.choosevideo.ChooseVideoActivity;
import cn.norvofen.bigcaption.activities.clipvideo.ClipVideoActivity;
import cn.norvofen.bigcaption.activities.login.OneKeyLoginActivity;
import cn.norvofen.bigcaption.activities.main.MainActivity;
import cn.norvofen.bigcaption.activities.song.SongLyricActivity;
import cn.norvofen.bigcaption.activities.song.SongSearchActivity;
import cn.norvofen.bigcaption.api.NorvoFenApiClient;
import cn.norvofen.bigcaption.db.DBManager;
import cn.norvofen.bigcaption.db.VideoWorks;
import cn.norvofen.bigcaption.db.Works;
import cn.norvofen.bigcaption.utils.AppPreferences;
import cn.norvofen.bigcaption.utils.ProjectJsonUtils;
import cn.norvofen.bigcaption.utils.WindowUtils;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import stubs.server.StandInServer;

public class ClipWorksFragmentTest extends AppTestBase {

    /**
     * Set by each test from HomeLogin.login and used as the owner of every row the helpers insert;
     * it stays 0 until a test logs in.
     */
    private long userId;

    @Before
    public void setUp() throws Exception {
        // Runs before every test: it sets the WindowUtils debug flag, records the policy agreement
        // in AppPreferences and grants storage, all before any activity is built.
        WindowUtils.debugEnabled = true;
        AppPreferences.getInstance(RuntimeEnvironment.getApplication()).setAgreeWithBpPolicy(true);
        grantStorage();
    }

    /**
     * Writes a zero-filled file of the given length into the app's external "videos" directory.
     * Only the path and the length matter to the tests, for example video("a.mp4", 1000) has
     * length 1000, which the tests pass to draft as the identifier.
     */
    private File video(String name, int size) throws Exception {
        File file = new File(RuntimeEnvironment.getApplication().getExternalFilesDir("videos"), name);
        Files.write(file.toPath(), new byte[size]);
        return file;
    }

    /** A clip draft as the editor leaves it: a VIDEO_WORKS row and its project JSON. */
    private long draft(long captionOrderId, File video, long identifier, boolean writeJson) throws Exception {
        // The row gets a null local id, -1, the caption order id, 0 and this test's userId.
        // insertVideoWorks returns the new local id, which the tests later compare with the
        // "video_order_id" extra. With writeJson false the row has no project file on disk.
        VideoWorks row = new VideoWorks(null, -1, captionOrderId, 0, userId);
        long localId = DBManager.getInstance().insertVideoWorks(row);
        if (writeJson) {
            draftJson(row, video, identifier);
        }
        return localId;
    }

    /**
     * Writes a minimal project at the path ProjectJsonUtils derives from the row:
     * video.tracks[0].chunks[0] holds the file path, a duration and the identifier as a string. In
     * listsDraftsNewestFirst, an identifier that differs from the file length (1999 for a
     * 2000-byte file) keeps the draft out of the list.
     */
    private static void draftJson(VideoWorks row, File video, long identifier) throws Exception {
        File json = new File(ProjectJsonUtils.getVideoEditJsonPath(row));
        // The project directory may not exist yet for a new row, so it is created before the
        // write.
        json.getParentFile().mkdirs();
        // The duration is in milliseconds: 65432 ms is 65 whole seconds, which the grid shows as
        // "01:05".
        JSONObject chunk = new JSONObject().put("filePath", video.getPath()).put("duration", 65432)
                .put("identifier", String.valueOf(identifier));
        String project = new JSONObject().put("video", new JSONObject().put("tracks", new org.json.JSONArray()
                .put(new JSONObject().put("chunks", new org.json.JSONArray().put(chunk))))).toString();
        Files.write(json.toPath(), project.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Inserts a Works row owned by the logged-in user. See the four-argument form.
     */
    private void order(long orderId, int recoType, String localPath) {
        order(orderId, userId, recoType, localPath);
    }

    /**
     * Inserts a Works row with the given order id, owner, recognition type and local srt JSON
     * path. A draft whose caption order id matches the order id is opened according to this row,
     * as openDraftByRecognitionType checks.
     */
    private void order(long orderId, long owner, int recoType, String localPath) {
        Works works = new Works();
        works.setOrderId(orderId);
        works.setUserId(owner);
        works.setRecoType(recoType);
        works.setSrtJsonLocalPath(localPath);
        DBManager.getInstance().insertWork(works);
    }

    /**
     * main and controller are both set by openGrid. The controller is kept so
     * pollsRecognitionUntilDone can pause, stop, start and resume the same activity.
     */
    private MainActivity main;
    private org.robolectric.android.controller.ActivityController<MainActivity> controller;

    /**
     * Builds and sets up MainActivity, moves its ViewPager to page 1 without animation, and
     * returns the rv_video_list grid of the clip works page. The view lookup only works once the
     * fragment is attached under the works fragment.
     */
    private RecyclerView openGrid() {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        main = controller.get();
        ((ViewPager) main.findViewById(R.id.viewpager_main)).setCurrentItem(1, false);
        waitFor(() -> true);
        return clipWorks().getView().findViewById(R.id.rv_video_list);
    }

    /**
     * Searches the child fragments of the works fragment from MainActivity.getWorksFragment. If no
     * ClipWorksFragment is attached it throws an AssertionError, so the test fails with a message
     * instead of a null view.
     */
    private ClipWorksFragment clipWorks() {
        Fragment works = MainActivity.getWorksFragment(main);
        for (Fragment f : works.getChildFragmentManager().getFragments()) {
            if (f instanceof ClipWorksFragment) {
                return (ClipWorksFragment) f;
            }
        }
        throw new AssertionError("no clip works page");
    }

    /**
     * Pops the next started-activity intent from the shadow. Each call consumes one intent, so
     * every click in a test is followed by exactly one call.
     */
    private static Intent started(MainActivity main) {
        return shadowOf(main).getNextStartedActivity();
    }

    @Test
    public void listsDraftsNewestFirst() throws Exception {
        // Four drafts of this user: first (a, identifier = length 1000), noJson (no project file),
        // changed (b, identifier 1999 but length 2000) and second (b, identifier = 2000). Only
        // first and second are expected in the grid.
        userId = HomeLogin.login("13800000010");
        File a = video("a.mp4", 1000);
        File b = video("b.mp4", 2000);
        long first = draft(-1, a, a.length(), true);
        long noJson = draft(-1, a, a.length(), false);
        long changed = draft(-1, b, 1999, true);
        long second = draft(-1, b, b.length(), true);
        // another account's draft on the same phone is not listed
        VideoWorks others = new VideoWorks(null, -1, -1, 0, userId + 1);
        DBManager.getInstance().insertVideoWorks(others);
        draftJson(others, a, a.length());
        RecyclerView grid = openGrid();
        // Waits until the adapter has two items and two child views exist, because the clicks
        // below need laid-out children.
        waitFor(() -> grid.getAdapter().getItemCount() == 2 && grid.getChildCount() == 2);
        assertEquals(View.GONE, clipWorks().getView().findViewById(R.id.layout_empty).getVisibility());
        // newest first; the draft with no project file is dropped from the database
        grid.getChildAt(0).performClick();
        assertEquals(second, started(main).getLongExtra("video_order_id", -1));
        grid.getChildAt(1).performClick();
        assertEquals(first, started(main).getLongExtra("video_order_id", -1));
        // The draft without a project file is removed from the database. changed, whose identifier
        // does not match its file's length, is only left out of the list and its row remains.
        assertNull(DBManager.getInstance().queryVideoWorksByLocalId(noJson));
        assertTrue(DBManager.getInstance().queryVideoWorksByLocalId(changed) != null);
        assertEquals("01:05", ((android.widget.TextView) grid.getChildAt(0).findViewById(R.id.tv_work_duration)).getText());
    }

    @Test
    public void openDraftByRecognitionType() throws Exception {
        userId = HomeLogin.login("13800000011");
        File a = video("a.mp4", 1000);
        // recoType 2 with no local path opens SongSearchActivity. Order 502, which has a
        // ".json.tmp" local path, opens SongLyricActivity instead.
        order(501, 2, null);
        draft(501, a, 0, true);
        order(502, 2, "/data/502.json.tmp");
        draft(502, a, 0, true);
        // a song order row of another account does not decide how this draft opens
        order(503, userId + 1, 2, null);
        long notSong = draft(503, a, 0, true);
        long clip = draft(-1, a, 0, true);
        RecyclerView grid = openGrid();
        // The cells run newest draft first: clip, notSong, the 502 draft, then the 501 draft.
        waitFor(() -> grid.getChildCount() == 4);

        grid.getChildAt(0).performClick();
        Intent intent = started(main);
        assertEquals(ClipVideoActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(clip, intent.getLongExtra("video_order_id", -1));

        grid.getChildAt(1).performClick();
        intent = started(main);
        assertEquals(ClipVideoActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(notSong, intent.getLongExtra("video_order_id", -1));

        grid.getChildAt(2).performClick();
        intent = started(main);
        assertEquals(SongLyricActivity.class.getName(), intent.getComponent().getClassName());
        // For song orders the extra carries the order id (502), not the draft's local id as in the
        // two clip cases.
        assertEquals(502, intent.getLongExtra("extra_order_id", -1));
        assertTrue(intent.getBooleanExtra("extra_start_from_tmp_file", false));
        assertTrue(intent.getBooleanExtra("extra_start_from_auto_reco", false));

        grid.getChildAt(3).performClick();
        intent = started(main);
        assertEquals(SongSearchActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(501, intent.getLongExtra("extra_order_id", -1));
        assertFalse(intent.getBooleanExtra("extra_from_auto_reco", true));
    }

    /** Lets the 10 s poll come due and gives its request a second to come back. */
    private static void nextPoll() {
        // idleFor advances only the main looper's virtual clock by 10 s, which runs the scheduled
        // poll.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(10));
        // The deadline is measured in wall time, because the poll's network reply arrives on real
        // time and not on the looper clock.
        long settled = System.currentTimeMillis() + 1000;
        waitFor(() -> System.currentTimeMillis() > settled);
    }

    @Test
    public void pollsRecognitionUntilDone() throws Exception {
        userId = HomeLogin.login("13800000012");
        // The token from AppPreferences, saved by the login, is used to call the API directly so
        // that the server knows the order the page will poll.
        String token = AppPreferences.getInstance(RuntimeEnvironment.getApplication()).getUserToken();
        // A 64-byte zero-filled wav is uploaded as a multipart "file" part. The fileId from the
        // response's data object then goes into createOrder.
        MultipartBody.Part part = MultipartBody.Part.createFormData("file", "a.wav",
                RequestBody.create(MediaType.parse("audio/wav"), new byte[64]));
        long fileId = new JSONObject(NorvoFenApiClient.getInstance().uploadSimpleFile(token, 3, part).execute()
                .body().string()).getJSONObject("data").getLong("fileId");
        RequestBody create = RequestBody.create(MediaType.parse("application/json"),
                new JSONObject().put("fileId", fileId).put("recoType", 1).toString());
        // The order id comes from data.order.orderId in the createOrder reply. The same id with
        // recoType 1 is stored locally, and a draft points at it.
        long orderId = new JSONObject(NorvoFenApiClient.getInstance().createOrder(token, create).execute()
                .body().string()).getJSONObject("data").getJSONObject("order").getLong("orderId");
        order(orderId, 1, null);
        File a = video("a.mp4", 1000);
        draft(orderId, a, 0, true);

        RecyclerView grid = openGrid();
        waitFor(() -> grid.getChildCount() == 1);
        View recognizing = grid.getChildAt(0).findViewById(R.id.tv_work_recognizing);
        // The recognizing label is visible while the order has no result.
        assertEquals(View.VISIBLE, recognizing.getVisibility());
        // a failed poll tells the user and stops polling until the page comes back
        StandInServer.setMaintenance("维护中");
        nextPoll();
        waitFor(() -> "获取信息失败，请检查网络后重试".equals(ShadowToast.getTextOfLatestToast()));
        StandInServer.setMaintenance(null);
        // Maintenance is cleared before this 10 s pass. The order is still unpaid, so the label is
        // expected to stay visible.
        nextPoll();
        assertEquals(View.VISIBLE, grid.getChildAt(0).findViewById(R.id.tv_work_recognizing).getVisibility());

        // back on the page it polls at once; still unpaid, it goes on polling until a result is there
        controller.pause().stop();
        waitFor(() -> true);
        controller.start().resume();
        nextPoll();
        assertEquals(View.VISIBLE, grid.getChildAt(0).findViewById(R.id.tv_work_recognizing).getVisibility());
        // After the pay state is changed on the server, the next poll stores the remote ASR JSON
        // path in the Works row and hides the label. The path contains "asr/" followed by the
        // order id.
        StandInServer.setPayState(orderId, 20);
        nextPoll();
        waitFor(() -> DBManager.getInstance().queryWorksById(orderId).getSrtRasrJsonRemotePath() != null
                && grid.getChildAt(0).findViewById(R.id.tv_work_recognizing).getVisibility() == View.GONE);
        assertTrue(DBManager.getInstance().queryWorksById(orderId).getSrtRasrJsonRemotePath().contains("asr/" + orderId));
    }

    @Test
    public void deleteDraftRemovesItsProject() throws Exception {
        userId = HomeLogin.login("13800000013");
        File a = video("a.mp4", 1000);
        long localId = draft(-1, a, 0, true);
        RecyclerView grid = openGrid();
        waitFor(() -> grid.getChildCount() == 1);
        // The menu icon opens a popup. Its bottom button opens a confirm dialog, and confirming
        // deletes the draft.
        grid.getChildAt(0).findViewById(R.id.iv_work_menu).performClick();
        shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView()
                .findViewById(R.id.tv_popup_bottom_button).performClick();
        Dialog confirm = ShadowDialog.getLatestDialog();
        confirm.findViewById(R.id.tv_confirm).performClick();
        // The row is read back to compute where its project file lived. The file must already be
        // gone while the adapter is empty and the empty layout is visible.
        assertFalse(new File(ProjectJsonUtils.getVideoEditJsonPath(DBManager.getInstance().queryVideoWorksByLocalId(localId))).exists());
        assertEquals(0, grid.getAdapter().getItemCount());
        assertEquals(View.VISIBLE, clipWorks().getView().findViewById(R.id.layout_empty).getVisibility());
        // The test waits after reloadWorks rather than asserting at once, because the database row
        // is only expected to be gone after the list is reread.
        clipWorks().reloadWorks();
        waitFor(() -> DBManager.getInstance().queryVideoWorksByLocalId(localId) == null);
    }

    @Test
    public void startCreating() throws Exception {
        // No one is logged in yet, so tapping start goes to OneKeyLoginActivity.
        openGrid();
        View start = clipWorks().getView().findViewById(R.id.tv_start_creating);
        start.performClick();
        assertEquals(OneKeyLoginActivity.class.getName(), started(main).getComponent().getClassName());

        userId = HomeLogin.login("13800000014");
        // Once logged in, the same view starts ChooseVideoActivity for a result, with
        // EXTRA_PURPOSE 3 and request code 11.
        start.performClick();
        org.robolectric.shadows.ShadowActivity.IntentForResult choose = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(ChooseVideoActivity.class.getName(), choose.intent.getComponent().getClassName());
        assertEquals(3, choose.intent.getIntExtra("EXTRA_PURPOSE", 0));
        assertEquals(11, choose.requestCode);

        // a project made from there: back on the works tab, which lists it
        ((ViewPager) main.findViewById(R.id.viewpager_main)).setCurrentItem(0, false);
        // The draft is written while the pager sits on page 0. Delivering RESULT_OK for the same
        // request must then reload the grid to one item and switch the pager back to page 1.
        draft(-1, video("a.mp4", 1000), 0, true);
        shadowOf(main).receiveResult(choose.intent, android.app.Activity.RESULT_OK, new Intent());
        RecyclerView grid = clipWorks().getView().findViewById(R.id.rv_video_list);
        waitFor(() -> grid.getAdapter().getItemCount() == 1);
        assertEquals(1, ((ViewPager) main.findViewById(R.id.viewpager_main)).getCurrentItem());
    }
}
