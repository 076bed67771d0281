/*
 * Scroll view that turns an unspecified width spec into an exact one when it fills the viewport
 * and its layout width is match_parent, so it measures at the parent's width.
 */
package cn.norvofen.bigcaption.extendview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ScrollView;

public class MatchScrollView extends ScrollView {
    private final String TAG;

    public MatchScrollView(Context context) {
        super(context);
        this.TAG = "MatchScrollView";
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent motionEvent) {
        return super.dispatchTouchEvent(motionEvent);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent motionEvent) {
        return super.onInterceptTouchEvent(motionEvent);
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int widthSpec = widthMeasureSpec;
        int size = MeasureSpec.getSize(widthMeasureSpec);
        // Fill the parent's width when filling the viewport under an unspecified width spec
        if (getLayoutParams().width == LayoutParams.MATCH_PARENT && (size != 0 || getMeasuredWidth() != 0)) {
            if (isFillViewport() && MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.UNSPECIFIED) {
                // A zero spec size falls back to the width from the previous measure. The outer
                // check lets this path run only when one of the two is non-zero.
                if (size == 0) {
                    size = getMeasuredWidth();
                }
                widthSpec = MeasureSpec.makeMeasureSpec(size, MeasureSpec.EXACTLY);
                setMeasuredDimension(size, getMeasuredHeight());
            }
        }
        // super still does the real measure, now with the exact width spec when one was built.
        // Other specs pass through unchanged.
        super.onMeasure(widthSpec, heightMeasureSpec);
    }

    @Override
    public boolean onTouchEvent(MotionEvent motionEvent) {
        return super.onTouchEvent(motionEvent);
    }

    public MatchScrollView(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
        this.TAG = "MatchScrollView";
    }

    public MatchScrollView(Context context, AttributeSet attributeSet, int defStyleAttr) {
        super(context, attributeSet, defStyleAttr);
        this.TAG = "MatchScrollView";
    }

    public MatchScrollView(Context context, AttributeSet attributeSet, int defStyleAttr, int defStyleRes) {
        super(context, attributeSet, defStyleAttr, defStyleRes);
        this.TAG = "MatchScrollView";
    }
}
