/*
 * Builds web page URLs by joining ServerConfig's web base URL, a page path and a shared query. The
 * query holds the environment name, fixed p and product values, the app version code and the
 * channel. It is rebuilt on every call, so each URL reflects the current environment and channel.
 * Most getters open the query with '?' through getQueryPrefix, while the permissions pages and
 * appendQuery continue an existing query with '&'. Feedback URLs also carry the stored mobile
 * number as pn when one is set.
 */
package cn.norvofen.bigcaption.utils;

import android.text.TextUtils;

import cn.norvofen.bigcaption.Application;
import cn.norvofen.bigcaption.manager.ServerConfig;

public class WebUrlBuilder {
    /**
     * Public and mutable, unlike most paths here. getFeedbackUrlFor compares its argument with
     * this value, so changing it changes which page gets the pn parameter.
     */
    public static String feedbackPage = "feedback/feedback2.html";
    private static String userServicePage = "dark/user-service.html";
    private static String memberServicePage = "dark/member_service.html";
    private static String coursePage = "course/course_big_caption.html";
    private static String privacyPolicyPage = "privacy-policy-app-bigcaption.html";
    private static String introPage = "mobile/web-intro/index.html";
    private static String personalInfoPage = "android-app-personal-info-collect.html";
    private static String creatorPage = "hy-creator.html";
    private static String inviteePage = "invitation/invitee/commit.html";
    private static String permissionsPage = "permissions/permissions.html";
    private static String permissionsAppPage = "android-app-permissons.html";
    private static String inviterPage = "invitation/inviter/invite.html";
    private static String qaPage = "dark/qa-m2.html";
    private static String ocrPage = "ocr/index.html";
    private static String collectPage = "activity/collect/index.html";
    private static String storePage = "store/index.html";
    private static String thirdPartySharePage = "android-app-third-party-share.html";
    public static String feedbackListPage = "feedback/list.html";
    public static String feedbackMessagePage = "feedback/message.html";

    private static String destroyAccountPage = "account/destory.html";

    public static String getUserServiceUrl() {
        return ServerConfig.getInstance().getWebUrl() + userServicePage + getQueryPrefix();
    }

    /**
     * A non-empty videoId is appended as given after the common query, so 42 yields
     * ...&channel=...&videoId=42. Null or empty adds nothing.
     */
    public static String getCourseUrl(String videoId) {
        String ret = ServerConfig.getInstance().getWebUrl() + coursePage + getQueryPrefix();
        if (!TextUtils.isEmpty(videoId)) {
            ret += "&" + "videoId" + "=" + videoId;
        }
        return ret;
    }

    /**
     * With environment test, version code 120 and channel demo this returns
     * env=test&p=2&product=7&c=120&channel=demo. p and product are fixed here.
     */
    public static String getCommonQuery() {
        return "env=" + ServerConfig.getInstance().getEnvironmentName() + "&p=2&product=7&c=" + AppUtils.getVersionCode(Application.appContext) + "&channel=" + Application.channel;
    }

    /**
     * Picks the separator by whether a '?' is already present: a.html gives a.html?env=..., and
     * a.html?id=1 gives a.html?id=1&env=.... Input that StringUtils2 reports empty is returned
     * untouched.
     */
    public static String appendQuery(String url) {
        if (StringUtils2.isEmpty(url)) return url;
        if (url.contains("?")) {
            return url + getQuerySuffix();
        } else {
            return url + getQueryPrefix();
        }
    }

    public static String getFeedbackListUrl() {
        return ServerConfig.getInstance().getWebUrl() + feedbackListPage + getQueryPrefix();
    }

    public static String getPermissionsAppUrl() {
        return ServerConfig.getInstance().getWebUrl() + permissionsAppPage + getQueryPrefix();
    }

    public static String getCollectUrl() {
        return ServerConfig.getInstance().getWebUrl() + collectPage + getQueryPrefix();
    }

    /**
     * Opens a query string. Use getQuerySuffix instead when the URL already has one.
     */
    public static String getQueryPrefix() {
        return "?" + getCommonQuery();
    }

    public static String getQuerySuffix() {
        return "&" + getCommonQuery();
    }

    public static String getAccountDestroyUrl() {
        return ServerConfig.getInstance().getWebUrl() + destroyAccountPage + getQueryPrefix();
    }

    /**
     * pn is added after the common query only when a mobile number is stored, giving
     * ...&channel=demo&pn= followed by the number.
     */
    public static String getFeedbackUrl() {
        String mobileNumber = AppPreferences.getInstance(Application.appContext).getUserMobileNumber();
        String mobileNumberQuery = TextUtils.isEmpty(mobileNumber) ? "" : "&pn" + "=" + mobileNumber;
        return ServerConfig.getInstance().getWebUrl() + feedbackPage + getQueryPrefix() + mobileNumberQuery;
    }

    public static String getCreatorUrl() {
        return ServerConfig.getInstance().getWebUrl() + creatorPage + getQueryPrefix();
    }

    public static String getIntroUrl() {
        return ServerConfig.getInstance().getWebUrl() + introPage + getQueryPrefix();
    }

    public static String getInviteeUrl() {
        return ServerConfig.getInstance().getWebUrl() + inviteePage + getQueryPrefix();
    }

    public static String getInviterUrl() {
        return ServerConfig.getInstance().getWebUrl() + inviterPage + getQueryPrefix();
    }

    public static String getMessageUrl() {
        return ServerConfig.getInstance().getWebUrl() + feedbackMessagePage + getQueryPrefix();
    }

    public static String getOcrUrl() {
        return ServerConfig.getInstance().getWebUrl() + ocrPage + getQueryPrefix();
    }

    public static String getOcrCourseUrl() {
        // Same course page as getCourseUrl, marked with type=ocr after the common query.
        return ServerConfig.getInstance().getWebUrl() + coursePage + getQueryPrefix() + "&" + "type" + "=" + "ocr";
    }

    public static String getPersonalInfoUrl() {
        return ServerConfig.getInstance().getWebUrl() + personalInfoPage + getQueryPrefix();
    }

    public static String getPermissionsUrl() {
        // Opens the query with p=0 and then continues it with getQuerySuffix, so the common
        // parameters, including their own p, follow it.
        return ServerConfig.getInstance().getWebUrl() + permissionsPage + "?p=0" + getQuerySuffix();
    }

    public static String getPrivacyPolicyUrl() {
        return ServerConfig.getInstance().getWebUrl() + privacyPolicyPage + getQueryPrefix();
    }

    public static String getMemberServiceUrl() {
        return ServerConfig.getInstance().getWebUrl() + memberServicePage + getQueryPrefix();
    }

    public static String getQaUrl() {
        return ServerConfig.getInstance().getWebUrl() + qaPage + getQueryPrefix();
    }

    public static String getSongCourseUrl() {
        // Course page marked type=song, built the same way as the OCR variant.
        return ServerConfig.getInstance().getWebUrl() + coursePage + getQueryPrefix() + "&" + "type" + "=" + "song";
    }

    public static String getPermissionsDetailUrl() {
        // Same page as getPermissionsUrl, but the query opens with p=1.
        return ServerConfig.getInstance().getWebUrl() + permissionsPage + "?p=1" + getQuerySuffix();
    }

    public static String getStoreUrl() {
        return ServerConfig.getInstance().getWebUrl() + storePage + getQueryPrefix();
    }

    public static String getThirdPartyShareUrl() {
        return ServerConfig.getInstance().getWebUrl() + thirdPartySharePage + getQueryPrefix();
    }

    /**
     * url is a page path relative to the web base URL. Only an exact match with feedbackPage gets
     * pn, added the same way getFeedbackUrl adds it. A null url throws on equals.
     */
    public static String getFeedbackUrlFor(String url) {
        if (url.equals(feedbackPage)) {
            String mobileNumber = AppPreferences.getInstance(Application.appContext).getUserMobileNumber();
            String mobileNumberQuery = TextUtils.isEmpty(mobileNumber) ? "" : "&" + "pn" + "=" + mobileNumber;
            return ServerConfig.getInstance().getWebUrl() + url + getQueryPrefix() + mobileNumberQuery;
        }
        return ServerConfig.getInstance().getWebUrl() + url + getQueryPrefix();
    }
}
