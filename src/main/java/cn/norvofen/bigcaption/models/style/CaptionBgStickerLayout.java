/*
 * Pairs a height rule and a width rule for a background sticker layout; both are plain references
 * that stay null until their setters are called.
 */
package cn.norvofen.bigcaption.models.style;

public class CaptionBgStickerLayout {
    private CaptionBgStickerLayoutHeight height;
    private CaptionBgStickerLayoutWidth width;

    public CaptionBgStickerLayoutHeight getHeight() {
        return height;
    }

    public CaptionBgStickerLayoutWidth getWidth() {
        return width;
    }

    public void setHeight(CaptionBgStickerLayoutHeight captionBgStickerLayoutHeight) {
        height = captionBgStickerLayoutHeight;
    }

    public void setWidth(CaptionBgStickerLayoutWidth captionBgStickerLayoutWidth) {
        width = captionBgStickerLayoutWidth;
    }
}
