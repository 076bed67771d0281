/*
 * Bundles the inputs an effect needs into one object assembled through a chained builder. Callers
 * set values on Builder and call build. The private constructor then copies each field across
 * through Builder's static accessors, and the result exposes only getters. References are copied
 * as is, so outputEvents, karaokeEvents and paint stay the caller's own objects:
 * DynamicLyricEffect2 appends to the list and writes results back onto the karaoke event. Any
 * field never set keeps its Java default of null, 0, 0.0 or false.
 */
package cn.norvofen.bigcaption.ass.effect.dynamiclyric;

import android.graphics.Paint;

import cn.norvofen.bigcaption.ass.subtitle.ass.Events;
import cn.norvofen.bigcaption.ass.subtitle.ass.KaraokeEvents;

import java.util.List;

/**
 * Has no setters; to change a value, build a new context.
 */
public class EffectContext {
    /**
     * Shared list that effects append generated events to; the caller reads the results from it
     * after the effect runs.
     */
    private List<Events> outputEvents;
    /**
     * Source karaoke event; effects read its text and timing and may write fade times and a
     * position box back onto it.
     */
    private KaraokeEvents karaokeEvents;
    private String text;
    private int spacing;
    private int fadeInMs;
    private int fadeOutMs;
    private int originX;
    private String effectName;
    /**
     * Used by effects to measure syllable widths.
     */
    private Paint paint;
    private int lineHeight;
    private int maxWidth;
    private String fontName;
    private int gap;
    private int rowHeight;

    private String[] segments;
    private double ratio;
    private int layerIndex;
    private String style;
    private String tag;
    /**
     * DynamicLyricEffect2 reads this value as its row height.
     */
    private int layer;
    private int width;
    private int textLength;

    private boolean enabled;

    public String[] getSegments() {
        return segments;
    }
    public int getTextLength() {
        return textLength;
    }
    public int getWidth() {
        return width;
    }
    public double getRatio() {
        return ratio;
    }
    public KaraokeEvents getKaraokeEvents() {
        return karaokeEvents;
    }
    public int getOriginX() {
        return originX;
    }
    public int getLayerIndex() {
        return layerIndex;
    }
    public int getLayer() {
        return layer;
    }
    public List<Events> getOutputEvents() {
        return outputEvents;
    }
    public int getFadeInMs() {
        return fadeInMs;
    }
    public int getFadeOutMs() {
        return fadeOutMs;
    }
    public String getEffectName() {
        return effectName;
    }
    public Paint getPaint() {
        return paint;
    }
    public int getLineHeight() {
        return lineHeight;
    }
    public int getMaxWidth() {
        return maxWidth;
    }
    public String getFontName() {
        return fontName;
    }
    public int getGap() {
        return gap;
    }
    public int getRowHeight() {
        return rowHeight;
    }
    public String getStyle() {
        return style;
    }
    public String getTag() {
        return tag;
    }
    public boolean isEnabled() {
        return enabled;
    }
    public int getSpacing() {
        return spacing;
    }
    public String getText() {
        return text;
    }

    /**
     * Private, so contexts are created only through Builder.build. Each field is taken from the
     * builder as it stands at that moment, so later builder changes do not reach this context.
     */
    private EffectContext(Builder builder) {
        outputEvents = Builder.getOutputEvents(builder);
        karaokeEvents = Builder.getKaraokeEvents(builder);
        paint = Builder.getPaint(builder);
        segments = Builder.getSegments(builder);
        ratio = Builder.getRatio(builder);
        layerIndex = Builder.getLayerIndex(builder);
        gap = Builder.getGap(builder);
        rowHeight = Builder.getRowHeight(builder);
        lineHeight = Builder.getLineHeight(builder);
        maxWidth = Builder.getMaxWidth(builder);
        text = Builder.getText(builder);
        spacing = Builder.getSpacing(builder);
        fadeInMs = Builder.getFadeInMs(builder);
        fadeOutMs = Builder.getFadeOutMs(builder);
        originX = Builder.getOriginX(builder);
        width = Builder.getWidth(builder);
        textLength = Builder.getTextLength(builder);
        fontName = Builder.getFontName(builder);
        style = Builder.getStyle(builder);
        effectName = Builder.getEffectName(builder);
        tag = Builder.getTag(builder);
        layer = Builder.getLayer(builder);
        enabled = Builder.isEnabled(builder);
    }

    /**
     * Setters return this for chaining. build may be called repeatedly, and each call gives a new
     * context sharing the same object references.
     */
    public static final class Builder {
        private List<Events> outputEvents;
        private KaraokeEvents karaokeEvents;
        private String text;
        private int spacing;
        private int fadeInMs;
        private int fadeOutMs;
        private int originX;
        private String effectName;
        private Paint paint;
        private int lineHeight;
        private int maxWidth;
        private String fontName;
        private int gap;
        private int rowHeight;

        private String[] segments;
        private double ratio;
        private int layerIndex;
        private String style;
        private String tag;
        private int layer;
        private int width;
        private int textLength;

        private boolean enabled;


        /**
         * All fields start at Java defaults, so every value an effect needs must be set before
         * build.
         */
        public Builder() {
        }

        /**
         * The static accessors take the builder explicitly and are what the outer constructor
         * reads from. This one returns a raw List, so the constructor's assignment is an unchecked
         * conversion.
         */
        public static List getOutputEvents(Builder builder) {
            return builder.outputEvents;
        }

        public static KaraokeEvents getKaraokeEvents(Builder builder) {
            return builder.karaokeEvents;
        }

        public static String getText(Builder builder) {
            return builder.text;
        }

        public static int getSpacing(Builder builder) {
            return builder.spacing;
        }

        public static int getFadeInMs(Builder builder) {
            return builder.fadeInMs;
        }

        public static int getFadeOutMs(Builder builder) {
            return builder.fadeOutMs;
        }

        public static int getOriginX(Builder builder) {
            return builder.originX;
        }

        public static int getWidth(Builder builder) {
            return builder.width;
        }

        public static int getTextLength(Builder builder) {
            return builder.textLength;
        }

        public static String getFontName(Builder builder) {
            return builder.fontName;
        }

        public static String getStyle(Builder builder) {
            return builder.style;
        }

        public static String getEffectName(Builder builder) {
            return builder.effectName;
        }

        public static Paint getPaint(Builder builder) {
            return builder.paint;
        }

        public static String getTag(Builder builder) {
            return builder.tag;
        }

        public static int getLayer(Builder builder) {
            return builder.layer;
        }

        public static boolean isEnabled(Builder builder) {
            return builder.enabled;
        }

        public static String[] getSegments(Builder builder) {
            return builder.segments;
        }

        public static double getRatio(Builder builder) {
            return builder.ratio;
        }

        public static int getLayerIndex(Builder builder) {
            return builder.layerIndex;
        }

        public static int getGap(Builder builder) {
            return builder.gap;
        }

        public static int getRowHeight(Builder builder) {
            return builder.rowHeight;
        }

        public static int getLineHeight(Builder builder) {
            return builder.lineHeight;
        }

        public static int getMaxWidth(Builder builder) {
            return builder.maxWidth;
        }

        /**
         * Stores the array reference itself, not a copy.
         */
        public Builder setSegments(String[] val) {
            segments = val;
            return this;
        }

        public Builder setTextLength(int val) {
            textLength = val;
            return this;
        }

        public Builder setWidth(int val) {
            width = val;
            return this;
        }

        public Builder setRatio(double val) {
            ratio = val;
            return this;
        }

        /**
         * Effects later mutate this event, so pass the instance whose results you want to read
         * back.
         */
        public Builder setKaraokeEvents(KaraokeEvents val) {
            karaokeEvents = val;
            return this;
        }

        public Builder setOriginX(int val) {
            originX = val;
            return this;
        }

        public Builder setLayerIndex(int val) {
            layerIndex = val;
            return this;
        }

        /**
         * DynamicLyricEffect2 uses this value as its row height rather than getRowHeight.
         */
        public Builder setLayer(int val) {
            layer = val;
            return this;
        }

        /**
         * The list is shared, not copied; events appended by an effect appear in it directly.
         */
        public Builder setOutputEvents(List<Events> val) {
            outputEvents = val;
            return this;
        }

        /**
         * DynamicLyricEffect2 passes this value into its syllable layout.
         */
        public Builder setFadeInMs(int val) {
            fadeInMs = val;
            return this;
        }

        /**
         * DynamicLyricEffect2 subtracts this value from maxWidth to form its layout width.
         */
        public Builder setFadeOutMs(int val) {
            fadeOutMs = val;
            return this;
        }

        public Builder setEffectName(String val) {
            effectName = val;
            return this;
        }

        /**
         * Only the reference is stored, so changes to this Paint before the effect runs affect
         * measurement.
         */
        public Builder setPaint(Paint val) {
            paint = val;
            return this;
        }

        public Builder setLineHeight(int val) {
            lineHeight = val;
            return this;
        }

        public Builder setMaxWidth(int val) {
            maxWidth = val;
            return this;
        }

        public Builder setFontName(String val) {
            fontName = val;
            return this;
        }

        public Builder setGap(int val) {
            gap = val;
            return this;
        }

        /**
         * Not read by DynamicLyricEffect2, which takes its row height from layer instead.
         */
        public Builder setRowHeight(int val) {
            rowHeight = val;
            return this;
        }

        public Builder setStyle(String val) {
            style = val;
            return this;
        }

        public Builder setTag(String val) {
            tag = val;
            return this;
        }

        public Builder setText(String val) {
            text = val;
            return this;
        }

        /**
         * Takes a snapshot of the current values; repeated calls each give a new context.
         */
        public EffectContext build() {
            return new EffectContext(this);
        }

        public Builder setEnabled(boolean val) {
            enabled = val;
            return this;
        }

        public Builder setSpacing(int spacing) {
            this.spacing = spacing;
            return this;
        }
    }
}
