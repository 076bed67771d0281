/*
 * Stand-in for com.mobile.auth.gatewayauth.PhoneNumberAuthHelper of the Aliyun
 * number-authentication (one-key login) SDK, which no registry serves. Written from
 * OneKeyLoginActivity. There is no carrier here: the helper answers as the SDK does when the
 * carrier network is usable and the user confirms on the auth page. It draws no page; every answer
 * arrives on the main thread through the listeners. The app's own part of the page (the registered
 * layout) is built and handed to its delegate, but not shown:
 * - checkEnvAvailable: true once the SDK info (secret) is set;
 * - accelerateLoginPage: pre-fetch succeeds (vendor "CMCC");
 * - getLoginToken: "600001" (page up), a tap on the login button (UI click "700002"), then
 *   "600000" with a fresh carrier token (a random UUID) that the stand-in server exchanges.
 * quitLoginPage drops answers not yet delivered. A test may have the user of the next page do
 * otherwise (setNextUserAction): press back ("700000") or tap a view of the app's own layout.
 */
package com.mobile.auth.gatewayauth;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;

import com.google.gson.Gson;
import com.mobile.auth.gatewayauth.model.TokenRet;

import java.util.UUID;

public class PhoneNumberAuthHelper {
    private static final String VENDOR = "CMCC";
    public static final int CONFIRM = 0;
    public static final int BACK = -1;

    private static int nextUserAction = CONFIRM;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private TokenResultListener tokenListener;
    private AuthUIControlClickListener clickListener;
    private String sdkInfo;
    private AuthRegisterXmlConfig xmlConfig;

    private PhoneNumberAuthHelper(TokenResultListener listener) {
        tokenListener = listener;
    }

    public static PhoneNumberAuthHelper getInstance(Context context, TokenResultListener listener) {
        return new PhoneNumberAuthHelper(listener);
    }

    /** For tests: CONFIRM, BACK, or the id of a view of the registered layout to tap, on the next page only. */
    public static void setNextUserAction(int action) {
        nextUserAction = action;
    }

    public void setAuthSDKInfo(String info) {
        sdkInfo = info;
    }

    public void setAuthListener(TokenResultListener listener) {
        tokenListener = listener;
    }

    public void setUIClickListener(AuthUIControlClickListener listener) {
        clickListener = listener;
    }

    public void addAuthRegisterXmlConfig(AuthRegisterXmlConfig config) {
        xmlConfig = config;
    }

    public void setAuthUIConfig(AuthUIConfig config) {
    }

    public boolean checkEnvAvailable() {
        return sdkInfo != null && !sdkInfo.isEmpty();
    }

    public void accelerateLoginPage(int timeout, final PreLoginResultListener listener) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                listener.onTokenSuccess(VENDOR);
            }
        });
    }

    public void getLoginToken(final Context context, int timeout) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                View page = null;
                if (xmlConfig != null) {
                    page = LayoutInflater.from(context).inflate(xmlConfig.getLayoutId(), null);
                    xmlConfig.getDelegate().onInit(page);
                }
                Gson gson = new Gson();
                tokenListener.onTokenSuccess(gson.toJson(new TokenRet("600001", "唤起授权页成功", null, VENDOR)));
                int action = nextUserAction;
                nextUserAction = CONFIRM;
                if (action == BACK) {
                    tokenListener.onTokenFailed(gson.toJson(new TokenRet("700000", "用户取消登录", null, VENDOR)));
                    return;
                }
                if (action != CONFIRM) {
                    page.findViewById(action).performClick();
                    return;
                }
                if (clickListener != null) {
                    clickListener.onClick("700002", context, "{\"isChecked\":true}");
                }
                String token = UUID.randomUUID().toString();
                tokenListener.onTokenSuccess(gson.toJson(new TokenRet("600000", "获取token成功", token, VENDOR)));
            }
        });
    }

    public void hideLoginLoading() {
    }

    public void quitLoginPage() {
        handler.removeCallbacksAndMessages(null);
    }
}
