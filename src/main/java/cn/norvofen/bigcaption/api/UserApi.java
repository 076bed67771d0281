/*
 * Declares the Retrofit endpoints for accounts: the login variants, registration, SMS and image
 * verification codes, password reset, phone binding, logout, and queries for VIP status and free
 * allowances. Calls made before a user signs in take only a body or a query parameter. Calls made
 * for a signed-in user send the token as auth-token. The image code takes two calls:
 * getGraphicCodeKey first, then getGraphicCode with the returned key unless that key is "-1".
 */
package cn.norvofen.bigcaption.api;

import okhttp3.RequestBody;
import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.Header;
import retrofit2.http.POST;
import retrofit2.http.Query;

public interface UserApi {

    /**
     * Login, registration, password reset and SMS calls carry no auth token.
     */
    @POST("user/login")
    Call<ResponseBody> login(@Body RequestBody requestBody);

    @POST("user/sms-login")
    Call<ResponseBody> smsCodeLogin(@Body RequestBody requestBody);

    @POST("user/wx-login")
    Call<ResponseBody> wxLogin(@Body RequestBody requestBody);

    @POST("user/qq-login")
    Call<ResponseBody> qqLogin(@Body RequestBody requestBody);

    @POST("user/one-key-login")
    Call<ResponseBody> oneKeyLogin(@Body RequestBody requestBody);

    @POST("user/register")
    Call<ResponseBody> register(@Body RequestBody requestBody);

    /**
     * Unlike the other sign-in-stage calls, binding a phone needs the token of the signed-in user.
     */
    @POST("user/bind-phone")
    Call<ResponseBody> bindPhone(@Header("auth-token") String userToken, @Body RequestBody requestBody);

    @POST("user/send-sms")
    Call<ResponseBody> sendSMS(@Body RequestBody requestBody);

    /**
     * data 为 "-1" 表示无需图形验证码，否则为验证码 key
     */
    @GET("user/img-code-key")
    Call<ResponseBody> getGraphicCodeKey(@Query("mobile") String mobile);

    /**
     * 返回图形验证码图片本身（不是 JSON）
     */
    @GET("user/img-code")
    Call<ResponseBody> getGraphicCode(@Query("key") String key);

    @POST("user/reset-password")
    Call<ResponseBody> resetPassword(@Body RequestBody requestBody);

    /**
     * logout and coverInstall send no body, only the token header.
     */
    @POST("user/logout")
    Call<ResponseBody> logout(@Header("auth-token") String userToken);

    @POST("user/cover-install")
    Call<ResponseBody> coverInstall(@Header("auth-token") String userToken);

    @GET("user/vip-info")
    Call<ResponseBody> userVipInfo(@Header("auth-token") String userToken);

    @POST("user/free-time")
    Call<ResponseBody> freeTime(@Header("auth-token") String userToken, @Body RequestBody requestBody);

    @POST("user/free-song")
    Call<ResponseBody> freeSong(@Header("auth-token") String userToken, @Body RequestBody requestBody);

    /**
     * The free-allowance GETs from here on carry only the token, while freeTime and freeSong above
     * also take a body.
     */
    @GET("user/free-fast-asr")
    Call<ResponseBody> freeFastAsr(@Header("auth-token") String userToken);

    @GET("user/ocr-free-time")
    Call<ResponseBody> ocrFreeTime(@Header("auth-token") String userToken);

    @GET("user/multi-free-time")
    Call<ResponseBody> multiFreeTime(@Header("auth-token") String userToken);
}
