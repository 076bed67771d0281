package cn.norvofen.bigcaption.extendview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;

import androidx.appcompat.widget.AppCompatTextView;

/**
 * 图标加文字的按钮。
 * A plain TextView keeps a left drawable at the view's left edge even when the text is centred;
 * this one moves the icon and the text together to the centre when the gravity is horizontally
 * centred.
 */
public class TextDrawableView extends AppCompatTextView {

    public TextDrawableView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        Drawable left = getCompoundDrawables()[0];
        boolean centered = (getGravity() & Gravity.HORIZONTAL_GRAVITY_MASK) == Gravity.CENTER_HORIZONTAL;
        if (left != null && centered && !TextUtils.isEmpty(getText())) {
            // The text is already centred in the space right of the icon, which is where it sits
            // in the centred block; only the icon moves, from the left edge to just before it.
            int iconWidth = left.getIntrinsicWidth();
            int contentWidth = getWidth() - getPaddingLeft() - getPaddingRight();
            float textWidth = getPaint().measureText(getText().toString());
            int dx = (int) Math.max(0, (contentWidth - iconWidth - getCompoundDrawablePadding() - textWidth) / 2);
            left.setBounds(dx, 0, dx + iconWidth, left.getIntrinsicHeight());
        }
        super.onDraw(canvas);
    }
}
