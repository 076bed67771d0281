/*
 * Backs the clip editing screen: it owns the audio, video, caption and watermark repositories,
 * publishes commands, actions and clip state through LiveData, and saves the project. initialize
 * must run first; it builds everything, registers a local broadcast receiver, then loads the
 * project JSON on an io thread and feeds FLAG_1, FLAG_2 and FLAG_8 (or FLAG_8192 on failure) into
 * setStateFlag on the main thread. setStateFlag keeps the bitmask stateFlags and emits a command
 * only once its prerequisite bits are set, so load steps and screen steps can arrive in either
 * order. Timeline edits arrive through ClipOperations and are routed by clip type; onCleared
 * flushes saves and unregisters the receiver.
 */
package cn.norvofen.bigcaption.activities.clipvideo.vm;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Rect;

import androidx.annotation.NonNull;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import cn.norvofen.bigcaption.Application;
import cn.norvofen.bigcaption.activities.clipvideo.model.AudioRepository;
import cn.norvofen.bigcaption.activities.clipvideo.model.CaptionRepository;
import cn.norvofen.bigcaption.activities.clipvideo.model.ClipWatermarkRepository;
import cn.norvofen.bigcaption.activities.clipvideo.model.VideoClipRepository;
import cn.norvofen.bigcaption.db.DBManager;
import cn.norvofen.bigcaption.db.VideoWorks;
import cn.norvofen.bigcaption.extendview.MovedView;
import cn.norvofen.bigcaption.manager.BackgroundDataSaveManager;
import cn.norvofen.bigcaption.manager.WaveFormManager;
import cn.norvofen.bigcaption.models.AudioClipInfoEntity;
import cn.norvofen.bigcaption.models.ClipTimeData;
import cn.norvofen.bigcaption.models.item.CaptionItem;
import cn.norvofen.bigcaption.models.item.WatermarkItem;
import cn.norvofen.bigcaption.utils.FileUtil;
import cn.norvofen.bigcaption.utils.ProjectJsonUtils;

import java.util.List;

import org.json.JSONObject;

import rx.Emitter;
import rx.Observable;
import rx.Observer;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;
import rx.schedulers.Schedulers;

public class ClipVideoViewModel extends ViewModel implements ClipOperations {

    /**
     * Last position passed to setCurrentPosition; it is the insertion point for added audio and
     * the time used by getCurrentVolume and getCurrentCaptionText.
     */
    private long currentPosition;

    private static final String TAG = "ClipVideoViewModel";

    /**
     * Local broadcast action this view model listens for; an intent carrying EXTRA_STATE feeds its
     * int into setStateFlag, otherwise one carrying EXTRA_DOWNLOAD posts ACTION_3.
     */
    public static final String ACTION_STATE_RECEIVER = "state_receiver";
    public static final String EXTRA_STATE = "intent_state";
    public static final String EXTRA_DOWNLOAD = "intent_download";

    /**
     * getBelong values routed by the dispatch methods: ITEM_TYPE_1 goes to the audio repository,
     * ITEM_TYPE_2 to the video repository and ITEM_TYPE_3 to the caption repository; any other
     * value matches no case in applyChange, makes canApply return false and makes cutClip return
     * null.
     */
    public static final int ITEM_TYPE_1 = 1;
    public static final int ITEM_TYPE_2 = 2;
    public static final int ITEM_TYPE_3 = 3;
    public static final int ITEM_TYPE_4 = 4;
    public static final int ITEM_TYPE_5 = 5;
    public static final int ITEM_TYPE_6 = 6;
    public static final int ITEM_TYPE_7 = 7;
    public static final int ITEM_TYPE_8 = 8;
    public static final int ITEM_TYPE_9 = 9;
    public static final int ITEM_TYPE_10 = 10;
    public static final int ITEM_TYPE_11 = 11;
    public static final int ITEM_TYPE_12 = 12;

    /**
     * Save modes handed to saveManager.setMode: requestSave, applyCommand and onCleared use
     * MODE_1, while requestSaveImmediate uses MODE_2.
     */
    public static final int MODE_1 = 1;
    public static final int MODE_2 = 2;
    public static final int MODE_3 = 3;

    /**
     * Bits of stateFlags. Loading sets FLAG_1, FLAG_2 and FLAG_8; setupState sets FLAG_32 and,
     * without a caption order, FLAG_16; updateStateFlags sets FLAG_128 while saving is still off.
     */
    public static final int FLAG_1 = 1;
    public static final int FLAG_2 = 1 << 1;
    public static final int FLAG_4 = 1 << 2;
    public static final int FLAG_8 = 1 << 3;
    public static final int FLAG_16 = 1 << 4;
    public static final int FLAG_32 = 1 << 5;
    public static final int FLAG_64 = 1 << 6;
    public static final int FLAG_128 = 1 << 7;

    /**
     * FLAG_8192 is forwarded on load failure, FLAG_16384 is forwarded and then makes setStateFlag
     * ignore every later call, and FLAG_32768 enables saving. The literal 132 is FLAG_128 | FLAG_4
     * and 80 is FLAG_64 | FLAG_16.
     */
    public static final int FLAG_8192 = 1 << 13;
    public static final int FLAG_16384 = 1 << 14;
    public static final int FLAG_32768 = 1 << 15;

    /**
     * Values posted on actionLiveData: ACTION_1 by checkEmptyCaption, ACTION_2 by updateSubtitle,
     * ACTION_3 by the download broadcast, ACTION_4 when hasPayedAsr is true after a caption load,
     * and ACTION_5 by notifyRefresh.
     */
    public static final int ACTION_1 = 1;
    public static final int ACTION_2 = 2;
    public static final int ACTION_3 = 3;
    public static final int ACTION_4 = 4;
    public static final int ACTION_5 = 5;

    /**
     * Clip preview state published on clipStateLiveData; the boxed fields use null for unset, and
     * initialize seeds the LiveData with an empty instance.
     */
    public static class ClipState {

        public final int typeOne = 1;
        public final int typeTwo = 2;
        public final int typeThree = 3;
        public boolean textPreview;
        public int type;
        public Integer offsetX;
        public Integer offsetY;
        public Boolean centerHorizontal;
        public Boolean visible;
        public ClipEdit edit;
        public ClipRegion region;

        /**
         * textPreview keeps its value. edit and region are emptied in place rather than dropped, so
         * anyone holding those objects sees the cleared values.
         */
        public void clear() {
            if (edit != null) {
                edit.clear();
            }
            if (region != null) {
                region.clear();
            }
            offsetX = null;
            offsetY = null;
            centerHorizontal = null;
            visible = null;
            type = 0;
        }
    }

    /**
     * Carries one caption change into applyCommand: type picks the change, value is its argument
     * (cast to int for every type except 2 and 10), isTrans picks the track, and listener is
     * passed on for types 1, 2 and 4.
     */
    public static class ProgressHolder {
        public long value;
        public boolean isTrans;
        public int type;
        public Observer<Long> listener;

        /**
         * Only the listener is dropped. value, isTrans and type keep their last settings.
         */
        public void clear() {
            this.listener = null;
        }
    }

    /**
     * Watermark state built by the watermark repository and published on clipInfoLiveData by
     * refreshWatermarkInfo.
     */
    public static class ClipItemInfo {
        public long fontId;
        public boolean enabled;
        public int offsetX;
        public int offsetY;
        public double sizeRatio;
        public String text;
        public WatermarkItem watermark;
    }

    /**
     * Pending text edits; each field is null when unchanged, and isEmpty is true only when all
     * five are null.
     */
    public static class ClipEdit {

        public Long fontId;
        public String text;
        public Float fontSize;
        public String themeId;
        public String translationText;

        public void clear() {
            fontId = null;
            text = null;
            fontSize = null;
            themeId = null;
            translationText = null;
        }

        public boolean isEmpty() {
            return fontId == null && text == null && fontSize == null && themeId == null && translationText == null;
        }
    }

    /**
     * linePosition and pixels start as null and return to null on clear.
     */
    public static class ClipRegion {
        public Rect linePosition;
        public int[] pixels;
        public Rect bitmapSize = new Rect();

        /**
         * bitmapSize (left, top of the frame; right, bottom hold its width and height) is kept for
         * reuse.
         */
        public void clear() {
            linePosition = null;
            pixels = null;
        }
    }

    private AudioRepository audioRepository;
    private VideoClipRepository videoClipRepository;
    private CaptionRepository captionRepository;
    private BackgroundDataSaveManager saveManager;
    private ClipWatermarkRepository watermarkRepository;
    private TimelineController timeRegistry;
    /**
     * Stays -1 until initialize; hasNoVideoId reports true for this default and for 0.
     */
    private long videoId = -1L;
    private BroadcastReceiver stateReceiver;
    /**
     * All created in initialize; methods that touch these LiveData or the repositories need
     * initialize to have run, except setPlaying and setCurrentPosition, which check the
     * repositories for null.
     */
    private MutableLiveData<Integer> commandLiveData;
    private MutableLiveData<Integer> actionLiveData;
    private MutableLiveData<Boolean> flagLiveData;
    private MutableLiveData<ClipItemInfo> clipInfoLiveData;
    private MutableLiveData<ClipState> clipStateLiveData;
    private boolean playing = false;
    /**
     * volatile because addAudioInBackground polls it from an io thread while setStateFlag writes
     * it. Bits are only ever added with |=, never cleared.
     */
    private volatile int stateFlags = 0;
    /**
     * Id of the newest loadCaptionList call; a caption result whose id no longer matches is
     * dropped, and onCleared resets it to 0 so a result still pending is dropped too.
     */
    private int requestCounter = 0;
    /**
     * Set in loadVideoWorks and given to the caption repository as its preview callback, which
     * routes previews to clipStateLiveData through postClipState.
     */
    private Action1<ClipState> clipStateAction;

    /**
     * Repositories and LiveData are created before the receiver is registered and before the load
     * starts, because both paths call setStateFlag, which writes commandLiveData, and the load
     * fills the repositories.
     */
    public void initialize(long videoId, ValueCallback callback) {
        videoClipRepository = new VideoClipRepository();
        captionRepository = new CaptionRepository();
        audioRepository = new AudioRepository();
        watermarkRepository = new ClipWatermarkRepository();
        videoClipRepository.setCallback(callback);
        commandLiveData = new MutableLiveData<>(0);
        actionLiveData = new MutableLiveData<>(0);
        flagLiveData = new MutableLiveData<>(false);
        clipInfoLiveData = new MutableLiveData<>();
        clipStateLiveData = new MutableLiveData<>(new ClipState());
        timeRegistry = new TimelineController();
        // Hands this view model to the same controller that getTimelineCallback later returns.
        timeRegistry.setController(this);
        this.videoId = videoId;
        saveManager = new BackgroundDataSaveManager();
        registerStateReceiver();
        // loadVideoWorks runs on an io thread; its FLAG_1, FLAG_2 and FLAG_8 steps reach
        // setStateFlag on the main thread, where commandLiveData.setValue may be called.
        Observable.<Integer>create(emitter -> loadVideoWorks(videoId, emitter), Emitter.BackpressureMode.ERROR)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<Integer>() {
                    @Override
                    public void onCompleted() {
                    }

                    @Override
                    public void onError(Throwable e) {
                        // Any load error, including a missing VideoWorks row, is reported as
                        // FLAG_8192; flags emitted before the error stay set.
                        ClipVideoViewModel.this.setStateFlag(FLAG_8192);
                    }

                    @Override
                    public void onNext(Integer integer) {
                        ClipVideoViewModel.this.setStateFlag(integer);
                    }
                });
    }

    private void registerStateReceiver() {
        stateReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // EXTRA_STATE wins when both extras are present; a state of 0 changes nothing.
                if (intent.hasExtra(EXTRA_STATE)) {
                    int state = intent.getIntExtra(EXTRA_STATE, 0);
                    ClipVideoViewModel.this.setStateFlag(state);
                } else if (intent.hasExtra(EXTRA_DOWNLOAD)) {
                    ClipVideoViewModel.this.actionLiveData.setValue(ACTION_3);
                }
            }
        };
        IntentFilter filter = new IntentFilter(ACTION_STATE_RECEIVER);
        // Registered through the application context rather than an activity; onCleared
        // unregisters it.
        LocalBroadcastManager.getInstance(Application.appContext).registerReceiver(stateReceiver, filter);
    }

    /**
     * Commands sent in quick succession, such as 132 then FLAG_4, reach an active observer one by
     * one, but an observer that is not active gets only the latest value once it becomes active.
     */
    public void observeCommand(LifecycleOwner lifecycle, @NonNull androidx.lifecycle.Observer<? super Integer> observer) {
        commandLiveData.observe(lifecycle, observer);
    }

    public void observeAction(LifecycleOwner lifecycle, @NonNull androidx.lifecycle.Observer<? super Integer> observer) {
        actionLiveData.observe(lifecycle, observer);
    }

    public void observeFlag(LifecycleOwner lifecycle, @NonNull androidx.lifecycle.Observer<? super Boolean> observer) {
        flagLiveData.observe(lifecycle, observer);
    }

    public void observeClipInfo(LifecycleOwner lifecycle, @NonNull androidx.lifecycle.Observer<? super ClipItemInfo> observer) {
        clipInfoLiveData.observe(lifecycle, observer);
    }

    public void observeClipState(LifecycleOwner lifecycle, @NonNull androidx.lifecycle.Observer<? super ClipState> observer) {
        clipStateLiveData.observe(lifecycle, observer);
    }

    /**
     * Once saving is on, this re-sends FLAG_8 and, when an order with captions exists, 132, which
     * also records the FLAG_4 and FLAG_128 bits; before that it only sets FLAG_128, which replays
     * any deferred commands.
     */
    public void updateStateFlags() {
        if ((stateFlags & FLAG_32768) != 0) {
            setStateFlag(FLAG_8);
            if (captionRepository.hasOrder() && captionRepository.hasCaptions()) {
                setStateFlag(132);
            }
        } else {
            setStateFlag(FLAG_128);
        }
    }

    private static void discard(Object value) {
    }

    public void sendCurrentCaption(ResultCallback callback) {
        // The current caption and its getS value are passed as the two result arguments.
        CaptionItem item = captionRepository.createCurrentCaption();
        callback.onResult(item, item.getS());
    }

    public boolean setSelectedVolume(int volume) {
        ClipTimeData data = timeRegistry.getSelectedClipData();
        // Only audio clips carry a volume; a clip whose getBelong is ITEM_TYPE_1 is cast to
        // AudioClipInfoEntity.
        if (data != null && data.getBelong() == ITEM_TYPE_1) {
            audioRepository.setClipVolume((AudioClipInfoEntity) data, volume);
            return true;
        }
        return false;
    }

    public void setVideoVolume(int volume) {
        videoClipRepository.setVolume(volume);
    }

    public void setPlaying(boolean playing) {
        // Repeated calls with the same value do nothing, so the audio repository hears only
        // transitions, each with the last stored position.
        if (this.playing == playing) {
            return;
        }
        this.playing = playing;
        if (audioRepository != null) {
            audioRepository.updatePlayback(playing, currentPosition);
        }
    }

    public void setCurrentPosition(long position) {
        // The position is stored even before initialize; the null checks let the repository
        // updates be skipped until then.
        this.currentPosition = position;
        if (audioRepository != null) {
            audioRepository.updatePlayback(playing, position);
        }
        if (captionRepository != null) {
            captionRepository.updateCurrentTime(position);
        }
    }

    public void checkEmptyCaption() {
        if (captionRepository.isCurrentCaptionEmpty()) {
            actionLiveData.setValue(ACTION_1);
        }
    }

    /**
     * A null holder does nothing. Any other holder, even one whose type matches no case, ends with
     * MODE_1 set on saveManager and a caption save when an order exists and saving is on. The
     * (int) casts keep the low 32 bits, so a value of 4294967297 arrives as 1.
     */
    public void applyCommand(ProgressHolder holder) {
        if (holder == null) {
            return;
        }
        switch (holder.type) {
            case 1:
                // Type 1 requires isTrans and throws otherwise.
                if (!holder.isTrans) {
                    throw new IllegalStateException("can not change the language of src");
                }
                captionRepository.changeTransLanguage((int) holder.value, holder.listener);
                break;
            case 2:
                captionRepository.changeFontAndNotify(holder.isTrans, holder.value, holder.listener);
                break;
            case 3:
                captionRepository.changeFontSize(holder.isTrans, (int) holder.value);
                break;
            case 4:
                captionRepository.changeTemplate(holder.isTrans, (int) holder.value, holder.listener);
                break;
            case 5:
                captionRepository.applyKaraokeId((int) holder.value);
                break;
            case 6:
                captionRepository.applyDynamicLyric((int) holder.value);
                break;
            case 7:
                captionRepository.updateTextColorIndex((int) holder.value);
                break;
            case 8:
                captionRepository.applyMusicalId((int) holder.value);
                break;
            case 9:
                captionRepository.updateShadowColor((int) holder.value);
                break;
            case 10:
                captionRepository.toggleDisplayFlag(holder.isTrans, holder.value);
                break;
            default:
                break;
        }
        saveManager.setMode(MODE_1);
        if (captionRepository.hasOrder()) {
            if ((stateFlags & FLAG_32768) != 0) {
                captionRepository.saveCaptionsTo(saveManager);
            }
        }
    }

    /**
     * The work runs on an io thread and callback is invoked there directly, not on the main
     * thread; the background method emits nothing, so discard receives no values.
     */
    public void addAudio(String path, long start, ResultCallback callback) {
        Observable.create(emitter ->
                        addAudioInBackground(start, path, callback, emitter),
                Emitter.BackpressureMode.ERROR
        )
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(ClipVideoViewModel::discard);
    }

    /**
     * Does nothing until FLAG_32768 is set. Saves media for both repositories, then captions only
     * when an order exists, then the watermark.
     */
    private void saveWithMode(int mode) {
        if ((stateFlags & FLAG_32768) == 0) {
            return;
        }
        saveManager.setMode(mode);
        saveManager.saveMedia(
                audioRepository.getClipLists(),
                videoClipRepository.getClipLists(),
                videoId
        );
        if (captionRepository.hasOrder()) {
            captionRepository.saveCaptionsTo(saveManager);
        }
        watermarkRepository.saveWatermark();
    }

    public void requestSave() {
        saveWithMode(MODE_1);
    }

    public void requestSaveImmediate() {
        saveWithMode(MODE_2);
    }

    public void syncCaptionOrder() {
        // Unlike saveWithMode, this is not gated on FLAG_32768.
        if (captionRepository.hasOrder()) {
            captionRepository.uploadCaptionJsonTo(saveManager);
        }
    }

    /**
     * ACTION_4 is posted before the result is inspected. args[0] must be a list of caption lists;
     * each item is reported as (item, getS), and lists holding no items yield one call with no
     * arguments. Null or empty args report FLAG_8192 and never call back.
     */
    private void onCaptionsLoaded(int requestId, ResultCallback callback, Object[] args) {
        // Ignore results of an outdated request
        if (requestId != requestCounter) {
            return;
        }
        if (captionRepository.hasPayedAsr()) {
            actionLiveData.setValue(ACTION_4);
        }
        boolean hasResult = false;
        if (args != null && args.length > 0) {
            List<List<CaptionItem>> items = (List<List<CaptionItem>>) args[0];
            for (int i = 0; i < items.size(); i++) {
                for (int j = 0; j < items.get(i).size(); j++) {
                    CaptionItem item = items.get(i).get(j);
                    callback.onResult(item, item.getS());
                    hasResult = true;
                }
            }
            if (!hasResult) {
                callback.onResult();
            }
        } else {
            setStateFlag(FLAG_8192);
        }
    }

    public void loadCaptionList(ResultCallback callback) {
        // The id is taken before the query, so a later call supersedes this one even while its
        // captions are still loading.
        int requestId = ++requestCounter;
        VideoWorks works =
                DBManager.getInstance().queryVideoWorksByLocalId(videoId);
        // A missing VideoWorks row throws; a row with caption order id 0 or below just reports an
        // empty result.
        if (works != null && works.getCaptionOrderId() > 0) {
            // Order id and video path are set before loadCaptions starts.
            captionRepository.updateOrderId(works.getCaptionOrderId());
            captionRepository.updateVideoPath(videoClipRepository.getVideoPath());
            captionRepository.loadCaptions(args
                    -> onCaptionsLoaded(requestId, callback, args)
            );
        } else {
            if (works == null) {
                throw new IllegalStateException();
            }
            callback.onResult();
        }
    }

    /**
     * Reports each audio clip as (waveform, duration, getBtInFile, clip), with both numbers cast to
     * int. With no clips, the callback is called once with no arguments.
     */
    public void loadAudioClips(ResultCallback callback) {
        List<List<AudioClipInfoEntity>> list = audioRepository.getClipLists();
        boolean hasResult = false;
        for (int i = 0; i < list.size(); i++) {
            for (int j = 0; j < list.get(i).size(); j++) {
                AudioClipInfoEntity model = list.get(i).get(j);
                // Waveform and duration are looked up by file path, once for each clip.
                List<Float> waveForm = WaveFormManager.getInstance().getWaveForm(model.getFilePath());
                callback.onResult(
                        waveForm,
                        (int) WaveFormManager.getInstance().getDuration(model.getFilePath()),
                        (int) model.getBtInFile(),
                        model
                );
                hasResult = true;
            }
        }
        if (!hasResult) {
            callback.onResult();
        }
    }

    public void putClipData(MovedView view, ClipTimeData data) {
        timeRegistry.putClipData(view, data);
    }

    public void updateCaptionStyleWithFlags(int styleType, int index, int value,
                                            boolean asset, boolean isAll) {
        captionRepository.updateMargins(styleType, index, value, asset, isAll);
    }

    public void updateCaptionStyle(int styleType, int index, int value, boolean asset) {
        // The isTrans flag follows isTransShown.
        captionRepository.updateMargins(styleType, index, value, asset, captionRepository.isTransShown());
    }

    public void updateSubtitle(String content, boolean isAsr) {
        captionRepository.updateCaptionText(content, isAsr);
        // ACTION_2 is posted after the text is stored, even if the value equals the previous one,
        // since setValue always dispatches.
        actionLiveData.setValue(ACTION_2);
    }

    public void fetchTemplate(String path, Observer<String> observer) {
        captionRepository.downloadTemplatePackage(path, observer);
    }

    public void notifyRefresh() {
        actionLiveData.setValue(ACTION_5);
    }

    public void setFlagTrue() {
        flagLiveData.setValue(true);
    }

    public boolean hasCaptionOrder() {
        return captionRepository.hasOrder();
    }

    public boolean hasCaptions() {
        return captionRepository.hasCaptions();
    }

    public boolean hasNoVideoId() {
        return videoId <= 0;
    }

    public void updateWatermark(int flag, int height, int scale) {
        watermarkRepository.setPixelMargins(flag, height, scale);
    }

    public void disableWatermark() {
        watermarkRepository.setWatermarkEnabled(false);
        // Refreshing afterwards publishes the disabled state to clipInfo observers.
        refreshWatermarkInfo();
    }

    public int getCurrentVolume() {
        AudioClipInfoEntity model =
                audioRepository.getClipAt(currentPosition);
        // -1 means no audio clip covers currentPosition.
        return model == null ? -1 : model.getVolume();
    }

    public boolean hasCurrentCaption() {
        return captionRepository.hasCurrentCaption();
    }

    public boolean isAudioClipSelected() {
        ClipTimeData data = timeRegistry.getSelectedClipData();
        return data != null && data.getBelong() == ITEM_TYPE_1;
    }

    public void setupState() {
        // FLAG_32 replays any recorded FLAG_2 and then FLAG_1. Without a caption order FLAG_16
        // follows; it enables saving at once if FLAG_128 is already set, and otherwise waits for
        // FLAG_128 to replay it.
        setStateFlag(FLAG_32);
        if (!captionRepository.hasOrder()) {
            setStateFlag(FLAG_16);
        }
    }

    public boolean isAsrRecognition() {
        return captionRepository.isAsrReco();
    }

    public boolean shouldHoldPlayback() {
        // True when either caption track is hidden.
        return !captionRepository.isSrcShown()
                || !captionRepository.isTransShown();
    }

    @Override
    public void applyChange(ClipTimeData data, boolean left, boolean right, long value) {
        // The save request is made before the change is applied, and even when the clip type
        // matches no case.
        requestSave();
        switch (data.getBelong()) {
            case ITEM_TYPE_1:
                audioRepository.applyChange(
                        data, left, right, value
                );
                break;
            case ITEM_TYPE_2:
                videoClipRepository.applyChange(
                        data, left, right, value
                );
                break;
            case ITEM_TYPE_3:
                captionRepository.applyChange(
                        data, left, right, value
                );
                break;
        }
    }

    private void checkProjectVersion(int version) {
        // A version missing from the JSON reads as 0 through optInt.
        if (version < ProjectJsonUtils.getProjectVersion()) {
            onLegacyVersion();
        }
    }

    @Override
    public boolean canApply(ClipTimeData data) {
        switch (data.getBelong()) {
            case ITEM_TYPE_1:
                return audioRepository.canApply(data);
            case ITEM_TYPE_2:
                return videoClipRepository.canApply(data);
            case ITEM_TYPE_3:
                return captionRepository.canApply(data);
        }
        return false;
    }

    private void onLegacyVersion() {

    }

    @Override
    public ClipTimeData cutClip(ClipTimeData data, long value) {
        // As in applyChange, the save request comes first; an unmatched type still requests a save
        // and then returns null.
        requestSave();
        switch (data.getBelong()) {
            case ITEM_TYPE_1:
                return audioRepository.cutClip(data, value);
            case ITEM_TYPE_2:
                return videoClipRepository.cutClip(data, value);
            case ITEM_TYPE_3:
                return captionRepository.cutClip(data, value);
        }
        return null;
    }

    /**
     * Records a state bit and forwards the commands it unlocks, depending on the bits already set.
     */
    public void setStateFlag(int flag) {
        // Once FLAG_16384 is recorded, every call returns here, so no command is emitted and no
        // bit is added.
        if ((stateFlags & FLAG_16384) != 0) {
            return;
        }
        switch (flag) {
            case FLAG_1:
            // FLAG_1 and FLAG_2 are forwarded only after FLAG_32; before that they are only
            // recorded, and FLAG_32 replays them.
            case FLAG_2: {
                if ((stateFlags & FLAG_32) != 0) {
                    commandLiveData.setValue(flag);
                }
            }
            break;
            // Forwarded as 132 then FLAG_4 once FLAG_128 is set; before that it is held for
            // FLAG_128 to replay.
            case FLAG_4: {
                if ((stateFlags & FLAG_128) != 0) {
                    commandLiveData.setValue(132);
                    commandLiveData.setValue(FLAG_4);
                }
            }
            break;
            // With FLAG_128 set, FLAG_64 is forwarded and, the first time, FLAG_32768 is emitted
            // and recorded, which turns on saving.
            case FLAG_64: {
                if ((stateFlags & FLAG_128) != 0) {
                    commandLiveData.setValue(FLAG_64);
                    if ((stateFlags & FLAG_32768) == 0) {
                        commandLiveData.setValue(FLAG_32768);
                        stateFlags |= FLAG_32768;
                    }
                }
            }
            break;
            case FLAG_8: {
                if ((stateFlags & FLAG_128) != 0) {
                    commandLiveData.setValue(FLAG_8);
                }
            }
            break;
            // Unlike FLAG_64, this emits FLAG_32768 whenever FLAG_128 is set, even if saving is
            // already on.
            case FLAG_16: {
                if ((stateFlags & FLAG_128) != 0) {
                    commandLiveData.setValue(FLAG_32768);
                    stateFlags |= FLAG_32768;
                }
            }
            break;
            // Replays deferred FLAG_2 and FLAG_1, in that order.
            case FLAG_32: {
                if ((stateFlags & FLAG_2) != 0) {
                    commandLiveData.setValue(FLAG_2);
                }
                if ((stateFlags & FLAG_1) != 0) {
                    commandLiveData.setValue(FLAG_1);
                }
            }
            break;
            // Replays whatever waited for FLAG_128. Example: FLAG_4 and FLAG_16 arrive first and
            // are only recorded; FLAG_128 then emits 132 and FLAG_4, and because 80 covers
            // FLAG_16, it emits FLAG_32768 and enables saving; a recorded FLAG_64 would be emitted
            // just before that.
            case FLAG_128: {
                if ((stateFlags & FLAG_4) != 0) {
                    commandLiveData.setValue(132);
                    if ((stateFlags & FLAG_32768) == 0) {
                        commandLiveData.setValue(FLAG_4);
                    }
                }
                if ((stateFlags & 80) != 0) {
                    if ((stateFlags & FLAG_64) != 0) {
                        commandLiveData.setValue(FLAG_64);
                    }
                    commandLiveData.setValue(FLAG_32768);
                    stateFlags |= FLAG_32768;
                }
                if ((stateFlags & FLAG_8) != 0) {
                    commandLiveData.setValue(FLAG_8);
                }
            }
            break;
            // 132, FLAG_8192 and FLAG_16384 are forwarded unconditionally; any other value, such
            // as a raw state from the broadcast, is only recorded.
            case 132:
            case FLAG_8192:
            case FLAG_16384:
                commandLiveData.setValue(flag);
                break;

        }
        // Every flag that reaches this point is recorded, whether or not a command was emitted;
        // 132 records both FLAG_4 and FLAG_128.
        stateFlags |= flag;
    }

    private void postClipState(ClipState state) {
        clipStateLiveData.setValue(state);
    }

    /**
     * Runs on an io thread. Video loads first because the caption repository then needs the
     * video's total duration; a missing video or audio object reaches loadFromJson as null through
     * optJSONObject. Any exception stops the sequence and becomes onError, so later steps and
     * onCompleted are skipped.
     */
    private void loadVideoWorks(long videoId, Emitter emitter) {
        VideoWorks works = DBManager.getInstance().queryVideoWorksByLocalId(videoId);
        if (works == null) {
            // The error carries no Throwable; the observer ignores its argument and reports
            // FLAG_8192.
            emitter.onError(null);
            return;
        }
        JSONObject json;
        String content = FileUtil.readFileAsText(
                ProjectJsonUtils.getVideoEditJsonPath(works)
        );
        try {
            clipStateAction = this::postClipState;
            captionRepository.setPreviewCallback(clipStateAction);
            json = new JSONObject(content);
            checkProjectVersion(json.optInt("version"));
            JSONObject videoData = json.optJSONObject("video");
            videoClipRepository.loadFromJson(videoData);
            emitter.onNext(FLAG_1);
            JSONObject audioData = json.optJSONObject("audio");
            audioRepository.loadFromJson(audioData);
            emitter.onNext(FLAG_2);
            captionRepository.init(works.getCaptionOrderId());
            captionRepository.setCaptionClipDuration(videoClipRepository.getTotalDuration());
            watermarkRepository.loadWatermark(this.videoId);
            emitter.onNext(FLAG_8);
        } catch (Exception e) {
            emitter.onError(e);
            return;
        }
        emitter.onCompleted();
    }

    /**
     * addAudio's start argument arrives here as duration. FLAG_2 is polled every 300 ms, and after
     * 11 failed checks (about 3.3 s) the method calls the callback with no arguments and returns
     * without adding anything.
     */
    private void addAudioInBackground(long duration, String path, ResultCallback callback, Emitter emitter) {
        // Wait until the audio data is loaded, giving up after a few attempts
        int attempts = 0;
        while ((stateFlags & FLAG_2) == 0) {
            try {
                Thread.sleep(300L);
            } catch (InterruptedException e) {
                // An interrupt is swallowed and still counts as an attempt.
                e.printStackTrace();
            }
            ++attempts;
            if (attempts > 10) {
                callback.onResult();
                return;
            }
        }
        // A positive duration adds the clip at once and reports it with a null waveform; a zero or
        // negative duration goes through addClipWithCallback, which reports through
        // onAudioClipResult.
        if (duration > 0) {
            AudioClipInfoEntity model = audioRepository.addClip(
                    path, currentPosition, duration
            );
            callback.onResult(
                    null,
                    (int) duration,
                    (int) model.getBtInFile(),
                    model
            );
            requestSave();
        } else {
            audioRepository.addClipWithCallback(
                    path,
                    currentPosition,
                    duration,
                    args -> onAudioClipResult(callback, args)
            );
        }
    }

    private void onAudioClipResult(ResultCallback callback, Object[] args) {
        // Only a two-argument result is reported, as (null, args[0], getBtInFile, clip); a save is
        // requested in either case.
        if (args.length == 2) {
            callback.onResult(
                    null,
                    args[0],
                    (int) ((AudioClipInfoEntity) args[1]).getBtInFile(),
                    args[1]
            );
        }
        requestSave();
    }

    public void refreshCaptionPreview() {
        // Both configs are fetched only when an order with captions exists; the returned values
        // are not used here.
        if (captionRepository.hasOrder() && captionRepository.hasCaptions()) {
            captionRepository.getConfig(false);
            captionRepository.getConfig(true);
        }
    }

    @Override
    public void onCleared() {
        requestCounter = 0;
        saveManager.setMode(MODE_1);
        // The caption save delay is cancelled before media is saved; the media save delay is
        // cancelled only when an order exists, just before the captions are saved.
        saveManager.cancelCaptionSaveDelay();
        // Media and watermark are saved here without the FLAG_32768 check that saveWithMode
        // applies.
        saveManager.saveMedia(
                audioRepository.getClipLists(),
                videoClipRepository.getClipLists(),
                videoId
        );
        watermarkRepository.saveWatermark();
        if (captionRepository.hasOrder()) {
            captionRepository.onReset();
            saveManager.cancelMediaSaveDelay();
            captionRepository.saveCaptionsTo(saveManager);
        }
        if (audioRepository != null) {
            audioRepository.onReset();
        }
        if (stateReceiver != null) {
            LocalBroadcastManager.getInstance(Application.appContext).unregisterReceiver(stateReceiver);
            stateReceiver = null;
        }
        // The shared VideoLayout and ClipEngine instances outlive this view model and are set
        // back here.
        VideoLayout.getInstance().layout(0, 0);
        ClipEngine.getInstance().reset();
        super.onCleared();
    }

    public void prepareCaptionConfigs() {
        captionRepository.prepareConfigs();
    }

    public void refreshCaptionPreviews() {
        captionRepository.refreshAllPreviews();
    }

    public String getCurrentCaptionText(boolean caption) {
        return captionRepository.getCaptionText(currentPosition, caption);
    }

    public CaptionModel getCaptionModel() {
        // The caption repository itself is returned, not a copy.
        return captionRepository;
    }

    public Intent buildEditIntent() {
        Intent intent = captionRepository.buildEditIntent();
        // The video id is added to whatever the caption repository already put in the intent.
        intent.putExtra("extra_video_id", videoId);
        return intent;
    }

    public Intent buildEditorIntent() {
        return captionRepository.buildResumeIntent();
    }

    public Intent buildExportIntent(int mode) {
        Intent intent;
        // Without a caption order, the intent carries only the video id and the duration.
        if (captionRepository.hasOrder()) {
            intent = captionRepository.buildAssIntent(mode);
        } else {
            intent = new Intent();
        }
        intent.putExtra("extra_video_id", videoId);
        // Integer division truncates, so a total of 65432 gives 65.
        intent.putExtra("video_duration", videoClipRepository.getTotalDuration() / 1000L);
        return intent;
    }

    public void refreshWatermarkInfo() {
        watermarkRepository.computePixelMargins();
        ClipItemInfo info = watermarkRepository.buildWatermarkState();
        // A null state is not posted, so observers keep the previous ClipItemInfo.
        if (info != null) {
            clipInfoLiveData.setValue(info);
        }
    }

    public boolean hasAudioClips() {
        return audioRepository.hasClips();
    }

    public boolean isSaveFlagSet() {
        return (stateFlags & FLAG_32768) != 0;
    }

    public TimelineSource getTimelineCallback() {
        // The same controller that initialize handed this view model to.
        return timeRegistry;
    }

    public ResultCallback getAudioMixCallback() {
        return audioRepository.createMixObservable();
    }

    public boolean isTemporarilyHidden() {
        return captionRepository.isTemporarilyHidden();
    }

    public boolean hasTempSubtitleFile() {
        return captionRepository.hasTempSubtitleFile();
    }
}
