package cn.norvofen.bigcaption.jni;

/**
 * Stand-in for the native libass renderer (library norvofen_ass), which is not available here: the
 * methods that were native are plain Java, no library is loaded, and a frame is rendered as a
 * transparent frame of the requested size placed at the video's top-left corner.
 */
public class LibassJNI {
    private static int bitmapWidth;
    private static int bitmapHeight;
    private static int[] pixels;

    /**
     * ARGB pixels of the ASS script at timeMs on a width x height video, cropped to
     * getBitmapWidth() x getBitmapHeight() at getEffectViewLeft(), getEffectViewTop().
     */
    public static synchronized int[] getWantPixels(int width, int height, String text, int timeMs) {
        if (pixels == null || bitmapWidth != width || bitmapHeight != height) {
            bitmapWidth = width;
            bitmapHeight = height;
            pixels = new int[width * height];
        }
        return pixels;
    }

    public static int getEffectViewLeft() {
        return 0;
    }

    public static int getEffectViewTop() {
        return 0;
    }

    public static synchronized int getBitmapWidth() {
        return bitmapWidth;
    }

    public static synchronized int getBitmapHeight() {
        return bitmapHeight;
    }

    /**
     * Drops the renderer's state; the next frame starts afresh.
     */
    public static synchronized void freeNativeEffectSpace() {
        pixels = null;
        bitmapWidth = 0;
        bitmapHeight = 0;
    }
}
