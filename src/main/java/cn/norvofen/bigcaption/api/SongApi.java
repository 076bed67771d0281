/*
 * Declares Retrofit endpoints for song search, lyric lookup and song recommendations for an order,
 * each sending the user token in the auth-token header.
 */
package cn.norvofen.bigcaption.api;

import okhttp3.RequestBody;
import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.Header;
import retrofit2.http.POST;
import retrofit2.http.Path;

public interface SongApi {

    @POST("song/search")
    Call<ResponseBody> songSearch(@Header("auth-token") String userToken, @Body RequestBody requestBody);

    /**
     * 第二个参数是调用方传入的 AppUtils.getInfoQuery()，作为 bpcookie 头发送
     */
    @POST("song/advanced-search")
    Call<ResponseBody> songAdvancedSearch(@Header("auth-token") String userToken, @Header("bpcookie") String infoQuery,
                                          @Body RequestBody requestBody);

    @POST("song/lyric")
    Call<ResponseBody> songLyric(@Header("auth-token") String userToken, @Body RequestBody requestBody);

    /**
     * orderId fills the path, e.g. 42 gives song/reco/42; it is a primitive long, so it cannot be
     * null.
     */
    @GET("song/reco/{orderId}")
    Call<ResponseBody> songReco(@Header("auth-token") String userToken, @Path("orderId") long orderId);
}
