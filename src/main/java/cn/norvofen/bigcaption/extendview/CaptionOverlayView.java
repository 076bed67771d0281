/*
 * Draws a selection window over a timeline for one caption item and lets the user drag its left or
 * right handle to change the item's span. Times map to pixels as ceil(time / mDuration *
 * mTimelineWidth). onDraw records the drawn window in mWindowBoundingRect, and ACTION_DOWN
 * hit-tests the handles against it and captures the item's pixel span. Each MOVE then derives new
 * edges from the drag offset, snaps and clamps them, and reports them in pixels through
 * CaptionOverlayWindowListener, with a final report on UP or CANCEL. An UP with no resize in
 * progress goes to onClick instead.
 */
package cn.norvofen.bigcaption.extendview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import androidx.core.content.res.ResourcesCompat;

import cn.norvofen.bigcaption.R;
import cn.norvofen.bigcaption.models.item.CaptionItem;
import cn.norvofen.bigcaption.utils.DisplayUtils;

import androidx.annotation.NonNull;

public class CaptionOverlayView extends View {

    private static final String TAG = CaptionOverlayView.class.getSimpleName();

    private int mTimelineWidth;
    private int mHorizonalPadding;
    private int mDuration;

    private CaptionOverlayWindowListener mCaptionOverlayWindowListener;

    /**
     * Set by checkDownInsideHandle on each ACTION_DOWN that has an item selected; they decide
     * which edge later MOVE events change.
     */
    private boolean isDownInsideLeftHandle;
    private boolean isDownInsideRightHandle;

    private float mDownX;
    private int MIN_WINDOW_SIZE;


    private CaptionItem mSelectedCaptionItem;
    /**
     * mWindowBoundingRect holds the window as last drawn, handles included.
     * mCaptionItemBoundingRect holds the item's pixel span captured at ACTION_DOWN, the fixed
     * origin that each drag offset is added to.
     */
    private Rect mWindowBoundingRect;
    private Rect mCaptionItemBoundingRect;

    private boolean mWindowResizing;

    private int mSelectedCaptionItemLeftWall;
    private int mSelectedCaptionItemRightWall;
    private int mAutoAdjustMinBias;
    private static final int AUTO_ADJUST_POSITION_BIAS_DP = 3;
    // 自动对齐的位置
    private int mCurrentAutoPosition;


    public CaptionOverlayView(@NonNull Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CaptionOverlayView(@NonNull Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Only this constructor runs init, which creates the bounding rects and reads the dimensions
     * that measuring, drawing and touch handling use.
     */
    public CaptionOverlayView(@NonNull Context context, int timelineWidth, int duration) {
        super(context);
        init(timelineWidth, duration);
    }

    /**
     * Each handle zone is one handle width wide, just inside an end of the drawn window. The left
     * zone is tested first, so it wins where the two overlap. For a window from 100 to 300 with 20
     * px handles, x in 100..120 hits the left handle and x in 280..300 hits the right.
     */
    private boolean checkDownInsideHandle(MotionEvent event) {
        int leftWallWidth = getResources().getDimensionPixelOffset(R.dimen.caption_time_adjust_handler_width);
        isDownInsideLeftHandle = false;
        isDownInsideRightHandle = false;
        if (event.getX() >= mWindowBoundingRect.left && event.getX() <= mWindowBoundingRect.left + leftWallWidth) {
            isDownInsideLeftHandle = true;
        } else if (event.getX() >= mWindowBoundingRect.right - leftWallWidth && event.getX() <= mWindowBoundingRect.right) {
            isDownInsideRightHandle = true;
        }
        return isDownInsideLeftHandle || isDownInsideRightHandle;
    }


    private void init(int timelineWidth, int duration) {
        this.mTimelineWidth = timelineWidth;
        this.mDuration = duration;
        mHorizonalPadding = getResources().getDimensionPixelOffset(R.dimen.caption_time_adjust_handler_width);
        MIN_WINDOW_SIZE = getResources().getDimensionPixelOffset(R.dimen.min_caption_window_size);
        mAutoAdjustMinBias = DisplayUtils.dpToPx(AUTO_ADJUST_POSITION_BIAS_DP); // 自动对齐
        mWindowBoundingRect = new Rect(0, 0, 0, 0);
        mCaptionItemBoundingRect = new Rect(0, 0, 0, 0);
    }

    private void processCaptionDurationResizing(MotionEvent event) {
        int newStartTime = mCaptionItemBoundingRect.left;
        int newEndTime = mCaptionItemBoundingRect.right;
        if (isDownInsideLeftHandle) {
            // The offset is measured from the down position and added to the span captured at
            // DOWN, so each MOVE recomputes from the start of the drag rather than accumulating.
            newStartTime = (int) (event.getX() - mDownX + mCaptionItemBoundingRect.left);

            // 自动对齐
            if(mCurrentAutoPosition > 0 && Math.abs(newStartTime - mCurrentAutoPosition)<=mAutoAdjustMinBias){
                // Within mAutoAdjustMinBias of the snap point, the start edge lands one pixel
                // before it; the end edge below lands one pixel after it.
                newStartTime = mCurrentAutoPosition - 1;
            }

            // The minimum width is applied before the clamps, so 0 and the left wall take priority
            // over it. For example, with end 200 and a 50 px minimum, a start of 180 becomes 150.
            if (newEndTime - newStartTime < MIN_WINDOW_SIZE) {
                newStartTime = newEndTime - MIN_WINDOW_SIZE;
            }
            newStartTime = Math.max(0, newStartTime);
            newStartTime = Math.max(mSelectedCaptionItemLeftWall, newStartTime);
        } else if (isDownInsideRightHandle) {
            newEndTime = (int) (event.getX() - mDownX + mCaptionItemBoundingRect.right);

            // 自动对齐
            if(mCurrentAutoPosition > 0 && Math.abs(newEndTime - mCurrentAutoPosition)<=mAutoAdjustMinBias){
                newEndTime = mCurrentAutoPosition + 1;
            }

            if (newEndTime - newStartTime < MIN_WINDOW_SIZE) {
                newEndTime = newStartTime + MIN_WINDOW_SIZE;
            }
            // The end is held within the timeline width and the right wall; these limits also
            // override the minimum width.
            newEndTime = Math.min(newEndTime, mTimelineWidth);
            newEndTime = Math.min(newEndTime, mSelectedCaptionItemRightWall);
        }

        // Only MOVE, UP and CANCEL produce callbacks: MOVE gives live updates and UP or CANCEL
        // gives the final value.
        if (event.getAction() == MotionEvent.ACTION_MOVE) {
            mCaptionOverlayWindowListener.onWindowAdjust(newStartTime, newEndTime);
        } else if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
            mCaptionOverlayWindowListener.onWindowAdjustFinish(newStartTime, newEndTime);
        }
    }


    @Override
    public void onDraw(@NonNull Canvas canvas) {
        super.onDraw(canvas);
        canvas.save();

        mWindowBoundingRect.set(0, 0, 0, 0);
        if (mSelectedCaptionItem != null) {
            // For start 2000, duration 10000 and a 1000 px timeline this gives ceil(200.0) = 200.
            // The drawn window is one handle width wider on each side, matching the two paddings
            // added in onMeasure.
            final int startPosition = (int) Math.ceil(((float) mSelectedCaptionItem.getStartTime() / mDuration) * mTimelineWidth);
            final int endPosition = (int) Math.ceil(((float) mSelectedCaptionItem.getEndTime() / mDuration) * mTimelineWidth);
            final int horizontalPadding = getResources().getDimensionPixelOffset(R.dimen.caption_time_adjust_handler_width);
            final int itemWidth = endPosition - startPosition + horizontalPadding * 2;

            canvas.translate(startPosition, 0);

            Drawable drawable;
            // The active background is shown only while a drag is resizing the window.
            if (mWindowResizing) {
                drawable = ResourcesCompat.getDrawable(getResources(), R.drawable.bg_caption_item_overlay_active, null);
            } else {
                drawable = ResourcesCompat.getDrawable(getResources(), R.drawable.bg_caption_item_overlay, null);
            }
            drawable.setBounds(0, 0, itemWidth, getHeight());
            drawable.draw(canvas);

            // This rect is used by checkDownInsideHandle for hit tests; it is cleared at the top
            // of each draw, so no stale window remains once no item is selected.
            mWindowBoundingRect.set(startPosition, 0, startPosition + itemWidth, getHeight());
        }
        canvas.restore();
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The measure specs are ignored: the width is the timeline plus one handle width on each
        // side, and the height is a fixed dimension.
        int width = mTimelineWidth + mHorizonalPadding * 2;
        int height = getResources().getDimensionPixelOffset(R.dimen.time_line_height);

        setMeasuredDimension(width, height);
    }

    /**
     * 接受窗口变化事件 为窗口赋值
     * @param selectedCaptionItem CaptionItem
     * @param leftWall 视图墙本字幕开始点距离左边距
     * @param rightWall 视图墙本字幕结束点距离左边距
     */
    public void setSelectedCaptionItem(CaptionItem selectedCaptionItem, int leftWall, int rightWall,int autoPosition) {
        this.mSelectedCaptionItem = selectedCaptionItem;
        this.mSelectedCaptionItemLeftWall = leftWall;
        this.mSelectedCaptionItemRightWall = rightWall;
        // autoPosition is in time units and is converted like the item times. Zero, negative or
        // Integer.MAX_VALUE means no snap and stores -1; for example, 5000 of 10000 on a 1000 px
        // timeline gives 500. The walls are compared directly with pixel edges.
        if(autoPosition > 0 && autoPosition != Integer.MAX_VALUE){
            // 自动对齐
            mCurrentAutoPosition = (int) Math.ceil(((float) autoPosition / mDuration) * mTimelineWidth);
        }else{
            mCurrentAutoPosition = -1;
        }
        invalidate();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                mDownX = event.getX();
                // Returning true claims the gesture so that MOVE, UP and CANCEL arrive; with no
                // item selected, the event falls through to the base View.
                if (mSelectedCaptionItem != null) {
                    invalidate();
                    if(checkDownInsideHandle(event)){
                        final int startPosition = (int) Math.ceil(((float) mSelectedCaptionItem.getStartTime() / mDuration) * mTimelineWidth);
                        final int endPosition = (int) Math.ceil(((float) mSelectedCaptionItem.getEndTime() / mDuration) * mTimelineWidth);
                        mCaptionItemBoundingRect.set(startPosition, 0, endPosition, getHeight());
                    }
                    return true;
                }
                break;
            case MotionEvent.ACTION_MOVE:
                // mWindowResizing becomes true only on a MOVE that began on a handle, so a press
                // on a handle that never moves ends as a click.
                if (isDownInsideLeftHandle || isDownInsideRightHandle) {
                    mWindowResizing = true;
                    processCaptionDurationResizing(event);
                }
                break;
            case MotionEvent.ACTION_UP:
                if(mWindowResizing) {
                    mWindowResizing = false;
                    processCaptionDurationResizing(event);
                } else {
                    // The listener is called without a null check, so it must be set before the
                    // first tap completes.
                    mCaptionOverlayWindowListener.onClick(event);
                }
                invalidate();
                break;
            case MotionEvent.ACTION_CANCEL:
                if(mWindowResizing) {
                    mWindowResizing = false;
                    processCaptionDurationResizing(event);
                }
                invalidate();
                break;
        }
        return super.onTouchEvent(event);
    }

    public void setCaptionOverlayWindowListener(CaptionOverlayWindowListener captionOverlayWindowListener) {
        this.mCaptionOverlayWindowListener = captionOverlayWindowListener;
    }

    public interface CaptionOverlayWindowListener {
        void onClick(MotionEvent event);

        void onWindowAdjust(int startTime, int endTime);

        void onWindowAdjustFinish(int startTime, int endTime);
    }
}
