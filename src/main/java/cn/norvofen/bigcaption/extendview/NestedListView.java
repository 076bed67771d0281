/*
 * Measures a ListView tall enough to lay out all its rows, so it can sit inside another scrolling
 * view.
 */
package cn.norvofen.bigcaption.extendview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ListView;

/**
 * 这个自定义View是嵌套的ListView
 */

public class NestedListView extends ListView {

  public NestedListView(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  @Override public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
    // MAX_VALUE >> 2 fits the size bits of a MeasureSpec, and AT_MOST lets the list grow to its
    // full content height.
    super.onMeasure(widthMeasureSpec,
        View.MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE >> 2, View.MeasureSpec.AT_MOST));
  }
}
