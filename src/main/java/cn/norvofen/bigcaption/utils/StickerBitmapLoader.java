package cn.norvofen.bigcaption.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.LruCache;

import cn.norvofen.bigcaption.Application;
import cn.norvofen.bigcaption.models.item.TemplateItem;

/**
 * Decodes template sticker images from filesDir/template/<packageId>/<itemId>/<file> and keeps
 * them in a memory cache, since every caption bitmap of an order draws the same stickers.
 */
public class StickerBitmapLoader {
    private static final StickerBitmapLoader instance = new StickerBitmapLoader();

    private final LruCache<String, Bitmap> cache = new LruCache<String, Bitmap>((int) (Runtime.getRuntime().maxMemory() / 16)) {
        @Override
        protected int sizeOf(String key, Bitmap value) {
            return value.getByteCount();
        }
    };

    public static StickerBitmapLoader getInstance() {
        return instance;
    }

    /**
     * Null when the file cannot be decoded.
     */
    public Bitmap loadBitmap(TemplateItem templateItem, String file) {
        String path = Application.appContext.getFilesDir().getAbsolutePath() + "/template/"
                + templateItem.getPackageId() + "/" + templateItem.getId() + "/" + file;
        Bitmap bitmap = cache.get(path);
        if (bitmap == null) {
            bitmap = BitmapFactory.decodeFile(path);
            if (bitmap != null) {
                cache.put(path, bitmap);
            }
        }
        return bitmap;
    }
}
