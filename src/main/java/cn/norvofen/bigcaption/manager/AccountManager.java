/*
 * Keeps the signed-in account consistent across the API client, AppPreferences, the works database
 * and the static userId field. saveLogin and clearLocalSession both delete all locally stored
 * works first. They then write or blank the session fields and post an AccountChangeEvent on the
 * default EventBus. logout asks the server to end the session and reaches clearLocalSession only
 * on a code of 0. The singleton reads userId from preferences once, when getInstance first creates
 * it.
 */
package cn.norvofen.bigcaption.manager;

import android.content.Context;
import android.widget.Toast;

import cn.norvofen.bigcaption.Application;
import cn.norvofen.bigcaption.R;
import cn.norvofen.bigcaption.api.NorvoFenApiClient;
import cn.norvofen.bigcaption.db.DBManager;
import cn.norvofen.bigcaption.event.AccountChangeEvent;
import cn.norvofen.bigcaption.utils.AppPreferences;
import cn.norvofen.bigcaption.utils.UserUtils;

import java.io.IOException;

import okhttp3.ResponseBody;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class AccountManager {

    /**
     * Mirrors the stored user id and is -1 after clearLocalSession; it is read from preferences
     * only when the singleton is first created.
     */
    public static long userId;

    private static AccountManager instance = null;

    public static synchronized AccountManager getInstance(){
        if(instance == null){
            instance = new AccountManager();
            userId = AppPreferences.getInstance(Application.appContext).getUserId();
        }
        return instance;
    }

    /**
     * Logs out with the token held in preferences. Only a server code of 0 clears the local
     * session; on a network failure onFailure shows a failure message and the session stays as it was.
     */
    public void logout(final Context context,String token){
        NorvoFenApiClient.getInstance().logout(AppPreferences.getInstance(context.getApplicationContext()).getUserToken())
                .enqueue(new Callback<ResponseBody>() {
                    @Override
                    public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                        // A null body, which Retrofit gives for non-2xx responses, shows the
                        // generic failure toast and leaves the session in place.
                        if(response.body() != null){
                            try {
                                JSONObject jsonObject = new JSONObject(response.body().string());
                                // A reply without a numeric code falls back to -1, so it counts as
                                // a failure and the server message is shown, possibly as an empty
                                // toast.
                                int code = jsonObject.optInt("code", -1);
                                String message = jsonObject.optString("message", "");
                                if(code == 0) {
                                    clearLocalSession(context);
                                }else{
                                    Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
                                }
                            } catch (IOException e) {
                                e.printStackTrace();
                                Toast.makeText(context, context.getString(R.string.failed), Toast.LENGTH_SHORT).show();
                            } catch (JSONException e) {
                                e.printStackTrace();
                                Toast.makeText(context, context.getString(R.string.failed), Toast.LENGTH_SHORT).show();
                            }
                        }else{
                            Toast.makeText(context, context.getText(R.string.failed), Toast.LENGTH_SHORT).show();
                        }
                    }

                    @Override
                    public void onFailure(Call<ResponseBody> call, Throwable t) {
                        Toast.makeText(context, context.getString(R.string.failed), Toast.LENGTH_SHORT).show();
                    }
                });
    }

    /**
     * Local works are deleted before the new token reaches the API client and preferences. The
     * event carries the new id, but the static userId is assigned only after the event is posted
     * and the optional role page is opened.
     */
    public void saveLogin(long userId,String userToken,String phoneNumber,String nickName,boolean isUseRoleSelectPage){
        DBManager.getInstance().deleteAllWorks();

        NorvoFenApiClient.getInstance().setUserToken(userToken);
        AppPreferences.getInstance(Application.appContext).setUserToken(userToken);
        AppPreferences.getInstance(Application.appContext).setUserId(userId);
        AppPreferences.getInstance(Application.appContext).setUserMobileNumber(phoneNumber);
        AppPreferences.getInstance(Application.appContext).setUserNickName(nickName);
        EventBus.getDefault().post(new AccountChangeEvent(true, userId));

        if(isUseRoleSelectPage){
            UserUtils.openRoleSelectPage(userId);
        }

        AccountManager.userId = userId;
    }

    /**
     * Resets everything saveLogin writes, plus VIP info, the third-party flag and the head image
     * URL, again deleting all local works first.
     */
    public void clearLocalSession(Context context){
        DBManager.getInstance().deleteAllWorks();

        // 清除local session
        NorvoFenApiClient.getInstance().setUserToken("");
        AppPreferences.getInstance(context.getApplicationContext()).setUserToken("");
        AppPreferences.getInstance(context.getApplicationContext()).setUserMobileNumber("");
        AppPreferences.getInstance(context.getApplicationContext()).setUserNickName("");
        AppPreferences.getInstance(context.getApplicationContext()).clearUserVipInfo();
        AppPreferences.getInstance(context.getApplicationContext()).setThirdParty(false);
        AppPreferences.getInstance(context).setHeadImageUrl("");
        // The event is posted while preferences still hold the old id, so it reports which account
        // signed out. The stored id and the static field become -1 only afterwards.
        EventBus.getDefault().post(new AccountChangeEvent(false,AppPreferences.getInstance(Application.appContext).getUserId()));

        AppPreferences.getInstance(context.getApplicationContext()).setUserId(-1);
        AccountManager.userId = -1;
    }
}
