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

    public void setId(long id) {
        this.id = id;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setIconPath(String iconPath) {
        this.iconPath = iconPath;
    }

    public void setFontFileUrl(String fontFileUrl) {
        this.fontFileUrl = fontFileUrl;
    }

    public void setFontFileLocalPath(String fontFileLocalPath) {
        this.fontFileLocalPath = fontFileLocalPath;
    }

    public void setAscent(double ascent) {
        this.ascent = ascent;
    }

    public void setDescent(double descent) {
        this.descent = descent;
    }
}
