package cn.norvofen.bigcaption.models.style;

/**
 * Where a sticker is anchored to the text box. Each edge names the text edge it is tied to
 * ("top"/"bottom" or "left"/"right"), or is empty; bias shifts it in template units.
 */
public class CaptionBgStickerConstraints {
    private String left;
    private String top;
    private String right;
    private String bottom;
    private CaptionBgStickerBias bias;

    public String getLeft() {
        return left;
    }

    public String getTop() {
        return top;
    }

    public String getRight() {
        return right;
    }

    public String getBottom() {
        return bottom;
    }

    public CaptionBgStickerBias getBias() {
        return bias;
    }
}
