package cn.norvofen.bigcaption.api;

import okhttp3.RequestBody;
import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.Header;
import retrofit2.http.POST;

/**
 * Paths resolve against the admin base URL that NorvoFenApiAtAdminClient reads from ServerConfig.
 */
public interface AtAdminApi {
    //检查 app 升级信息
    @POST("app/check-app-update")
    Call<ResponseBody> checkUpdate(@Body RequestBody requestBody);

    //多用户版本 检查 app 升级信息
    @POST("app/check-userId-update")
    Call<ResponseBody> checkUserUpdate(@Header("auth-token") String userToken, @Body RequestBody requestBody);
}
