package cn.norvofen.bigcaption.activities.clipvideo.model.caption;

/**
 * Keeps a separate top, width, height and visibility for portrait and landscape. Every accessor
 * picks one set by its landscape flag, so writing one orientation never changes the other. Unset
 * values are 0 and false.
 */
public class CaptionLayout {

    private int portraitTop;
    private int portraitWidth;
    private int portraitHeight;
    private int landscapeTop;
    private int landscapeWidth;
    private int landscapeHeight;
    private boolean portraitVisible;
    private boolean landscapeVisible;

    public int getWidth(boolean landscape) {
        return landscape ? landscapeWidth : portraitWidth;
    }

    public int getHeight(boolean landscape) {
        return landscape ? landscapeHeight : portraitHeight;
    }

    public int getTop(boolean landscape) {
        return landscape ? landscapeTop : portraitTop;
    }

    public boolean isVisible(boolean landscape) {
        return landscape ? landscapeVisible : portraitVisible;
    }

    public void setVisible(boolean visible, boolean landscape) {
        if (landscape) {
            landscapeVisible = visible;
        } else {
            portraitVisible = visible;
        }
    }

    public void setWidth(int width, boolean landscape) {
        if (landscape) {
            landscapeWidth = width;
        } else {
            portraitWidth = width;
        }
    }

    public void setHeight(int height, boolean landscape) {
        if (landscape) {
            landscapeHeight = height;
        } else {
            portraitHeight = height;
        }
    }

    public void setTop(int top, boolean landscape) {
        if (landscape) {
            landscapeTop = top;
        } else {
            portraitTop = top;
        }
    }
}
