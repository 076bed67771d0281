/*
 * Builds a standalone Retrofit client for the admin base URL and exposes its two app update
 * checks, the second of which adds the stored user token as the auth-token header. Each instance
 * owns its own OkHttp client, reads the base URL once at construction and logs full request and
 * response bodies.
 */
package cn.norvofen.bigcaption.api;

import android.content.Context;

import cn.norvofen.bigcaption.Application;
import cn.norvofen.bigcaption.api.interceptor.HeaderInterceptor;
import cn.norvofen.bigcaption.manager.ServerConfig;
import cn.norvofen.bigcaption.utils.AppPreferences;

import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.RequestBody;
import okhttp3.ResponseBody;
import okhttp3.logging.HttpLoggingInterceptor;

import retrofit2.Call;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

@SuppressWarnings("ALL")
public class NorvoFenApiAtAdminClient {

    private final OkHttpClient okHttpClient;
    private final Retrofit retrofit;
    private final AtAdminApi api;

    public NorvoFenApiAtAdminClient(Context context) {
        HttpLoggingInterceptor logging = new HttpLoggingInterceptor();
        logging.setLevel(HttpLoggingInterceptor.Level.BODY);

        // Interceptors run in the order added, so the logger records each request as
        // HeaderInterceptor passes it on.
        okHttpClient = new OkHttpClient.Builder()
                .connectTimeout(20, TimeUnit.SECONDS)
                .readTimeout(20, TimeUnit.SECONDS)
                .writeTimeout(20, TimeUnit.SECONDS)
                .addInterceptor(new HeaderInterceptor())
                .addInterceptor(logging)
                .build();

        retrofit = new Retrofit.Builder()
                .client(okHttpClient)
                .addConverterFactory(GsonConverterFactory.create())
                .baseUrl(ServerConfig.getInstance().getAudioAdminApiUrl())
                .build();

        api = retrofit.create(AtAdminApi.class);
    }

    public Call<ResponseBody> checkUpdate(RequestBody requestBody){
        return api.checkUpdate(requestBody);
    }

    //多用户版本，增加token
    public Call<ResponseBody> checkUserUpdate(RequestBody requestBody){
        // The token is read from preferences on every call rather than held, so a token saved
        // later is picked up without building a new client.
        return api.checkUserUpdate(AppPreferences.getInstance(Application.appContext).getUserToken(),requestBody);
    }
}
