/*
 * Builds single ASS override tags as strings. Each static method takes one setting and returns its
 * backslash tag text, and no state is shared between calls. Callers append several results into
 * one builder. A few methods clamp or normalise their input first; the rest insert values
 * unchanged, so range checks fall to the caller.
 */
package cn.norvofen.bigcaption.ass.effect;

/**
 * ASS 字幕标签构建工具类
 */
public class AssTags {

    public static String fontName(String fontName) {
        return "\\fn" + fontName;
    }

    public static String fontSize(int fontSize) {
        return "\\fs" + fontSize;
    }

    public static String fontEncoding(int fontEncoding) {
        return "\\fe" + fontEncoding;
    }

    /**
     * Any nonzero value becomes 1, so bold(700) and bold(-1) both give \b1 and only 0 gives \b0;
     * italic, underline and strikeOut below follow the same rule.
     */
    public static String bold(int bold) {
        return "\\b" + (bold != 0 ? 1 : bold);
    }

    public static String italic(int italic) {
        return "\\i" + (italic != 0 ? 1 : italic);
    }

    public static String underline(int underline) {
        return "\\u" + (underline != 0 ? 1 : underline);
    }

    public static String strikeOut(int strikeout) {
        return "\\s" + (strikeout != 0 ? 1 : strikeout);
    }

    /**
     * Negative widths clamp to 0.0, and the float prints in Java's format, so border(3.0f) gives
     * \bord3.0.
     */
    public static String border(float border) {
        return "\\bord" + (border < 0.0f ? 0.0f : border);
    }

    /**
     * Negative values clamp to zero, then the fraction is truncated: shadow(2.7f) gives \shad2.
     */
    public static String shadow(float shadow) {
        return "\\shad" + (int) (shadow < 0.0f ? 0.0f : shadow);
    }

    /**
     * The value is clamped into 0..100, so blur(150) gives \blur100 and blur(-3) gives \blur0.
     */
    public static String blur(int edgeBlur) {
        return "\\blur" + (edgeBlur < 0 ? 0 : (edgeBlur > 100 ? 100 : edgeBlur));
    }

    /**
     * Only the lower bound is clamped; blurEdgesAlt below builds the same string.
     */
    public static String blurEdges(int edgeBlur) {
        return "\\be" + (edgeBlur < 0 ? 0 : edgeBlur);
    }

    public static String blurEdgesAlt(int edgeBlur) {
        return "\\be" + (edgeBlur < 0 ? 0 : edgeBlur);
    }

    /**
     * The hex text is upper-cased and wrapped in &H...& with no length check. ASS reads the digits
     * as blue, green, red, so callers supply them in that order; the three colour methods below
     * wrap their input the same way.
     */
    public static String primaryColor(String hexColor) {
        return "\\1c&H" + hexColor.toUpperCase() + "&";
    }

    public static String secondaryColor(String hexColor) {
        return "\\2c&H" + hexColor.toUpperCase() + "&";
    }

    public static String outlineColor(String hexColor) {
        return "\\3c&H" + hexColor.toUpperCase() + "&";
    }

    public static String shadowColor(String hexColor) {
        return "\\4c&H" + hexColor.toUpperCase() + "&";
    }

    /**
     * 255 and 0 get fixed two-digit forms. Other values go through Integer.toHexString without
     * padding, so 10 gives \1a&HA& and 240 gives \1a&HF0&. A hex form longer than five characters,
     * as every negative value has, is cut to its characters at indexes 2 to 4. The three methods
     * below differ only in the tag number.
     */
    public static String primaryAlpha(int alpha) {
        if (alpha == 255) return "\\1a&HFF&";
        if (alpha == 0) return "\\1a&H00&";
        String hex = Integer.toHexString(alpha);
        if (hex.length() > 5) hex = hex.substring(2, 5);
        return "\\1a&H" + hex.toUpperCase() + "&";
    }

    public static String secondaryAlpha(int alpha) {
        if (alpha == 255) return "\\2a&HFF&";
        if (alpha == 0) return "\\2a&H00&";
        String hex = Integer.toHexString(alpha);
        if (hex.length() > 5) hex = hex.substring(2, 5);
        return "\\2a&H" + hex.toUpperCase() + "&";
    }

    public static String outlineAlpha(int alpha) {
        if (alpha == 255) return "\\3a&HFF&";
        if (alpha == 0) return "\\3a&H00&";
        String hex = Integer.toHexString(alpha);
        if (hex.length() > 5) hex = hex.substring(2, 5);
        return "\\3a&H" + hex.toUpperCase() + "&";
    }

    public static String backAlpha(int alpha) {
        if (alpha == 255) return "\\4a&HFF&";
        if (alpha == 0) return "\\4a&H00&";
        String hex = Integer.toHexString(alpha);
        if (hex.length() > 5) hex = hex.substring(2, 5);
        return "\\4a&H" + hex.toUpperCase() + "&";
    }

    /**
     * This method has no fixed cases for 0 and 255, so alpha(0) yields \alpha&H0& and alpha(240)
     * yields \alpha&HF0&.
     */
    public static String alpha(int alpha) {
        String hex = Integer.toHexString(alpha);
        if (hex.length() > 5) hex = hex.substring(2, 5);
        return "\\alpha&H" + hex.toUpperCase() + "&";
    }

    /**
     * \an takes numpad-style positions 1 to 9; the value is not checked.
     */
    public static String alignment(int alignment) {
        return "\\an" + alignment;
    }

    public static String alignmentLegacy(int alignment) {
        return "\\a" + alignment;
    }

    public static String position(int x, int y) {
        return "\\pos(" + x + "," + y + ")";
    }

    public static String positionAlt(int x, int y) {
        return "\\pos(" + x + "," + y + ")";
    }

    public static String clipRect(int minX, int minY, int maxX, int maxY) {
        return "\\clip(" + minX + "," + minY + "," + maxX + "," + maxY + ")";
    }

    public static String clipInverseRect(int minX, int minY, int maxX, int maxY) {
        return "\\iclip(" + minX + "," + minY + "," + maxX + "," + maxY + ")";
    }

    /**
     * In the drawing-clip form the scale comes first, followed by the vector commands as given.
     */
    public static String clipDrawing(int scale, String drawingInstructions) {
        return "\\clip(" + scale + "," + drawingInstructions + ")";
    }

    public static String clipInverseDrawing(int scale, String drawingInstructions) {
        return "\\iclip(" + scale + "," + drawingInstructions + ")";
    }

    /**
     * Karaoke durations are written unchanged; ASS reads them in centiseconds.
     */
    public static String karaokeDuration(int duration) {
        return "\\k" + duration;
    }

    public static String karaokeFill(int duration) {
        return "\\kf" + duration;
    }

    public static String karaokeOutline(int duration) {
        return "\\ko" + duration;
    }

    /**
     * When both times are zero or the end precedes the start, this falls back to the four-argument
     * \move, which spans the whole event. For example, moveTimed(0,0,10,10,500,200) drops its
     * times.
     */
    public static String moveTimed(int fromX, int fromY, int toX, int toY, int startTime, int endTime) {
        if (startTime == 0 && endTime == 0 || endTime < startTime) {
            return "\\move(" + fromX + "," + fromY + "," + toX + "," + toY + ")";
        }
        return "\\move(" + fromX + "," + fromY + "," + toX + "," + toY + "," + startTime + "," + endTime + ")";
    }

    /**
     * Delegates to moveTimed, so the same fallback rules apply.
     */
    public static String move2(int fromX, int fromY, int toX, int toY, int startTime, int endTime) {
        return moveTimed(fromX, fromY, toX, toY, startTime, endTime);
    }

    public static String fade(int fadeInTime, int fadeOutTime) {
        return "\\fad(" + fadeInTime + "," + fadeOutTime + ")";
    }

    /**
     * In drawing mode the event text is read as vector commands, and a mode above 1 divides
     * coordinates by 2^(mode-1).
     */
    public static String drawingMode(int mode) {
        return "\\p" + mode;
    }

    public static String origin(int x, int y) {
        return "\\org(" + x + "," + y + ")";
    }

    public static String fontScale(int scale) {
        return "\\fscx" + scale + "\\fscy" + scale;
    }

    public static String fontScaleX(int scale) {
        return "\\fscx" + scale;
    }

    public static String fontScaleY(int scale) {
        return "\\fscy" + scale;
    }

    public static String fontSpacing(int spacing) {
        return "\\fsp" + spacing;
    }

    public static String rotation(int angle) {
        return "\\fr" + angle;
    }

    /**
     * Doubles print with a decimal point, so rotationY(900.0) gives \fry900.0.
     */
    public static String rotationX(double angle) {
        return "\\frx" + angle;
    }

    public static String rotationY(double angle) {
        return "\\fry" + angle;
    }

    public static String rotationZ(double angle) {
        return "\\frz" + angle;
    }

    public static String shearX(int shearX) {
        return "\\fax" + shearX;
    }

    public static String shearY(int shearY) {
        return "\\fay" + shearY;
    }

    public static String borderX(int borderX) {
        return "\\xbord" + borderX;
    }

    public static String borderY(int borderY) {
        return "\\ybord" + borderY;
    }

    public static String shadowX(int shadowX) {
        return "\\xshad" + shadowX;
    }

    public static String shadowY(int shadowY) {
        return "\\yshad" + shadowY;
    }

    /**
     * The untimed \t form applies the transforms across the whole event.
     */
    public static String transform(String transforms) {
        return "\\t(" + transforms + ")";
    }

    /**
     * An end before the start is raised to the start: animate(500, 300, x) gives \t(500,500,x).
     */
    public static String animate(int startTime, int endTime, String transforms) {
        return "\\t(" + startTime + "," + (endTime < startTime ? startTime : endTime) + "," + transforms + ")";
    }

    public static String animateAccel(int startTime, int endTime, int accel, String transforms) {
        return "\\t(" + startTime + "," + (endTime < startTime ? startTime : endTime) + "," + accel + "," + transforms + ")";
    }

    /**
     * An empty name gives a bare \r, which returns to the event's own style.
     */
    public static String resetStyle(String styleName) {
        return "\\r" + styleName;
    }

    public static String wrapStyle(int wrapStyle) {
        return "\\q" + wrapStyle;
    }

    public static String karaokeSweep(int duration) {
        return "\\K" + duration;
    }
}
