/*
 * Groups four independent parts of one background sticker: the aboveFg flag, its constraints, its
 * drawable and its layout. Each part is stored and returned exactly as passed in; unset parts keep
 * Java defaults, false for the flag and null for the three objects.
 */
package cn.norvofen.bigcaption.models.style;

public class CaptionBgSticker {
    private boolean aboveFg;
    private CaptionBgStickerConstraints constraints;
    private CaptionBgStickerDrawable drawable;
    private CaptionBgStickerLayout layout;

    public CaptionBgStickerConstraints getConstraints() {
        return constraints;
    }

    public CaptionBgStickerDrawable getDrawable() {
        return drawable;
    }

    public CaptionBgStickerLayout getLayout() {
        return layout;
    }

    public boolean isAboveFg() {
        return aboveFg;
    }

    public void setAboveFg(boolean isAboveFg) {
        aboveFg = isAboveFg;
    }

    public void setConstraints(CaptionBgStickerConstraints captionBgStickerConstraints) {
        constraints = captionBgStickerConstraints;
    }

    public void setDrawable(CaptionBgStickerDrawable captionBgStickerDrawable) {
        drawable = captionBgStickerDrawable;
    }

    public void setLayout(CaptionBgStickerLayout captionBgStickerLayout) {
        layout = captionBgStickerLayout;
    }
}
