/*
 * Declares the single Retrofit call that fetches the splash ad list, sending the user token as
 * auth-token.
 */
package cn.norvofen.bigcaption.api;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Header;

public interface SplashApi {

    @GET("splash/list")
    Call<ResponseBody> getSplashAdList(@Header("auth-token") String userToken);
}
