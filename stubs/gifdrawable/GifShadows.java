/*
 * Handles are 1-based indexes into SIZES, which only grows. Unlike the library's decoder, which
 * reads every frame and fails on bad input, these shadows report one frame, and unreadable data or
 * any file descriptor opens as 1x1.
 */
package stubs.gifdrawable;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stand-in for android-gif-drawable's native decoder, which can't load on the JVM: Robolectric
 * shadows (named in robolectric.properties, which also instruments pl.droidsonroids.gif) of that
 * library's loader and decoder handle. A GIF opens with the size its header gives and shows as one
 * frame; nothing is decoded.
 */
public final class GifShadows {

    private static final List<int[]> SIZES = new ArrayList<>();

    private GifShadows() {
    }

    private static long open(byte[] gif) {
        int w = 1;
        int h = 1;
        if (gif != null && gif.length >= 10) {
            w = Math.max(1, (gif[6] & 0xff) | (gif[7] & 0xff) << 8);
            h = Math.max(1, (gif[8] & 0xff) | (gif[9] & 0xff) << 8);
        }
        synchronized (SIZES) {
            SIZES.add(new int[]{w, h});
            return SIZES.size();
        }
    }

    private static int size(long handle, int index) {
        synchronized (SIZES) {
            return handle > 0 && handle <= SIZES.size() ? SIZES.get((int) handle - 1)[index] : 1;
        }
    }

    @Implements(className = "pl.droidsonroids.gif.LibraryLoader", isInAndroidSdk = false)
    public static class Loader {
        @Implementation
        protected static void loadLibrary() {
        }
    }

    @Implements(className = "pl.droidsonroids.gif.GifInfoHandle", isInAndroidSdk = false)
    public static class Handle {
        @Implementation
        protected static long openFile(String path) {
            try {
                return open(Files.readAllBytes(Paths.get(path)));
            } catch (IOException e) {
                return open(null);
            }
        }

        @Implementation
        protected static long openByteArray(byte[] bytes) {
            return open(bytes);
        }

        @Implementation
        protected static long openStream(InputStream stream) {
            try {
                return open(stream.readAllBytes());
            } catch (IOException e) {
                return open(null);
            }
        }

        @Implementation
        protected static long openNativeFileDescriptor(int fd, long offset) {
            return open(null);
        }

        @Implementation
        protected static int getWidth(long handle) {
            return size(handle, 0);
        }

        @Implementation
        protected static int getHeight(long handle) {
            return size(handle, 1);
        }

        @Implementation
        protected static int getNumberOfFrames(long handle) {
            return 1;
        }
    }
}
