package cn.norvofen.bigcaption.models.style;

import java.util.List;

/**
 * Foreground (text) style of a template or watermark: text colour or a shader bitmap file
 * (empty for none), shadow, stroke layers drawn under the text, an optional highlight rule, and
 * the font id and size. fontSize is text, as the JSON gives it.
 */
public class CaptionFg {
    private String textColor;
    private String bitmapShader;
    private CaptionFgShadow shadow;
    private List<CaptionFgStrokeLayer> strokeLayers;
    private CaptionFgHighlightText highlightText;
    private long fontId;
    private String fontSize;

    public String getTextColor() {
        return textColor;
    }

    public String getBitmapShader() {
        return bitmapShader;
    }

    public CaptionFgShadow getShadow() {
        return shadow;
    }

    public List<CaptionFgStrokeLayer> getStrokeLayers() {
        return strokeLayers;
    }

    public CaptionFgHighlightText getHighlightText() {
        return highlightText;
    }

    public long getFontId() {
        return fontId;
    }

    public String getFontSize() {
        return fontSize;
    }
}
