/*
 * Stand-in for com.umeng.socialize.ShareAction of the Umeng share SDK, which no registry serves.
 * Written from ShareAppActivity and InvitationShareActivity. It can hand nothing to QQ or WeChat:
 * share() reports through the callback that the platform's app is not installed when the package
 * manager does not know it, and otherwise that this build cannot share to it.
 */
package com.umeng.socialize;

import android.app.Activity;
import android.content.pm.PackageManager;

import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.media.UMImage;

public class ShareAction {
    private final Activity activity;
    private SHARE_MEDIA platform;
    private UMShareListener callback;

    public ShareAction(Activity activity) {
        this.activity = activity;
    }

    public ShareAction setPlatform(SHARE_MEDIA platform) {
        this.platform = platform;
        return this;
    }

    public ShareAction withMedia(UMImage media) {
        return this;
    }

    public ShareAction setCallback(UMShareListener callback) {
        this.callback = callback;
        return this;
    }

    public void share() {
        if (callback == null) {
            return;
        }
        try {
            activity.getPackageManager().getPackageInfo(platform.getAppPackage(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            callback.onError(platform, new Throwable(platform + " 客户端未安装"));
            return;
        }
        callback.onError(platform, new Throwable(platform + " 分享不可用（无友盟分享）"));
    }
}
