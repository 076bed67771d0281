// Stand-in for the native libass renderer (library norvofen_ass), which can't be had here: a
// Robolectric shadow of cn.norvofen.bigcaption.jni.LibassJNI (Robolectric is the app's host here),
// named with its package in robolectric.properties. It skips the class's loadLibrary and answers
// the six native methods: a frame is a transparent frame of the size asked, placed at the video's
// top-left corner. Exported videos get their effects from ffmpeg's ass filter.
package stubs.libass;

import cn.norvofen.bigcaption.jni.LibassJNI;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(value = LibassJNI.class, isInAndroidSdk = false)
public class ShadowLibassJNI {
    private static int bitmapWidth;
    private static int bitmapHeight;
    private static int[] pixels;

    @Implementation
    protected static void __staticInitializer__() {
    }

    @Implementation
    protected static synchronized int[] getWantPixels(int width, int height, String text, int timeMs) {
        if (pixels == null || bitmapWidth != width || bitmapHeight != height) {
            bitmapWidth = width;
            bitmapHeight = height;
            pixels = new int[width * height];
        }
        return pixels;
    }

    @Implementation
    protected static int getEffectViewLeft() {
        return 0;
    }

    @Implementation
    protected static int getEffectViewTop() {
        return 0;
    }

    @Implementation
    protected static synchronized int getBitmapWidth() {
        return bitmapWidth;
    }

    @Implementation
    protected static synchronized int getBitmapHeight() {
        return bitmapHeight;
    }

    @Implementation
    protected static synchronized void freeNativeEffectSpace() {
        pixels = null;
        bitmapWidth = 0;
        bitmapHeight = 0;
    }
}
