package cn.norvofen.bigcaption.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import cn.norvofen.bigcaption.AppTestBase;
import cn.norvofen.bigcaption.activities.main.MainActivity;
import cn.norvofen.bigcaption.activities.splash.SplashActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

public class StartTest extends AppTestBase {

    @Test
    public void splashOpensMain() {
        ActivityController<SplashActivity> splash = Robolectric.buildActivity(SplashActivity.class,
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup();
        waitFor(() -> shadowOf(splash.get()).peekNextStartedActivity() != null);
        Intent next = shadowOf(splash.get()).peekNextStartedActivity();
        assertNotNull(next);
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
    }
}
