/*
 * Retrofit POST that creates a clip order from the auth-token header alone, with no request body.
 */
package cn.norvofen.bigcaption.api;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.http.Header;
import retrofit2.http.POST;

public interface ClipOrderApi {

    @POST("clip-order/create")
    Call<ResponseBody> createClipOrder(@Header("auth-token") String userToken);
}
