/*
 * Retrofit GET to admin/app/check-server-maintaining-new, sent without a token, headers or body.
 */
package cn.norvofen.bigcaption.api;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.http.GET;

public interface CaptionAdminApi {

    @GET("admin/app/check-server-maintaining-new")
    Call<ResponseBody> checkServerMaintaining();
}
