/*
 * Draws a horizontal strip of video thumbnails, one frame width per thumbnail, and sizes itself to
 * fit all of them. init reads the frame sizes, works out how many frames fit on screen and starts
 * an asynchronous load through ThumbnailManager; the callbacks swap in each new frame list and
 * call invalidate so onDraw paints it. The list is held only through a SoftReference, so onDraw
 * starts a new load when it has been cleared, and a load also restarts when the window becomes
 * visible again after being hidden. makeShowedThumbsAvailable moves the window of frames that
 * partial results must cover, and detaching cancels the load for the file's path.
 */
package cn.norvofen.bigcaption.extendview;

import androidx.annotation.NonNull;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import cn.norvofen.bigcaption.R;
import cn.norvofen.bigcaption.manager.ThumbnailCallbackDispatch;
import cn.norvofen.bigcaption.manager.ThumbnailManager;
import cn.norvofen.bigcaption.models.MediaFile;
import cn.norvofen.bigcaption.utils.DisplayUtils;
import cn.norvofen.bigcaption.utils.StringUtils2;

import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.List;

/**
 * 时间线
 */
public class TimeLineView extends View {

    private static final String TAG = TimeLineView.class.getSimpleName();

    /** 水平间距 */
    private int mHorizontalPadding;
    /** 帧图高度 */
    private int mVideoFrameHeight;
    /** 帧图宽度 */
    private int mVideoFrameWidth;
    /** 全部帧图数目 */
    private int mNumThumbs;
    /** 最近显示的可见帧图数目 */
    private int mShowThumbsNum;
    /** 当前显示图片起始下标 */
    private volatile int mShowThumbsBegin;
    /**
     * Soft so the frames can be reclaimed under memory pressure; a cleared reference makes onDraw
     * start a new load.
     */
    private SoftReference<List<Bitmap>> mBitmapList = new SoftReference<>(null);
    private MediaFile mVideoFile;
    private Matrix mZoomMatrix;
    private volatile boolean mCancel;

    private final int ZOOM_FACTOR = 2;


    public TimeLineView(@NonNull Context context, MediaFile videoFile, int numThumbs) {
        super(context);
        init(context, videoFile, numThumbs);
    }

    public TimeLineView(@NonNull Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public TimeLineView(@NonNull Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    private void getAllBitmap(final MediaFile videoFile) {
        if (videoFile == null) {
            return;
        }

        // 清空缓存
        mBitmapList = new SoftReference<>(new ArrayList<Bitmap>());

        // The callback's cancel and error hooks pass the callback itself on to
        // ThumbnailCallbackDispatch.
        ThumbnailManager.getInstance().loadFrames(videoFile, mNumThumbs, 2, new ThumbnailManager.ThumbnailCallback() {

            // Size of the last partial list that was accepted.
            public int count = 0;

            @Override
            public void partSuccess(List<Bitmap> frames) {
                // Reads as begin < 0 || (size >= begin && count <= begin + num), because && binds
                // tighter. Until makeShowedThumbsAvailable runs, begin is -1 and every partial
                // list is accepted.
                if (mShowThumbsBegin < 0
                        || frames.size() >= mShowThumbsBegin
                        && count <= mShowThumbsNum + mShowThumbsBegin) {
                    mBitmapList = new SoftReference<>(frames);
                    count = frames.size();
                    invalidate();
                }
            }

            @Override
            public void success(List<Bitmap> frames) {
                mBitmapList = new SoftReference<>(frames);
                invalidate();
            }

            @Override
            public void cancel() {
                ThumbnailCallbackDispatch.notifyCancel(this);
            }

            @Override
            public void error() {
                ThumbnailCallbackDispatch.notifyError(this);
            }

        });
    }

    private void init(Context context, MediaFile videoFile, int numThumbs) {
        mNumThumbs = numThumbs;
        mHorizontalPadding = getResources().getDimensionPixelOffset(R.dimen.caption_time_adjust_handler_width);
        mVideoFrameWidth = getResources().getDimensionPixelOffset(R.dimen.time_line_frame_width);
        mVideoFrameHeight = getResources().getDimensionPixelSize(R.dimen.frames_video_height);
        mVideoFile = videoFile;

        // One frame per frame width of the screen, plus two; for example 1080 / 90 + 2 = 14.
        mShowThumbsNum = DisplayUtils.getScreenWidth(context) / mVideoFrameWidth + 2;
        // -1 means no window has been requested yet, which lets partSuccess accept every partial
        // result.
        mShowThumbsBegin = -1;
        mCancel = false;

        mZoomMatrix = new Matrix();
        // Every frame is drawn scaled by ZOOM_FACTOR on both axes.
        mZoomMatrix.postScale(ZOOM_FACTOR, ZOOM_FACTOR);

        getAllBitmap(videoFile);
    }


    /**
     * Before layout the width is 0, so it is rebuilt from the frame count without view padding;
     * for example 90 * 10 + 20 * 2 = 940.
     */
    public int getTimeLineWidth() {
        if (this.getWidth() != 0) {
            return this.getWidth();
        } else {
            return mVideoFrameWidth * mNumThumbs + mHorizontalPadding * 2;
        }
    }



    /**
     * 提前显示某一读秒点所要求的最近显示的帧图
     */
    public void makeShowedThumbsAvailable(int progress) {
        // progress / 1000 gives the frame index, and the window is centred on it and clamped at 0.
        // For example, 30000 with 14 visible frames gives 30 - 7 = 23, while 3000 gives max(0, -4)
        // = 0.
        mShowThumbsBegin = Math.max(0, (progress / 1000) - mShowThumbsNum / 2);
    }

    @Override
    public void onDetachedFromWindow() {
        // Without a path there is no task key to cancel.
        if (mVideoFile != null && !StringUtils2.isEmpty(mVideoFile.getPath())) {
            // 取消任务, 不再继续获取帧图
            ThumbnailManager.getInstance().cancelTask(mVideoFile.getPath());
        }
        super.onDetachedFromWindow();
    }

    @Override
    public void onDraw(@NonNull Canvas canvas) {
        super.onDraw(canvas);

        List<Bitmap> images = mBitmapList.get();

        if (images != null) {
            if (images.size() != 0) {
                int saveCount = canvas.save();
                // Starts after the left padding and the handle width, with the frames centred
                // vertically in the view.
                canvas.translate(getPaddingLeft() + mHorizontalPadding, (getHeight() - mVideoFrameHeight) / 2);
                for (int i = 0; i < images.size(); i++) {
                    Bitmap bmp = images.get(i);
                    if (bmp != null) {
                        canvas.drawBitmap(bmp, mZoomMatrix, null);
                        canvas.save();
                    }
                    // Moves on even for a null bitmap, so a missing frame leaves a gap rather than
                    // shifting the later frames.
                    canvas.translate(mVideoFrameWidth, 0);
                }
                // Puts the canvas back to the state saved before the first translate.
                canvas.restoreToCount(saveCount);
            }
        } else {
            // The soft list was cleared. getAllBitmap stores a new empty list at once, so later
            // draws do not start the load again.
            getAllBitmap(mVideoFile);
        }
    }


    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        // The width spec is not used; the width always comes from the frame count, the handle
        // width on each side and the view padding.
        int width = mVideoFrameWidth * mNumThumbs
                + mHorizontalPadding * 2 + getPaddingLeft() + getPaddingRight();
        int defaultHeight = getResources().getDimensionPixelSize(R.dimen.time_line_height);
        int mode = MeasureSpec.getMode(heightMeasureSpec);
        int size = MeasureSpec.getSize(heightMeasureSpec);
        int height;

        // 根据测量标识决定测量的高度
        if (mode == MeasureSpec.EXACTLY) {
            height = size == ViewGroup.LayoutParams.MATCH_PARENT ? defaultHeight : size;
        } else {
            height = defaultHeight;
        }
        setMeasuredDimension(width, height);
    }


    @Override
    public void onWindowVisibilityChanged(int visibility) {
        super.onWindowVisibilityChanged(visibility);

        // Hiding the window only sets the flag. The next VISIBLE event then reloads the frames,
        // and a VISIBLE event without an earlier hide does nothing.
        if (visibility == VISIBLE && mCancel) {
            mCancel = false;
            getAllBitmap(mVideoFile);
        } else if (visibility != VISIBLE) {
            mCancel = true;
        }
    }

    /**
     * Re-runs init, which starts a new load. requestLayout is needed because the measured width
     * depends on numThumbs.
     */
    public void resetInit(MediaFile mVideoFile, int numThumbs) {
        init(getContext(), mVideoFile, numThumbs);
        requestLayout();
        invalidate();
    }

}
