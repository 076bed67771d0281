/*
 * Holds a user's VIP status values as a mutable bean with direct getters and setters and no
 * derived logic.
 */
package cn.norvofen.bigcaption.models;

public class VipUserInfoEntity {

    private String appVipText;
    /**
     * invalidTime, registerTime and validDays are stored independently. Nothing here recomputes
     * one from the others or checks that they agree.
     */
    private long invalidTime;
    /**
     * This flag is an int rather than a boolean. This class does not define which values mean VIP,
     * so callers decide how to compare it.
     */
    private int isAppVip;
    private long registerTime;
    private int validDays;

    public String getAppVipText() {
        return appVipText;
    }

    public long getInvalidTime() {
        return invalidTime;
    }

    public int getIsAppVip() {
        return isAppVip;
    }

    public long getRegisterTime() {
        return registerTime;
    }

    public int getValidDays() {
        return validDays;
    }

    public void setAppVipText(String appVipText) {
        this.appVipText = appVipText;
    }

    public void setInvalidTime(long invalidTime) {
        this.invalidTime = invalidTime;
    }

    public void setIsAppVip(int appVip) {
        isAppVip = appVip;
    }

    public void setRegisterTime(long registerTime) {
        this.registerTime = registerTime;
    }

    public void setValidDays(int validDays) {
        this.validDays = validDays;
    }
}
