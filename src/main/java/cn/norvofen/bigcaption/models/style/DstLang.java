/*
 * Describes one language entry: a numeric id, an internal name and a display name, a default font
 * id, an array of font ids, and flags for OCR support and the two vip settings. Values are stored
 * as given, and nothing here ties the default font id to the fonts array.
 */
package cn.norvofen.bigcaption.models.style;

public class DstLang {
    private int defaultFontID;
    private String displayName;
    private long[] fonts;
    private int id;
    private boolean isVipReco;
    private boolean isVipTrans;
    private String name;
    private boolean supportOcr;

    public int getDefaultFontID() {
        return defaultFontID;
    }

    public String getDisplayName() {
        return displayName;
    }

    /**
     * Returns the stored array itself, not a copy, so writes into it change this object; setFonts
     * likewise keeps the caller's array.
     */
    public long[] getFonts() {
        return fonts;
    }

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public boolean isSupportOcr() {
        return supportOcr;
    }

    public boolean isVipReco() {
        return isVipReco;
    }

    public boolean isVipTrans() {
        return isVipTrans;
    }

    public void setDefaultFontID(int fontId) {
        defaultFontID = fontId;
    }

    public void setDisplayName(String displayNameValue) {
        displayName = displayNameValue;
    }

    public void setFonts(long[] fontIds) {
        fonts = fontIds;
    }

    public void setId(int langId) {
        id = langId;
    }

    public void setName(String langName) {
        name = langName;
    }

    public void setSupportOcr(boolean isSupportOcr) {
        supportOcr = isSupportOcr;
    }

    public void setVipReco(boolean vipReco) {
        isVipReco = vipReco;
    }

    public void setVipTrans(boolean vipTrans) {
        isVipTrans = vipTrans;
    }
}
