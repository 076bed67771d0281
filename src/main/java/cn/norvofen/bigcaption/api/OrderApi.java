/*
 * Declares the Retrofit endpoints for orders, relative to the base URL of whichever Retrofit
 * instance creates it: creating, updating and querying orders, pricing, payment and its state,
 * uploading caption JSON, and listing or deleting orders. Every method except captionBrandText
 * sends the user token in the auth-token header. Most POST calls take a RequestBody that the
 * caller builds.
 */
package cn.norvofen.bigcaption.api;

import okhttp3.MultipartBody;
import okhttp3.RequestBody;
import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.DELETE;
import retrofit2.http.GET;
import retrofit2.http.Header;
import retrofit2.http.Multipart;
import retrofit2.http.POST;
import retrofit2.http.Part;
import retrofit2.http.Path;
import retrofit2.http.Query;

public interface OrderApi {

    @POST("order/create")
    Call<ResponseBody> createOrder(@Header("auth-token") String userToken, @Body RequestBody requestBody);

    @POST("order/update")
    Call<ResponseBody> updateOrder(@Header("auth-token") String userToken, @Body RequestBody requestBody);

    @POST("order/detail")
    Call<ResponseBody> detail(@Header("auth-token") String userToken, @Body RequestBody requestBody);

    /**
     * Fetches several orders in one request; the ids go in the body.
     */
    @POST("order/details-by-ids")
    Call<ResponseBody> getOrderDetailByIds(@Header("auth-token") String userToken, @Body RequestBody requestBody);

    @POST("order/price")
    Call<ResponseBody> orderPrice(@Header("auth-token") String userToken, @Body RequestBody requestBody);

    /**
     * id 为文件 id，例如 42 变成 order/estimated-time/42
     */
    @GET("order/estimated-time/{id}")
    Call<ResponseBody> getOrderEstimatedTime(@Header("auth-token") String userToken, @Path("id") long id);

    @POST("order/app-pay")
    Call<ResponseBody> appPay(@Header("auth-token") String userToken, @Body RequestBody requestBody);

    @POST("order/pay-state")
    Call<ResponseBody> payState(@Header("auth-token") String userToken, @Body RequestBody requestBody);

    @POST("order/free-pay")
    Call<ResponseBody> freePay(@Header("auth-token") String userToken, @Body RequestBody requestBody);

    @POST("order/lyric-to-voice")
    Call<ResponseBody> lyric2Voice(@Header("auth-token") String userToken, @Body RequestBody requestBody);

    /**
     * 上传字幕 JSON，file 为 multipart 的 file 部分
     */
    @Multipart
    @POST("order/upload-json/{orderId}")
    Call<ResponseBody> uploadJsonResult(@Header("auth-token") String userToken, @Path("orderId") Long orderId,
                                        @Part MultipartBody.Part file);

    /**
     * orderId and language become query parameters, e.g. 7 and 1 give
     * order/brand-text?orderId=7&language=1; no auth-token header is sent.
     */
    @GET("order/brand-text")
    Call<ResponseBody> captionBrandText(@Query("orderId") long orderId, @Query("language") int language);

    /**
     * The order id becomes the last path segment of an HTTP DELETE; because it is a boxed Long,
     * Retrofit rejects a null value when it builds the request.
     */
    @DELETE("order/{orderId}")
    Call<ResponseBody> deleteOrder(@Header("auth-token") String userToken, @Path("orderId") Long orderId);

    @GET("order/all")
    Call<ResponseBody> getAllOrders(@Header("auth-token") String userToken);

    @GET("order/paid")
    Call<ResponseBody> getAllPaidOrders(@Header("auth-token") String userToken);

    /**
     * Paged listing; the paging values travel in the body, not as query parameters.
     */
    @POST("order/pages")
    Call<ResponseBody> getOrdersByPages(@Header("auth-token") String userToken, @Body RequestBody requestBody);
}
