/*
 * Decides membership status from a record kept in preferences: saveVipInfo DES-encrypts a result
 * string and stores it Base64-encoded, and isVip reverses this and parses the JSON with Gson. Both
 * build the key at call time from a fixed prefix and the user id stored at that moment, so
 * encrypting and decrypting depend on that id being the same.
 */
package cn.norvofen.bigcaption.utils;

import android.text.TextUtils;
import android.util.Base64;

import cn.norvofen.bigcaption.Application;
import cn.norvofen.bigcaption.models.VipUserInfoEntity;

import com.google.gson.Gson;

public class VipUtil {

    /**
     * Empty input, or any failure while decoding or decrypting, gives "".
     */
    private static String decrypt(String source) {
        if (TextUtils.isEmpty(source)) return "";
        try {
            String key = getKey();
            byte[] bytesResult = CryptoUtils.decryptDes(key, Base64.decode(source, Base64.DEFAULT));
            return new String(bytesResult);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "";
    }

    private static String encrypt(String source) {
        String key = getKey();
        return Base64.encodeToString(CryptoUtils.encryptDes(key, source), Base64.DEFAULT);
    }

    private static String getKey() {
        return "YOUR_KEY_PREFIX" + AppPreferences.getInstance(Application.appContext).getUserId();
    }

    /**
     * True only when the decoded record has isAppVip equal to 1 and currentTimeMillis has not
     * passed invalidTime; an empty string, a parse failure or a null entity gives false.
     */
    public static boolean isVip() {
        String vipInfo = decrypt(AppPreferences.getInstance(Application.appContext).getUserVipInfo());
        try {
            VipUserInfoEntity entity = new Gson().fromJson(vipInfo, VipUserInfoEntity.class);
            if (entity != null) {
                if (entity.getIsAppVip() == 1 && System.currentTimeMillis() <= entity.getInvalidTime()) {
                    return true;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    public static void saveVipInfo(String result) {
        String encrypt = encrypt(result);
        AppPreferences.getInstance(Application.appContext).setUserVipInfo(encrypt);
    }
}
