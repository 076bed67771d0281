/*
 * Tests the finished works page. Each test seeds exported videos as files under
 * DCIM/huiyingbig/<owner>/ plus MediaStore video rows inserted through the content resolver, with
 * TestMedia installed first. It then opens MainActivity on the works tab and its second inner page
 * and checks which cells are listed, the play and share intents, deletion from the menu, and a
 * reload after an ExportSuccessEvent posted on EventBus. setUp logs in, so every test runs as one
 * user known before any row is seeded.
 */
package cn.norvofen.bigcaption.activities.main.works;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import cn.norvofen.bigcaption.AppTestBase;
import cn.norvofen.bigcaption.HomeLogin;
import cn.norvofen.bigcaption.R;
import cn.norvofen.bigcaption.TestMedia;
import cn.norvofen.bigcaption.activities.ProductDetailActivity;
import cn.norvofen.bigcaption.activities.main.MainActivity;
import cn.norvofen.bigcaption.event.ExportSuccessEvent;
import cn.norvofen.bigcaption.models.MediaFile;
import cn.norvofen.bigcaption.utils.AppPreferences;
import cn.norvofen.bigcaption.utils.WindowUtils;

import java.io.File;
import java.nio.file.Files;

import org.greenrobot.eventbus.EventBus;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

public class FinishedWorksFragmentTest extends AppTestBase {

    private long userId;
    private MainActivity main;

    @Before
    public void setUp() throws Exception {
        WindowUtils.debugEnabled = true;
        AppPreferences.getInstance(RuntimeEnvironment.getApplication()).setAgreeWithBpPolicy(true);
        grantStorage();
        // TestMedia.install comes before any MediaStore insert, and the login comes last so userId
        // is set before exported is called.
        TestMedia.install();
        userId = HomeLogin.login("13800000020");
    }

    /** An exported video of the given user, as the export leaves it: a file and its MediaStore row. */
    private long exported(long owner, String name, boolean keepFile) throws Exception {
        // Writes the DATA column with the file's path.
        return exported(owner, name, keepFile, true);
    }

    /** withData false: a row with only RELATIVE_PATH and DISPLAY_NAME, as MediaStore may give from Android R on. */
    private long exported(long owner, String name, boolean keepFile, boolean withData) throws Exception {
        // Each owner gets its own folder named by user id. The page picks rows by this folder.
        String relative = "DCIM/huiyingbig/" + owner + "/";
        File file = new File(Environment.getExternalStorageDirectory(), relative + name);
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), new byte[100]);
        ContentValues values = new ContentValues();
        // With withData false the DATA column is stored as null, so the page must build the path
        // from RELATIVE_PATH and DISPLAY_NAME.
        values.put(MediaStore.Video.Media.DATA, withData ? file.getPath() : null);
        // 90500 ms is 90 whole seconds, which the grid shows as "01:30".
        values.put(MediaStore.Video.Media.DURATION, 90500);
        values.put(MediaStore.Video.Media.RELATIVE_PATH, relative);
        values.put(MediaStore.Video.Media.DISPLAY_NAME, name);
        Uri uri = RuntimeEnvironment.getApplication().getContentResolver()
                .insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, values);
        // keepFile false deletes the file after its row is inserted, leaving a MediaStore row with
        // no file behind it, like "gone.mp4" below.
        if (!keepFile) {
            file.delete();
        }
        // Returns the MediaStore id, which the share tests turn back into the expected
        // EXTRA_STREAM content URI.
        return ContentUris.parseId(uri);
    }

    /**
     * Switches two pagers: the main one to the works tab, then the works fragment's inner pager to
     * page 1, where the FinishedWorksFragment is found among the child fragments.
     */
    private RecyclerView openFinished() {
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ((ViewPager) main.findViewById(R.id.viewpager_main)).setCurrentItem(1, false);
        waitFor(() -> true);
        Fragment works = MainActivity.getWorksFragment(main);
        ((ViewPager) works.getView().findViewById(R.id.viewpager_works)).setCurrentItem(1, false);
        waitFor(() -> true);
        for (Fragment f : works.getChildFragmentManager().getFragments()) {
            if (f instanceof FinishedWorksFragment) {
                return f.getView().findViewById(R.id.rv_video_list);
            }
        }
        throw new AssertionError("no finished works page");
    }

    /** Grid cells, without the footer the adapter adds after them. */
    private static int cells(RecyclerView grid) {
        // Subtracts the footer item. For an empty adapter that reports 0, Math.max gives 0 instead
        // of -1.
        return Math.max(0, grid.getAdapter().getItemCount() - 1);
    }

    @Test
    public void listsOwnExportsAndReloadsAfterExport() throws Exception {
        // Of the four rows only "mine.mp4" should be listed: one belongs to another user, one has
        // no file, and one sits in a folder whose name only begins with this user's id.
        exported(userId, "mine.mp4", true);
        exported(userId + 1, "other.mp4", true);
        // a user whose id starts with this user's id
        exported(Long.parseLong(userId + "7"), "prefixed.mp4", true);
        exported(userId, "gone.mp4", false);
        RecyclerView grid = openFinished();
        waitFor(() -> cells(grid) == 1 && grid.getChildCount() > 0);
        assertEquals("01:30", ((TextView) grid.getChildAt(0).findViewById(R.id.tv_work_duration)).getText());

        // The new row has no DATA. Posting ExportSuccessEvent makes the page reload, after which
        // it holds two cells.
        exported(userId, "new.mp4", true, false);
        EventBus.getDefault().post(new ExportSuccessEvent());
        waitFor(() -> cells(grid) == 2 && grid.getChildCount() > 1);
        java.util.Set<String> paths = new java.util.HashSet<>();
        // Clicks both cells and collects the "video_file" paths into a set, so the assertion does
        // not depend on cell order.
        for (int i = 0; i < 2; i++) {
            grid.getChildAt(i).performClick();
            paths.add(((MediaFile) shadowOf(main).getNextStartedActivity().getParcelableExtra("video_file")).getPath());
        }
        // the path of the row without DATA is put together from its relative path and name
        assertTrue(paths.contains(new File(Environment.getExternalStorageDirectory(),
                "DCIM/huiyingbig/" + userId + "/new.mp4").getPath()));
    }

    @Test
    public void playAndShareAnExport() throws Exception {
        long id = exported(userId, "mine.mp4", true);
        RecyclerView grid = openFinished();
        waitFor(() -> cells(grid) == 1 && grid.getChildCount() > 0);
        grid.getChildAt(0).performClick();
        Intent play = shadowOf(main).getNextStartedActivity();
        assertEquals(ProductDetailActivity.class.getName(), play.getComponent().getClassName());
        MediaFile file = play.getParcelableExtra("video_file");
        assertTrue(file.getPath().endsWith("huiyingbig/" + userId + "/mine.mp4"));

        // The play intent is reused to build ProductDetailActivity, so its share button works on
        // the same MediaFile.
        ProductDetailActivity detail = Robolectric.buildActivity(ProductDetailActivity.class, play).setup().get();
        detail.findViewById(R.id.ib_share).performClick();
        Intent chooser = shadowOf(detail).getNextStartedActivity();
        // The started intent is a chooser wrapping the ACTION_SEND intent in EXTRA_INTENT. The
        // stream is the content URI of the MediaStore row, not a file URI.
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("video/mp4", send.getType());
        assertEquals(ContentUris.withAppendedId(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, id),
                send.getParcelableExtra(Intent.EXTRA_STREAM));
    }

    @Test
    public void shareAndDeleteFromMenu() throws Exception {
        long id = exported(userId, "mine.mp4", true);
        RecyclerView grid = openFinished();
        waitFor(() -> cells(grid) == 1 && grid.getChildCount() > 0);
        String path = new File(Environment.getExternalStorageDirectory(), "DCIM/huiyingbig/" + userId + "/mine.mp4").getPath();

        grid.getChildAt(0).findViewById(R.id.iv_work_menu).performClick();
        View popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        // The popup's top button shares in the same way as the detail page does.
        popup.findViewById(R.id.tv_popup_top_button).performClick();
        Intent send = shadowOf(main).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals(ContentUris.withAppendedId(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, id),
                send.getParcelableExtra(Intent.EXTRA_STREAM));

        // The menu is opened again for the delete button, which asks for confirmation through a
        // dialog.
        grid.getChildAt(0).findViewById(R.id.iv_work_menu).performClick();
        popup.findViewById(R.id.tv_popup_bottom_button).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.tv_confirm).performClick();
        // Deleting removes the file, the MediaStore row (getVideoIdByPath gives -1), and the cell.
        assertFalse(new File(path).exists());
        assertEquals(-1, cn.norvofen.bigcaption.utils.FileUtil.getVideoIdByPath(path));
        assertEquals(0, cells(grid));
        // The first broadcast the application sent is a media-scanner request for the deleted
        // file's URI.
        Intent scan = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().get(0);
        assertEquals(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, scan.getAction());
        assertEquals(Uri.fromFile(new File(path)), scan.getData());
    }
}
