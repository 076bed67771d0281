/*
 * Sets the static fields in onCreate, before any activity is created, so other classes can read
 * them through Application. It then initialises the server config, the database and the account
 * manager in that order. The config and database managers get this Application as their context.
 */
package cn.norvofen.bigcaption;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

import cn.norvofen.bigcaption.db.DBManager;
import cn.norvofen.bigcaption.manager.AccountManager;
import cn.norvofen.bigcaption.manager.ServerConfig;

/**
 * 应用入口：保存全局的 context、渠道、设备信息，并初始化服务器地址、数据库与账户。
 */
public class Application extends android.app.Application {

    public static Context appContext;
    /** 渠道名，来自 manifest 的 meta-data CHANNEL；"inner" 为内部渠道 */
    public static String channel;
    public static String deviceToken;
    /** 安装包路径 */
    public static String appPath;
    /** 安装来源（安装器包名） */
    public static String installSource;
    /** 本地统计文件的 DES 密钥 */
    public static String encryptKey;

    @Override
    public void onCreate() {
        super.onCreate();
        appContext = getApplicationContext();
        appPath = getApplicationInfo().sourceDir;
        encryptKey = getPackageName();
        try {
            ApplicationInfo info = getPackageManager().getApplicationInfo(getPackageName(), PackageManager.GET_META_DATA);
            // A manifest without meta-data leaves channel null instead of throwing.
            channel = info.metaData == null ? null : info.metaData.getString("CHANNEL");
            installSource = getPackageManager().getInstallerPackageName(getPackageName());
        } catch (Exception e) {
            // A failed package lookup leaves channel and installSource null but does not skip the
            // init calls below.
            e.printStackTrace();
        }
        ServerConfig.getInstance().init(this);
        DBManager.getInstance().init(this);
        AccountManager.getInstance();
    }
}
