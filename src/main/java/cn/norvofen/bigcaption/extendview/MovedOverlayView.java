package cn.norvofen.bigcaption.extendview;

import androidx.annotation.NonNull;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import androidx.core.content.res.ResourcesCompat;

import cn.norvofen.bigcaption.R;
import cn.norvofen.bigcaption.utils.DisplayUtils;
import cn.norvofen.bigcaption.utils.WindowUtils;

/**
 * This class is an overlay for caption adjusting.<br>
 * It defines and uses an interface {@link CaptionOverlayWindowListener} for delivering time selecting callback.<br>
 * It defines some variables to remember motion action and keep adjust handlers drawn.<br>
 */
public class MovedOverlayView extends View {

    /**
     * Sizes below are in pixels unless named _DP.
     */
    private static final String TAG = MovedOverlayView.class.getSimpleName();

    private static final int AUTO_ADJUST_POSITION_BIAS_DP = 3;

    private int mMinWindowSize;
    private int mSelectedConsumerBeanLeftWall;
    private int mSelectedConsumerBeanRightWall;
    /**
     * {@link CaptionOverlayWindowListener} defines interface for delivering caption duration
     * detail, while {@link #mCaptionOverlayWindowListener} holds a single
     * CaptionOverlayWindowListener for the selected item.
     */
    private CaptionOverlayWindowListener mCaptionOverlayWindowListener;
    private Drawable mActiveDrawable;
    /**
     * Width of the horizontal draw padding on each side of the selected item.
     */
    private int mHorizontalPadding;
    /**
     * This defines the bounding rect of the selected item including the draw padding.
     * Also used for hit testing the adjust handlers.
     */
    private Rect mWindowBoundingRect;
    /**
     * This defines the coordinate and range of the selected item in pixels.
     */
    private Rect mSelectedItemPosition;
    /**
     * This variable log the last motion action's position for horizontal resizing.
     */
    private float mLastMotionX;
    /**
     * Buffer size in pixels for auto-adjusting the position.
     */
    private int mAutoAdjustMinBias;

    /**
     * Measured the draw padding's click bound in pixels
     */
    private int mExpendAdjustClickArea;
    /**
     * Flag to lock the move action, prevent miss-operate.
     */
    private boolean mWindowResizing;
    private boolean isDownInsideLeftHandle;
    private boolean isDownInsideRightHandle;

    public MovedOverlayView(@NonNull Context context) {
        super(context);
        init();
    }

    public MovedOverlayView(@NonNull Context context, AttributeSet attrs) {
        this(context, attrs, 0);
        init();
    }

    public MovedOverlayView(@NonNull Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    /**
     * Initialization code here, and mAutoAdjustMinBias is set to 3 dp
     */
    private void init() {
        mMinWindowSize = getResources().getDimensionPixelOffset(R.dimen.min_caption_window_size);
        mExpendAdjustClickArea = (int) (getResources().getDimension(R.dimen.expend_overlay_click_area));
        mAutoAdjustMinBias = DisplayUtils.dpToPx(AUTO_ADJUST_POSITION_BIAS_DP);

        mHorizontalPadding = getResources().getDimensionPixelOffset(R.dimen.caption_time_adjust_handler_width);

        mWindowBoundingRect = new Rect(0, 0, 0, 0);
        mSelectedItemPosition = new Rect(0, 0, 0, 0);
        mActiveDrawable = ResourcesCompat.getDrawable(this.getResources(), R.drawable.bg_caption_item_overlay_active, null);

    }

    /**
     * The core function to calculating the resize of left or right handler, including:
     * adjusting and bound checking; deliver callback with adjusting and finished states.
     *
     * @param event MotionEvent
     */
    private void processCaptionDurationResizing(MotionEvent event) {

        // Works on a copy so the stored position only changes on ACTION_MOVE, ACTION_UP or
        // ACTION_CANCEL, never on other actions.
        Rect nextRect = new Rect(mSelectedItemPosition);

        if (isDownInsideLeftHandle) {
            // Despite its name this is the candidate new left edge: the finger's shift since the
            // last event added to the current left. E.g. left 100, right 300, min 50, last x 200,
            // x 450 gives 350, clamped to 300 - 50 = 250.
            int right = (int) (event.getX() - mLastMotionX + mSelectedItemPosition.left);
            if (nextRect.right - right < mMinWindowSize) {
                right = nextRect.right - mMinWindowSize;
            }
            // The wall clamp comes last, so the left wall takes precedence over the minimum width.
            nextRect.left = Math.max(mSelectedConsumerBeanLeftWall, right);

        } else if (isDownInsideRightHandle) {
            // Candidate new right edge. E.g. left 100, right 300, min 50, last x 200, x -50 gives
            // 50, clamped to 100 + 50 = 150, then limited by the right wall.
            int right = (int) (event.getX() - mLastMotionX + mSelectedItemPosition.right);
            if (right - nextRect.left < mMinWindowSize) {
                right = nextRect.left + mMinWindowSize;
            }
            nextRect.right = Math.min(right, mSelectedConsumerBeanRightWall);
        }

        if (event.getAction() == MotionEvent.ACTION_MOVE) {
            // The listener must be set before any resize, or this throws.
            mCaptionOverlayWindowListener.onWindowAdjust(nextRect.left, nextRect.right);
            mSelectedItemPosition.left = nextRect.left;
            mSelectedItemPosition.right = nextRect.right;
        } else if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
            mCaptionOverlayWindowListener.onWindowAdjustFinish(nextRect.left, nextRect.right);
            mSelectedItemPosition.left = nextRect.left;
            mSelectedItemPosition.right = nextRect.right;
        }
        // Updated on every event so the next delta is measured from here, matching the position
        // just stored.
        mLastMotionX = event.getX();
    }

    /**
     * Hit-tests the down event against both handles and sets exactly one flag, or neither. The
     * left handle is tested first, so where the zones overlap on a narrow window the left one
     * wins.
     */
    private boolean checkDownInsideHandle(MotionEvent event) {
        boolean result = false;
        // Expend down click position efforts
        int tmpMinWin = (int) (mMinWindowSize / 2f),
                expendClick = mExpendAdjustClickArea / 2,
                newOffset = mHorizontalPadding;

        isDownInsideRightHandle = false;
        isDownInsideLeftHandle = false;

        // Left zone spans from half the minimum width outside the bounds to the padding plus the
        // larger inner allowance. E.g. min 40, click area 60, padding 10, bound left 100 gives 80
        // to 140.
        if (event.getX() >= mWindowBoundingRect.left - tmpMinWin &&
                event.getX() <= mWindowBoundingRect.left + newOffset + Math.max(tmpMinWin, expendClick)
                ) {
            // The bigger of the two click bounds is used
            isDownInsideLeftHandle = true;

        } else if (event.getX() >= mWindowBoundingRect.right - newOffset - Math.max(tmpMinWin, expendClick) &&
                event.getX() <= mWindowBoundingRect.right + tmpMinWin
                ) {
            isDownInsideRightHandle = true;
        }

        if (isDownInsideLeftHandle) {
            // The view tag must be a Boolean; true selects the music event names, false the
            // caption ones.
            WindowUtils.ignoreIfEmpty((Boolean) getTag() ? "moveMusicLeftTimeLine" : "moveCaptionLeftTimeLine");
        } else if (isDownInsideRightHandle) {
            WindowUtils.ignoreIfEmpty((Boolean) getTag() ? "moveMusicRightTimeLine" : "moveCaptionRightTimeLine");
        }

        result = isDownInsideLeftHandle || isDownInsideRightHandle;
        return result;
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    @Override
    public void onDraw(@NonNull Canvas canvas) {
        super.onDraw(canvas);

        canvas.save();

        // Reset the bounding rect to zero before drawing.
        mWindowBoundingRect.set(0, 0, 0, 0);

        if (mSelectedItemPosition != null) {
            if (mActiveDrawable != null) {
                // The drawable extends the item by the padding on both sides, so the handles sit
                // outside the item's own range.
                mActiveDrawable.setBounds(
                        mSelectedItemPosition.left - mHorizontalPadding,
                        mSelectedItemPosition.top,
                        mSelectedItemPosition.right + mHorizontalPadding,
                        mSelectedItemPosition.bottom
                );
                mActiveDrawable.draw(canvas);
            }
            mWindowBoundingRect.set(
                    mSelectedItemPosition.left - mHorizontalPadding,
                    mSelectedItemPosition.top,
                    mSelectedItemPosition.right + mHorizontalPadding,
                    mSelectedItemPosition.bottom);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        int action = event.getAction();
        switch (action) {
            case MotionEvent.ACTION_DOWN:
                // Recorded on every down so the first move delta starts from this touch.
                mLastMotionX = event.getX();
                mWindowResizing = false;
                if (mSelectedItemPosition != null) {
                    invalidate();
                    if (checkDownInsideHandle(event)) {
                        // Stops the parent from intercepting the drag once a handle is grabbed.
                        getParent().requestDisallowInterceptTouchEvent(true);
                    }
                }
                break;
            case MotionEvent.ACTION_MOVE:
                if (isDownInsideLeftHandle || isDownInsideRightHandle) {
                    // Set on the first move so the matching up finishes the resize instead of
                    // reporting a click.
                    mWindowResizing = true;
                    processCaptionDurationResizing(event);
                    invalidate();
                }
                break;

            case MotionEvent.ACTION_UP:
                if (mWindowResizing) {
                    mWindowResizing = false;
                    processCaptionDurationResizing(event);
                } else {
                    // A down on a handle with no move still reports a click.
                    mCaptionOverlayWindowListener.onClick(event);
                }
                invalidate();
                break;
            case MotionEvent.ACTION_CANCEL:
                // A cancelled drag commits the bounds onWindowAdjust has already shown.
                if (mWindowResizing) {
                    mWindowResizing = false;
                    processCaptionDurationResizing(event);
                }
                invalidate();
                break;
        }


        // Always consumes the event so move and up are delivered here.
        return true;
    }

    public void setActiveDrawable(int resid) {
        mActiveDrawable = ResourcesCompat.getDrawable(getResources(), resid, null);
    }

    public void setCaptionOverlayWindowListener(CaptionOverlayWindowListener captionOverlayWindowListener) {
        mCaptionOverlayWindowListener = captionOverlayWindowListener;
    }

    /**
     * Replaces the dimension loaded in init; compared against pixel coordinates.
     */
    public void setMiniCaptureWidth(int mMiniCaptureWidth) {
        mMinWindowSize = mMiniCaptureWidth;
    }

    public void setSelectedConsumerBean(Rect selectedItemPosition, int leftWall, int rightWall) {
        // Keeps the caller's Rect, not a copy, so resizing updates that Rect directly.
        mSelectedItemPosition = selectedItemPosition;
        this.mSelectedConsumerBeanLeftWall = leftWall;
        this.mSelectedConsumerBeanRightWall = rightWall;

        invalidate();
    }

    /**
     * This interface delivers click and window adjusting callbacks of {@link MovedOverlayView}.
     */
    public interface CaptionOverlayWindowListener {

        /**
         * This will be called when a touch ends without resizing.
         *
         * @param event the touch motion event
         */
        void onClick(MotionEvent event);

        /**
         * This will be called every time when the {@link MovedOverlayView} being adjusting.
         *
         * @param start The new left position
         * @param end   The new right position
         */
        void onWindowAdjust(int start, int end);

        /**
         * This will be called while {@link MovedOverlayView} finished being adjusting, params
         * mirror {@link #onWindowAdjust(int, int)}.
         *
         * @param start The new left position
         * @param end   The new right position
         */
        void onWindowAdjustFinish(int start, int end);
    }
}
