/*
 * Callback taking a frame's new width and height.
 */
package cn.norvofen.bigcaption.utils;

public interface OnSizeChangedListener {
    void onSizeChanged(int frameWidth, int frameHeight);
}
