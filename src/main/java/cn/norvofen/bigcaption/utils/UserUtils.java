package cn.norvofen.bigcaption.utils;

public class UserUtils {
    private static final String TAG = "UserUtils";

    /**
     * A new user would pick a role here, but this version of the app has no role selection page,
     * so the request is only logged.
     */
    public static void openRoleSelectPage(long userId) {
        LogUtils.logMessage(TAG, "openRoleSelectPage: no role selection page, userId = " + userId);
    }
}
