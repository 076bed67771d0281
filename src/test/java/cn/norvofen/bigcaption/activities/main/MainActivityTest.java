/*
 * Checks how MainActivity reacts at start to StandInServer's replies. The cases are a maintenance
 * notice that ends the activity, an expired token that logs the user out, a forced update, and a
 * splash image list that is stored and downloaded. Results are read from dialogs, from intents
 * started on the application, and from AppPreferences and DBManager. The two static helpers are
 * package-visible, and HomePageFragmentTest reuses startedFromApp.
 */
package cn.norvofen.bigcaption.activities.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.widget.TextView;

import cn.norvofen.bigcaption.AppTestBase;
import cn.norvofen.bigcaption.HomeLogin;
import cn.norvofen.bigcaption.R;
import cn.norvofen.bigcaption.activities.AppUpdateActivity;
import cn.norvofen.bigcaption.activities.login.OneKeyLoginActivity;
import cn.norvofen.bigcaption.db.DBManager;
import cn.norvofen.bigcaption.db.SplashImage;
import cn.norvofen.bigcaption.manager.AccountManager;
import cn.norvofen.bigcaption.service.download.DownloadService;
import cn.norvofen.bigcaption.utils.AppPreferences;
import cn.norvofen.bigcaption.utils.Md5Utils;
import cn.norvofen.bigcaption.utils.WindowUtils;

import java.io.File;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDialog;

import stubs.server.StandInServer;

public class MainActivityTest extends AppTestBase {

    @Before
    public void notYetInitialised() {
        // Runs before each test so WindowUtils.debugEnabled starts false, whatever an earlier test
        // left.
        WindowUtils.debugEnabled = false;
    }

    /**
     * Returns the first showing dialog whose view with this id holds exactly this text, or null.
     * contentEquals compares characters only, so styled text still matches.
     */
    static Dialog shownDialogWith(int viewId, String text) {
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            TextView v = d.findViewById(viewId);
            if (d.isShowing() && v != null && text.contentEquals(v.getText())) {
                return d;
            }
        }
        return null;
    }

    /**
     * Drains the application's queue of started activities until one targets the class, and
     * returns it or null. Every intent passed over is removed from the queue, and intents without
     * a component are skipped.
     */
    static Intent startedFromApp(Class<?> type) {
        ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
        for (Intent i = app.getNextStartedActivity(); i != null; i = app.getNextStartedActivity()) {
            if (i.getComponent() != null && i.getComponent().getClassName().equals(type.getName())) {
                return i;
            }
        }
        return null;
    }

    @Test
    public void maintenanceNoticeFinishesMain() {
        StandInServer.setMaintenance("系统维护中，请稍后再试");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The maintenance text arrives as the dialog title, and confirming it finishes
        // MainActivity.
        waitFor(() -> shownDialogWith(R.id.tv_dialog_title, "系统维护中，请稍后再试") != null);
        shownDialogWith(R.id.tv_dialog_title, "系统维护中，请稍后再试").findViewById(R.id.tv_confirm).performClick();
        assertTrue(main.isFinishing());
    }

    @Test
    public void expiredSessionClearsLoginAndOpensOneKeyLogin() throws Exception {
        HomeLogin.login("13800000002");
        // The token saved by the login is expired on the server, so the launch's requests carry an
        // invalid token.
        StandInServer.expireToken(AppPreferences.getInstance(RuntimeEnvironment.getApplication()).getUserToken());
        Robolectric.buildActivity(MainActivity.class).setup();
        // The app must drop the login: the user id goes back to -1 and the saved token is emptied.
        waitFor(() -> AccountManager.userId == -1);
        assertEquals("", AppPreferences.getInstance(RuntimeEnvironment.getApplication()).getUserToken());
        waitFor(() -> true);
        Intent login = startedFromApp(OneKeyLoginActivity.class);
        assertNotNull(login);
        // The login intent is looked for on the application's queue. It must carry
        // FLAG_ACTIVITY_NEW_TASK, which Android requires for starts made outside an activity.
        assertTrue((login.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
    }

    @Test
    public void forcedUpdateOpensUpdateScreen() throws Exception {
        StandInServer.setAppUpdate(10030, "2.4.0", "新版本", true);
        Robolectric.buildActivity(MainActivity.class).setup();
        Intent[] update = new Intent[1];
        waitFor(() -> (update[0] = startedFromApp(AppUpdateActivity.class)) != null);
        // The update info travels as a JSON string, with isForceUpdate set to 1 for a forced
        // update.
        JSONObject info = new JSONObject(update[0].getStringExtra("app-update-info"));
        assertEquals(1, info.getInt("isForceUpdate"));
        assertEquals("2.4.0", info.getString("versionName"));

        // a forced update cannot be put off: no "later", back stays, "update" opens the download
        AppUpdateActivity screen = Robolectric.buildActivity(AppUpdateActivity.class, update[0]).setup().get();
        assertEquals("新版本", ((TextView) screen.findViewById(R.id.tv_app_update_content)).getText().toString());
        // The later button is gone and back is ignored. After the update button, the screen is
        // still open.
        assertEquals(android.view.View.GONE, screen.findViewById(R.id.tv_app_update_later).getVisibility());
        screen.onBackPressed();
        screen.findViewById(R.id.tv_app_update_now).performClick();
        assertTrue(!screen.isFinishing());
        Intent download = shadowOf(screen).getNextStartedActivity();
        // The update button starts an ACTION_VIEW intent whose data is the downloadUrl from the
        // same JSON.
        assertEquals(Intent.ACTION_VIEW, download.getAction());
        assertEquals(info.getString("downloadUrl"), download.getDataString());
    }

    @Test
    public void splashListIsStoredAndImagesDownloaded() {
        AppPreferences.getInstance(RuntimeEnvironment.getApplication()).setAgreeWithBpPolicy(true);
        Robolectric.buildActivity(MainActivity.class).setup();
        // Two splash entries are stored first. The queued DownloadService intent is then run by
        // hand, as Robolectric does not run started services.
        waitFor(() -> DBManager.getInstance().queryAllSplashImage().size() == 2);
        waitFor(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedService() != null);
        Intent service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        Robolectric.buildIntentService(DownloadService.class, service).create().handleIntent();
        waitFor(() -> AppPreferences.getInstance(RuntimeEnvironment.getApplication()).getAdImageId() == 1);
        List<SplashImage> images = DBManager.getInstance().queryAllSplashImage();
        // Each image file must lie under the external cache's splash folder, and its
        // Md5Utils.fileMd5 must equal the stored MD5.
        for (SplashImage image : images) {
            File file = new File(image.getLocalImagePath());
            assertTrue(file.getPath().startsWith(RuntimeEnvironment.getApplication().getExternalCacheDir() + "/splash/"));
            assertEquals(image.getImageMd5(), Md5Utils.fileMd5(file));
        }
        assertTrue(AppPreferences.getInstance(RuntimeEnvironment.getApplication()).getLastGetSplashTime() > 0);
    }
}
