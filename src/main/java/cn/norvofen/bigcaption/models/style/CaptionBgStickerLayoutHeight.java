package cn.norvofen.bigcaption.models.style;

/**
 * Sticker height in template units: type 0 is a fixed height, any other type adds value to the text's
 * height.
 */
public class CaptionBgStickerLayoutHeight {
    private int type;
    private double value;

    public int getType() {
        return type;
    }

    public double getValue() {
        return value;
    }
}
