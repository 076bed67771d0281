/*
 * Background style holding an integer base height and a list of stickers, each carrying its own
 * drawable, layout, constraints and aboveFg flag.
 */
package cn.norvofen.bigcaption.models.style;

import java.util.List;

public class CaptionBg {
    private int baseHeight;
    private List<CaptionBgSticker> stickerList;

    public int getBaseHeight() {
        return baseHeight;
    }

    public List<CaptionBgSticker> getStickerList() {
        return stickerList;
    }

    public void setBaseHeight(int height) {
        baseHeight = height;
    }

    public void setStickerList(List<CaptionBgSticker> stickers) {
        stickerList = stickers;
    }
}
