package cn.norvofen.bigcaption.models.style;

/**
 * Horizontal and vertical shift of a sticker, in template units.
 */
public class CaptionBgStickerBias {
    private double h;
    private double v;

    public double getH() {
        return h;
    }

    public double getV() {
        return v;
    }
}
