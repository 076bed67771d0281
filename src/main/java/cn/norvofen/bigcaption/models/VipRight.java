/*
 * Holds four int values, whose getters and setters drop the m prefix of the field names. The class
 * stores them and has no other logic.
 */
package cn.norvofen.bigcaption.models;

public class VipRight {

    /**
     * All four ints read as 0 until set. Nothing here checks what they refer to.
     */
    private int mBottomData;

    private int mIconImage;

    private int mTextLineBottom;

    private int mTextLineTop;

    public int getBottomData() {
        return mBottomData;
    }

    public int getIconImage() {
        return mIconImage;
    }

    public int getTextLineBottom() {
        return mTextLineBottom;
    }

    public int getTextLineTop() {
        return mTextLineTop;
    }

    public void setBottomData(int mBottomData) {
        this.mBottomData = mBottomData;
    }

    public void setIconImage(int mIconImage) {
        this.mIconImage = mIconImage;
    }

    public void setTextLineBottom(int mTextLineBottom) {
        this.mTextLineBottom = mTextLineBottom;
    }

    public void setTextLineTop(int mTextLineTop) {
        this.mTextLineTop = mTextLineTop;
    }
}
