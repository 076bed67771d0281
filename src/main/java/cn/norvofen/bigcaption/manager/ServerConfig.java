/*
 * Resolves the base URLs and the environment name from a domain type kept in AppPreferences. Type
 * 0 selects test, 1 production, 2 pre-release, and any other value production. init stores the
 * context that every getter reads preferences through, so it has to run first; it also pins
 * non-inner channels to production. Each URL getter passes its choice through localized, which can
 * swap the scheme and host for a JVM system property.
 */
package cn.norvofen.bigcaption.manager;

import android.content.Context;

import cn.norvofen.bigcaption.Application;
import cn.norvofen.bigcaption.utils.AppPreferences;

public class ServerConfig {

    public static final String TEST_FRONT_API_URL = "https://t-api.service.example/caption-server-front/api/v1/";
    public static final String TEST_WEB_URL = "https://t.site.example/";
    public static final String TEST_AUDIO_ADMIN_API_URL = "https://t-api.service.example/audio-transcription-server-admin/api/";
    public static final String TEST_CAPTION_ADMIN_API_URL = "https://t-api.service.example/caption-server-admin/api/v1/";

    public static final String PROD_WEB_URL = "https://site.example/";
    public static final String PROD_FRONT_API_URL = "https://api.service.example/caption-server-front/api/v1/";
    public static final String PROD_AUDIO_ADMIN_API_URL = "https://api.service.example/audio-transcription-server-admin/api/";
    public static final String PROD_CAPTION_ADMIN_API_URL = "https://api.service.example/caption-server-admin/api/v1/";

    public static final String PRE_WEB_URL = "https://pre.site.example/";
    public static final String PRE_FRONT_API_URL = "https://pre-api.site.example:444/caption-server-front/api/v1/";
    public static final String PRE_AUDIO_ADMIN_API_URL = "https://api.service.example/audio-transcription-server-admin/api/";
    public static final String PRE_CAPTION_ADMIN_API_URL = "https://api.service.example/caption-server-admin/api/v1/";

    /**
     * Set only by init; until then the getters pass null to AppPreferences.getInstance.
     */
    private Context context;

    private static ServerConfig instance;

    /**
     * Created lazily under the class lock; the public constructor still allows separate instances,
     * and those have no context until init is called on them.
     */
    public synchronized static ServerConfig getInstance(){
        if(instance == null){
            instance = new ServerConfig();
        }
        return instance;
    }

    public ServerConfig() {

    }

    /**
     * 获取音频透传的接口地址
     * */
    public String getAudioAdminApiUrl(){
        // Production is the starting value, so an unknown domain type, including -1, resolves to
        // production.
        String url = PROD_AUDIO_ADMIN_API_URL;

        int domainType = AppPreferences.getInstance(this.context).getDomainType();

        if(domainType == 0){
            url = TEST_AUDIO_ADMIN_API_URL;
        }else if(domainType == 1){
            url = PROD_AUDIO_ADMIN_API_URL;
        }else if(domainType == 2){
            url = PRE_AUDIO_ADMIN_API_URL;
        }

        return localized(url);
    }

    /**
     * 获取前端接口地址
     * */
    public String getFrontApiUrl(){
        String url = PROD_FRONT_API_URL;

        int domainType = AppPreferences.getInstance(this.context).getDomainType();

        if(domainType == 0){
            url = TEST_FRONT_API_URL;
        }else if(domainType == 1){
            url = PROD_FRONT_API_URL;
        }else if(domainType == 2){
            url = PRE_FRONT_API_URL;
        }

        return localized(url);
    }

    /**
     * 获取字幕管理员接口地址
     * */
    public String getCaptionAdminApiUrl(){
        String url = PROD_CAPTION_ADMIN_API_URL;

        int domainType = AppPreferences.getInstance(this.context).getDomainType();

        if(domainType == 0){
            url = TEST_CAPTION_ADMIN_API_URL;
        }else if(domainType == 1){
            url = PROD_CAPTION_ADMIN_API_URL;
        }else if(domainType == 2){
            url = PRE_CAPTION_ADMIN_API_URL;
        }

        return localized(url);
    }

    /**
     * 获取大单页地址
     * */
    public String getWebUrl(){
        String url = PROD_WEB_URL;

        int domainType = AppPreferences.getInstance(this.context).getDomainType();

        if(domainType == 0){
            url = TEST_WEB_URL;
        }else if(domainType == 1){
            url = PROD_WEB_URL;
        }else if(domainType == 2){
            url = PRE_WEB_URL;
        }

        return localized(url);
    }

    /**
     * 系统属性 bigcaption.server（如 http://127.0.0.1:8080/）设置时，地址的协议与主机换成它，路径不变；
     * 用来把应用指向本机的替身服务器。
     */
    public static String localized(String url) {
        String server = System.getProperty("bigcaption.server");
        if (server == null || server.isEmpty()) {
            return url;
        }
        // Trailing slashes of the property are stripped and the url loses only its scheme and
        // host, so the path keeps its leading slash and one slash joins the two; a url not
        // starting with http or https is appended whole.
        return server.replaceAll("/+$", "") + url.replaceFirst("^https?://[^/]+", "");
    }

    /**
     * 获取环境名称
     * */
    public String getEnvironmentName(){
        // Type 0 is named dev here although its URLs are the TEST ones, and this name is not
        // passed through localized.
        String name = "prod";

        int domainType = AppPreferences.getInstance(this.context).getDomainType();

        if(domainType == 0){
            name = "dev";
        }else if(domainType == 1){
            name = "prod";
        }else if(domainType == 2){
            name = "pre";
        }

        return name;
    }

    public void init(Context context){
        this.context = context;


        // Any channel other than inner is forced to production on every init, overwriting a stored
        // choice.
        if(!"inner".equals(Application.channel)){
            AppPreferences.getInstance(this.context).setDomainType(1);
            return;
        }

        // Inner builds keep the stored choice, except that -1 becomes production; values outside 0
        // to 2 are kept and then resolve to production in the getters.
        if(-1 == AppPreferences.getInstance(this.context).getDomainType()) {
            AppPreferences.getInstance(this.context).setDomainType(1);
        }
    }
}
