/*
 * Pairs one CaptionBgSticker with the pixel box it occupies. The box starts at zero size at the
 * origin until the setters fill it in, and the sticker never changes after construction.
 */
package cn.norvofen.bigcaption.models.style;

/**
 * A background sticker being laid out for drawing: the sticker plus its computed box in pixels.
 */
public class CaptionStickerLayer {
    /**
     * Set only by the constructor, and no setter replaces it.
     */
    private CaptionBgSticker sticker;
    private int x;
    private int y;
    private int width;
    private int height;

    public CaptionStickerLayer(CaptionBgSticker captionBgSticker) {
        sticker = captionBgSticker;
    }

    public CaptionBgSticker getSticker() {
        return sticker;
    }

    public int getX() {
        return x;
    }

    public int getY() {
        return y;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public void setX(int xValue) {
        x = xValue;
    }

    public void setY(int yValue) {
        y = yValue;
    }

    public void setWidth(int widthValue) {
        width = widthValue;
    }

    public void setHeight(int heightValue) {
        height = heightValue;
    }
}
