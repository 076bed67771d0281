/*
 * Static helpers that read screen metrics, convert dp to pixels and report device identifiers. The
 * screen sizes and getDensity use the given context's resources. The dp conversions use
 * Resources.getSystem(), so they need no context.
 */
package cn.norvofen.bigcaption.utils;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import androidx.core.content.ContextCompat;

/**
 * 屏幕尺寸、dp/px 换算与设备信息
 */
public class DisplayUtils {

    public static float getDensity(Context context) {
        return context.getResources().getDisplayMetrics().density;
    }

    public static float dpToPxFloat(float dp) {
        // At a system density of 2.0, 12.5 dp gives 25.0.
        return dp * Resources.getSystem().getDisplayMetrics().density;
    }

    /**
     * Rounded to the nearest pixel.
     */
    public static int dpToPx(float dp) {
        // Adding 0.5 before the cast rounds half up for positive values: 3 dp at density 1.5 is
        // 4.5, becomes 5.0 and casts to 5. Negative values are cut toward zero instead.
        return (int) (dpToPxFloat(dp) + 0.5f);
    }

    public static int getScreenWidth(Context context) {
        return context.getResources().getDisplayMetrics().widthPixels;
    }

    public static int getScreenHeight(Context context) {
        return context.getResources().getDisplayMetrics().heightPixels;
    }

    /**
     * 0 when the system does not define the status bar height.
     */
    public static int getStatusBarHeight(Context context) {
        Resources res = context.getResources();
        // getIdentifier returns 0 when the framework defines no such dimen, which the id > 0 test
        // catches.
        int id = res.getIdentifier("status_bar_height", "dimen", "android");
        return id > 0 ? res.getDimensionPixelSize(id) : 0;
    }

    public static String getDeviceBrand() {
        return Build.BRAND;
    }

    public static String getDeviceModel() {
        return Build.MODEL;
    }

    public static String getDeviceManufacturer() {
        return Build.MANUFACTURER;
    }

    public static String getAndroidVersion() {
        return Build.VERSION.RELEASE;
    }

    public static String getAndroidId(Context context) {
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    /**
     * The phone's device id (IMEI). "" without the READ_PHONE_STATE permission or where the
     * system no longer gives it to apps (Android 10 and later).
     */
    public static String getDeviceId(Context context) {
        // Checking the permission first skips the TelephonyManager call when it is missing.
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.READ_PHONE_STATE)
                != PackageManager.PERMISSION_GRANTED) {
            return "";
        }
        try {
            TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            // A missing telephony service and a null id both end as "".
            String id = tm == null ? null : tm.getDeviceId();
            return id == null ? "" : id;
        } catch (SecurityException e) {
            return "";
        }
    }
}
