/*
 * Message holding whether an account is now logged in and that account's user id, both set only by
 * the constructor.
 */
package cn.norvofen.bigcaption.event;

public class AccountChangeEvent {
    private boolean isLogin;
    private long userId;

    public AccountChangeEvent(boolean isLogin, long userId) {
        this.isLogin = isLogin;
        this.userId = userId;
    }

    public long getUserId() {
        return userId;
    }

    public boolean isLogin() {
        return isLogin;
    }

}
