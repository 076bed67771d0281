/*
 * A vertical picker list that keeps one row centred in a highlighted band and steps through three
 * states: STEP_ONE, STEP_TWO_BEGIN and STEP_TWO_OVER. The adapter must also implement
 * PickerViewOperation. It stores the centre and selected positions and styles each row, while this
 * view reports the row under the vertical midpoint on every scroll and passes each row its
 * distance from that centre. After each finger lift a Runnable polls every 30 ms until the scroll
 * offset stops changing, then smooth-scrolls the centre row into the band. In STEP_TWO_BEGIN a
 * button at the right end of the band is pressed in onInterceptTouchEvent and released in
 * handleActionUp, which moves the status to STEP_TWO_OVER; the adapter can also set the status
 * through changeScrollStatus(ScrollStatus).
 */
package cn.norvofen.bigcaption.extendview.ScrollPicker.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.res.ResourcesCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import cn.norvofen.bigcaption.R;
import cn.norvofen.bigcaption.extendview.ScrollPicker.OnChangeScrollStatusListener;
import cn.norvofen.bigcaption.extendview.ScrollPicker.PickerViewOperation;
import cn.norvofen.bigcaption.utils.DisplayUtils;
import cn.norvofen.bigcaption.utils.WindowUtils;

public class ScrollPickerView extends RecyclerView implements OnChangeScrollStatusListener {

    public enum ScrollStatus {
        STEP_ONE, STEP_TWO_BEGIN, STEP_TWO_OVER
    }

    // 开始按钮文字资源id
    private final int BEGIN_BUTTON_TEXT_RES_ID = R.string.label_set_as_lyric_begin;

    /**
     * Starts as STEP_ONE in init and changes only by a button release or the listener callback;
     * changeScrollStatus() switches on it, so it must never be null there.
     */
    private ScrollStatus mStatus;
    /**
     * Null until an adapter is set, and most adapter-dependent steps skip their work while it is
     * null.
     */
    private PickerViewOperation mOperation;
    private RectF mBeginButtonRect;
    private Drawable mBeginButtonDrawable;
    private String mBeginButtonText;
    private StaticLayout mTextLayout;
    private Paint mCenterRectPaint;
    private Paint mBackgroundPaint;
    private Rect mBackgroundPosition;
    private Bitmap mBackgroundBitmap;
    /**
     * Unscaled copy kept so every measure pass rescales from the source size instead of shrinking
     * an already scaled bitmap again.
     */
    private Bitmap mOriginalBackgroundBitmap;
    // 中间矩形框起始坐标
    private int mCenterRectTop;
    // 中间矩形框结束坐标
    private int mCenterRectBottom;
    // 开始按钮上的文字坐标
    private int mBeginButtonTextTop, mBeginButtonTextLeft;
    /**
     * Offset sampled on the previous polling run; two equal samples 30 ms apart mean scrolling has
     * stopped.
     */
    private int mInitialY;
    // 之前是否滚动过
    private boolean mHasScrolled;
    // 是否为第一次onLayout
    private boolean mIsFirst;
    // 开始按钮是否按下
    private boolean mBeginButtonIsDown;
    private final int UNABLE_CENTER_RECT_COLOR = Color.parseColor("#FF1C1C1C");
    private final int ENABLE_CENTER_RECT_COLOR = Color.parseColor("#FF5F2A37");
    private Runnable mSmoothScrollTask;

    public ScrollPickerView(@NonNull Context context) {
        super(context);
        init();
    }

    public ScrollPickerView(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public ScrollPickerView(@NonNull Context context, @Nullable AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    @Override
    public void setAdapter(@Nullable Adapter adapter) {
        super.setAdapter(adapter);
        if (adapter != null) {
            // The cast throws ClassCastException for an adapter that does not implement
            // PickerViewOperation; registering the listener lets the adapter drive status changes.
            mOperation = (PickerViewOperation) adapter;
            mOperation.setOnChangeScrollStatusListener(this);
        }
    }

    /**
     * Returns the bottom edge of the first visible row relative to this view, not a true scroll
     * offset. For example, a row 120 px high with top -40 gives 80. It only serves to detect
     * whether the list is still moving, and it is 0 when there is no layout manager or no laid-out
     * row.
     */
    private int getScrollYDistance() {
        LinearLayoutManager layoutManager = (LinearLayoutManager) getLayoutManager();
        if (layoutManager == null) {
            return 0;
        }
        int position = layoutManager.findFirstVisibleItemPosition();
        View firstVisiableItemView = layoutManager.findViewByPosition(position);
        if (firstVisiableItemView == null) {
            return 0;
        }
        return firstVisiableItemView.getHeight() + firstVisiableItemView.getTop();
    }

    private int getCenterItemPosition() {
        if (mOperation != null) {
            return mOperation.getCenterItemPosition();
        }
        // Fallback centre of 1, the lowest position adjustCenterPosition lets become the centre.
        return 1;
    }

    private boolean handleActionUp(MotionEvent event) {
        // Polling starts on every lift, including a button release, so the list always settles
        // into the band.
        processItemOffset();
        // 开始按钮按下
        if (mStatus != null
                && mStatus == ScrollStatus.STEP_TWO_BEGIN
                && mBeginButtonIsDown) {
            float x = event.getX();
            float y = event.getY();
            // 范围限制与按钮等大
            if (x >= mBeginButtonRect.left
                    && y <= mCenterRectBottom && y >= mCenterRectTop) {
                // The hit area is the button's band: from the button's left edge to the right
                // side, between the band's top and bottom.
                WindowUtils.ignoreIfEmpty("clickSongStart");
                // 按钮被抬起
                mStatus = ScrollStatus.STEP_TWO_OVER;
                mBeginButtonIsDown = false;
                changeScrollStatus();
                return true;
            }
        }
        // Other lifts go to RecyclerView so drags and flings finish normally.
        return super.onTouchEvent(event);
    }


    // 在RecyclerView滚动时更新中间项并刷新item
    private void freshItemView() {
        if (mOperation != null) {
            for (int i = 0; i < getChildCount(); i++) {
                View v = getChildAt(i);
                // The row straddling the vertical midpoint becomes the centre. Each row's tag must
                // hold its Integer adapter position, or the cast throws.
                if (getHeight() / 2 <= v.getBottom() && getHeight() / 2 >= v.getTop()) {
                    // 中间项
                    final int centerItemPosition = (Integer) getChildAt(i).getTag();
                    int itemPosition = adjustCenterPosition(centerItemPosition);
                    mOperation.setCenterItemPosition(itemPosition);
                    if (itemPosition == 1) {
                        mOperation.updateTipsView(getChildAt(0), false);
                    }
                }
            }
        }
        for (int i = 0; i < getChildCount(); i++) {
            View v = getChildAt(i);
            int position = (Integer) getChildAt(i).getTag();
            // Rows get their distance from the centre only in STEP_TWO_BEGIN; every other state
            // passes -1.
            updateView(v, mStatus == ScrollStatus.STEP_TWO_BEGIN ? Math.abs(position - mOperation.getCenterItemPosition()) : -1);
        }
    }

    /**
     * Keeps the first and last adapter positions from becoming the centre. With 10 items, tag 0
     * becomes 1 and tag 9 becomes 8.
     */
    private int adjustCenterPosition(int centerItemPosition) {
        if (centerItemPosition == 0) {
            centerItemPosition = 1;
        } else if (getAdapter() != null && centerItemPosition == getAdapter().getItemCount() - 1) {
            centerItemPosition = getAdapter().getItemCount() - 2;
        }
        return centerItemPosition;
    }

    private void processItemOffset() {
        this.mInitialY = getScrollYDistance();
        // The first check runs 30 ms after the lift, comparing against the offset just recorded.
        postDelayed(mSmoothScrollTask, 30);
    }

    private void init() {
        mSmoothScrollTask = new Runnable() {
            @Override
            public void run() {
                int newY = getScrollYDistance();
                // Still moving: record the new sample and check again in 30 ms.
                if (mInitialY != newY) {
                    ScrollPickerView.this.mInitialY = newY;
                    postDelayed(mSmoothScrollTask, 30);
                } else {
                    if (mStatus == ScrollStatus.STEP_TWO_OVER && ScrollPickerView.this.getAdapter() != null) {
                        // 未移动，判断中间项是否位于第一项或最后一项
                        int itemCount = ScrollPickerView.this.getAdapter().getItemCount();
                        // After the button release, the list only snaps when the centre sits at
                        // the first or last allowed position (1 or count-2); elsewhere it is left
                        // where it stopped.
                        if (getCenterItemPosition() != 1
                                && getCenterItemPosition() != (itemCount - 2)) {
                            return;
                        }
                    }
                    for (int i = 0; i < getChildCount(); i++) {
                        int tag = (Integer) ScrollPickerView.this.getChildAt(i).getTag();
                        if (tag == getCenterItemPosition()) {
                            int top = ScrollPickerView.this.getChildAt(i).getTop();
                            // Offset that aligns the row's middle with the view's middle. With a
                            // row 100 px high, a view 600 px high and a top of 240: dy = 50 - (300
                            // - 240) = -10, so the row moves down 10 px and its centre goes from
                            // 290 to 300.
                            int dy = ScrollPickerView.this.getChildAt(i).getHeight() / 2 - (getHeight() / 2 - top);
                            smoothScrollBy(0, dy);
                            updateCenterRect(ScrollPickerView.this.getChildAt(i).getHeight());
                            return;
                        }
                    }
                    // The centre row is not laid out, so scroll it into view and run the task
                    // again to centre it once it appears.
                    smoothScrollToPosition(getCenterItemPosition());
                    post(ScrollPickerView.this.mSmoothScrollTask);
                }
            }
        };

        mBeginButtonText = getResources().getString(BEGIN_BUTTON_TEXT_RES_ID);
        mBeginButtonRect = new RectF();

        mStatus = ScrollStatus.STEP_ONE;
        mHasScrolled = false;
        mBackgroundBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.lyric_picker_background);

        initPaint();

        // Lets onLayout centre the starting row exactly once.
        mIsFirst = true;
    }

    private void initPaint() {
        if (mCenterRectPaint == null) {
            mCenterRectPaint = new Paint();
            mCenterRectPaint.setAntiAlias(true);
            mCenterRectPaint.setColor(UNABLE_CENTER_RECT_COLOR);
            mCenterRectPaint.setStyle(Paint.Style.FILL);
        }
        // The drawable is fetched on each call, while both paints are created only once.
        mBeginButtonDrawable = ResourcesCompat.getDrawable(getResources(), R.drawable.selector_button_gradient_default, getContext().getTheme());
        if (mBackgroundPaint == null) {
            mBackgroundPaint = new Paint();
        }
    }

    /**
     * Runs on every measure pass, after the width cap, so the button tracks the final width. The
     * button is a fixed-width strip at the right edge; its vertical extent comes from the band at
     * draw time.
     */
    private void initBeginButton() {

        int width = getResources().getDimensionPixelSize(R.dimen.size_song_lyric_two_cancel_and_sure);

        // 开始按钮区域
        mBeginButtonRect.left = getMeasuredWidth() - width;
        mBeginButtonRect.right = getMeasuredWidth();
        // 文字绘制参数
        Typeface mTypeface = Typeface.create(Typeface.DEFAULT, Typeface.NORMAL);
        TextPaint mTextPaint = new TextPaint();
        mTextPaint.setTypeface(mTypeface);
        mTextPaint.setTextSize(getResources().getDimensionPixelSize(R.dimen.size_text_normal_three));
        mTextPaint.setColor(getResources().getColor(R.color.colorTextNormalOne));
        // 文字布局
        mTextLayout = StaticLayout.Builder.obtain(mBeginButtonText, 0, mBeginButtonText.length(), mTextPaint, width)
                .setAlignment(Layout.Alignment.ALIGN_CENTER)
                .build();
        // Text top is half the measured height minus one line height from the font metrics.
        // Horizontally the text is centred by the layout's width, which equals the button width.
        mBeginButtonTextTop = (int) (getMeasuredHeight() / 2
                - Math.abs(mTextPaint.getFontMetrics().top - mTextPaint.getFontMetrics().bottom));
        mBeginButtonTextLeft = (int) mBeginButtonRect.left;
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Applies the current status to the adapter; this does nothing if no adapter is set yet.
        changeScrollStatus();
    }

    // 首次布局时将中间项居中，并计算中间框的top和bottom
    @Override
    public void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        // Only the first layout that has rows does this. If the centre row is not among the
        // current children, no offset is applied, and because mIsFirst is already false it is not
        // retried here.
        if (mIsFirst && getChildCount() > 0) {
            mIsFirst = false;
            int centerItemPosition = getCenterItemPosition();
            scrollToPosition(centerItemPosition);
            for (int i = 0; i < getChildCount(); i++) {
                int tTemp;
                tTemp = (Integer) getChildAt(i).getTag();
                if (tTemp == centerItemPosition) {
                    int top = getChildAt(i).getTop();
                    int dy = getChildAt(i).getHeight() / 2 - (getHeight() / 2 - top);
                    scrollBy(0, dy);
                    updateCenterRect(getChildAt(i).getHeight());
                    break;
                }
            }
        }
    }

    /**
     * Band of height h centred vertically. With a measured height of 600 and h of 100, the band
     * spans 250 to 350.
     */
    private void updateCenterRect(int h) {
        mCenterRectTop = (getMeasuredHeight() - h) / 2;
        mCenterRectBottom = (getMeasuredHeight() + h) / 2;
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        int maxWidth = (getContext() == null) ? 0
                : getContext().getResources().getDisplayMetrics().widthPixels;
        // Width is capped to the screen width in pixels before the button and background are laid
        // out from it.
        setMeasuredDimension(Math.min(getMeasuredWidth(), maxWidth), getMeasuredHeight());
        initBeginButton();
        initBackground();
    }

    public void initBackground() {
        if (mOriginalBackgroundBitmap == null) {
            mOriginalBackgroundBitmap = mBackgroundBitmap != null ? mBackgroundBitmap
                    : BitmapFactory.decodeResource(getResources(), R.drawable.lyric_picker_background);
            if (mOriginalBackgroundBitmap == null) {
                return;
            }
        }
        mBackgroundBitmap = mOriginalBackgroundBitmap;
        float top = DisplayUtils.dpToPx(25);
        // A bitmap wider than the view is scaled evenly to 76% of the view width. For example,
        // 1000 px wide in an 800 px view gives a 608 px target and a factor of 0.608.
        if (getMeasuredWidth() < mBackgroundBitmap.getWidth() && getMeasuredWidth() > 0) {
            float targetWidth = getMeasuredWidth() * 0.76f;
            Matrix matrix = new Matrix();
            matrix.postScale(targetWidth / mBackgroundBitmap.getWidth(), targetWidth / mBackgroundBitmap.getWidth());
            mBackgroundBitmap = Bitmap.createBitmap(mBackgroundBitmap, 0, 0, mBackgroundBitmap.getWidth(), mBackgroundBitmap.getHeight(), matrix, true);
        }
        // If the bitmap plus its 25 dp top margin is still too tall, it is scaled to 76% of the
        // height, and the margin shrinks by the same factor.
        if (getMeasuredHeight() < mBackgroundBitmap.getHeight() + top && getMeasuredHeight() > 0) {
            float targetHeight = getMeasuredHeight() * 0.76f;
            Matrix matrix = new Matrix();
            matrix.postScale(targetHeight / mBackgroundBitmap.getHeight(), targetHeight / mBackgroundBitmap.getHeight());
            float dis = top * targetHeight / mBackgroundBitmap.getHeight();
            mBackgroundBitmap = Bitmap.createBitmap(mBackgroundBitmap, 0, 0, mBackgroundBitmap.getWidth(), mBackgroundBitmap.getHeight(), matrix, true);
            top = dis;
        }
        mBackgroundPosition = new Rect();
        // Centred horizontally; only left and top are used when drawing.
        mBackgroundPosition.left = getMeasuredWidth() / 2 - mBackgroundBitmap.getWidth() / 2;
        mBackgroundPosition.top = (int) top;
    }

    @Override
    public void onDraw(Canvas canvas) {
        // Order matters: background first, then the band, then RecyclerView's own drawing, then
        // the button. Children are drawn after onDraw returns.
        if (mBackgroundBitmap != null) {
            canvas.drawBitmap(mBackgroundBitmap, mBackgroundPosition.left, mBackgroundPosition.top, mBackgroundPaint);
        }
        if (mStatus == ScrollStatus.STEP_TWO_OVER) {
            super.onDraw(canvas);
        } else {
            // The band is drawn only while no item is selected (negative position) and never in
            // STEP_TWO_OVER.
            if (this.mOperation != null && this.mOperation.getSelectItemPosition() < 0) {
                canvas.drawRect(0, mCenterRectTop, getWidth(), mCenterRectBottom, mCenterRectPaint);
            }
            super.onDraw(canvas);
        }
        if (mStatus == ScrollStatus.STEP_TWO_BEGIN) {

            mBeginButtonDrawable.setBounds((int) mBeginButtonRect.left, mCenterRectTop, (int) mBeginButtonRect.right, mCenterRectBottom);
            mBeginButtonDrawable.draw(canvas);

            // Translating lets the StaticLayout draw from its own origin; restore undoes the shift
            // for later drawing.
            canvas.save();
            canvas.translate(mBeginButtonTextLeft, mBeginButtonTextTop);
            mTextLayout.draw(canvas);
            canvas.restore();
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent e) {
        boolean result = super.onInterceptTouchEvent(e);
        float x = e.getX();
        float y = e.getY();
        // Each new gesture clears the press. A single-finger down on the button in STEP_TWO_BEGIN
        // is intercepted, so the rest of the gesture, including the lift, reaches this view's
        // onTouchEvent instead of a child.
        if (e.getAction() == MotionEvent.ACTION_DOWN) {
            mBeginButtonIsDown = false;
            if (mStatus != null && mStatus == ScrollStatus.STEP_TWO_BEGIN && e.getPointerCount() == 1) {
                if (x >= mBeginButtonRect.left
                        && y <= mCenterRectBottom && y >= mCenterRectTop) {
                    // 按钮被按下
                    mBeginButtonIsDown = true;
                    result = true;
                }
            }
        }
        return result;
    }

    @Override
    public void onScrolled(int dx, int dy) {
        super.onScrolled(dx, dy);
        // Zero-delta callbacks are ignored, so rows are restyled only on real movement.
        if (dx != 0 || dy != 0) {
            freshItemView();
        }
    }

    private void updateView(View view, int distance) {
        if (mOperation != null) {
            mOperation.updateView(view, distance);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent e) {
        // The action is not masked, so multi-pointer actions that carry a pointer index fall to
        // the default branch.
        int action = e.getAction();
        switch (action) {
            case MotionEvent.ACTION_UP:
                return handleActionUp(e);
            case MotionEvent.ACTION_MOVE:
                // Any drag marks the list as scrolled, which stops STEP_TWO_BEGIN from showing the
                // tip.
                mHasScrolled = true;
                break;
            default:
                break;
        }
        return super.onTouchEvent(e);
    }

    private void changeScrollStatus() {
        // Does nothing until an adapter is attached; every branch ends with notifyDataSetChanged
        // so all rows rebind with the new state.
        if (mOperation == null || getAdapter() == null) return;
        switch (mStatus) {
            case STEP_ONE:
                // STEP_ONE disables the items and dims the band.
                mOperation.setItemViewEnable(false);
                if (this.getCenterItemPosition() == 1) {
                    mOperation.updateTipsView(getChildAt(0), false);
                }
                mCenterRectPaint.setColor(UNABLE_CENTER_RECT_COLOR);
                getAdapter().notifyDataSetChanged();
                break;
            case STEP_TWO_BEGIN:
                // STEP_TWO_BEGIN enables the items, restyles them, snaps the centre and clears the
                // selection to -1 so the band is drawn. The tip is shown at most once, only if the
                // user never dragged and the centre is 1.
                mOperation.setItemViewEnable(true);
                freshItemView();
                this.post(mSmoothScrollTask);
                mOperation.setSelectItemPosition(-1);
                if (!mHasScrolled && this.getCenterItemPosition() == 1) {
                    mOperation.updateTipsView(getChildAt(0), true);
                    mHasScrolled = true;
                }
                mCenterRectPaint.setColor(ENABLE_CENTER_RECT_COLOR);
                getAdapter().notifyDataSetChanged();
                break;
            case STEP_TWO_OVER:
                mOperation.setItemViewEnable(true);
                // STEP_TWO_OVER stores the current centre as the selected item.
                mOperation.setSelectItemPosition(mOperation.getCenterItemPosition());
                if (this.getCenterItemPosition() == 1) {
                    mOperation.updateTipsView(getChildAt(0), false);
                }
                getAdapter().notifyDataSetChanged();
                break;
        }
    }

    @Override
    public void changeScrollStatus(final ScrollStatus status) {
        // Entry point for the adapter: store the new status, then apply it.
        this.mStatus = status;
        changeScrollStatus();
    }
}
