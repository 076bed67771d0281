/*
 * Static dispatcher for links raised by web pages. handleUriWithParams returns true when it
 * consumed the link. Schemes that are neither http nor the app's own are handed to the system
 * viewer. App-scheme links are reduced to an action string that is matched by prefix; each match
 * starts an activity, finishes the caller, or does nothing. http and https links and unknown
 * actions return false, so the caller can deal with them. Login-gated actions read the stored user
 * token from AppPreferences.
 */
package cn.norvofen.bigcaption.activities.webview;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import cn.norvofen.bigcaption.activities.VipActivity;
import cn.norvofen.bigcaption.activities.choosevideo.ChooseVideoActivity;
import cn.norvofen.bigcaption.activities.login.OneKeyLoginActivity;
import cn.norvofen.bigcaption.utils.AppPreferences;
import cn.norvofen.bigcaption.utils.QqHelper;
import cn.norvofen.bigcaption.utils.TextTruncator;
import cn.norvofen.bigcaption.utils.UrlUtil;
import cn.norvofen.bigcaption.utils.WebUrlBuilder;

import java.util.Map;

public class UriRouter {
    /**
     * Only an empty stored token counts as signed out; that case opens one-key login in a new
     * task. Any other value starts ChooseVideoActivity for a result with request code 8, so the
     * result returns to the calling activity.
     */
    private static void openVideoOrLogin(Activity activity) {
        String test = AppPreferences.getInstance(activity.getApplicationContext()).getUserToken();
        if (!"".equals(test)) {
            Intent uploadFileIntent = new Intent(activity, ChooseVideoActivity.class);
            uploadFileIntent.putExtra("EXTRA_PURPOSE", 1);
            activity.startActivityForResult(uploadFileIntent, 8);
        } else {
            Intent oneKeyLogin = new Intent(activity, OneKeyLoginActivity.class);
            oneKeyLogin.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            activity.startActivity(oneKeyLogin);
        }
    }

    /**
     * Same rule as BaseWebViewActivity.getBarParam: a missing bar parameter becomes "1".
     */
    private static String getBarParam(Uri uri) {
        String barParam = uri.getQueryParameter("bar");

        if (barParam == null) {
            barParam = "1";
        }

        return barParam;
    }

    /**
     * True for any scheme that begins with http, so both http and https match. A null Uri or a
     * null scheme gives false.
     */
    public static boolean isHttpUri(Uri uri) {
        boolean ret = false;
        if (uri != null) {
            final String scheme = uri.getScheme();
            if (scheme != null && scheme.startsWith("http")) {
                ret = true;
            }
        }

        return ret;
    }

    public static boolean isAppUri(Uri uri) {
        boolean ret = false;
        if (uri != null) {
            final String scheme = uri.getScheme();
            if (scheme != null && scheme.startsWith("huiying")) {
                ret = true;
            }
        }

        return ret;
    }

    /**
     * Passes no parameter map, so openVip then starts VipActivity without extras.
     */
    public static boolean handleUri(Activity activity, Uri uri) {
        return handleUriWithParams(activity, uri, null);
    }

    public static boolean handleUriWithParams(Activity activity, Uri uri, Map<String, String> paramsMap) {
        if (activity == null || uri == null || uri.getScheme() == null) {
            return false;
        }

        // Any other scheme, such as tel or mailto, goes to the system viewer. If starting it
        // throws, the exception is swallowed; because such a Uri is not an app Uri, the method
        // then returns false.
        if (!isHttpUri(uri) && !isAppUri(uri)) {
            try {
                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                activity.startActivity(intent);
                return true;
            } catch (Exception ignore) {
            }
        }

        if (isAppUri(uri)) {
            // The action comes from the full Uri string through TextTruncator.stripTenChars. It is
            // matched by prefix in the order below, so the first matching name wins and trailing
            // text or query parameters do not affect the match.
            String action = TextTruncator.stripTenChars(uri.toString());

            if (action.startsWith("openQQ")) {
                QqHelper.openQq(activity);
                return true;
            } else if (action.startsWith("openCourse")) {
                String videoId = UrlUtil.getQueryParam(uri.toString(), "videoId");
                Intent intent = new Intent(activity, WebViewActivity.class);
                intent.putExtra(WebViewActivity.EXTRA_URL, WebUrlBuilder.getCourseUrl(videoId));
                activity.startActivity(intent);

            } else if (action.startsWith("feedBackUploadFile")) {
                openVideoOrLogin(activity);
            } else if (action.startsWith("openVip")) {
                // Every entry of paramsMap becomes a string extra for VipActivity.
                Intent intent = new Intent();
                putExtrasFromMap(intent, paramsMap);
                intent.setClass(activity, VipActivity.class);
                activity.startActivity(intent);

            } else if (action.startsWith("openInvitation")) {
                // The invitation page needs a non-empty token; without one, one-key login opens
                // instead.
                String test = AppPreferences.getInstance(activity.getApplicationContext()).getUserToken();
                if ("".equals(test)) {
                    Intent oneKeyLogin = new Intent(activity, OneKeyLoginActivity.class);
                    oneKeyLogin.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    activity.startActivity(oneKeyLogin);
                } else {
                    Intent intent = new Intent(activity, BannerWebViewActivity.class);
                    intent.putExtra(WebViewActivity.EXTRA_URL, WebUrlBuilder.getInviterUrl());
                    activity.startActivity(intent);
                }

            } else if (action.startsWith("closeWebView")) {
                // Finishing the caller closes the screen that raised the link.
                activity.finish();
            } else if (action.startsWith("share")) {
                // Share is accepted as handled without any action here.
            } else if (action.startsWith("openUrl")) {
                // A missing url parameter starts nothing, yet the link is still reported as
                // handled.
                openToolbarPage(activity, uri.getQueryParameter("url"), getBarParam(uri));
            } else {
                // Unknown app actions report false so the caller may handle them.
                return false;
            }
            return true;
        }

        // http and https links end here, unhandled, and are left to the caller.
        return false;
    }

    /**
     * A null intent or a null map adds nothing.
     */
    private static void putExtrasFromMap(final Intent intent, final Map<String, String> map) {
        if (intent == null) {
            return;
        }

        if (map == null) {
            return;
        }

        for (String key : map.keySet()) {
            intent.putExtra(key, map.get(key));
        }
    }

    /**
     * These extra keys have the same values as BaseWebViewActivity.EXTRA_URL and
     * EXTRA_TOOLBAR_STATE.
     */
    private static void openToolbarPage(Activity activity, String url, String barParam) {
        if (activity == null || url == null) {
            return;
        }
        Intent intent = new Intent(activity, ToolbarWebViewActivity.class);
        intent.putExtra(WebViewActivity.EXTRA_URL, url);
        intent.putExtra("toolbar_state", barParam);
        activity.startActivity(intent);
    }
}
