/*
 * Holds the caption-editing state for one order's video clip and turns each edit into a preview
 * update for the video screen. init reads the saved per-side configs and finds, downloads or polls
 * for the caption JSON. The polling asks the order-detail service on an IO interval until a remote
 * file path exists. prepareConfigs then copies both configs into the font, layout, template and
 * language models, and loadCaptions reads the caption list. Readiness is tracked as bits in
 * stateFlags, and a local broadcast fires once all five bits are set or on error. Edits either
 * fill a shared text-preview state (template index 0) or drive a SubtitleEffectManager whose
 * frames EffectRenderer draws, and buildConfig writes model state back into the two configs for
 * saving.
 */
package cn.norvofen.bigcaption.activities.clipvideo.model;

import android.content.Intent;
import android.graphics.Color;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import cn.norvofen.bigcaption.Application;
import cn.norvofen.bigcaption.activities.ClipTimeEditor;
import cn.norvofen.bigcaption.activities.clipvideo.model.caption.CaptionFontModel;
import cn.norvofen.bigcaption.activities.clipvideo.model.caption.CaptionLayout;
import cn.norvofen.bigcaption.activities.clipvideo.model.caption.CaptionManager;
import cn.norvofen.bigcaption.activities.clipvideo.model.caption.CaptionOrderState;
import cn.norvofen.bigcaption.activities.clipvideo.model.caption.CaptionTemplateManager;
import cn.norvofen.bigcaption.activities.clipvideo.vm.CaptionModel;
import cn.norvofen.bigcaption.activities.clipvideo.vm.ClipVideoViewModel;
import cn.norvofen.bigcaption.activities.clipvideo.vm.ResultCallback;
import cn.norvofen.bigcaption.activities.clipvideo.vm.VideoLayout;
import cn.norvofen.bigcaption.api.NorvoFenApiClient;
import cn.norvofen.bigcaption.ass.effect.SubtitleEffectManager;
import cn.norvofen.bigcaption.db.DBManager;
import cn.norvofen.bigcaption.db.Works;
import cn.norvofen.bigcaption.jni.LibassJNI;
import cn.norvofen.bigcaption.manager.BackgroundDataSaveManager;
import cn.norvofen.bigcaption.models.AssEffectSettings;
import cn.norvofen.bigcaption.models.CaptionConfigEntity;
import cn.norvofen.bigcaption.models.ClipTimeData;
import cn.norvofen.bigcaption.models.OrderEntity;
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
import cn.norvofen.bigcaption.utils.AppPreferences;
import cn.norvofen.bigcaption.utils.CaptionConfigParser;
import cn.norvofen.bigcaption.utils.DelayedTaskScheduler;
import cn.norvofen.bigcaption.utils.DstLangUtil;
import cn.norvofen.bigcaption.utils.FileUtil;
import cn.norvofen.bigcaption.utils.FontManager;
import cn.norvofen.bigcaption.utils.KaraokeUtil;
import cn.norvofen.bigcaption.utils.LogUtils;
import cn.norvofen.bigcaption.utils.Logger;
import cn.norvofen.bigcaption.utils.ProjectJsonUtils;
import cn.norvofen.bigcaption.utils.StringUtils2;
import cn.norvofen.bigcaption.utils.TemplateManager;

import com.google.gson.Gson;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.MediaType;
import okhttp3.RequestBody;
import okhttp3.ResponseBody;

import org.json.JSONException;
import org.json.JSONObject;

import cn.norvofen.bigcaption.render.EffectRenderer;

import retrofit2.Response;

import rx.Observable;
import rx.Observer;
import rx.Subscription;
import rx.functions.Action1;
import rx.schedulers.Schedulers;
import rx.subscriptions.CompositeSubscription;

public class CaptionRepository extends ClipTimeEditor implements CaptionModel {

    private final static String TAG = "CaptionRepository";
    /**
     * Holds the order-detail polling interval; clear() ends it on success, error, release or
     * reset, and init recreates the composite only when it is null.
     */
    public CompositeSubscription subscriptions;
    /**
     * Created together with the other models on the first init only; a null captionList is the
     * marker that the models don't exist yet.
     */
    private CaptionManager captionList;
    private CaptionTemplateManager captionModel;
    private CaptionItem currentCaption;
    /**
     * May already exist before init, because getDstLangs creates one on demand; init keeps such an
     * instance instead of replacing it.
     */
    private CaptionOrderState languageManager;
    private CaptionFontModel fontModel;
    private CaptionLayout layoutModel;
    private SubtitleEffectManager effectManager;
    /**
     * Both config objects are reused: buildConfig overwrites them in place and returns the same
     * instance, so a caller that keeps one sees every later rebuild.
     */
    private CaptionConfigEntity srcConfig;
    private CaptionConfigEntity transConfig;
    /**
     * One instance serves every push to previewCallback; each push clears it and fills only the
     * fields for that change, so the receiver gets new contents in the same object each time.
     */
    private ClipVideoViewModel.ClipState previewState;
    private Action1<ClipVideoViewModel.ClipState> previewCallback;

    /**
     * Playback position used for every caption lookup; the same units as caption begin times and
     * durations, and cast to int for rendering.
     */
    private long currentTime;
    private long orderId;

    /**
     * Set by onReset and checked on each polling tick, so a running interval stops at its next
     * tick instead of fetching again or re-running init.
     */
    private boolean released;
    /**
     * DISPLAY_SRC and DISPLAY_TRANS bits choose the shown sides; 3 means both, which
     * startEffectRender rejects, and 0 means neither.
     */
    private int displayFlags;

    /**
     * Length given to a caption created at the playhead: the long value for recoType 2 or 6, the
     * short one otherwise.
     */
    private final int LONG_DURATION_MS = 5000;

    private final int SHORT_DURATION_MS = 3000;

    private final int DISPLAY_SRC = 1;

    private final int DISPLAY_TRANS = 2;


    /**
     * Readiness bits ORed into stateFlags: 1 when the caption list loads, 2 when the source
     * language is known, 4 when configs are prepared, 8 when a font family is applied, 16 when a
     * preview is ready. STATE_MASK is their sum, 31; STATE_HIDDEN and STATE_ERROR lie outside it
     * and never count toward readiness.
     */
    private final int STATE_FILE_READY = 4;
    private final int STATE_CAPTION_READY = 8;
    private final int STATE_PREVIEW_READY = 16;
    private final int STATE_HIDDEN = 32;
    private final int STATE_MASK = 31;
    private final int STATE_ERROR = 8192;
    /**
     * ORed into previewState.type to say which text side a push addresses; 3 addresses both.
     */
    private final int TYPE_SRC = 1;
    private final int TYPE_TRANS = 2;
    private final String EMPTY_TEXT = "";
    private int stateFlags;
    /**
     * Copied from the Works row in init and prepareConfigs; they choose new-caption length,
     * tmp-file handling and the values hasPayedAsr and isAsrReco report.
     */
    private int recoType;
    private int payType;

    /**
     * In slow mode the interval ticks every 10 s, broadcasts FLAG_64 and sets bit 1 with
     * STATE_HIDDEN, so saving and uploading stay off until a result arrives; fast mode ticks every
     * second. Ticks run on the IO scheduler because fetchOrderDetail blocks on a network call.
     */
    private void startOrderDetailPolling(boolean slowPolling) {
        if (slowPolling) {
            broadcastState(ClipVideoViewModel.FLAG_64);
            updateState(1 | STATE_HIDDEN);
        }
        // Observable.interval emits its first value only after one full period, so even the first
        // request waits 1 s or 10 s.
        Subscription subscription = Observable.interval(slowPolling ? 10 : 1, TimeUnit.SECONDS, Schedulers.io())
                .subscribe(new Observer<Long>() {
                    @Override
                    public void onCompleted() {
                    }

                    @Override
                    public void onError(Throwable e) {
                        // clear() ends every subscription in the composite, not only this
                        // interval, and, like onReset(), keeps the composite usable for later
                        // additions.
                        subscriptions.clear();
                        // Hidden is lifted so the error state isn't masked and isTemporarilyHidden
                        // stops blocking save and upload.
                        stateFlags &= ~STATE_HIDDEN;
                        e.printStackTrace();
                        Logger.error(TAG, "get order detail error");
                        updateState(STATE_ERROR);
                        LogUtils.logThrowableWithMessage(TAG, e, "getOrderDetailInterval");
                    }

                    @Override
                    public void onNext(Long aLong) {

                        // Bit 1 was set together with STATE_HIDDEN at start; dropping it on each
                        // tick keeps it from counting as a loaded caption list.
                        if (slowPolling) {
                            stateFlags &= ~1;
                        }

                        if (released) {
                            subscriptions.clear();
                            return;
                        }

                        if ((stateFlags & STATE_ERROR) != 0) {
                            subscriptions.clear();
                            return;
                        }

                        // fetchOrderDetail returns true only after storing a remote path,
                        // inserting the Works row if it was absent, so the query below finds a
                        // row; the JSON is then downloaded, or init re-runs for the order.
                        if (fetchOrderDetail()) {
                            subscriptions.clear();
                            stateFlags &= ~STATE_HIDDEN;

                            Works works = DBManager.getInstance().queryWorksById(orderId);

                            if (StringUtils2.isEmpty(works.getSrtJsonLocalPath())) {
                                downloadSrtJson(works);
                            } else {
                                init(orderId);
                            }
                        }

                    }
                });
        subscriptions.add(subscription);
    }

    /**
     * Picks the loading path by recoType; values other than 1, 2, 3, 5 and 6 fall through the
     * switch and the callback is never called.
     */
    private void loadCaptionFile(Works works, ResultCallback callback) {
        int recoType = works.getRecoType();
        String remoteAsrJsonPath = works.getSrtRasrJsonRemotePath();
        String localAsrJsonPath = works.getSrtJsonLocalPath();

        switch (recoType) {
            case 1:
            case 3:
            case 5:
                // No remote path yet means recognition is still running, so slow polling waits for
                // it; a remote path without a local copy means download first.
                if (StringUtils2.isEmpty(remoteAsrJsonPath)) {
                    startOrderDetailPolling(true);
                } else if (StringUtils2.isEmpty(localAsrJsonPath)) {
                    downloadSrtJson(works);
                } else {
                    loadCaptionListFromFile(callback, localAsrJsonPath);
                }
                break;
            case 2:
                // recoType 2 has only a local file; when it is missing, FLAG_16384 is broadcast
                // instead of polling or downloading.
                if (StringUtils2.isEmpty(localAsrJsonPath)) {
                    broadcastState(ClipVideoViewModel.FLAG_16384);
                } else {
                    // A path ending in ".json.tmp" has its tmp file deleted and the suffix
                    // stripped, e.g. ".../42.json.tmp" becomes ".../42.json" through
                    // lastIndexOf(".tmp").
                    if (localAsrJsonPath.endsWith(".json.tmp")) {
                        File tmpFile = new File(localAsrJsonPath);
                        if (tmpFile.exists()) {
                            //noinspection ResultOfMethodCallIgnored
                            tmpFile.delete();
                        }
                        localAsrJsonPath = localAsrJsonPath.substring(0, localAsrJsonPath.lastIndexOf(".tmp"));
                    }


                    File file = new File(localAsrJsonPath);
                    if (file.exists()) {
                        loadCaptionListFromFile(callback, localAsrJsonPath);
                        // The database is written only when the stored path differs from the
                        // stripped one.
                        if (!works.getSrtJsonLocalPath().equals(localAsrJsonPath)) {
                            works.setSrtJsonLocalPath(localAsrJsonPath);
                            DBManager.getInstance().updateWork(works);
                        }
                    } else {
                        broadcastState(ClipVideoViewModel.FLAG_16384);
                    }
                }
                break;
            // recoType 6 follows the same remote/local order as 1, 3 and 5, but also repairs a tmp
            // path in the database and downloads again when the local file is gone.
            case 6:
                if (StringUtils2.isEmpty(remoteAsrJsonPath)) {
                    startOrderDetailPolling(true);
                } else if (StringUtils2.isEmpty(localAsrJsonPath)) {
                    downloadSrtJson(works);
                } else {
                    if (localAsrJsonPath.endsWith(".json.tmp")) {
                        File tmpFile = new File(localAsrJsonPath);
                        if (tmpFile.exists()) {
                            //noinspection ResultOfMethodCallIgnored
                            tmpFile.delete();
                        }
                        localAsrJsonPath = localAsrJsonPath.substring(0, localAsrJsonPath.lastIndexOf(".tmp"));
                        works.setSrtJsonLocalPath(localAsrJsonPath);
                        DBManager.getInstance().updateWork(works);
                    }
                    File file = new File(localAsrJsonPath);
                    if (file.exists()) {
                        loadCaptionListFromFile(callback, localAsrJsonPath);
                    } else {
                        downloadSrtJson(works);
                    }
                }
                break;
        }
    }

    /**
     * Returns the side's selection only when the requested type is the active template index;
     * otherwise -1 for type 0 and 0 for others. Example: with index 2 active, the theme query
     * (type 0) gets -1, the karaoke query (type 1) gets 0, and the musical query (type 2) gets the
     * selection for that side.
     */
    private int getTypeCount(int type, boolean trans) {
        if (captionModel.getTemplateIndex() == type) {
            return captionModel.getSelection(trans);
        } else if (type == 0) {
            return -1;
        } else {
            return 0;
        }
    }

    /**
     * Both manager listeners post refreshEffectPreview under the key "changeEffect" with no delay,
     * so the redraw runs later through DelayedTaskScheduler instead of inside the manager's
     * callback.
     */
    private void scheduleEffectChange() {
        DelayedTaskScheduler.postDelayed("changeEffect", this::refreshEffectPreview, 0);
    }

    private void scheduleEffectRefresh() {
        DelayedTaskScheduler.postDelayed("changeEffect", this::refreshEffectPreview, 0);
    }

    /**
     * STATE_ERROR is always stored and broadcast. Any other value is ORed in, and
     * STATE_PREVIEW_READY is broadcast at the moment all five mask bits become set: with 15
     * stored, passing 16 gives 31 and triggers it.
     */
    private void updateState(int errorFlag) {
        if (errorFlag == STATE_ERROR) {
            stateFlags |= errorFlag;
            broadcastState(STATE_ERROR);
        } else {
            // Once all five bits are set, later non-error calls return early, so the ready
            // broadcast isn't repeated while they stay set.
            if ((stateFlags & STATE_MASK) == STATE_MASK) {
                return;
            }
            stateFlags |= errorFlag;
            if ((stateFlags & STATE_MASK) == STATE_MASK) {
                broadcastState(STATE_PREVIEW_READY);
            }
        }
    }

    private void refreshPreviewFor(boolean trans) {
        refreshPreview(trans, false);
    }

    /**
     * In text mode every text field is rebuilt from the models and pushed. In effect mode only a
     * shown side is handled: without a manager, rendering starts once captions are loaded and
     * nothing is hidden; with one, unConfigured=true forces a full reconfigure, otherwise only
     * that side's config is pushed with updateAllCaption.
     */
    private void refreshPreview(boolean trans, boolean unConfigured) {
        if (captionModel.getTemplateIndex() == 0) {
            previewState.clear();
            previewState.textPreview = true;
            previewState.offsetX = layoutModel.getMarginH(trans);
            // The translation is placed by its distance from the top, the source line by its
            // bottom margin.
            previewState.offsetY = trans ? layoutModel.getMarginTop2Top(true) : layoutModel.getMarginV(false);
            previewState.centerHorizontal = layoutModel.isCenterHorizontal(trans);
            // Visibility follows displayFlags, so a hidden side still gets its text filled but is
            // marked not visible.
            previewState.visible = ((trans ? DISPLAY_TRANS : DISPLAY_SRC) & displayFlags) != 0;
            previewState.edit.themeId = String.valueOf(captionModel.getSelection(trans));
            previewState.edit.fontSize = fontModel.getFontSize(trans);
            previewState.edit.fontId = fontModel.getFontId(trans);

            String text = getCaptionText(currentTime, trans);
            if (text == null) {
                text = EMPTY_TEXT;
            }

            if (trans) {
                previewState.type = TYPE_TRANS;
                previewState.edit.translationText = text;
            } else {
                previewState.type = TYPE_SRC;
                previewState.edit.text = text;
            }
            previewCallback.call(previewState);
        } else if (isTransShown() && trans || isSrcShown() && !trans) {
            if (effectManager == null) {
                if ((stateFlags & 1) != 0 && (stateFlags & STATE_HIDDEN) == 0) {
                    buildConfig(trans);
                    startEffectRender();
                }
            } else {
                buildConfig(trans);
                if (unConfigured) {
                    startEffectRender();
                } else {
                    CaptionConfigEntity configEntity;
                    if (trans) {
                        configEntity = transConfig;
                    } else {
                        configEntity = srcConfig;
                    }

                    effectManager.updateAllCaption(captionModel.getTemplateIndex(), trans, configEntity);
                }
            }
        }
    }

    /**
     * Reverse of buildConfig: loads one side's saved config into the models, turning stored
     * fractions back into pixels of the current VideoLayout.
     */
    private void applyConfig(CaptionConfigEntity entity, boolean trans) {
        // The font loads asynchronously; readiness bit 8 is set only when it completes, and a
        // failure raises STATE_ERROR.
        fontModel.applyFontFamily(entity.getFontFamilyId(), trans, new Observer<Long>() {
            @Override
            public void onCompleted() {
                updateState(8);
            }

            @Override
            public void onError(Throwable e) {
                updateState(STATE_ERROR);
            }

            @Override
            public void onNext(Long aLong) {

            }
        });

        // The saved size is scaled by the ratio of current width to the width it was saved at:
        // size 40 saved at width 720 shown at width 1080 gives 40 * 1080 / 720 = 60.
        fontModel.setFontSize(entity.getFontSize()
                * VideoLayout.getInstance().getWidth()
                / entity.getFontSizeOnVideoWidth(), trans);

        languageManager.setLangFor(entity.getLang(), trans);
        if (entity.getLang() != -1) {
            fontModel.setFonts(languageManager.normalizeLang(entity.getLang()), trans);
        }
        // An empty config doesn't override the template index, so in prepareConfigs a translation
        // side still marked empty leaves the source side's effect type in place.
        if (!entity.isEmptyConfig()) {
            captionModel.setTemplateIndex(entity.getEffectTypeId());
        }
        // The selection is taken from the id field that matches the effect type; types 2 and 3
        // also call their list getters on captionModel.
        switch (entity.getEffectTypeId()) {
            case 0:
                captionModel.setSelection(entity.getThemeId(), trans);
                break;
            case 1:
                captionModel.setSelection(entity.getKaraokeId(), trans);
                break;
            case 2:
                captionModel.setSelection(entity.getMusicalId(), trans);
                captionModel.getMusicalDanceElements();
                break;
            case 3:
                captionModel.setSelection(entity.getDynamicLyricId(), trans);
                captionModel.getDynamicLyricItems();
                break;
            default:
                break;
        }
        captionModel.setTextColorId(entity.getMusicalDownColor());
        captionModel.setShadowColorId(entity.getMusicalColor());

        // Margins are stored as fractions of video size: marginV 0.1 on a height of 1920 gives 192
        // after the int cast.
        layoutModel.setMarginV(
                (int) (entity.getMarginV() * VideoLayout.getInstance().getHeight()), trans);
        layoutModel.setMarginTop2Top(
                (int) (entity.getMarginTop2Top() * VideoLayout.getInstance().getHeight()), trans);
        layoutModel.setMarginH(
                (int) (entity.getMarginH() * VideoLayout.getInstance().getWidth()), trans);
        layoutModel.setCenterHorizontal(entity.isCenterHorizontal(), trans);
        if (entity.isShown()) {
            displayFlags |= trans ? DISPLAY_TRANS : DISPLAY_SRC;
        } else {
            displayFlags &= ~(trans ? DISPLAY_TRANS : DISPLAY_SRC);
        }
        entity.setEmptyConfig(false);
    }

    /**
     * Writes the current model state for one side into srcConfig or transConfig and returns that
     * same shared instance; getConfig, saving, previews and rendering all call it right before
     * reading a config.
     */
    private CaptionConfigEntity buildConfig(boolean trans) {

        CaptionConfigEntity configEntity;
        if (trans) {
            configEntity = transConfig;
        } else {
            configEntity = srcConfig;
        }
        // The side counts as empty while its language is unknown (-1).
        configEntity.setEmptyConfig(languageManager.getLangFor(trans) == -1);
        configEntity.setFontSize(fontModel.getFontSize(trans));
        configEntity.setFontSizeOnVideoWidth(VideoLayout.getInstance().getWidth());
        configEntity.setFontFamilyId(fontModel.getFontId(trans));
        configEntity.setFontFamilyName(FontManager.getInstance().getFontItem(Application.appContext, configEntity.getFontFamilyId()).getName());
        configEntity.setCenterHorizontal(layoutModel.isCenterHorizontal(trans));
        // Multiplying by 1.0 forces floating division, so 72 px of margin on a width of 720 is
        // saved as 0.1 rather than truncated to 0.
        configEntity.setMarginH(layoutModel.getMarginH(trans) * 1.0 / VideoLayout.getInstance().getWidth());
        configEntity.setMarginV(layoutModel.getMarginV(trans) * 1.0 / VideoLayout.getInstance().getHeight());
        configEntity.setMarginTop2Top(layoutModel.getMarginTop2Top(trans) * 1.0 / VideoLayout.getInstance().getHeight());
        configEntity.setLang(languageManager.getLangFor(trans));
        configEntity.setShown((displayFlags & (trans ? DISPLAY_TRANS : DISPLAY_SRC)) != 0);
        // Ids of inactive effect types come back from getTypeCount as 0 or -1, so only the active
        // type carries a real selection.
        configEntity.setEffectTypeId(getEffectType());
        configEntity.setThemeId(getThemeIdOf(trans));
        configEntity.setMusicalId(getMusicalIdOf(trans));
        configEntity.setMusicalColor(captionModel.getShadowColorIdValue());
        configEntity.setMusicalDownColor(captionModel.getTextColorId());
        configEntity.setKaraokeId(getKaraokeIdOf(trans));

        // Top and bottom colors come from the karaoke item's color strings via Color.parseColor;
        // an empty string gives 0, and an unknown id sets both to 0 and logs the id together with
        // the effect type.
        KaraokeItem karaokeItem = KaraokeUtil.getItemById(configEntity.getKaraokeId());
        if (karaokeItem != null) {
            configEntity.setColorTop(StringUtils2.isEmpty(karaokeItem.getColorTop()) ? 0 : Color.parseColor(karaokeItem.getColorTop()));
            configEntity.setColorBottom(StringUtils2.isEmpty(karaokeItem.getColorBottom()) ? 0 : Color.parseColor(karaokeItem.getColorBottom()));
        } else {
            configEntity.setColorTop(0);
            configEntity.setColorBottom(0);
            String message = "KaraokeUtil.getKaraokeItem(configEntity.getKaraokeId()) == null, karaokeId = "
                    + configEntity.getKaraokeId() + " effect type = " + configEntity.getEffectTypeId();
            LogUtils.logThrowableWithMessage(TAG, null, message);
        }
        configEntity.setDynamicLyricId(getDynamicLyricIdOf(trans));
        return configEntity;
    }

    private File getSubtitleFile(String fileName) {
        return null;
    }

    /**
     * Fills a config that has no saved file with layout defaults from VideoLayout, storing margins
     * as fractions of width or height.
     */
    private void initConfigDefaults(CaptionConfigEntity configEntity, boolean isTrans, int type) {
        configEntity.setFontSize(VideoLayout.getInstance().getScale());
        configEntity.setMarginH((isTrans ? VideoLayout.getInstance().getSpan() :
                VideoLayout.getInstance().getGap()) / VideoLayout.getInstance().getWidth());
        // The translation line is shifted by one font size relative to the source: its bottom
        // margin is the offset minus the font size, while the source's top distance adds the font
        // size.
        configEntity.setMarginV((isTrans ? VideoLayout.getInstance().getOffset() - configEntity.getFontSize() :
                VideoLayout.getInstance().getOffset()) / VideoLayout.getInstance().getHeight());
        configEntity.setMarginTop2Top((isTrans ? VideoLayout.getInstance().getBottomSpace() :
                VideoLayout.getInstance().getBottomSpace() + configEntity.getFontSize())
                / VideoLayout.getInstance().getHeight());
        configEntity.setFontSizeOnVideoWidth(VideoLayout.getInstance().getWidth());
        configEntity.setEffectTypeId(type);
        configEntity.setMusicalColor(1375283);
        configEntity.setMusicalDownColor(16590887);
        // Only the id field for the chosen type is seeded: musical gets 1000, theme gets 0.
        if (type == 2) {
            configEntity.setMusicalId(1000);
        } else if (type == 0) {
            String selection = "0";
            configEntity.setThemeId(Integer.parseInt(selection));
        }

        configEntity.setCenterHorizontal(true);
        // Only the source side is shown by default, and language -1 makes buildConfig mark the
        // side empty until a language is known.
        configEntity.setShown(!isTrans);
        configEntity.setLang(-1);
        configEntity.setFontFamilyId(0L);
    }

    // interesting: 1 language, 2 font family, 3 font size, 4 theme, 6 text color,
    // 7 shadow color, 11 caption text, 12 margins
    private void updateSingleAttribute(int interesting, boolean isTrans) {
        // Text mode pushes a partial state holding just the changed field; codes 6, 7 and other
        // unmatched ones push a cleared state of the right type.
        if (captionModel.getTemplateIndex() == 0) {
            previewState.clear();
            previewState.textPreview = true;
            previewState.type = isTrans ? TYPE_TRANS : TYPE_SRC;

            switch (interesting) {
                case 1:
                    // Language changes are rejected here in text mode; they go through
                    // applySourceLanguage or changeTransLanguage instead.
                    throw new IllegalStateException("can't change caption language by changeSingleAttributeToPreview");
                case 2:
                    previewState.edit.fontId = fontModel.getFontId(isTrans);
                    break;
                case 3:
                    previewState.edit.fontSize = fontModel.getFontSize(isTrans);
                    break;
                case 4:
                    previewState.edit.themeId = String.valueOf(captionModel.getSelection(isTrans));
                    break;
                case 11:
                    if (isTrans) {
                        previewState.edit.translationText = currentCaption.getT();
                    } else {
                        previewState.edit.text = currentCaption.getS();
                    }
                    break;
                case 12:
                    // Margins aren't pushed in text mode; this returns before the callback.
                    return;
                default:
                    break;
            }
            previewCallback.call(previewState);
        } else {
            // Effect mode: without a manager, rendering starts only once captions are loaded (bit
            // 1) and nothing is hidden, whatever the code.
            if (effectManager == null) {
                if ((stateFlags & 1) != 0 && (stateFlags & STATE_HIDDEN) == 0) {
                    buildConfig(isTrans);
                    startEffectRender();
                }
            } else {
                switch (interesting) {
                    case 2:
                    case 3:
                    case 6:
                    case 7:
                    case 12:
                        // The config rebuilt and pushed is the shown side's, not the isTrans
                        // argument's, because effects render a single side.
                        buildConfig(isTransShown());
                        effectManager.updateAllCaption(captionModel.getTemplateIndex(), isTransShown(), isTransShown() ? transConfig : srcConfig);
                        break;
                    case 11:
                        // A text change re-renders only the current caption, located by
                        // List.indexOf in the caption list.
                        effectManager.notifySingleCaptionChange(captionModel.getTemplateIndex(),
                                captionList.getCaptions().indexOf(currentCaption), true);
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * Callback from languageManager.loadOrderDetail with the source language, -1 meaning the
     * lookup failed.
     */
    private void applySourceLanguage(int srcLang) {
        if (srcLang == -1) {
            Logger.error(TAG, "get src lang failed");
            updateState(STATE_ERROR);
        } else {
            // Bit 2 marks the source language as known.
            updateState(2);
            srcConfig.setLang(srcLang);
            fontModel.setFonts(languageManager.normalizeLang(srcLang), false);
            long fontId;

            // One language pairing gets the fixed font id 1370; any other takes FontManager's
            // default for the source language and the destination list.
            if (languageManager.normalizeLang(srcLang) == 1 && languageManager.getDisplayLang(false) == 2) {
                fontId = 1370;
            } else {
                fontId = FontManager.getInstance().getDefaultFontId(srcLang, DstLangUtil.getInstance().getDstLangList());
            }

            // The font is applied with no observer, so this path doesn't set readiness bit 8.
            fontModel.applyFontFamily(fontId, false, null);
            LibassJNI.freeNativeEffectSpace();

            updateSingleAttribute(2, false);
        }
    }

    /**
     * Switches the template type and this side's selection, then hides the old kind of preview
     * before refreshPreviewFor draws the new one.
     */
    private void applyEffectChange(int templateIndex, int selection, boolean isTrans) {
        captionModel.setTemplateIndex(templateIndex);
        captionModel.setSelection(selection, isTrans);
        previewState.clear();

        // Going to text mode hides the effect overlay (textPreview false); going to an effect
        // hides both text lines (type 3) and resets the other side's selection to 0.
        if (templateIndex == 0) {
            previewState.textPreview = false;
            previewState.type = isTrans ? TYPE_TRANS : TYPE_SRC;
        } else {
            captionModel.setSelection(0, !isTrans);
            previewState.textPreview = true;
            previewState.type = TYPE_SRC | TYPE_TRANS;
        }
        previewState.visible = false;
        previewCallback.call(previewState);
        refreshPreviewFor(isTrans);
    }

    /**
     * Both bounds are inclusive: a caption beginning at 1000 with duration 2000 covers 1000
     * through 3000.
     */
    private boolean isCaptionAt(long currentTime) {
        return currentCaption != null
                && currentCaption.getBtInClip() <= currentTime
                && currentCaption.getBtInClip() + currentCaption.getDuration() >= currentTime;
    }

    /**
     * In effect mode this reads effectManager without a null check, so it must only run once
     * startEffectRender has created one; its callers are the manager's own listeners and
     * updateCurrentTime after a null check.
     */
    private void refreshEffectPreview() {
        if (captionModel.getTemplateIndex() == 0) {
            previewState.clear();
            previewState.textPreview = false;
            previewState.visible = false;
            previewCallback.call(previewState);
        } else {
            String effectString = effectManager.getEffectString();

            int[] bytes = null;
            // An empty effect string skips rendering and leaves pixels null, yet the overlay is
            // still marked visible.
            if (!StringUtils2.isEmpty(effectString)) {
                bytes = EffectRenderer.renderFrame(VideoLayout.getInstance().getWidth()
                        , VideoLayout.getInstance().getHeight()
                        , effectString, (int) currentTime);
            }
            previewState.clear();
            previewState.textPreview = false;
            previewState.region.pixels = bytes;
            previewState.visible = true;
            if (bytes != null) {
                // The line position and frame bounds are filled only when a frame was rendered.
                previewState.region.linePosition = effectManager.getPositionRect();
                // left, top: where the frame lies on the video; right, bottom: its width and height
                previewState.region.bitmapSize.set(EffectRenderer.getLeft(), EffectRenderer.getTop(),
                        EffectRenderer.getBitmapWidth(), EffectRenderer.getBitmapHeight());
            }
            previewCallback.call(previewState);
            // Marks the preview ready (bit 16) after each effect frame.
            updateState(STATE_PREVIEW_READY);
        }
    }

    /**
     * Creates the manager if needed and reconfigures it with the whole caption list from the
     * current time, then resets EffectRenderer so the next frame starts clean.
     */
    private void startEffectRender() {
        if (effectManager == null) {
            effectManager = new SubtitleEffectManager();
        }

        CaptionConfigEntity configEntity;

        // Exactly one side must be shown: displayFlags of 0 or 3 throw, so callers must settle the
        // display flags first.
        if (displayFlags == DISPLAY_SRC) {
            configEntity = srcConfig;
        } else if (displayFlags == DISPLAY_TRANS) {
            configEntity = transConfig;
        } else {
            throw new IllegalStateException("error, you can choose effect when both src and tran can be previewed");
        }

        SubtitleEffectManager.SetupBuilder setupBuilder = new SubtitleEffectManager.SetupBuilder();
        setupBuilder.setConfig(configEntity)
                .setItems(captionList.getCaptions())
                .setStartTimeMs(currentTime)
                .setEffectType(captionModel.getTemplateIndex())
                .setTextPadding(VideoLayout.getInstance().getPadding())
                .setVideoHeight(VideoLayout.getInstance().getHeight())
                .setVideoWidth(VideoLayout.getInstance().getWidth())
                .setUseTranslation(transConfig.isShown())
                .setChangeListener(this::scheduleEffectChange)
                .setRefreshListener(this::scheduleEffectRefresh);

        effectManager.configure(setupBuilder);
        EffectRenderer.reset();
    }

    /**
     * Order matters here: the callback gets the list first, then bit 1 is set, then the text
     * preview is filled. An effect render starts only if configs are already prepared
     * (STATE_FILE_READY), and then only if an effect template is active, or an effect manager
     * exists and exactly one side is shown.
     */
    private void loadCaptionListFromFile(ResultCallback callback, String captionFile) {
        captionList.loadCaptionJson(captionFile, new Observer<String>() {
            @Override
            public void onCompleted() {

                // The callback takes a list of caption lists; here it always holds one inner list,
                // the loaded captions.
                List<List<CaptionItem>> subtitleList = new ArrayList<>();
                subtitleList.add(captionList.getCaptions());

                callback.onResult(subtitleList);
                // Bit 1 is set after the callback, so readiness can only complete once the list
                // has been handed over.
                updateState(1);

                if (captionModel.getTemplateIndex() == 0) {

                    // In text mode the line under the playhead is shown for each shown side, or
                    // both lines are cleared when no caption covers it.
                    currentCaption = captionList.findCaptionAtTime(currentTime);

                    if (currentCaption != null) {
                        if ((displayFlags & DISPLAY_SRC) != 0) {
                            updateSingleAttribute(11, false);
                        }

                        if ((displayFlags & DISPLAY_TRANS) != 0) {
                            updateSingleAttribute(11, true);
                        }
                    } else {
                        previewState.clear();
                        previewState.textPreview = true;
                        previewState.type = TYPE_SRC | TYPE_TRANS;
                        previewState.edit.translationText = "";
                        previewState.edit.text = "";
                        previewCallback.call(previewState);
                    }
                }

                // An effect render starts only after prepareConfigs has run (bit 4); the config
                // built is the shown side's.
                if ((stateFlags & STATE_FILE_READY) != 0) {
                    if (captionModel.getTemplateIndex() != 0 || effectManager != null
                            && (displayFlags == DISPLAY_SRC || displayFlags == DISPLAY_TRANS)) {
                        buildConfig(isTransShown());
                        startEffectRender();
                    }
                }

                // Recomputed after any render start, so later edits such as updateCaptionText use
                // the caption at the playhead.
                currentCaption = captionList.findCaptionAtTime(currentTime);

                // A caption list read from a tmp file is made permanent: the tmp file is deleted,
                // the path without ".tmp" is stored, and the captions are saved in the background
                // so that path gets written.
                if (captionFile.endsWith(".json.tmp")) {
                    File tmpFile = new File(captionFile);
                    if (tmpFile.exists()) {
                        //noinspection ResultOfMethodCallIgnored
                        tmpFile.delete();
                    }

                    Works works = DBManager.getInstance().queryWorksById(orderId);
                    if (works == null) {
                        // The Works row is required to store the new path; without it the error
                        // state is raised.
                        updateState(STATE_ERROR);
                    } else {
                        works.setSrtJsonLocalPath(captionFile.substring(0, captionFile.lastIndexOf(".tmp")));
                        DBManager.getInstance().updateWork(works);
                        BackgroundDataSaveManager.saveCaptionJson(captionList.getCaptions(), orderId);
                    }
                }

            }

            @Override
            public void onError(Throwable e) {
                // Failure still answers the callback, with the no-argument onResult.
                callback.onResult();
                LogUtils.logThrowableWithMessage(TAG, e, "getCaptionListFromFile");
            }

            @Override
            public void onNext(String captionFile) {
            }
        });
    }

    /**
     * Downloads the remote JSON into the app's external files directory as "<orderId>.json", e.g.
     * order 42 becomes ".../42.json".
     */
    private void downloadSrtJson(Works works) {
        captionList.fetchSrtFromRemote(works.getSrtRasrJsonRemotePath(),
                Application.appContext.getExternalFilesDir(null).getAbsolutePath()
                        + File.separatorChar + works.getOrderId() + ".json", new Observer<String>() {
                    private String json;

                    @Override
                    public void onCompleted() {
                        // The path arrives in onNext; completing without one counts as an error.
                        if (this.json != null) {
                            works.setSrtJsonLocalPath(json);
                            DBManager.getInstance().updateWork(works);
                            // Only broadcasts STATE_FILE_READY; the readiness bit 4 itself is set
                            // later by prepareConfigs.
                            broadcastState(CaptionRepository.this.STATE_FILE_READY);
                        } else {
                            updateState(CaptionRepository.this.STATE_ERROR);
                        }
                    }

                    @Override
                    public void onError(Throwable e) {
                        json = null;
                        // A missing remote file isn't turned into the error state; every other
                        // failure is.
                        if (e instanceof FileNotFoundException) {
                            Works works = DBManager.getInstance().queryWorksById(orderId);
                            if (works != null && works.getRecoType() == 3 && getSubtitleFile(orderId + ".json") != null) {
                                broadcastState(CaptionRepository.this.STATE_FILE_READY);
                            }
                        } else {
                            e.printStackTrace();
                            updateState(CaptionRepository.this.STATE_ERROR);
                        }
                    }

                    @Override
                    public void onNext(String json) {
                        this.json = json;
                    }
                });
    }

    /**
     * Posts {"orderId": id} to the order-detail service and blocks on execute(), so it must run
     * off the main thread, as the polling interval does. Returns true only when the order already
     * has a remote ASR path, after that path is stored.
     */
    private boolean fetchOrderDetail() {
        Map<String, Object> paramsMap = new HashMap<>(1);
        paramsMap.put("orderId", orderId);
        RequestBody body = RequestBody.create(MediaType.parse("application/json")
                , new JSONObject(paramsMap).toString());
        try {
            Response<ResponseBody> response = NorvoFenApiClient.getInstance()
                    .orderDetail(AppPreferences.getInstance(Application.appContext).getUserToken(), body).execute();

            if (response.body() != null) {
                try {
                    JSONObject baseResponse = new JSONObject(response.body().string());
                    int code = baseResponse.optInt("code", -1);
                    // A response without a code defaults to -1 and is treated as an error, like
                    // any non-zero code.
                    if (code == 0) {
                        String order = baseResponse.optJSONObject("data").optString("order");
                        OrderEntity orderEntity = new Gson().fromJson(order, OrderEntity.class);
                        // Code 0 with no remote path yet returns false without error, so polling
                        // continues.
                        if (!StringUtils2.isEmpty(orderEntity.getRemoteAsrJsonPath())) {
                            Works works = DBManager.getInstance().queryWorksById(orderId);
                            if (works == null) {
                                File file = new File(Application.appContext.getExternalFilesDir(null).getAbsoluteFile(), orderId + ".json");
                                // A missing row is rebuilt from the order, preferring the user
                                // JSON path over the ASR path as the remote path, and storing the
                                // local "<orderId>.json" path only if that file already exists,
                                // otherwise "".
                                works = new Works(orderEntity.getOrderId(), orderEntity.getUserId(),
                                        orderEntity.getVideoPathInApp(), orderEntity.getDuration(),
                                        StringUtils2.parseLongOrDefault(orderEntity.getVideoIdentifer(), 0L),
                                        orderEntity.getCreateDate(),
                                        -1L, false,
                                        orderEntity.getRemoteUserJsonPath() != null
                                                && !orderEntity.getRemoteUserJsonPath().isEmpty() ? orderEntity.getRemoteUserJsonPath() : orderEntity.getRemoteAsrJsonPath(),
                                        file.exists() ? file.getAbsolutePath() : ""
                                        , orderEntity.getPayType(),
                                        orderEntity.getWordMaxCnt(), null,
                                        orderEntity.getRecoType(), 2,
                                        orderEntity.getVideoPathInApp());
                                DBManager.getInstance().insertWork(works);
                            } else {
                                works.setSrtRasrJsonRemotePath(orderEntity.getRemoteAsrJsonPath());
                                DBManager.getInstance().updateWork(works);
                            }
                            return true;
                        }
                    } else {
                        updateState(STATE_ERROR);
                    }
                } catch (IOException | JSONException e) {
                    e.printStackTrace();
                    updateState(STATE_ERROR);
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
            updateState(STATE_ERROR);
        }
        return false;
    }

    @Override
    public int getNormalizedSrcLang() {
        return languageManager.normalizeLang(languageManager.getLangFor(false));
    }

    /**
     * The id getters all go through getTypeCount, with type 1 here, 2 for musical, 0 for theme and
     * 3 for dynamic lyric.
     */
    @Override
    public int getKaraokeIdOf(boolean trans) {
        return getTypeCount(1, trans);
    }

    @Override
    public int getMusicalIdOf(boolean trans) {
        return getTypeCount(2, trans);
    }

    @Override
    public int getThemeIdOf(boolean trans) {
        return getTypeCount(0, trans);
    }

    @Override
    public CaptionItem getSelectedCaption() {
        return captionList.getFirstCaption();
    }

    /**
     * Removes the given caption from the list and from the effect manager, returning whether the
     * list held it.
     */
    @Override
    public boolean canApply(ClipTimeData data) {
        // The current caption pointer is cleared first so it never refers to a removed caption.
        if (data.equals(currentCaption)) {
            currentCaption = null;
        }

        boolean removed = captionList.removeCaption((CaptionItem) data);

        if (removed) {
            if (effectManager != null) {
                effectManager.removeCaption((CaptionItem) data);
            }
        }
        return removed;
    }

    /**
     * Carries the order id; when a tmp caption file exists it also flags a tmp start and whether
     * the order's payType is non-zero.
     */
    public Intent buildResumeIntent() {
        Intent intent = new Intent();
        intent.putExtra("extra_order_id", orderId);
        if (hasTempSubtitleFile()) {
            intent.putExtra("extra_start_from_tmp_file", true);
            // hasTempSubtitleFile being true implies recoType 2 and an existing Works row, so this
            // query isn't null-checked.
            intent.putExtra("extra_start_from_auto_reco",
                    DBManager.getInstance().queryWorksById(orderId).getPayType() != 0);
        } else {
            intent.putExtra("extra_from_auto_reco", false);
        }
        return intent;
    }

    public boolean hasOrder() {
        return orderId > 0;
    }

    @Override
    public void applyChange(ClipTimeData data, boolean start, boolean end, long currentTime) {
        CaptionItem item = (CaptionItem) data;
        captionList.adjustCaptionTime(item, start, end, currentTime);
        // Word timings are cleared since they no longer fit the new begin time or duration.
        item.getWordsDuration().clear();

        if (effectManager != null) {
            effectManager.notifySingleCaptionChange(captionModel.getTemplateIndex(),
                    captionList.getCaptions().indexOf(item), true);
        }

        // Uses the field this.currentTime, the playhead, not the currentTime argument passed to
        // adjustCaptionTime.
        boolean isEntered = item.getBtInClip() <= this.currentTime &&
                item.getBtInClip() + item.getDuration() >= this.currentTime;

        // A caption moved under the playhead becomes current and its text is shown; one moved away
        // from it clears the pointer and blanks both lines in text mode.
        if (isEntered && this.currentCaption != item) {
            this.currentCaption = item;

            if (captionModel.getTemplateIndex() == 0) {
                if (isSrcShown()) {
                    updateSingleAttribute(11, false);
                }

                if (isTransShown()) {
                    updateSingleAttribute(11, true);
                }
            }
        } else if (!isEntered && this.currentCaption == item) {
            this.currentCaption = null;

            if (captionModel.getTemplateIndex() == 0) {
                previewState.clear();
                previewState.textPreview = true;
                previewState.type = TYPE_SRC | TYPE_TRANS;
                previewState.edit.translationText = "";
                previewState.edit.text = "";
                previewCallback.call(previewState);
            }
        }
    }

    public boolean hasCaptions() {
        return this.captionList.getCaptions().size() > 0;
    }

    /**
     * Prepares the repository for an order; models are created only on the first call, while order
     * id, released flag and display flags are reset on every call, including the re-run from
     * polling.
     */
    public void init(long orderId) {
        if (captionList == null) {
            captionModel = new CaptionTemplateManager();
            fontModel = new CaptionFontModel();
            layoutModel = new CaptionLayout();
            captionList = new CaptionManager();
            captionList.initObservables();
            if (languageManager == null) {
                languageManager = new CaptionOrderState();
            }
            srcConfig = new CaptionConfigEntity();
            transConfig = new CaptionConfigEntity();
            captionModel.setTemplateIndex(0);
            previewState = new ClipVideoViewModel.ClipState();
            previewState.edit = new ClipVideoViewModel.ClipEdit();
            previewState.region = new ClipVideoViewModel.ClipRegion();
        }

        if (subscriptions == null) {
            subscriptions = new CompositeSubscription();
        }
        this.orderId = orderId;
        this.released = false;
        displayFlags = DISPLAY_SRC;
        Works works = DBManager.getInstance().queryWorksById(orderId);
        // With no Works row, a positive id starts polling, slow when the local "<orderId>.json" is
        // missing; a non-positive id means no order: id -1, both configs empty and nothing shown.
        if (works == null) {
            if (this.orderId > 0) {
                boolean notExist = !new File(Application.appContext.getExternalFilesDir(null)
                        .getAbsoluteFile(), this.orderId + ".json").exists();
                startOrderDetailPolling(notExist);
            } else {
                this.orderId = -1;
                srcConfig.setEmptyConfig(true);
                transConfig.setEmptyConfig(true);
                displayFlags = 0;
            }
            return;
        }

        String srcPath = ProjectJsonUtils.getConfigFilePath(orderId);
        String tranPath = ProjectJsonUtils.getTranFilePath(orderId);
        // Without both config paths this returns before reading anything, so recoType and payType
        // keep their earlier values.
        if (StringUtils2.isEmpty(srcPath) || StringUtils2.isEmpty(tranPath)) {
            return;
        }

        recoType = works.getRecoType();
        payType = works.getPayType();
        String srcJson = FileUtil.readFileAsText(srcPath);
        String tranJson = FileUtil.readFileAsText(tranPath);

        if (!StringUtils2.isEmpty(srcJson)) {
            CaptionConfigParser.applyJsonConfig(srcJson, srcConfig);
        } else {
            // With no saved source config, the source language is fetched asynchronously and
            // applySourceLanguage sets bit 2.
            languageManager.loadOrderDetail(orderId, this::applySourceLanguage);
            srcConfig.setEmptyConfig(true);
        }

        if (!StringUtils2.isEmpty(tranJson)) {
            CaptionConfigParser.applyJsonConfig(tranJson, transConfig);
        } else {
            transConfig.setEmptyConfig(true);
        }

        // recoType 2 never has a remote file, so only other types poll while the remote path is
        // empty.
        if (StringUtils2.isEmpty(works.getSrtRasrJsonRemotePath()) && recoType != 2) {
            startOrderDetailPolling(true);
        } else {
            if (StringUtils2.isEmpty(works.getSrtJsonLocalPath())) {
                downloadSrtJson(works);
            } else {
                // A stored local path whose file is gone is downloaded again; an existing file
                // only triggers the broadcast, and loading waits for loadCaptions.
                if (!new File(works.getSrtJsonLocalPath()).exists()) {
                    downloadSrtJson(works);
                } else {
                    broadcastState(STATE_FILE_READY);
                }
            }
        }
    }

    /**
     * Marks the repository released, frees the effect manager and stops polling; init must run
     * again before reuse.
     */
    @Override
    public void onReset() {
        released = true;
        if (effectManager != null) {
            effectManager.resetEffectType();
            effectManager.release();
        }
        if (subscriptions != null) {
            subscriptions.clear();
        }
    }

    /**
     * Requires the order's Works row; without it this throws rather than reporting through the
     * callback.
     */
    public void loadCaptions(ResultCallback callback) {
        Works works = DBManager.getInstance().queryWorksById(orderId);
        if (works == null) {
            throw new IllegalStateException("cannot find work from db, orderId = " + orderId);
        }

        loadCaptionFile(works, callback);
    }

    public boolean isAsrReco() {
        return recoType == 6;
    }

    private boolean isSpecialReco(int recoType) {
        return recoType == 2
                || recoType == 6;
    }

    public boolean hasPayedAsr() {
        return isSpecialReco(recoType)
                && payType != 0;
    }

    public boolean isTemporarilyHidden() {
        return (stateFlags & STATE_HIDDEN) != 0;
    }

    /**
     * Only recoType 2 uses tmp files; the stored path gets ".tmp" appended unless it already ends
     * in "json.tmp", e.g. ".../42.json" is checked as ".../42.json.tmp".
     */
    public boolean hasTempSubtitleFile() {
        if (orderId < 0) return false;

        if (recoType != 2) return false;

        Works works = DBManager.getInstance().queryWorksById(orderId);
        // The Works row is assumed present here; a missing row would fail on this call.
        String localPath = works.getSrtJsonLocalPath();
        if (localPath == null) return false;
        if (!localPath.endsWith("json.tmp")) localPath += ".tmp";

        return new File(localPath).exists();
    }

    /**
     * Makes both configs usable, applies them to the models and starts previews; needs a
     * non-negative order id.
     */
    public void prepareConfigs() {
        if (orderId < 0) return;

        // Both empty: defaults for both sides, theme type 0 unless recoType is 2 or 6, which start
        // with musical type 2.
        if (srcConfig.isEmptyConfig() && transConfig.isEmptyConfig()) {
            Works works = DBManager.getInstance().queryWorksById(orderId);
            if (works == null) {
                updateState(STATE_ERROR);
                return;
            }

            boolean isDefaultTemplate = !isSpecialReco(works.getRecoType());
            recoType = works.getRecoType();
            payType = works.getPayType();
            initConfigDefaults(srcConfig, false, isDefaultTemplate
                    ? 0 : 2);

            initConfigDefaults(transConfig, true, isDefaultTemplate
                    ? 0 : 2);
        } else if (!srcConfig.isEmptyConfig() && !transConfig.isEmptyConfig()) {
            CaptionConfigEntity info = srcConfig.isShown() ? srcConfig : transConfig;
            CaptionConfigEntity copy = srcConfig.isShown() ? transConfig : srcConfig;
            copy.setMusicalColor(info.getMusicalColor());
            copy.setMusicalDownColor(info.getMusicalDownColor());
            copy.setEffectTypeId(info.getEffectTypeId());
        } else {
            CaptionConfigEntity needInit = srcConfig.isEmptyConfig() ? srcConfig : transConfig;
            CaptionConfigEntity info = srcConfig.isEmptyConfig() ? transConfig : srcConfig;
            initConfigDefaults(needInit, transConfig.isEmptyConfig(), info.getEffectTypeId());
            needInit.setDynamicLyricId(info.getDynamicLyricId());
            needInit.setMusicalId(info.getMusicalId());
            needInit.setKaraokeId(info.getKaraokeId());
            needInit.setMusicalColor(info.getMusicalColor());
            needInit.setMusicalDownColor(info.getMusicalDownColor());
        }
        // The source marker is cleared so the source always sets the template index; the
        // translation overrides it only when its own config isn't empty.
        srcConfig.setEmptyConfig(false);
        applyConfig(srcConfig, false);
        applyConfig(transConfig, true);
        // Bit 4 lets loadCaptionListFromFile start effect rendering once captions arrive.
        updateState(STATE_FILE_READY);

        int lang = languageManager.getLangFor(false);
        if (lang != -1) {
            updateState(2);
        } else {
            languageManager.loadOrderDetail(orderId, this::applySourceLanguage);
        }

        // Text mode needs no rendered frame, so the preview bit is set directly.
        if (captionModel.getTemplateIndex() == 0) {
            updateState(STATE_PREVIEW_READY);
        }
        // unConfigured=true makes each shown side reconfigure rendering from scratch.
        refreshPreview(false, true);
        refreshPreview(true, true);
    }

    public void refreshAllPreviews() {
        if (isSrcShown()) {
            refreshPreviewFor(false);
        }

        if (isTransShown()) {
            refreshPreviewFor(true);
        }
    }

    /**
     * Saves only when captions are loaded (bit 1) and nothing is hidden; the translation config is
     * passed as null while its language is unknown.
     */
    public void saveCaptionsTo(BackgroundDataSaveManager manager) {
        if (!isTemporarilyHidden()) {
            if ((stateFlags & 1) == 1) {
                manager.saveCaption(
                        captionList.getCaptions()
                        , buildConfig(false)
                        , languageManager.getLangFor(true) == -1 ?
                                null : buildConfig(true),
                        orderId
                );
            }
        }
    }

    public void uploadCaptionJsonTo(BackgroundDataSaveManager manager) {
        // Nothing is uploaded without a positive order id or while hidden.
        if (orderId <= 0 || isTemporarilyHidden()) {
            return;
        }

        manager.uploadCaptionJson(orderId);

    }

    /**
     * Sends a local broadcast with action "state_receiver" and the state in the "intent_state"
     * extra.
     */
    public void broadcastState(int state) {
        LocalBroadcastManager.getInstance(Application.appContext).sendBroadcast(
                new Intent()
                        .setAction("state_receiver")
                        .putExtra("intent_state"
                                , state));
    }

    public void setPreviewCallback(Action1<ClipVideoViewModel.ClipState> previewCallback) {
        this.previewCallback = previewCallback;
    }

    /**
     * Text mode asks the selected template's package for its column count; effect mode returns
     * captionModel's style type.
     */
    @Override
    public int getNumColumns(boolean trans) {
        if (captionModel.getTemplateIndex() == 0) {
            int selection = captionModel.getSelection(trans);
            return captionModel.findPackageByTemplateId(selection).getNumColumns();
        } else {
            return captionModel.getStyleType();
        }
    }

    /**
     * Moves the playhead; repeated times return at once. Text mode pushes new lines only when the
     * caption under the playhead changes, including to or from none; effect mode re-renders every
     * time.
     */
    public void updateCurrentTime(long currentTime) {
        if (this.currentTime == currentTime) return;

        this.currentTime = currentTime;

        CaptionItem clip = captionList.findCaptionAtTime(currentTime);
        boolean shouldCallback = false;
        if (captionModel.getTemplateIndex() == 0) {
            if ((clip == null && currentCaption != null) ||
                    (clip != null && !clip.equals(currentCaption))) {
                previewState.clear();
                String src = clip == null ? null : clip.getS();
                String trans = clip == null ? null : clip.getT();
                if (isSrcShown()) {
                    previewState.edit.text = src == null ? EMPTY_TEXT : src;
                    previewState.type = TYPE_SRC;
                    shouldCallback = true;
                }

                if (isTransShown()) {
                    previewState.edit.translationText = trans == null ? EMPTY_TEXT : trans;
                    // Types add up: with both sides shown, 1 from the source branch plus 2 gives
                    // 3.
                    previewState.type = previewState.type + TYPE_TRANS;
                    shouldCallback = true;
                }
            }
        } else {
            if (effectManager == null) {
                // Code 9 matches no case, so the call only starts rendering when captions are
                // loaded and nothing is hidden.
                updateSingleAttribute(9, isTransShown());
            }
            if (effectManager != null) {
                effectManager.notifyCurrentTimeChange((int) currentTime);
                refreshEffectPreview();
            }
        }
        // The pointer is updated after the comparison above, which needs the old value.
        currentCaption = clip;

        if (shouldCallback) {
            previewState.textPreview = true;
            previewCallback.call(previewState);
        }
    }

    @Override
    public int getFontSizeIndex(boolean trans) {
        return fontModel.getFontSizeIndex(trans);
    }

    @Override
    public List<MusicalTextColorItem> getAltTextColors() {
        return captionModel.getAltTextColors();
    }

    /**
     * A style font id above 0 is applied to the shown side first. From text mode the switch goes
     * through applyEffectChange, which hides the text preview; within effect mode only the index
     * and selection change and refreshPreviewFor pushes the new config.
     */
    public void applyDynamicLyric(int id) {
        boolean isTrans = isTransShown();
        long fontFromStyle = captionModel.getFontIdOf(id, isTrans,
                languageManager.getDisplayLang(isTrans));

        if (fontFromStyle > 0) {
            fontModel.applyFontFamily(fontFromStyle, isTrans, null);
        }

        if (captionModel.getTemplateIndex() == 0) {
            applyEffectChange(3,
                    id, isTrans);
        } else {
            captionModel.setTemplateIndex(3);
            captionModel.setSelection(id, isTrans);
            refreshPreviewFor(isTrans);
        }
    }

    @Override
    public List<RemoteTemplatePackage> getRemotePackages() {
        return captionModel.getRemotePackages();
    }

    @Override
    public ClipTimeData cutClip(ClipTimeData currentCaption, long currentTime) {
        return null;
    }

    /**
     * Wraps the caller's observer so the font change reaches the preview before completion is
     * forwarded; errors and values pass straight through, and listener may be null.
     */
    public void changeFontAndNotify(boolean isTrans, long fontFamilyId, Observer<Long> listener) {
        Observer<Long> callback = new Observer<Long>() {
            @Override
            public void onCompleted() {
                updateSingleAttribute(2, isTrans);
                if (listener != null) {
                    listener.onCompleted();
                }
            }

            @Override
            public void onError(Throwable e) {
                if (listener != null) {
                    listener.onError(e);
                }
            }

            @Override
            public void onNext(Long ret) {
                if (listener != null) {
                    listener.onNext(ret);
                }
            }
        };
        fontModel.applyFontFamily(fontFamilyId, isTrans, callback);
    }

    @Override
    public List<DynamicLyricItem> getDynamicLyricItems() {
        return captionModel.getDynamicLyricItems();
    }

    public void changeFontSize(boolean isTrans, int fontSizeIndex) {
        // Size is chosen by index in the font model, then pushed as code 3.
        fontModel.setFontSizeIndex(fontSizeIndex, isTrans);
        updateSingleAttribute(3, isTrans);
    }

    @Override
    public List<MusicalDanceElementItem> getMusicalDanceElements() {
        return captionModel.getMusicalDanceElements();
    }

    /**
     * Same switching rules as applyDynamicLyric, with type 1 and no font change.
     */
    public void applyKaraokeId(int id) {
        boolean isTrans = isTransShown();
        if (captionModel.getTemplateIndex() == 0) {
            applyEffectChange(1, id, isTrans);
        } else {
            captionModel.setTemplateIndex(1);
            captionModel.setSelection(id, isTrans);
            refreshPreviewFor(isTrans);
        }
    }

    @Override
    public List<DstLang> getDstLangs() {
        // Created on demand so destination languages can be read before init.
        if (languageManager == null) {
            LogUtils.logMessage(TAG, "getDstList mLanguageManager == null");
            languageManager = new CaptionOrderState();
        }

        return this.languageManager.getDstLangs();
    }

    public void setCaptionClipDuration(long duration) {
        this.captionList.setClipDuration(duration);
    }

    @Override
    public int getMaxFontSize() {
        return this.fontModel.getMaxFontSize();
    }

    public void updateTextColorIndex(int colorIndex) {
        this.captionModel.setTextColorIndex(colorIndex);
        // Text color only affects effect rendering, so text mode pushes nothing.
        if (captionModel.getTemplateIndex() != 0) {
            updateSingleAttribute(6, isTransShown());
        }
    }

    @Override
    public List<KaraokeItem> getKaraokeItems() {
        return captionModel.getKaraokeItems();
    }

    /**
     * Same switching rules as applyKaraokeId, with type 2.
     */
    public void applyMusicalId(int id) {
        boolean isTrans = isTransShown();
        if (captionModel.getTemplateIndex() == 0) {
            applyEffectChange(2, id, isTrans);
        } else {
            captionModel.setTemplateIndex(2);
            captionModel.setSelection(id, isTrans);
            refreshPreviewFor(isTrans);
        }
    }

    @Override
    public long getFontIdOfStyle(int id) {
        // Falls back to the shown side's current font when the style gives no positive font id.
        long fontId = captionModel.getFontIdOf(id, isTransShown(), languageManager.getDisplayLang(isTransShown()));
        if (fontId > 0) {
            return fontId;
        }
        return fontModel.getFontId(isTransShown());
    }

    public CaptionItem createCurrentCaption() {
        // The new caption starts at the playhead and becomes current; it is also added to a
        // running effect manager.
        CaptionItem item = currentCaption = captionList.insertCaption(currentTime,
                isSpecialReco(recoType) ? LONG_DURATION_MS : SHORT_DURATION_MS);
        if (effectManager != null) {
            effectManager.addCaption(item);
        }
        return currentCaption;
    }

    public void updateShadowColor(int shadowColor) {
        this.captionModel.setShadowColor(shadowColor);
        // Like text color, shadow color only matters in effect mode.
        if (captionModel.getTemplateIndex() != 0) {
            updateSingleAttribute(7, isTransShown());
        }
    }

    @Override
    public int getMinFontSize() {
        return fontModel.getMinFontSize();
    }

    /**
     * Margins are in pixels; buildConfig turns them into fractions of width and height. In text
     * mode code 12 returns without pushing.
     */
    public void updateMargins(int marginH, int top2Top, int marginV, boolean horizontal, boolean isTrans) {
        layoutModel.setMarginH(marginH, isTrans);
        layoutModel.setMarginV(marginV, isTrans);
        layoutModel.setMarginTop2Top(top2Top, isTrans);
        layoutModel.setCenterHorizontal(horizontal, isTrans);

        updateSingleAttribute(12, isTrans);
    }

    /**
     * Only a new positive id triggers prepareConfigs; the same id does nothing.
     */
    public void updateOrderId(long orderId) {
        if (orderId != this.orderId) {
            this.orderId = orderId;
            if (orderId > 0) {
                prepareConfigs();
            }
        }
    }

    @Override
    public List<FontItem> getFonts(boolean isTrans) {
        return fontModel.getFonts(isTrans);
    }

    /**
     * Edits the caption under the playhead, looking it up if no caption is current; with none
     * there this throws.
     */
    public void updateCaptionText(String text, boolean isTrans) {

        if (currentCaption == null) {
            currentCaption = captionList.findCaptionAtTime(currentTime);
            if (currentCaption == null) {
                throw new IllegalStateException("current don't have caption, cannot change");
            }
        }

        if (isTrans) {
            currentCaption.setT(text);
        } else {
            // Changing the getS() value clears word timings, which belong to the old value; an
            // equal non-empty value keeps them.
            if (StringUtils2.isEmpty(currentCaption.getS())
                    || !currentCaption.getS().equals(text)) {
                currentCaption.getWordsDuration().clear();
            }
            currentCaption.setS(text);
        }

        updateSingleAttribute(11, isTrans);
    }

    /**
     * Selects a text template for one side. When the template has no font (id below 0) or the
     * language pairing matches, the switch happens at once and the listener gets the template id
     * and completion synchronously. Otherwise the template's font is applied first and the switch
     * waits for it.
     */
    public void changeTemplate(boolean isTrans, int newTemplateId, Observer<Long> listener) {
        long templateFontId = captionModel.getTemplateFontId(newTemplateId);

        if (templateFontId < 0 || languageManager.normalizeLang(languageManager.getLangFor(isTrans)) == 1
                && languageManager.getDisplayLang(isTrans) == 2) {
            if (captionModel.getTemplateIndex() != 0) {
                applyEffectChange(0, newTemplateId, isTrans);
            } else {
                captionModel.setSelection(newTemplateId, isTrans);
                updateSingleAttribute(4, isTrans);
            }

            if (listener != null) {
                listener.onNext((long) newTemplateId);
                listener.onCompleted();
            }
        } else {
            changeFontAndNotify(isTrans, templateFontId, new Observer<Long>() {
                @Override
                public void onCompleted() {
                    if (captionModel.getTemplateIndex() != 0) {
                        applyEffectChange(0, newTemplateId, isTrans);
                    } else {
                        captionModel.setSelection(newTemplateId, isTrans);
                        updateSingleAttribute(4, isTrans);
                    }

                    if (listener != null) {
                        listener.onCompleted();
                    }
                }

                @Override
                public void onError(Throwable e) {
                    if (listener != null) {
                        listener.onError(e);
                    }
                }

                @Override
                public void onNext(Long aLong) {
                    if (listener != null) {
                        // The template id is forwarded instead of the font value, so listeners
                        // always receive the template id.
                        listener.onNext((long) newTemplateId);
                    }
                }
            });
        }
    }

    @Override
    public int getLangOf(boolean isTrans) {
        return languageManager.getLangFor(isTrans);
    }

    @Override
    public int getDynamicLyricIdOf(boolean isTrans) {
        return getTypeCount(3, isTrans);
    }

    /**
     * id 0 turns the side on, any other value turns it off; nothing happens if the flag is already
     * in that state.
     */
    public void toggleDisplayFlag(boolean isTrans, long id) {
        boolean shouldCheck = id == 0;

        int checkedFlag = isTrans ? DISPLAY_TRANS : DISPLAY_SRC;

        boolean isChecked = (displayFlags & checkedFlag) != 0;
        // 只在check状态开关变化时刷新预览
        if ((shouldCheck && !isChecked) || (!shouldCheck && isChecked)) {
            displayFlags = shouldCheck ? (displayFlags | checkedFlag) : (displayFlags & ~checkedFlag);
            if (shouldCheck) {
                // With both sides shown, effect mode switches to text template 0, since effects
                // render one side; in text mode any selection whose package id isn't "0" is reset
                // to 0.
                if ((displayFlags & DISPLAY_SRC) != 0
                        && (displayFlags & DISPLAY_TRANS) != 0) {
                    if (captionModel.getTemplateIndex() != 0) {
                        applyEffectChange(0, 0, !isTrans);
                    } else {
                        if (!"0".equals(captionModel.findPackageByTemplateId(captionModel.getSelection(isTrans)).getId())) {
                            captionModel.setSelection(0, isTrans);
                        }
                        if (!"0".equals(captionModel.findPackageByTemplateId(captionModel.getSelection(!isTrans)).getId())) {
                            captionModel.setSelection(0, !isTrans);
                            updateSingleAttribute(4, !isTrans);
                        }
                    }
                }
                refreshPreviewFor(isTrans);
            } else {
                // Turning a side off pushes only an invisible state for it.
                previewState.clear();
                previewState.textPreview = captionModel.getTemplateIndex() == 0;
                previewState.type = isTrans ? TYPE_TRANS : TYPE_SRC;
                previewState.visible = false;
                previewCallback.call(previewState);
            }
        }
    }

    @Override
    public String getPackageId(boolean isTrans) {
        // Text mode looks up the selected template's package; effect mode always reports "0".
        if (captionModel.getTemplateIndex() == 0) {
            return TemplateManager.getInstance().getPackageIdByTemplateId(
                    String.valueOf(captionModel.getSelection(isTrans))
            );
        } else {
            return "0";
        }
    }

    public boolean hasCurrentCaption() {
        return currentCaption != null;
    }

    /**
     * Requests a translation from the source language to targetLang; the side's font list and
     * default font change at once. When the translation completes, the language is stored and the
     * flag is cleared and re-toggled on, forcing text mode since both sides then show.
     */
    public void changeTransLanguage(int targetLang, Observer<Long> listener) {
        Observer<Long> callback = new Observer<Long>() {
            @Override
            public void onCompleted() {
                languageManager.setLangFor(targetLang, true);
                // Clearing the flag first guarantees toggleDisplayFlag sees an off-to-on change
                // and runs its both-sides rules.
                displayFlags = displayFlags & ~DISPLAY_TRANS;
                if (captionModel.getTemplateIndex() != 0) {
                    applyEffectChange(0, 0, false);
                }
                toggleDisplayFlag(true, 0);
                if (listener != null) {
                    listener.onCompleted();
                }
            }

            @Override
            public void onNext(Long aLong) {
                if (listener != null) {
                    listener.onNext(aLong);
                }
            }

            @Override
            public void onError(Throwable e) {
                if (listener != null) {
                    listener.onError(e);
                }
            }
        };
        captionList.subscribeTranslation(orderId,
                languageManager.getLangFor(false), targetLang, callback);

        fontModel.setFonts(languageManager.normalizeLang(targetLang), true);

        fontModel.applyFontFamily(
                FontManager.getInstance().getDefaultFontId(targetLang, languageManager.getDstLangs()),
                true, null);
    }

    @Override
    public int getEffectType() {
        return captionModel.getTemplateIndex();
    }

    @Override
    public List<TemplateItem> getTemplateItems(String templatePackageId) {
        return captionModel.getTemplateItems(templatePackageId);
    }

    /**
     * Stores the new video path in the order's Works row; throws when there is no order or no row.
     */
    public void updateVideoPath(String videoPath) {
        if (orderId >= 0) {
            Works works = DBManager.getInstance().queryWorksById(orderId);
            if (works == null) {
                throw new IllegalArgumentException("works = null, order id = " + orderId);
            }

            works.setVideoPath(videoPath);
            DBManager.getInstance().updateWork(works);
        } else {
            throw new IllegalArgumentException("don't have orderId now");
        }
    }

    @Override
    public boolean isTransShown() {
        return (displayFlags & DISPLAY_TRANS) != 0;
    }

    public boolean isCurrentCaptionEmpty() {
        // No current caption counts as not empty; otherwise both getS() and getT() must be empty.
        if (currentCaption == null) return false;
        return StringUtils2.isEmpty(currentCaption.getS())
                && StringUtils2.isEmpty(currentCaption.getT());
    }

    @Override
    public long getFontId(boolean isTrans) {
        return fontModel.getFontId(isTrans);
    }

    public void downloadTemplatePackage(String packageId, Observer<String> listener) {
        captionModel.downloadRemotePackage(packageId, listener);
    }

    @Override
    public int getTextColorIndex() {
        return captionModel.getTextColorIndex();
    }

    @Override
    public boolean isSrcShown() {
        return (displayFlags & DISPLAY_SRC) != 0;
    }

    public Intent buildEditIntent() {
        Intent intent = new Intent();
        // Captions travel as Gson JSON; the translation language goes under "isSingleLanguage" and
        // the source language under "captionSrcLanguage".
        intent.putExtra("captionListStr", new Gson().toJson(captionList.getCaptions()));
        intent.putExtra("BatchEditingExtraOrderId", orderId);
        intent.putExtra("isSingleLine", captionModel.isEditable());
        intent.putExtra("isSingleLanguage", transConfig.getLang());
        intent.putExtra("captionSrcLanguage", srcConfig.getLang());
        intent.putExtra("currentTime", currentTime);
        return intent;
    }

    @Override
    public List<TemplatePackage> getLocalPackages() {
        return captionModel.getLocalPackages();
    }

    @Override
    public int getShadowColorValue() {
        return captionModel.getShadowColorValue();
    }

    /**
     * Rebuilds the side's config from the models before returning the shared instance.
     */
    @Override
    public CaptionConfigEntity getConfig(boolean isTrans) {
        buildConfig(isTrans);
        return isTrans ? transConfig : srcConfig;
    }

    public String getCaptionText(long currentTime, boolean trans) {

        // Checks the current caption first and searches the list only when it doesn't cover the
        // time; null means no caption there.
        if (isCaptionAt(currentTime)) {
            return trans ? currentCaption.getT() : currentCaption.getS();
        } else {
            CaptionItem clip = captionList.findCaptionAtTime(currentTime);
            return clip == null ? null : (trans ? clip.getT() : clip.getS());
        }
    }

    @Override
    public List<MusicalTextColorItem> getTextColors() {
        return captionModel.getTextColors();
    }

    /**
     * Returns null without an order. Effect settings come from the source config when it has an
     * effect, otherwise from the translation config.
     */
    public Intent buildAssIntent(int scaledSize) {
        if (orderId < 0) return null;
        Intent intent = new Intent();

        intent.putExtra("orderId", orderId);

        boolean effectEnabled = isSrcShown() && captionModel.getTemplateIndex() != 0;
        boolean effectEnabledTrans = isTransShown() && captionModel.getTemplateIndex() != 0;

        intent.putExtra("effectEnabled", effectEnabled);
        intent.putExtra("effectEnabledTrans", effectEnabledTrans);
        intent.putExtra("fontSizeOnVideoWidth", srcConfig.getFontSizeOnVideoWidth());

        if (effectEnabled || effectEnabledTrans) {
            CaptionConfigEntity entity;
            if (effectEnabled) {
                entity = srcConfig;
            } else {
                entity = transConfig;
            }

            AssEffectSettings settings = new AssEffectSettings();
            settings.colorTop = entity.getColorTop();
            settings.colorBottom = entity.getColorBottom();
            // Font size is rescaled to the output width: 48 saved at width 720 with scaledSize
            // 1080 gives 48 * 1080 / 720 = 72.
            settings.fontSize = entity.getFontSize() * scaledSize / entity.getFontSizeOnVideoWidth();
            settings.fontFamilyName = entity.getFontFamilyName();
            // A font family named "default" is replaced with a fixed family name.
            if ("default".equals(settings.fontFamilyName)) {
                settings.fontFamilyName = "Alibaba PuHuiTi B";
            }
            settings.marginH = entity.getMarginH();
            settings.marginV = entity.getMarginV();
            settings.centerHorizontal = entity.isCenterHorizontal();
            settings.fontId = entity.getFontFamilyId();
            settings.musicalId = entity.getMusicalId();
            settings.musicalColor = entity.getMusicalColor();
            settings.musicalDownColor = entity.getMusicalDownColor();
            intent.putExtra("assEffectSettings", settings);
        }

        // For recoType 2 or 6 a stored ".json.tmp" path is shortened to the final ".json" path so
        // later loads use that file.
        if (isSpecialReco(recoType)) {
            Works works = DBManager.getInstance().queryWorksById(orderId);
            if (works != null && works.getSrtJsonLocalPath().endsWith(".json.tmp")) {
                works.setSrtJsonLocalPath(works.getSrtJsonLocalPath().substring(0,
                        works.getSrtJsonLocalPath().lastIndexOf(".tmp")));
                DBManager.getInstance().updateWork(works);
            }
        }
        return intent;
    }
}
