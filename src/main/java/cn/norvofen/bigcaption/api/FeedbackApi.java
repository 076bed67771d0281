/*
 * Retrofit endpoints for feedback. Both are POSTs carrying the auth-token header, but only the
 * submission sends a request body; the unread message query posts none.
 */
package cn.norvofen.bigcaption.api;

import okhttp3.RequestBody;
import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.Header;
import retrofit2.http.POST;

public interface FeedbackApi {
    @POST("feedback/plus/first-unread-msg")
    Call<ResponseBody> getFistUnreadFeedbackMsg(@Header("auth-token") String userToken);

    @POST("feedback")
    Call<ResponseBody> feedback(@Header("auth-token") String userToken, @Body RequestBody requestBody);
}
