package cn.norvofen.bigcaption.render;

import cn.norvofen.bigcaption.jni.LibassJNI;

/**
 * Draws the effect captions (an ASS script) of one moment through LibassJNI and tells where the
 * drawn frame lies on the video.
 */
public class EffectRenderer {

    /**
     * ARGB pixels of the script at timeMs on a width x height video, or null for no script.
     */
    public static int[] renderFrame(int width, int height, String assScript, int timeMs) {
        if (assScript == null || width <= 0 || height <= 0) {
            return null;
        }
        return LibassJNI.getWantPixels(width, height, assScript, timeMs);
    }

    public static int getBitmapWidth() {
        return LibassJNI.getBitmapWidth();
    }

    public static int getBitmapHeight() {
        return LibassJNI.getBitmapHeight();
    }

    public static int getLeft() {
        return LibassJNI.getEffectViewLeft();
    }

    public static int getTop() {
        return LibassJNI.getEffectViewTop();
    }

    /**
     * Frees the renderer, e.g. after a font change, so the next frame is drawn afresh.
     */
    public static void reset() {
        LibassJNI.freeNativeEffectSpace();
    }
}
