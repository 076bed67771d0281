/*
 * Drives the membership purchase screen against StandInServer. Each test logs in through the
 * one-key login screen, opens the screen, acts on its views and checks both the views and the
 * server's record of orders, VIP state and payment state. Helpers share the controller and
 * activity fields, so open must run before any helper that reads views. Waiting is done by polling
 * a condition with waitFor, and pass uses the same loop to let time go by. The WeChat tests replay
 * the payment answer through WXPayEntryActivity and watch for a VipSuccessEvent on the EventBus.
 */
package cn.norvofen.bigcaption.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.norvofen.bigcaption.AppTestBase;
import cn.norvofen.bigcaption.R;
import cn.norvofen.bigcaption.WeChatAnswer;
import cn.norvofen.bigcaption.activities.login.OneKeyLoginActivity;
import cn.norvofen.bigcaption.activities.webview.WebViewActivity;
import cn.norvofen.bigcaption.event.VipSuccessEvent;
import cn.norvofen.bigcaption.manager.AccountManager;
import cn.norvofen.bigcaption.utils.VipUtil;
import cn.norvofen.bigcaption.wxapi.WXPayEntryActivity;

import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelpay.PayResp;

import java.util.Map;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import stubs.server.StandInServer;

public class VipActivityTest extends AppTestBase {

    /**
     * Set by open or directly by a test; used for lifecycle calls such as newIntent and restart.
     */
    private ActivityController<VipActivity> controller;
    private VipActivity activity;
    /**
     * Last VipSuccessEvent seen; stays null unless the test registered this object with EventBus
     * first.
     */
    private VipSuccessEvent vipSuccess;

    @Subscribe
    public void onVipSuccess(VipSuccessEvent event) {
        vipSuccess = event;
    }

    /**
     * Unregisters after each test so an instance registered by one test does not keep receiving
     * events.
     */
    @After
    public void unregister() {
        EventBus.getDefault().unregister(this);
    }

    /** Logs in through the one-key login screen (the stand-in carrier confirms). */
    private long logIn() {
        // The login screen finishes itself once login completes, and only then is the id read from
        // AccountManager.
        OneKeyLoginActivity login = Robolectric.buildActivity(OneKeyLoginActivity.class).setup().get();
        waitFor(login::isFinishing);
        return AccountManager.userId;
    }

    private LinearLayout products() {
        return activity.findViewById(R.id.layout_product_list);
    }

    private void open() {
        // The source page extra is what later comes back as VipSuccessEvent.type.
        controller = Robolectric.buildActivity(VipActivity.class,
                new Intent().putExtra(VipActivity.EXTRA_SOURCE_PAGE, "PersonalPage")).setup();
        activity = controller.get();
        // Waits for the server's product rows to be drawn and the loading view to be gone before
        // any test taps.
        waitFor(() -> products().getChildCount() > 0
                && activity.findViewById(R.id.view_loading).getVisibility() == View.GONE);
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** Lets the app's clock run on for a while, with the server answering meanwhile. */
    private static void pass(int seconds) {
        // A one-element array because the lambda can only capture effectively final locals; the
        // condition counts its own checks and turns true on check seconds * 20 + 1, so pass(5)
        // lasts 101 waitFor rounds.
        int[] rounds = {0};
        waitFor(() -> ++rounds[0] > seconds * 20);
    }

    private AlertDialog waitForAlert() {
        // Both checks are needed, since the latest alert may still exist after being dismissed.
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing());
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    @Test
    public void showsMembershipAndProducts() {
        logIn();
        open();
        // The first of the three products is preselected and sets the price shown.
        assertEquals(3, products().getChildCount());
        assertTrue(products().getChildAt(0).isSelected());
        assertEquals("¥18", text(R.id.tv_pay_amount_value));
        assertEquals("开通会员，享更多权益", text(R.id.tv_user_info));
        assertEquals(activity.getString(R.string.label_commit_pay_vip_order), text(R.id.tv_pay_immediately));
        // another product is chosen by a tap
        products().getChildAt(1).performClick();
        assertEquals("¥128", text(R.id.tv_pay_amount_value));
        assertFalse(products().getChildAt(0).isSelected());
        // Choosing products changes only the selection; nothing is bought.
        assertFalse(VipUtil.isVip());

        // M5: the member agreement
        activity.findViewById(R.id.tv_protocol).performClick();
        // The agreement link starts WebViewActivity with its page in the URL extra.
        Intent web = shadowOf(activity).getNextStartedActivity();
        assertEquals(WebViewActivity.class.getName(), web.getComponent().getClassName());
        assertTrue(web.getStringExtra("URL").contains("dark/member_service.html"));
    }

    @Test
    public void memberRenewsAfterConfirm() {
        long userId = logIn();
        // 10 * 24 * 3600 * 1000L = 864,000,000 ms, an expiry ten days ahead; the trailing L makes
        // the last multiplication long.
        StandInServer.setVip(userId, System.currentTimeMillis() + 10 * 24 * 3600 * 1000L);
        open();
        // An existing member sees the renew label instead of the purchase one.
        assertEquals(activity.getString(R.string.label_immediately_renew), text(R.id.tv_pay_immediately));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.tv_vip).getVisibility());
        assertTrue(VipUtil.isVip());
        // a member is told that renewing adds time; cancel buys nothing, continue buys
        activity.findViewById(R.id.tv_pay_immediately).performClick();
        // The tap opens a tips dialog instead of buying at once.
        Dialog tips = ShadowDialog.getLatestDialog();
        assertNotNull(tips.findViewById(R.id.tv_warm_tip_content));
        tips.findViewById(R.id.tv_btn_neg).performClick();
        // Gives the app a second to send anything before checking that cancel created no order.
        pass(1);
        assertTrue(StandInServer.vipOrders(userId).isEmpty());
        activity.findViewById(R.id.tv_pay_immediately).performClick();
        // The positive button is clicked on the earlier dialog reference, so the second tap is
        // expected to show that same dialog object.
        tips.findViewById(R.id.tv_btn_pos).performClick();
        waitFor(() -> StandInServer.vipOrders(userId).size() == 1);
    }

    @Test
    public void needsLoginAndFailuresClose() {
        controller = Robolectric.buildActivity(VipActivity.class).setup();
        // Without a logged-in account the screen sends the user to the login screen first.
        Intent next = shadowOf(controller.get()).getNextStartedActivity();
        assertEquals(OneKeyLoginActivity.class.getName(), next.getComponent().getClassName());

        logIn();
        // The server now answers with a maintenance message, which the screen shows in an alert.
        StandInServer.setMaintenance("系统维护中");
        controller = Robolectric.buildActivity(VipActivity.class).setup();
        activity = controller.get();
        AlertDialog alert = waitForAlert();
        // The screen stays open until the alert is confirmed.
        assertFalse(activity.isFinishing());
        alert.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Runs the main looper so work posted by the click completes before finishing is checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void userChangedCloses() {
        logIn();
        open();
        // The account is replaced while the screen is stopped; on restart the screen is expected
        // to close itself.
        controller.pause().stop();
        AccountManager.getInstance().clearLocalSession(activity);
        logIn();
        controller.restart();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void weChatPayStaysUnpaidUntilServerSaysPaid() {
        // Registered before anything runs so the event from this test is not missed.
        EventBus.getDefault().register(this);
        long userId = logIn();
        open();
        activity.findViewById(R.id.tv_pay_immediately).performClick();
        waitFor(() -> StandInServer.vipOrders(userId).size() == 1);
        Map<String, Object> order = StandInServer.vipOrders(userId).get(0);
        // The default pay method records payType 1, while the alipay test gets 2 after checking
        // its box.
        assertEquals(1, order.get("payType"));
        assertEquals(1L, ((Number) order.get("appVipId")).longValue());
        // The toast asking to check WeChat appears once the order is placed.
        waitFor(() -> activity.getString(R.string.tips_check_wechat).equals(ShadowToast.getTextOfLatestToast()));

        // WeChat reports the payment done by opening WXPayEntryActivity, which hands it on
        PayResp resp = new PayResp();
        resp.errCode = BaseResp.ErrCode.ERR_OK;
        resp.extData = "payForVip";
        // WeChatAnswer packs resp into an intent for WXPayEntryActivity, standing in for the SDK's
        // answer.
        Intent answer = WeChatAnswer.intent(activity, WXPayEntryActivity.class, resp, "weixin://sendresp", 638067200);
        WXPayEntryActivity entry = Robolectric.buildActivity(WXPayEntryActivity.class, answer).setup().get();
        Intent back = shadowOf(entry).getNextStartedActivity();
        // The entry screen forwards the result by starting VipActivity, and newIntent delivers it
        // to the open screen.
        assertEquals(VipActivity.class.getName(), back.getComponent().getClassName());
        controller.newIntent(back);

        // the server still says pending: polling goes on and nothing turns VIP
        long orderId = ((Number) order.get("orderId")).longValue();
        // A successful SDK answer alone is not enough: after five seconds the order is still
        // pending on the server, so there is no VIP and no event.
        pass(5);
        assertFalse(VipUtil.isVip());
        assertEquals(null, vipSuccess);

        // State 20 makes the server report the order paid.
        StandInServer.setPayState(orderId, 20);
        waitFor(() -> vipSuccess != null);
        // type echoes the source page extra given in open.
        assertEquals("PersonalPage", vipSuccess.type);
        assertTrue(VipUtil.isVip());
        Dialog success = ShadowDialog.getLatestDialog();
        assertTrue(success.isShowing());
        assertNotNull(success.findViewById(R.id.tv_user_info));
    }

    @Test
    public void failedWeChatPayClosesTheLoadingDialog() {
        long userId = logIn();
        open();
        activity.findViewById(R.id.tv_pay_immediately).performClick();
        waitFor(() -> StandInServer.vipOrders(userId).size() == 1);
        long orderId = ((Number) StandInServer.vipOrders(userId).get(0).get("orderId")).longValue();
        PayResp resp = new PayResp();
        resp.errCode = BaseResp.ErrCode.ERR_OK;
        resp.extData = "payForVip";
        Intent answer = WeChatAnswer.intent(activity, WXPayEntryActivity.class, resp, "weixin://sendresp", 638067200);
        WXPayEntryActivity entry = Robolectric.buildActivity(WXPayEntryActivity.class, answer).setup().get();
        controller.newIntent(shadowOf(entry).getNextStartedActivity());
        // Taken right after the result is delivered, so the latest dialog is the loading dialog
        // shown while the screen waits on the server.
        Dialog loading = ShadowDialog.getLatestDialog();
        assertTrue(loading.isShowing());

        // the server reports the payment failed: the failure alert shows and the page is usable again
        StandInServer.setPayState(orderId, 40);
        // With state 40 the screen shows the pay_failed alert and hides the loading dialog.
        AlertDialog alert = waitForAlert();
        assertEquals(activity.getString(R.string.pay_failed),
                ((TextView) alert.findViewById(R.id.vip_pay_result_tips)).getText().toString());
        assertFalse(loading.isShowing());
        assertFalse(VipUtil.isVip());
    }

    @Test
    public void alipayBuyStaysUnpaid() {
        long userId = logIn();
        open();
        activity.findViewById(R.id.cb_alipay).performClick();
        activity.findViewById(R.id.tv_pay_immediately).performClick();
        waitFor(() -> StandInServer.vipOrders(userId).size() == 1);
        // Checking the Alipay box switches the order to payType 2.
        assertEquals(2, StandInServer.vipOrders(userId).get(0).get("payType"));
        pass(5);
        // payState stays 10 after five seconds, since nothing here marks the order paid.
        assertEquals(10, StandInServer.vipOrders(userId).get(0).get("payState"));
        assertFalse(VipUtil.isVip());
    }

    @Test
    public void redeemCode() {
        logIn();
        open();
        activity.findViewById(R.id.btn_vip_secret_code).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.et_code)).setText("WRONG-CODE");
        // An unknown code gets an alert carrying the server's message text.
        dialog.findViewById(R.id.btn_verify_code).performClick();
        AlertDialog alert = waitForAlert();
        assertEquals("兑换码无效或已被使用", shadowOf(alert).getMessage().toString());
        // Dismissed so the next wait can tell a new alert from this one.
        alert.dismiss();
        assertFalse(VipUtil.isVip());

        // The code exists only from here on, which is why the first attempt failed.
        StandInServer.addRedeemCode("GIFT-30", 30);
        // The same dialog object is reused: its field and button are used again after this tap.
        activity.findViewById(R.id.btn_vip_secret_code).performClick();
        ((EditText) dialog.findViewById(R.id.et_code)).setText("GIFT-30");
        dialog.findViewById(R.id.btn_verify_code).performClick();
        // Comparing with the old alert rules out matching the dismissed failure alert.
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != alert && VipUtil.isVip());
        assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().startsWith("兑换成功"));
        // After redeeming, the button switches to the renew label, as for an existing member.
        waitFor(() -> activity.getString(R.string.label_immediately_renew).equals(text(R.id.tv_pay_immediately)));
    }
}
