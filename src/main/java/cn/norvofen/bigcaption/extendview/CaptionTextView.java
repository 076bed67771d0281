/*
 * Draws caption text with layered outlines and an optional shadow taken from a template's
 * foreground style. setCaptionStyle caches the stroke layers, their parsed colours and the shadow,
 * and sets the fill colour. onDraw redraws the text layout once per stroke layer with a thickened
 * paint, then resets the paint, applies the shadow and lets TextView draw the fill on top. Sizes
 * and offsets are computed at draw time from the current text size.
 */
package cn.norvofen.bigcaption.extendview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.text.Layout;
import android.text.TextPaint;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

import cn.norvofen.bigcaption.Application;
import cn.norvofen.bigcaption.models.item.TemplateItem;
import cn.norvofen.bigcaption.models.style.CaptionFg;
import cn.norvofen.bigcaption.models.style.CaptionFgShadow;
import cn.norvofen.bigcaption.models.style.CaptionFgStrokeLayer;
import cn.norvofen.bigcaption.utils.FontManager;
import cn.norvofen.bigcaption.utils.TemplateManager;

import java.util.ArrayList;
import java.util.List;

/**
 * 预览中的普通字幕：按字幕模板的前景样式（文字颜色、描边、阴影）和字体绘制文字。
 * Stroke widths, offsets and the shadow are fractions of the text size, as in the exported
 * caption bitmaps, so they follow every text size change.
 */
public class CaptionTextView extends AppCompatTextView {

    /**
     * Parallel with mStrokeColors: index i in both lists belongs to the same layer, and the
     * colours are parsed once here rather than on every frame.
     */
    private final List<CaptionFgStrokeLayer> mStrokeLayers = new ArrayList<>();
    private final List<Integer> mStrokeColors = new ArrayList<>();
    /**
     * Null means no shadow; mShadowColor is read only while this is non-null.
     */
    private CaptionFgShadow mShadow;
    private int mShadowColor;

    public CaptionTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setCaptionText(String text) {
        setText(text);
    }

    /**
     * 设置字体，字体文件无法加载时使用默认字体
     */
    public void setFontFamily(long fontId) {
        try {
            // Typeface.createFromFile throws a RuntimeException when the font file is missing or
            // unreadable; the code then tries the default font and finally falls back to the
            // system default typeface.
            setTypeface(Typeface.createFromFile(FontManager.getInstance().getFontPath(Application.appContext, fontId)));
        } catch (Exception e) {
            try {
                setTypeface(Typeface.createFromFile(FontManager.getInstance().getFontPath(Application.appContext,
                        FontManager.DEFAULT_FONT_ID)));
            } catch (Exception ignored) {
                setTypeface(Typeface.DEFAULT);
            }
        }
    }

    /**
     * 按模板 id 设置样式。An id with no loaded template gives plain white text.
     */
    public void setCaptionStyle(String templateId) {
        TemplateItem item = TemplateManager.getInstance().getTemplateItemById(templateId);
        CaptionFg fg = item == null ? null : item.getForeground();
        mStrokeLayers.clear();
        mStrokeColors.clear();
        mShadow = null;
        // setTextColor redraws only when the colour changes, but strokes and shadow may change alone
        invalidate();
        if (fg == null) {
            setTextColor(Color.WHITE);
            return;
        }
        for (CaptionFgStrokeLayer layer : fg.getStrokeLayers()) {
            mStrokeLayers.add(layer);
            // Color.parseColor throws IllegalArgumentException for a colour string it cannot
            // parse.
            mStrokeColors.add(Color.parseColor(layer.getTextColor()));
        }
        if (fg.getShadow() != null) {
            mShadow = fg.getShadow();
            mShadowColor = Color.parseColor(mShadow.getShadowColor());
        }
        setTextColor(Color.parseColor(fg.getTextColor()));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        TextPaint paint = getPaint();
        float size = getTextSize();
        Layout layout = getLayout();
        // super.onDraw draws with this same paint, so a shadow left over from the previous frame
        // must be removed before the strokes are drawn.
        paint.clearShadowLayer();
        if (layout != null && !mStrokeLayers.isEmpty()) {
            // Strokes go under the fill, the first layer lowest, as in CaptionBitmapUtil
            paint.setStyle(Paint.Style.FILL_AND_STROKE);
            for (int i = 0; i < mStrokeLayers.size(); i++) {
                CaptionFgStrokeLayer layer = mStrokeLayers.get(i);
                // Example: at 60px text, a layer with strokeWidth 0.1 and dx 0.02 draws a 6px
                // stroke shifted right by 1.2px.
                paint.setStrokeWidth(size * layer.getStrokeWidth());
                paint.setColor(mStrokeColors.get(i));
                canvas.save();
                // The layout draws from its own origin, so the padding offset places each stroke
                // under the text that TextView draws afterwards.
                canvas.translate(getTotalPaddingLeft() + layer.getDx() * size,
                        getTotalPaddingTop() + layer.getDy() * size);
                layout.draw(canvas);
                canvas.restore();
            }
            // Reset before super.onDraw, which uses this same paint; TextView sets the fill colour
            // itself, but a left-over stroke style or width would thicken the fill.
            paint.setStyle(Paint.Style.FILL);
            paint.setStrokeWidth(0);
        }
        // Set on the paint directly: TextView.setShadowLayer would invalidate from inside onDraw
        if (mShadow != null) {
            paint.setShadowLayer(mShadow.getRadius() * size, mShadow.getDx() * size,
                    mShadow.getDy() * size, mShadowColor);
        }
        super.onDraw(canvas);
    }
}
