package cn.norvofen.bigcaption.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.FileOutputStream;
import java.io.IOException;

public class ImageUtils {
    private static final String TAG = "ImageUtils";

    /**
     * Writes a fully transparent width x height PNG to path.
     */
    public static boolean saveImage(int width, int height, String path) {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        FileOutputStream out = null;
        try {
            out = new FileOutputStream(path);
            return bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        } catch (IOException e) {
            LogUtils.logThrowableWithMessage(TAG, e, "saveImage " + path);
            return false;
        } finally {
            FileUtil.closeQuietly(out);
            bitmap.recycle();
        }
    }

    /**
     * {width, height} read from the file header without decoding the pixels; {-1, -1} when the
     * file is not an image.
     */
    public static int[] getImageSize(String path) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        return new int[]{options.outWidth, options.outHeight};
    }
}
