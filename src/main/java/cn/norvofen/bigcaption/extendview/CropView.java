/*
 * Lets the user pick a rectangle over the video preview by dragging, and hands it out as fractions
 * of the video. The fractional rectangle mArea is what persists: each draw and each touch-down
 * recompute the video rectangle and the pixel copy mAreaPx from it. A drag edits the pixel copy
 * within the video and converts it back to fractions, while reset and setOcrCaptionArea replace
 * the fractions directly. hasChange tells whether a drag has happened since creation or the last
 * reset.
 */
package cn.norvofen.bigcaption.extendview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import androidx.annotation.Nullable;

import cn.norvofen.bigcaption.R;
import cn.norvofen.bigcaption.db.OcrCaptionArea;

/**
 * 文字识别的字幕区域选择框，覆盖在视频预览上。
 * The area is kept as fractions (0 to 1) of the displayed video, so it is independent of the
 * screen: the video is the player's content frame (exo_content_frame) when it can be found on
 * screen, otherwise this whole view. Dragging inside moves the area, dragging an edge or a corner
 * resizes it.
 */
public class CropView extends View {

    /**
     * Default area is the lower band of the video, from 70% to 90% of its height, inset by 10% on
     * the left and right.
     */
    private static final float DEFAULT_LEFT = 0.1f;
    private static final float DEFAULT_TOP = 0.7f;
    private static final float DEFAULT_RIGHT = 0.9f;
    private static final float DEFAULT_BOTTOM = 0.9f;

    /**
     * Bit flags, so a corner grab holds two edges at once, e.g. EDGE_LEFT | EDGE_TOP; MOVE is only
     * ever set on its own.
     */
    private static final int EDGE_LEFT = 1;
    private static final int EDGE_TOP = 1 << 1;
    private static final int EDGE_RIGHT = 1 << 2;
    private static final int EDGE_BOTTOM = 1 << 3;
    private static final int MOVE = 1 << 4;

    /** 选择框，视频宽高的比例 */
    private final RectF mArea = new RectF(DEFAULT_LEFT, DEFAULT_TOP, DEFAULT_RIGHT, DEFAULT_BOTTOM);
    /**
     * Pixel rectangle of the visible video in this view's coordinates, refreshed by
     * updateVideoRect.
     */
    private final RectF mVideoRect = new RectF();
    /**
     * Pixel copy of mArea; dragBy edits it and then writes the result back into mArea.
     */
    private final RectF mAreaPx = new RectF();
    private final Paint mMaskPaint = new Paint();
    private final Paint mBorderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mCornerPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Reused buffers for window positions, so no arrays are created on each draw.
     */
    private final int[] mLocation = new int[2];
    private final int[] mFrameLocation = new int[2];
    /**
     * All in pixels, from dp values scaled by the display density in init.
     */
    private float mTouchSlop;
    private float mMinSize;
    private float mCornerLength;
    /**
     * Flags of the current gesture, 0 when no drag is active.
     */
    private int mDragMode;
    /**
     * Last touch point; each move applies only the change since the previous event.
     */
    private float mLastX;
    private float mLastY;
    private boolean mChanged;

    public CropView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        float density = getResources().getDisplayMetrics().density;
        // At density 2 the grab distance and the minimum area side are both 48 px, and the corner
        // marks are 32 px.
        mTouchSlop = 24 * density;
        mMinSize = 24 * density;
        mCornerLength = 16 * density;
        mMaskPaint.setColor(0x99000000);
        mBorderPaint.setColor(Color.WHITE);
        mBorderPaint.setStyle(Paint.Style.STROKE);
        mBorderPaint.setStrokeWidth(1 * density);
        mCornerPaint.setColor(Color.WHITE);
        mCornerPaint.setStyle(Paint.Style.STROKE);
        mCornerPaint.setStrokeWidth(3 * density);
    }

    /**
     * 视频在本视图中的显示区域
     */
    private void updateVideoRect() {
        mVideoRect.set(0, 0, getWidth(), getHeight());
        View frame = getRootView().findViewById(R.id.exo_content_frame);
        if (frame != null && frame.isShown() && frame.getWidth() > 0 && frame.getHeight() > 0) {
            getLocationInWindow(mLocation);
            frame.getLocationInWindow(mFrameLocation);
            // Offset of the player frame relative to this view, since both positions are window
            // coordinates.
            float left = mFrameLocation[0] - mLocation[0];
            float top = mFrameLocation[1] - mLocation[1];
            mVideoRect.set(left, top, left + frame.getWidth(), top + frame.getHeight());
            // Only the part of the video that this view covers can be selected
            if (!mVideoRect.intersect(0, 0, getWidth(), getHeight())) {
                mVideoRect.set(0, 0, getWidth(), getHeight());
            }
        }
        // Fractions to pixels, e.g. a video 0..1000 px wide with a left fraction of 0.1 gives a
        // left edge at 100 px.
        mAreaPx.set(mVideoRect.left + mArea.left * mVideoRect.width(),
                mVideoRect.top + mArea.top * mVideoRect.height(),
                mVideoRect.left + mArea.right * mVideoRect.width(),
                mVideoRect.top + mArea.bottom * mVideoRect.height());
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        updateVideoRect();
        RectF a = mAreaPx;
        // 选择框以外的视频区域变暗
        canvas.drawRect(mVideoRect.left, mVideoRect.top, mVideoRect.right, a.top, mMaskPaint);
        canvas.drawRect(mVideoRect.left, a.bottom, mVideoRect.right, mVideoRect.bottom, mMaskPaint);
        canvas.drawRect(mVideoRect.left, a.top, a.left, a.bottom, mMaskPaint);
        canvas.drawRect(a.right, a.top, mVideoRect.right, a.bottom, mMaskPaint);
        canvas.drawRect(a, mBorderPaint);
        // Corner marks are shortened to half the shorter side so opposite marks never overlap,
        // e.g. a 32 px limit on a 40 px tall area gives 20 px.
        float c = Math.min(mCornerLength, Math.min(a.width(), a.height()) / 2);
        canvas.drawLine(a.left, a.top, a.left + c, a.top, mCornerPaint);
        canvas.drawLine(a.left, a.top, a.left, a.top + c, mCornerPaint);
        canvas.drawLine(a.right, a.top, a.right - c, a.top, mCornerPaint);
        canvas.drawLine(a.right, a.top, a.right, a.top + c, mCornerPaint);
        canvas.drawLine(a.left, a.bottom, a.left + c, a.bottom, mCornerPaint);
        canvas.drawLine(a.left, a.bottom, a.left, a.bottom - c, mCornerPaint);
        canvas.drawLine(a.right, a.bottom, a.right - c, a.bottom, mCornerPaint);
        canvas.drawLine(a.right, a.bottom, a.right, a.bottom - c, mCornerPaint);
    }

    /**
     * Which edges a touch grabs: those within the slop of the point, or the whole area when the
     * point is inside and near no edge. 0 means the touch is not for this view.
     */
    private int findDragMode(float x, float y) {
        RectF a = mAreaPx;
        // Touches more than the slop outside the area are not taken, so they reach the views
        // below.
        boolean inX = x > a.left - mTouchSlop && x < a.right + mTouchSlop;
        boolean inY = y > a.top - mTouchSlop && y < a.bottom + mTouchSlop;
        if (!inX || !inY) {
            return 0;
        }
        int mode = 0;
        // Left is tested before right, so on an area narrower than twice the slop a touch near
        // both edges grabs the left one.
        if (Math.abs(x - a.left) < mTouchSlop) {
            mode |= EDGE_LEFT;
        } else if (Math.abs(x - a.right) < mTouchSlop) {
            mode |= EDGE_RIGHT;
        }
        if (Math.abs(y - a.top) < mTouchSlop) {
            mode |= EDGE_TOP;
        } else if (Math.abs(y - a.bottom) < mTouchSlop) {
            mode |= EDGE_BOTTOM;
        }
        if (mode == 0 && a.contains(x, y)) {
            mode = MOVE;
        }
        return mode;
    }

    private void dragBy(float dx, float dy) {
        RectF a = mAreaPx;
        RectF v = mVideoRect;
        if (mDragMode == MOVE) {
            // Clamps the move so the area stays inside the video, e.g. a.left at 10 over a video
            // starting at 0 with dx -30 moves only -10.
            dx = Math.max(v.left - a.left, Math.min(v.right - a.right, dx));
            dy = Math.max(v.top - a.top, Math.min(v.bottom - a.bottom, dy));
            a.offset(dx, dy);
        } else {
            if ((mDragMode & EDGE_LEFT) != 0) {
                // Each edge stops at the video border and keeps at least mMinSize from the
                // opposite edge.
                a.left = Math.max(v.left, Math.min(a.right - mMinSize, a.left + dx));
            }
            if ((mDragMode & EDGE_RIGHT) != 0) {
                a.right = Math.min(v.right, Math.max(a.left + mMinSize, a.right + dx));
            }
            if ((mDragMode & EDGE_TOP) != 0) {
                a.top = Math.max(v.top, Math.min(a.bottom - mMinSize, a.top + dy));
            }
            if ((mDragMode & EDGE_BOTTOM) != 0) {
                a.bottom = Math.min(v.bottom, Math.max(a.top + mMinSize, a.bottom + dy));
            }
        }
        // Fractions are rewritten only when the video has a size, which avoids dividing by zero.
        if (v.width() > 0 && v.height() > 0) {
            mArea.set((a.left - v.left) / v.width(), (a.top - v.top) / v.height(),
                    (a.right - v.left) / v.width(), (a.bottom - v.top) / v.height());
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // Refreshes mAreaPx first, since findDragMode tests against it and the layout may
                // have changed since the last draw.
                updateVideoRect();
                mDragMode = findDragMode(event.getX(), event.getY());
                // Returning false lets the gesture go to the views beneath, such as the player.
                if (mDragMode == 0) {
                    return false;
                }
                mLastX = event.getX();
                mLastY = event.getY();
                // Keeps scrolling parents from taking over the drag.
                getParent().requestDisallowInterceptTouchEvent(true);
                return true;
            case MotionEvent.ACTION_MOVE:
                if (mDragMode != 0) {
                    // Move events without an active drag are still consumed but change nothing.
                    dragBy(event.getX() - mLastX, event.getY() - mLastY);
                    mLastX = event.getX();
                    mLastY = event.getY();
                    mChanged = true;
                    invalidate();
                }
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                mDragMode = 0;
                return true;
            default:
                return true;
        }
    }

    /**
     * 恢复默认区域
     */
    public void reset() {
        mArea.set(DEFAULT_LEFT, DEFAULT_TOP, DEFAULT_RIGHT, DEFAULT_BOTTOM);
        // Clearing the flag makes hasChange report false until the next drag.
        mChanged = false;
        invalidate();
    }

    /**
     * True once the user has moved or resized the area since creation or the last reset.
     */
    public boolean hasChange() {
        return mChanged;
    }

    /**
     * Shows an area that getOcrCaptionArea gave before.
     */
    public void setOcrCaptionArea(OcrCaptionArea area) {
        // The change flag is left as it is, so hasChange still reports only drags by the user.
        mArea.set(area.getLeft(), area.getTop(), area.getRight(), area.getBottom());
        invalidate();
    }

    /**
     * The area as fractions of the video; the caller fills in the user, the video size and the id.
     */
    public OcrCaptionArea getOcrCaptionArea() {
        // A new object is made on each call and holds the current fractions.
        return new OcrCaptionArea(null, 0L, 0, 0, mArea.left, mArea.top, mArea.right, mArea.bottom);
    }
}
