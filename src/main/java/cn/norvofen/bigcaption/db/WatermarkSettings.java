/*
 * Plain record for one WATERMARK_SETTINGS row mapped by WatermarkSettingsDao: a primitive orderId
 * key, a watermark id, two double margins, optional content text and a show flag.
 */
package cn.norvofen.bigcaption.db;

public class WatermarkSettings {
    /**
     * Primitive, so an object from the no-argument constructor has key 0 rather than null. The
     * caller must set it before inserting, or every such row targets _id 0.
     */
    private long orderId;

    private long watermarkId;

    private double marginH;

    private double marginV;

    /**
     * The only nullable field; null content is stored as SQL NULL.
     */
    private String content;

    private boolean alwaysShowWatermark;

    public WatermarkSettings() {
    }

    public WatermarkSettings(long orderId, long watermarkId, double marginH, double marginV, String content, boolean alwaysShowWatermark) {
        this.orderId = orderId;
        this.watermarkId = watermarkId;
        this.marginH = marginH;
        this.marginV = marginV;
        this.content = content;
        this.alwaysShowWatermark = alwaysShowWatermark;
    }

    /**
     * getAlwaysShowWatermark and isAlwaysShowWatermark both return this same field.
     */
    public boolean getAlwaysShowWatermark() {
        return alwaysShowWatermark;
    }

    public String getContent() {
        return this.content;
    }

    public double getMarginH() {
        return this.marginH;
    }

    public double getMarginV() {
        return this.marginV;
    }

    public long getOrderId() {
        return this.orderId;
    }

    public long getWatermarkId() {
        return this.watermarkId;
    }

    public boolean isAlwaysShowWatermark() {
        return alwaysShowWatermark;
    }

    public void setAlwaysShowWatermark(boolean alwaysShowWatermark) {
        this.alwaysShowWatermark = alwaysShowWatermark;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public void setMarginH(double marginH) {
        this.marginH = marginH;
    }

    public void setMarginV(double marginV) {
        this.marginV = marginV;
    }

    public void setOrderId(long orderId) {
        this.orderId = orderId;
    }


    public void setWatermarkId(long watermarkId) {
        this.watermarkId = watermarkId;
    }
}
