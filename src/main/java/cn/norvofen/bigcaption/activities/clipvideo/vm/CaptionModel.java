/*
 * Read-only view of the caption settings the clip editor shows: target languages, local and remote
 * template packages, fonts, karaoke, dynamic lyric, text colour and dance element choices, plus
 * the current selections. Many getters take a boolean (isTrans or trans) that picks which of two
 * caption tracks is queried. ClipVideoViewModel.getCaptionModel returns its CaptionRepository
 * through this interface, so callers read settings here but change them through the view model.
 */
package cn.norvofen.bigcaption.activities.clipvideo.vm;

import cn.norvofen.bigcaption.models.CaptionConfigEntity;
import cn.norvofen.bigcaption.models.RemoteTemplatePackage;
import cn.norvofen.bigcaption.models.TemplatePackage;
import cn.norvofen.bigcaption.models.item.CaptionItem;
import cn.norvofen.bigcaption.models.item.DynamicLyricItem;
import cn.norvofen.bigcaption.models.item.FontItem;
import cn.norvofen.bigcaption.models.item.KaraokeItem;
import cn.norvofen.bigcaption.models.item.MusicalDanceElementItem;
import cn.norvofen.bigcaption.models.item.MusicalTextColorItem;
import cn.norvofen.bigcaption.models.item.TemplateItem;
import cn.norvofen.bigcaption.models.style.DstLang;

import java.util.List;

public interface CaptionModel {

    List<DstLang> getDstLangs();

    List<TemplatePackage> getLocalPackages();

    List<RemoteTemplatePackage> getRemotePackages();

    List<TemplateItem> getTemplateItems(String templatePackageId);

    List<FontItem> getFonts(boolean isTrans);

    List<KaraokeItem> getKaraokeItems();

    List<DynamicLyricItem> getDynamicLyricItems();

    List<MusicalTextColorItem> getTextColors();

    List<MusicalTextColorItem> getAltTextColors();

    List<MusicalDanceElementItem> getMusicalDanceElements();

    CaptionItem getSelectedCaption();

    boolean isTransShown();

    int getNormalizedSrcLang();

    int getEffectType();

    boolean isSrcShown();

    long getFontIdOfStyle(int id);

    long getFontId(boolean isTrans);

    /**
     * Each track has its own CaptionConfigEntity; ClipVideoViewModel.refreshCaptionPreview
     * requests both, false first and then true.
     */
    CaptionConfigEntity getConfig(boolean isTrans);

    int getFontSizeIndex(boolean trans);

    int getLangOf(boolean isTrans);

    int getMaxFontSize();

    int getNumColumns(boolean trans);

    int getThemeIdOf(boolean trans);

    int getKaraokeIdOf(boolean trans);

    int getMinFontSize();

    int getMusicalIdOf(boolean trans);

    int getDynamicLyricIdOf(boolean isTrans);

    String getPackageId(boolean isTrans);

    int getTextColorIndex();

    int getShadowColorValue();
}
