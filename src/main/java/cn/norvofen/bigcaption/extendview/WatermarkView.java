/*
 * Renders a watermark in the preview as a view sized to its own text. Measuring adds a padding
 * around the text width and the font line height; that padding comes from the widest stroke layer
 * plus its offset. Drawing first stretches each background sticker over the content area, then
 * draws every stroke layer at its offset, and finally the fill text with an optional shadow on
 * top. The text, size, font and style setters all request a new layout because each can change the
 * measured size. Stroke widths, offsets and shadow values are all multiplied by the current text
 * size.
 */
package cn.norvofen.bigcaption.extendview;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;

import androidx.annotation.Nullable;

import cn.norvofen.bigcaption.Application;
import cn.norvofen.bigcaption.models.item.WatermarkItem;
import cn.norvofen.bigcaption.models.style.CaptionBgSticker;
import cn.norvofen.bigcaption.models.style.CaptionFg;
import cn.norvofen.bigcaption.models.style.CaptionFgStrokeLayer;
import cn.norvofen.bigcaption.utils.FontManager;
import cn.norvofen.bigcaption.utils.WatermarkManager;

/**
 * 预览中的水印：按水印样式绘制文字，背景贴纸铺满文字区域，与导出时 WatermarkUtil 生成的图片一致。
 * The text size is in pixels of the preview (a ratio of the displayed video), not sp.
 */
public class WatermarkView extends View {

    /**
     * Carries the text size and typeface that onMeasure, getTextPadding and onDraw all read.
     */
    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Refilled from mPaint at each draw, so the strokes use the current size and typeface.
     */
    private final Paint mStrokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Reused on every draw so onDraw allocates no Rect.
     */
    private final Rect mRect = new Rect();
    private WatermarkItem mItem;
    /**
     * Never null, because setText maps null to "".
     */
    private String mText = "";

    public WatermarkView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    public void setText(String text) {
        mText = text == null ? "" : text;
        requestLayout();
        invalidate();
    }

    public void setTextSize(float px) {
        mPaint.setTextSize(px);
        requestLayout();
        invalidate();
    }

    public void setFontFamily(long fontId) {
        // Falls back to the default font's path when the chosen id has no path. If that is null
        // too, Typeface.DEFAULT is used.
        String path = FontManager.getInstance().getFontPath(Application.appContext, fontId);
        if (path == null) {
            path = FontManager.getInstance().getFontPath(Application.appContext, FontManager.DEFAULT_FONT_ID);
        }
        try {
            mPaint.setTypeface(path == null ? Typeface.DEFAULT : Typeface.createFromFile(path));
        } catch (Exception e) {
            mPaint.setTypeface(Typeface.DEFAULT);
        }
        requestLayout();
        invalidate();
    }

    public void setWatermarkStyle(WatermarkItem item) {
        mItem = item;
        requestLayout();
        invalidate();
    }

    /**
     * Null until a style has been set.
     */
    public WatermarkItem getWaterItem() {
        return mItem;
    }

    /**
     * 可编辑的水印显示输入的内容，其余显示水印名称
     */
    private String getShownText() {
        // With no style the entered text is shown. A non-editable style always shows its name, and
        // an editable one shows its name only while the input is empty.
        if (mItem != null && (!mItem.isEditable() || TextUtils.isEmpty(mText))) {
            return mItem.getName() == null ? "" : mItem.getName();
        }
        return mText;
    }

    /**
     * Room kept around the text for the widest stroke and its offset.
     */
    private int getTextPadding() {
        float strokeMax = 0;
        if (mItem != null && mItem.getForeground() != null) {
            float size = mPaint.getTextSize();
            for (CaptionFgStrokeLayer layer : mItem.getForeground().getStrokeLayers()) {
                // The stroke extends half its width outside the glyph, plus the larger offset. For
                // size 40, width 0.1 and dx 0.05: 0.1 × 40 / 2 = 2, plus 0.05 × 40 = 2, which
                // gives 4.
                strokeMax = Math.max(strokeMax, layer.getStrokeWidth() * size / 2
                        + Math.max(Math.abs(layer.getDx()), Math.abs(layer.getDy())) * size);
            }
        }
        // The extra 2 px leaves a margin even when there are no stroke layers; the example above
        // yields 6 px.
        return (int) Math.ceil(strokeMax) + 2;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int padding = getTextPadding();
        Paint.FontMetrics fm = mPaint.getFontMetrics();
        int width = (int) Math.ceil(mPaint.measureText(getShownText())) + padding * 2
                + getPaddingLeft() + getPaddingRight();
        // Uses top to bottom rather than ascent to descent, so tall and deep glyphs fit inside the
        // height.
        int height = (int) Math.ceil(fm.bottom - fm.top) + padding * 2 + getPaddingTop() + getPaddingBottom();
        // resolveSize takes the spec size when it is EXACTLY and caps the wanted size when it is
        // AT_MOST.
        setMeasuredDimension(resolveSize(width, widthMeasureSpec), resolveSize(height, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        String text = getShownText();
        // With empty text not even the background stickers are drawn.
        if (TextUtils.isEmpty(text)) {
            return;
        }
        if (mItem != null && mItem.getBackground() != null) {
            mRect.set(getPaddingLeft(), getPaddingTop(), getWidth() - getPaddingRight(),
                    getHeight() - getPaddingBottom());
            for (CaptionBgSticker sticker : mItem.getBackground().getStickerList()) {
                Bitmap bitmap = WatermarkManager.getInstance().loadBitmap(mItem, sticker.getDrawable().getFile());
                if (bitmap != null) {
                    // A null source rect scales the whole bitmap to mRect, ignoring its aspect
                    // ratio. Later stickers in the list cover earlier ones.
                    canvas.drawBitmap(bitmap, null, mRect, null);
                }
            }
        }
        float size = mPaint.getTextSize();
        int padding = getTextPadding();
        float x = getPaddingLeft() + padding;
        // fm.top is negative, so the top of the font box lands on the padding edge. With top −38,
        // padding 6 and paddingTop 0, the baseline is at 44.
        float y = getPaddingTop() + padding - mPaint.getFontMetrics().top;
        CaptionFg fg = mItem == null ? null : mItem.getForeground();
        if (fg == null) {
            mPaint.setColor(Color.WHITE);
            // mPaint may still hold a shadow from an earlier style.
            mPaint.clearShadowLayer();
            canvas.drawText(text, x, y, mPaint);
            return;
        }
        // set copies every attribute, including the shadow, so the shadow is cleared next.
        // FILL_AND_STROKE thickens the glyph instead of drawing only its outline.
        mStrokePaint.set(mPaint);
        mStrokePaint.setStyle(Paint.Style.FILL_AND_STROKE);
        mStrokePaint.clearShadowLayer();
        for (CaptionFgStrokeLayer layer : fg.getStrokeLayers()) {
            // For size 40 and width 0.15 the stroke is 6 px.
            mStrokePaint.setStrokeWidth(size * layer.getStrokeWidth());
            // Color.parseColor throws IllegalArgumentException on a string it cannot parse.
            mStrokePaint.setColor(Color.parseColor(layer.getTextColor()));
            canvas.drawText(text, x + layer.getDx() * size, y + layer.getDy() * size, mStrokePaint);
        }
        if (fg.getShadow() != null) {
            mPaint.setShadowLayer(fg.getShadow().getRadius() * size, fg.getShadow().getDx() * size,
                    fg.getShadow().getDy() * size, Color.parseColor(fg.getShadow().getShadowColor()));
        } else {
            mPaint.clearShadowLayer();
        }
        mPaint.setColor(Color.parseColor(fg.getTextColor()));
        // The fill is drawn last, so it sits above every stroke layer.
        canvas.drawText(text, x, y, mPaint);
    }
}
