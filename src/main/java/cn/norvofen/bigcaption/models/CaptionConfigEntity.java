/*
 * Holds one caption style: colors, font, size, margins, language, visibility and the ids of the
 * theme, effect, karaoke, musical and dynamic lyric choices. copyValuesFrom, equals and hashCode
 * each cover all twenty fields, so a config copied from another compares equal to it. A field
 * added later has to go into all three, or copies and comparisons will disagree. The rest of the
 * class is plain getters and setters with no checks.
 */
package cn.norvofen.bigcaption.models;

import java.util.Objects;

/**
 * 字幕配置实体.
 *
 */
public class CaptionConfigEntity {
    private boolean centerHorizontal;
    private int colorBottom;
    private int colorTop;
    /**
     * A plain flag; no other field is derived from it, and it only takes part in copying and
     * comparison.
     */
    private boolean emptyConfig;
    /**
     * Kept apart from fontFamilyName; the two are set and compared independently, and nothing here
     * keeps them in step.
     */
    private long fontFamilyId;
    private float fontSize;
    private boolean isShown;
    private int lang;

    private double marginH;
    private double marginV;
    /**
     * A third margin, separate from marginH and marginV, and copied and compared like them.
     */
    private double marginTop2Top;
    private int themeId;
    /**
     * Read and written through getEffectTypeId and setEffectTypeId, whose names differ from the
     * field's.
     */
    private int effectId = 0;
    private int karaokeId;
    private int musicalColor;
    private int musicalDownColor;
    private int musicalId;
    private int dynamicLyricId;
    private int fontSizeOnVideoWidth;

    /**
     * Starts with a default family name, so a new config has a non-null name until
     * setFontFamilyName changes it.
     */
    private String fontFamilyName = "Alibaba PuHuiTi B";

    /**
     * Copies every field one by one, so config must not be null. The font name String reference is
     * shared with the source.
     */
    public void copyValuesFrom(CaptionConfigEntity config) {
        this.centerHorizontal = config.centerHorizontal;
        this.colorBottom = config.colorBottom;
        this.colorTop = config.colorTop;
        this.effectId = config.effectId;
        this.musicalColor = config.musicalColor;
        this.musicalDownColor = config.musicalDownColor;
        this.musicalId = config.musicalId;
        this.karaokeId = config.karaokeId;
        this.dynamicLyricId = config.dynamicLyricId;
        this.emptyConfig = config.emptyConfig;
        this.fontFamilyId = config.fontFamilyId;
        this.fontFamilyName = config.fontFamilyName;
        this.fontSize = config.fontSize;
        this.fontSizeOnVideoWidth = config.fontSizeOnVideoWidth;
        this.isShown = config.isShown;
        this.lang = config.lang;
        this.marginH = config.marginH;
        this.marginTop2Top = config.marginTop2Top;
        this.marginV = config.marginV;
        this.themeId = config.themeId;
    }

    /**
     * Requires exactly the same class, so a subclass instance never equals a base instance. Floats
     * and doubles go through Float.compare and Double.compare, which treat NaN as equal to NaN and
     * 0.0 as different from -0.0, in line with the boxed values that hashCode hashes.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        CaptionConfigEntity that = (CaptionConfigEntity) o;
        // The last check calls equals on this object's own font name, so that name must be
        // non-null; the other object's name may be null.
        return emptyConfig == that.emptyConfig &&
                Float.compare(that.fontSize, fontSize) == 0 && this.fontSizeOnVideoWidth == that.fontSizeOnVideoWidth &&
                fontFamilyId == that.fontFamilyId &&
                themeId == that.themeId &&
                centerHorizontal == that.centerHorizontal &&
                Double.compare(that.marginH, marginH) == 0 &&
                Double.compare(that.marginV, marginV) == 0 &&
                Double.compare(that.marginTop2Top, marginTop2Top) == 0 &&
                effectId == that.effectId &&
                lang == that.lang &&
                isShown == that.isShown &&
                colorTop == that.colorTop &&
                colorBottom == that.colorBottom &&
                karaokeId == that.karaokeId &&
                musicalColor == that.musicalColor &&
                musicalDownColor == that.musicalDownColor &&
                musicalId == that.musicalId &&
                dynamicLyricId == that.dynamicLyricId &&

                fontFamilyName.equals(that.fontFamilyName);
    }

    public int getColorBottom() {
        return this.colorBottom;
    }

    public int getColorTop() {
        return this.colorTop;
    }

    public int getDynamicLyricId() {
        return this.dynamicLyricId;
    }

    public int getEffectTypeId() {
        return this.effectId;
    }

    public long getFontFamilyId() {
        return this.fontFamilyId;
    }

    public String getFontFamilyName() {
        return this.fontFamilyName;
    }

    public float getFontSize() {
        return this.fontSize;
    }

    public int getFontSizeOnVideoWidth() {
        return this.fontSizeOnVideoWidth;
    }

    public int getKaraokeId() {
        return this.karaokeId;
    }

    /**
     * 获取当前语言.
     */
    public int getLang() {
        return this.lang;
    }


    public double getMarginH() {
        return this.marginH;
    }

    public double getMarginTop2Top() {
        return this.marginTop2Top;
    }

    public double getMarginV() {
        return this.marginV;
    }

    public int getMusicalColor() {
        return this.musicalColor;
    }

    public int getMusicalDownColor() {
        return this.musicalDownColor;
    }

    public int getMusicalId() {
        return this.musicalId;
    }

    public int getThemeId() {
        return this.themeId;
    }

    @Override
    public int hashCode() {
        // Hashes the same twenty fields that equals compares, so equal configs give equal hashes;
        // Objects.hash boxes each primitive and accepts a null name.
        return Objects.hash(emptyConfig, fontSize, fontSizeOnVideoWidth, fontFamilyId, fontFamilyName,
                themeId, centerHorizontal, marginH, marginV, marginTop2Top, effectId, lang, isShown,
                colorTop, colorBottom, karaokeId, musicalColor, musicalDownColor, musicalId,
                dynamicLyricId);
    }

    public boolean isCenterHorizontal() {
        return this.centerHorizontal;
    }

    /**
     * 是否是空的配置.
     */
    public boolean isEmptyConfig() {
        return emptyConfig;
    }

    public boolean isShown() {
        return this.isShown;
    }

    public void setCenterHorizontal(boolean centerHorizontal) {
        this.centerHorizontal = centerHorizontal;
    }

    public void setColorBottom(int colorBottom) {
        this.colorBottom = colorBottom;
    }

    public void setColorTop(int colorTop) {
        this.colorTop = colorTop;
    }

    public void setDynamicLyricId(int dynamicLyricId) {
        this.dynamicLyricId = dynamicLyricId;
    }

    public void setEffectTypeId(int effectId) {
        this.effectId = effectId;
    }

    /**
     * Only sets the flag; it does not clear or reset any other field.
     */
    public void setEmptyConfig(boolean emptyConfig) {
        this.emptyConfig = emptyConfig;
    }

    public void setFontFamilyId(long fontFamilyId) {
        this.fontFamilyId = fontFamilyId;
    }

    public void setFontFamilyName(String fontFamilyName) {
        this.fontFamilyName = fontFamilyName;
    }

    public void setFontSize(float fontSize) {
        this.fontSize = fontSize;
    }

    public void setFontSizeOnVideoWidth(int fontSizeOnVideoWidth) {
        this.fontSizeOnVideoWidth = fontSizeOnVideoWidth;
    }

    public void setKaraokeId(int karaokeId) {
        this.karaokeId = karaokeId;
    }

    /**
     * 设置字幕域对应的语言类型.
     *
     * @param lang the lang to set
     */
    public void setLang(int lang) {
        this.lang = lang;
    }

    public void setMarginH(double marginH) {
        this.marginH = marginH;
    }

    public void setMarginTop2Top(double marginTop2Top) {
        this.marginTop2Top = marginTop2Top;
    }

    public void setMarginV(double marginV) {
        this.marginV = marginV;
    }

    public void setMusicalColor(int musicalColor) {
        this.musicalColor = musicalColor;
    }

    public void setMusicalDownColor(int musicalDownColor) {
        this.musicalDownColor = musicalDownColor;
    }

    public void setMusicalId(int musicalId) {
        this.musicalId = musicalId;
    }

    public void setShown(boolean shown) {
        this.isShown = shown;
    }

    public void setThemeId(int themeId) {
        this.themeId = themeId;
    }

}
