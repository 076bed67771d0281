/*
 * GridView whose height covers all of its rows rather than a limited scrolling window. It gets
 * this by replacing the height spec in onMeasure; the constructors only forward to GridView.
 */
package cn.norvofen.bigcaption.extendview;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.GridView;

public class AntGridView extends GridView {
    public AntGridView(Context context) {
        super(context);
    }

    public AntGridView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public AntGridView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public AntGridView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Let the grid take the full height of all its rows.
        int expandSpec = MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE >> 2, MeasureSpec.AT_MOST);
        // Integer.MAX_VALUE >> 2 fits in the 30 size bits MeasureSpec leaves beside its two mode
        // bits; with AT_MOST, GridView sums its row heights and uses that total.
        super.onMeasure(widthMeasureSpec, expandSpec);
    }
}
