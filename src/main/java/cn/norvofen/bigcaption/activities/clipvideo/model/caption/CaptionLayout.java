package cn.norvofen.bigcaption.activities.clipvideo.model.caption;

/**
 * Keeps a separate top-to-top margin, horizontal margin, vertical margin and centring for the
 * source and the translation line. Every accessor picks one set by its trans flag, so writing one
 * line never changes the other. Unset values are 0 and false.
 */
public class CaptionLayout {

    private int srcMarginTop2Top;
    private int srcMarginH;
    private int srcMarginV;
    private int transMarginTop2Top;
    private int transMarginH;
    private int transMarginV;
    private boolean srcCenterHorizontal;
    private boolean transCenterHorizontal;

    public int getMarginH(boolean trans) {
        return trans ? transMarginH : srcMarginH;
    }

    public int getMarginV(boolean trans) {
        return trans ? transMarginV : srcMarginV;
    }

    public int getMarginTop2Top(boolean trans) {
        return trans ? transMarginTop2Top : srcMarginTop2Top;
    }

    public boolean isCenterHorizontal(boolean trans) {
        return trans ? transCenterHorizontal : srcCenterHorizontal;
    }

    public void setCenterHorizontal(boolean centerHorizontal, boolean trans) {
        if (trans) {
            transCenterHorizontal = centerHorizontal;
        } else {
            srcCenterHorizontal = centerHorizontal;
        }
    }

    public void setMarginH(int marginH, boolean trans) {
        if (trans) {
            transMarginH = marginH;
        } else {
            srcMarginH = marginH;
        }
    }

    public void setMarginV(int marginV, boolean trans) {
        if (trans) {
            transMarginV = marginV;
        } else {
            srcMarginV = marginV;
        }
    }

    public void setMarginTop2Top(int marginTop2Top, boolean trans) {
        if (trans) {
            transMarginTop2Top = marginTop2Top;
        } else {
            srcMarginTop2Top = marginTop2Top;
        }
    }
}
