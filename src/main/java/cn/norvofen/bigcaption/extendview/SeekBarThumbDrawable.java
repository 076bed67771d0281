/*
 * Draws a white filled circle centred in its bounds with one line of black text centred on it. The
 * intrinsic width and height are both twice the circle radius. The constructor turns the 12 dp
 * radius and 10 dp text into pixels using the display density. The setters change the text,
 * radius, text size and text colour, and each change that affects drawing asks the host to redraw.
 * Alpha applies to both paints, while a colour filter tints only the circle.
 */
package cn.norvofen.bigcaption.extendview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/**
 * ProgressSeekBar 的滑块：白色圆形，中间写当前进度文字。
 * Sizes are in pixels; the defaults are a 12 dp radius and 10 dp text.
 */
public class SeekBarThumbDrawable extends Drawable {

    private final Paint mCirclePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Read by both draw and the intrinsic size getters, so a new radius changes the drawn circle
     * and the reported size together.
     */
    private int mCircleRadius;
    private String mText = "";

    public SeekBarThumbDrawable(Context context) {
        float density = context.getResources().getDisplayMetrics().density;
        // Adding 0.5f before the int cast rounds to the nearest pixel: at density 2.625, 12 ×
        // 2.625 = 31.5, and 31.5 + 0.5 = 32.
        mCircleRadius = (int) (12 * density + 0.5f);
        mCirclePaint.setColor(Color.WHITE);
        mTextPaint.setColor(Color.BLACK);
        mTextPaint.setTextAlign(Paint.Align.CENTER);
        // The text size stays a float, so it is not rounded the way the radius is.
        mTextPaint.setTextSize(10 * density);
    }

    @Override
    public void draw(@NonNull Canvas canvas) {
        Rect bounds = getBounds();
        float cx = bounds.exactCenterX();
        float cy = bounds.exactCenterY();
        canvas.drawCircle(cx, cy, mCircleRadius, mCirclePaint);
        // 文字基线：让字形的垂直中心落在圆心
        Paint.FontMetrics fm = mTextPaint.getFontMetrics();
        // Ascent is negative and descent positive, so subtracting their mean lifts the baseline.
        // With ascent −10 and descent 3 the baseline is cy + 3.5, and the glyph box spans cy − 6.5
        // to cy + 6.5.
        canvas.drawText(mText, cx, cy - (fm.ascent + fm.descent) / 2, mTextPaint);
    }

    @Override
    public int getIntrinsicWidth() {
        return mCircleRadius * 2;
    }

    @Override
    public int getIntrinsicHeight() {
        return mCircleRadius * 2;
    }

    @Override
    public void setAlpha(int alpha) {
        mCirclePaint.setAlpha(alpha);
        mTextPaint.setAlpha(alpha);
        invalidateSelf();
    }

    @Override
    public void setColorFilter(@Nullable ColorFilter colorFilter) {
        // The text paint gets no filter, so the progress text keeps its own colour under a tint.
        mCirclePaint.setColorFilter(colorFilter);
        invalidateSelf();
    }

    @Override
    public int getOpacity() {
        // The parts of the bounds outside the circle are left transparent.
        return PixelFormat.TRANSLUCENT;
    }

    /**
     * Redraws only when the text really changes, since ProgressSeekBar calls this on every
     * invalidate.
     */
    public void setText(String text) {
        if (text == null) {
            text = "";
        }
        // Null has already been turned into "", so equals never receives null.
        if (!text.equals(mText)) {
            mText = text;
            invalidateSelf();
        }
    }

    /**
     * The intrinsic size follows the radius; the seek bar picks it up on its next thumb layout.
     */
    public void setCircleRadius(int circleRadius) {
        mCircleRadius = circleRadius;
        invalidateSelf();
    }

    public void setTextSize(int textSize) {
        // Takes whole pixels, unlike the constructor, which sets a fractional size from density.
        mTextPaint.setTextSize(textSize);
        invalidateSelf();
    }

    public void setTextColor(int textColor) {
        mTextPaint.setColor(textColor);
        invalidateSelf();
    }
}
