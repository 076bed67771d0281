/*
 * Holds a text shadow. WatermarkView multiplies radius, dx and dy by the text size and parses
 * shadowColor with Color.parseColor.
 */
package cn.norvofen.bigcaption.models.style;

/**
 * Text shadow: blur radius, colour and offset.
 */
public class CaptionFgShadow {
    private float radius;
    private String shadowColor;
    private float dx;
    private float dy;

    public float getRadius() {
        return radius;
    }

    public String getShadowColor() {
        return shadowColor;
    }

    public float getDx() {
        return dx;
    }

    public float getDy() {
        return dy;
    }
}
