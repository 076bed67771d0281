/*
 * Keeps one order's watermark settings and converts between stored margins, held as fractions of
 * the video size, and pixel margins for the current VideoLayout. loadWatermark turns the watermark
 * on only for non-VIP users and reads or creates the settings. computePixelMargins then fills
 * first-time defaults and derives pixel values once the layout has a width. setPixelMargins writes
 * dragged pixel margins back as fractions, saveWatermark stores them, and buildWatermarkState
 * packs the state into one reused ClipItemInfo. As a ClipTimeEditor it refuses every time edit.
 */
package cn.norvofen.bigcaption.activities.clipvideo.model;

import cn.norvofen.bigcaption.Application;
import cn.norvofen.bigcaption.R;
import cn.norvofen.bigcaption.activities.ClipTimeEditor;
import cn.norvofen.bigcaption.activities.clipvideo.vm.ClipVideoViewModel.ClipItemInfo;
import cn.norvofen.bigcaption.activities.clipvideo.vm.VideoLayout;
import cn.norvofen.bigcaption.db.ClipWatermarkSettings;
import cn.norvofen.bigcaption.db.DBManager;
import cn.norvofen.bigcaption.models.ClipTimeData;
import cn.norvofen.bigcaption.models.item.WatermarkItem;
import cn.norvofen.bigcaption.utils.StringUtils2;
import cn.norvofen.bigcaption.utils.VipUtil;
import cn.norvofen.bigcaption.utils.WatermarkManager;

public class ClipWatermarkRepository extends ClipTimeEditor {

    private static final String TAG = "WatermarkRepository";
    /**
     * Stays null unless loadWatermark ran while the watermark was enabled; buildWatermarkState and
     * saveWatermark return early on null.
     */
    private ClipWatermarkSettings settings;
    private boolean watermarkEnabled;
    private int pixelMarginH;
    private int pixelMarginV;
    /**
     * One instance is reused, so every buildWatermarkState call overwrites the object handed out
     * earlier.
     */
    private ClipItemInfo watermarkState;


    @Override
    public boolean canApply(ClipTimeData item) {
        // The watermark is never cut or retimed, so applyChange does nothing and cutClip yields
        // null.
        return false;
    }

    @Override
    public void applyChange(ClipTimeData item, boolean isHead, boolean isTail, long delta) {

    }

    @Override
    public ClipTimeData cutClip(ClipTimeData item, long cutPos) {
        return null;
    }

    @Override
    public void onReset() {
        super.onReset();
    }

    public int getPixelMarginH() {
        return pixelMarginH;
    }

    public int getPixelMarginV() {
        return pixelMarginV;
    }

    /**
     * Looks up by the stored id, so settings must be loaded first.
     */
    private WatermarkItem findWatermarkItem() {
        WatermarkItem item;
        item = WatermarkManager.getInstance().findItemById(settings.getWatermarkId());
        return item;
    }

    public ClipItemInfo buildWatermarkState() {
        if (watermarkState == null) {
            watermarkState = new ClipItemInfo();
        }
        // The reusable state object is created before this check, so a null return still leaves it
        // allocated.
        if (settings == null) {
            return null;
        }
        watermarkState.enabled = watermarkEnabled;
        watermarkState.offsetX = pixelMarginH;
        watermarkState.offsetY = pixelMarginV;
        watermarkState.watermark = findWatermarkItem();
        watermarkState.text = getContent();
        // The font id comes from the watermark item's foreground, not from the settings.
        watermarkState.fontId = watermarkState.watermark.getForeground().getFontId();
        watermarkState.sizeRatio = settings.getFontSizeInScreen();
        return watermarkState;
    }

    /**
     * 获取水印内容
     */
    public String getContent() {
        return settings.getContent();
    }

    /**
     * 加载水印
     */
    public void loadWatermark(long orderId) {
        // VIP users get no watermark, and then the settings are left as they were, which is null
        // on a first call.
        watermarkEnabled = !VipUtil.isVip(); //开启水印
        if (watermarkEnabled) {
            //水印模块
            settings = DBManager.getInstance().queryClipWatermarkById(orderId);
            if (settings == null) {
                settings = new ClipWatermarkSettings();
                settings.setOrderId(orderId);
                // A negative id marks settings that were never positioned; computePixelMargins
                // fills defaults when it sees one.
                settings.setWatermarkId(-1L);
            }

            // Ids of zero or below fall back to item 0.
            WatermarkItem item = WatermarkManager.getInstance().findItemById(settings.getWatermarkId() > 0 ? settings.getWatermarkId() : 0);
            if (item.isEditable()) {
                // An editable item takes its size from the foreground's font size string parsed as
                // an int, with 14 passed as the default.
                settings.setFontSizeInScreen(StringUtils2.parseIntOrDefault(item.getForeground().getFontSize(), 14).intValue());
            } else {
                settings.setFontSizeInScreen(14);
            }
        }
    }

    /**
     * 计算像素距离
     */
    public void computePixelMargins() {
        if (watermarkEnabled && settings != null) {
            // A width of 0 means the layout is not measured yet; returning here keeps the
            // divisions below from using a zero size.
            if (VideoLayout.getInstance().getWidth() == 0) {
                return;
            }
            // First-time defaults: item 0, the app name as text, and 12-pixel margins kept as
            // fractions, e.g. 12 / 1080 ≈ 0.0111 on a 1080-wide layout.
            if (settings.getWatermarkId() < 0) {
                settings.setWatermarkId(0);
                settings.setContent(Application.appContext.getString(R.string.app_name));
                settings.setMarginH(12.0 / VideoLayout.getInstance().getWidth());
                settings.setMarginV(12.0 / VideoLayout.getInstance().getHeight());
            }
            // Sizes above 1 are read as absolute sizes and divided by the longer side; values at
            // or below 1 are taken as ratios and kept, so repeated calls do not shrink them again.
            settings.setFontSizeInScreen((settings.getFontSizeInScreen() > 1 ? settings.getFontSizeInScreen() / Math.max(VideoLayout.getInstance().getWidth(), VideoLayout.getInstance().getHeight()) : settings.getFontSizeInScreen()));
            // Fractions above 1 give 0 pixels; otherwise fraction times width, rounded by adding
            // 0.5, e.g. 0.0111 × 1080 + 0.5 gives 12.
            pixelMarginH = (int) (0.5 + (settings.getMarginH() > 1 ? 0 : settings.getMarginH() * VideoLayout.getInstance().getWidth()));
            pixelMarginV = (int) (0.5 + (settings.getMarginV() > 1 ? 0 : settings.getMarginV() * VideoLayout.getInstance().getHeight()));
            // Negative fractions would give negative pixels, so both margins are clamped to 0.
            pixelMarginV = Math.max(0, pixelMarginV);
            pixelMarginH = Math.max(0, pixelMarginH);
        }
    }

    /**
     * 保存水印设置
     */
    public void saveWatermark() {
        if (settings == null) {
            return;
        }
        // Insert or update is chosen by whether a row for this order already exists.
        if (DBManager.getInstance().queryClipWatermarkById(settings.getOrderId()) != null) {
            DBManager.getInstance().updateClipWatermark(settings);
        } else {
            DBManager.getInstance().insertClipWatermark(settings);
        }
    }

    public void setWatermarkEnabled(boolean enable) {
        watermarkEnabled = enable;
    }

    /**
     * The vertical margin is taken by orientation, landscape meaning width greater than height.
     * Both margins are turned back into fractions. Settings must be non-null and the layout sizes
     * nonzero.
     */
    public void setPixelMargins(int deltaX, int portraitY, int landscapeY) {
        pixelMarginH = deltaX;
        boolean landscape = VideoLayout.getInstance().getWidth() > VideoLayout.getInstance().getHeight();
        pixelMarginV = landscape ? landscapeY : portraitY;
        settings.setMarginH(pixelMarginH * 1.0 / VideoLayout.getInstance().getWidth());
        settings.setMarginV(pixelMarginV * 1.0 / VideoLayout.getInstance().getHeight());
    }
}
