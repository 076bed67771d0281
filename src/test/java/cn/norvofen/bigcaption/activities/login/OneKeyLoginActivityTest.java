package cn.norvofen.bigcaption.activities.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;

import cn.norvofen.bigcaption.AppTestBase;
import cn.norvofen.bigcaption.manager.AccountManager;
import cn.norvofen.bigcaption.utils.AppPreferences;
import cn.norvofen.bigcaption.utils.VipUtil;

import org.junit.Test;
import org.robolectric.Robolectric;

import stubs.server.StandInServer;

public class OneKeyLoginActivityTest extends AppTestBase {

    @Test
    public void carrierTokenLogsIn() {
        OneKeyLoginActivity activity = Robolectric.buildActivity(OneKeyLoginActivity.class).setup().get();
        waitFor(activity::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        AppPreferences prefs = AppPreferences.getInstance(activity);
        String mobile = prefs.getUserMobileNumber();
        assertEquals(StandInServer.userId(mobile), prefs.getUserId());
        assertEquals(prefs.getUserId(), AccountManager.userId);
        assertTrue(prefs.getUserToken().length() > 0);
        assertTrue(prefs.getUserVipInfo() != null);
        assertTrue(!VipUtil.isVip());
    }
}
