package cn.norvofen.bigcaption.utils;

import android.app.Activity;
import android.content.Intent;

public class QqHelper {
    private static final String QQ_PACKAGE = "com.tencent.mobileqq";

    /**
     * Opens the QQ app. Returns false when it is not installed.
     */
    public static boolean openQq(Activity activity) {
        Intent intent = activity.getPackageManager().getLaunchIntentForPackage(QQ_PACKAGE);
        if (intent == null) {
            return false;
        }
        activity.startActivity(intent);
        return true;
    }
}
