/*
 * Holds analytics event names and parameter keys, plus helpers that turn typed values into
 * string-to-string maps and pass them to sendEvent with an event name. Each helper builds a fresh
 * HashMap per call, so no two sends share a map. Numbers are converted with String.valueOf.
 * buildParamMap and reportWithParam cover the one-parameter case. logExportVoiceVideo and
 * buildEffectParams record one id chosen by effect type, and the static debugEnabled flag gates
 * logging. All constants are compile-time strings, so their place in the class does not limit
 * where they are used.
 */
package cn.norvofen.bigcaption.utils;

import android.text.TextUtils;

import java.util.HashMap;
import java.util.Map;

public class WindowUtils {

    /**
     * Each show, agree and oppose triple below names the events of one dialog. As with most fields
     * here, the value equals the field name.
     */
    public static final String showPrivacyWin = "showPrivacyWin";//协议弹窗 隐私
    public static final String clickAgreePrivacy = "clickAgreePrivacy";
    public static final String clickOpposePrivacy = "clickOpposePrivacy";

    /**
     * Same show, agree and oppose pattern for the device ID dialog.
     */
    public static final String showGetDeviceIDWin = "showGetDeviceIDWin";
    public static final String clickAgreeGetDeviceID = "clickAgreeGetDeviceID";
    public static final String clickOpposeGetDeviceID = "clickOpposeGetDeviceID";

    /**
     * Same pattern for the file storage dialog.
     */
    public static final String showFileStoreWin = "showFileStoreWin";
    public static final String clickAgreeFileStore = "clickAgreeFileStore";
    public static final String clickOpposeFileStore = "clickOpposeFileStore";

    public static final String clickAutomaticIdentifySong = "clickAutomaticIdentifySong";//自动识别歌曲信息
    /**
     * Most values in this class are sent exactly as written, so renaming a field keeps reports
     * intact, while changing a value starts a new event name.
     */
    public static final String showEditPage = "showEditPage";
    public static final String clickExtractMusicFromVideo = "clickExtractMusicFromVideo";
    public static final String clickExportBtn = "clickExportBtn";
    public static final String clickManualSearchSong = "clickManualSearchSong";
    public static final String clickSearchSongFromEditPage = "clickSearchSongFromEditPage";
    public static final String clickEditPlayBtn = "clickEditPlayBtn";
    public static final String clickEditStopBtn = "clickEditStopBtn";
    public static final String clickFullScreenBtn = "clickFullScreenBtn";
    public static final String clickFullScreenPlayBtn = "clickFullScreenPlayBtn";
    public static final String clickFullScreenStopBtn = "clickFullScreenStopBtn";
    public static final String clickSmallScreenBtn = "clickSmallScreenBtn";
    public static final String clickAdjustTimeFromEditCaptionPage = "clickAdjustTimeFromEditCaptionPage";
    public static final String clickCancellationOfAccount = "clickCancellationOfAccount";

    public static final String checkAutoPlayBtn = "checkAutoPlayBtn";
    public static final String checkCloseAutoPlayBtn = "checkCloseAutoPlayBtn";
    public static final String clickExportFinish = "clickExportFinish";
    public static final String clickContinueExport = "clickContinueExport";

    /**
     * Rate-app dialog events: three click outcomes plus the show event.
     */
    public static final String clickGoodInRateAppWin = "clickGoodInRateAppWin";
    public static final String clickBadInRateAppWin = "clickBadInRateAppWin";
    public static final String clickCloseRateAppWin = "clickCloseRateAppWin";
    public static final String showRateAppWin = "showRateAppWin";
    public static final String showVIPNoMarkExport = "showVIPNoMarkExport";


    public static final String clickProduction = "clickProduction";
    public static final String clickExtractMusicBtn = "clickExtractMusicBtn";
    public static final String clickPlayOnSetST = "clickPlayOnSetST";
    public static final String clickStopOnSetST = "clickStopOnSetST";
    public static final String clickPlaySingleCap = "clickPlaySingleCap";
    public static final String clickSongSearchResult = "clickSongSearchResult";

    public static final String clickIncrease60Min = "clickIncrease60Min";
    public static final String clickIncrease30num = "clickIncrease30num";
    public static final String clickSongStart = "clickSongStart";
    public static final String autoPlaySingleCap = "autoPlaySingleCap";
    public static final String showSongNotRecognized = "showSongNotRecognized";

    public static final String clickUseBtn = "clickUseBtn";
    public static final String showSearchSongPage = "showSearchSongPage";
    public static final String clickSearchSongAgain = "clickSearchSongAgain";
    public static final String clickSearchSongsManually = "clickSearchSongsManually";
    public static final String clickPlayMusicBtn = "clickPlayMusicBtn";
    public static final String clickPauseMusicBtn = "clickPauseMusicBtn";

    public static final String clickVideoMusicItem = "clickVideoMusicItem";
    public static final String clickMyProductionTitle = "clickMyProductionTitle";
    public static final String clickMyProductionItem = "clickMyProductionItem";
    public static final String clickMyProductionItemEdit = "clickMyProductionItemEdit";
    public static final String clickMyProductionItemMore = "clickMyProductionItemMore";

    public static final String clickMyProductionItemDelete = "clickMyProductionItemDelete";
    public static final String clickSearchSong = "clickSearchSong";
    public static final String clickConfirmDeleteBtn = "clickConfirmDeleteBtn";
    public static final String clickResultForAdvancedPage = "clickResultForAdvancedPage";

    public static final String clickEditCaptionWithoutRecoFromSongSearh = "clickEditCaptionWithoutRecoFromSongSearh";
    public static final String clickBuyVipNoMark = "clickBuyVipNoMark";
    public static final String clickVideoPreviewMusic = "clickVideoPreviewMusic";

    public static final String clickVocalRecognition = "clickVocalRecognition";//人声识别
    public static final String clickAddMusicBtn = "clickAddMusicBtn";
    public static final String showAddMusicPage = "showAddMusicPage";

    public static final String showSetSongStartTimePage = "showSetSongStartTimePage";
    public static final String clickVideoPreviewStop = "clickVideoPreviewStop";
    public static final String clickVideoPreviewPlay = "clickVideoPreviewPlay";

    public static final String clickSetSongStartPoint = "clickSetSongStartPoint";
    public static final String clickShareWeChatWin = "clickShareWeChatWin";
    public static final String clickShareQQWin = "clickShareQQWin";
    public static final String clickShareMoreWin = "clickShareMoreWin";
    public static final String clickCaptionContent = "clickCaptionContent";
    public static final String clickCaptionStyle = "clickCaptionStyle";
    public static final String clickMusicBtn = "clickMusicBtn";

    /**
     * These values start with an upper-case T, unlike the field names, so the strings sent are
     * TurnOnVideoSound and TurnOffVideoSound.
     */
    public static final String turnOnVideoSound = "TurnOnVideoSound";
    public static final String turnOffVideoSound = "TurnOffVideoSound";

    public static final String clickRenameMusicBtn = "clickRenameMusicBtn";
    public static final String clickConfirmRenameBtn = "clickConfirmRenameBtn";
    public static final String clickDeleteBtn = "clickDeleteBtn";
    public static final String clickStartExportBtn = "clickStartExportBtn";
    public static final String clickContinueEdit = "clickContinueEdit";

    public static final String clickFinishProductionTitle = "clickFinishProductionTitle";
    public static final String clickFinishProductionItemMore = "clickFinishProductionItemMore";
    public static final String clickFinishProductionItemShare = "clickFinishProductionItemShare";
    public static final String clickFinishProductionItemDelete = "clickFinishProductionItemDelete";
    public static final String clickProductionDetailPlay = "clickProductionDetailPlay";
    public static final String clickProductionDetailStop = "clickProductionDetailStop";

    public static final String clickProductionDetailShare = "clickProductionDetailShare";
    public static final String clickImportVideo = "clickImportVideo";
    public static final String clickHome = "clickHome";
    /**
     * The value uses underscores, click_video_course, rather than the field name.
     */
    public static final String clickVideoCourse = "click_video_course";
    public static final String clickFinishProductionItem = "clickFinishProductionItem";
    public static final String clickMine = "clickMine";
    public static final String showVipPage = "showVipPage";

    public static final String clickStartWork = "clickStartWork";

    public static final String clickAddCaptionBtn = "clickAddCaptionBtn";
    public static final String clickSharedouyinWin = "clickSharedouyinWin";
    public static final String clickSharekuaishouWin = "clickSharekuaishouWin";
    public static final String clickLocalNumOneKeyLogin = "clickLocalNumOneKeyLogin";
    public static final String showLocalNumOneKeyLoginPage = "showLocalNumOneKeyLoginPage";

    public static final String clickVDirectEdit = "clickVDirectEdit";
    public static final String clickSplitMusicBtn = "clickSplitMusicBtn";
    public static final String clickDeleteMusicBtn = "clickDeleteMusicBtn";
    public static final String moveMusicLeftTimeLine = "moveMusicLeftTimeLine";
    public static final String moveMusicRightTimeLine = "moveMusicRightTimeLine";
    public static final String clickMoreTemplateBtn = "clickMoreTemplateBtn";

    public static final String clickTraditional = "clickTraditional";
    public static final String clickSimplified = "clickSimplified";
    public static final String showAdvancedSearchPage = "showAdvancedSearchPage";
    public static final String clickStartSearchForAdvancedPage = "clickStartSearchForAdvancedPage";
    public static final String clickAddCaption = "clickAddCaption";
    public static final String clickCaptionBtn = "clickCaptionBtn";
    public static final String clickCaptionEffectBtn = "clickCaptionEffectBtn";


    public static final String clickEditAllBtn = "clickEditAllBtn";
    public static final String clickBreakUpTwo = "clickBreakUpTwo";
    public static final String clickTopTogether = "clickTopTogether";
    public static final String clickBuyVipFromEditCaptionActivity = "clickBuyVipFromEditCaptionActivity";
    public static final String clickSaveEditCaption = "clickSaveEditCaption";
    public static final String clickMusicTimelineAdjust = "clickMusicTimelineAdjust";
    public static final String clickBottomTogether = "clickBottomTogether";
    public static final String clickCaptionTimelineAdjust = "clickCaptionTimelineAdjust";
    public static final String showAddCaptionPage = "showAddCaptionPage";

    public static final String clickCaptionTemplateBtn = "clickCaptionTemplateBtn";
    public static final String clickMultiLine = "clickMultiLine";
    public static final String clickSaveEffect = "clickSaveEffect";

    public static final String clickWechatLogin = "clickWechatLogin";
    public static final String clickQQLogin = "clickQQLogin";
    public static final String clickResetPwd = "clickResetPwd";
    public static final String showResetPwdPage = "showResetPwdPage";
    public static final String showPasswordLoginPage = "showPasswordLoginPage";
    public static final String clickVCodeBtn = "clickVCodeBtn";
    /**
     * The values contain underscores, clickLogin_Pwd and clickLogin_Vcode, unlike their field
     * names.
     */
    public static final String clickLoginPwd = "clickLogin_Pwd";
    public static final String clickLoginVcode = "clickLogin_Vcode";
    public static final String showVCodeLoginPage = "showVCodeLoginPage";

    public static final String clickMixedAudio = "clickMixedAudio";
    public static final String clickMusicAudio = "clickMusicAudio";
    public static final String clickVideoAudio = "clickVideoAudio";
    public static final String clickPlayWholeAudio = "clickPlayWholeAudio";
    public static final String clickDefineOnContentArea = "clickDefineOnContentArea";
    public static final String showAudioSelectionWin = "showAudioSelectionWin";
    public static final String submitSpeechRecognition = "submitSpeechRecognition";//上传语音识别
    public static final String showSubmitSpeechRecognition = "showSubmitSpeechRecognition";//显示上传语音识别
    /**
     * Private: only reportSubmitMusicRecognition sends this event, after it remaps the source id.
     */
    private static final String submitMusicRecognition = "submitMusicRecognition";//上传音乐识别
    public static final String showContentArea = "showContentArea";
    public static final String contentId = "contentId";
    public static final String clickMusicRecognition = "clickMusicRecognition";//音乐识别
    public static final String showsubmitMusicRecognition = "showsubmitMusicRecognition";//显示上传音乐识别
    public static final String showGetLyricsWin = "showGetLyricsWin";//获取音乐歌词弹窗
    public static final String showRenameWin = "showRenameWin";//显示重命名弹框

    public static final String clickVipFromDynamic = "clickVipFromDynamic";
    public static final String showVIPDynamicWin = "showVIPDynamicWin";
    public static final String clickEditCaptionBtn = "clickEditCaptionBtn";// 点编辑字幕

    public static final String showJumpVoiceRecognition = "showJumpVoiceRecognition";
    public static final String clickJumpVoiceRecognition = "clickJumpVoiceRecognition";
    public static final String clickKnowOnSongNotRecognized = "clickKnowOnSongNotRecognized";

    /**
     * These values are capitalised, for example BothSongInformationAndLyricsExist, so they differ
     * in case from their field names.
     */
    public static final String bothSongInformationAndLyricsExist = "BothSongInformationAndLyricsExist";
    public static final String noSongInformationEvent = "NoSongInformationEvent";
    public static final String existSongInformationNoLyricsEvent = "ExistSongInformationNoLyricsEvent";

    /**
     * In this class it serves only as the Logger tag in logExportVoiceVideo, not as an event name.
     */
    public static final String umUtils = "UMUtils";
    public static final String showExportSetWin = "showExportSetWin";
    public static final String moveCaptionLocation = "moveCaptionLocation";
    public static final String clickDynamicLyrics = "clickDynamicLyrics";
    public static final String clickSingleLine = "clickSingleLine";
    public static final String clickOnePointFiveSpeed = "clickOnePointFiveSpeed";

    public static final String clickOnePointTwoSpeed = "clickOnePointTwoSpeed";
    public static final String clickOneSpeed = "clickOneSpeed";
    public static final String moveCaptionLeftTimeLine = "moveCaptionLeftTimeLine";
    public static final String moveCaptionRightTimeLine = "moveCaptionRightTimeLine";

    /**
     * These values differ from their field names. reportRegister sends __register, and
     * reportVipBuySuccess sends VIP_buy_success.
     */
    public static final String registerEvent = "__register";
    public static final String vipBuySuccess = "VIP_buy_success";
    public static final String vipBuySuccessAll = "VIP_buy_success_All";

    /**
     * Private parameter key, used only by reportWordLimitConfirm.
     */
    private static final String wordLimitKey = "wordLimit";

    public static final String clickWordLimitModifyConfirm = "clickWordLimitModifyConfirm";

    /**
     * Event sent by reportPaymentFinished with the keys userid, orderid, item and amount.
     */
    public static final String finishPaymentEvent = "__finish_payment";
    /**
     * Public and mutable. It defaults to false, so logExportVoiceVideo writes nothing until a
     * caller sets it.
     */
    public static boolean debugEnabled = false;
    /**
     * Each id becomes decimal text, and amount uses Double.toString: 6 becomes 6.0, 0.1 stays 0.1,
     * and 1e7 becomes 1.0E7.
     */
    public static void reportPaymentFinished(long userId, long orderId, long itemId, double amount) {
        HashMap<String, String> map = new HashMap<>();
        map.put("userid", String.valueOf(userId));
        map.put("orderid", String.valueOf(orderId));
        map.put("item", String.valueOf(itemId));
        map.put("amount", String.valueOf(amount));
        sendEvent(finishPaymentEvent, map);
    }

    /**
     * Reads the flag on every call, so setting debugEnabled takes effect at once.
     */
    public static boolean isDebug() {
        return debugEnabled;
    }

    public static void sendEvent(String event, HashMap<String, String> map) {
    }

    /**
     * Returns a new single-entry map on each call, so callers may add more keys before sending.
     * HashMap accepts a null key or value.
     */
    public static HashMap<String, String> buildParamMap(String key, String value) {
        final HashMap<String, String> map = new HashMap<>();
        map.put(key, value);
        return map;
    }

    public static void ignoreIfEmpty(String event) {
        if (TextUtils.isEmpty(event)) return;
    }

    /**
     * One-parameter shortcut that sends the event with the map {key=value}.
     */
    public static void reportWithParam(String event, String key, String value) {
        sendEvent(event, buildParamMap(key, value));
    }

    /**
     * The long is formatted with String.valueOf, so -5 is sent as the text -5.
     */
    public static void reportWithLongValue(String event, String key, long value) {
        reportWithParam(event, key, String.valueOf(value));
    }

    /**
     * If key1 equals key2, value2 overwrites value1 and the map holds one entry.
     */
    public static void reportWithParams(String event, String key1, String value1, String key2, String value2) {
        HashMap<String, String> map = new HashMap<>();
        map.put(key1, value1);
        map.put(key2, value2);
        sendEvent(event, map);
    }


    /**
     * The int cast drops the fraction toward zero and saturates outside int range. 12.9 gives 12,
     * -3.7 gives -3, 1e10 gives 2147483647, and NaN gives 0.
     */
    public static void reportCaptionLocation(double x, double y) {
        HashMap<String, String> map = new HashMap<>();
        map.put("xoffset", String.valueOf((int) (x)));
        map.put("yoffset", String.valueOf((int) (y)));
        sendEvent(moveCaptionLocation, map);
    }

    /**
     * The banner id goes under the key bannerID. showHomeBanner is declared further down, but as a
     * constant it is usable here.
     */
    public static void reportHomeBanner(long bannerId) {
        final HashMap<String, String> map = buildParamMap("bannerID", String.valueOf(bannerId));
        sendEvent(showHomeBanner, map);
    }

    /**
     * Same bannerID key as reportHomeBanner, sent with the click event.
     */
    public static void reportBannerClick(long bannerId) {
        sendEvent(clickBannerBtn, buildParamMap("bannerID", String.valueOf(bannerId)));
    }

    public static final String showHomeBanner = "showHomeBanner";
    public static final String clickBannerBtn = "clickBannerBtn";

    /**
     * The new user id is sent as decimal text under userid with the __register event.
     */
    public static void reportRegister(long newRegisterUserID) {
        sendEvent(registerEvent, buildParamMap("userid", String.valueOf(newRegisterUserID)));
    }

    /**
     * The boolean is encoded as 1 or 0 rather than true or false.
     */
    public static void reportStartPointScroll(boolean hasScrollWave) {
        HashMap<String, String> map = new HashMap<>();
        map.put("hasScrollWave", hasScrollWave?"1":"0");
        sendEvent(clickSetSongStartPoint, map);
    }

    public static void reportShowExportSetWin() {
        ignoreIfEmpty(showExportSetWin);
    }

    public static final String exportVoiceVideoMod = "exportVoiceVideoMod";//提交视频配音
    public static final String exportSongVideoMod = "exportSongVideoMod";//提交视频音乐

    /**
     * Builds the export parameter map and writes it only to the debug log. effectType selects
     * which single id goes into the map.
     */
    public static void logExportVoiceVideo(int effectType, int karaokeModeIndex, int smallTheater, int dubSingingId, int introDanmuId, long inexistenceModeId) {
        Map<String, String> param = new HashMap<>();
        param.put("effectType", String.valueOf(effectType));
        // 0 records smallTheater as templateId, 1 records karaokeModeIndex as karaokeId, 2 records
        // dubSingingId as musicalElementId, and 3 records introDanmuId as dynamicLyricsId. Any
        // other type adds nothing beyond effectType.
        switch (effectType) {
            case 0:
                param.put("templateId", String.valueOf(smallTheater));
                break;
            case 1:
                param.put("karaokeId", String.valueOf(karaokeModeIndex));
                break;
            case 2:
                param.put("musicalElementId", String.valueOf(dubSingingId));
                break;
            case 3:
                param.put("dynamicLyricsId", String.valueOf(introDanmuId));
                break;
        }
        // A negative id means no font, while 0 is still recorded. For example, effectType 1,
        // karaoke 4 and font -1 give {effectType=1, karaokeId=4}.
        if (inexistenceModeId >= 0) {
            param.put("font", String.valueOf(inexistenceModeId));
        }
        // The map is built before this check, but it reaches the log only when debugEnabled is
        // true.
        if (!isDebug()) {
            return;
        }
        // The log text joins the literal prefix with the map's toString, whose entry order HashMap
        // does not fix.
        Logger.debug(umUtils, "EVENT = exportVoiceVideoModmap = " + param);
    }

    public static final String clickVideoItem = "clickVideoItem";

    /**
     * The key is dynamicLyricId, singular, which differs from the dynamicLyricsId key in the
     * export parameters.
     */
    public static void reportVipDynamicWin(int danmuId) {
        final HashMap<String, String> map = new HashMap<>();
        map.put("dynamicLyricId", String.valueOf(danmuId));
        sendEvent(showVIPDynamicWin, map);
    }

    /**
     * Same key as reportVipDynamicWin, sent with the click event.
     */
    public static void reportVipFromDynamic(int danmuId) {
        final HashMap<String, String> map = new HashMap<>();
        map.put("dynamicLyricId", String.valueOf(danmuId));
        sendEvent(clickVipFromDynamic, map);
    }

    /**
     * effectIndex goes under effectType, the same key the export parameters use for the effect
     * type.
     */
    public static void reportSaveEffect(int effectIndex) {
        final HashMap<String, String> map = new HashMap<>();
        map.put("effectType", String.valueOf(effectIndex));
        sendEvent(clickSaveEffect, map);
    }

    /**
     * The font id is sent with the clickSaveEditCaption event under fontId.
     */
    public static void reportSaveCaptionFont(long currentFontId) {
        final HashMap<String, String> map = new HashMap<>();
        map.put("fontId", String.valueOf(currentFontId));
        sendEvent(clickSaveEditCaption, map);
    }

    /**
     * The quality value is passed through as given, without conversion.
     */
    public static void reportStartExport(String exportQualityIndex) {
        final HashMap<String, String> map = new HashMap<>();
        map.put("exportQuality", exportQualityIndex);
        sendEvent(clickStartExportBtn, map);
    }

    /**
     * The key is TemplateId with a capital T, unlike templateId in the effect parameters.
     * clickSaveTemplate is declared just below.
     */
    public static void reportSaveTemplate(long templateId) {
        final HashMap<String, String> map = new HashMap<>();
        map.put("TemplateId", String.valueOf(templateId));
        sendEvent(clickSaveTemplate, map);
    }
    public static final String clickSaveTemplate = "clickSaveTemplate";

    /**
     * Uses the same selection as logExportVoiceVideo: theaterIndex for 0, mode for 1, singingIndex
     * for 2 and introIndex for 3. font is added only when currentFontId is not negative.
     */
    public static void buildEffectParams(int effectIndex, int mode, int theaterIndex, int singingIndex, int introIndex, long currentFontId) {
        Map<String, String> param = new HashMap<>();
        param.put("effectType", String.valueOf(effectIndex));
        switch (effectIndex) {
            case 0:
                param.put("templateId", String.valueOf(theaterIndex));
                break;
            case 1:
                param.put("karaokeId", String.valueOf(mode));
                break;
            case 2:
                param.put("musicalElementId", String.valueOf(singingIndex));
                break;
            case 3:
                param.put("dynamicLyricsId", String.valueOf(introIndex));
                break;
        }
        if (currentFontId >= 0) {
            param.put("font", String.valueOf(currentFontId));
        }

    }

    /**
     * The value is sent as given under the private wordLimit key.
     */
    public static void reportWordLimitConfirm(String value){
        final HashMap<String,String> map = buildParamMap(wordLimitKey,value);
        sendEvent(clickWordLimitModifyConfirm,map);
    }

    public static void reportSubmitMusicRecognition(int sourceId){
        // source 6 is reported as 1, source 2 as is, any other source negated
        if (sourceId==6){
            sourceId = 1;
        }else if (sourceId==2){

        }else {
            sourceId = -sourceId;
        }
        // For example, 6 sends 1, 2 sends 2, 5 sends -5, and 0 stays 0 because negating zero
        // changes nothing. The int widens to long before formatting.
        reportWithLongValue(submitMusicRecognition,"IdentificationType",sourceId);
    }

    /**
     * way is stored unchanged under source, and the event sent is VIP_buy_success rather than
     * vipBuySuccessAll.
     */
    public static void reportVipBuySuccess(String way) {
        final HashMap<String, String> map = new HashMap<>();
        map.put("source", way);
        sendEvent(vipBuySuccess, map);
    }

    /**
     * Show event that pairs with clickWordLimitModifyConfirm, which reportWordLimitConfirm sends.
     */
    public static final String showWordLimitModify= "showWordLimitModify";
}
