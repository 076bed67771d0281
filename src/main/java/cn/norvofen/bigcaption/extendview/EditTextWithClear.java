/*
 * Text input that puts a clear icon at its end while it is focused, enabled and not empty; a tap
 * on that icon empties the text. The text watcher and focus changes refresh the icon through
 * updateClearButton unless the finish mark is showing. showTranFinishImage sets that mark and
 * blocks the refresh, and hideClearButton lifts the block. Cursor moves are passed to an optional
 * listener.
 */
package cn.norvofen.bigcaption.extendview;

import android.content.Context;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.appcompat.widget.AppCompatEditText;
import androidx.core.content.ContextCompat;

import cn.norvofen.bigcaption.R;

/**
 * 带清除按钮的输入框。
 * While focused and not empty, a clear icon shows at the end; tapping it empties the text. After a
 * translation the end icon can show a "finished" mark instead, until hideClearButton is called.
 */
public class EditTextWithClear extends AppCompatEditText {

    /**
     * 光标位置变化的回调
     */
    public interface TextSelectChangeLister {
        /**
         * Receives the selection start after each selection change.
         */
        void getCurrentPosition(int position);
    }

    private Drawable mClearDrawable;
    private Drawable mFinishDrawable;
    /**
     * While true, text and focus changes leave the end icon alone.
     */
    private boolean mShowingFinish;
    private TextSelectChangeLister mSelectChangeListener;

    public EditTextWithClear(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        mClearDrawable = ContextCompat.getDrawable(getContext(), R.drawable.ic_edit_text_clear);
        mFinishDrawable = ContextCompat.getDrawable(getContext(), R.drawable.ic_edit_text_translate_finish);
        addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Also runs after setText, so emptying the text hides the icon.
                if (!mShowingFinish) {
                    updateClearButton();
                }
            }
        });
    }

    /**
     * The end icon is refreshed on every focus change.
     */
    @Override
    protected void onFocusChanged(boolean focused, int direction, Rect previouslyFocusedRect) {
        super.onFocusChanged(focused, direction, previouslyFocusedRect);
        if (!mShowingFinish) {
            updateClearButton();
        }
    }

    private void updateClearButton() {
        // Shown only with focus, when enabled, and with at least one character.
        boolean show = isFocused() && isEnabled() && getText() != null && getText().length() > 0;
        setEndDrawable(show ? mClearDrawable : null);
    }

    private void setEndDrawable(Drawable drawable) {
        // Indices 0 to 3 are start, top, end and bottom; only the end slot is replaced, so other
        // icons set from the layout stay.
        Drawable[] drawables = getCompoundDrawablesRelative();
        setCompoundDrawablesRelativeWithIntrinsicBounds(drawables[0], drawables[1], drawable, drawables[3]);
    }

    /**
     * Removes whichever end icon is showing and lets text and focus changes bring the clear icon
     * back; it is not shown again right away.
     */
    public void hideClearButton() {
        mShowingFinish = false;
        setEndDrawable(null);
    }

    /**
     * 翻译完成后显示完成标记
     */
    public void showTranFinishImage() {
        mShowingFinish = true;
        setEndDrawable(mFinishDrawable);
    }

    public void setTextSelectChangeListener(TextSelectChangeLister listener) {
        mSelectChangeListener = listener;
    }

    @Override
    protected void onSelectionChanged(int selStart, int selEnd) {
        super.onSelectionChanged(selStart, selEnd);
        // Called from the TextView constructor too, before the listener field can be set.
        if (mSelectChangeListener != null) {
            mSelectChangeListener.getCurrentPosition(selStart);
        }
    }

    /**
     * A tap on the clear icon empties the text; other taps go to the editor as usual.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        Drawable end = getCompoundDrawablesRelative()[2];
        // The identity test against mClearDrawable means taps on the finish mark pass through to
        // the editor; only the finger-up event counts.
        if (end == mClearDrawable && end != null && event.getAction() == MotionEvent.ACTION_UP) {
            boolean rtl = getLayoutDirection() == LAYOUT_DIRECTION_RTL;
            // In LTR, width 600, right padding 20 and a 40 px wide icon give 540, and taps at x >=
            // 540 clear the text; RTL mirrors this at the left.
            int iconStart = rtl ? getPaddingLeft() + end.getBounds().width()
                    : getWidth() - getPaddingRight() - end.getBounds().width();
            boolean inIcon = rtl ? event.getX() <= iconStart : event.getX() >= iconStart;
            if (inIcon) {
                setText("");
                // Consuming the tap keeps the editor from moving the cursor.
                return true;
            }
        }
        return super.onTouchEvent(event);
    }
}
