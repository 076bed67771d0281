/*
 * Declares static native methods implemented in the norvofen_ass library, which the static
 * initializer loads the first time the class is initialized.
 */
package cn.norvofen.bigcaption.jni;

public class LibassJNI {
    public static native int[] getWantPixels(int start, int end, String text, int time);

    public static native int getEffectViewLeft();

    public static native int getEffectViewTop();

    public static native int getBitmapWidth();

    public static native int getBitmapHeight();

    public static native void freeNativeEffectSpace();

    static{
        System.loadLibrary("norvofen_ass");
    }
}
