/*
 * Retrofit endpoints for file upload and management: a multipart upload, posts for OSS parameters,
 * direct upload and verification, and upload-state and delete calls addressed by file id. Every
 * method sends the user token as the auth-token header.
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

public interface FileApi {
    /**
     * businessType goes as its own multipart part, next to the file part that the caller builds.
     */
    @Multipart
    @POST("file/simple/upload")
    Call<ResponseBody> uploadSimpleFile(@Header("auth-token") String userToken,
                                        @Part("businessType") int businessType, @Part MultipartBody.Part file);

    @POST("file/direct-upload2")
    Call<ResponseBody> postOSSUrl(@Header("auth-token") String userToken, @Body RequestBody requestBody);

    /**
     * fileId is substituted into the path, so each call targets exactly one file.
     */
    @DELETE("file/delete-file/{fileId}")
    Call<ResponseBody> deleteFile(@Header("auth-token") String userToken, @Path("fileId") long fileId);

    @GET("file/upload-state/{fileId}")
    Call<ResponseBody> checkUploadState(@Header("auth-token") String userToken, @Path("fileId") long fileId);

    @POST("oss-file/oss-params")
    Call<ResponseBody> getOSSParams(@Header("auth-token") String userToken, @Body RequestBody requestBody);

    @POST("oss-file/verify")
    Call<ResponseBody> verifyOSSFile(@Header("auth-token") String userToken, @Body RequestBody requestBody);
}
