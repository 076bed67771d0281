package cn.norvofen.bigcaption;

import cn.norvofen.bigcaption.api.NorvoFenApiClient;
import cn.norvofen.bigcaption.manager.AccountManager;
import cn.norvofen.bigcaption.utils.Md5Utils;

import okhttp3.MediaType;
import okhttp3.RequestBody;

import org.json.JSONObject;

import stubs.server.StandInServer;

/** Logs a new stand-in account in through the app's password-login call and AccountManager.saveLogin. */
public final class HomeLogin {

    private HomeLogin() {
    }

    /** Returns the user id; the token is then in the prefs and the shared API client. */
    public static long login(String mobile) throws Exception {
        String password = Md5Utils.encryptTwice("secret1");
        StandInServer.createUser(mobile, password);
        RequestBody body = RequestBody.create(MediaType.parse("application/json"),
                new JSONObject().put("loginMobile", mobile).put("loginPwd", password).toString());
        JSONObject data = new JSONObject(NorvoFenApiClient.getInstance().login(body).execute().body().string())
                .getJSONObject("data");
        AccountManager.getInstance().saveLogin(data.getLong("userId"), data.getString("token"), mobile,
                data.optString("nickname"), false);
        return data.getLong("userId");
    }
}
