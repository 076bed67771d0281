/*
 * Draws a rounded rectangle filled with the colour given to setTextColor. Unselected, it fills the
 * whole view with 10 dp corners; selected, it is inset by 7 dp on every side with 8 dp corners.
 * Each dp constant becomes pixels by multiplying by the display density and adding 0.5f before the
 * int cast, which rounds to the nearest pixel.
 */
package cn.norvofen.bigcaption.extendview;

import androidx.annotation.Nullable;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import cn.norvofen.bigcaption.utils.DisplayUtils;

/**
 * 这个自定义View绘制一个填充颜色的圆角矩形
 */

public class MusicalTextColorView extends View {

  private static final int ROUND_RECT_RADIUS_SELECTED = 8;

  private static final int ROUND_RECT_RADIUS_NORMAL = 10;

  private static final int DRAW_PADDING = 7;

  private static final int PAINT_STROKE_WIDTH = 6;


  private Paint mPaint;

  private int mRoundRectRadius;

  private int mDrawPadding;


  public MusicalTextColorView(Context context) {
    super(context);
    init();
  }

  public MusicalTextColorView(Context context, @Nullable AttributeSet attrs) {
    super(context, attrs);
    init();
  }

  public MusicalTextColorView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
    super(context, attrs, defStyleAttr);
    init();
  }

  public MusicalTextColorView(Context context, @Nullable AttributeSet attrs, int defStyleAttr, int defStyleRes) {
    super(context, attrs, defStyleAttr, defStyleRes);
    init();
  }

  private void init() {
    mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    mPaint.setStrokeWidth(PAINT_STROKE_WIDTH);
    mPaint.setStyle(Paint.Style.FILL);
    // With density 3 the radius is 3 * 10 + 0.5 = 30.5, cast to 30 px.
    mRoundRectRadius = (int) (DisplayUtils.getDensity(getContext()) * ROUND_RECT_RADIUS_NORMAL + 0.5f);
    // Zero inset makes the unselected rectangle cover the full view bounds.
    mDrawPadding = 0;
  }

  @Override
  public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
  }

  @Override
  public void onLayout(boolean changed, int left, int top, int right, int bottom) {
    super.onLayout(changed, left, top, right, bottom);
  }

  @Override
  public void onDraw(Canvas canvas) {
    super.onDraw(canvas);
    // The same inset applies to all four edges, so a selected view loses twice the padding from
    // its width and height.
    canvas.drawRoundRect(mDrawPadding, mDrawPadding, getWidth() - mDrawPadding, getHeight() - mDrawPadding, mRoundRectRadius, mRoundRectRadius, mPaint);
  }

  @Override
  public void setSelected(boolean selected) {
    if (selected) {
      // With density 2 the radius becomes 16 px and the inset 14 px, so a 100 px wide view draws a
      // 72 px wide rectangle.
      mRoundRectRadius = (int) (DisplayUtils.getDensity(getContext()) * ROUND_RECT_RADIUS_SELECTED + 0.5f);
      mDrawPadding = (int) (DisplayUtils.getDensity(getContext()) * DRAW_PADDING + 0.5f);
    } else {
      mRoundRectRadius = (int) (DisplayUtils.getDensity(getContext()) * ROUND_RECT_RADIUS_NORMAL + 0.5f);
      mDrawPadding = 0;
    }
    // Geometry is updated before super.setSelected, so any redraw that follows already uses the
    // new radius and inset.
    super.setSelected(selected);
  }

  public void setTextColor(int color) {
    mPaint.setColor(color);
    invalidate();
  }


}
