/*
 * Holds one clip's watermark settings as a row entity: key, watermark id, horizontal and vertical
 * margins, custom text and an always-show flag. It extends WatermarkSettings but overrides the
 * shared accessors to read and write its own private fields, and ClipWatermarkSettingsDao builds
 * instances through the six-argument constructor.
 */
package cn.norvofen.bigcaption.db;

public class ClipWatermarkSettings extends WatermarkSettings {

    public ClipWatermarkSettings() {
        alwaysShowWatermark = false;
    }

    /**
     * Primary key, stored in the _id column and overwritten with the row id after an insert.
     */
    private long orderId;

    private long watermarkId;

    private double marginH;

    private double marginV;

    // 自定义文案
    private String content;

    // 是否总是展示到视频上
    private boolean alwaysShowWatermark;

    /**
     * Not among the DAO's columns, so it is never stored and reads back as 0 on any loaded entity.
     */
    private double fontSizeInScreen;

    @Override
    public long getOrderId() {
        return orderId;
    }

    @Override
    public void setOrderId(long orderId) {
        this.orderId = orderId;
    }

    @Override
    public long getWatermarkId() {
        return watermarkId;
    }

    @Override
    public void setWatermarkId(long watermarkId) {
        this.watermarkId = watermarkId;
    }

    @Override
    public double getMarginH() {
        return marginH;
    }

    @Override
    public void setMarginH(double marginH) {
        this.marginH = marginH;
    }

    @Override
    public double getMarginV() {
        return marginV;
    }

    @Override
    public void setMarginV(double marginV) {
        this.marginV = marginV;
    }

    @Override
    public String getContent() {
        return content;
    }

    @Override
    public void setContent(String content) {
        this.content = content;
    }

    @Override
    public boolean getAlwaysShowWatermark() {
        return alwaysShowWatermark;
    }

    @Override
    public void setAlwaysShowWatermark(boolean alwaysShowWatermark) {
        this.alwaysShowWatermark = alwaysShowWatermark;
    }

    public double getFontSizeInScreen() {
        return fontSizeInScreen;
    }

    public void setFontSizeInScreen(double fontSizeInScreen) {
        this.fontSizeInScreen = fontSizeInScreen;
    }

    /**
     * Used by the DAO when loading a row; it does not set fontSizeInScreen.
     */
    public ClipWatermarkSettings(long orderId, long watermarkId, double marginH, double marginV, String content, boolean alwaysShowWatermark) {
        this.orderId = orderId;
        this.watermarkId = watermarkId;
        this.marginH = marginH;
        this.marginV = marginV;
        this.content = content;
        this.alwaysShowWatermark = alwaysShowWatermark;
    }
}
