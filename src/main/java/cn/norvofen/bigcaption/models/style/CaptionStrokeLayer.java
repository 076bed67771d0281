/*
 * Pairs stroke parameters with a TextPaint of its own; the constructor builds a new
 * CaptionFgStrokeLayer from the argument's width, dx, dy and text color, so reassigning the
 * argument's fields later leaves strokeParams unchanged.
 */
package cn.norvofen.bigcaption.models.style;

import android.text.TextPaint;

public class CaptionStrokeLayer {
    public CaptionFgStrokeLayer strokeParams;
    public TextPaint strokePaint = new TextPaint();

    public CaptionStrokeLayer(CaptionFgStrokeLayer captionFgStrokeLayer) {
        strokeParams = new CaptionFgStrokeLayer(captionFgStrokeLayer.getStrokeWidth(), captionFgStrokeLayer.getDx(), captionFgStrokeLayer.getDy(), captionFgStrokeLayer.getTextColor());
    }
}
