/*
 * Retrofit endpoints for invitations: reading the caller's own code and committing the invitee
 * enable step, both with the auth-token header.
 */
package cn.norvofen.bigcaption.api;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Header;
import retrofit2.http.POST;

public interface InvitationApi {

    /**
     * source and bpcookie are passed through as extra headers alongside the token.
     */
    @GET("invitation/inviter/get-my-code")
    Call<ResponseBody> getInvitationCode(@Header("auth-token") String userToken, @Header("source") String source, @Header("bpcookie") String bpcookie);

    @POST("invitation/invitee/commit-enabled")
    Call<ResponseBody> commitEnabled(@Header("auth-token") String userToken);

}
