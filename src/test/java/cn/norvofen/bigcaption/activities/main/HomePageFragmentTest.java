/*
 * Drives MainActivity's home tab through what it raises at start: banners, VIP expiry reminders,
 * the privacy consent, the update prompt and unread feedback replies. Each test seeds
 * AppPreferences and StandInServer, then launches MainActivity. It then finds the showing dialog
 * by a view id inside it and clicks its buttons, or reads the next started intent. Tests that call
 * setAgreeWithBpPolicy(true) before launch skip the consent step; the others click through the
 * consent dialog first. Several dialog kinds share the same button id, and expiredDialog tells
 * them apart by which other views they hold.
 */
package cn.norvofen.bigcaption.activities.main;

import static cn.norvofen.bigcaption.activities.main.MainActivityTest.startedFromApp;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import cn.norvofen.bigcaption.AppTestBase;
import cn.norvofen.bigcaption.HomeLogin;
import cn.norvofen.bigcaption.R;
import cn.norvofen.bigcaption.activities.AppUpdateActivity;
import cn.norvofen.bigcaption.activities.VipActivity;
import cn.norvofen.bigcaption.activities.webview.BannerWebViewActivity;
import cn.norvofen.bigcaption.activities.webview.FeedbackWebViewActivity;
import cn.norvofen.bigcaption.activities.webview.WebViewActivity;
import cn.norvofen.bigcaption.utils.AppPreferences;
import cn.norvofen.bigcaption.utils.WindowUtils;

import com.stx.xhb.xbanner.XBanner;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import stubs.server.StandInServer;

public class HomePageFragmentTest extends AppTestBase {

    /**
     * One day in milliseconds, 86,400,000. Because the last factor is long, products such as 3 *
     * DAY are computed in long arithmetic.
     */
    private static final long DAY = 24 * 3600 * 1000L;

    private AppPreferences prefs;

    @Before
    public void setUp() {
        // Cleared before each test so an earlier test's value does not carry over. updatePrompt
        // clears it again before its second launch.
        WindowUtils.debugEnabled = false;
        prefs = AppPreferences.getInstance(RuntimeEnvironment.getApplication());
    }

    private static MainActivity launchMain() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        waitFor(() -> true);
        return main;
    }

    /** Starts Main and waits until the VIP info it asks for has arrived and been checked. */
    private MainActivity launchMainForVip() {
        // Clearing first makes the wait below pass only on info fetched by this launch, not on a
        // value left by an earlier one.
        prefs.clearUserVipInfo();
        MainActivity main = launchMain();
        waitFor(() -> !prefs.getUserVipInfo().isEmpty());
        return main;
    }

    /** The showing dialog holding the given view, or null. */
    private static Dialog dialogWith(int viewId) {
        // Scans every dialog ShadowDialog has recorded and keeps the last showing one that holds
        // the view. A newer dialog therefore wins over an older one that is still open.
        Dialog found = null;
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            if (d.isShowing() && d.findViewById(viewId) != null) {
                found = d;
            }
        }
        return found;
    }

    /** The showing "VIP has expired" dialog: buttons, but neither the countdown nor the statement. */
    private static Dialog expiredDialog() {
        // Three dialog kinds share the tv_btn_pos button. A match holding the will-expire tip or
        // the privacy statement is rejected, and only the last dialog with that button is
        // examined.
        Dialog d = dialogWith(R.id.tv_btn_pos);
        return d == null || d.findViewById(R.id.vip_will_expire_tips_1) != null
                || d.findViewById(R.id.tv_privacy_statement_content) != null ? null : d;
    }

    /**
     * Dismisses every recorded dialog, so dialogWith cannot match one left over from an earlier
     * launch.
     */
    private static void dismissAll() {
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            d.dismiss();
        }
    }

    @Test
    public void bannersShowAndOpenTheirPage() {
        prefs.setAgreeWithBpPolicy(true);
        MainActivity main = launchMain();
        XBanner banner = main.findViewById(R.id.banner);
        waitFor(() -> banner.getVisibility() == View.VISIBLE);
        ViewPager pager = (ViewPager) banner.getChildAt(0);
        // The pager's adapter must hold exactly two pages, one per banner served.
        assertEquals(2, pager.getAdapter().getCount());
        // The click waits until the first page exists and its ImageView has a drawable.
        waitFor(() -> pager.getChildCount() > 0 && ((ImageView) pager.getChildAt(0)).getDrawable() != null);
        pager.getChildAt(0).performClick();
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(BannerWebViewActivity.class.getName(), intent.getComponent().getClassName());
        assertTrue(intent.getBooleanExtra("share_shown", false));
        assertEquals("homePageBanner", intent.getStringExtra("vip_source"));
        assertEquals("新手教程", intent.getStringExtra("ACTIVITY_NAME"));
        assertTrue(intent.getStringExtra("URL").contains("/course/course_big_caption.html?env="));
    }

    @Test
    public void vipReminders() throws Exception {
        prefs.setAgreeWithBpPolicy(true);
        // HomeLogin.login returns the user id that StandInServer.setVip and addFeedbackReply are
        // keyed on.
        long userId = HomeLogin.login("13800000003");

        // three days left: "will expire" once a day, its button opens the VIP centre
        StandInServer.setVip(userId, System.currentTimeMillis() + 3 * DAY - 60000);
        MainActivity main = launchMainForVip();
        Dialog willExpire = dialogWith(R.id.vip_will_expire_tips_1);
        assertTrue(((TextView) willExpire.findViewById(R.id.vip_will_expire_tips_1)).getText().toString().contains("3"));
        willExpire.findViewById(R.id.tv_btn_pos).performClick();
        assertEquals(VipActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        launchMainForVip();
        assertNull(dialogWith(R.id.vip_will_expire_tips_1));

        // expired: at most twice, more than a day apart
        StandInServer.setVip(userId, System.currentTimeMillis() - DAY);
        launchMainForVip();
        // The first launch after expiry shows the dialog; an immediate relaunch does not, as less
        // than a day has passed.
        assertNotNull(expiredDialog());
        dismissAll();
        launchMainForVip();
        assertNull(expiredDialog());
        // Backdating the last show time by two days clears the one-day gap, so a second showing is
        // allowed.
        prefs.setLastVipHasExpiredDialogShowTime(System.currentTimeMillis() - 2 * DAY);
        launchMainForVip();
        assertNotNull(expiredDialog());
        dismissAll();
        // The same backdating after two showings still brings nothing. The limit of two, not the
        // time gap, now blocks it, and the stored count reads 2.
        prefs.setLastVipHasExpiredDialogShowTime(System.currentTimeMillis() - 2 * DAY);
        launchMainForVip();
        assertNull(expiredDialog());
        assertEquals(2, prefs.getVipHasExpiredShowTimes());
    }

    @Test
    public void privacyConsent() {
        // Consent is not yet given, so the launch raises the consent dialog.
        MainActivity main = launchMain();
        Dialog privacy = dialogWith(R.id.tv_privacy_statement_content);
        assertNotNull(privacy);
        // Showing the dialog stores 1 under showPrivacyWin.
        assertEquals(1, prefs.getLongValue("showPrivacyWin"));
        Spanned text = (Spanned) ((TextView) privacy.findViewById(R.id.tv_privacy_statement_content)).getText();
        ClickableSpan[] links = text.getSpans(0, text.length(), ClickableSpan.class);
        // The statement text holds two clickable spans; the second one opens the privacy policy in
        // WebViewActivity.
        assertEquals(2, links.length);
        links[1].onClick(privacy.findViewById(R.id.tv_privacy_statement_content));
        Intent policy = shadowOf(main).getNextStartedActivity();
        assertEquals(WebViewActivity.class.getName(), policy.getComponent().getClassName());
        assertTrue(policy.getStringExtra("URL").contains("privacy-policy-app-bigcaption.html"));

        // Agreeing saves consent and stores 1 under clickAgreePrivacy. WindowUtils.isDebug only
        // turns true some time after the click, so it is waited for.
        privacy.findViewById(R.id.tv_btn_pos).performClick();
        assertTrue(prefs.isAgreeWithBpPolicy());
        assertEquals(1, prefs.getLongValue("clickAgreePrivacy"));
        waitFor(WindowUtils::isDebug);
        assertFalse(main.isFinishing());

        // rejecting closes the app
        prefs.setAgreeWithBpPolicy(false);
        MainActivity second = launchMain();
        dialogWith(R.id.tv_privacy_statement_content).findViewById(R.id.tv_btn_neg).performClick();
        assertTrue(second.isFinishing());
        assertFalse(prefs.isAgreeWithBpPolicy());
    }

    @Test
    public void updatePrompt() throws Exception {
        // A non-forced update with version code 10030 and name 2.4.0.
        StandInServer.setAppUpdate(10030, "2.4.0", "修复问题", false);
        // The last non-forced prompt is dated four days back, outside the three-day quiet period
        // that the second half of the test checks.
        prefs.setLastNoForcedAppUpdateDialogShowTime(System.currentTimeMillis() - 4 * DAY);
        launchMain();
        dialogWith(R.id.tv_privacy_statement_content).findViewById(R.id.tv_btn_pos).performClick();
        // The one-element array lets the lambda keep the intent it finds. startedFromApp removes
        // intents as it scans, so a second call could not return the same one.
        Intent[] update = new Intent[1];
        waitFor(() -> (update[0] = startedFromApp(AppUpdateActivity.class)) != null);
        assertEquals("2.4.0", new JSONObject(update[0].getStringExtra("app-update-info")).getString("versionName"));
        // Setting up AppUpdateActivity is what must stamp the non-forced show time with the
        // current time.
        Robolectric.buildActivity(AppUpdateActivity.class, update[0]).setup();
        assertTrue(System.currentTimeMillis() - prefs.getLastNoForcedAppUpdateDialogShowTime() < DAY);

        // within three days of that prompt the next check shows nothing
        WindowUtils.debugEnabled = false;
        // Consent and the last check time are reset, so the second launch goes through consent
        // again and runs a fresh check.
        prefs.setAgreeWithBpPolicy(false);
        prefs.setLastAppUpdateCheckTime(0);
        launchMain();
        dialogWith(R.id.tv_privacy_statement_content).findViewById(R.id.tv_btn_pos).performClick();
        // The check has run once the stored time is above zero. Since the prompt was shown less
        // than a day ago, no AppUpdateActivity may start.
        waitFor(() -> prefs.getLastAppUpdateCheckTime() > 0);
        waitFor(() -> true);
        assertNull(startedFromApp(AppUpdateActivity.class));
    }

    @Test
    public void unreadFeedbackReplyOpensFeedbackPage() throws Exception {
        prefs.setAgreeWithBpPolicy(true);
        long userId = HomeLogin.login("13800000004");
        // Queues a reply with feedback id 7 for this user.
        StandInServer.addFeedbackReply(userId, 7, "问题已修复");
        MainActivity main = launchMain();
        waitFor(() -> dialogWith(R.id.tv_dialog_content) != null);
        Dialog dialog = dialogWith(R.id.tv_dialog_content);
        assertTrue(((TextView) dialog.findViewById(R.id.tv_dialog_content)).getText().toString().endsWith("问题已修复"));
        dialog.findViewById(R.id.tv_confirm).performClick();
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(FeedbackWebViewActivity.class.getName(), intent.getComponent().getClassName());
        // Confirming opens the feedback page with start_src 1 and the id as the string "7", and it
        // closes the dialog.
        assertEquals(1, intent.getIntExtra("start_src", 0));
        assertEquals("7", intent.getStringExtra("feedback_id"));
        assertTrue(intent.getStringExtra("URL").contains("feedback/feedback2.html?"));
        assertFalse(dialog.isShowing());
    }
}
