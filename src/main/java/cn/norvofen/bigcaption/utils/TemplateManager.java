/*
 * Reads template packages from the template folder under the app's files directory and answers
 * lookups over them. loadTemplates rebuilds both the ordered package list and the id-keyed map;
 * the list loads on first use, and every search walks packages and their templates in sorted
 * order. A template's bitmaps are decoded from that template's own folder and kept in a cache that
 * lasts as long as the singleton.
 */
package cn.norvofen.bigcaption.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import cn.norvofen.bigcaption.Application;
import cn.norvofen.bigcaption.models.TemplateItemEntity;
import cn.norvofen.bigcaption.models.TemplatePackage;
import cn.norvofen.bigcaption.models.TemplatePackageEntity;
import cn.norvofen.bigcaption.models.item.TemplateItem;

import com.google.gson.Gson;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class TemplateManager {
    private static TemplateManager mInst;

    /**
     * Null means not yet loaded; loadTemplates later clears this same list instead of replacing
     * it, so a list handed out earlier shows the reloaded contents.
     */
    private List<TemplatePackage> templatePackages = null;
    /**
     * Replaced by a new map on every load, so a map obtained from getPackageMap before a reload
     * keeps the old packages; when two folders share a package id, the map keeps only the last one
     * read, though both stay in the list.
     */
    private Map<String, TemplatePackage> packageById = null;
    private HashMap<String, Bitmap> bitmapCache = null;

    private TemplateManager() {
        bitmapCache = new HashMap<>();
    }

    public synchronized static TemplateManager getInstance() {
        if (mInst == null) {
            mInst = new TemplateManager();
        }
        return mInst;
    }

    /**
     * Returns the id of the first package that holds the template, or the string "0" when none
     * does.
     */
    public String getPackageIdByTemplateId(String templateId) {
        if (templatePackages == null) {
            loadTemplates();
        }

        for (int i = 0; i < templatePackages.size(); i++) {
            List<TemplateItem> items = templatePackages.get(i).getTemplateList();
            for (int j = 0; j < items.size(); j++) {
                if (items.get(j).getId().equals(templateId)) {
                    return templatePackages.get(i).getId();
                }
            }
        }

        return "0";
    }

    public Bitmap loadBitmap(TemplateItem templateItem, String bitmap) {
        // The key joins template id and file name, so template t1 with bg.png gives t1_bg.png;
        // entries are never evicted and survive loadTemplates.
        String key = templateItem.getId() + "_" + bitmap;
        if (bitmapCache.containsKey(key)) {
            return bitmapCache.get(key);
        }

        String dir = Application.appContext.getFilesDir() + "/template/";
        dir += templateItem.getPackageId() + "/";
        dir += templateItem.getId() + "/";
        File file = new File(dir, bitmap);
        if (file.exists()) {
            Bitmap bbBitmap = BitmapFactory.decodeFile(file.getAbsolutePath());
            // A file that exists but fails to decode stores null under its key, and containsKey
            // then makes later calls return null without reading the file again.
            bitmapCache.put(key, bbBitmap);
            return bbBitmap;
        }

        return null;
    }

    public TemplateItem getTemplateItemById(String id) {
        if (templatePackages == null) {
            loadTemplates();
        }

        for (int i = 0; i < templatePackages.size(); i++) {
            List<TemplateItem> items = templatePackages.get(i).getTemplateList();
            for (int j = 0; j < items.size(); j++) {
                if (items.get(j).getId().equals(id)) {
                    return items.get(j);
                }
            }
        }

        return null;
    }

    public List<TemplateItem> getTemplateListByPackageId(String packageID) {
        // Called only to force the first load, since packageById stays null until loadTemplates
        // runs.
        getTemplatePackages();
        TemplatePackage bbPackage = packageById.get(packageID);
        if (bbPackage != null) {
            return bbPackage.getTemplateList();
        } else {
            return null;
        }
    }

    public List<TemplatePackage> getTemplatePackages() {
        if (templatePackages == null) {
            loadTemplates();
        }

        return templatePackages;
    }

    public Map<String, TemplatePackage> getPackageMap() {
        getTemplatePackages();
        return packageById;
    }

    public boolean hasPackage(String packageID) {
        if (templatePackages == null) {
            loadTemplates();
        }

        for (int i = 0; i < templatePackages.size(); i++) {
            if (templatePackages.get(i).getId().equals(packageID)) {
                return true;
            }
        }

        return false;
    }

    /**
     * Each package is a folder under template holding icon.png and config.json, plus one subfolder
     * per id listed in its config, each with its own icon.png and config.json; anything missing is
     * skipped silently.
     */
    public void loadTemplates() {
        if (templatePackages != null) {
            templatePackages.clear();
        } else {
            templatePackages = new ArrayList<>();
        }
        packageById = new HashMap<>();

        String dir = Application.appContext.getFilesDir() + "/template/";
        File templateFolder = new File(dir);
        String[] packageFolders = templateFolder.list();
        // File.list returns null when the folder is missing or unreadable, and the empty array
        // then gives an empty package list.
        if (packageFolders == null) {
            packageFolders = new String[0];
        }
        int i;
        for (String folder : packageFolders) {
            File fBBPackages = new File(dir + folder);
            if (fBBPackages.isDirectory()) {
                File fBBPackagesIcons = new File(fBBPackages, "icon.png");
                File fBBPackagesConfig = new File(fBBPackages, "config.json");

                if (fBBPackagesIcons.exists() && fBBPackagesConfig.exists()) {
                    String bbPackageJson = FileUtil.readFileAsText(fBBPackagesConfig);
                    Gson gson = new Gson();
                    TemplatePackageEntity bbPackageEntity = gson.fromJson(bbPackageJson, TemplatePackageEntity.class);
                    // The package's timestamp is the icon's last-modified time, which the final
                    // sort orders newest first.
                    TemplatePackage templatePackage = new TemplatePackage(bbPackageEntity, fBBPackagesIcons.lastModified());
                    templatePackage.setIconPath(fBBPackagesIcons.getAbsolutePath());

                    // Only the listed ids are read, so other subfolders of the package are
                    // ignored.
                    List<String> ids = bbPackageEntity.getBpctIds();
                    if (ids != null) {
                        for (i = 0; i < ids.size(); i++) {
                            File fBBItem = new File(fBBPackages, ids.get(i));
                            if (fBBItem.exists()) {
                                File fBBItemsIcon = new File(fBBItem, "icon.png");
                                File fBBItemsConfig = new File(fBBItem, "config.json");
                                if (fBBItemsIcon.exists() && fBBItemsConfig.exists()) {
                                    String bbItemJson = FileUtil.readFileAsText(fBBItemsConfig);
                                    Gson thisGson = new Gson();
                                    TemplateItemEntity bbItemEntity = thisGson.fromJson(bbItemJson, TemplateItemEntity.class);
                                    TemplateItem templateItem = new TemplateItem(bbItemEntity);
                                    templateItem.setIconPath(fBBItemsIcon.getAbsolutePath());
                                    templateItem.setPackageId(templatePackage.getId());
                                    templatePackage.addTemplateItem(templateItem);
                                }
                            }

                        }
                    }

                    Collections.sort(templatePackage.getTemplateList(), new TemplateIdComparator());

                    templatePackages.add(templatePackage);
                    packageById.put(templatePackage.getId(), templatePackage);
                }
            }
        }

        // Sorting happens after all packages are added, so the list runs from the latest icon time
        // to the oldest.
        Collections.sort(templatePackages, new TemplatePackageTimeComparator());
    }
}
