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

/**
 * Read-only view of the caption settings. getCaptionModel returns the view model's
 * CaptionRepository itself, so changes made through the view model are visible here.
 */
public interface CaptionModel {

    List<DstLang> getDstLanguages();

    List<TemplatePackage> getTemplatePackages();

    List<RemoteTemplatePackage> getRemoteTemplates();

    List<TemplateItem> getTemplateItems(String cover);

    List<FontItem> getFontItems(boolean x);

    List<KaraokeItem> getKaraokeItems();

    List<DynamicLyricItem> getDynamicLyrics();

    List<MusicalTextColorItem> getMusicalTextColors();

    List<MusicalTextColorItem> getTextColorItems();

    List<MusicalDanceElementItem> getMusicalDanceElements();

    CaptionItem getCurrentCaption();

    boolean isAsr();

    int getRecoType();

    int getCaptionCount();

    boolean isEnabled();

    long getTimeAt(int index);

    /**
     * Many getters take a boolean. refreshCaptionPreview reads getConfig with both false and true.
     */
    long getOffsetMs(boolean x);

    CaptionConfigEntity getConfig(boolean x);

    int getFontSize(boolean x);

    int getLineCount(boolean x);

    int getMaxLines();

    int getCountOf(boolean x);

    int getSpacing(boolean x);

    int getTypeIndex(boolean x);

    int getStyleIndex();

    int getColorIndex(boolean x);

    int getAlignIndex(boolean x);

    String getFontName(boolean x);

    int getSelectedIndex();

    int getLayoutMode();
}
