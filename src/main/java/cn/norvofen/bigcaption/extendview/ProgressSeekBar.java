/*
 * Seek bar whose thumb, a SeekBarThumbDrawable, shows the progress as text, refreshed on every
 * invalidate through the formatter set by setStyle or else as the plain number.
 */
package cn.norvofen.bigcaption.extendview;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatSeekBar;

import rx.functions.Func1;

public class ProgressSeekBar extends AppCompatSeekBar {

    /**
     * Maps progress to thumb text; when null the plain number is shown.
     */
    private Func1<Integer, String> mStyleFun;

    public ProgressSeekBar(Context context) {
        super(context);
        init(context);
    }

    public ProgressSeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }


    public ProgressSeekBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    private void init(Context context) {
        setThumb(new SeekBarThumbDrawable(context));
    }

    @Override
    public void invalidate() {
        super.invalidate();

        Drawable thumb = getThumb();

        // If setThumb has replaced the drawable, no text is set; setCircleRadius and setTextStyle
        // likewise do nothing then.
        if (thumb instanceof SeekBarThumbDrawable) {
            String text;
            if (mStyleFun != null) text = mStyleFun.call(getProgress());
            else text = String.valueOf(getProgress());

            ((SeekBarThumbDrawable) thumb).setText(text);
        }
    }

    public void setCircleRadius(int circleRadius) {
        Drawable thumb = getThumb();

        if (thumb instanceof SeekBarThumbDrawable) {
            ((SeekBarThumbDrawable) thumb).setCircleRadius(circleRadius);
        }
    }

    /**
     * Does not invalidate, so the new text appears on the next redraw.
     */
    public void setStyle(Func1<Integer, String> r) {
        this.mStyleFun = r;
    }

    public void setTextStyle(int textSize, int textColor) {

        Drawable thumb = getThumb();
        if (thumb instanceof SeekBarThumbDrawable) {
            SeekBarThumbDrawable thumbDrawable = (SeekBarThumbDrawable) thumb;
            thumbDrawable.setTextSize(textSize);
            thumbDrawable.setTextColor(textColor);
        }
    }
}
