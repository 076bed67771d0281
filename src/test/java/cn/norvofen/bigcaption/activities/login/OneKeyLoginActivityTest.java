/*
 * Tests the one-key login screen under Robolectric. Each test builds OneKeyLoginActivity and lets
 * it run until it finishes. It then checks the result code, the next started intent, and what
 * AppPreferences and AccountManager hold. PhoneNumberAuthHelper.setNextUserAction must be called
 * before open(), so the scripted user choice is in place when the screen starts.
 */
package cn.norvofen.bigcaption.activities.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import cn.norvofen.bigcaption.AppTestBase;
import cn.norvofen.bigcaption.R;
import cn.norvofen.bigcaption.manager.AccountManager;
import cn.norvofen.bigcaption.utils.AppPreferences;
import cn.norvofen.bigcaption.utils.VipUtil;

import com.mobile.auth.gatewayauth.PhoneNumberAuthHelper;

import org.junit.Test;
import org.robolectric.Robolectric;

import stubs.server.StandInServer;

public class OneKeyLoginActivityTest extends AppTestBase {

    /**
     * Builds and sets up the activity, then waits until it is finishing. Every caller therefore
     * sees the screen after its login flow has ended, whether the flow logged in or was left.
     */
    private OneKeyLoginActivity open() {
        OneKeyLoginActivity activity = Robolectric.buildActivity(OneKeyLoginActivity.class).setup().get();
        waitFor(activity::isFinishing);
        return activity;
    }

    @Test
    public void carrierTokenLogsIn() {
        OneKeyLoginActivity activity = open();
        // With no scripted action the flow logs in: RESULT_OK is set, and the saved user id must
        // equal the id StandInServer assigns to the saved mobile number.
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        AppPreferences prefs = AppPreferences.getInstance(activity);
        String mobile = prefs.getUserMobileNumber();
        assertEquals(StandInServer.userId(mobile), prefs.getUserId());
        assertEquals(prefs.getUserId(), AccountManager.userId);
        assertFalse(prefs.getUserToken().isEmpty());
        // the VIP info was fetched and saved: a new user is no VIP
        assertNotNull(prefs.getUserVipInfo());
        assertFalse(VipUtil.isVip());

        // once logged in, the screen closes at once
        OneKeyLoginActivity again = Robolectric.buildActivity(OneKeyLoginActivity.class).setup().get();
        // There is no wait here: the second screen must already be finishing right after setup,
        // because the first login is still saved.
        assertTrue(again.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(again).getResultCode());
    }

    @Test
    public void pageLeftWithoutLogin() {
        PhoneNumberAuthHelper.setNextUserAction(PhoneNumberAuthHelper.BACK);
        OneKeyLoginActivity back = open();
        // Backing out starts no other screen.
        assertNull(shadowOf(back).getNextStartedActivity());

        PhoneNumberAuthHelper.setNextUserAction(R.id.tv_login_by_another_phone_num);
        OneKeyLoginActivity other = open();
        Intent next = shadowOf(other).getNextStartedActivity();
        // Choosing another number hands off to LoginActivity, and the stored user id stays at -1,
        // the logged-out value.
        assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(-1L, AppPreferences.getInstance(other).getUserId());
    }
}
