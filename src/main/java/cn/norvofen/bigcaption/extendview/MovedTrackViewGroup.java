/*
 * Shows clips as child views on a horizontal time line row and turns taps, handle drags and
 * long-press drags into edits that it reports to a TimelineSource. Clip positions live in each
 * clip's FrameLayout layout params (left margin and width, in track pixels). mMovedViews keeps the
 * clips in left order so each clip's neighbours bound its moves and resizes. mCaptureView is the
 * one selected clip: it is chosen by chooseCenterView or a tap, and its resize overlay is shown by
 * setStateToSelected or a tap. The IHorizontalScroll callback supplies the pointer position and
 * receives selection changes, the long-press indicator and auto-scroll requests.
 */
package cn.norvofen.bigcaption.extendview;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import androidx.annotation.Nullable;

import cn.norvofen.bigcaption.R;
import cn.norvofen.bigcaption.activities.clipvideo.vm.TimelineSource;
import cn.norvofen.bigcaption.utils.DisplayUtils;
import cn.norvofen.bigcaption.utils.FrameTimeConverter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * 剪辑时间轴上的一条轨道（音乐或字幕）。
 * Any children from the layout (the video frame strip) stay on top; the track row is added below
 * them. Positions given to {@link #addMovedView} are frames (pixels from time 0, see
 * FrameTimeConverter); time 0 lies half a screen width from this group's left edge, where the
 * time line's padding puts the first frame. Tapping a clip selects it and shows the resize
 * handles ({@link MovedOverlayView}); a long press drags a clip that allows it. Every change is
 * reported to the {@link TimelineSource}.
 */
public class MovedTrackViewGroup extends LinearLayout {

    /**
     * 时间轴滚动和选中状态的回调
     */
    public interface IHorizontalScroll {
        /** 时间轴中心（指针）在滚动内容中的横坐标 */
        int getCenterPosition();

        /** 长按拖动时指示线的位置，x 为滚动内容中的横坐标 */
        void longPressBoardPos(int x, int y, boolean show);

        /**
         * Called here only with isVideo false: true after the overlay is shown, false when a
         * selection is cleared.
         */
        void stateSelectedChange(boolean isSelected, boolean isVideo);

        /**
         * Called during a long-press drag with plus or minus one step of AUTO_SCROLL_STEP_DP.
         */
        void scrollBy(int dx);
    }

    /**
     * Distance in dp scrolled per move event while a dragging finger is in an edge zone.
     */
    private static final int AUTO_SCROLL_STEP_DP = 8;

    private final TrackLayout mTrack;
    private final MovedOverlayView mOverlay;
    /** 轨道上的片段，按左边位置排序 */
    private final List<MovedView> mMovedViews = new ArrayList<>();
    /**
     * Reused rectangle that passes the selected clip's bounds to the overlay.
     */
    private final Rect mSelectedRect = new Rect();
    /**
     * Track x of time 0; adding it to a frame count gives a left margin, and subtracting it turns
     * a margin back into frames.
     */
    private final int mOrigin;
    private final int mTrackHeight;
    private TimelineSource mDataManager;
    private IHorizontalScroll mScrollCallback;
    /**
     * Selected clip, or null when nothing is selected.
     */
    private MovedView mCaptureView;
    private int mLeftScrollSpace;
    private int mRightScrollSpace;
    /** 显示选中框时片段的左右边界 */
    private int mSelectionLeft;
    private int mSelectionRight;

    public MovedTrackViewGroup(Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public MovedTrackViewGroup(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setOrientation(VERTICAL);
        // Same origin as ClipVideoFragment.setupTimeline: half the screen width
        mOrigin = Resources.getSystem().getDisplayMetrics().widthPixels / 2;
        // Height of the track row, also used by showOverlay before the track has been laid out.
        mTrackHeight = getResources().getDimensionPixelSize(R.dimen.moved_track_height);
        mTrack = new TrackLayout(context);
        mOverlay = new MovedOverlayView(context);
        // The tag holds the green flag that setOverlayViewGreen updates; false is the default.
        mOverlay.setTag(false);
        mOverlay.setVisibility(GONE);
        mOverlay.setCaptionOverlayWindowListener(new MovedOverlayView.CaptionOverlayWindowListener() {
            @Override
            public void onClick(MotionEvent event) {
                // The overlay fills the track and lies on top while visible, so its taps are
                // treated like taps on the track row.
                onTrackTap((int) event.getX());
            }

            @Override
            public void onWindowAdjust(int start, int end) {
                // Live resize: the clip follows the handle while it moves, and the data is told
                // only when the drag ends.
                if (mCaptureView != null) {
                    setViewBounds(mCaptureView, start, end);
                }
            }

            @Override
            public void onWindowAdjustFinish(int start, int end) {
                onResizeFinished(start, end);
            }
        });
        // Added first, so clips inserted at getChildCount() - 1 always end up below it.
        mTrack.addView(mOverlay, new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // After the children from the layout, so the track sits below the frame strip
        addView(mTrack, new LayoutParams(LayoutParams.MATCH_PARENT, mTrackHeight));
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The track spans the whole time line: time 0 half a screen in, and half a screen after
        // the end
        mTrack.setMinimumWidth(mOrigin * 2 + Math.max(0, FrameTimeConverter.getInstance().frameRate));
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    public void setViewDataManager(TimelineSource dataManager) {
        mDataManager = dataManager;
    }

    public void setScrollCallback(IHorizontalScroll callback) {
        mScrollCallback = callback;
    }

    /**
     * 音乐轨道用绿色的选中框
     */
    public void setOverlayViewGreen(boolean green) {
        mOverlay.setTag(green);
        mOverlay.setActiveDrawable(green ? R.drawable.bg_audio_item_overlay_active
                : R.drawable.bg_caption_item_overlay_active);
    }

    /**
     * 设置长按拖动到边缘时自动滚动的区域
     *
     * @param leftSpace  screen x below which the time line scrolls back
     * @param rightSpace width of the zone at the right screen edge that scrolls forward
     */
    public void setIntervalScrollSpace(int leftSpace, int rightSpace) {
        mLeftScrollSpace = leftSpace;
        mRightScrollSpace = rightSpace;
    }

    /**
     * 添加片段
     *
     * @param start frames from time 0 to the clip start
     * @param end   frames from time 0 to the clip end
     */
    public void addMovedView(int start, int end, MovedView view) {
        // E.g. start 100 and end 250 with origin 540 give a left margin of 640 and a width of 150;
        // an end before the start gives width 0.
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(Math.max(0, end - start),
                LayoutParams.MATCH_PARENT);
        lp.leftMargin = mOrigin + start;
        // Below the overlay, which stays the last child
        mTrack.addView(view, mTrack.getChildCount() - 1, lp);
        mMovedViews.add(view);
        // Keeps the list in left order, which the neighbour lookups in showOverlay and moveTo rely
        // on.
        sortViews();
    }

    public void removeAllMovedView() {
        // Clears the selection first, so the data side gets selectClip(null) while the clip still
        // exists.
        cancelSelected();
        for (MovedView view : mMovedViews) {
            mTrack.removeView(view);
        }
        mMovedViews.clear();
    }

    /**
     * 选中指针所在的片段（没有时清空选择）
     */
    public void chooseCenterView() {
        if (mScrollCallback == null) {
            return;
        }
        // Converts the content x to track coordinates by removing this group's offset and the
        // track's offset.
        int center = mScrollCallback.getCenterPosition() - getLeft() - mTrack.getLeft();
        MovedView view = findViewAt(center);
        // Nothing happens while the pointer stays within the clip already selected, or over empty
        // track when nothing is selected; the overlay is not shown here, setStateToSelected does
        // that.
        if (view != mCaptureView) {
            cancelSelected();
            mCaptureView = view;
            if (mDataManager != null && view != null) {
                mDataManager.selectClip(view);
            }
        }
    }

    /**
     * 显示或隐藏当前片段的选中框
     */
    public void setStateToSelected(boolean selected) {
        // Passing false only hides the overlay and keeps the clip selected, unlike cancelSelected.
        if (selected && mCaptureView != null) {
            showOverlay();
            if (mScrollCallback != null) {
                mScrollCallback.stateSelectedChange(true, false);
            }
        } else {
            mOverlay.setVisibility(GONE);
            if (mCaptureView != null) {
                mCaptureView.setAdjusting(false);
            }
        }
    }

    public void cancelSelected() {
        // The overlay is hidden even when nothing was selected.
        mOverlay.setVisibility(GONE);
        if (mCaptureView == null) {
            return;
        }
        mCaptureView.setAdjusting(false);
        mCaptureView = null;
        if (mDataManager != null) {
            mDataManager.selectClip(null);
        }
        if (mScrollCallback != null) {
            mScrollCallback.stateSelectedChange(false, false);
        }
    }

    public boolean hasChooseCaptureView() {
        return mCaptureView != null;
    }

    /**
     * 删除选中的片段
     *
     * @return false when no clip is selected
     */
    public boolean deleteCaptureView() {
        MovedView view = mCaptureView;
        if (view == null) {
            return false;
        }
        // The selection is cleared before the data removes the clip; then the view leaves the
        // track and the list.
        cancelSelected();
        if (mDataManager != null) {
            mDataManager.removeClip(view);
        }
        mTrack.removeView(view);
        mMovedViews.remove(view);
        return true;
    }

    /**
     * 在指针处把选中的片段分成两段，后一段是它的副本
     *
     * @return false when the pointer is not inside the clip or the data refuses the split
     */
    public boolean splitCaptureView() {
        MovedView view = mCaptureView;
        if (view == null || mScrollCallback == null) {
            return false;
        }
        int cut = mScrollCallback.getCenterPosition() - getLeft() - mTrack.getLeft();
        int left = getViewLeft(view);
        int right = left + getViewWidth(view);
        // The cut must lie strictly inside the clip, so both pieces keep a positive width.
        if (cut <= left || cut >= right) {
            return false;
        }
        // The copy is made before the original shrinks, so it starts from the original's state
        MovedView copy = view.copy();
        // The data receives the cut in frames; if it refuses, nothing on screen changes.
        if (mDataManager == null || !mDataManager.moveClip(view, copy, cut - mOrigin)) {
            return false;
        }
        // E.g. a clip at 640..790 cut at 700 becomes 640..700, and the copy is added for frames
        // 160 to 250, that is 700..790.
        setViewBounds(view, left, cut);
        addMovedView(cut - mOrigin, right - mOrigin, copy);
        if (mOverlay.getVisibility() == VISIBLE) {
            // Refreshes the handles and limits for the now shorter selected clip.
            showOverlay();
        }
        return true;
    }

    /**
     * 更新选中片段显示的数据（如字幕文本），位置不变
     */
    public void changeCurrentView(String data) {
        if (mCaptureView != null) {
            mCaptureView.changeData(data);
        }
    }

    private void showOverlay() {
        MovedView view = mCaptureView;
        int left = getViewLeft(view);
        int right = left + getViewWidth(view);
        int index = mMovedViews.indexOf(view);
        // The end is at least the clip's right edge, so a clip past the nominal end still gets
        // valid limits.
        int trackEnd = Math.max(mOrigin + FrameTimeConverter.getInstance().frameRate, right);
        int leftLimit = mOrigin;
        int rightLimit = trackEnd;
        if (index > 0) {
            MovedView prev = mMovedViews.get(index - 1);
            // The resize handles may not pass the previous clip's end or the next clip's start.
            leftLimit = Math.max(leftLimit, getViewLeft(prev) + getViewWidth(prev));
        }
        if (index >= 0 && index < mMovedViews.size() - 1) {
            rightLimit = Math.min(rightLimit, getViewLeft(mMovedViews.get(index + 1)));
        }
        // The clip itself may grant less, e.g. music cannot reach before its file start
        int leftWall = left - view.canExtendFromLeft(Math.max(0, left - leftLimit));
        int rightWall = right + view.canExtendFromRight(Math.max(0, rightLimit - right));
        // Remembered so onResizeFinished can tell which edge moved.
        mSelectionLeft = left;
        mSelectionRight = right;
        // Before the first layout the track height is 0, so the dimen height is used instead.
        mSelectedRect.set(left, 0, right, mTrack.getHeight() > 0 ? mTrack.getHeight() : mTrackHeight);
        // E.g. a clip starting at 640 with the previous clip ending at 600 offers 40 px; if the
        // clip grants all of it, the left handle can reach 600.
        mOverlay.setSelectedConsumerBean(mSelectedRect, leftWall, rightWall);
        mOverlay.setVisibility(VISIBLE);
        view.setAdjusting(true);
    }

    private void onTrackTap(int x) {
        // A tap on empty track clears the selection, a tap on another clip moves the selection to
        // it, and a tap on the selected clip just shows its overlay again.
        MovedView view = findViewAt(x);
        if (view == null) {
            cancelSelected();
            return;
        }
        if (view != mCaptureView) {
            cancelSelected();
            mCaptureView = view;
            if (mDataManager != null) {
                mDataManager.selectClip(view);
            }
        }
        setStateToSelected(true);
    }

    /**
     * A moved left edge changes the start and the length, a moved right edge only the length;
     * both send the new length in frames.
     */
    private void onResizeFinished(int start, int end) {
        MovedView view = mCaptureView;
        if (view == null) {
            return;
        }
        // onWindowAdjust has already moved the view, so the old bounds are those the selection
        // was shown with
        setViewBounds(view, start, end);
        if (mDataManager != null) {
            // The left-edge test comes first, so when the start changed the new length goes
            // through onTailDragStart; when neither edge moved, nothing is sent.
            if (start != mSelectionLeft) {
                mDataManager.onTailDragStart(view, end - start);
            } else if (end != mSelectionRight) {
                mDataManager.onTailDragEnd(view, end - start);
            }
        }
        // After the next layout, when the clip knows how far it can still be extended
        post(() -> {
            // Skipped if the selection changed or the overlay was hidden in the meantime.
            if (mCaptureView == view && mOverlay.getVisibility() == VISIBLE) {
                showOverlay();
            }
        });
    }

    private MovedView findViewAt(int x) {
        for (MovedView view : mMovedViews) {
            int left = getViewLeft(view);
            // Half-open range: on a boundary shared by adjacent clips the right-hand clip wins,
            // and zero-width clips are never found.
            if (x >= left && x < left + getViewWidth(view)) {
                return view;
            }
        }
        return null;
    }

    private void sortViews() {
        // Collections.sort is stable, so clips with equal left margins keep their insertion order.
        Collections.sort(mMovedViews, (a, b) -> Integer.compare(getViewLeft(a), getViewLeft(b)));
    }

    private static int getViewLeft(View view) {
        // Bounds come from the layout params rather than the laid-out position, so they are
        // current before the next layout pass.
        return ((FrameLayout.LayoutParams) view.getLayoutParams()).leftMargin;
    }

    private static int getViewWidth(View view) {
        return view.getLayoutParams().width;
    }

    private static void setViewBounds(View view, int left, int right) {
        FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) view.getLayoutParams();
        lp.leftMargin = left;
        // setLayoutParams requests a new layout, which moves the clip on screen.
        lp.width = Math.max(0, right - left);
        view.setLayoutParams(lp);
    }

    /**
     * The track row: single taps select, a long press starts dragging a clip.
     */
    private class TrackLayout extends FrameLayout {

        /**
         * Turns raw events into taps and long presses; the drag itself is handled in onTouchEvent.
         */
        private final GestureDetector mDetector;
        /**
         * Clip being dragged after a long press, or null when there is none.
         */
        private MovedView mMovingView;
        private float mDownX;
        /**
         * Drag anchor: the clip's left comes from this plus the total finger travel since the long
         * press, not from summed deltas.
         */
        private int mStartLeft;

        TrackLayout(Context context) {
            super(context);
            mDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
                @Override
                public boolean onDown(MotionEvent e) {
                    // Claiming the down event lets the detector keep receiving the gesture and
                    // report taps and long presses.
                    return true;
                }

                @Override
                public boolean onSingleTapUp(MotionEvent e) {
                    onTrackTap((int) e.getX());
                    return true;
                }

                @Override
                public void onLongPress(MotionEvent e) {
                    startMove(e);
                }
            });
        }

        private void startMove(MotionEvent e) {
            MovedView view = findViewAt((int) e.getX());
            // A long press on empty track or on a clip that refuses long-press moves starts no
            // drag.
            if (view == null || !view.canLongPressMove()) {
                return;
            }
            mMovingView = view;
            mDownX = e.getX();
            mStartLeft = getViewLeft(view);
            view.setLongPress(true);
            view.invalidate();
            // Keeps the scrolling parent from taking the gesture once the drag has started.
            getParent().requestDisallowInterceptTouchEvent(true);
            reportBoard(e, true);
        }

        private void reportBoard(MotionEvent e, boolean show) {
            if (mScrollCallback != null) {
                // Maps the clip's left back to scroll content coordinates, the reverse of the
                // conversion in chooseCenterView.
                mScrollCallback.longPressBoardPos(MovedTrackViewGroup.this.getLeft() + getLeft()
                        + getViewLeft(mMovingView), (int) e.getY(), show);
            }
        }

        private void moveTo(MotionEvent e) {
            MovedView view = mMovingView;
            int width = getViewWidth(view);
            int index = mMovedViews.indexOf(view);
            // The halved extremes act as no limit for clips that may move past the track start or
            // end.
            int low = view.canMoveOutOfParentLeft() ? Integer.MIN_VALUE / 2 : mOrigin;
            int high = view.canMoveOutOfParentRight() ? Integer.MAX_VALUE / 2
                    : mOrigin + FrameTimeConverter.getInstance().frameRate - width;
            if (index > 0) {
                MovedView prev = mMovedViews.get(index - 1);
                low = Math.max(low, getViewLeft(prev) + getViewWidth(prev));
            }
            if (index < mMovedViews.size() - 1) {
                high = Math.min(high, getViewLeft(mMovedViews.get(index + 1)) - width);
            }
            int left = mStartLeft + (int) (e.getX() - mDownX);
            // If the neighbours leave less room than the clip's width, the clip stays put; e.g. a
            // previous end of 600, a next start of 700 and width 150 give low 600 and high 550.
            if (low <= high) {
                left = Math.max(low, Math.min(high, left));
                setViewBounds(view, left, left + width);
            }
            reportBoard(e, true);
            // 拖到屏幕边缘时自动滚动
            if (mScrollCallback != null) {
                int step = DisplayUtils.dpToPx(AUTO_SCROLL_STEP_DP);
                int screenWidth = Resources.getSystem().getDisplayMetrics().widthPixels;
                // Compared in screen coordinates; each move event inside a zone scrolls one step.
                if (e.getRawX() < mLeftScrollSpace) {
                    mScrollCallback.scrollBy(-step);
                } else if (e.getRawX() > screenWidth - mRightScrollSpace) {
                    mScrollCallback.scrollBy(step);
                }
            }
        }

        private void finishMove(MotionEvent e) {
            MovedView view = mMovingView;
            view.setLongPress(false);
            view.invalidate();
            reportBoard(e, false);
            mMovingView = null;
            // Re-sorted first, so the list order matches the new position before the overlay
            // refresh reads the neighbours.
            sortViews();
            // Only a real move is reported, with the new start in frames, e.g. left 700 with
            // origin 540 gives 160.
            if (mDataManager != null && getViewLeft(view) != mStartLeft) {
                mDataManager.onHeadTrim(view, getViewLeft(view) - mOrigin);
            }
            if (view == mCaptureView && mOverlay.getVisibility() == VISIBLE) {
                showOverlay();
            }
        }

        @Override
        public boolean onTouchEvent(MotionEvent event) {
            // Every event goes to the detector first so taps and long presses are recognised; drag
            // events are handled after it only once a long press has set mMovingView.
            mDetector.onTouchEvent(event);
            if (mMovingView != null) {
                switch (event.getActionMasked()) {
                    case MotionEvent.ACTION_MOVE:
                        moveTo(event);
                        break;
                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_CANCEL:
                        finishMove(event);
                        break;
                    default:
                        break;
                }
            }
            // Consumes everything so the rest of the gesture keeps arriving here.
            return true;
        }
    }
}
