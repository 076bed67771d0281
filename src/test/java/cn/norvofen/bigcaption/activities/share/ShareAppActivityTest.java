package cn.norvofen.bigcaption.activities.share;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;

import cn.norvofen.bigcaption.AppTestBase;
import cn.norvofen.bigcaption.R;

import java.io.File;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class ShareAppActivityTest extends AppTestBase {

    @Test
    public void sharesThePosterImage() {
        ShareAppActivity share = Robolectric.buildActivity(ShareAppActivity.class).setup().get();
        File image = new File(RuntimeEnvironment.getApplication().getExternalCacheDir(), "share_app.jpg");
        waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
        assertTrue(image.length() > 0);

        // QQ counts as present (the QQ stand-in), but the Umeng stand-in finds no QQ app to hand it to
        share.findViewById(R.id.iv_qq_share).performClick();
        assertEquals("分享失败：QQ 客户端未安装", ShadowToast.getTextOfLatestToast());
        // without WeChat on the phone
        share.findViewById(R.id.iv_friend_circle).performClick();
        assertEquals("没有找到可以分享的应用", ShadowToast.getTextOfLatestToast());

        // WeChat present: the share goes to the Umeng stand-in, which cannot hand it over
        PackageInfo wechat = new PackageInfo();
        wechat.packageName = "com.tencent.mm";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(wechat);
        share.findViewById(R.id.iv_wx_share).performClick();
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("分享失败"));

        share.findViewById(R.id.iv_more).performClick();
        Intent chooser = shadowOf(share).getNextStartedActivity();
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("image/jpeg", send.getType());
        Uri uri = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("content", uri.getScheme());
        assertEquals("cn.norvofen.bigcaption.provider", uri.getAuthority());
        assertTrue(uri.getPath().endsWith("/share_app.jpg"));

        share.findViewById(R.id.tv_cancel).performClick();
        assertTrue(share.isFinishing());
    }
}
