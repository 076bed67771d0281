/*
 * Declares Retrofit endpoints for VIP membership: listing products, buying, checking payment
 * status, redeeming a code and fetching promotion text, each sending the user token as auth-token.
 */
package cn.norvofen.bigcaption.api;

import okhttp3.RequestBody;
import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.Header;
import retrofit2.http.POST;

public interface VipApi {

    @GET("vip/products")
    Call<ResponseBody> vipProductList(@Header("auth-token") String userToken);

    @POST("vip/buy")
    Call<ResponseBody> buyVip(@Header("auth-token") String userToken, @Body RequestBody requestBody);

    /**
     * Checks the payment status of a purchase; the caller puts what identifies the purchase in the
     * body.
     */
    @POST("vip/pay-status")
    Call<ResponseBody> payStatus(@Header("auth-token") String userToken, @Body RequestBody requestBody);

    @POST("vip/redeem")
    Call<ResponseBody> verifyRedeemCode(@Header("auth-token") String userToken, @Body RequestBody requestBody);

    @GET("vip/promotion-text")
    Call<ResponseBody> getPromotionText(@Header("auth-token") String userToken);
}
