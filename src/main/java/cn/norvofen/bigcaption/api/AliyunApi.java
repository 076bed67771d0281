/*
 * Retrofit endpoints for the aliyun config, fetched without a token, and for STS parameters, sent
 * with the auth-token header.
 */
package cn.norvofen.bigcaption.api;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Header;

public interface AliyunApi {

    @GET("aliyun/config2")
    Call<ResponseBody> getConfig();

    @GET("sts/sts-params")
    Call<ResponseBody> getSts(@Header("auth-token") String userToken);
}
