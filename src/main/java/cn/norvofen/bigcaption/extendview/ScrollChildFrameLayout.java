/*
 * Measures like FrameLayout, then, when the width spec is UNSPECIFIED, measures again each child
 * whose width is match_parent at exactly this layout's measured width. Other children keep the
 * measurement from the first pass. The touch overrides only pass events to FrameLayout.
 */
package cn.norvofen.bigcaption.extendview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

public class ScrollChildFrameLayout extends FrameLayout {

    private final String TAG = ScrollChildFrameLayout.class.getSimpleName();

    public ScrollChildFrameLayout(Context context) {
        super(context);
    }

    public ScrollChildFrameLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ScrollChildFrameLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public ScrollChildFrameLayout(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        return super.dispatchTouchEvent(event);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        return super.onInterceptTouchEvent(event);
    }

    /**
     * 修改子控件在使用 layout_width="match_parent"时宽度错误的问题
     * <p>
     * 在ScrollView中，FrameLayout使用 layout_width="match_parent"时，
     * 其孩子只取FrameLayout目前大小的宽度，而不取ScrollView宽度。
     * 重写onMeasure解决该问题
     *
     * @param widthMeasureSpec  宽度测量规格
     * @param heightMeasureSpec 高度测量规格
     */
    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // 此控件为ScrollView的孩子，需要做以下处理
        if (MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.UNSPECIFIED) {
            //遍历孩子，重新测量宽度为match_parent的孩子
            int count = getChildCount();
            for (int i = 0; i < count; i++) {
                View child = getChildAt(i);
                LayoutParams lp = (LayoutParams) child.getLayoutParams();
                // Only match_parent children are re-measured; this layout's own measured size is
                // not recomputed after they change.
                if (lp.width == LayoutParams.MATCH_PARENT) {
                    // The size is this layout's width, and the mode is EXACTLY, so the child
                    // takes that width.
                    int childWidthMeasureSpec = MeasureSpec.makeMeasureSpec(getMeasuredWidth(),
                            MeasureSpec.EXACTLY);
                    // Height is measured against this layout's height spec minus vertical padding
                    // and the child's vertical margins, while horizontal padding and margins are
                    // not subtracted, so the child gets the full measured width.
                    int otherDimension = getPaddingTop() + getPaddingBottom() + lp.topMargin + lp.bottomMargin;
                    int childHeightMeasureSpec = getChildMeasureSpec(heightMeasureSpec, otherDimension, lp.height);
                    child.measure(childWidthMeasureSpec, childHeightMeasureSpec);
                }
            }
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return super.onTouchEvent(event);
    }
}
