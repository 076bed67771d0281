/*
 * Keeps the audio tracks of a clip project and the player that previews them. loadFromJson must
 * run first: it creates the AudioPlayerManager, parses the tracks, drops clips whose files are
 * gone and guarantees a track 0. Track 0 is the only track that adding, cutting, resizing,
 * removing, lookup and playback use. Edits that move a clip end past ClipEngine's buffered
 * position push that position out, and removing the clip that ended there pulls it back.
 * updatePlayback follows the editor's play state, using currentClip as a cache of the clip under
 * the playhead, and createMixObservable returns a callback that mixes all tracks into a cached WAV
 * on the io scheduler.
 */
package cn.norvofen.bigcaption.activities.clipvideo.model;

import cn.norvofen.bigcaption.activities.clipvideo.vm.ClipEngine;
import cn.norvofen.bigcaption.activities.clipvideo.vm.ClipVideoViewModel;
import cn.norvofen.bigcaption.activities.clipvideo.vm.ResultCallback;
import cn.norvofen.bigcaption.activities.ClipTimeEditor;
import cn.norvofen.bigcaption.manager.AudioPlayerManager;
import cn.norvofen.bigcaption.manager.WaveFormManager;
import cn.norvofen.bigcaption.models.AudioClipInfoEntity;
import cn.norvofen.bigcaption.models.ClipTimeData;
import cn.norvofen.bigcaption.utils.FileUtil;
import cn.norvofen.bigcaption.utils.Logger;
import cn.norvofen.bigcaption.utils.Md5Utils;
import cn.norvofen.bigcaption.utils.ProjectJsonUtils;
import cn.norvofen.bigcaption.utils.ToastUtils;
import cn.norvofen.bigcaption.videoclipfunction.audio.AudioClipExporter;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONObject;

import rx.Emitter;
import rx.Observable;
import rx.Observer;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

public class AudioRepository extends ClipTimeEditor {
    private static final String TAG = "AudioRepository";
    /**
     * Outer list is tracks and inner lists are clips; clips are appended rather than kept sorted,
     * so list order is not time order.
     */
    private List<List<AudioClipInfoEntity>> clipLists;
    //    需要刷新并获取时长
    private AudioClipInfoEntity openEndedClip;
    /**
     * Pending listener for the open-ended clip; set by addClipWithCallback after addClip and
     * cleared together with openEndedClip.
     */
    private ResultCallback callback;
    private AudioPlayerManager audioPlayer;
    //    用于匹配当前clip
    private AudioClipInfoEntity currentClip;
    private final int maxClipCount = 50;
    /**
     * Play state as last applied to the player; updatePlayback compares it with the requested
     * state to choose between pausing and syncing.
     */
    private boolean playing = false;


    /**
     * 去除不存在的文件
     */
    private void removeMissingFiles(List<List<AudioClipInfoEntity>> lists) {
        // Iterator removal lets clips and emptied tracks be dropped during the walk; surviving
        // clips are tagged ITEM_TYPE_1.
        Iterator<List<AudioClipInfoEntity>> trackIterator = lists.iterator();
        while (trackIterator.hasNext()) {
            List<AudioClipInfoEntity> group = trackIterator.next();

            Iterator<AudioClipInfoEntity> entityIterator = group.iterator();
            while (entityIterator.hasNext()) {
                AudioClipInfoEntity clip = entityIterator.next();

                if (!FileUtil.isExistingFile(clip.getFilePath())) {
                    entityIterator.remove();
                } else {
                    clip.setBelong(ClipVideoViewModel.ITEM_TYPE_1);
                }
            }

            // A track left empty is removed, so loading can end with no tracks at all, and
            // loadFromJson then adds one back.
            if (group.size() == 0) {
                trackIterator.remove();
            }
        }
    }


    /**
     * 找到clip轨道中开始时间大于timeInClip的最小开始时间
     *
     * @param timeInClip       浮标的时间
     * @param trackIndexOfClip 轨道位置
     * @return 轨道不存在时返回Long.MIN_VALUE
     */
    private long findNextStartInTrack(long timeInClip, int trackIndexOfClip) {
        // Returns the smallest start strictly after timeInClip, or Long.MAX_VALUE when the track
        // exists but nothing starts later. Example: with starts 0, 3000 and 8000, timeInClip 2500
        // gives 3000, and timeInClip 3000 gives 8000 because a clip starting exactly there is not
        // counted.
        if (clipLists.size() > trackIndexOfClip) {
            List<AudioClipInfoEntity> selectedTrackClips = clipLists.get(trackIndexOfClip);
            long nextStart = Long.MAX_VALUE;
            for (AudioClipInfoEntity clip : selectedTrackClips) {
                if (clip == null) {
                    continue;
                }
                if (clip.getBtInClip() > timeInClip) {
                    nextStart = Math.min(nextStart, clip.getBtInClip());
                }
            }

            return nextStart;
        }
        return Long.MIN_VALUE;

    }


    /**
     * 在第一条轨道中找到包含timeInClip的clip
     */
    private AudioClipInfoEntity findClipAt(long timeInClip) {
        if (clipLists == null || clipLists.size() == 0) {
            return null;
        }


        // Fast path: the cached clip is returned while the time stays within its closed range
        // [start, start + duration].
        if (currentClip != null) {
            if (currentClip.getBtInClip() <= timeInClip && timeInClip <= currentClip.getBtInClip() + currentClip.getDuration()) {
                return currentClip;
            }
        }


        // The cache is cleared on a miss and the scan result is not stored back here, so callers
        // must assign currentClip themselves.
        currentClip = null;
        List<AudioClipInfoEntity> audioClips = clipLists.get(0);
        if (audioClips == null) {
            return null;
        }

        // The first match in list order wins when clips overlap. Example: start 1000 with duration
        // 2000 matches any time from 1000 to 3000 inclusive.
        for (AudioClipInfoEntity clip : audioClips) {
            if (clip.getBtInClip() <= timeInClip && timeInClip <= clip.getBtInClip() + clip.getDuration()) {
                return clip;
            }
        }

        return null;

    }

    private void initPlayer() {
        audioPlayer = new AudioPlayerManager();

        audioPlayer.setListener(new AudioPlayerManager.PlayerListener() {
            @Override
            public void onStarted(long currentMs) {

            }

            @Override
            public void onProgress(long currentMs) {

            }

            @Override
            public void onError() {
                ToastUtils.getInstance().showText("error");
            }

            @Override
            public void onCompleted() {

            }

            // Completes an open-ended clip once the player reports the file length, but only while
            // a callback is pending. Example: a clip at 2000 with the next start at 5000 and a
            // 10000 ms file gets duration 3000; with no later clip, the MAX_VALUE gap makes min
            // pick 10000.
            @Override
            public void onPreparedDuration(long duration) {
                if (openEndedClip != null && callback != null) {

                    long nextStart = findNextClipStart(AudioRepository.this, openEndedClip.getBtInClip(), 0);
                    if (nextStart != Long.MIN_VALUE) {
                        openEndedClip.setDuration(Math.min(nextStart - openEndedClip.getBtInClip(), duration));
                    } else {
                        openEndedClip.setDuration(duration);
                    }

                    if (openEndedClip.getDuration() + openEndedClip.getBtInClip() > ClipEngine.getInstance().getBufferedPosition()) {
                        ClipEngine.getInstance().setBufferedPosition(openEndedClip.getDuration() + openEndedClip.getBtInClip());
                    }

                    // The callback gets the file duration rather than the capped clip duration,
                    // plus the clip; both fields are then cleared, so this runs once per added
                    // clip.
                    callback.onResult((int) duration, openEndedClip);
                    openEndedClip = null;
                    callback = null;
                }
            }
        });
    }

    /**
     * params holds the optional base audio path at index 0 and the requested length text at index
     * 1 ("-1" when none was given), as filled by setMixParams.
     */
    private void mixAudioFiles(List<String> params, Emitter<String> emitter) {

        AudioClipInfoEntity preClip = null;
        // Any base audio goes first in the mix, at full volume from the file start.
        if (params.size() != 0 && params.get(0) != null) {
            preClip = new AudioClipInfoEntity();
            preClip.setVolume(100);
            preClip.setFilePath(params.get(0));
            preClip.setBtInFile(0);
            preClip.setDuration(-1);
        }

        List<AudioClipInfoEntity> list = new ArrayList<>();
        if (preClip != null) {
            list.add(preClip);
        }

        // Every track is mixed, not only track 0.
        for (List<AudioClipInfoEntity> clipLists : clipLists) {
            list.addAll(clipLists);
        }

        // Cache key chained over the requested length text and every clip's toString in order.
        // With no clips at all the name is the length text followed by .wav.
        String md5 = params.get(1);
        for (AudioClipInfoEntity clip : list) {
            md5 = Md5Utils.md5Hex(md5 + clip.toString());
        }

        // A file already present under the key is reused without exporting; the directory is
        // created when it is missing.
        File outputFile = new File(ProjectJsonUtils.getMixedAudioDir());
        if (outputFile.exists() && outputFile.isDirectory()) {
            File mixedFile = new File(outputFile, md5 + ".wav");
            if (mixedFile.exists()) {
                emitter.onNext(mixedFile.getAbsolutePath());
                emitter.onCompleted();
                return;

            }
        } else {
            outputFile.mkdirs();
        }
        String filePath = outputFile.getAbsolutePath() + File.separatorChar + md5 + ".wav";

        // -1 means no length was requested: the length becomes the base audio's duration, or the
        // clips' total when there is no base audio.
        int totalDuration = Integer.parseInt(params.get(1));
        if (totalDuration == -1) {
            if (params.size() == 0 || params.get(0) == null) {
                totalDuration = AudioClipExporter.totalDuration(list);
            } else {
                totalDuration = (int) WaveFormManager.getInstance().getDuration(params.get(0));
            }
        }

        // Success emits the path and completes; failure reaches the observer as onError.
        if (AudioClipExporter.exportAudio(list, filePath, totalDuration)) {
            emitter.onNext(filePath);
            emitter.onCompleted();
        } else {
            emitter.onError(new Throwable("mix error"));
        }


    }

    /**
     * Expects exactly three objects: the Observer, the base audio path or null, and a Long length
     * or null. Anything else is logged and the observer is never subscribed, so it gets no
     * callback.
     */
    private static void setMixParams(List<String> params, Observable<String> observable, Object[] objects) {

        if (objects.length != 3 || !(objects[0] instanceof Observer)) {
            Logger.error(TAG, "error, the params of getAudioMixedFunc is error");
            return;
        }

        // The one params list is shared with the emitter and rewritten on each call. Example:
        // (observer, null, 30000L) becomes [null, "30000"].
        params.clear();
        if (objects[1] != null) {
            params.add((String) objects[1]);
        } else {
            params.add(null);
        }
        if (objects[2] != null) {
            params.add(((long) objects[2] + ""));
        } else {
            params.add(-1 + "");
        }
        // Each subscription runs mixAudioFiles again on the io thread, with results delivered on
        // the main thread.
        observable.subscribe((Observer<? super String>) objects[0]);
    }

    /**
     * Maps timeline progress to a file position as progress - start + btInFile. Example: start
     * 5000, btInFile 1000 and progress 6500 give 2500. The same file is seeked and restarted with
     * playing left true; a different file is played from that position, and playing ends false.
     */
    private void syncPlayerPosition(long progress) {
        if (currentClip != null) {
            playing = true;
            if (currentClip.getFilePath().equals(audioPlayer.getCurrentPath())) {
                audioPlayer.seekTo(progress - currentClip.getBtInClip() + currentClip.getBtInFile());
                audioPlayer.start(currentClip.getFilePath());
            } else {
//                播放片段变换
                audioPlayer.play(currentClip.getFilePath(), progress - currentClip.getBtInClip() + currentClip.getBtInFile());
                playing = false;
            }
        }
    }

    @Override
    public boolean canApply(ClipTimeData clipTimeData) {
        // Removing the cached clip clears the cache and pauses playback that was running.
        if (clipTimeData.equals(currentClip)) {
            currentClip = null;
            if (playing) {
                audioPlayer.pause();
                playing = false;
            }
        }
        // When the removed clip's end is the buffered position, the position is recomputed from
        // the other clips in track 0. Example: with ends at 4000 and 9000 and position 9000,
        // removing the second clip sets it to 4000, or to 0 when no clip remains.
        if (clipTimeData.getDuration() + clipTimeData.getBtInClip() == ClipEngine.getInstance().getBufferedPosition()) {
            long max = 0;
            for (ClipTimeData timeData : clipLists.get(0)) {
                if (timeData.equals(clipTimeData)) {
                    continue;
                }
                if (timeData.getDuration() + timeData.getBtInClip() > max) {
                    max = (int) (timeData.getDuration() + timeData.getBtInClip());
                }
            }
            ClipEngine.getInstance().setBufferedPosition(max);
        }

        // Removes the clip from track 0 and returns whether it was there.
        return clipLists.get(0).remove(clipTimeData);


    }

    @Override
    public void applyChange(ClipTimeData preState, boolean isBtIn, boolean isDrag, long offsetMs) {
        AudioClipInfoEntity clipTimeData = (AudioClipInfoEntity) preState;
        // A dragged start moves the whole clip: the start shifts by offsetMs while the duration
        // and file position stay.
        if (isBtIn && isDrag) {
            clipTimeData.setBtInClip(clipTimeData.getBtInClip() + offsetMs);
        } else {
            // A start edit without drag moves the start earlier by a positive offsetMs. Example:
            // start 3000, btInFile 1000, duration 2000 and offset 500 give start 2500, btInFile
            // 500 and duration 2500, so the end stays at 5000.
            if (isBtIn) {
                clipTimeData.setBtInClip(clipTimeData.getBtInClip() - offsetMs);
                clipTimeData.setBtInFile(clipTimeData.getBtInFile() - offsetMs);
            }
            // Without isBtIn only the duration changes, so the end moves by offsetMs.
            clipTimeData.setDuration(clipTimeData.getDuration() + offsetMs);
        }

        // Only positive offsets push the buffered position out; shrinking a clip never pulls it
        // back here.
        if (offsetMs > 0) {
            if (clipTimeData.getDuration() + clipTimeData.getBtInClip() > ClipEngine.getInstance().getBufferedPosition()) {
                ClipEngine.getInstance().setBufferedPosition(clipTimeData.getDuration() + clipTimeData.getBtInClip());
            }
        }


    }

    @Override
    public ClipTimeData cutClip(ClipTimeData data, long cutTime) {

        // Cuts closer than 200 ms to either end return null.
        int min_duration = 200;
        if (data.getDuration() + data.getBtInClip() - min_duration < cutTime || data.getBtInClip() + min_duration > cutTime) {
            return null;
        }
        AudioClipInfoEntity clipTimeData = (AudioClipInfoEntity) data;

        // Example: start 1000, duration 3000, cut at 2500. The new clip starts at 2501 with
        // duration 1499 and file position btInFile + 1501, and the original keeps 1000 to 2500
        // with duration 1500, so the closed ranges used by findClipAt do not overlap.
        AudioClipInfoEntity nextClip = new AudioClipInfoEntity();
        nextClip.setFilePath(clipTimeData.getFilePath());
        nextClip.setVolume(clipTimeData.getVolume());


        nextClip.setBtInClip(cutTime + 1);
        nextClip.setBelong(clipTimeData.getBelong());
        nextClip.setDuration(Math.max(0, (clipTimeData.getDuration() + clipTimeData.getBtInClip()) - nextClip.getBtInClip()));
        nextClip.setBtInFile(Math.max(0, (clipTimeData.getBtInFile() + clipTimeData.getDuration()) - nextClip.getDuration()));
        clipTimeData.setDuration((cutTime - clipTimeData.getBtInClip()));

        // The new part is appended at the end of track 0, not placed next to the original.
        clipLists.get(0).add(nextClip);

        return nextClip;

    }

    @Override
    public void onReset() {
        // Covers a reset before loadFromJson has created the player.
        if (audioPlayer != null) {
            audioPlayer.release();
        }
    }

    /**
     * 添加一个新的clip
     *
     * @param maxEnd 不大于0时为开放式，时长在播放器准备好后确定
     * @return 返回添加的clip
     */
    public AudioClipInfoEntity addClip(String filePath, long playHeader, long maxEnd) {
        // Requires loadFromJson first, which creates the player and track 0.
        AudioClipInfoEntity newClip = new AudioClipInfoEntity();
        newClip.setBtInClip(playHeader);
        newClip.setFilePath(filePath);
        newClip.setBtInFile(0);
        newClip.setVolume(100);
        newClip.setBelong(ClipVideoViewModel.ITEM_TYPE_1);
        // An open-ended clip gets its duration later, in onPreparedDuration.
        if (maxEnd <= 0) {
            openEndedClip = newClip;
        } else {

            // maxEnd acts as a length here, capped by the gap to the next clip. Example:
            // playHeader 1000, next start 4000 and maxEnd 5000 give duration 3000.
            long next = findNextClipStart(this, newClip.getBtInClip(), 0);
            if (next != Long.MIN_VALUE) {
                newClip.setDuration(Math.min(next - playHeader, maxEnd));
            } else {
                newClip.setDuration(maxEnd);
            }
        }


        // The clip starts at playHeader with btInFile 0, so this always plays the file from
        // position 0.
        audioPlayer.play(filePath, playHeader - newClip.getBtInClip() + newClip.getBtInFile());
        audioPlayer.onIdle();
        currentClip = newClip;

//        新增clip
        clipLists.get(0).add(newClip);




//        maxEnd不为零时会自动更新总时长，为0时不会主动更新总时长，需要手动获取准确时间
        if (newClip.getDuration() + newClip.getBtInClip() > ClipEngine.getInstance().getBufferedPosition()) {
            ClipEngine.getInstance().setBufferedPosition(newClip.getDuration() + newClip.getBtInClip());
        }
        return newClip;

    }

    /**
     * The callback is stored only after addClip returns; onPreparedDuration acts only when both it
     * and the open-ended clip are set.
     */
    public void addClipWithCallback(String filePath, long playHeader, long maxEnd, ResultCallback callback) {
        addClip(filePath, playHeader, maxEnd);
        this.callback = callback;

    }


    public ResultCallback createMixObservable() {
        List<String> mixParams = new ArrayList<>();
        // BackpressureMode.ERROR, with the work on Schedulers.io() and results on the Android main
        // thread.
        Observable<String> observable = Observable.<String>create(emitter -> mixAudioFiles(mixParams, emitter), Emitter.BackpressureMode.ERROR).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()
        );
        return objects -> setMixParams(mixParams, observable, objects);
    }


    /**
     * @return 轨道不存在时返回 Long.MIN_VALUE
     */
    public static long findNextClipStart(AudioRepository audioRepository, long from, int maxOfAudio) {
        // The third argument is passed on as the track index.
        return audioRepository.findNextStartInTrack(from, maxOfAudio);
    }


    /**
     * Returns the field itself, so changes made by callers change this repository's tracks.
     */
    public List<List<AudioClipInfoEntity>> getClipLists() {
        return clipLists;
    }

    public AudioClipInfoEntity getClipAt(long timeInClip) {
        return this.findClipAt(timeInClip);
    }

    public boolean hasClips() {
        if (clipLists == null) {
            return false;
        } else if (clipLists.size() == 0) {
            return false;
        } else {
            for (List<AudioClipInfoEntity> clipList : clipLists) {
                if (clipList.size() != 0) {
                    return true;
                }
            }
            return false;
        }

    }

    public void loadFromJson(JSONObject src) {
        // A new player is created on every load; an earlier one is not released here.
        initPlayer();
        clipLists = ProjectJsonUtils.parseTracks(src, AudioClipInfoEntity.class);


//        清除不存在的
        if (clipLists != null) {
            removeMissingFiles(clipLists);
        } else {
            clipLists = new ArrayList<>();
        }

        if (clipLists.size() == 0) {
//            简单的逻辑必须含有一个轨道
            clipLists.add(new ArrayList<>());
        } else {
            // The buffered position starts at the total of track 0 only; a load that leaves no
            // clips does not set it.
            ClipEngine.getInstance().setBufferedPosition(AudioClipExporter.totalDuration(clipLists.get(0)));
        }

    }

    /**
     * When resuming, syncPlayerPosition uses the clip found by the previous call; the lookup for
     * this progress comes last. When both the old and new states are stopped, it returns before
     * any lookup.
     */
    public void updatePlayback(boolean playing, long progress) {
        // Both playing: with no cached clip the player pauses, and otherwise it switches only when
        // the playhead has entered a different clip. Moving into a gap makes findClipAt clear the
        // cache, so the next call with both playing pauses.
        if (this.playing && playing) {
            if (currentClip == null) {
                audioPlayer.pause();
                this.playing = false;
            } else {
                AudioClipInfoEntity nextClip = findClipAt(progress);
                if (nextClip != null && nextClip != currentClip) {
                    currentClip = nextClip;
                    syncPlayerPosition(progress);
                }
            }
        } else if (this.playing) {
            audioPlayer.pause();
            this.playing = false;
        } else if (!playing) {
//            都为停止的情况，则直接返回
            currentClip = null;
            return;
        } else {
//            同步播放位置
            syncPlayerPosition(progress);
        }


        // The cache is refreshed on every path except both-stopped, which clears it and returns.
        currentClip = findClipAt(progress);
    }

    public void setClipVolume(AudioClipInfoEntity clipTimeData, int volume) {
        clipTimeData.setVolume(volume);
    }
}
