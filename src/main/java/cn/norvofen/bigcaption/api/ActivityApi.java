/*
 * Retrofit endpoint that fetches the home page banner list, sending the user token as auth-token.
 */
package cn.norvofen.bigcaption.api;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Header;

public interface ActivityApi {

    @GET("activity/list")
    Call<ResponseBody> getHomePageBannerList(@Header("auth-token") String userToken);
}
