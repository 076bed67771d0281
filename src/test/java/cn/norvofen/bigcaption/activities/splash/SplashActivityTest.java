/*
 * Tests the launcher start. On a new version it copies bundled fonts, effects, watermarks and a
 * template package into the files dir, unpacks the template, reports one install to the server,
 * stores the version code, and goes on to MainActivity. A start of the same version repeats none
 * of this, and a server maintenance notice is shown in a dialog before continuing.
 */
package cn.norvofen.bigcaption.activities.splash;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.widget.TextView;

import cn.norvofen.bigcaption.AppTestBase;
import cn.norvofen.bigcaption.HomeLogin;
import cn.norvofen.bigcaption.R;
import cn.norvofen.bigcaption.activities.main.MainActivity;
import cn.norvofen.bigcaption.utils.AppPreferences;
import cn.norvofen.bigcaption.utils.AppVersionUtils;

import java.io.File;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import stubs.server.StandInServer;

public class SplashActivityTest extends AppTestBase {

    /**
     * Every launch has to reach MainActivity; the check consumes the started intent so the next
     * launch is measured on its own.
     */
    private static SplashActivity launch() {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class,
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup().get();
        waitFor(() -> shadowOf(splash).peekNextStartedActivity() != null);
        assertEquals(MainActivity.class.getName(),
                shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
        return splash;
    }

    @Test
    public void maintenanceNoticeOnTheUpgradeReport() throws Exception {
        HomeLogin.login("13800000005");
        // The notice text comes back in the upgrade report and is shown as the dialog title.
        StandInServer.setMaintenance("今晚 23:00 维护");
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class,
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup().get();
        waitFor(() -> ShadowDialog.getLatestDialog() != null);
        TextView text = ShadowDialog.getLatestDialog().findViewById(R.id.tv_dialog_title);
        assertEquals("今晚 23:00 维护", text.getText().toString());
        ShadowDialog.getLatestDialog().findViewById(R.id.tv_confirm).performClick();
        // Only after the notice is confirmed does the splash go on to start an activity.
        waitFor(() -> shadowOf(splash).peekNextStartedActivity() != null);
    }

    @Test
    public void upgradeCopiesAssetsAndReportsInstall() throws Exception {
        long userId = HomeLogin.login("13800000001");
        launch();
        Context app = RuntimeEnvironment.getApplication();
        File files = app.getFilesDir();
        assertTrue(new File(files, "font/0.ttf").isFile());
        assertTrue(new File(files, "effect/musical_dance").list().length > 0);
        assertTrue(new File(files, "effect/dynamic_lyric/arrow_and_heart.gif").isFile());
        assertTrue(new File(files, "watermark/normal/1001/config.json").isFile());
        assertTrue(new File(files, "watermark/vip/2001/config.json").isFile());
        // the template package is unpacked: its parts are opened and the archives removed
        assertTrue(new File(files, "template/0/config.json").isFile());
        // The .bpcts archive is removed once its contents are unpacked into template/0.
        assertTrue(!new File(files, "template/0.bpcts").exists());
        assertEquals(1, StandInServer.coverInstalls(userId));
        // Storing the current version code is what makes the next start skip the copy.
        assertEquals(AppVersionUtils.getVersionCode(), AppPreferences.getInstance(app).getCurrentVersionCode());

        // the next start of the same version copies nothing and reports nothing
        new File(files, "font/0.ttf").delete();
        launch();
        assertTrue(!new File(files, "font/0.ttf").exists());
        assertEquals(1, StandInServer.coverInstalls(userId));
    }
}
