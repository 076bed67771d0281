/*
 * Lists watermark templates stored under the app's files directory in "normal" and "vip"
 * categories and loads their images, keeping both in one lazily created shared instance. Each item
 * folder holds icon.png and config.json; the config is parsed into an item with Gson, and the
 * items are sorted by their natural order. Lists are loaded on first use and reloaded while empty,
 * and decoded bitmaps are kept in memory per item id and file name for the life of the instance.
 */
package cn.norvofen.bigcaption.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import cn.norvofen.bigcaption.Application;
import cn.norvofen.bigcaption.models.item.WatermarkItem;

import com.google.gson.Gson;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

public class WatermarkManager {

    private final String tag = "WatermarkManager";
    /**
     * Filled by getVipItems; null or an empty list makes the next call rescan the disk.
     */
    public List<WatermarkItem> vipItems = null;
    private static WatermarkManager instance;

    public List<WatermarkItem> normalItems = null;
    /**
     * Keyed by "id/type"; entries are never removed here, so a file changed on disk is not read
     * again.
     */
    private HashMap<String, Bitmap> bitmapCache = null;

    public WatermarkManager() {
        bitmapCache = new HashMap<>();
    }

    /**
     * Synchronized so concurrent first calls create only one instance.
     */
    public synchronized static WatermarkManager getInstance() {

        if (null == instance) {
            instance = new WatermarkManager();
        }

        return instance;
    }

    public List<WatermarkItem> getNormalItems() {
        // An empty list counts as not loaded, so an empty folder is rescanned on every call.
        if (null == normalItems || normalItems.size() == 0) {
            normalItems = loadItems("normal");
        }
        return normalItems;
    }

    /**
     * type is a file name inside <filesDir>/watermark/<folder>/<id>/. A cached entry is returned
     * even if it holds null from a failed decode, while a missing file returns null without
     * caching and is checked again next time.
     */
    public Bitmap loadBitmap(WatermarkItem item, String type) {
        Long id = item.getId();
        String path = WatermarkUtil.getFolderName(item);
        String cacheKey = id + "/" + type;
        if (bitmapCache.containsKey(cacheKey)) {
            return bitmapCache.get(cacheKey);
        }
        String rootPath = Application.appContext.getFilesDir() + "/watermark/";
        String folderPath = rootPath + path + "/" + item.getId() + "/";

        File file = new File(folderPath, type);

        if (file.exists()) {
            Bitmap bitmap = BitmapFactory.decodeFile(file.getAbsolutePath());
            bitmapCache.put(cacheKey, bitmap);
            return bitmap;
        }

        return null;
    }

    public List<WatermarkItem> getVipItems() {
        if (null == vipItems || vipItems.size() == 0) {
            vipItems = loadItems("vip");
        }
        return vipItems;
    }

    /**
     * The category comes from the id's leading digit: '2' searches VIP items and '1' normal items.
     * An id not found, or starting with any other character, falls back to the first normal item,
     * and that throws when there are no normal items.
     */
    public WatermarkItem findItemById(long id) {
        String name = String.valueOf(id);
        if (name.charAt(0) == '2') {
            for (int i = 0; i < getVipItems().size(); i++) {
                if (getVipItems().get(i).getId() == id)
                    return getVipItems().get(i);
            }
        } else if (name.charAt(0) == '1') {
            for (int i = 0; i < getNormalItems().size(); i++) {
                if (getNormalItems().get(i).getId() == id)
                    return getNormalItems().get(i);
            }
        }
        return getNormalItems().get(0);
    }

    /**
     * A missing category folder gives an empty list, and folders lacking either icon.png or
     * config.json are skipped. Each parsed item gets its icon's absolute path, and sorting uses
     * WatermarkItem's own ordering.
     */
    public List<WatermarkItem> loadItems(String category) {
        List<WatermarkItem> items = new ArrayList<>();
        String rootPath = Application.appContext.getFilesDir().getAbsolutePath() + "/watermark/" + category + "/";

        File root = new File(rootPath);
        String[] itemRoot = root.list();
        if (itemRoot == null) {
            return items;
        }

        for (String itemNum : itemRoot) {
            File f = new File(rootPath + (itemNum));
            if (f.isDirectory()) {
                File iconFile = new File(rootPath + (itemNum) + "/icon.png");
                File configFile = new File(rootPath + (itemNum) + "/config.json");

                if (iconFile.exists() && configFile.exists()) {
                    String configJson = FileUtil.readFileAsText(configFile);
                    WatermarkItem item = new Gson().fromJson(configJson, WatermarkItem.class);
                    item.setIconPath(iconFile.getAbsolutePath());
                    items.add(item);

                }
            }
        }

        Collections.sort(items);

        return items;
    }

}
