/*
 * Checks the app-share page: it copies the bundled share image to share_app.jpg in the external
 * cache while a dialog shows. It also checks that the two WeChat buttons only toast when WeChat is
 * absent, that "more" wraps a JPEG send in a chooser, and that cancel finishes the page.
 */
package cn.norvofen.bigcaption.activities.share;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;

import cn.norvofen.bigcaption.AppTestBase;
import cn.norvofen.bigcaption.R;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class ShareAppActivityTest extends AppTestBase {

    @Test
    public void sharesThePosterImage() throws Exception {
        ShareAppActivity share = Robolectric.buildActivity(ShareAppActivity.class).setup().get();
        File image = new File(RuntimeEnvironment.getApplication().getExternalCacheDir(), "share_app.jpg");
        // The dialog shown while the poster is written is dismissed when the file is ready, so the
        // file is read only after that.
        waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
        // the poster saved is the app's share image
        Bitmap poster = BitmapFactory.decodeResource(share.getResources(), R.drawable.share_app);
        Bitmap saved = BitmapFactory.decodeFile(image.getPath());
        // Only the dimensions are compared, because re-encoding as JPEG can change pixel values.
        assertEquals(poster.getWidth(), saved.getWidth());
        assertEquals(poster.getHeight(), saved.getHeight());

        // without WeChat on the phone, both WeChat buttons say there is no app to share to
        share.findViewById(R.id.iv_wx_share).performClick();
        assertEquals(share.getString(R.string.text_not_to_find_app), ShadowToast.getTextOfLatestToast());
        // Clearing the toast makes the next assertion prove that the second button raised its own
        // toast.
        ShadowToast.reset();
        share.findViewById(R.id.iv_friend_circle).performClick();
        assertEquals(share.getString(R.string.text_not_to_find_app), ShadowToast.getTextOfLatestToast());

        // "more" offers the saved poster to any app through the app's file provider
        share.findViewById(R.id.iv_more).performClick();
        Intent chooser = shadowOf(share).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("image/jpeg", send.getType());
        Uri uri = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("cn.norvofen.bigcaption.provider", uri.getAuthority());
        // Reading the uri back through the content resolver proves the provider serves exactly the
        // saved file's bytes.
        try (InputStream in = share.getContentResolver().openInputStream(uri)) {
            assertArrayEquals(Files.readAllBytes(image.toPath()), in.readAllBytes());
        }

        share.findViewById(R.id.tv_cancel).performClick();
        assertTrue(share.isFinishing());
    }
}
