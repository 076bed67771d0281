package cn.norvofen.bigcaption.extendview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;

import androidx.core.content.ContextCompat;

import cn.norvofen.bigcaption.R;
import cn.norvofen.bigcaption.manager.WaveFormManager;

import java.util.List;

/**
 * 音频波形。
 * The bars come from {@link WaveFormManager}: one bar (0 to 1) per chunk of
 * WaveFormManager.CHUNK_SIZE bytes, which is 50 ms of the 16 kHz mono WAV. Bar i is drawn at i
 * times the bar width, shifted left by the part of the file that lies before this view.
 * <p>
 * On the clip time line the view shows one music clip: head and tail are the pixels of the file
 * cut off before and after it, which is how far the clip can still be extended; the parent sets
 * the width. On the lyric page the view shows the whole file, measures its own width from the
 * duration and marks the chosen lyric start point.
 */
public class WaveFormView extends MovedView {

    /** 每个波形条代表的毫秒数 */
    private static final int BAR_DURATION_MS = 50;
    private static final int DEFAULT_BAR_WIDTH_DP = 3;

    private final List<Float> mData;
    private final int mDuration;
    private int mHeadWidth;
    private int mTailWidth;
    private float mBarWidth;
    private float mProportion = 0.8f;
    private final Paint mWavePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mHighlightPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private float mHighlightWidth;
    private int mHighlightPointMs = -1;
    private int mNormalBackgroundColor;
    private int mLongPressBackgroundColor;
    private int mSinglePressBackgroundColor;
    /** 上一次布局的左右边界，用来推算头尾被裁掉的宽度 */
    private int mLastLeft = Integer.MIN_VALUE;
    private int mLastRight;

    /**
     * 整段音频的波形（歌词页）
     *
     * @param duration the audio duration in ms, which sets the width
     */
    public WaveFormView(Context context, List<Float> data, int duration) {
        this(context, data, duration, 0, 0);
    }

    /**
     * 时间轴上的一段音乐
     *
     * @param duration   the whole file's duration in ms
     * @param headWidth  pixels of the file before the clip start
     * @param tailWidth  pixels of the file after the clip end
     */
    public WaveFormView(Context context, List<Float> data, int duration, int headWidth, int tailWidth) {
        super(context);
        mData = data;
        mDuration = duration;
        mHeadWidth = Math.max(0, headWidth);
        mTailWidth = Math.max(0, tailWidth);
        float density = getResources().getDisplayMetrics().density;
        mBarWidth = DEFAULT_BAR_WIDTH_DP * density;
        mWavePaint.setColor(ContextCompat.getColor(context, R.color.colorWaveFormBar));
        mHighlightWidth = 2 * density;
        mHighlightPaint.setColor(ContextCompat.getColor(context, R.color.colorWaveFormHighlight));
        mHighlightPaint.setStrokeWidth(mHighlightWidth);
        setMoveOutOfParent(false, false);
    }

    /**
     * 每个波形条（50 毫秒）的宽度，像素
     */
    public void setStrokeWidth(float width) {
        mBarWidth = width;
        requestLayout();
        invalidate();
    }

    /**
     * 最高的波形条占视图高度的比例
     */
    public void setProportionInHeight(float proportion) {
        mProportion = proportion;
        invalidate();
    }

    /**
     * 设置背景色，参数是颜色资源 id
     */
    public void setBackgroundColor(int normalColor, int longPressColor, int singlePressColor) {
        mNormalBackgroundColor = ContextCompat.getColor(getContext(), normalColor);
        mLongPressBackgroundColor = ContextCompat.getColor(getContext(), longPressColor);
        mSinglePressBackgroundColor = ContextCompat.getColor(getContext(), singlePressColor);
        invalidate();
    }

    /**
     * 标记歌词开始的位置，-1 取消标记
     */
    public void setHighlightPoint(int ms) {
        mHighlightPointMs = ms;
        invalidate();
    }

    public float getHighlightWidth() {
        return mHighlightWidth;
    }

    private int getFullWidth() {
        return (int) Math.ceil(mDuration / (float) BAR_DURATION_MS * mBarWidth);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.EXACTLY
                ? MeasureSpec.getSize(widthMeasureSpec) : getFullWidth();
        setMeasuredDimension(width, getDefaultSize(getSuggestedMinimumHeight(), heightMeasureSpec));
    }

    /**
     * A change of only one edge is a trim or an extension at that end; both edges moving by the
     * same amount is a move of the whole clip.
     */
    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        if (mLastLeft != Integer.MIN_VALUE && left - mLastLeft != right - mLastRight) {
            mHeadWidth = Math.max(0, mHeadWidth + left - mLastLeft);
            mTailWidth = Math.max(0, mTailWidth - (right - mLastRight));
            invalidate();
        }
        mLastLeft = left;
        mLastRight = right;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int background;
        if (isLongPress()) {
            background = mLongPressBackgroundColor;
        } else if (isClicked()) {
            background = mSinglePressBackgroundColor;
        } else {
            background = mNormalBackgroundColor;
        }
        if (background != 0) {
            canvas.drawColor(background);
        }
        int height = getHeight();
        if (mData != null && mBarWidth > 0) {
            mWavePaint.setStrokeWidth(Math.max(1f, mBarWidth * 0.6f));
            // 只画可见的波形条
            int first = Math.max(0, (int) (mHeadWidth / mBarWidth));
            int last = Math.min(mData.size(), (int) Math.ceil((mHeadWidth + getWidth()) / mBarWidth) + 1);
            for (int i = first; i < last; i++) {
                float x = i * mBarWidth - mHeadWidth + mBarWidth / 2;
                float half = mData.get(i) * mProportion * height / 2;
                canvas.drawLine(x, height / 2f - half, x, height / 2f + half, mWavePaint);
            }
        }
        if (mHighlightPointMs >= 0 && mDuration > 0) {
            float x = mHighlightPointMs / (float) BAR_DURATION_MS * mBarWidth - mHeadWidth;
            canvas.drawLine(x, 0, x, height, mHighlightPaint);
            canvas.drawCircle(x, mHighlightWidth * 2, mHighlightWidth * 2, mHighlightPaint);
        }
    }

    @Override
    public int canExtendFromLeft(int distance) {
        return Math.min(distance, mHeadWidth);
    }

    @Override
    public int canExtendFromRight(int distance) {
        return Math.min(distance, mTailWidth);
    }

    @Override
    public int maxExtendFromLeft() {
        return mHeadWidth;
    }

    @Override
    public int maxExtendFromRight() {
        return mTailWidth;
    }

    /**
     * 波形没有文字数据
     */
    @Override
    public void changeData(String data) {
    }

    /**
     * The copy starts with this view's trims and last bounds, so once it is laid out at its own
     * place (the second half after a split) its head follows from the moved left edge.
     */
    @Override
    public MovedView copy() {
        WaveFormView copy = new WaveFormView(getContext(), mData, mDuration, mHeadWidth, mTailWidth);
        copy.mBarWidth = mBarWidth;
        copy.mProportion = mProportion;
        copy.mNormalBackgroundColor = mNormalBackgroundColor;
        copy.mLongPressBackgroundColor = mLongPressBackgroundColor;
        copy.mSinglePressBackgroundColor = mSinglePressBackgroundColor;
        copy.mLastLeft = mLastLeft;
        copy.mLastRight = mLastRight;
        return copy;
    }
}
