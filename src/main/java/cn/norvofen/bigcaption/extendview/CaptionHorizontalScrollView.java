/*
 * Horizontal scroll view that can have touch scrolling switched off and that reports scroll
 * progress and the end of a scroll to one listener. onScrollChanged forwards every change and
 * restarts a 100 ms timer; if no further change comes before it fires, the scroll is treated as
 * finished. onTouchEvent tracks whether a finger is down and has moved, so an end is only reported
 * once the finger is up. Scroll positions can also be reported from onLayout when a layout pass
 * changes the offset.
 */
package cn.norvofen.bigcaption.extendview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.HorizontalScrollView;

public class CaptionHorizontalScrollView extends HorizontalScrollView {
    private static final String TAG = "CaptionHorizontalScroll";
    private boolean mScrollable = true;

    /**
     * Pending end-of-scroll check; null when none is queued, and reset to null by the runnable
     * itself after it runs.
     */
    private Runnable mScrollingRunnable;
    /**
     * Set by a finger move and cleared only when the end-of-scroll runnable runs.
     */
    private boolean mIsScrolling;
    /**
     * Set by a finger move and cleared on ACTION_UP, so a settled scroll is not reported as ended
     * while the finger is still down.
     */
    private boolean mIsTouching;

    private OnScrollListener mOnScrollListener;

    public CaptionHorizontalScrollView(Context context) {
        super(context);
    }

    public CaptionHorizontalScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CaptionHorizontalScrollView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public CaptionHorizontalScrollView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    /**
     * Content x-coordinate at the middle of the viewport; for example scrollX 300 with width 800
     * gives 700.
     */
    public int getCurrentCenterPositionOnScreen() {
        return getScrollX() + getWidth() / 2;
    }

    public OnScrollListener getOnScrollListener() {
        return mOnScrollListener;
    }

    public boolean isScrollable() {
        return mScrollable;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // When scrolling is disabled this never intercepts, so child views keep receiving the
        // whole gesture.
        return mScrollable && super.onInterceptTouchEvent(ev);
    }

    @Override
    public void onLayout(boolean changed, int l, int t, int r, int b) {
        // A layout pass can move the scroll offset; comparing before and after reports that move,
        // passing viewport centres rather than left edges, for example width 1000 and scrollX 200
        // falling to 0 reports x 500 and oldX 700.
        int oldX = getScrollX();
        super.onLayout(changed, l, t, r, b);
        int scrollX = getScrollX();
        if (oldX != scrollX && mOnScrollListener != null) {
            mOnScrollListener.onScrollChanged(CaptionHorizontalScrollView.this,
                    getScrollX() + getWidth() / 2, 0, oldX + getWidth() / 2, 0);
        }
    }

    @Override
    public void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);

        // Only horizontal changes restart the timer: the pending runnable is removed and reposted,
        // so it fires 100 ms after the last change.
        if (Math.abs(oldl - l) > 0) {
            if (mScrollingRunnable != null) {
                removeCallbacks(mScrollingRunnable);
            } else {
                mScrollingRunnable = () -> {
                    if (mIsScrolling && !mIsTouching && mOnScrollListener != null) {
                        mOnScrollListener.onEndScroll(CaptionHorizontalScrollView.this);
                    }

                    mIsScrolling = false;
                    mScrollingRunnable = null;
                };
            }

            postDelayed(mScrollingRunnable, 100);
        }

        if (mOnScrollListener != null) {
            mOnScrollListener.onScrollChanged(CaptionHorizontalScrollView.this, l, t, oldl, oldt);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        switch (ev.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // Returning false for ACTION_DOWN when disabled means the rest of that gesture is
                // not delivered to this view.
                return mScrollable && super.onTouchEvent(ev);

            case MotionEvent.ACTION_MOVE:
                mIsTouching = true;
                mIsScrolling = true;
                break;

            case MotionEvent.ACTION_UP:
                // Covers a finger that stopped for longer than 100 ms before lifting: the runnable
                // already ran and cleared mIsScrolling but skipped the callback because
                // mIsTouching was true, so the end is reported here instead.
                if (mIsTouching && !mIsScrolling && mOnScrollListener != null) {
                    mOnScrollListener.onEndScroll(CaptionHorizontalScrollView.this);
                }

                mIsTouching = false;
                break;
        }

        return super.onTouchEvent(ev);
    }

    public void setOnScrollListener(OnScrollListener onScrollListener) {
        mOnScrollListener = onScrollListener;
    }

    public void setScrollingEnabled(boolean scrollable) {
        mScrollable = scrollable;
    }

    public interface OnScrollListener {
        void onEndScroll(CaptionHorizontalScrollView scrollView);
        void onScrollChanged(CaptionHorizontalScrollView scrollView,
                             int x, int y, int oldX, int oldY);
    }
}
