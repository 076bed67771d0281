/*
 * Collects facts about the running app, other installed packages and the device from Android
 * system services, and builds a device info query string from them. getInfoQuery builds that
 * string once from the package, version, DisplayUtils device data, AppPreferences values, the
 * Application channel and install source, and an optional SIM country. It then keeps the string in
 * a static field until refreshInfoQuery rebuilds it. The version name is cached the same way,
 * while the other lookups query PackageManager, LocationManager or ActivityManager on every call.
 */
package cn.norvofen.bigcaption.utils;

import android.Manifest;
import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import cn.norvofen.bigcaption.Application;

import java.util.List;
import java.util.Locale;

public class AppUtils {
    /**
     * Cached result of buildInfoQuery; null until getInfoQuery or refreshInfoQuery first runs.
     */
    private static String infoParams;
    /**
     * Cached by getVersionName; it stays null after a failed lookup, so the next call tries again.
     */
    private static String versionName;
    public static String[] storagePermissions = new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE};

    /**
     * True when either the GPS or the network location provider is switched on; one enabled
     * provider is enough.
     */
    public static final boolean isLocationEnabled(final Context context) {
        final LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        final boolean gpsEnabled = manager.isProviderEnabled(LocationManager.GPS_PROVIDER);
        final boolean networkEnabled = manager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);

        return gpsEnabled || networkEnabled;
    }
    /**
     * A package counts as installed when getApplicationInfo finds it, and NameNotFoundException is
     * the only signal used; a null name gives false without any lookup.
     */
    public static boolean isPackageInstalled(Context context, final String packageName){
        if(packageName==null){
            return false;
        }
        final PackageManager packageManager =context.getPackageManager();
        boolean found = true;
        try{
            packageManager.getApplicationInfo(packageName,0);
        }catch (PackageManager.NameNotFoundException e){
            found = false;
        }
        return found;
    }
    /**
     * Builds an ampersand-separated key=value string with keys a to p, then fp and q, e.g. it
     * starts a=<package>&b=Android&c=<version name>. Values are joined as they are, so a null
     * value such as a missing version name appears as the text null.
     */
    private static String buildInfoQuery(Context context) {
        StringBuilder builder = new StringBuilder();
        builder.append("a=" + getPackageName(context)).append("&b=" + "Android").append("&c=" + getVersionName(context))
                .append("&d=" + DisplayUtils.getAndroidVersion())
                .append("&e=" + DisplayUtils.getDeviceModel()).append("&f=" + Locale.getDefault().getLanguage()).
                append("&g=" + Locale.getDefault().getCountry()).append("&h=" + DisplayUtils.getDeviceBrand()).append("&i=" + DisplayUtils.getDeviceManufacturer())
                .append("&j=" + Application.channel).append("&k=" + DisplayUtils.getDeviceId(context)).append("&l=" + DisplayUtils.getScreenWidth(context))
                .append("&m=" + DisplayUtils.getScreenHeight(context)).append("&n=" + getVersionCode(context)).append("&o=" + AppPreferences.getInstance(context).getUserId()).append("&p=" + Application.installSource)
                .append("&fp=" + AppPreferences.getInstance(context).getStringValueOrDefault("pref_first_channel", "unknown"));
        String countryCode = null;
        // The SIM country is read only after the user has agreed to the policy held in
        // AppPreferences. Any exception from the telephony lookup is swallowed and leaves the code
        // null.
        if (AppPreferences.getInstance(context).isAgreeWithBpPolicy()) {
            try {
                TelephonyManager manager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
                if (manager != null) {
                    countryCode = manager.getSimCountryIso();
                }
            } catch (Exception ex) {
            }
        }

        String country = "unknown";
        // An empty or null SIM country, including the case where consent was not given, becomes
        // q=unknown.
        builder.append("&q=" + (!TextUtils.isEmpty(countryCode) ? countryCode : country));
        return builder.toString();
    }

    /**
     * Returns the label of this app's own package, or null if the package lookup fails.
     */
    public static String getAppName(final Context context) {
        try {
            final PackageManager pm = context.getPackageManager();
            final ApplicationInfo ai = pm.getApplicationInfo(getPackageName(context), 0);
            final String applicationName = (String) pm.getApplicationLabel(ai);
            return applicationName;
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }

    /**
     * Reads the package name back through PackageManager and returns null on any exception rather
     * than falling back to the Context value.
     */
    public static String getPackageName(Context context) {
        String packageName;
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(
                    context.getPackageName(), 0);
            packageName = info.packageName;
        } catch (Exception e) {
            return null;
        }
        return packageName;
    }

    /**
     * Yields 0 when the package lookup fails, and prints the stack trace instead of throwing.
     */
    public static int getVersionCode(Context context) {
        int code = 0;
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(
                    context.getPackageName(), 0);
            code = info.versionCode;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return code;
    }

    public static String getVersionName(Context context) {
        if (versionName == null) {
            try {
                PackageInfo info = context.getPackageManager().getPackageInfo(
                        context.getPackageName(), 0);
                versionName = info.versionName;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return versionName;
    }

    /**
     * Builds the query on the first call and returns the same string afterwards. Later changes to
     * user id, consent or channel are therefore not seen until refreshInfoQuery runs.
     */
    public static String getInfoQuery(Context context) {
        if (null == infoParams) {
            infoParams = buildInfoQuery(context);
        }
        return infoParams;
    }
    public static boolean isPathAllowed(final String path) {
        return true;
    }

    public static boolean isSupported() {
        return true;
    }

    /**
     * Boxed so that a failed package lookup can return null instead of a number.
     */
    public static Integer getTargetSdkVersion(Context context) {
        try {
            PackageInfo info = context.getPackageManager()
                    .getPackageInfo(context.getPackageName(), 0);
            return info.applicationInfo.targetSdkVersion;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return null;
    }
    /**
     * Finds the running process whose name equals this package name and reports whether its
     * importance is foreground. No process list or no match gives false.
     */
    public static boolean isAppInForeground(Context context) {
        ActivityManager activityManager = (ActivityManager) context
                .getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> appProcesses = activityManager
                .getRunningAppProcesses();
        if (appProcesses == null)
            return false;
        for (ActivityManager.RunningAppProcessInfo appProcess : appProcesses) {
            // only the first process with this app's name is checked
            if (appProcess.processName.equals(context.getPackageName())) {
                return appProcess.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND;
            }
        }
        return false;
    }
    /**
     * False for a null name or a package that is not installed; otherwise returns the enabled flag
     * from its ApplicationInfo.
     */
    public static boolean isPackageEnabled(Context context, final String packageName) {
        if (packageName == null) {
            return false;
        }
        boolean enabled = false;
        final PackageManager packageManager = context.getPackageManager();
        try {
            ApplicationInfo applicationInfo = packageManager.getApplicationInfo(packageName, 0);
            if(applicationInfo != null){
                enabled = applicationInfo.enabled;
            }
        } catch (PackageManager.NameNotFoundException e) {
            //ignored
        }
        return enabled;
    }

    /**
     * Rebuilds and replaces the cached query every time it is called, so values read at build
     * time, such as user id or policy consent, are taken again.
     */
    public static void refreshInfoQuery(Context context) {
        infoParams = buildInfoQuery(context);
    }
}
