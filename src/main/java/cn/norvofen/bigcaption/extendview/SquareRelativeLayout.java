/*
 * RelativeLayout that passes its width spec as the height spec too, so the height gets the same
 * limit as the width, for example an EXACTLY 300 px width gives an EXACTLY 300 px height.
 */
package cn.norvofen.bigcaption.extendview;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

@SuppressWarnings("unused")
public class SquareRelativeLayout extends RelativeLayout {
    public SquareRelativeLayout(Context context) {
        super(context);
    }

    public SquareRelativeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SquareRelativeLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public SquareRelativeLayout(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // With a wrap_content or AT_MOST width the height is only bounded by the same limit and
        // may differ from the measured width.
        super.onMeasure(widthMeasureSpec,widthMeasureSpec);
    }
}
