/*
 * Runs a password reset from start to finish. It opens ResetPasswordActivity from LoginActivity's
 * forgot-password link, enters the SMS code and the two password fields, then logs in with the new
 * password. StandInServer holds the user and the last SMS code it sent, so the test reads codes
 * from it. The steps must run in this order, because each relies on the screen kept in the
 * activity field and on server state left by the one before.
 */
package cn.norvofen.bigcaption.activities.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;

import cn.norvofen.bigcaption.AppTestBase;
import cn.norvofen.bigcaption.R;
import cn.norvofen.bigcaption.manager.AccountManager;
import cn.norvofen.bigcaption.utils.AppPreferences;
import cn.norvofen.bigcaption.utils.Md5Utils;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import stubs.server.StandInServer;

public class ResetPasswordActivityTest extends AppTestBase {

    private static final String MOBILE = "13900139000";

    private ResetPasswordActivity activity;

    /**
     * Writes into a field of the current reset screen. activity must be assigned first, or
     * findViewById is called on null and throws NullPointerException.
     */
    private void type(int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    @Test
    public void resetFromLoginThenLogIn() {
        // The user starts with the old password passed through Md5Utils.encryptTwice.
        StandInServer.createUser(MOBILE, Md5Utils.encryptTwice("old-secret"));
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        login.findViewById(R.id.iv_login_use_password).performClick();
        login.findViewById(R.id.tv_forget_password).performClick();
        Intent next = shadowOf(login).getNextStartedActivity();
        assertEquals(ResetPasswordActivity.class.getName(), next.getComponent().getClassName());

        // The reset screen is built from the exact intent LoginActivity started, so any extras
        // that intent carries reach it.
        activity = Robolectric.buildActivity(ResetPasswordActivity.class, next).setup().get();
        type(R.id.et_mobile_number, MOBILE);
        activity.findViewById(R.id.tv_send_verification_code).performClick();
        // The code is read only after the server has recorded one for this number.
        waitFor(() -> StandInServer.lastSmsCode(MOBILE) != null);
        type(R.id.et_reset_password, "new-secret");
        // Two errors are entered at once: the confirmation has an extra trailing "!" and the code
        // has an extra leading "0". The toast is checked straight after the click, so the password
        // mismatch is reported first.
        type(R.id.et_confirm_password, "new-secret!");
        type(R.id.et_verification_code, "0" + StandInServer.lastSmsCode(MOBILE));
        activity.findViewById(R.id.tv_reset_password).performClick();
        assertEquals(activity.getString(R.string.password_not_consistent), ShadowToast.getTextOfLatestToast());
        type(R.id.et_confirm_password, "new-secret");
        activity.findViewById(R.id.tv_reset_password).performClick();
        // With matching passwords, the prefixed code is rejected and the screen stays open.
        waitFor(() -> "验证码错误或已过期".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(activity.isFinishing());
        // Only the exact code finishes the screen, with the success toast.
        type(R.id.et_verification_code, StandInServer.lastSmsCode(MOBILE));
        activity.findViewById(R.id.tv_reset_password).performClick();
        waitFor(activity::isFinishing);
        assertEquals(activity.getString(R.string.reset_password_success), ShadowToast.getTextOfLatestToast());

        // the new password now logs in
        ((EditText) login.findViewById(R.id.et_mobile_number)).setText(MOBILE);
        ((EditText) login.findViewById(R.id.et_password)).setText("new-secret");
        login.findViewById(R.id.cb_login_privacy).performClick();
        login.findViewById(R.id.tv_login).performClick();
        waitFor(login::isFinishing);
        // The first LoginActivity instance is reused for the final login, which must save this
        // number's server-side id.
        assertEquals(StandInServer.userId(MOBILE), AppPreferences.getInstance(login).getUserId());
        assertEquals(StandInServer.userId(MOBILE), AccountManager.userId);
    }
}
