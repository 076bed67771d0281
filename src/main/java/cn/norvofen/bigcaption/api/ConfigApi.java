/*
 * Two Retrofit GETs, one for the general config and one for the video collection config, each
 * sending the user token as the auth-token header.
 */
package cn.norvofen.bigcaption.api;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Header;

public interface ConfigApi {

    @GET("config")
    Call<ResponseBody> getConfig(@Header("auth-token") String userToken);

    @GET("video-collection/config")
    Call<ResponseBody> getVideoCollectionConfig(@Header("auth-token") String userToken);
}
