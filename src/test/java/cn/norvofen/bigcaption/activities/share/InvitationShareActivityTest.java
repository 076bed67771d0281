/*
 * Checks that the invitation page draws a poster holding the user's invite code, saves it to the
 * external cache as share.jpg at screen size, then either opens a share chooser or, for the WeChat
 * channel, closes without starting another activity. Both tests read the same cache file, so each
 * one logs in first.
 */
package cn.norvofen.bigcaption.activities.share;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.widget.TextView;

import cn.norvofen.bigcaption.AppTestBase;
import cn.norvofen.bigcaption.HomeLogin;
import cn.norvofen.bigcaption.R;

import java.io.File;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

public class InvitationShareActivityTest extends AppTestBase {

    @Test
    public void rendersThePosterAndOpensTheChooser() throws Exception {
        // The returned id is the input to the expected invite code below.
        long userId = HomeLogin.login("13800000080");
        // Channel "4" takes the path that ends in a chooser, so the test waits for a started
        // activity rather than for the page to finish.
        InvitationShareActivity invite = Robolectric.buildActivity(InvitationShareActivity.class,
                new Intent().putExtra("share_channel", "4")).setup().get();
        waitFor(() -> shadowOf(invite).peekNextStartedActivity() != null);
        // The code is "BC" plus userId*7919+104729 in upper-case base 36; for an id of 1 that is
        // 112648, which is "2EX4", giving "BC2EX4".
        String code = "BC" + Long.toString(userId * 7919 + 104729, 36).toUpperCase();
        assertEquals(code, ((TextView) invite.inviteView.findViewById(R.id.intent_code)).getText().toString());

        // The poster file must match the screen size the activity measured, so the saved image is
        // the full rendered view.
        File poster = new File(RuntimeEnvironment.getApplication().getExternalCacheDir(), "share.jpg");
        Bitmap saved = BitmapFactory.decodeFile(poster.getPath());
        assertEquals(invite.screenWidth, saved.getWidth());
        assertEquals(invite.screenHeight, saved.getHeight());

        // The started activity is the chooser, and the real send intent travels inside it as
        // EXTRA_INTENT.
        Intent send = shadowOf(invite).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        Uri uri = send.getParcelableExtra(Intent.EXTRA_STREAM);
        // The stream is offered through the app's file provider authority, not as a raw file path.
        assertEquals("cn.norvofen.bigcaption.provider", uri.getAuthority());
        assertTrue(uri.getPath().endsWith("/share.jpg"));
        assertTrue(invite.isFinishing());
    }

    @Test
    public void weChatChannelSharesThePosterWithoutTheChooser() throws Exception {
        HomeLogin.login("13800000081");
        InvitationShareActivity invite = Robolectric.buildActivity(InvitationShareActivity.class,
                new Intent().putExtra("share_channel", "1")).setup().get();
        // No activity is started on this channel, so finishing is the only signal that rendering
        // is done.
        waitFor(invite::isFinishing);
        // the poster is rendered for WeChat and the page closes without opening the chooser
        File poster = new File(RuntimeEnvironment.getApplication().getExternalCacheDir(), "share.jpg");
        assertEquals(invite.screenWidth, BitmapFactory.decodeFile(poster.getPath()).getWidth());
        assertNull(shadowOf(invite).getNextStartedActivity());
    }
}
