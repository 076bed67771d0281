/*
 * Covers SettingsActivity. The tests check which account rows show when logged out and when logged
 * in, the agreement and permission pages it opens in WebViewActivity, the update check against
 * StandInServer, and the privacy settings subpage with its storage permission flow through the
 * app's permission ShadowActivity. They also walk the personal-info and third-party SDK list and
 * detail screens. open() and click() keep the current activity in fields, so click reads from the
 * settings page opened most recently.
 */
package cn.norvofen.bigcaption.activities.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import cn.norvofen.bigcaption.AppTestBase;
import cn.norvofen.bigcaption.HomeLogin;
import cn.norvofen.bigcaption.R;
import cn.norvofen.bigcaption.activities.AppUpdateActivity;
import cn.norvofen.bigcaption.activities.login.ResetPasswordActivity;
import cn.norvofen.bigcaption.activities.webview.WebViewActivity;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import stubs.server.StandInServer;

public class SettingsActivityTest extends AppTestBase {

    /**
     * Kept so privacySettings can pause and resume the same page after the permission result.
     */
    private org.robolectric.android.controller.ActivityController<SettingsActivity> controller;
    private SettingsActivity settings;

    private SettingsActivity open() {
        controller = Robolectric.buildActivity(SettingsActivity.class).setup();
        settings = controller.get();
        return settings;
    }

    /**
     * Clicks the view and pops the next started-activity intent from this settings page's shadow.
     * Robolectric returns null here if nothing was started.
     */
    private Intent click(int id) {
        settings.findViewById(id).performClick();
        return shadowOf(settings).getNextStartedActivity();
    }

    private static String name(Intent intent) {
        return intent.getComponent().getClassName();
    }

    @Test
    public void accountRowsAndAgreements() throws Exception {
        // Logged out, the reset-password and user-id rows are GONE.
        open();
        assertEquals(View.GONE, settings.findViewById(R.id.cl_personal_reset_password).getVisibility());
        assertEquals(View.GONE, settings.findViewById(R.id.cl_personal_user_id).getVisibility());
        Intent service = click(R.id.cl_personal_user_service);
        assertEquals(WebViewActivity.class.getName(), name(service));
        assertTrue(service.getStringExtra("URL").contains("dark/user-service.html?"));
        assertTrue(click(R.id.cl_personal_privacy_policy).getStringExtra("URL").contains("privacy-policy-app-bigcaption.html?"));
        Intent permissions = click(R.id.cl_app_permission_application);
        assertTrue(permissions.getStringExtra("URL").contains("android-app-permissons.html?"));
        assertEquals("应用权限申请说明", permissions.getStringExtra("title"));

        // A fresh settings page is opened after logging in. The user-id row then shows the id and
        // the reset-password row leads to ResetPasswordActivity.
        long userId = HomeLogin.login("13800000040");
        open();
        assertEquals(String.valueOf(userId), ((TextView) settings.findViewById(R.id.tv_user_id)).getText().toString());
        assertEquals(ResetPasswordActivity.class.getName(), name(click(R.id.cl_personal_reset_password)));
    }

    @Test
    public void checkForUpdates() throws Exception {
        open();
        // With no update set on the server, the check ends in the up-to-date toast.
        settings.findViewById(R.id.cl_personal_check_updates).performClick();
        waitFor(() -> "当前已是最新版本".equals(ShadowToast.getTextOfLatestToast()));

        // Once an update with version name "2.4.0" is set, the same row starts AppUpdateActivity
        // and passes the update as a JSON string in "app-update-info".
        StandInServer.setAppUpdate(10030, "2.4.0", "修复问题", false);
        settings.findViewById(R.id.cl_personal_check_updates).performClick();
        // peek leaves the intent in the queue, so getNextStartedActivity can still return it.
        waitFor(() -> shadowOf(settings).peekNextStartedActivity() != null);
        Intent update = shadowOf(settings).getNextStartedActivity();
        assertEquals(AppUpdateActivity.class.getName(), name(update));
        assertEquals("2.4.0", new JSONObject(update.getStringExtra("app-update-info")).getString("versionName"));
    }

    @Test
    public void privacySettings() throws Exception {
        HomeLogin.login("13800000041");
        open();
        // The privacy settings open inside the same activity: the toolbar title changes and the
        // storage row only exists after the switch, which is why the test waits for it.
        settings.findViewById(R.id.cl_personal_privacy_settings).performClick();
        waitFor(() -> settings.findViewById(R.id.tv_storage_permission_state) != null);
        assertEquals("隐私设置", ((TextView) settings.findViewById(R.id.toolbar_title)).getText().toString());
        // Storage is not yet granted here, so the row offers to go and set it.
        assertEquals("去设置", ((TextView) settings.findViewById(R.id.tv_storage_permission_state)).getText().toString());

        Intent detail = click(R.id.tv_check_tv_check_detail_storage);
        assertTrue(detail.getStringExtra("URL").contains("permissions/permissions.html?p=1&"));
        assertEquals("存储权限", detail.getStringExtra("title"));
        // The delete-account row opens a WebViewActivity with "DEFAULT_METHOD" set to true.
        Intent destroy = click(R.id.layout_delete_account);
        assertEquals(WebViewActivity.class.getName(), name(destroy));
        assertTrue(destroy.getStringExtra("URL").contains("account/destory.html?"));
        assertTrue(destroy.getBooleanExtra("DEFAULT_METHOD", false));

        // allow storage: the explanation, then the system request; granted, the page shows it on return
        settings.findViewById(R.id.layout_allow_storage).performClick();
        // Confirming the explanation starts the permission ShadowActivity from the application
        // context, which is why the intent is read from the application's shadow. The requested
        // permissions travel in the "permissions" extra.
        ShadowDialog.getLatestDialog().findViewById(R.id.tv_confirm).performClick();
        Intent ask = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(cn.norvofen.bigcaption.permission.ShadowActivity.class.getName(), name(ask));
        String[] asked = ask.getStringArrayExtra("permissions");
        cn.norvofen.bigcaption.permission.ShadowActivity system = Robolectric.buildActivity(
                cn.norvofen.bigcaption.permission.ShadowActivity.class, ask).setup().get();
        // The permissions are granted on the shadow application before the result is delivered, so
        // the page finds them granted when it checks again. The activity finishes once it has
        // handled the result.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(asked);
        system.onRequestPermissionsResult(42, asked, new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        assertTrue(system.isFinishing());
        // Pausing and resuming makes the page read the permission state again and show it as on.
        controller.pause().resume();
        assertEquals("已开启", ((TextView) settings.findViewById(R.id.tv_storage_permission_state)).getText().toString());

        // Back on the subpage returns to the main settings list instead of finishing the activity.
        settings.onBackPressed();
        assertEquals("设置", ((TextView) settings.findViewById(R.id.toolbar_title)).getText().toString());
        assertTrue(!settings.isFinishing());
    }

    @Test
    public void personalInfoListAndDetail() throws Exception {
        long userId = HomeLogin.login("13800000042");
        open();
        // The list row at index 1 is the user-id entry, marked as collected. Its detail page shows
        // the logged-in user's id.
        Intent list = click(R.id.cl_personal_info_collect);
        assertEquals(PersonalInfoListActivity.class.getName(), name(list));
        PersonalInfoListActivity listPage = Robolectric.buildActivity(PersonalInfoListActivity.class, list).setup().get();
        RecyclerView rows = listPage.findViewById(R.id.rv_personal_info_list);
        waitFor(() -> rows.getChildCount() > 1);
        View account = rows.getChildAt(1);
        assertEquals("用户ID", ((TextView) account.findViewById(R.id.tv_personal_info_name)).getText().toString());
        assertEquals("已收集", ((TextView) account.findViewById(R.id.tv_personal_info_collect_status)).getText().toString());
        account.performClick();
        Intent detail = shadowOf(listPage).getNextStartedActivity();
        PersonalInfoDetailActivity detailPage = Robolectric.buildActivity(PersonalInfoDetailActivity.class, detail).setup().get();
        assertEquals(String.valueOf(userId),
                ((TextView) detailPage.findViewById(R.id.tv_personal_info_content_value)).getText().toString());
    }

    @Test
    public void thirdPartySdkListAndDetail() {
        // The first SDK row's name, the company on its detail page, and the privacy link's
        // WebViewActivity URL prefix and title are checked against fixed values.
        open();
        Intent list = click(R.id.cl_third_party_info_share);
        ThirdPartySdkListActivity listPage = Robolectric.buildActivity(ThirdPartySdkListActivity.class, list).setup().get();
        RecyclerView rows = listPage.findViewById(R.id.rv_third_party_sdk_list);
        waitFor(() -> rows.getChildCount() > 0);
        assertEquals("阿里云号码认证SDK", ((TextView) rows.getChildAt(0).findViewById(R.id.tv_sdk_name)).getText().toString());
        rows.getChildAt(0).performClick();
        Intent detail = shadowOf(listPage).getNextStartedActivity();
        ThirdPartySdkDetailActivity detailPage = Robolectric.buildActivity(ThirdPartySdkDetailActivity.class, detail).setup().get();
        assertEquals("阿里云计算有限公司", ((TextView) detailPage.findViewById(R.id.tv_sdk_company_value)).getText().toString());
        detailPage.findViewById(R.id.tv_sdk_privacy_url_value).performClick();
        Intent page = shadowOf(detailPage).getNextStartedActivity();
        assertEquals(WebViewActivity.class.getName(), name(page));
        assertTrue(page.getStringExtra("URL").startsWith("https://terms.aliyun.com/"));
        assertEquals("阿里云号码认证SDK", page.getStringExtra("title"));
    }
}
