/*
 * Tests the personal tab, the third page of MainActivity's ViewPager, when logged out, logged in
 * and as a VIP. openMine builds MainActivity, jumps to page 2 and keeps the tab's root view in
 * mine. click presses a view there and returns the intent MainActivity started, and name reduces
 * that intent to a class name. Tests that need fresh VIP state switch the pager to page 0 and back
 * to 2, after which the tab shows the stored info. setUp turns WindowUtils.debugEnabled on and
 * records privacy consent before each test.
 */
package cn.norvofen.bigcaption.activities.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import cn.norvofen.bigcaption.AppTestBase;
import cn.norvofen.bigcaption.HomeLogin;
import cn.norvofen.bigcaption.R;
import cn.norvofen.bigcaption.activities.AboutUsActivity;
import cn.norvofen.bigcaption.activities.VipActivity;
import cn.norvofen.bigcaption.activities.login.OneKeyLoginActivity;
import cn.norvofen.bigcaption.activities.settings.SettingsActivity;
import cn.norvofen.bigcaption.activities.webview.CommonQuestionsActivity;
import cn.norvofen.bigcaption.activities.webview.WebViewActivity;
import cn.norvofen.bigcaption.manager.AccountManager;
import cn.norvofen.bigcaption.utils.AppPreferences;
import cn.norvofen.bigcaption.utils.WindowUtils;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import stubs.server.StandInServer;

public class PersonalFragmentTest extends AppTestBase {

    /**
     * Both fields are set by openMine and read by click and the assertions, so openMine must run
     * first in each test.
     */
    private MainActivity main;
    private View mine;

    @Before
    public void setUp() {
        // Unlike the home and main tests, debug starts on and consent is already given, so
        // launches skip the consent step.
        WindowUtils.debugEnabled = true;
        AppPreferences.getInstance(RuntimeEnvironment.getApplication()).setAgreeWithBpPolicy(true);
    }

    private void openMine() {
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ((ViewPager) main.findViewById(R.id.viewpager_main)).setCurrentItem(2, false);
        waitFor(() -> true);
        // The fragment's view is read after the wait.
        mine = MainActivity.getMineFragment(main).getView();
    }

    private Intent click(int id) {
        mine.findViewById(id).performClick();
        // Returns null when the click started nothing; name would then throw NullPointerException.
        return shadowOf(main).getNextStartedActivity();
    }

    private static String name(Intent intent) {
        return intent.getComponent().getClassName();
    }

    @Test
    public void loggedOutShowsLoginAndAsksToLogIn() {
        openMine();
        // Logged out: only the login link shows, and the VIP row shows its non-member text.
        assertEquals(View.VISIBLE, mine.findViewById(R.id.tv_personal_login).getVisibility());
        assertEquals(View.GONE, mine.findViewById(R.id.tv_personal_logout).getVisibility());
        assertEquals(View.GONE, mine.findViewById(R.id.tv_personal_account).getVisibility());
        assertEquals("开通会员", ((TextView) mine.findViewById(R.id.tv_vip)).getText().toString());
        // Both the login link and the VIP row lead to OneKeyLoginActivity, and the login intent
        // carries FLAG_ACTIVITY_NEW_TASK.
        Intent login = click(R.id.tv_personal_login);
        assertEquals(OneKeyLoginActivity.class.getName(), name(login));
        assertTrue((login.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
        assertEquals(OneKeyLoginActivity.class.getName(), name(click(R.id.cl_vip)));
    }

    @Test
    public void loggedInVipShowsAccountAndOpensVipCentre() throws Exception {
        long userId = HomeLogin.login("13800000030");
        // A nickname is stored after login so the account row has a known value to show.
        AppPreferences.getInstance(RuntimeEnvironment.getApplication()).setUserNickName("小明");
        // Thirty days ahead: 30 * 24 * 3600 * 1000 = 2,592,000,000 ms, above the int maximum, so
        // the first factor is long.
        StandInServer.setVip(userId, System.currentTimeMillis() + 30L * 24 * 3600 * 1000);
        openMine();
        // the home tab has fetched and stored the VIP info; the tab shows it when it comes back
        waitFor(() -> !android.text.TextUtils.isEmpty(AppPreferences.getInstance(RuntimeEnvironment.getApplication()).getUserVipInfo()));
        // Switching away and back makes the tab show the stored VIP info.
        ViewPager pager = main.findViewById(R.id.viewpager_main);
        pager.setCurrentItem(0, false);
        pager.setCurrentItem(2, false);
        assertEquals(View.GONE, mine.findViewById(R.id.tv_personal_login).getVisibility());
        assertEquals(View.VISIBLE, mine.findViewById(R.id.tv_personal_logout).getVisibility());
        assertEquals("小明", ((TextView) mine.findViewById(R.id.tv_personal_account)).getText().toString());
        assertEquals("我的会员", ((TextView) mine.findViewById(R.id.tv_vip)).getText().toString());
        // A VIP sees the member text and the corner icon.
        assertEquals(View.VISIBLE, mine.findViewById(R.id.vip_icon_corner).getVisibility());
        Intent vip = click(R.id.cl_vip);
        assertEquals(VipActivity.class.getName(), name(vip));
        // The VIP centre is told which page opened it.
        assertEquals("PersonalPage", vip.getStringExtra("extra_source_page"));
    }

    @Test
    public void vipLookEndsWhenTheStoredMembershipRunsOut() throws Exception {
        long userId = HomeLogin.login("13800000032");
        // The membership lasts only 1.5 seconds, so it runs out during the test.
        long until = System.currentTimeMillis() + 1500;
        StandInServer.setVip(userId, until);
        openMine();
        waitFor(() -> !android.text.TextUtils.isEmpty(AppPreferences.getInstance(RuntimeEnvironment.getApplication()).getUserVipInfo()));
        ViewPager pager = main.findViewById(R.id.viewpager_main);
        pager.setCurrentItem(0, false);
        pager.setCurrentItem(2, false);
        assertEquals("我的会员", ((TextView) mine.findViewById(R.id.tv_vip)).getText().toString());
        // the stored info still says VIP, but its end time has passed
        Thread.sleep(Math.max(0, until - System.currentTimeMillis() + 50));
        // The stored info is unchanged, yet after the next switch the tab must drop the VIP look
        // because the end time is past.
        pager.setCurrentItem(0, false);
        pager.setCurrentItem(2, false);
        assertEquals("开通会员", ((TextView) mine.findViewById(R.id.tv_vip)).getText().toString());
        assertEquals(View.GONE, mine.findViewById(R.id.vip_icon_corner).getVisibility());
    }

    @Test
    public void logout() throws Exception {
        HomeLogin.login("13800000031");
        openMine();

        // a refused logout keeps the session and shows the server's message
        StandInServer.setMaintenance("服务维护中");
        mine.findViewById(R.id.tv_personal_logout).performClick();
        // The latest dialog is the logout confirmation, and its confirm button sends the request.
        ShadowDialog.getLatestDialog().findViewById(R.id.tv_confirm).performClick();
        waitFor(() -> "服务维护中".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(AccountManager.userId > 0);

        // With maintenance cleared, the same steps succeed: the user id returns to -1, the token
        // is emptied, and the login and logout links swap.
        StandInServer.setMaintenance(null);
        mine.findViewById(R.id.tv_personal_logout).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.tv_confirm).performClick();
        waitFor(() -> AccountManager.userId == -1);
        assertEquals("", AppPreferences.getInstance(RuntimeEnvironment.getApplication()).getUserToken());
        assertEquals(View.VISIBLE, mine.findViewById(R.id.tv_personal_login).getVisibility());
        assertEquals(View.GONE, mine.findViewById(R.id.tv_personal_logout).getVisibility());
    }

    @Test
    public void pagesFromTheTab() {
        openMine();
        // The tutorial opens WebViewActivity on the course page.
        Intent course = click(R.id.cl_personal_tutorial);
        assertEquals(WebViewActivity.class.getName(), name(course));
        assertTrue(course.getStringExtra("URL").contains("course/course_big_caption.html?"));
        assertEquals(CommonQuestionsActivity.class.getName(), name(click(R.id.cl_personal_common_questions)));
        assertEquals(AboutUsActivity.class.getName(), name(click(R.id.cl_personal_about_us)));
        // Both the settings text and the settings icon lead to SettingsActivity.
        assertEquals(SettingsActivity.class.getName(), name(click(R.id.tv_settings)));
        assertEquals(SettingsActivity.class.getName(), name(click(R.id.iv_settings)));

        // AboutUsActivity is built directly, outside the tab; it shows its version text and stays
        // open.
        AboutUsActivity about = Robolectric.buildActivity(AboutUsActivity.class).setup().get();
        assertEquals("版本 2.3.13", ((TextView) about.findViewById(R.id.tv_about_us_version)).getText().toString());
        assertTrue(!about.isFinishing());
    }
}
