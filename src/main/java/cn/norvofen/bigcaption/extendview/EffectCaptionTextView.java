/*
 * Draws one caption effect bitmap at an offset inside its own bounds and, when asked, a dashed
 * outline around the caption line's rectangle. Callers supply the bitmap or its pixels, then call
 * setLineAndBitmapPosition. That method puts the bitmap and the line rectangle in one local frame
 * whose origin is the smaller of their two top-left corners, and keeps that origin in
 * mViewPositionLeft and mViewPositionTop. onMeasure sizes the view to the union of bitmap and
 * rectangle, and the getBackgroundToView getters report the rectangle's inset from each view edge.
 */
package cn.norvofen.bigcaption.extendview;

import androidx.annotation.Nullable;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

import cn.norvofen.bigcaption.R;
import cn.norvofen.bigcaption.models.AssEffectEntity;
import cn.norvofen.bigcaption.utils.DisplayUtils;

public class EffectCaptionTextView extends View {
    private static final int INTERVALS = 4;
    private static final int STROKE_WIDTH = 2;
    private static final String TAG = "EffectCaptionTextView";
    /**
     * Line rectangle in the view's own frame. All sides stay -1 until setLineAndBitmapPosition
     * runs, the same sentinel that method treats as no rectangle.
     */
    private Rect mBackgroundPositionRect;
    private AssEffectEntity mAssEntity = new AssEffectEntity();
    private boolean mNeedRedBackground;
    private Paint mPaint;
    /**
     * Origin of the local frame in the caller's coordinates, -1 until setLineAndBitmapPosition
     * runs.
     */
    private int mViewPositionLeft;
    private int mViewPositionTop;

    public EffectCaptionTextView(Context context, @Nullable AttributeSet attributeSet, int defStyleAttr) {
        super(context, attributeSet, defStyleAttr);
        init(context);
    }

    /**
     * Returns the spec size only in MeasureSpec.EXACTLY mode. Any other mode gives the default.
     */
    public static int getDefaultSize(int defaultSize, int measureSpec) {
        int mode = View.MeasureSpec.getMode(measureSpec);
        int size = View.MeasureSpec.getSize(measureSpec);
        return mode == View.MeasureSpec.EXACTLY ? size : defaultSize;
    }

    private void init(Context context) {
        this.mPaint = new Paint();
        this.mBackgroundPositionRect = new Rect(-1, -1, -1, -1);
        this.mViewPositionLeft = -1;
        this.mViewPositionTop = -1;
        // Dash and gap are each 4dp and the stroke is 2dp, converted to pixels with +0.5 for
        // rounding; at density 3 that gives 12.5px and 6.5px. One paint serves both the bitmap
        // draw and the outline.
        DashPathEffect dashPathEffect = new DashPathEffect(new float[]{(DisplayUtils.getDensity(context) * 4.0f) + 0.5f, (DisplayUtils.getDensity(context) * 4.0f) + 0.5f}, 0.0f);
        this.mPaint.setColor(getContext().getResources().getColor(R.color.colorCaptionPink));
        this.mPaint.setStyle(Paint.Style.STROKE);
        this.mPaint.setPathEffect(dashPathEffect);
        this.mPaint.setStrokeWidth((DisplayUtils.getDensity(context) * 2.0f) + 0.5f);
        this.mNeedRedBackground = false;
    }

    /**
     * Gap between the rectangle's bottom and the view's bottom edge, so a height of 120 with a
     * bottom of 100 gives 20. The right-side getter works the same way with the width.
     */
    public int getBackgroundToViewBottom() {
        return getHeight() - this.mBackgroundPositionRect.bottom;
    }

    public int getBackgroundToViewLeft() {
        return this.mBackgroundPositionRect.left;
    }

    public int getBackgroundToViewRight() {
        return getWidth() - this.mBackgroundPositionRect.right;
    }

    public int getBackgroundToViewTop() {
        return this.mBackgroundPositionRect.top;
    }

    public int getViewPositionLeft() {
        return this.mViewPositionLeft;
    }

    public int getViewPositionTop() {
        return this.mViewPositionTop;
    }

    @Override // android.view.View
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (this.mAssEntity.isEnable()) {
            // The bitmap goes at its offset in the local frame, and the outline is drawn over it
            // only while the entity is enabled.
            canvas.drawBitmap(this.mAssEntity.getEffectBitmap(), (float) this.mAssEntity.getPositionLeft(), (float) this.mAssEntity.getPositionTop(), this.mPaint);
            if (this.mNeedRedBackground) {
                canvas.drawRect(this.mBackgroundPositionRect, this.mPaint);
            }
        }
        canvas.save();
    }

    @Override // android.view.View
    public void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
    }

    @Override // android.view.View
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        int suggestedMinimumWidth = getSuggestedMinimumWidth();
        int suggestedMinimumHeight = getSuggestedMinimumHeight();
        int width = 0;
        int max = 0;
        if (this.mAssEntity.isEnable()) {
            int bitmapWidth = this.mAssEntity.getEffectBitmap().getWidth();
            int height = this.mAssEntity.getEffectBitmap().getHeight();
            // Each size reaches the farther edge of bitmap or rectangle: a bitmap at left 10 with
            // width 100 and a rectangle ending at 90 give 110. With the entity disabled both sizes
            // stay 0.
            width = Math.max(this.mAssEntity.getPositionLeft() + bitmapWidth, this.mBackgroundPositionRect.right);
            max = Math.max(this.mAssEntity.getPositionTop() + height, this.mBackgroundPositionRect.bottom);
        }
        setMeasuredDimension(getDefaultSize(width, suggestedMinimumWidth), getDefaultSize(max, suggestedMinimumHeight));
    }

    public void setBitmap(Bitmap bitmap) {
        this.mAssEntity.setEffectBitmap(bitmap);
        invalidate();
        requestLayout();
    }

    public void setBitmapPixels(int[] pixels, int width, int height) {
        // Null or empty pixels are ignored only while the entity is disabled. Once it is enabled,
        // any input is passed on and the view is redrawn and remeasured.
        if (this.mAssEntity.isEnable() || !(pixels == null || pixels.length == 0)) {
            this.mAssEntity.setFontBitmapPixels(pixels, width, height);
            invalidate();
            requestLayout();
        }
    }

    public void setLineAndBitmapPosition(Rect rect, int viewPositionLeft, int viewPositionTop) {
        // A missing rect or one with all sides at -1 means there is no line rect
        if (rect == null || !(rect.right != -1 || rect.left != -1 || rect.top != -1 || rect.bottom != -1)) {
            // With no rectangle, the outline covers the bitmap exactly and the bitmap sits at the
            // origin. If the entity is disabled, only left and top are reset, and right and bottom
            // keep their earlier values.
            this.mViewPositionLeft = viewPositionLeft;
            this.mViewPositionTop = viewPositionTop;
            this.mBackgroundPositionRect.left = 0;
            this.mBackgroundPositionRect.top = 0;
            if (this.mAssEntity.isEnable()) {
                this.mBackgroundPositionRect.right = this.mAssEntity.getEffectBitmap().getWidth();
                this.mBackgroundPositionRect.bottom = this.mAssEntity.getEffectBitmap().getHeight();
                this.mAssEntity.setPositionLeft(0);
                this.mAssEntity.setPositionTop(0);
                return;
            }
            return;
        }
        // Both shapes are shifted so the nearer corner lands at 0: rect at (50,20) and position
        // (30,40) give origin (30,20), the bitmap at (0,20) and the rectangle starting at (20,0).
        int minLeft = Math.min(rect.left, viewPositionLeft);
        int minTop = Math.min(rect.top, viewPositionTop);
        this.mAssEntity.setPositionTop(viewPositionTop - minTop);
        this.mAssEntity.setPositionLeft(viewPositionLeft - minLeft);
        this.mViewPositionLeft = minLeft;
        this.mViewPositionTop = minTop;
        this.mBackgroundPositionRect.left = rect.left - minLeft;
        this.mBackgroundPositionRect.right = rect.right - minLeft;
        this.mBackgroundPositionRect.top = rect.top - minTop;
        this.mBackgroundPositionRect.bottom = rect.bottom - minTop;
    }

    public void setRedBackground(boolean needRedBackground) {
        // Redraws only on a real change, with no relayout, since the outline never changes the
        // bounds.
        if (this.mNeedRedBackground != needRedBackground) {
            this.mNeedRedBackground = needRedBackground;
            invalidate();
        }
    }

    @Override // android.view.View
    public void setVisibility(int visibility) {
        super.setVisibility(visibility);
    }

    public EffectCaptionTextView(Context context) {
        super(context);
        init(context);
    }

    public EffectCaptionTextView(Context context, @Nullable AttributeSet attributeSet) {
        super(context, attributeSet);
        init(context);
    }

    public EffectCaptionTextView(Context context, @Nullable AttributeSet attributeSet, int defStyleAttr, int defStyleRes) {
        super(context, attributeSet, defStyleAttr, defStyleRes);
        init(context);
    }
}
