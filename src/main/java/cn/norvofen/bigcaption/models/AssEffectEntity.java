/*
 * Holds a bitmap to draw and the left and top position to draw it at; the bitmap counts as usable
 * only while it is present and not recycled.
 */
package cn.norvofen.bigcaption.models;

import android.graphics.Bitmap;

public class AssEffectEntity {

    private int positionLeft;
    private int positionTop;
    private Bitmap effectBitmap;

    public Bitmap getEffectBitmap() {
        return this.effectBitmap;
    }

    public int getPositionLeft() {
        return this.positionLeft;
    }

    public int getPositionTop() {
        return this.positionTop;
    }

    public boolean isEnable() {
        return this.effectBitmap != null && !this.effectBitmap.isRecycled();
    }

    public void setEffectBitmap(Bitmap bitmap) {
        this.effectBitmap = bitmap;
    }

    /**
     * 设置像素.
     */
    public void setFontBitmapPixels(int[] pixels, int width, int height) {
        // The current bitmap is recycled first. With a width or height of 0 or less, the field
        // still points at that recycled bitmap, and isEnable returns false.
        if (this.effectBitmap != null && !this.effectBitmap.isRecycled()) {
            this.effectBitmap.recycle();
        }
        if (width > 0 && height > 0) {
            if (pixels != null && pixels.length != 0) {
                // pixels must hold at least width times height ARGB values for createBitmap.
                this.effectBitmap = Bitmap.createBitmap(pixels, width, height,
                        Bitmap.Config.ARGB_8888);
            } else {
                this.effectBitmap = null;
            }

        }
    }

    public void setPositionLeft(int positionLeft) {
        this.positionLeft = positionLeft;
    }

    public void setPositionTop(int positionTop) {
        this.positionTop = positionTop;
    }

}
