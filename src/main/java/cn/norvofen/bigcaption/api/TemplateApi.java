/*
 * Declares one Retrofit GET for the recommended remote caption template packs, sent with no
 * auth-token header.
 */
package cn.norvofen.bigcaption.api;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.http.GET;

public interface TemplateApi {

    /**
     * 推荐的远程字幕模板包，不带 token
     */
    @GET("template/reco")
    Call<ResponseBody> getRemoteTemplateReco();
}
