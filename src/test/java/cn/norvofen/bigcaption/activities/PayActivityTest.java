/*
 * Exercises PayActivity, the page that shows the free quota, prices a recognition order and
 * submits it, against StandInServer. Before each test a new account logs in and a WAV file is
 * uploaded, and payIntent builds the extras the page opens with. The recognition type varies by
 * test: 1 in the speech tests, 5 in the OCR test and 6 in the song tests. Tests click through the
 * page and its dialogs, then read back the order JSON on the server, the local Works row, the
 * caption file under the external files folder and the daily counters in SysDatManager. waitFor is
 * used wherever the page finishes work asynchronously, and settle() waits a fixed time to show
 * that something did not happen.
 */
package cn.norvofen.bigcaption.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import cn.norvofen.bigcaption.AppTestBase;
import cn.norvofen.bigcaption.HomeLogin;
import cn.norvofen.bigcaption.R;
import cn.norvofen.bigcaption.WeChatAnswer;
import cn.norvofen.bigcaption.activities.song.SongLyricActivity;
import cn.norvofen.bigcaption.activities.webview.HuiYingWebActivity;
import cn.norvofen.bigcaption.db.DBManager;
import cn.norvofen.bigcaption.db.Works;
import cn.norvofen.bigcaption.extendview.TipsDialog;
import cn.norvofen.bigcaption.manager.AccountManager;
import cn.norvofen.bigcaption.manager.SysDatManager;
import cn.norvofen.bigcaption.models.MediaFile;
import cn.norvofen.bigcaption.utils.AppPreferences;
import cn.norvofen.bigcaption.utils.VipUtil;
import cn.norvofen.bigcaption.wxapi.WXPayEntryActivity;

import com.tencent.mm.opensdk.modelpay.PayResp;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import stubs.server.StandInServer;

public class PayActivityTest extends AppTestBase {

    /**
     * The Robolectric application, used for preferences, string lookups and file folders.
     */
    private final Context context = RuntimeEnvironment.getApplication();
    private long userId;
    private String token;
    private File video;
    private long fileId;

    @Before
    public void uploadedAudio() throws Exception {
        // The login stores the token in the preferences; it is read back here for the direct
        // upload and server calls.
        userId = HomeLogin.login("13800000001");
        token = AppPreferences.getInstance(context).getUserToken();
        // The song tests upload a file named after a song title and get lyrics, while this
        // "clip.wav" upload finds no song (noSongFoundOffersSpeechRecognition).
        video = ServerSession.wav(new File(context.getExternalCacheDir(), "clip.wav"), 12);
        fileId = ServerSession.upload(token, video);
    }

    /** The extras VideoPreviewFragment.openPayActivity passes (a landscape 1920x1080 video). */
    private Intent payIntent(int type, long seconds) {
        // The two orientation extras hold the video's height (1080) and width (1920).
        // chosenOptionsGoIntoTheOrder swaps them for a portrait video. seconds becomes
        // extra_video_duration, which sets the price and the sync or queued choice.
        return new Intent(context, PayActivity.class)
                .putExtra("extra_recognition_type", type)
                .putExtra("is_horizontal_video", 1080)
                .putExtra("extra_file_id", fileId)
                .putExtra("extra_video_is_portrait", 1920)
                .putExtra("extra_video_name", video.getName())
                .putExtra("extra_video_file", new MediaFile(null, video.getAbsolutePath()))
                .putExtra("extra_video_md5", "md5")
                .putExtra("extra_video_meta", "{}")
                .putExtra("extra_video_id", -1L)
                .putExtra("extra_audio_path", video.getAbsolutePath())
                .putExtra("extra_video_duration", seconds);
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static Activity open(Intent intent) {
        // The quota text stays empty until the server answers, so tests start only after it is
        // filled.
        Activity activity = Robolectric.buildActivity(PayActivity.class, intent).setup().get();
        waitFor(() -> !text(activity, R.id.tv_remaining_free_meal_value).isEmpty());
        return activity;
    }

    /** Finds a view in whichever dialog shown last holds it. */
    private static View dialogView(int id) {
        List<Dialog> dialogs = ShadowDialog.getShownDialogs();
        // Searches from the newest dialog back, skipping dismissed ones, because a picker can
        // stack above the page's own dialogs.
        for (int k = dialogs.size() - 1; k >= 0; k--) {
            View v = dialogs.get(k).findViewById(id);
            if (v != null && dialogs.get(k).isShowing()) return v;
        }
        // Fails the test when no showing dialog holds the view.
        throw new AssertionError("no dialog shows view " + id);
    }

    private static void settle(long ms) {
        // Waits a fixed time without a condition, so a test can then assert that the page did not
        // react.
        long end = System.currentTimeMillis() + ms;
        waitFor(() -> System.currentTimeMillis() > end);
    }

    /**
     * WeChat answers the payment by starting WXPayEntryActivity with a PayResp (as the WeChat app
     * does, with its token and checksum); the entry hands the result to the open PayActivity.
     */
    private Intent weChatAnswers(int errCode) {
        PayResp resp = new PayResp();
        // In the WeChat SDK, 0 means success and -2 means the user cancelled.
        resp.errCode = errCode;
        resp.extData = "payForAsr";
        Intent intent = WeChatAnswer.intent(context, WXPayEntryActivity.class, resp,
                "weixin://sendresp?appid=wxstandin00000001", com.tencent.mm.opensdk.constants.Build.SDK_INT);
        Activity entry = Robolectric.buildActivity(WXPayEntryActivity.class, intent).setup().get();
        // The entry activity closes itself and reopens PayActivity with the result. The test
        // returns that intent so it can be delivered with newIntent.
        assertTrue(entry.isFinishing());
        Intent back = shadowOf(entry).getNextStartedActivity();
        assertEquals(PayActivity.class.getName(), back.getComponent().getClassName());
        return back;
    }

    private static JSONObject order(long orderId) {
        try {
            // Wraps the checked exception so the lookup can run inside waitFor lambdas.
            return new JSONObject(StandInServer.orderJson(orderId));
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    private static int orderField(long orderId, String name) {
        // optInt yields 0 for a missing field, so an unset payType reads as 0.
        return order(orderId).optInt(name);
    }

    private static String json(File file) throws Exception {
        return new String(Files.readAllBytes(file.toPath()), "UTF-8");
    }

    @Test
    public void freeSpeechRecognitionDownloadsTheCaptions() throws Exception {
        Activity activity = open(payIntent(1, 12));
        // The free quota is 600 seconds a day, so the 12-second file is free and the payment block
        // is hidden.
        assertEquals("00:10:00", text(activity, R.id.tv_remaining_free_meal_value));
        assertEquals(context.getString(R.string.recognition_free), text(activity, R.id.tv_free_recognition));
        assertEquals(View.GONE, activity.findViewById(R.id.layout_pay).getVisibility());

        activity.findViewById(R.id.layout_pay_immediately).performClick();
        waitFor(activity::isFinishing);

        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        List<Long> orders = StandInServer.orderIds(userId);
        assertEquals(1, orders.size());
        Works works = DBManager.getInstance().queryWorksById(orders.get(0));
        // A free order is recorded with payType 5, and its captions are saved as <orderId>.json.
        assertEquals(5, works.getPayType());
        File caption = new File(context.getExternalFilesDir(null), orders.get(0) + ".json");
        assertEquals(caption.getAbsolutePath(), works.getSrtJsonLocalPath());
        assertTrue(json(caption).contains("语音1"));
        // The 12 seconds are added to today's local speech count.
        assertEquals(12, SysDatManager.getInstance().getSpeechCount(System.currentTimeMillis()));
        // A short file is recognised directly (asrType 2); the 400-second one in
        // longSpeechIsQueuedAfterANotice is queued as asrType 1.
        assertEquals(2, orderField(orders.get(0), "asrType"));
    }

    @Test
    public void weChatPaymentIsPolledUntilTheServerConfirmsIt() throws Exception {
        // The app reports its own count of today's free seconds (595 of 600 used).
        SysDatManager.getInstance().addSpeech(System.currentTimeMillis(), 595);
        ActivityController<PayActivity> controller = Robolectric.buildActivity(PayActivity.class, payIntent(1, 12)).setup();
        PayActivity activity = controller.get();
        waitFor(() -> !text(activity, R.id.tv_paid_reco_total_price).isEmpty());
        assertEquals("00:00:05", text(activity, R.id.tv_remaining_free_meal_value));
        assertEquals(context.getString(R.string.title_not_enough_free_time), text(activity, R.id.tv_free_recognition));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.layout_pay).getVisibility());
        assertEquals("00:00:07", text(activity, R.id.tv_time_need_to_pay));
        assertEquals("合计： 0.30元", text(activity, R.id.tv_paid_reco_total_price));
        assertEquals("¥ 0.30", text(activity, R.id.tv_pay_amount_value));

        activity.findViewById(R.id.layout_pay_immediately).performClick();
        // Placing the order is asynchronous; the test waits for the priced order to appear.
        waitFor(() -> StandInServer.orderIds(userId).size() == 1
                && orderField(StandInServer.orderIds(userId).get(0), "totalPrice") == 30);
        long orderId = StandInServer.orderIds(userId).get(0);

        controller.newIntent(weChatAnswers(-2));
        // A cancelled answer shows the "pay canceled" result dialog; it is dismissed so the next
        // answer can show its own.
        assertEquals(context.getString(R.string.pay_canceled),
                ((TextView) ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.vip_pay_result_tips)).getText().toString());
        ShadowAlertDialog.getLatestAlertDialog().dismiss();

        controller.newIntent(weChatAnswers(0));
        // A success answer alone does not close the page: the page keeps polling and, three
        // seconds later, the order is still unpaid (payType 0).
        settle(3000);
        assertTrue(!activity.isFinishing());
        assertEquals(0, orderField(orderId, "payType"));

        // Once the server marks the order paid, the poll finishes the page with RESULT_OK, and the
        // captions are downloaded to the path stored in the Works row.
        StandInServer.setPayState(orderId, 20);
        waitFor(activity::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertEquals(8, orderField(orderId, "payType"));
        assertTrue(new File(DBManager.getInstance().queryWorksById(orderId).getSrtJsonLocalPath()).isFile());
    }

    @Test
    public void chosenOptionsGoIntoTheOrder() {
        // A portrait video (1080x1920): multi-line first, and the portrait word-limit presets.
        Activity activity = open(payIntent(1, 12).putExtra("is_horizontal_video", 1920).putExtra("extra_video_is_portrait", 1080));
        // For a portrait video the word limit is hidden until single-line mode is chosen, which
        // starts at 10 characters.
        assertEquals(View.GONE, activity.findViewById(R.id.container_word_limit).getVisibility());
        activity.findViewById(R.id.layout_single_line).performClick();
        assertEquals("单行最多10字", text(activity, R.id.tv_word_limit_value));

        activity.findViewById(R.id.layout_word_limit).performClick();
        // The portrait presets start at 6 characters.
        assertEquals("6字", ((TextView) dialogView(R.id.tv_dialog_14)).getText().toString());
        EditText custom = (EditText) dialogView(R.id.et_dialog_custom_range);
        custom.requestFocus();
        // A custom value of 41 is rejected with a range toast; the dialog stays open, so the
        // preset tv_dialog_16 (8 characters) can then be chosen.
        custom.setText("41");
        dialogView(R.id.tv_confirm_word_limit).performClick();
        assertEquals(context.getString(R.string.word_limit_range_error), ShadowToast.getTextOfLatestToast());
        dialogView(R.id.tv_dialog_16).performClick();
        dialogView(R.id.tv_confirm_word_limit).performClick();
        assertEquals("单行最多8字", text(activity, R.id.tv_word_limit_value));

        activity.findViewById(R.id.layout_traditional).performClick();
        // Traditional characters go to the order as langDisplay 2.
        activity.findViewById(R.id.layout_content_filed_choose).performClick();
        ListView fields = (ListView) dialogView(R.id.lv_language_list_view);
        // The field list fills asynchronously; item 1 is the game field, which goes to the order
        // as lang 1.
        waitFor(() -> fields.getChildCount() > 1);
        shadowOf(fields).performItemClick(1);
        dialogView(R.id.tv_btn_pos).performClick();
        assertEquals(context.getString(R.string.label_content_field_game), text(activity, R.id.tv_selected_field));

        activity.findViewById(R.id.layout_pay_immediately).performClick();
        waitFor(activity::isFinishing);
        long orderId = StandInServer.orderIds(userId).get(0);
        assertEquals(8, orderField(orderId, "wordMaxCnt"));
        assertEquals(2, orderField(orderId, "langDisplay"));
        assertEquals(1, orderField(orderId, "lang"));
    }

    @Test
    public void anotherLanguageUsesTheMultiLanguageQuota() {
        Activity activity = open(payIntent(1, 12));
        assertEquals("中文", text(activity, R.id.tv_rec_language));
        activity.findViewById(R.id.layout_language).performClick();
        // List item 2 is Japanese.
        shadowOf((ListView) dialogView(R.id.lv_language_list_view)).performItemClick(2);
        dialogView(R.id.tv_btn_pos).performClick();
        assertEquals("日语", text(activity, R.id.tv_rec_language));
        // Another language switches the quota to the multi-language allowance of 5 minutes, and
        // the line-count option disappears.
        waitFor(() -> text(activity, R.id.tv_remaining_free_meal_value).equals("00:05:00"));
        assertEquals(View.GONE, activity.findViewById(R.id.container_line_cnt).getVisibility());

        activity.findViewById(R.id.layout_pay_immediately).performClick();
        // Other languages are recognised in the background: the page closes once the order is paid.
        waitFor(activity::isFinishing);
        long orderId = StandInServer.orderIds(userId).get(0);
        // The order carries lang 3, is recognised in the queued mode (asrType 1) and is free
        // (payType 5).
        assertEquals(3, orderField(orderId, "lang"));
        assertEquals(1, orderField(orderId, "asrType"));
        assertEquals(5, orderField(orderId, "payType"));
    }

    @Test
    public void longSpeechIsQueuedAfterANotice() {
        // 400 seconds is over the limit for direct recognition, so clicking pay first shows a
        // notice.
        Activity activity = open(payIntent(1, 400));
        activity.findViewById(R.id.layout_pay_immediately).performClick();
        assertEquals(context.getString(R.string.tips_exceed_max_sync_reco_duration),
                ((TextView) dialogView(R.id.tv_dialog_title)).getText().toString());
        dialogView(R.id.tv_confirm).performClick();
        waitFor(activity::isFinishing);
        long orderId = StandInServer.orderIds(userId).get(0);
        assertEquals(1, orderField(orderId, "asrType"));
        assertEquals(5, DBManager.getInstance().queryWorksById(orderId).getPayType());
        // A queued order has no caption file yet, so its local path is empty.
        assertEquals("", DBManager.getInstance().queryWorksById(orderId).getSrtJsonLocalPath());
    }

    @Test
    public void aRejectedOrderShowsTheServersTip() {
        // No upload has this id, so the server rejects the order and the page shows its tip in a
        // TipsDialog and stays open.
        fileId = 999;
        Activity activity = open(payIntent(1, 12));
        activity.findViewById(R.id.layout_pay_immediately).performClick();
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof TipsDialog && ShadowDialog.getLatestDialog().isShowing());
        assertEquals("文件不存在或已失效，请重新上传视频", ((TipsDialog) ShadowDialog.getLatestDialog()).getContent());
        assertTrue(!activity.isFinishing());
    }

    @Test
    public void withoutASessionTheQuotaFailsToLoad() {
        // Clearing the session makes the quota request fail: a "failed" toast and an empty quota
        // text.
        AccountManager.getInstance().clearLocalSession(context);
        Activity activity = Robolectric.buildActivity(PayActivity.class, payIntent(1, 12)).setup().get();
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals(context.getString(R.string.failed), ShadowToast.getTextOfLatestToast());
        assertEquals("", text(activity, R.id.tv_remaining_free_meal_value));
    }

    @Test
    public void songRecognitionPollsForTheLyrics() throws Exception {
        video = ServerSession.wav(new File(context.getExternalCacheDir(), "晨光小路.wav"), 12);
        fileId = ServerSession.upload(token, video);
        Activity activity = open(payIntent(6, 12));
        // Song recognition is counted in uses (3 per day) rather than time.
        assertEquals("3次", text(activity, R.id.tv_remaining_free_meal_value));
        activity.findViewById(R.id.layout_pay_immediately).performClick();
        waitFor(activity::isFinishing);
        long orderId = StandInServer.orderIds(userId).get(0);
        assertTrue(json(new File(DBManager.getInstance().queryWorksById(orderId).getSrtJsonLocalPath())).contains("清晨的风吹过小路"));
        // One use is added to today's lyric count.
        assertEquals(1, SysDatManager.getInstance().getLyricCount(System.currentTimeMillis()));
    }

    @Test
    public void aRecognisedSongOpensItsLyrics() throws Exception {
        // With the altSwitch config at 0, a recognised song opens SongLyricActivity with the
        // song's id, name and order instead of downloading lyrics as in
        // songRecognitionPollsForTheLyrics.
        StandInServer.setConfig("altSwitch", 0);
        video = ServerSession.wav(new File(context.getExternalCacheDir(), "晨光小路.wav"), 12);
        fileId = ServerSession.upload(token, video);
        Activity activity = open(payIntent(6, 12));
        activity.findViewById(R.id.layout_pay_immediately).performClick();
        waitFor(activity::isFinishing);
        long orderId = StandInServer.orderIds(userId).get(0);
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(SongLyricActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("bp-1-1001", next.getStringExtra("extra_song_id"));
        assertEquals("晨光小路-林远 ", next.getStringExtra("extra_song_name"));
        assertEquals(orderId, next.getLongExtra("extra_order_id", 0));
        assertTrue(next.getBooleanExtra("extra_start_from_auto_reco", false));
        // The Works row records recoType 2 for the song match.
        assertEquals(2, DBManager.getInstance().queryWorksById(orderId).getRecoType());
    }

    @Test
    public void noSongFoundOffersSpeechRecognition() throws Exception {
        // No song matches "clip.wav", so a dialog offers speech recognition instead.
        StandInServer.setConfig("altSwitch", 0);
        Activity activity = open(payIntent(6, 12));
        activity.findViewById(R.id.layout_pay_immediately).performClick();
        waitFor(() -> ShadowDialog.getLatestDialog().findViewById(R.id.tv_btn_pos) != null
                && ShadowDialog.getLatestDialog().isShowing());
        ShadowDialog.getLatestDialog().findViewById(R.id.tv_btn_pos).performClick();
        waitFor(activity::isFinishing);
        long orderId = StandInServer.orderIds(userId).get(0);
        assertEquals(1, orderField(orderId, "recoType"));
        // The fallback order uses recoType 1 and a word limit of 18.
        assertEquals(18, orderField(orderId, "wordMaxCnt"));
        Works works = DBManager.getInstance().queryWorksById(orderId);
        assertEquals(1, works.getRecoType());
        assertTrue(json(new File(works.getSrtJsonLocalPath())).contains("语音1"));
    }

    @Test
    public void withNoSongsLeftTheTextIsEditedDirectly() throws Exception {
        // With no free songs, the pay button is hidden and the buy-VIP and edit buttons are shown
        // instead.
        StandInServer.setConfig("appMaxFreeSong", 0);
        Activity activity = open(payIntent(6, 12));
        assertEquals(View.GONE, activity.findViewById(R.id.layout_pay_immediately).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.btn_buy_vip_immediately).getVisibility());
        activity.findViewById(R.id.layout_buy_vip).performClick();
        Intent vip = shadowOf(activity).getNextStartedActivity();
        assertEquals(VipActivity.class.getName(), vip.getComponent().getClassName());
        assertEquals("MusicRecognition", vip.getStringExtra("extra_source_page"));

        // Editing directly creates an order with recoType 3 and an empty caption file (version 3,
        // no results). The file is then uploaded, as the server's remoteUserJsonPath shows.
        activity.findViewById(R.id.btn_edit_immediately).performClick();
        waitFor(activity::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        long orderId = StandInServer.orderIds(userId).get(0);
        assertEquals(3, orderField(orderId, "recoType"));
        File caption = new File(context.getExternalFilesDir(null), orderId + ".json");
        assertEquals(caption.getAbsolutePath(), DBManager.getInstance().queryWorksById(orderId).getSrtJsonLocalPath());
        JSONObject empty = new JSONObject(json(caption));
        assertEquals(3, empty.getInt("version"));
        assertEquals(0, empty.getJSONArray("results").length());
        waitFor(() -> order(orderId).optString("remoteUserJsonPath").endsWith(orderId + ".json"));
    }

    @Test
    public void ocrJobIsSubmittedFree() {
        Activity activity = open(payIntent(5, 12));
        // This type shows a web introduction; its detail link opens the web page with the same
        // recognition type.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.layout_web_intro).getVisibility());
        activity.findViewById(R.id.tv_view_detail).performClick();
        Intent web = shadowOf(activity).getNextStartedActivity();
        assertEquals(HuiYingWebActivity.class.getName(), web.getComponent().getClassName());
        assertEquals(5, web.getIntExtra("extra_recognition_type", 0));
        activity.findViewById(R.id.layout_buy_vip).performClick();
        assertEquals("SpeechRecognition", shadowOf(activity).getNextStartedActivity().getStringExtra("extra_source_page"));

        activity.findViewById(R.id.layout_pay_immediately).performClick();
        waitFor(activity::isFinishing);
        long orderId = StandInServer.orderIds(userId).get(0);
        assertEquals(5, orderField(orderId, "recoType"));
        // The job is free: payType 5 on the local row.
        assertEquals(5, DBManager.getInstance().queryWorksById(orderId).getPayType());
    }

    @Test
    public void alipayOrderIsPricedAndLeftUnpaid() {
        // With no free time configured, all 12 seconds are paid and the payment block appears.
        StandInServer.setConfig("appMaxFreeTime", 0);
        Activity activity = open(payIntent(1, 12));
        waitFor(() -> activity.findViewById(R.id.layout_pay).getVisibility() == View.VISIBLE);
        activity.findViewById(R.id.layout_ali_pay).performClick();
        activity.findViewById(R.id.layout_pay_immediately).performClick();
        waitFor(() -> StandInServer.orderIds(userId).size() == 1
                && orderField(StandInServer.orderIds(userId).get(0), "totalPrice") == 30);
        // Nothing answers for Alipay here, so after a second the order stays unpaid and the page
        // open.
        settle(1000);
        assertEquals(0, orderField(StandInServer.orderIds(userId).get(0), "payType"));
        assertTrue(!activity.isFinishing());
    }

    @Test
    public void aVipGetsTheVipQuotaAndNoBuyButton() throws Exception {
        // Makes the user a VIP for one day and stores the server's VIP info as the app would.
        StandInServer.setVip(userId, System.currentTimeMillis() + 86400000L);
        VipUtil.saveVipInfo(ServerSession.call("GET", ServerSession.front() + "user/vip-info", token, null, null)
                .getJSONObject("data").toString());
        Activity activity = open(payIntent(1, 12));
        // The VIP quota is 120 minutes, shown as 02:00:00, and no buy button is offered.
        assertEquals("02:00:00", text(activity, R.id.tv_remaining_free_meal_value));
        assertEquals("每天可免费识别120分钟", text(activity, R.id.tv_free_meal_per_day));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.iv_vip_tag).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.layout_buy_vip).getVisibility());
    }
}
