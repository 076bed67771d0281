/*
 * Keeps a fixed, read-only catalogue of the personal data categories the app declares, each a
 * PersonalInfoItem made from a key constant, a group code and descriptive Chinese text. The public
 * String key constants give callers stable identifiers, and each constant is also the first
 * constructor argument of exactly one entry, so keys and entries stay one-to-one. The list is
 * built once during class initialisation, wrapped unmodifiable, and handed out unchanged by the
 * getter.
 */
package app.privacy;

import cn.norvofen.bigcaption.privacy.PersonalInfoItem;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * 个人信息注册表
 * @brief 存储应用收集的所有个人信息条目
 */
public final class PersonalInfoRegistry {

    /**
     * Private constructor blocks instantiation, since every member is static.
     */
    private PersonalInfoRegistry() {}

    // ==================== 个人信息 Key 常量 ====================

    // 账号信息
    public static final String accountKey = "account";
    /**
     * Key values are lowercase snake_case and all thirteen are distinct, so any one can serve as a
     * lookup key without clashes.
     */
    public static final String mobileKey = "mobile";
    public static final String nicknameKey = "nickname";
    public static final String avatarKey = "avatar";
    /**
     * Its entry describes a bundle of fields rather than one value, but it is still keyed by this
     * single constant.
     */
    public static final String thirdPartyAccountKey = "third_party_account";

    // 设备信息
    public static final String deviceIdentifierKey = "device_identifier";
    /**
     * Its entry is in the "device" group, together with the identifier, network and log entries.
     */
    public static final String deviceInfoKey = "device_info";
    public static final String networkInfoKey = "network_info";

    // 日志及意见反馈信息
    public static final String logInfoKey = "log_info";
    /**
     * Declared beside logInfoKey, yet its entry sits in the "user_usage" group while the log entry
     * sits in "device", so these constant headings do not match the list's grouping.
     */
    public static final String feedbackKey = "feedback";

    // 媒体文件
    public static final String mediaFileKey = "media_file";

    // 字幕及作品信息
    public static final String captionWorkKey = "caption_work";

    // 订单及交易信息
    public static final String orderPaymentKey = "order_payment";

    // ==================== 个人信息条目列表 ====================

    private static final List<PersonalInfoItem> personalInfoItems = Collections.unmodifiableList(Arrays.asList(
            new PersonalInfoItem(accountKey, "user_identity", "用户ID", "用于识别用户身份、提供账号服务及保障账号安全", "注册登录、使用字幕制作及会员服务时", "用户ID", "系统自动生成"),
            new PersonalInfoItem(mobileKey, "user_identity", "手机号码", "用于注册登录、账号安全验证及接收服务通知", "使用手机号验证码登录、一键登录或绑定手机号时", "手机号码", "用户主动提供"),
            new PersonalInfoItem(nicknameKey, "user_identity", "昵称", "用于展示用户身份、个性化服务", "注册登录或使用QQ、微信第三方登录时", "昵称", "用户主动提供或第三方授权提供"),
            new PersonalInfoItem(avatarKey, "user_identity", "头像", "用于展示用户身份、个性化服务", "使用QQ、微信第三方登录或设置个人资料时", "头像图片", "第三方授权提供"),
            new PersonalInfoItem(thirdPartyAccountKey, "user_identity", "第三方账号信息", "用于第三方账号登录、分享内容至第三方平台", "使用QQ、微信登录或分享作品时", "第三方平台用户标识、昵称、头像", "第三方授权提供"),

            new PersonalInfoItem(mediaFileKey, "user_usage", "视频及音频文件", "用于字幕识别、视频编辑、导出及作品管理", "导入视频、进行字幕制作、导出作品时", "本地视频、音频文件", "用户主动提供"),
            new PersonalInfoItem(captionWorkKey, "user_usage", "字幕及作品信息", "用于保存编辑进度、展示作品记录、提供字幕制作服务", "进行字幕编辑、保存作品、查看我的作品时", "字幕文本、作品名称、编辑记录", "用户主动提供及系统自动记录"),
            new PersonalInfoItem(orderPaymentKey, "user_usage", "订单及交易信息", "用于完成会员购买、字幕识别等付费服务及订单管理", "购买会员、字幕识别等付费服务时", "订单编号、交易金额、交易时间、支付方式", "系统自动记录"),
            new PersonalInfoItem(feedbackKey, "user_usage", "意见反馈信息", "用于处理用户反馈、改进产品服务", "提交意见反馈或客服咨询时", "反馈内容、联系方式（如有）", "用户主动提供"),

            new PersonalInfoItem(deviceIdentifierKey, "device", "设备标识信息", "用于识别设备、保障账号与交易安全、进行渠道归因统计", "应用启动及使用各项功能时", "Android ID、设备Token", "系统自动采集"),
            new PersonalInfoItem(deviceInfoKey, "device", "设备信息", "用于适配设备功能、保障服务稳定运行、排查问题", "应用启动及使用各项功能时", "设备品牌、设备型号、操作系统版本、屏幕分辨率", "系统自动采集"),
            new PersonalInfoItem(networkInfoKey, "device", "网络信息", "用于保障网络访问安全、提供稳定服务", "应用联网及调用服务端接口时", "IP地址、网络类型、运营商信息", "系统自动采集"),
            new PersonalInfoItem(logInfoKey, "device", "日志信息", "用于保障服务安全稳定运行、排查故障、改进产品体验", "应用运行及发生异常时", "操作日志、崩溃日志、性能数据", "系统自动采集")
    ));

    /**
     * Returns the same shared instance on every call: thirteen entries in declaration order,
     * grouped "user_identity", then "user_usage", then "device". Calls to add, remove or set throw
     * UnsupportedOperationException.
     */
    public static List<PersonalInfoItem> getPersonalInfoItems() {
        return personalInfoItems;
    }
}
