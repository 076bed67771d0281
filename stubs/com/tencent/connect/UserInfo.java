/*
 * Stand-in for com.tencent.connect.UserInfo of the Tencent QQ Open SDK, which no registry serves.
 * Written from LoginActivity: getUserInfo answers (on the main thread) with the profile of the
 * stand-in's one QQ user: a nickname, and as figureurl_qq_1/figureurl_qq_2 the http URL of a small
 * avatar image. QQ's image host is played by the stand-in server (setting bigcaption.server), as
 * LoginActivity downloads the avatar with Glide's asFile, which fails here for a data: URL; without
 * that setting the avatar is given as a data: URL.
 */
package com.tencent.connect;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.tencent.connect.auth.QQToken;
import com.tencent.tauth.IUiListener;

import org.json.JSONException;
import org.json.JSONObject;

public class UserInfo {

    private static final String NICKNAME = "QQ用户";

    /** 40x40 PNG of one colour */
    private static final String AVATAR = "data:image/png;base64,"
            + "iVBORw0KGgoAAAANSUhEUgAAACgAAAAoCAIAAAADnC86AAAAMElEQVR42u3NMQ0A"
            + "AAgDsGnAvw+U8WOChKdJ/6Z6XkQsFovFYrFYLBaLxWKxWCy+syYp5BeigDNHAAAAAElFTkSuQmCC";

    public UserInfo(Context context, QQToken token) {
    }

    public void getUserInfo(final IUiListener listener) {
        final JSONObject answer = new JSONObject();
        try {
            answer.put("ret", 0);
            answer.put("msg", "");
            answer.put("nickname", NICKNAME);
            String host = System.getProperty("bigcaption.server");
            String avatar = host == null ? AVATAR : host + "static/img/qq-avatar.png";
            answer.put("figureurl_qq_1", avatar);
            answer.put("figureurl_qq_2", avatar);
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
