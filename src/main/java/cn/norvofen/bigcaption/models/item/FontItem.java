package cn.norvofen.bigcaption.models.item;

/**
 * One caption font. name is the font family name; fontFileUrl is where it downloads from and
 * fontFileLocalPath where it lies once downloaded (null before, "loading" while downloading).
 * ascent and descent are the fractions of the font height trimmed off above and below the text.
 */
public class FontItem {
    private long id;
    private String name;
    private String iconPath;
    private String fontFileUrl;
    private String fontFileLocalPath;
    private double ascent;
    private double descent;

    public long getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getIconPath() {
        return iconPath;
    }

    public String getFontFileUrl() {
        return fontFileUrl;
    }

    public String getFontFileLocalPath() {
        return fontFileLocalPath;
    }

    public double getAscent() {
        return ascent;
    }

    public double getDescent() {
        return descent;
    }

    public void setFontFileLocalPath(String fontFileLocalPath) {
        this.fontFileLocalPath = fontFileLocalPath;
    }
}
