/*
 * Builds one OkHttp client and one Retrofit instance for each object, aimed at the caption-admin
 * address from ServerConfig, and exposes the CaptionAdminApi maintenance check through them.
 */
package cn.norvofen.bigcaption.api;

import android.content.Context;

import cn.norvofen.bigcaption.api.interceptor.HeaderInterceptor;
import cn.norvofen.bigcaption.manager.ServerConfig;

import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.ResponseBody;
import okhttp3.logging.HttpLoggingInterceptor;

import retrofit2.Call;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * 字幕管理员接口的客户端，基础地址取 ServerConfig 的 caption-admin 地址。
 */
@SuppressWarnings("ALL")
public class NorvoFenApiCaptionAdminClient {

    private final OkHttpClient okHttpClient;
    private final Retrofit retrofit;
    private final CaptionAdminApi api;

    public NorvoFenApiCaptionAdminClient(Context context) {
        // BODY level logs the headers and full bodies of every request and response.
        HttpLoggingInterceptor logging = new HttpLoggingInterceptor();
        logging.setLevel(HttpLoggingInterceptor.Level.BODY);

        // Interceptors run in the order they are added, so the logger prints requests that already
        // carry HeaderInterceptor's source and bpcookie headers.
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
                .baseUrl(ServerConfig.getInstance().getCaptionAdminApiUrl())
                .build();

        api = retrofit.create(CaptionAdminApi.class);
    }

    //检查服务器是否维护中
    public Call<ResponseBody> checkServerMaintaining() {
        // Returns a Call that has not run yet; the caller runs it with execute or enqueue.
        return api.checkServerMaintaining();
    }
}
