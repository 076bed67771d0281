/*
 * Carries three strings fixed at construction and exposed only through getters, so a receiver sees
 * exactly the values the sender passed, nulls included.
 */
package cn.norvofen.bigcaption.event;

/**
 * 微信授权登录的结果：WXEntryActivity 收到 SendAuth.Resp 后发出，LoginActivity 接收
 */
public class WxLoginEvent {
    private String code;
    private String lang;
    private String state;

    public WxLoginEvent(String code, String lang, String state) {
        this.code = code;
        this.lang = lang;
        this.state = state;
    }

    public String getCode() {
        return code;
    }

    public String getLang() {
        return lang;
    }

    public String getState() {
        return state;
    }
}
