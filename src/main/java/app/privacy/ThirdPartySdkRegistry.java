/*
 * Keeps a fixed, read-only catalogue of the external SDKs the app declares, each a
 * ThirdPartySdkInfo built from nine strings: the SDK name, the provider, the purpose, when it is
 * used, the data it collects, the collection method, the provider's website, a privacy policy link
 * and a fully qualified Java class name. The seven entries are created once during class
 * initialisation and exposed only through the getter, so every caller reads the same unmodifiable
 * list in declaration order.
 */
package app.privacy;

import cn.norvofen.bigcaption.privacy.ThirdPartySdkInfo;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Third-party SDK registry.
 */
public final class ThirdPartySdkRegistry {

    /**
     * Private constructor blocks instantiation; the class only offers static access.
     */
    private ThirdPartySdkRegistry() {}

    /**
     * Arrays.asList fixes the order and size, and Collections.unmodifiableList blocks writes, so
     * the order here is the order callers see. The third and fourth entries end with the identical
     * class-name string, so that last value does not pick out a single entry. The fifth entry's
     * purpose joins three lines with "\n" and leading spaces, so that text carries its own line
     * breaks and indentation. Every entry uses the same collection-method string.
     */
    private static final List<ThirdPartySdkInfo> sdkInfos = Collections.unmodifiableList(Arrays.asList(
            new ThirdPartySdkInfo(
                    "阿里云号码认证SDK",
                    "阿里云计算有限公司",
                    "本机号码一键登录和认证",
                    "用户使用手机号一键登录时",
                    "设备标识符 (Android如Android ID、 OAID、 GAID/AAID, iOS如IDFV、IDFA)、IP地址、设备MAC地址、WLAN接入点（如SSID、BSSID) 、真实姓名、身份证号、设备传感器信息、设备信息、应用信息、网络信息",
                    "SDK自行采集",
                    "https://www.aliyun.com/",
                    "https://terms.aliyun.com/legal-agreement/terms/suit_bu1_ali_cloud/suit_bu1_ali_cloud202112211045_86198.html",
                    "com.mobile.auth.gatewayauth.PhoneNumberAuthHelper"
            ),
            new ThirdPartySdkInfo(
                    "QQ SDK",
                    "深圳市腾讯计算机系统有限公司",
                    "QQ登录/分享功能",
                    "在用户使用QQ登录或分享时使用",
                    "设备标识符 (iOS如IDFV）、分享的图片或内容，软件列表、BSSID、SSID、设备信息",
                    "SDK自行采集",
                    "https://connect.qq.com/",
                    "https://wiki.connect.qq.com/qq%e7%99%bb%e5%bd%95",
                    "com.tencent.tauth.Tencent"
            ),
            new ThirdPartySdkInfo(
                    "微信 Open SDK",
                    "深圳市腾讯计算机系统有限公司",
                    "支持微信登录和分享",
                    "用户使用微信登录或分享时使用",
                    "分享的图片或内容",
                    "SDK自行采集",
                    "https://open.weixin.qq.com/",
                    "https://weixin.qq.com/cgi-bin/readtemplate?lang=zh_CN&t=weixin_agreement&s=privacy",
                    "com.tencent.mm.opensdk.openapi.IWXAPI"
            ),
            new ThirdPartySdkInfo(
                    "微信支付SDK",
                    "财付通支付科技有限公司",
                    "支持微信支付",
                    "在用户使用微信支付时使用",
                    "设备信息",
                    "SDK自行采集",
                    "https://pay.weixin.qq.com/",
                    "https://www.tenpay.com/v3/helpcenter/low/privacy.shtml",
                    "com.tencent.mm.opensdk.openapi.IWXAPI"
            ),
            new ThirdPartySdkInfo(
                    "App 支付宝客户端 SDK",
                    "支付宝支付科技有限公司",
                    "  a. 保障用户账户和资金安全以及支付服务的安全稳定运行。\n" +
                    "  b. 履行反洗钱、反恐怖融资、反电信网络诈骗等法定义务。\n" +
                    "  c. 实现网络链路的选择和优化，以提升用户体验。",
                    "用户使用支付宝支付时",
                    "AndroidID、OAID、IDFV、传感器信息（传感器列表）、设备屏幕密度、运营商信息、WIFI参数、网络类型",
                    "SDK自行采集",
                    "https://open.alipay.com/",
                    "https://opendocs.alipay.com/common/02kiq3",
                    "com.alipay.sdk.app.PayTask"
            ),
            new ThirdPartySdkInfo(
                    "阿里云对象存储OSS SDK",
                    "阿里云计算有限公司",
                    "用于存储应用内产生的数据",
                    "用户上传或下载视频、字幕等文件时",
                    "设备标识信息、网络信息、日志信息",
                    "SDK自行采集",
                    "https://www.aliyun.com/product/oss",
                    "http://terms.aliyun.com/legal-agreement/terms/suit_bu1_ali_cloud/suit_bu1_ali_cloud201902141711_54837.html",
                    "com.alibaba.sdk.android.oss.OSSClient"
            ),
            new ThirdPartySdkInfo(
                    "巨量引擎转化SDK",
                    "北京巨量引擎网络技术有限公司",
                    "广告投放监测与渠道归因",
                    "应用安装启动及渠道包归因时",
                    "设备标识信息、网络信息",
                    "SDK自行采集",
                    "https://www.csjplatform.com/",
                    "https://www.csjplatform.com/privacy",
                    "com.bytedance.hume.readapk.HumeSDK"
            )
    ));

    /**
     * Returns the shared unmodifiable instance; calls to add, remove or set on it throw
     * UnsupportedOperationException.
     */
    public static List<ThirdPartySdkInfo> getSdkInfos() {
        return sdkInfos;
    }
}
