/*
 * Declares two Retrofit POSTs for translation: send submits a job and query asks for its result,
 * so send has to run first to supply the key that query needs.
 */
package cn.norvofen.bigcaption.api;

import okhttp3.RequestBody;
import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.Header;
import retrofit2.http.POST;

public interface TransApi {

    /**
     * 提交翻译，返回 transKey
     */
    @POST("trans/send")
    Call<ResponseBody> send(@Header("auth-token") String userToken, @Body RequestBody requestBody);

    /**
     * 按 transKey 查询翻译结果
     */
    @POST("trans/query")
    Call<ResponseBody> query(@Header("auth-token") String userToken, @Body RequestBody requestBody);
}
