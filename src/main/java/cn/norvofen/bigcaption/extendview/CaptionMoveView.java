/*
 * Draws one caption block as a MovedView: a background color chosen by press state and, when
 * enabled, one line of text centred vertically. init builds the paints and sizes once, onMeasure
 * recomputes the text baseline from the paint's font metrics, and onDraw reads both. copy rebuilds
 * an equivalent block with the same colors and text.
 */
package cn.norvofen.bigcaption.extendview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;

import androidx.core.content.ContextCompat;

import cn.norvofen.bigcaption.R;
import cn.norvofen.bigcaption.utils.DisplayUtils;
import cn.norvofen.bigcaption.utils.StringUtils2;

import androidx.annotation.Nullable;

public class CaptionMoveView extends MovedView {

	private static final String TAG = "CaptionMoveView";

	private Paint mNormalTextPaint;
	private Paint mHighlightTextPaint;

	private String mText;
	private int mTextBaseLine;
	private boolean mShowText;

	private int mNormalBackgroundColor;
	private int mLongPressBackgroundColor;
	private int mSinglePressBackgroundColor;

	private int mTextPosLeft;

	private static final int TEXT_SIZE = 14;
	private static final int LEFT_PADDING = 5;

	public CaptionMoveView(Context context) {
		super(context);
		init();
	}

	public CaptionMoveView(Context context, @Nullable AttributeSet attrs) {
		super(context, attrs);
		init();
	}


	public CaptionMoveView(Context context, @Nullable AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	public CaptionMoveView(Context context, @Nullable AttributeSet attrs, int defStyleAttr, int defStyleRes) {
		super(context, attrs, defStyleAttr, defStyleRes);
		init();
	}

	/**
	 * Both paints get the same size, so the baseline that onMeasure derives from mNormalTextPaint
	 * also fits the highlight paint.
	 */
	private void init() {
		mNormalTextPaint = new Paint();
		mNormalTextPaint.setColor(ContextCompat.getColor(getContext(), R.color.colorTextGrayEleven));
		mNormalTextPaint.setTextAlign(Paint.Align.LEFT);

		mHighlightTextPaint = new Paint();
		mHighlightTextPaint.setColor(Color.WHITE);
		mHighlightTextPaint.setTextAlign(Paint.Align.LEFT);

		mTextPosLeft = DisplayUtils.dpToPx(LEFT_PADDING);

		// With COMPLEX_UNIT_PX, applyDimension returns its value unchanged, so the size is the 14
		// dp text size already converted to pixels by dpToPx.
		float calculateSize = TypedValue.applyDimension(
				TypedValue.COMPLEX_UNIT_PX, DisplayUtils.dpToPx(TEXT_SIZE), getResources().getDisplayMetrics());
		// 尺寸无效时退回到视图高度的一半
		calculateSize = calculateSize > 0 ? calculateSize : getMeasuredHeight() / 2f;
		mNormalTextPaint.setTextSize(calculateSize);
		mHighlightTextPaint.setTextSize(calculateSize);

		setMoveOutOfParent(false, false);
		setLongPressMove(false);

	}

	@Override
	public int maxExtendFromLeft() {
		// Extension is unbounded on both sides: the max values are Integer.MAX_VALUE and the
		// canExtend methods grant the whole requested distance.
		return Integer.MAX_VALUE;
	}

	@Override
	public int maxExtendFromRight() {
		return Integer.MAX_VALUE;
	}

	@Override
	public int canExtendFromLeft(int requiedDist) {
		return requiedDist;
	}

	@Override
	public int canExtendFromRight(int requiedDist) {
		return requiedDist;
	}

	/**
	 * 更新显示文本
	 * @param text 显示文本
	 */
	@Override
	public void changeData(String text) {
		// A null-aware comparison: null to null or equal text does nothing, while any real change
		// stores the text and redraws, because setText alone does not invalidate.
		if (text == null && mText != null || text != null && !text.equals(mText)) {
			setText(text);
			invalidate();
		}
	}

	/**
	 * 复制并返回复制之后的CaptionMoveView
	 * @return MovedView
	 */
	@Override
	public MovedView copy() {
		// The copy runs its own init, so it has fresh paints, and mShowText stays false until
		// setShowText(true) is called on it.
		CaptionMoveView copy = new CaptionMoveView(getContext());
		copy.mNormalBackgroundColor = this.mNormalBackgroundColor;
		copy.mLongPressBackgroundColor = this.mLongPressBackgroundColor;
		copy.mSinglePressBackgroundColor = this.mSinglePressBackgroundColor;
		copy.setText(this.mText);
		return copy;
	}
	@Override
	public void onDraw(Canvas canvas) {
		int backgroundColor;
		// A long press takes priority over a click, which takes priority over the normal state; a
		// color of 0 (the value before setBackgroundColor is called) draws nothing.
		if (isLongPress()) {
			backgroundColor = mLongPressBackgroundColor;
			if(backgroundColor != 0)canvas.drawColor(backgroundColor);
		}else if (isClicked()) {
			backgroundColor = mSinglePressBackgroundColor;
			if(backgroundColor != 0)canvas.drawColor(backgroundColor);
		}else{
			backgroundColor = mNormalBackgroundColor;
			if(backgroundColor != 0)canvas.drawColor(backgroundColor);
		}
		if(mShowText && !StringUtils2.isEmpty(mText)){
			// A clicked block draws its text with the gray normal paint; every other state uses
			// white.
			if (isClicked()) {
				canvas.drawText(mText, mTextPosLeft, mTextBaseLine, mNormalTextPaint);
			} else {
				canvas.drawText(mText, mTextPosLeft, mTextBaseLine, mHighlightTextPaint);
			}
		}
	}

	@Override
	public void onLayout(boolean changed, int left, int top, int right, int bottom) {
		super.onLayout(changed, left, top, right, bottom);
	}

	@Override
	public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		Paint.FontMetricsInt fontMetricsInt = mNormalTextPaint.getFontMetricsInt();
		// 计算baseline的偏移量
		mTextBaseLine = getMeasuredHeight()/2 - fontMetricsInt.ascent / 2;
	}

	/**
	 * 设置CaptionMoveView的背景色
	 * @param normalColor 普通色
	 * @param longPressColor 按住不放的颜色
	 * @param singlePressColor 只按一次时的颜色
	 */
	public void setBackgroundColor(int normalColor, int longPressColor, int singlePressColor) {
		// The arguments are color resource ids resolved through the context, not ARGB values;
		// nothing is invalidated, so the colors appear on the next draw.
		this.mNormalBackgroundColor = ContextCompat.getColor(getContext(), normalColor);
		this.mLongPressBackgroundColor = ContextCompat.getColor(getContext(), longPressColor);
		this.mSinglePressBackgroundColor = ContextCompat.getColor(getContext(), singlePressColor);
	}

	public void setShowText(boolean showText) {
		this.mShowText = showText;
	}

	public void setText(String text) {
		this.mText = text;
	}


}
