/*
 * Reads the installed app's own version code and version name from PackageManager, using the
 * package name taken from Application.appContext. The two methods run the same query
 * independently, and each one prints and swallows NameNotFoundException.
 */
package cn.norvofen.bigcaption.utils;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import cn.norvofen.bigcaption.Application;

public class AppVersionUtils {

    /**
     * Application.appContext must be set before this is called. Returns 0 if the package lookup
     * fails.
     */
    public static int getVersionCode() {
        int versionCode = 0;

        try {
            PackageInfo pi = Application.appContext.getPackageManager().getPackageInfo(Application.appContext.getPackageName(), 0);
            versionCode = pi.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        return versionCode;
    }

    /**
     * Does the same lookup as getVersionCode and yields the versionName, or an empty string when
     * the lookup throws NameNotFoundException.
     */
    public static String getVersionName() {
        String versionName = "";

        try {
            PackageInfo pi = Application.appContext.getPackageManager().getPackageInfo(Application.appContext.getPackageName(), 0);
            versionName = pi.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        return versionName;
    }

}
