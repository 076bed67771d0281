/*
 * Handles a failed share by logging the platform and error message, then showing a short toast
 * with the message. The toast uses the application context rather than an activity.
 */
package cn.norvofen.bigcaption.listener;

import android.widget.Toast;

import cn.norvofen.bigcaption.Application;
import cn.norvofen.bigcaption.utils.Logger;

import com.umeng.socialize.UMShareListener;
import com.umeng.socialize.bean.SHARE_MEDIA;

/**
 * 分享的默认回调：记录日志，提示分享失败
 */
public class DefaultShareListener implements UMShareListener {
    private static final String TAG = "DefaultShareListener";

    @Override
    public void onError(SHARE_MEDIA platform, Throwable t) {
        Logger.debug(TAG, "onError: " + platform + " " + t.getMessage());
        Toast.makeText(Application.appContext, "分享失败：" + t.getMessage(), Toast.LENGTH_SHORT).show();
    }
}
