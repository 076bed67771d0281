/*
 * An OkHttp interceptor that fills in shared headers on each request before passing it on down the
 * chain.
 */
package cn.norvofen.bigcaption.api.interceptor;

import cn.norvofen.bigcaption.Application;
import cn.norvofen.bigcaption.utils.AppUtils;

import java.io.IOException;

import okhttp3.Interceptor;
import okhttp3.Request;

/**
 * 给每个请求加上公共头：source（2 = Android）与 bpcookie（设备与版本信息，即 AppUtils.getInfoQuery）。
 * 请求自己已带的同名头保持不变。
 */
public class HeaderInterceptor implements Interceptor {

    @Override
    public okhttp3.Response intercept(Chain chain) throws IOException {
        Request request = chain.request();
        Request.Builder builder = request.newBuilder();
        if (request.header("source") == null) {
            builder.header("source", "2");
        }
        // Nothing is added while Application.appContext is still unset, so earlier requests go out
        // without bpcookie unless they carry their own, as SongApi.songAdvancedSearch does.
        if (request.header("bpcookie") == null && Application.appContext != null) {
            builder.header("bpcookie", AppUtils.getInfoQuery(Application.appContext));
        }
        return chain.proceed(builder.build());
    }
}
