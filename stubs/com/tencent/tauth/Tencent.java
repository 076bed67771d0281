/*
 * Stand-in for com.tencent.tauth.Tencent of the Tencent QQ Open SDK, which no registry serves.
 * Written from LoginActivity and ShareAppActivity. There is no QQ app here: this class plays the
 * QQ user who confirms the authorisation. login() opens nothing; it answers at once (on the main
 * thread) through the listener it is given, with the openid, access token and lifetime that QQ
 * returns, so no activity result ever arrives for onActivityResultData.
 */
package com.tencent.tauth;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.tencent.connect.auth.QQToken;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public class Tencent {

    /** the one QQ user of the stand-in */
    private static final String USER = "stand-in-qq-user";

    private static final String EXPIRES_IN = "7776000";

    private final QQToken token;

    private Tencent(String appId) {
        token = new QQToken(appId);
    }

    public static Tencent createInstance(String appId, Context context) {
        return new Tencent(appId);
    }

    /** The stand-in itself answers for QQ, so QQ counts as installed. */
    public boolean isQQInstalled(Context context) {
        return true;
    }

    public int login(Activity activity, String scope, final IUiListener listener) {
        final JSONObject answer = new JSONObject();
        try {
            answer.put("ret", 0);
            answer.put("openid", openIdOf(token.getAppId()));
            answer.put("access_token", UUID.randomUUID().toString().replace("-", "").toUpperCase());
            answer.put("expires_in", EXPIRES_IN);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                listener.onComplete(answer);
            }
        });
        return 0;
    }

    /** login() answers through its listener directly, so there is never a result to handle here. */
    public static boolean onActivityResultData(int requestCode, int resultCode, Intent data, IUiListener listener) {
        return false;
    }

    public void setAccessToken(String accessToken, String expiresIn) {
        token.setAccessToken(accessToken, expiresIn);
    }

    public void setOpenId(String openId) {
        token.setOpenId(openId);
    }

    public String getOpenId() {
        return token.getOpenId();
    }

    public boolean isSessionValid() {
        return token.isSessionValid();
    }

    public QQToken getQQToken() {
        return token;
    }

    /** QQ gives each app its own openid for a user: derived here from the app id and the user. */
    private static String openIdOf(String appId) {
        String seed = appId + ":" + USER;
        return UUID.nameUUIDFromBytes(seed.getBytes(StandardCharsets.UTF_8)).toString().replace("-", "").toUpperCase();
    }
}
