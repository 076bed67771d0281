/*
 * Retrofit POST to fonts/fonts-json, sent without a token or body.
 */
package cn.norvofen.bigcaption.api;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.http.POST;

public interface FontApi {
    @POST("fonts/fonts-json")
    Call<ResponseBody> checkFile();
}
