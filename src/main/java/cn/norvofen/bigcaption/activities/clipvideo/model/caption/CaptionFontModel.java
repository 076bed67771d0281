/*
 * Keeps a separate font id, font list and font size for the portrait and landscape caption
 * layouts; each accessor chooses one by its landscape flag. applyFontFamily switches the font id
 * at once when FontManager reports the font ready. Otherwise it downloads the font file and
 * switches only when the download succeeds, reporting the id through an optional rx Observer.
 * Sizes can be set directly or from a slider progress that FontManager converts to a size.
 */
package cn.norvofen.bigcaption.activities.clipvideo.model.caption;

import android.content.Intent;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import cn.norvofen.bigcaption.Application;
import cn.norvofen.bigcaption.models.item.FontItem;
import cn.norvofen.bigcaption.service.download.DownloadListener;
import cn.norvofen.bigcaption.service.download.DownloadListeners;
import cn.norvofen.bigcaption.manager.ServerConfig;
import cn.norvofen.bigcaption.service.download.DownloadService;
import cn.norvofen.bigcaption.utils.FontManager;
import cn.norvofen.bigcaption.render.EffectRenderer;

import java.util.ArrayList;
import java.util.List;

import rx.Observer;

/**
 * 字幕字体实体
 */
public class CaptionFontModel {
    /**
     * Ids stay 0 until applyFontFamily succeeds for that orientation; the lists stay null until
     * setFonts runs.
     */
    private long portraitFontId;
    private long landscapeFontId;
    private List<FontItem> portraitFonts;
    private List<FontItem> landscapeFonts;
    private float portraitFontSize;
    private float landscapeFontSize;

    public long getFontId(boolean landscape) {
        return landscape ? landscapeFontId : portraitFontId;
    }

    public List<FontItem> getFonts(boolean landscape) {
        return landscape ? landscapeFonts : portraitFonts;
    }

    public float getFontSize(boolean landscape) {
        return landscape ? landscapeFontSize : portraitFontSize;
    }

    /**
     * Maps the stored size to a slider position through FontManager, the inverse of
     * setFontSizeIndex.
     */
    public int getFontSizeIndex(boolean landscape) {
        float size = landscape ? landscapeFontSize : portraitFontSize;
        return FontManager.getInstance().sizeToProgress(size);
    }

    /**
     * These bounds are fixed values; setFontSize does not check sizes against them.
     */
    public int getMaxFontSize() {
        return 48;
    }

    public int getMinFontSize() {
        return 9;
    }

    /**
     * When the font is ready, the id is set and the observer gets onNext then onCompleted at once,
     * on the caller's thread.
     */
    public void applyFontFamily(long fontFamilyId, boolean landscape, Observer<Long> observer) {
        if (FontManager.getInstance().isFontReady(fontFamilyId)) {
            if (landscape)
                landscapeFontId = fontFamilyId;
            else
                portraitFontId = fontFamilyId;
            if (observer != null) {
                observer.onNext(fontFamilyId);
                observer.onCompleted();
            }
        } else {
            // An unknown id reports onError to the observer and then also throws, so the caller
            // sees both.
            FontItem fontItem = FontManager.getInstance().getFontItem(null, fontFamilyId);
            if (fontItem == null) {
                if (observer != null) {
                    observer.onError(new Throwable("setFontFamilyId, error, cannot find fontItem to download"));
                }
                throw new IllegalStateException("setFontFamilyId, error, cannot find fontItem to download");
            }
            // The id changes only in onSuccess, after the file exists. The local path is recorded
            // on the font item and EffectRenderer.reset runs before the observer hears of the
            // switch.
            DownloadListener listener = new DownloadListener() {
                @Override
                public void onSuccess(String fontFilePath) {
                    if (landscape) {
                        landscapeFontId = fontFamilyId;
                    } else {
                        portraitFontId = fontFamilyId;
                    }

                    EffectRenderer.reset();
                    fontItem.setFontFileLocalPath(fontFilePath);
                    if (observer != null) {
                        observer.onNext(fontFamilyId);
                        observer.onCompleted();
                    }
                }

                @Override
                public void onError(String info) {
                    // On failure the stored font id is left unchanged.
                    if (observer != null) {
                        observer.onError(new Throwable(info));
                    }
                }

                // Start, progress and completion events are only passed to the shared
                // DownloadListeners hub.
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
            };

            // The font's URL goes through ServerConfig.localized, and FontManager chooses where
            // the file is saved.
            DownloadService.enqueue(ServerConfig.localized(fontItem.getFontFileUrl()), FontManager.getInstance().getFontSavePath(fontItem), listener);
            // A local broadcast with action "state_receiver" announces that a download was queued.
            LocalBroadcastManager.getInstance(Application.appContext).sendBroadcast(new Intent().setAction("state_receiver").putExtra("intent_download", "intent_download"));
        }
    }

    public void setFontSize(float size, boolean landscape) {
        if (landscape) {
            landscapeFontSize = size;
        } else {
            portraitFontSize = size;
        }
    }

    public void setFontSizeIndex(int progress, boolean landscape) {
        setFontSize(FontManager.getInstance().progressToSize(progress), landscape);
    }

    /**
     * Replaces that orientation's list, turning a null result into an empty list so getFonts
     * returns non-null after any call.
     */
    public void setFonts(int totalRow, boolean landscape) {
        if (landscape) {
            landscapeFonts = FontManager.getInstance().getFontList(totalRow);
            if (landscapeFonts == null) {
                landscapeFonts = new ArrayList<>();
            }
        } else {
            portraitFonts = FontManager.getInstance().getFontList(totalRow);
            if (portraitFonts == null) {
                portraitFonts = new ArrayList<>();
            }
        }
    }
}
