/*
 * Holds one stroke layer under caption text, drawn as a filled and stroked copy of the text
 * shifted by dx and dy. The width and offsets scale with the font size, and the colour is kept as
 * a string.
 */
package cn.norvofen.bigcaption.models.style;

/**
 * One text stroke. strokeWidth, dx and dy are fractions of the font size.
 */
public class CaptionFgStrokeLayer {
    private float strokeWidth;
    private float dx;
    private float dy;
    private String textColor;

    /**
     * Used by the deserializer, which fills the fields afterwards.
     */
    public CaptionFgStrokeLayer() {
    }

    /**
     * For font size 40, strokeWidth 0.1 and dx 0.05 give a 4 px stroke shifted 2 px to the right.
     */
    public CaptionFgStrokeLayer(float strokeWidth, float dx, float dy, String textColor) {
        this.strokeWidth = strokeWidth;
        this.dx = dx;
        this.dy = dy;
        this.textColor = textColor;
    }

    public float getStrokeWidth() {
        return strokeWidth;
    }

    public float getDx() {
        return dx;
    }

    public float getDy() {
        return dy;
    }

    public String getTextColor() {
        return textColor;
    }
}
