/*
 * Stand-in for com.tencent.connect.UnionInfo of the Tencent QQ Open SDK, which no registry serves.
 * Written from LoginActivity: getUnionId answers (on the main thread) with the "unionid" of the
 * stand-in's one QQ user, the same for every app id.
 */
package com.tencent.connect;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.tencent.connect.auth.QQToken;
import com.tencent.tauth.IUiListener;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public class UnionInfo {

    private static final String USER = "stand-in-qq-user";

    private final QQToken token;

    public UnionInfo(Context context, QQToken token) {
        this.token = token;
    }

    public void getUnionId(final IUiListener listener) {
        final JSONObject answer = new JSONObject();
        try {
            answer.put("client_id", token.getAppId());
            answer.put("openid", token.getOpenId());
            answer.put("unionid", "UID_" + UUID.nameUUIDFromBytes(USER.getBytes(StandardCharsets.UTF_8))
                    .toString().replace("-", "").toUpperCase());
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                listener.onComplete(answer);
            }
        });
    }
}
