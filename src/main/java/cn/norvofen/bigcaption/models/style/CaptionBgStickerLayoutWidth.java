package cn.norvofen.bigcaption.models.style;

/**
 * Sticker width in template units: type 0 is a fixed width, any other type adds value to the text's
 * width.
 */
public class CaptionBgStickerLayoutWidth {
    private int type;
    private double value;

    public int getType() {
        return type;
    }

    public double getValue() {
        return value;
    }
}
