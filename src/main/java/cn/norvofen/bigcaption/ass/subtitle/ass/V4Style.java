/*
 * Holds the 23 fields of an ASS style and writes them as one Style line in the order of FORMAT,
 * the header that ASSSub.build writes above the style lines. The defaults give a white 20-size
 * Arial style named Default, bottom-centred, with border style 1, zero outline and shadow, and no
 * margins. The class only has setters, and its values are read back only through toString.
 */
package cn.norvofen.bigcaption.ass.subtitle.ass;

import java.io.Serializable;
import java.util.Locale;

/**
 * One Style line of the [V4+ Styles] section. Colours are BGR values (0xBBGGRR) with alpha 0,
 * written as &HAABBGGRR; booleans are written as -1 (on) and 0 (off).
 */
public class V4Style implements Serializable {
    private static final long serialVersionUID = 1L;

    public static final String FORMAT = "Format: Name, Fontname, Fontsize, PrimaryColour, SecondaryColour, OutlineColour, BackColour, "
            + "Bold, Italic, Underline, StrikeOut, ScaleX, ScaleY, Spacing, Angle, BorderStyle, Outline, Shadow, "
            + "Alignment, MarginL, MarginR, MarginV, Encoding";

    private String name = "Default";
    private String fontname = "Arial";
    private int fontsize = 20;
    private int primaryColour = 0xFFFFFF;
    /**
     * 0x0000FF is red in BGR order; ASS uses the secondary colour for karaoke syllables before
     * they are highlighted.
     */
    private int secondaryColour = 0x0000FF;
    private int outlineColor;
    private int backColour;
    private boolean bold;
    private boolean italic;
    private boolean underline;
    private boolean strikeOut;
    /**
     * Scales are percentages, so 100 means unscaled.
     */
    private int scaleX = 100;
    private int scaleY = 100;
    private int spacing;
    /**
     * A double is written in Java's default form, so the default angle appears as 0.0, not 0.
     */
    private double angle;
    /**
     * In ASS, border style 1 is an outline with a drop shadow, and 3 is an opaque box.
     */
    private int borderStyle = 1;
    private int outline;
    private int shadow;
    /**
     * Alignment uses numpad positions: 2 is bottom centre, the case EffectUtils.computeStartX
     * centres.
     */
    private int alignment = 2;
    private int marginL;
    private int marginR;
    private int marginV;
    private int encoding;

    public void setName(String name) {
        this.name = name;
    }

    public void setFontname(String fontname) {
        this.fontname = fontname;
    }

    public void setFontsize(int fontsize) {
        this.fontsize = fontsize;
    }

    public void setPrimaryColour(int primaryColour) {
        this.primaryColour = primaryColour;
    }

    public void setSecondaryColour(int secondaryColour) {
        this.secondaryColour = secondaryColour;
    }

    public void setOutlineColor(int outlineColor) {
        this.outlineColor = outlineColor;
    }

    public void setBackColour(int backColour) {
        this.backColour = backColour;
    }

    public void setBold(boolean bold) {
        this.bold = bold;
    }

    public void setItalic(boolean italic) {
        this.italic = italic;
    }

    public void setUnderline(boolean underline) {
        this.underline = underline;
    }

    public void setStrikeOut(boolean strikeOut) {
        this.strikeOut = strikeOut;
    }

    public void setScaleX(int scaleX) {
        this.scaleX = scaleX;
    }

    public void setScaleY(int scaleY) {
        this.scaleY = scaleY;
    }

    public void setSpacing(int spacing) {
        this.spacing = spacing;
    }

    public void setAngle(double angle) {
        this.angle = angle;
    }

    public void setBorderStyle(int borderStyle) {
        this.borderStyle = borderStyle;
    }

    public void setOutline(int outline) {
        this.outline = outline;
    }

    public void setShadow(int shadow) {
        this.shadow = shadow;
    }

    public void setAlignment(int alignment) {
        this.alignment = alignment;
    }

    public void setMarginL(int marginL) {
        this.marginL = marginL;
    }

    public void setMarginR(int marginR) {
        this.marginR = marginR;
    }

    public void setMarginV(int marginV) {
        this.marginV = marginV;
    }

    public void setEncoding(int encoding) {
        this.encoding = encoding;
    }

    /**
     * Masking drops any top byte, so alpha is always written as 00 (opaque): 0xFF8000 gives
     * &H00FF8000 and -1 gives &H00FFFFFF.
     */
    private static String colour(int bgr) {
        return String.format(Locale.US, "&H%08X", bgr & 0xFFFFFF);
    }

    private static int flag(boolean on) {
        return on ? -1 : 0;
    }

    @Override
    public String toString() {
        // Fields are joined with commas and nothing is escaped, so name and fontname must not
        // contain a comma. A default style gives "Style:
        // Default,Arial,20,&H00FFFFFF,&H000000FF,&H00000000,&H00000000,0,0,0,0,100,100,0,0.0,1,0,0,2,0,0,0,0".
        return "Style: " + name + "," + fontname + "," + fontsize + "," + colour(primaryColour) + ","
                + colour(secondaryColour) + "," + colour(outlineColor) + "," + colour(backColour) + ","
                + flag(bold) + "," + flag(italic) + "," + flag(underline) + "," + flag(strikeOut) + ","
                + scaleX + "," + scaleY + "," + spacing + "," + angle + "," + borderStyle + "," + outline + ","
                + shadow + "," + alignment + "," + marginL + "," + marginR + "," + marginV + "," + encoding;
    }
}
