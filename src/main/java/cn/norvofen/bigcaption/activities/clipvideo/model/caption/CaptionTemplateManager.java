/*
 * Keeps caption style choices (template index, a selection per track, text and shadow colors) and
 * manages template packages. Local packages come from TemplateManager, and remote ones come from
 * the recommendation API, filtered down to those not installed. The constructor starts the remote
 * fetch asynchronously, so getRemotePackages can be empty until the response arrives.
 * downloadRemotePackage only accepts ids still in that list; on success it unpacks the package,
 * reloads the templates and drops the package from the remote list. The color setters keep each id
 * field paired with its color or index field by searching the MusicalDanceManager color lists. The
 * remaining getters mostly delegate to shared singletons.
 */
package cn.norvofen.bigcaption.activities.clipvideo.model.caption;

import android.content.Intent;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import cn.norvofen.bigcaption.Application;
import cn.norvofen.bigcaption.api.NorvoFenApiClient;
import cn.norvofen.bigcaption.models.RemoteTemplatePackage;
import cn.norvofen.bigcaption.models.RemoteTemplatePackageListEntity;
import cn.norvofen.bigcaption.models.TemplatePackage;
import cn.norvofen.bigcaption.models.item.DynamicLyricItem;
import cn.norvofen.bigcaption.models.item.KaraokeItem;
import cn.norvofen.bigcaption.models.item.MusicalDanceElementItem;
import cn.norvofen.bigcaption.models.item.MusicalTextColorItem;
import cn.norvofen.bigcaption.models.item.TemplateItem;
import cn.norvofen.bigcaption.service.download.DownloadService;
import cn.norvofen.bigcaption.service.download.DownloadListener;
import cn.norvofen.bigcaption.service.download.DownloadListeners;
import cn.norvofen.bigcaption.utils.TemplateManager;
import cn.norvofen.bigcaption.utils.DynamicLyricUtil;
import cn.norvofen.bigcaption.utils.TemplateFiles;
import cn.norvofen.bigcaption.utils.MusicalDanceManager;
import cn.norvofen.bigcaption.utils.KaraokeUtil;

import com.google.gson.Gson;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import okhttp3.ResponseBody;

import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import rx.Observer;

public class CaptionTemplateManager {
    private int alternativeSelection;
    private int defaultSelection;
    private int shadowColor;
    private int shadowColorId;
    private int templateIndex;
    private int textColorId;
    private int textColorIndex;
    /**
     * Filled by the asynchronous fetch and shrunk by successful downloads; it is the same list
     * object getRemotePackages hands out.
     */
    private List<RemoteTemplatePackage> remotePackages = new ArrayList();
    /**
     * Obtained once, when the object is built.
     */
    private List<TemplatePackage> localPackages = TemplateManager.getInstance().getTemplatePackages();

    public CaptionTemplateManager() {
        fetchRemoteTemplates();
        // The index and shadow color start at -1, while textColorId and shadowColorId start at 0.
        this.textColorIndex = -1;
        this.shadowColor = -1;
    }

    /**
     * Linear search for the item whose id matches; returns 0 on no match, including an empty list.
     */
    private int colorOfId(int id, List<MusicalTextColorItem> items) {
        for (MusicalTextColorItem item : items) {
            if (item.getId() == id) {
                return item.getColor();
            }
        }
        return 0;
    }

    /**
     * Returns the id of the first item with this color, so duplicate colors resolve to the
     * earliest one; -1 on no match.
     */
    private int idOfColor(int color, List<MusicalTextColorItem> items) {
        for (MusicalTextColorItem item : items) {
            if (item.getColor() == color) {
                return item.getId();
            }
        }
        return -1;
    }

    /**
     * A failed call or a nonzero code leaves remotePackages as it was; any exception while
     * parsing, such as missing data, is caught and printed.
     */
    private void fetchRemoteTemplates() {
        NorvoFenApiClient.getInstance().getRemoteTemplateReco().enqueue(new Callback<ResponseBody>() {
            @Override // retrofit2.Callback
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                if (response.body() != null) {
                    try {
                        JSONObject jsonObject = new JSONObject(response.body().string());
                        int code = jsonObject.optInt("code", -1);
                        if (code == 0) {
                            RemoteTemplatePackageListEntity remoteTemplatePackages = new Gson().fromJson(jsonObject.getJSONObject("data").toString(), RemoteTemplatePackageListEntity.class);
                            CaptionTemplateManager.this.filterRemotePackages(remoteTemplatePackages.getBpctsList());
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }

            @Override // retrofit2.Callback
            public void onFailure(Call<ResponseBody> call, Throwable t) {
            }
        });
    }

    // Keeps only the remote packages that are not installed locally
    private void filterRemotePackages(List<RemoteTemplatePackage> all) {
        // The list is cleared first so that a repeated fetch replaces the old entries instead of
        // appending duplicates.
        this.remotePackages.clear();
        for (RemoteTemplatePackage remote : all) {
            // Installed packages are matched by the remote id turned into a string.
            if (!TemplateManager.getInstance().hasPackage(String.valueOf(remote.getId()))) {
                this.remotePackages.add(remote);
            }
        }
    }

    public void setTextColorId(int id) {
        // Repeating the current id is ignored; since textColorId starts at 0, calling this with 0
        // on a fresh object leaves textColorIndex at -1.
        if (this.textColorId == id) {
            return;
        }
        this.textColorId = id;
        // The given id is searched as a color value in the base color list, and the matching
        // item's id becomes the index; it is -1 when nothing matches.
        this.textColorIndex = idOfColor(id, MusicalDanceManager.getInstance().getBaseTextColors());
    }

    public void setTextColorIndex(int index) {
        this.textColorIndex = index;
        // The index is searched as an item id in the text color list, and that item's color is
        // stored; it is 0 when nothing matches.
        this.textColorId = colorOfId(index, MusicalDanceManager.getInstance().getTextColors());
    }

    public void setSelection(int selection, boolean alternative) {
        if (alternative) {
            this.alternativeSelection = selection;
        } else {
            this.defaultSelection = selection;
        }
    }

    public void setTemplateIndex(int index) {
        this.templateIndex = index;
    }

    public void setShadowColorId(int id) {
        // Same early return as setTextColorId; shadowColorId also starts at 0.
        if (this.shadowColorId == id) {
            return;
        }
        this.shadowColorId = id;
        // The id is searched as a color in the text color list; the shadow color becomes the
        // matching item's id, or -1.
        this.shadowColor = idOfColor(id, MusicalDanceManager.getInstance().getTextColors());
    }

    public void setShadowColor(int color) {
        this.shadowColor = color;
        // The color is searched as an item id in the base color list; the shadow id becomes that
        // item's color, or 0.
        this.shadowColorId = colorOfId(color, MusicalDanceManager.getInstance().getBaseTextColors());
    }

    /**
     * Only packages still listed in remotePackages can be downloaded, found by comparing each id
     * as a string with the requested id.
     */
    public void downloadRemotePackage(String id, Observer<String> observer) {
        RemoteTemplatePackage pkg = null;
        Iterator<RemoteTemplatePackage> it = this.remotePackages.iterator();
        while (true) {
            if (!it.hasNext()) {
                break;
            }
            RemoteTemplatePackage p = it.next();
            if (String.valueOf(p.getId()).equals(id)) {
                pkg = p;
                break;
            }
        }
        // With an unknown id the observer gets an error; without an observer the call just
        // returns.
        if (pkg == null) {
            if (observer != null) {
                observer.onError(new Throwable("not find remote pkg"));
                return;
            }
            return;
        }
        final RemoteTemplatePackage remote = pkg;
        // The package is saved to the template path for this id; progress events are handed to
        // DownloadListeners with this listener as the key.
        DownloadService.enqueueTask(pkg.getUrl(), TemplateFiles.getTemplatePath(id), new DownloadListener() {
            @Override
            public void onStart() {
                DownloadListeners.onStart(this);
            }

            @Override
            public void onProgress(int progress) {
                DownloadListeners.onProgress(this, progress);
            }

            @Override
            public void onComplete() {
                DownloadListeners.onComplete(this);
            }

            @Override
            public void onSuccess(String path) {
                File file = new File(path);
                // Success needs the downloaded file to exist and to unpack. The templates are then
                // reloaded and the package is removed from the remote list so it is not offered
                // again, and the observer gets the id followed by onCompleted.
                if (file.exists() && TemplateFiles.unpackTemplate(file.getAbsolutePath())) {
                    TemplateManager.getInstance().loadTemplates();
                    CaptionTemplateManager.this.remotePackages.remove(remote);
                    if (observer != null) {
                        observer.onNext(String.valueOf(remote.getId()));
                        observer.onCompleted();
                        return;
                    }
                    return;
                }
                if (observer != null) {
                    observer.onError(new Throwable("extractTemplate filed"));
                }
            }

            @Override
            public void onError(String msg) {
                if (observer != null) {
                    observer.onError(new Throwable(msg));
                }
            }
        }, false);
        // The broadcast is sent as soon as the task is queued, not when the download ends.
        LocalBroadcastManager.getInstance(Application.appContext).sendBroadcast(new Intent().setAction("state_receiver").putExtra("intent_download", "intent_download"));
    }

    public List<RemoteTemplatePackage> getRemotePackages() {
        return this.remotePackages;
    }

    public int getTextColorId() {
        return this.textColorId;
    }

    public int getTextColorIndex() {
        return this.textColorIndex;
    }

    public int getSelection(boolean alternative) {
        return alternative ? this.alternativeSelection : this.defaultSelection;
    }

    public int getTemplateIndex() {
        return this.templateIndex;
    }

    public List<TemplateItem> getTemplateItems(String id) {
        return TemplateManager.getInstance().getTemplateListByPackageId(id);
    }

    public long getTemplateFontId(int templateId) {
        // An unknown template id throws IllegalStateException instead of returning a default font
        // id.
        TemplateItem item = TemplateManager.getInstance().getTemplateItemById(String.valueOf(templateId));
        if (item == null) {
            throw new IllegalStateException("tmpId = " + templateId + " donot have item");
        }
        return item.getForeground().getFontId();
    }

    /**
     * Style 2 uses getFontTranIdById and any other style uses getFontIdById.
     */
    public long getFontIdOf(int value, boolean dynamic, int style) {
        if (style == 2) {
            return DynamicLyricUtil.getInstance().getFontTranIdById(value);
        }
        return DynamicLyricUtil.getInstance().getFontIdById(value);
    }

    public List<DynamicLyricItem> getDynamicLyricItems() {
        return DynamicLyricUtil.getInstance().loadDynamicLyricItems(Application.appContext);
    }

    public List<KaraokeItem> getKaraokeItems() {
        return KaraokeUtil.getItems();
    }

    public List<TemplatePackage> getLocalPackages() {
        return this.localPackages;
    }

    public List<MusicalTextColorItem> getTextColors() {
        return MusicalDanceManager.getInstance().getTextColors();
    }

    public List<MusicalDanceElementItem> getMusicalDanceElements() {
        return MusicalDanceManager.getInstance().getElementItems(Application.appContext);
    }

    public List<MusicalTextColorItem> getAltTextColors() {
        return MusicalDanceManager.getInstance().getBaseTextColors();
    }

    public int getShadowColorIdValue() {
        return this.shadowColorId;
    }

    public int getShadowColorValue() {
        return this.shadowColor;
    }

    public boolean isEditable() {
        return false;
    }

    public int getStyleType() {
        return 4;
    }

    /**
     * Scans each local package's template list in order and returns the first package holding a
     * template whose id equals the number as a string (12 matches "12"); returns null if none
     * does.
     */
    public TemplatePackage findPackageByTemplateId(int id) {
        String idString = String.valueOf(id);
        for (int index1 = 0; index1 < this.localPackages.size(); index1++) {
            List<TemplateItem> items = this.localPackages.get(index1).getTemplateList();
            for (int index2 = 0; index2 < items.size(); index2++) {
                if (items.get(index2).getId().equals(idString)) {
                    return this.localPackages.get(index1);
                }
            }
        }
        return null;
    }
}
