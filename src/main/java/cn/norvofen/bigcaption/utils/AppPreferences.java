/*
 * Wraps the app's default SharedPreferences in one lazily created instance that stores profile
 * data, VIP dialog times, counters, update and splash times and flags under fixed keys. Every
 * setter writes through the one shared editor and then calls apply, so the in-memory value changes
 * at once and the disk write happens in the background; setCurrentVersionCode alone uses commit.
 * Getters fill in a per-key default when nothing is stored, and these defaults differ (0, -1, "",
 * null, 2), so callers must test against the right one.
 */
package cn.norvofen.bigcaption.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import cn.norvofen.bigcaption.Application;

import java.util.TimeZone;

public class AppPreferences {
    /**
     * Kept only so setUserId can pass it to AppUtils.refreshInfoQuery; it is the context given to
     * the first getInstance call.
     */
    private Context context;
    private SharedPreferences preferences;
    /**
     * One editor is created in the constructor and reused by every setter; each apply or commit
     * writes all changes pending on this editor, not only the last put.
     */
    private SharedPreferences.Editor editor;
    private static AppPreferences instance;

    public static final String prefFirstChannelKey = "pref_first_channel";
    private static final String rateAlreadyKey = "RATE_ALREADY";
    //用户资料相关
    private static final String userIdKey = "USER_ID";
    private static final String userTokenKey = "USER_TOKEN";
    private static final String userNickNameKey = "USER_NICK_NAME";
    private static final String userMobileNumberKey = "USER_MOBILE_NUMBER";
    private static final String headImageUrlKey = "HEAD_IMAGE_URL";
    private static final String adImageIdKey = "AD_IMAGE_ID";

    private static final String lastSendSmsCodeTimeKey = "LAST_SEND_SMS_CODE_TIME";

    private static final String currentVersionCodeKey = "CURRENT_VERSION_CODE";
    private static final String lastLoginTypeKey = "LAST_LOGIN_TYPE";
    private static final String videoExportTimesKey = "VIDEO_EXPORT_TIMES";
    private static final String latestTemplateRecoTimeKey = "LATEST_TEMPLATE_RECO_TIME";
    private static final String userVipInfoKey = "USER_VIP_INFO";
    private static final String lastTimeVipWillExpireDialogShowKey = "LAST_TIME_VIP_WILL_EXPIRE_DIALOG_SHOW";
    private static final String lastTimeVipHasExpiresDialogShowKey = "LAST_TIME_VIP_HAS_EXPIRES_DIALOG_SHOW";
    private static final String vipHasExpiredShowTimesKey = "VIP_HAS_EXPIRED_SHOW_TIMES";
    private static final String lastGetSplashTimeKey = "LAST_GET_SPLASH_TIME";
    private static final String domainTypeKey = "DOMAIN_TYPE";
    public static final String heightInputMethodKey = "HEIGHT_INPUT_METHOD";
    private static final String agreeWithBpPolicyKey = "AGREE_WITH_BP_POLICY";
    private static final String lastTimeOfNoForcedAppUpdateDialogShowKey = "LAST_TIME_OF_NO_FORCED_APP_UPDATE_DIALOG_SHOW";
    private static final String lastTimeOfAppUpdateCheckKey = "LAST_TIME_OF_APP_UPDATE_CHECK";
    private static final String deviceTokenKey = "DEVICE_TOKEN";


    private static final String transFullDialogTimesKey = "TRANS_FULL_DIALOG_TIMES";
    private static final String transAgainDialogTimesKey = "TRANS_AGAIN_DIALOG_TIMES";

    private static final String exportModeKey = "EXPORT_MODE";


    public static final String showPrivacyWin = "showPrivacyWin";
    public static final String clickAgreePrivacy = "clickAgreePrivacy";
    public static final String clickOpposePrivacy = "clickOpposePrivacy";
    public static final String showGetDeviceIdWin = "showGetDeviceIDWin";
    public static final String clickAgreeGetDeviceId = "clickAgreeGetDeviceID";
    public static final String clickOpposeGetDeviceId = "clickOpposeGetDeviceID";
    public static final String showFileStoreWin = "showFileStoreWin";
    public static final String clickAgreeFileStore = "clickAgreeFileStore";
    public static final String clickOpposeFileStore = "clickOpposeFileStore";
    public static final String readPhonePermission = "readPhonePermission";

    private static final String isThirdPartyKey = "IS_THIRD_PARTY";

    public static final long NO_TIME = -1;
    public static final long NO_TIME_DEFAULT = -1;
    /**
     * ZERO_COUNT is the start value incrementLongCounter assumes for a key that was never stored.
     */
    public static final int ZERO_COUNT = 0;
    public static final int ONE_COUNT = 1;

    private AppPreferences(Context context) {
        this.context = context;

        preferences = PreferenceManager.getDefaultSharedPreferences(this.context);

        editor = preferences.edit();
    }


    /**
     * Builds the instance on the first call and returns the same one afterwards; the context
     * passed to later calls is ignored.
     */
    public static synchronized AppPreferences getInstance(Context context) {
        if (instance == null) {
            instance = new AppPreferences(context);
        }
        return instance;
    }

    public int getVideoExportTimes() {
        return preferences.getInt(videoExportTimesKey, 0);
    }

    public int getVipHasExpiredShowTimes() {
        return preferences.getInt(vipHasExpiredShowTimesKey, 0);
    }

    /**
     * Long.MIN_VALUE marks an absent key, so callers can tell a missing entry from any stored time
     * or count.
     */
    public long getLongValue(String key) {
        return preferences.getLong(key, Long.MIN_VALUE);
    }

    public long getLongValueOrDefault(String key, long defaultValue) {
        return preferences.getLong(key, defaultValue);
    }

    /**
     * Read, add one, write: apply updates the in-memory map at once, so a second call right after
     * reads the new count; a missing key starts at 0 and becomes 1.
     */
    public void incrementVideoExportTimes() {
        int times = getVideoExportTimes();
        times++;
        editor.putInt(videoExportTimesKey, times);
        editor.apply();
    }

    /**
     * A null or empty key is ignored; otherwise a missing key counts up from ZERO_COUNT, so the
     * first call stores 1 and the third stores 3. The key must hold a long, since getLong throws
     * ClassCastException on a value stored with another type.
     */
    public void incrementLongCounter(String key) {
        if (TextUtils.isEmpty(key)) {
            return;
        }
        long time = getLongValueOrDefault(key, ZERO_COUNT);
        time++;
        editor.putLong(key, time);
        editor.apply();
    }

    public boolean isThirdParty() {
        return preferences.getBoolean(isThirdPartyKey, false);
    }

    public boolean isAgreeWithBpPolicy() {
        return preferences.getBoolean(agreeWithBpPolicyKey, false);
    }

    /**
     * Stores an empty string instead of removing the key, so getUserVipInfo then returns "" rather
     * than its null default.
     */
    public void clearUserVipInfo() {
        editor.putString(userVipInfoKey, "");
        editor.apply();
    }

    public void resetVipHasExpiredShowTimes() {
        editor.putInt(vipHasExpiredShowTimesKey, 0);
        editor.apply();
    }

    public void setAdImageId(long id) {
        editor.putLong(adImageIdKey, id);
        editor.apply();
    }

    public void setRateAlready() {
        editor.putBoolean(rateAlreadyKey, true);
        editor.apply();
    }

    public void setDeviceToken(String deviceToken) {
        editor.putString(deviceTokenKey, deviceToken);
        editor.apply();
    }

    public void setDomainType(int domainType) {
        editor.putInt(domainTypeKey, domainType);
        editor.apply();
    }

    public void setExportMode(int exportMode) {
        editor.putInt(exportModeKey, exportMode);
        editor.apply();
    }

    public void setLastGetSplashTime(long value) {
        editor.putLong(lastGetSplashTimeKey, value);
        editor.apply();
    }

    public void setLastLoginType(int loginType) {
        editor.putInt(lastLoginTypeKey, loginType);
        editor.apply();
    }

    public void setLastAppUpdateCheckTime(long value) {
        editor.putLong(lastTimeOfAppUpdateCheckKey, value);
        editor.apply();
    }

    public void setLastNoForcedAppUpdateDialogShowTime(long time) {
        editor.putLong(lastTimeOfNoForcedAppUpdateDialogShowKey, time);
        editor.apply();
    }

    /**
     * Rounds the time down to the start of the local day with the zone's raw offset, which leaves
     * out daylight saving, before storing it. Example at UTC+8: value 30 h after the epoch gives
     * 30 h + 8 h = 38 h, 38 h mod 24 h = 14 h, so 30 h − 14 h = 16 h is stored, which is 00:00
     * local time.
     */
    public void setLastVipHasExpiredDialogShowTime(long value) {
        TimeZone tz = TimeZone.getDefault();
        long time = value + tz.getRawOffset();
        time = (time % (1000 * 60 * 60 * 24));
        value = value - time;
        editor.putLong(lastTimeVipHasExpiresDialogShowKey, value);
        editor.apply();
    }

    /**
     * Same start-of-local-day rounding as setLastVipHasExpiredDialogShowTime, stored under the
     * will-expire key.
     */
    public void setLastVipWillExpireDialogShowTime(long value) {
        TimeZone tz = TimeZone.getDefault();
        long time = value + tz.getRawOffset();
        time = (time % (1000 * 60 * 60 * 24));
        value = value - time;
        editor.putLong(lastTimeVipWillExpireDialogShowKey, value);
        editor.apply();
    }

    public void setLatestTemplateRecoTime(long time) {
        editor.putLong(latestTemplateRecoTimeKey, time);
        editor.apply();
    }

    /**
     * commit writes synchronously and blocks the caller, so the version code is on disk when this
     * returns; its success flag is dropped.
     */
    public void setCurrentVersionCode(int code) {
        editor.putInt(currentVersionCodeKey, code);
        editor.commit();
    }

    public void setLastSendSmsCodeTime(long time) {
        editor.putLong(lastSendSmsCodeTimeKey, time);
        editor.apply();
    }

    public void setStringValue(String key, String value) {
        editor.putString(key, value);
        editor.apply();
    }

    public void setThirdParty(boolean isThirdParty) {
        editor.putBoolean(isThirdPartyKey, isThirdParty);
        editor.apply();
    }

    /**
     * Reads the stored count directly; resetVipHasExpiredShowTimes puts it back to 0.
     */
    public void incrementVipHasExpiredShowTimes() {
        int times = preferences.getInt(vipHasExpiredShowTimesKey, 0);
        times++;
        editor.putInt(vipHasExpiredShowTimesKey, times);
        editor.apply();
    }

    public void incrementTransAgainDialogTimes() {
        int times = getTransAgainDialogTimes();
        times++;
        editor.putInt(transAgainDialogTimesKey, times);
        editor.apply();
    }

    public long getAdImageId() {
        return preferences.getLong(adImageIdKey, -1);
    }

    public void incrementTransFullDialogTimes() {
        int times = getTransFullDialogTimes();
        times++;
        editor.putInt(transFullDialogTimesKey, times);
        editor.apply();
    }

    public boolean isRateAlready() {
        return preferences.getBoolean(rateAlreadyKey, false);
    }

    public void setAgreeWithBpPolicy(boolean agree) {
        editor.putBoolean(agreeWithBpPolicyKey, agree);
        editor.apply();
    }

    public String getDeviceToken() {
        return preferences.getString(deviceTokenKey, null);
    }

    public void setHeadImageUrl(String url) {
        editor.putString(headImageUrlKey, url);
        editor.apply();
    }

    /**
     * Only the "inner" channel reads the stored value, -1 when unset; every other channel, a null
     * channel included, gets 1 whatever setDomainType stored.
     */
    public int getDomainType() {
        if ("inner".equals(Application.channel)){
            return preferences.getInt(domainTypeKey, -1);
        }else {
            return 1;
        }
    }

    /**
     * refreshInfoQuery runs after apply has updated the in-memory value, so a read of getUserId
     * during it returns the new id.
     */
    public void setUserId(long userId) {
        editor.putLong(userIdKey, userId);
        editor.apply();
        AppUtils.refreshInfoQuery(context);
    }

    /**
     * Mode 2 is returned until setExportMode is called.
     */
    public int getExportMode() {
        return preferences.getInt(exportModeKey, 2);
    }

    public void setUserMobileNumber(String mobileNumber) {
        editor.putString(userMobileNumberKey, mobileNumber);
        editor.apply();
    }

    public void setUserNickName(String nickName) {
        editor.putString(userNickNameKey, nickName);
        editor.apply();
    }

    public long getLastGetSplashTime() {
        return preferences.getLong(lastGetSplashTimeKey, 0);
    }

    public void setUserToken(String token) {
        editor.putString(userTokenKey, token);
        editor.apply();
    }

    public int getLastLoginType() {
        return preferences.getInt(lastLoginTypeKey, 0);
    }

    public void setUserVipInfo(String info) {
        editor.putString(userVipInfoKey, info);
        editor.apply();
    }

    public long getLastAppUpdateCheckTime() {
        return preferences.getLong(lastTimeOfAppUpdateCheckKey, 0);
    }

    public void setLongValue(String key, long value) {
        editor.putLong(key, value);
        editor.apply();
    }

    /**
     * Returns a boxed Long, 0 when the dialog was never shown.
     */
    public Long getLastNoForcedAppUpdateDialogShowTime() {
        return preferences.getLong(lastTimeOfNoForcedAppUpdateDialogShowKey, 0);
    }

    public long getLastVipHasExpiresDialogShowTime() {
        return preferences.getLong(lastTimeVipHasExpiresDialogShowKey, 0);
    }

    public long getLastVipWillExpireDialogShowTime() {
        return preferences.getLong(lastTimeVipWillExpireDialogShowKey, 0);
    }

    public long getLatestTemplateRecoTime() {
        return preferences.getLong(latestTemplateRecoTimeKey, 0);
    }

    public int getCurrentVersionCode() {
        return preferences.getInt(currentVersionCodeKey, 0);
    }

    /**
     * -1 means no SMS code has been sent yet, unlike the 0 default of the other time getters.
     */
    public long getLastSendSmsCodeTime() {
        return preferences.getLong(lastSendSmsCodeTimeKey, -1);
    }

    /**
     * Returns "" for a missing key; getStringValueOrDefault lets the caller choose another
     * fallback, such as null.
     */
    public String getStringValue(String key) {
        return preferences.getString(key, "");
    }

    public String getStringValueOrDefault(String key, String defaultValue) {
        return preferences.getString(key, defaultValue);
    }

    public int getTransAgainDialogTimes() {
        return preferences.getInt(transAgainDialogTimesKey, 0);
    }

    public int getTransFullDialogTimes() {
        return preferences.getInt(transFullDialogTimesKey, 0);
    }

    public String getHeadImageUrl() {
        return preferences.getString(headImageUrlKey, "");
    }

    /**
     * -1 when no user id is stored.
     */
    public long getUserId() {
        return preferences.getLong(userIdKey, -1);
    }

    public String getUserMobileNumber() {
        return preferences.getString(userMobileNumberKey, "");
    }

    public String getUserNickName() {
        // A missing or empty nickname falls back to TimeUtils.maskPhoneNumber of the stored mobile
        // number, which is itself "" when unset.
        String result = preferences.getString(userNickNameKey, "");
        return StringUtils2.isEmpty(result) ? TimeUtils.maskPhoneNumber(getUserMobileNumber()) : result;
    }

    public String getUserToken() {
        return preferences.getString(userTokenKey, "");
    }

    /**
     * null when never set but "" after clearUserVipInfo, so callers should test for both.
     */
    public String getUserVipInfo() {
        return preferences.getString(userVipInfoKey, null);
    }
}
