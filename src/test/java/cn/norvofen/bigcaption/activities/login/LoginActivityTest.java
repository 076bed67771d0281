/*
 * Runs LoginActivity under Robolectric against StandInServer for each way to sign in: password,
 * SMS code, SMS code behind a captcha, QQ and WeChat. Each test builds a fresh activity with
 * open(), drives it by clicking views and typing text, and waits with waitFor for toasts,
 * finishing or saved preferences. A login counts as done when assertLoggedIn finds the activity
 * finished with RESULT_OK and AppPreferences and AccountManager holding the same user id, a token,
 * VIP info and the login type. Resend countdowns are run out by idling the main looper instead of
 * waiting in real time.
 */
package cn.norvofen.bigcaption.activities.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import cn.norvofen.bigcaption.AppTestBase;
import cn.norvofen.bigcaption.R;
import cn.norvofen.bigcaption.WeChatAnswer;
import cn.norvofen.bigcaption.manager.AccountManager;
import cn.norvofen.bigcaption.utils.AppPreferences;
import cn.norvofen.bigcaption.utils.Md5Utils;
import cn.norvofen.bigcaption.wxapi.WXEntryActivity;

import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.time.Duration;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import stubs.server.StandInServer;

public class LoginActivityTest extends AppTestBase {

    /**
     * One number keys the server's user, its SMS codes and the stored mobile number.
     */
    private static final String MOBILE = "13800138000";

    /**
     * Set by open(); every test calls open() before touching the activity.
     */
    private ActivityController<LoginActivity> controller;

    private LoginActivity activity;

    /**
     * setup() takes the activity through create, start and resume and makes it visible, so its
     * views exist on return.
     */
    private void open() {
        controller = Robolectric.buildActivity(LoginActivity.class).setup();
        activity = controller.get();
    }

    private void click(int id) {
        activity.findViewById(id).performClick();
    }

    private void type(int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    /**
     * Passes as soon as the most recent toast has this text.
     */
    private void waitForToast(String text) {
        waitFor(() -> text.equals(ShadowToast.getTextOfLatestToast()));
    }

    /** The password as the server keeps it: MD5 hex of (input + salt), twice. */
    private static String hashedTwice(String pwd) throws Exception {
        return md5(md5(pwd + Md5Utils.SALT) + Md5Utils.SALT);
    }

    /**
     * %032x pads with leading zeros, which BigInteger's hex form would drop, so every digest is 32
     * lowercase hex digits.
     */
    private static String md5(String s) throws Exception {
        byte[] d = MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8));
        return String.format("%032x", new BigInteger(1, d));
    }

    /**
     * The callers pass 0 after an SMS code login and 1 after a password login.
     */
    private void assertLoggedIn(int lastLoginType) {
        waitFor(activity::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        AppPreferences prefs = AppPreferences.getInstance(activity);
        assertEquals(StandInServer.userId(MOBILE), prefs.getUserId());
        assertEquals(prefs.getUserId(), AccountManager.userId);
        assertFalse(prefs.getUserToken().isEmpty());
        assertNotNull(prefs.getUserVipInfo());
        assertEquals(lastLoginType, prefs.getLastLoginType());
    }

    @Test
    public void passwordLogin() throws Exception {
        StandInServer.createUser(MOBILE, hashedTwice("secret1"));
        open();
        // Switches the form from SMS code to password entry.
        click(R.id.iv_login_use_password);
        type(R.id.et_mobile_number, MOBILE);
        type(R.id.et_password, "secret1");
        // the privacy box starts unchecked and login waits for it
        click(R.id.tv_login);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.tv_notify_check_tips).getVisibility());
        assertFalse(activity.isFinishing());
        click(R.id.cb_login_privacy);
        click(R.id.tv_login);
        assertLoggedIn(1);
        assertEquals(MOBILE, AppPreferences.getInstance(activity).getUserMobileNumber());
    }

    @Test
    public void passwordLoginErrors() throws Exception {
        StandInServer.createUser(MOBILE, hashedTwice("secret1"));
        open();
        click(R.id.iv_login_use_password);
        click(R.id.cb_login_privacy);
        type(R.id.et_password, "secret1");
        click(R.id.tv_login);
        // The empty-number check comes before any request, so the toast is there at once without
        // waitFor.
        assertEquals(activity.getString(R.string.mobile_number_empty), ShadowToast.getTextOfLatestToast());
        type(R.id.et_mobile_number, MOBILE);
        type(R.id.et_password, "secret2");
        click(R.id.tv_login);
        // A wrong password gets the server's error message as a toast.
        waitForToast("手机号或密码错误");
        assertFalse(activity.isFinishing());
        // -1 is the stored user id while no one is logged in.
        assertEquals(-1L, AppPreferences.getInstance(activity).getUserId());
    }

    @Test
    public void smsCodeLogin() {
        open();
        type(R.id.et_mobile_number, MOBILE);
        click(R.id.tv_send_verification_code);
        TextView send = activity.findViewById(R.id.tv_send_verification_code);
        // The send button is disabled as soon as the click starts the request.
        assertFalse(send.isEnabled());
        waitFor(() -> StandInServer.lastSmsCode(MOBILE) != null);
        // The first send asks for no captcha.
        assertEquals(View.GONE, activity.findViewById(R.id.layout_img_sms_code_login).getVisibility());
        type(R.id.et_verification_code, StandInServer.lastSmsCode(MOBILE));
        click(R.id.cb_login_privacy);
        click(R.id.tv_login);
        assertLoggedIn(0);
        // 61 s of main-looper time runs out the resend countdown, after which the button is
        // enabled again.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
        assertTrue(send.isEnabled());
    }

    @Test
    public void smsCodeNeedsCaptchaAfterThreeSends() {
        open();
        type(R.id.et_mobile_number, MOBILE);
        // Three sends go through without a captcha; each waits for a new code and lets the 61 s
        // countdown lapse before the next.
        for (int i = 0; i < 3; i++) {
            String before = StandInServer.lastSmsCode(MOBILE);
            click(R.id.tv_send_verification_code);
            // Comparing with the code from before the click tells a new send apart from a code
            // that already exists.
            waitFor(() -> StandInServer.lastSmsCode(MOBILE) != null && !StandInServer.lastSmsCode(MOBILE).equals(before));
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
        }
        String third = StandInServer.lastSmsCode(MOBILE);
        // The fourth send gets a captcha image instead of an SMS.
        click(R.id.tv_send_verification_code);
        TextView send = activity.findViewById(R.id.tv_send_verification_code);
        assertFalse(send.isEnabled());
        ImageView captcha = activity.findViewById(R.id.iv_graphic_code);
        waitFor(() -> captcha.getDrawable() != null);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.layout_img_sms_code_login).getVisibility());
        // no SMS went out, so the button is free again for the captcha
        assertTrue(send.isEnabled());
        assertEquals(third, StandInServer.lastSmsCode(MOBILE));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
        click(R.id.tv_send_verification_code);
        // With the captcha row shown, a send without its code is refused locally with this toast.
        assertEquals(activity.getString(R.string.toast_empty_graphic_code), ShadowToast.getTextOfLatestToast());
        // lastCaptcha is the text of the image the server drew.
        type(R.id.et_graphic_code, StandInServer.lastCaptcha());
        click(R.id.tv_send_verification_code);
        waitFor(() -> !third.equals(StandInServer.lastSmsCode(MOBILE)));
        type(R.id.et_verification_code, StandInServer.lastSmsCode(MOBILE));
        click(R.id.cb_login_privacy);
        click(R.id.tv_login);
        assertLoggedIn(0);
    }

    @Test
    public void qqLoginUploadsAvatar() {
        open();
        click(R.id.cb_login_privacy);
        click(R.id.iv_qq_login);
        waitFor(activity::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        AppPreferences prefs = AppPreferences.getInstance(activity);
        // assertLoggedIn is not used: its user id check is tied to the mobile number, which a QQ
        // account does not have.
        assertTrue(prefs.getUserId() > 0);
        assertTrue(prefs.isThirdParty());
        assertEquals("QQ用户", prefs.getUserNickName());
        // The avatar upload follows the login, so the new address arrives after the activity has
        // finished.
        waitFor(() -> prefs.getHeadImageUrl().startsWith("http://127.0.0.1"));
    }

    @Test
    public void weChatLogin() {
        // A package named com.tencent.mm registered with the shadow package manager makes WeChat
        // count as installed.
        PackageInfo wechat = new PackageInfo();
        wechat.packageName = "com.tencent.mm";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(wechat);
        open();
        click(R.id.cb_login_privacy);
        click(R.id.iv_wx_login);
        Intent toWeChat = shadowOf(activity).getNextStartedActivity();
        assertEquals("com.tencent.mm", toWeChat.getComponent().getPackageName());
        // Pausing and stopping matches the app going to the background while WeChat is in front.
        controller.pause().stop();

        // WeChat answers the authorisation by opening the app's WXEntryActivity
        SendAuth.Resp resp = new SendAuth.Resp();
        resp.errCode = BaseResp.ErrCode.ERR_OK;
        resp.code = "wx-auth-code";
        resp.lang = "zh_CN";
        // State and SDK version are copied from the outgoing request so the answer matches it.
        resp.state = toWeChat.getStringExtra("_wxapi_sendauth_req_state");
        Intent answer = WeChatAnswer.intent(activity, WXEntryActivity.class, resp, "weixin://sendresp",
                toWeChat.getIntExtra("_mmessage_sdkVersion", 0));
        // WXEntryActivity handles the answer during setup and finishes at once.
        ActivityController<WXEntryActivity> entry = Robolectric.buildActivity(WXEntryActivity.class, answer).setup();
        assertTrue(entry.get().isFinishing());
        // The order follows a device: the entry pauses, the login screen comes back, then the
        // entry is stopped and destroyed.
        entry.pause();
        controller.restart().resume();
        entry.stop().destroy();

        waitFor(activity::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        AppPreferences prefs = AppPreferences.getInstance(activity);
        assertTrue(prefs.getUserId() > 0);
        assertTrue(prefs.isThirdParty());
        // the WeChat avatar is uploaded again and its new address kept
        waitFor(() -> prefs.getHeadImageUrl().contains("/simple/1/"));
    }
}
