/*
 * Builds the personal-info entries shown to the user, one for each entry that PersonalInfoRegistry
 * supplies, each marked as collected or not and given a content string. buildPersonalInfoItems
 * reads the login state, the Bp policy agreement, storage permission, saved works and export count
 * once. It then makes a fresh item for every registry entry and hands it, with those values, to
 * applyItemState. That method picks a rule by item id, and identifier values pass through
 * buildDeviceIdentity and maskValue so only part of each is shown.
 */
package app.privacy;

import android.Manifest;
import android.content.Context;
import android.text.TextUtils;

import cn.norvofen.bigcaption.Application;
import cn.norvofen.bigcaption.db.DBManager;
import cn.norvofen.bigcaption.db.Works;
import cn.norvofen.bigcaption.permission.PermissionManager;
import cn.norvofen.bigcaption.privacy.PersonalInfoItem;
import cn.norvofen.bigcaption.utils.AppPreferences;
import cn.norvofen.bigcaption.utils.DisplayUtils;
import cn.norvofen.bigcaption.utils.StringUtils2;
import cn.norvofen.bigcaption.utils.TimeUtils;
import cn.norvofen.bigcaption.utils.VipUtil;

import java.util.ArrayList;
import java.util.List;

public final class PersonalInfoBuilder {
    private PersonalInfoBuilder() {
    }

    /**
     * The values are read before the loop, so the database query and permission check run once per
     * call rather than once per item. The result keeps the registry's order, and a null works list
     * counts as zero works.
     */
    public static List<PersonalInfoItem> buildPersonalInfoItems(Context context) {
        AppPreferences appPreferences = AppPreferences.getInstance(context);
        long userId = appPreferences.getUserId();
        // A positive user id means the user is logged in
        boolean isLogin = userId > 0L;
        boolean agreeBpPolicy = appPreferences.isAgreeWithBpPolicy();
        boolean hasStoragePermission = PermissionManager.getInstance().hasPermissions(context, Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        List<Works> allWorks = DBManager.getInstance().queryAllWorks();
        int worksCount = allWorks == null ? 0 : allWorks.size();
        boolean hasWorks = worksCount > 0;
        int videoExportTimes = appPreferences.getVideoExportTimes();
        List<PersonalInfoItem> result = new ArrayList<>();
        for (PersonalInfoItem item : PersonalInfoRegistry.getPersonalInfoItems()) {
            PersonalInfoItem resolved = copyItem(item);
            applyItemState(resolved, appPreferences, isLogin, userId, agreeBpPolicy, hasStoragePermission, hasWorks, worksCount, videoExportTimes, context);
            result.add(resolved);
        }
        return result;
    }

    /**
     * Builds a new item from the registry entry's descriptive fields, so applyItemState sets the
     * collected flag and content on this instance and not on the registry's own object.
     */
    private static PersonalInfoItem copyItem(PersonalInfoItem item) {
        return new PersonalInfoItem(item.getId(), item.getCategoryId(), item.getName(), item.getPurpose(), item.getScene(), item.getInfoTypes(), item.getCollectMethod());
    }

    private static void applyItemState(PersonalInfoItem item, AppPreferences appPreferences, boolean isLogin,
                                       long userId, boolean agreeBpPolicy, boolean hasStoragePermission,
                                       boolean hasWorks, int worksCount, int videoExportTimes, Context context) {
        // Every case sets both the collected flag and the content, and the content is null
        // whenever the flag is false. Ids not matched below fall to the default and are reported
        // as not collected. A null id throws NullPointerException from the string switch.
        switch (item.getId()) {
            case "account":
                item.setCollected(isLogin);
                item.setContent(isLogin ? String.valueOf(userId) : null);
                break;
            case "mobile":
                String mobile = appPreferences.getUserMobileNumber();
                boolean hasMobile = !TextUtils.isEmpty(mobile);
                item.setCollected(hasMobile);
                item.setContent(hasMobile ? TimeUtils.maskPhoneNumber(mobile) : null);
                break;
            case "third_party_account":
                boolean isThirdParty = appPreferences.isThirdParty();
                item.setCollected(isThirdParty);
                item.setContent(isThirdParty ? "QQ/微信账号标识信息" : null);
                break;
            case "nickname":
                String nickname = appPreferences.getUserNickName();
                // Unlike mobile and avatar, the nickname also needs login, so a stored nickname
                // with a userId of 0 is reported as not collected.
                boolean hasNickname = isLogin && !TextUtils.isEmpty(nickname);
                item.setCollected(hasNickname);
                item.setContent(hasNickname ? nickname : null);
                break;
            case "avatar":
                String avatar = appPreferences.getHeadImageUrl();
                boolean hasAvatar = !TextUtils.isEmpty(avatar);
                item.setCollected(hasAvatar);
                item.setContent(hasAvatar ? avatar : null);
                break;
            case "order_payment":
                // Needs login plus any one of VIP status, saved works or at least one export. For
                // example, a logged-in non-VIP user with no works and two exports counts as having
                // order records.
                boolean hasOrderRecord = isLogin && (VipUtil.isVip() || hasWorks || videoExportTimes > 0);
                item.setCollected(hasOrderRecord);
                item.setContent(hasOrderRecord ? "会员及付费服务订单信息" : null);
                break;
            case "media_file":
                // Needs storage permission together with saved works or at least one export.
                boolean hasMediaRecord = hasStoragePermission && (hasWorks || videoExportTimes > 0);
                item.setCollected(hasMediaRecord);
                item.setContent(hasMediaRecord ? "已导入或处理的视频、音频文件" : null);
                break;
            case "caption_work":
                item.setCollected(hasWorks);
                // The content embeds the count, so 3 saved works gives a label containing 3.
                item.setContent(hasWorks ? "已保存 " + worksCount + " 条作品记录" : null);
                break;
            case "feedback":
                // Feedback is never reported as collected here, whatever the other values are.
                item.setCollected(false);
                item.setContent(null);
                break;
            case "log_info":
                // This case and the device and network cases below depend only on the Bp policy
                // agreement flag, not on login.
                item.setCollected(agreeBpPolicy);
                item.setContent(agreeBpPolicy ? "操作日志、崩溃日志" : null);
                break;
            case "device_info":
                item.setCollected(agreeBpPolicy);
                item.setContent(agreeBpPolicy ? DisplayUtils.getDeviceBrand() + " " + DisplayUtils.getDeviceModel() + "，Android " + DisplayUtils.getAndroidVersion() : null);
                break;
            case "device_identifier":
                item.setCollected(agreeBpPolicy);
                if (agreeBpPolicy) {
                    // buildDeviceIdentity never returns null, so an agreed policy always yields
                    // content here, even when both identifiers are empty.
                    item.setContent(buildDeviceIdentity(Application.deviceToken, DisplayUtils.getAndroidId(context)));
                } else {
                    item.setContent(null);
                }
                break;
            case "network_info":
                item.setCollected(agreeBpPolicy);
                item.setContent(agreeBpPolicy ? "IP地址、网络类型、运营商信息" : null);
                break;
            default:
                item.setCollected(false);
                item.setContent(null);
                break;
        }
    }

    /**
     * Joins a masked token line and a masked Android ID line, with a newline only when both are
     * present. A token that is empty or the literal "unknown" is skipped. If neither line is
     * added, the generic fallback label is returned instead of an empty string.
     */
    private static String buildDeviceIdentity(String deviceToken, String androidId) {
        StringBuilder builder = new StringBuilder();
        if (!TextUtils.isEmpty(deviceToken) && !"unknown".equals(deviceToken)) {
            builder.append("设备Token：").append(maskValue(deviceToken));
        }
        if (!TextUtils.isEmpty(androidId)) {
            if (builder.length() > 0) {
                builder.append("\n");
            }
            builder.append("Android ID：").append(maskValue(androidId));
        }
        return builder.length() > 0 ? builder.toString() : "设备标识信息";
    }

    /**
     * Keeps only the edges of a value. Up to 8 characters shows the first character plus four
     * asterisks, so "abcdef" becomes "a****". Longer values keep four characters at each end, so
     * "0123456789ab" becomes "0123****89ab". Empty input is returned unchanged.
     */
    private static String maskValue(String value) {
        if (StringUtils2.isEmpty(value)) {
            return value;
        }
        if (value.length() <= 8) {
            return value.substring(0, 1) + "****";
        }
        return value.substring(0, 4) + "****" + value.substring(value.length() - 4);
    }
}
