/*
 * Draws a karaoke caption: each line is painted in a bottom colour, then painted over through a
 * clip in a top colour up to the current progress. onMeasure runs computeLines, which splits the
 * text into lines and gives each one a slice of the 0..1 progress range in proportion to its
 * width. It then sets the height to one font line per text line. onDraw reads those lists and
 * mLineCnt, so it needs a measure pass first. Progress comes from setProgress directly or from
 * setPlayingTime, which uses the start and end times.
 */
package cn.norvofen.bigcaption.extendview;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

import cn.norvofen.bigcaption.Application;
import cn.norvofen.bigcaption.R;
import cn.norvofen.bigcaption.utils.StringUtils2;
import cn.norvofen.bigcaption.utils.FontManager;

import java.util.ArrayList;
import java.util.List;

public class KaraokeView extends AppCompatTextView {
    private int mColorBottom;
    private int mColorTop;
    private float mCurrentProgress;
    private int mEndTime;
    private List<Float> mLineProgressEnd;
    private List<Float> mLineProgressStart;
    private List<String> mLineTexts;
    private int mLineCnt;
    private Paint mPaintBottom;
    private Paint mPaintTop;
    private int mPlayingTime;
    private int mStartTime;
    private String mText;

    public KaraokeView(Context context) {
        this(context, null);
    }

    /**
     * Splits the text into lines and gives each line a progress range as a fraction of the whole
     * text width. A non-positive max width is treated as no width limit.
     */
    private int computeLines() {
        int lineCount;
        int maxWidth = getMaxWidth();
        if (maxWidth <= 0) {
            maxWidth = Integer.MAX_VALUE;
        }
        this.mLineTexts.clear();
        this.mLineProgressStart.clear();
        this.mLineProgressEnd.clear();
        // Text with explicit newlines is split at them, and its lines get their ranges in the loop
        // below. Otherwise a single line that fits returns at once, and longer text is wrapped
        // word by word.
        if (getText().toString().contains("\n")) {
            List<String> splitString = StringUtils2.splitString(getText().toString(), "\n");
            this.mLineTexts = splitString;
            lineCount = splitString.size();
        } else if (this.mPaintTop.measureText(getText().toString()) <= maxWidth) {
            this.mLineTexts.add(getText().toString());
            this.mLineProgressStart.add(Float.valueOf(0.0f));
            this.mLineProgressEnd.add(Float.valueOf(1.0f));
            return 1;
        } else {
            lineCount = 0;
            StringBuilder sb = new StringBuilder();
            for (String str : getText().toString().split(" ")) {
                if (this.mPaintTop.measureText(str) > maxWidth) {
                    // A word wider than the view is broken character by character
                    for (int index = 0; index < str.length(); index++) {
                        sb.append(str.substring(index, index + 1));
                        if (this.mPaintTop.measureText(sb.toString()) > maxWidth) {
                            lineCount++;
                            // The character that caused the overflow is held back as the start of
                            // the next line, so each flushed piece stays within the width.
                            this.mLineTexts.add(sb.subSequence(0, sb.length() - 1).toString());
                            sb.delete(0, sb.length() - 1);
                        }
                    }
                } else {
                    sb.append(str);
                    if (this.mPaintTop.measureText(sb.toString()) > maxWidth) {
                        lineCount++;
                        // The overflowing word is cut off the flushed line and stays in the
                        // builder as the new line. With room for "hello world" but not "hello
                        // world foo", "hello world " is flushed and "foo" remains; flushed lines
                        // keep their trailing space.
                        this.mLineTexts.add(sb.subSequence(0, sb.length() - str.length()).toString());
                        sb.delete(0, sb.length() - str.length());
                    }
                }
                // Every word gets a trailing space. The last line drops it below.
                sb.append(" ");
            }
            if (sb.length() > 0) {
                lineCount++;
                this.mLineTexts.add(sb.subSequence(0, sb.length() - 1).toString());
            }
        }
        // Each line covers the share of the whole text width that its own width takes
        float textWidth = this.mPaintTop.measureText(getText().toString());
        // Ranges are cumulative width over total width, so line widths of 60 and 40 in a 100-wide
        // text give 0 to 0.6 and 0.6 to 1.0.
        float lineStart = 0.0f;
        for (int index = 0; index < this.mLineTexts.size(); index++) {
            if (this.mLineTexts.size() == 1) {
                this.mLineProgressStart.add(Float.valueOf(0.0f));
                this.mLineProgressEnd.add(Float.valueOf(1.0f));
                return lineCount;
            }
            float lineWidth = this.mPaintTop.measureText(this.mLineTexts.get(index));
            this.mLineProgressStart.add(Float.valueOf(lineStart / textWidth));
            lineStart += lineWidth;
            this.mLineProgressEnd.add(Float.valueOf(lineStart / textWidth));
        }
        return lineCount;
    }

    private void drawBottom(int line, String str, Canvas canvas, int progressWidth) {
        // The text is centred, so its left edge is half the spare width. The bottom paint is
        // clipped from progressWidth past that edge to the text's right end, leaving the sung part
        // to drawTop. A width of 300, text of 200 and progress of 80 give 130 to 250 here and 50
        // to 130 in drawTop.
        int measuredWidth = (int) ((getMeasuredWidth() - this.mPaintTop.measureText(str)) / 2.0f);
        drawText(line, str, canvas, this.mPaintBottom, measuredWidth + progressWidth, (int) (((float) measuredWidth) + 0.5f + this.mPaintTop.measureText(str)));
    }

    private void drawTop(int line, String str, Canvas canvas, int progressWidth) {
        int measuredWidth = (int) ((getMeasuredWidth() - this.mPaintTop.measureText(str)) / 2.0f);
        drawText(line, str, canvas, this.mPaintTop, measuredWidth, measuredWidth + progressWidth);
    }

    private Paint getPaintByColor(int color) {
        Paint paint = new Paint();
        paint.setAntiAlias(true);
        paint.setDither(true);
        paint.setColor(color);
        paint.setTextSize(getTextSize());
        return paint;
    }

    public void drawText(int line, String str, Canvas canvas, Paint paint, int left, int right) {
        canvas.save();
        // Each line gets an equal band of the view height by its index.
        int top = (int) (((((float) getHeight()) * 1.0f) / ((float) this.mLineCnt)) * ((float) line));
        int bottom = (int) (((((float) getHeight()) * 1.0f) / ((float) this.mLineCnt)) * ((float) (line + 1)));
        canvas.clipRect(left, top, right, bottom);
        Rect rect = new Rect();
        paint.getTextBounds(str, 0, str.length(), rect);
        Paint.FontMetricsInt fontMetricsInt = paint.getFontMetricsInt();
        // The full string is drawn centred by its bounds width, with the baseline set so the
        // font's top-to-bottom box is centred in the band; only the clipped span shows.
        canvas.drawText(str, (getMeasuredWidth() / 2) - (rect.width() / 2), (top + ((bottom - top) / 2)) + (((fontMetricsInt.bottom - fontMetricsInt.top) / 2) - fontMetricsInt.bottom), paint);
        canvas.restore();
    }

    public int getColorBottom() {
        return this.mColorBottom;
    }

    public int getColorTop() {
        return this.mColorTop;
    }

    @Override // android.view.View
    public void onDraw(Canvas canvas) {
        this.mText = getText().toString();
        float progress = this.mCurrentProgress;
        getWidth();
        this.mPaintTop.measureText(this.mText);
        for (int i = 0; i < this.mLineCnt; i++) {
            String str = this.mLineTexts.get(i);
            // Lines before the progress are all in the bottom colour and lines past it all in the
            // top colour. The current line is split at progressWidth, its share of the line width:
            // a range of 0.6 to 1.0, progress of 0.8 and a width of 200 give 100.
            if (progress < this.mLineProgressStart.get(i).floatValue()) {
                drawBottom(i, str, canvas, 0);
            } else if (this.mLineProgressStart.get(i).floatValue() <= progress && progress < this.mLineProgressEnd.get(i).floatValue()) {
                int progressWidth = (int) ((this.mPaintTop.measureText(str) * (progress - this.mLineProgressStart.get(i).floatValue())) / (this.mLineProgressEnd.get(i).floatValue() - this.mLineProgressStart.get(i).floatValue()));
                drawBottom(i, str, canvas, progressWidth);
                drawTop(i, str, canvas, progressWidth);
            } else if (progress >= this.mLineProgressEnd.get(i).floatValue()) {
                drawTop(i, str, canvas, (int) this.mPaintTop.measureText(str));
            }
        }
    }

    @Override // android.view.View
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        this.mLineCnt = computeLines();
        Paint.FontMetrics fontMetrics = this.mPaintTop.getFontMetrics();
        // Height is the font's full line height times the line count, and the width from super is
        // kept.
        setMeasuredDimension(getMeasuredWidth(), ((int) (fontMetrics.bottom - fontMetrics.top)) * this.mLineCnt);
    }

    /**
     * Only the stored field changes here and in setColorTop. The paints keep their colour, so
     * drawing changes only through setColors.
     */
    public void setColorBottom(int colorBottom) {
        this.mColorBottom = colorBottom;
    }

    public void setColorTop(int colorTop) {
        this.mColorTop = colorTop;
    }

    public void setColors(int colorTop, int colorBottom) {
        this.mColorTop = colorTop;
        this.mPaintTop.setColor(colorTop);
        this.mColorBottom = colorBottom;
        this.mPaintBottom.setColor(colorBottom);
    }

    public void setEndTime(int endTime) {
        this.mEndTime = endTime;
    }

    public void setFontFamily(long fontId) {
        String fontPath = FontManager.getInstance().getFontPath(Application.appContext, fontId);
        try {
            // If the font file cannot be loaded, the font stored for id 0 is used instead for both
            // paints and the view itself.
            Typeface typeface = Typeface.createFromFile(fontPath);
            this.mPaintTop.setTypeface(typeface);
            this.mPaintBottom.setTypeface(typeface);
            super.setTypeface(typeface, Typeface.NORMAL);
        } catch (Exception unused) {
            Typeface defaultTypeface = Typeface.createFromFile(FontManager.getInstance().getFontPath(Application.appContext, 0L));
            this.mPaintTop.setTypeface(defaultTypeface);
            this.mPaintBottom.setTypeface(defaultTypeface);
            super.setTypeface(defaultTypeface, Typeface.NORMAL);
        }
    }

    public void setFontSize(int unit, float size) {
        setTextSize(unit, size);
        // getTextSize returns pixels after the unit conversion, which keeps both paints in step
        // with the view. The relayout reruns computeLines with the new widths.
        this.mPaintTop.setTextSize(getTextSize());
        this.mPaintBottom.setTextSize(getTextSize());
        requestLayout();
    }

    public void setPlayingTime(int playingTime) {
        float progress;
        this.mPlayingTime = playingTime;
        int duration = this.mEndTime - this.mStartTime;
        // When the span is longer than 300, progress reaches 1 that many time units before the
        // end: start 1000 and end 3000 give 1700, so at 2700 progress is 1.0. Progress is not
        // capped, and any value at or above 1 shows every line in the top colour.
        if (duration > 300) {
            duration -= 300;
        }
        // Before the start time, or with no positive span, progress is 0, so every line shows in
        // the bottom colour.
        if (duration <= 0 || playingTime < this.mStartTime) {
            progress = 0.0f;
        } else {
            progress = (((float) (playingTime - this.mStartTime)) * 1.0f) / ((float) duration);
        }
        setProgress(progress);
    }

    public void setProgress(float progress) {
        this.mCurrentProgress = progress;
        invalidate();
    }

    public void setStartTime(int startTime) {
        this.mStartTime = startTime;
    }

    public KaraokeView(Context context, AttributeSet attributeSet) {
        this(context, attributeSet, 0);
    }

    public KaraokeView(Context context, AttributeSet attributeSet, int defStyleAttr) {
        super(context, attributeSet, defStyleAttr);
        this.mCurrentProgress = 0.0f;
        // The defaults are opaque white for the bottom colour and opaque red for the top, as ARGB
        // ints. Styled attributes at index 0 and 1 may override them.
        this.mColorBottom = -1;
        this.mColorTop = -65536;
        this.mLineTexts = new ArrayList();
        this.mLineProgressStart = new ArrayList();
        this.mLineProgressEnd = new ArrayList();
        TypedArray obtainStyledAttributes = context.obtainStyledAttributes(attributeSet, R.styleable.KaraokeView);
        this.mColorBottom = obtainStyledAttributes.getColor(0, this.mColorBottom);
        this.mColorTop = obtainStyledAttributes.getColor(1, this.mColorTop);
        obtainStyledAttributes.recycle();
        // The paints are built only after the attributes are read, so they pick up the final
        // colours and the current text size.
        this.mPaintTop = getPaintByColor(this.mColorTop);
        this.mPaintBottom = getPaintByColor(this.mColorBottom);
    }
}
