/*
 * A single Robolectric test walks the app launch: it resolves the launcher activity from the
 * package manager, builds it, waits until it starts another activity, and builds that one from the
 * captured intent. After the looper has run for two seconds, it switches the first ViewPager in
 * the view tree to each page and records a picture of the window and of any newly shown dialog.
 * Pictures are drawn with View.draw under native graphics and written as PNG files. The static set
 * of dialogs ensures each dialog is written only once.
 */
package cn.norvofen.bigcaption;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;
import java.util.HashSet;
import java.util.Set;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

/**
 * The start command (README): launches the app from its launcher activity against the stand-in
 * server, follows it from SplashActivity to MainActivity and its three tabs, and saves a picture
 * of each screen under target/screens/.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart extends AppTestBase {

    @Test
    public void start() throws Exception {
        // setup() runs the activity through create, start and resume; the intent matches how the
        // launcher opens it.
        Activity splash = Robolectric.buildActivity(Class.forName(launcherActivity()).asSubclass(Activity.class),
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup().get();
        save(splash, "1-splash");
        // Waits until the splash page queues its next activity, failing after waitFor's 15 s
        // limit.
        waitFor(() -> shadowOf(splash).peekNextStartedActivity() != null);
        // Takes the queued intent, so it is not seen again.
        Intent next = shadowOf(splash).getNextStartedActivity();
        // The intent is passed on so its extras reach the main page.
        Activity main = Robolectric.buildActivity(Class.forName(next.getComponent().getClassName())
                .asSubclass(Activity.class), next).setup().get();
        // two seconds for the first answers from the server and the images they name
        long settled = System.currentTimeMillis() + 2000;
        // The condition turns true only with time, so the looper keeps idling in 50 ms rounds
        // until then.
        waitFor(() -> System.currentTimeMillis() > settled);
        int[] tabs = {0, 1, 2};
        String[] names = {"2-home", "3-works", "4-mine"};
        for (int i : tabs) {
            // Searched again each round from the decor view; with no pager, all three pictures
            // show the same page.
            androidx.viewpager.widget.ViewPager pager = findPager(main.getWindow().getDecorView());
            if (pager != null) {
                pager.setCurrentItem(i, false);
            }
            // A condition that is already true gives exactly one 50 ms looper round, so the page
            // switch is laid out before the picture.
            waitFor(() -> true);
            save(main, names[i]);
            saveDialogs(names[i]);
        }
    }

    /**
     * Dialogs already written are skipped, and its size numbers the files.
     */
    private static final Set<Dialog> savedDialogs = new HashSet<>();

    private static void saveDialogs(String screen) throws Exception {
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog.isShowing() && savedDialogs.add(dialog)) {
                // The number counts every dialog saved so far, not per screen: a first dialog on
                // home gives "2-home-dialog1", and a next one on works gives "3-works-dialog2".
                save(dialog.getWindow().getDecorView(), screen + "-dialog" + savedDialogs.size());
            }
        }
    }

    private static String launcherActivity() {
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage("cn.norvofen.bigcaption");
        return org.robolectric.RuntimeEnvironment.getApplication().getPackageManager()
                .queryIntentActivities(launch, 0).get(0).activityInfo.name;
    }

    /**
     * Depth-first search that returns the first pager in child order.
     */
    private static androidx.viewpager.widget.ViewPager findPager(View view) {
        if (view instanceof androidx.viewpager.widget.ViewPager) {
            return (androidx.viewpager.widget.ViewPager) view;
        }
        if (view instanceof android.view.ViewGroup) {
            android.view.ViewGroup group = (android.view.ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                androidx.viewpager.widget.ViewPager found = findPager(group.getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private static void save(Activity activity, String name) throws Exception {
        save(activity.getWindow().getDecorView(), name);
    }

    private static void save(View root, String name) throws Exception {
        // At least 1×1, because createBitmap rejects a zero size for a view that was never laid
        // out.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()),
                Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // Relative to the test's working directory.
        File dir = new File("target/screens");
        dir.mkdirs();
        try (FileOutputStream out = new FileOutputStream(new File(dir, name + ".png"))) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
