/*
 * Holds one Retrofit client for the front API and forwards each method to the matching endpoint
 * interface, returning an unexecuted Call that the caller must run. A shared instance is built
 * when the class loads and can be swapped by refresh, while getInstanceForSpecial builds
 * independent ones. Each instance caches a user token, read from AppPreferences at construction
 * and replaceable through setUserToken. Methods without a token parameter send that cached value;
 * the others send whatever token the caller passes. The base URL is taken from ServerConfig once
 * per instance, so a changed server address needs a new instance.
 */
package cn.norvofen.bigcaption.api;

import android.content.Context;

import cn.norvofen.bigcaption.Application;
import cn.norvofen.bigcaption.api.interceptor.HeaderInterceptor;
import cn.norvofen.bigcaption.api.interceptor.TokenExpiredInterceptor;
import cn.norvofen.bigcaption.manager.ServerConfig;
import cn.norvofen.bigcaption.utils.Logger;
import cn.norvofen.bigcaption.utils.AppPreferences;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.RequestBody;
import okhttp3.ResponseBody;
import okhttp3.logging.HttpLoggingInterceptor;

import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

@SuppressWarnings("ALL")
public class NorvoFenApiClient {

    /**
     * Created eagerly during class initialisation, so Application.appContext must already be set
     * for the cached token to be loaded; a null context leaves mUserToken null.
     */
    private static NorvoFenApiClient sInstance = new NorvoFenApiClient(Application.appContext);
    private final FileApi fileApi;
    private final OrderApi orderApi;
    private final UserApi userApi;
    private final FeedbackApi feedbackApi;
    private final TemplateApi templateApi;
    private final ActivityApi activityApi;
    private final VipApi vipApi;
    private final SongApi songApi;
    private final ConfigApi configApi;
    private final AliyunApi aliyunApi;
    private final InvitationApi invitationApi;
    private final TransApi transApi;
    private final SplashApi splashApi;
    private final ClipOrderApi clipOrderApi;
    private final OkHttpClient okHttpClient;

    private final Retrofit retrofit;

    /**
     * Read only by the methods that take no token argument; construction and setUserToken are its
     * only writers.
     */
    private String mUserToken;


    private NorvoFenApiClient(Context context) {
        HttpLoggingInterceptor logging = new HttpLoggingInterceptor();
        logging.setLevel(HttpLoggingInterceptor.Level.BODY);

        // Unlike the admin client there is no logging interceptor here. HeaderInterceptor runs
        // before TokenExpiredInterceptor because OkHttp applies interceptors in the order they
        // were added.
        okHttpClient = new OkHttpClient.Builder()
                .connectTimeout(20, TimeUnit.SECONDS)
                .readTimeout(20, TimeUnit.SECONDS)
                .writeTimeout(20, TimeUnit.SECONDS)
                .addInterceptor(new HeaderInterceptor())
                .addInterceptor(new TokenExpiredInterceptor(context))
                .build();

        // The base URL is captured here, so later ServerConfig changes reach calls only through
        // refresh or a new instance.
        retrofit = new Retrofit.Builder()
                .client(okHttpClient)
                .addConverterFactory(GsonConverterFactory.create())
                .baseUrl(ServerConfig.getInstance().getFrontApiUrl())
                .build();

        // All fourteen interfaces share this Retrofit and OkHttp client, and with it the same
        // timeouts, interceptors and connection pool.
        userApi = retrofit.create(UserApi.class);
        fileApi = retrofit.create(FileApi.class);
        orderApi = retrofit.create(OrderApi.class);
        feedbackApi = retrofit.create(FeedbackApi.class);
        templateApi = retrofit.create(TemplateApi.class);
        activityApi = retrofit.create(ActivityApi.class);
        vipApi = retrofit.create(VipApi.class);
        songApi = retrofit.create(SongApi.class);
        configApi = retrofit.create(ConfigApi.class);
        aliyunApi = retrofit.create(AliyunApi.class);
        invitationApi = retrofit.create(InvitationApi.class);
        transApi = retrofit.create(TransApi.class);
        splashApi = retrofit.create(SplashApi.class);
        clipOrderApi = retrofit.create(ClipOrderApi.class);

        // The null check lets construction proceed without a context, leaving the cached token
        // null until setUserToken is called.
        if (context != null) {
            mUserToken = AppPreferences.getInstance(context).getUserToken();
        }
    }

    /**
     * Serialises the map as one JSON object with content type application/json. For example, a map
     * holding appLocalUsedFreeTime 5 becomes the body {"appLocalUsedFreeTime":5}.
     */
    private RequestBody createRequestBody(Map<String, Object> info) {
        return RequestBody.create(MediaType.parse("application/json"),
                new JSONObject(info).toString());
    }

    /**
     * Returns whatever instance was installed last, at class load or by refresh. Callers that
     * stored an earlier reference keep using the old one.
     */
    public static NorvoFenApiClient getInstance() {
        return sInstance;
    }

    /**
     * Returns a new, unshared client on each call, with its own OkHttp client and its own token
     * read from the given context. refresh and setUserToken on the shared instance do not affect
     * it.
     */
    public static NorvoFenApiClient getInstanceForSpecial(Context context) {
        return new NorvoFenApiClient(context);
    }

    /**
     * Each forwarding method returns a fresh Retrofit Call. A Call can be executed or enqueued
     * only once, so a retry needs a new call from here.
     */
    public Call<ResponseBody> appPay(String userToken, RequestBody requestBody) {
        return orderApi.appPay(userToken, requestBody);
    }

    public Call<ResponseBody> bindPhone(String userToken, RequestBody requestBody) {
        return userApi.bindPhone(userToken, requestBody);
    }

    public Call<ResponseBody> buyVip(String userToken, RequestBody requestBody) {
        return vipApi.buyVip(userToken, requestBody);
    }

    /**
     * Sends neither an explicit token nor the cached one; only the order id and language go to
     * OrderApi.
     */
    public Call<ResponseBody> captionBrandText(long orderId, int language) {
        return orderApi.captionBrandText(orderId, language);
    }

    public Call<ResponseBody> checkUploadState(String userToken, long fileId) {
        return fileApi.checkUploadState(userToken, fileId);
    }

    public Call<ResponseBody> checkVipPayStatus(String userToken, RequestBody requestBody) {
        return vipApi.payStatus(userToken, requestBody);
    }

    public Call<ResponseBody> commitEnabled(String userToken) {
        return invitationApi.commitEnabled(userToken);
    }

    public Call<ResponseBody> coverInstall(String userToken) {
        return userApi.coverInstall(userToken);
    }

    /**
     * Sends the cached token, not one passed by the caller.
     */
    public Call<ResponseBody> createClipOrder() {
        return clipOrderApi.createClipOrder(mUserToken);
    }

    public Call<ResponseBody> createLyric2VoiceOrder(String userToken, RequestBody requestBody) {
        return orderApi.lyric2Voice(userToken, requestBody);
    }

    public Call<ResponseBody> createOrder(String userToken, RequestBody requestBody) {
        return orderApi.createOrder(userToken, requestBody);
    }

    public Call<ResponseBody> deleteFile(String userToken, long fileId) {
        // Logs the id when the Call is built, not when the request runs.
        Logger.debug("deleteFile", "deleteFile   fileId = " + fileId);
        return fileApi.deleteFile(userToken, fileId);
    }

    public Call<ResponseBody> deleteOrder(String userToken, Long orderId) {
        return orderApi.deleteOrder(userToken, orderId);
    }

    public Call<ResponseBody> feedback(String userToken, RequestBody requestBody) {
        return feedbackApi.feedback(userToken, requestBody);
    }

    public Call<ResponseBody> freeFastAsr(String userToken) {
        return userApi.freeFastAsr(userToken);
    }

    public Call<ResponseBody> freePay(String userToken, RequestBody requestBody) {
        return orderApi.freePay(userToken, requestBody);
    }

    public Call<ResponseBody> freeSong(String userToken,
                                       int appLocalUsedFreeSong) {
        // The single key appLocalUsedFreeSong carries the count into the JSON body built by
        // createRequestBody; for example, 2 sends {"appLocalUsedFreeSong":2}.
        Map<String, Object> map = new HashMap<>();
        map.put("appLocalUsedFreeSong", appLocalUsedFreeSong);

        return userApi.freeSong(userToken, createRequestBody(map));
    }

    public Call<ResponseBody> freeTime(String userToken,
                                       int appLocalUsedFreeTime) {
        // Same pattern as freeSong, but under the key appLocalUsedFreeTime.
        Map<String, Object> map = new HashMap<>();
        map.put("appLocalUsedFreeTime", appLocalUsedFreeTime);

        return userApi.freeTime(userToken, createRequestBody(map));
    }

    public Call<ResponseBody> getAllOrders(String userToken) {
        return orderApi.getAllOrders(userToken);
    }

    public Call<ResponseBody> getAllPaidOrders(String userToken) {

        return orderApi.getAllPaidOrders(userToken);
    }

    /**
     * Uses the cached token. If none was loaded or set, the value is null, and Retrofit then
     * leaves out the auth-token header.
     */
    public Call<ResponseBody> getConfig() {
        return configApi.getConfig(mUserToken);
    }

    /**
     * Cached token again; the method keeps its interface's spelling.
     */
    public Call<ResponseBody> getFistUnreadFeedbackMsg() {
        return feedbackApi.getFistUnreadFeedbackMsg(mUserToken);
    }

    public Call<ResponseBody> getGraphicCode(String userToken) {
        return userApi.getGraphicCode(userToken);
    }

    public Call<ResponseBody> getGraphicCodeKey(String userToken) {
        return userApi.getGraphicCodeKey(userToken);
    }

    public Call<ResponseBody> getHomePageBannerList(String userToken) {
        return activityApi.getHomePageBannerList(userToken);
    }

    public Call<ResponseBody> getInvitationCode(String userToken,
                                                String source, String bpcookie) {

        return invitationApi.getInvitationCode(userToken, source, bpcookie);
    }

    public Call<ResponseBody> getOSSParams(RequestBody requestBody) {

        // The cached token is paired with the caller's body, unlike postOSSUrl, which takes its
        // token explicitly.
        return fileApi.getOSSParams(mUserToken, requestBody);
    }

    public Call<ResponseBody> getOneKeyLoginSecretCode() {
        // Hits AliyunApi's config endpoint, which is declared without an auth-token header, so no
        // token is sent at all.
        return aliyunApi.getConfig();
    }

    public Call<ResponseBody> getOrderDetailByIds(RequestBody requestBody) {

        return orderApi.getOrderDetailByIds(mUserToken, requestBody);
    }

    public Call<ResponseBody> getOrderEstimatedTime(String userToken, long orderId) {
        return orderApi.getOrderEstimatedTime(userToken, orderId);
    }

    public Call<ResponseBody> getOrdersByPages(RequestBody requestBody) {

        return orderApi.getOrdersByPages(mUserToken, requestBody);
    }

    public Call<ResponseBody> getPromotionText(String userToken) {
        return vipApi.getPromotionText(userToken);
    }

    /**
     * Takes no token of any kind, cached or explicit.
     */
    public Call<ResponseBody> getRemoteTemplateReco() {

        return templateApi.getRemoteTemplateReco();
    }

    public Call<ResponseBody> getSplashAdList() {
        // Uses the cached token, so a token changed through setUserToken on this instance applies
        // immediately.
        return splashApi.getSplashAdList(mUserToken);
    }

    public Call<ResponseBody> getSts(String userToken) {
        return aliyunApi.getSts(userToken);
    }

    public Call<ResponseBody> getUserVipInfo(String userToken) {

        return userApi.userVipInfo(userToken);
    }

    public Call<ResponseBody> getVideCollectionConfig(String userToken) {
        return configApi.getVideoCollectionConfig(userToken);
    }

    public Call<ResponseBody> getVipProductList(String userToken) {
        return vipApi.vipProductList(userToken);
    }

    /**
     * Takes only the request body; no token is passed, neither cached nor explicit. The other
     * login, register, password and SMS methods below follow the same pattern.
     */
    public Call<ResponseBody> login(RequestBody requestBody) {

        return userApi.login(requestBody);
    }

    public Call<ResponseBody> logout(String userToken) {

        return userApi.logout(userToken);
    }

    public Call<ResponseBody> multiFreeTime(String userToken) {

        return userApi.multiFreeTime(userToken);
    }

    public Call<ResponseBody> ocrFreeTime() {
        // Uses the cached token, whereas freeFastAsr and multiFreeTime take theirs from the
        // caller.
        return userApi.ocrFreeTime(mUserToken);
    }

    public Call<ResponseBody> oneKeyLogin(RequestBody requestBody) {

        return userApi.oneKeyLogin(requestBody);
    }

    public Call<ResponseBody> orderDetail(String userToken, RequestBody requestBody) {

        return orderApi.detail(userToken, requestBody);
    }

    public Call<ResponseBody> orderPrice(String userToken, RequestBody requestBody) {

        return orderApi.orderPrice(userToken, requestBody);
    }

    public Call<ResponseBody> payState(String userToken, RequestBody requestBody) {
        return orderApi.payState(userToken, requestBody);
    }

    public Call<ResponseBody> postOSSUrl(String userToken, RequestBody requestBody) {

        return fileApi.postOSSUrl(userToken, requestBody);
    }

    public Call<ResponseBody> qqLogin(RequestBody requestBody) {

        return userApi.qqLogin(requestBody);
    }

    public Call<ResponseBody> queryTranslation(String userToken, RequestBody requestBody) {
        return transApi.query(userToken, requestBody);
    }

    /**
     * Replaces the shared instance with a fresh one that re-reads ServerConfig and the stored
     * token. The object this is called on stays usable, but getInstance no longer returns it.
     */
    public void refresh() {
        sInstance = new NorvoFenApiClient(Application.appContext);
    }

    public Call<ResponseBody> register(RequestBody requestBody) {

        return userApi.register(requestBody);
    }

    public Call<ResponseBody> requestTranslate(String userToken, RequestBody requestBody) {
        return transApi.send(userToken, requestBody);
    }

    public Call<ResponseBody> resetPassword(RequestBody requestBody) {

        return userApi.resetPassword(requestBody);
    }

    public Call<ResponseBody> sendSMS(RequestBody requestBody) {

        return userApi.sendSMS(requestBody);
    }

    public void setUserToken(String userToken) {
        // Changes only this instance's cached token. A later refresh discards it in favour of the
        // token then stored in AppPreferences.
        mUserToken = userToken;
    }

    public Call<ResponseBody> smsCodeLogin(RequestBody requestBody) {

        return userApi.smsCodeLogin(requestBody);
    }

    public Call<ResponseBody> songAdvancedSearch(String userToken, String songId, RequestBody requestBody) {
        return songApi.songAdvancedSearch(userToken, songId, requestBody);
    }

    public Call<ResponseBody> songLyric(String userToken, RequestBody requestBody) {
        return songApi.songLyric(userToken, requestBody);
    }

    public Call<ResponseBody> songRecognition(String userToken, long orderId) {
        return songApi.songReco(userToken, orderId);
    }

    public Call<ResponseBody> songSearch(String userToken, RequestBody requestBody) {
        return songApi.songSearch(userToken, requestBody);
    }

    public Call<ResponseBody> updateOrder(RequestBody requestBody) {

        // Cached token plus the caller's body; the order to update is identified only by that
        // body.
        return orderApi.updateOrder(mUserToken, requestBody);
    }

    public Call<ResponseBody> uploadJsonResult(String userToken, Long orderId, MultipartBody.Part file) {
        // The caller builds the multipart part; this method only pairs it with the token and the
        // order id.
        return orderApi.uploadJsonResult(userToken, orderId, file);
    }

    public Call<ResponseBody> uploadSimpleFile(String userToken,
                                               int businessType, MultipartBody.Part file) {
        return fileApi.uploadSimpleFile(userToken, businessType, file);
    }

    public Call<ResponseBody> verifyOSSFile(RequestBody requestBody) {

        // Cached token, matching getOSSParams.
        return fileApi.verifyOSSFile(mUserToken, requestBody);
    }

    public Call<ResponseBody> verifyRedeemCode(String userToken, RequestBody requestBody) {
        return vipApi.verifyRedeemCode(userToken, requestBody);
    }

    public Call<ResponseBody> wxLogin(RequestBody requestBody) {

        return userApi.wxLogin(requestBody);
    }
}
