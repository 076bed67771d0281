/*
 * Holds the audio list and one lazily created player for the choose-audio screen. Only one item
 * plays at a time: playingItem tracks it, and starting another item resets the old one first.
 * Delete and rename take two steps: the screen first stores the target with setItemToDelete or
 * setItemToRename, then calls deleteSelectedItem or renameAudio, which act on that stored item.
 * Every player callback is posted to the main handler before it changes an item.
 */
package cn.norvofen.bigcaption.activities.chooseaudio;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import androidx.databinding.ObservableArrayList;
import androidx.databinding.ObservableList;
import androidx.lifecycle.ViewModel;

import cn.norvofen.bigcaption.R;
import cn.norvofen.bigcaption.manager.AudioPlayerManager;
import cn.norvofen.bigcaption.models.item.AudioItem;
import cn.norvofen.bigcaption.utils.FileUtil;
import cn.norvofen.bigcaption.utils.ProjectJsonUtils;
import cn.norvofen.bigcaption.utils.StringUtils2;
import cn.norvofen.bigcaption.utils.ToastUtils;

import java.io.File;
import java.util.Arrays;

/**
 * 选择音频页的数据：提取出的本地音频列表，以及试听、重命名和删除。
 * Each change to an item is announced through set() on the list, which the fragment turns into a
 * row update.
 */
public class AudioViewModel extends ViewModel {

    private final ObservableArrayList<AudioItem> audioItems = new ObservableArrayList<>();
    /**
     * Carries player callbacks to the main thread; onCleared drops any that are still queued.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Created by the first play call and released in onCleared; until then it is null, which
     * stopPlaying and seekTo check for.
     */
    private AudioPlayerManager audioPlayer;
    private AudioItem playingItem;
    private AudioItem itemToDelete;
    private AudioItem itemToRename;

    public ObservableList<AudioItem> getAudioItems() {
        return audioItems;
    }

    public AudioItem getPlayingItem() {
        return playingItem;
    }

    /**
     * 列出提取音乐保存的目录中的音频，新的在前。只在列表为空时读取。
     */
    public void loadAudioList(Context context) {
        // An existing list is kept, so repeated calls do not add the files again; an empty folder
        // is read again on the next call.
        if (!audioItems.isEmpty()) {
            return;
        }
        // Extracted audio is saved next to the path getNewWavFilePath gives.
        File dir = new File(ProjectJsonUtils.getNewWavFilePath(null)).getParentFile();
        // listFiles gives null for a missing folder or a read error, and the list then stays
        // empty.
        File[] files = dir == null ? null : dir.listFiles();
        if (files == null) {
            return;
        }
        // b is compared before a, so a file last modified at 2000 sorts ahead of one modified at
        // 1000.
        Arrays.sort(files, (a, b) -> Long.compare(b.lastModified(), a.lastModified()));
        for (File file : files) {
            // Subfolders and files that StringUtils2.isAudioFile rejects are left out.
            if (file.isFile() && StringUtils2.isAudioFile(file.getName())) {
                audioItems.add(new AudioItem(file.getAbsolutePath(),
                        FileUtil.getFileNameWithoutExtension(file.getAbsolutePath())));
            }
        }
    }

    public void play(AudioItem item) {
        if (audioPlayer == null) {
            initPlayer();
        }
        // Switching to another item clears the old item's progress and flag before the new path
        // loads; replaying the same item keeps its state.
        if (playingItem != null && playingItem != item) {
            resetPlayState(playingItem);
        }
        playingItem = item;
        item.setPlaying(true);
        // play itself announces nothing; the row changes once onStarted or onProgress posts
        // notifyItem.
        audioPlayer.start(item.getAudioPath());
    }

    public void stopPlaying(AudioItem item) {
        // Only the playing item pauses the player. The current time is kept, so the row stays
        // expanded.
        if (audioPlayer != null && item == playingItem) {
            audioPlayer.pause();
        }
        item.setPlaying(false);
        notifyItem(item);
    }

    /**
     * 清除播放进度，播放行随之收起
     */
    public void resetPlayState(AudioItem item) {
        item.setPlaying(false);
        item.setCurrentTime(-1);
        if (item == playingItem) {
            playingItem = null;
        }
        notifyItem(item);
    }

    public void seekTo(AudioItem item, long progress) {
        // Seeking a row that is not playing only stores the position in the item.
        if (audioPlayer != null && item == playingItem) {
            audioPlayer.seekTo(progress);
        }
        item.setCurrentTime(progress);
        notifyItem(item);
    }

    public void setItemToDelete(AudioItem item) {
        itemToDelete = item;
    }

    public void setItemToRename(AudioItem item) {
        itemToRename = item;
    }

    public void deleteSelectedItem() {
        AudioItem item = itemToDelete;
        // The stored target is cleared first, so a repeated confirm does nothing.
        itemToDelete = null;
        if (item == null) {
            return;
        }
        // audioPlayer is non-null here, because an item only becomes playingItem inside play,
        // which creates the player first.
        if (item == playingItem) {
            audioPlayer.stopPlayback();
            playingItem = null;
        }
        File file = new File(item.getAudioPath());
        // The row goes when the file was deleted or was already missing; a file that survives a
        // failed delete keeps its row.
        if (file.delete() || !file.exists()) {
            audioItems.remove(item);
        }
    }

    /**
     * 改文件名（扩展名不变）。名字为空、含路径分隔符或与已有文件重名时返回 false。
     */
    public boolean renameAudio(CharSequence name) {
        AudioItem item = itemToRename;
        if (item == null || name == null) {
            return false;
        }
        String newName = name.toString().trim();
        if (newName.isEmpty() || newName.contains(File.separator)) {
            return false;
        }
        File file = new File(item.getAudioPath());
        String fileName = file.getName();
        int dot = fileName.lastIndexOf('.');
        // The old extension is kept: renaming song.mp3 to intro gives intro.mp3, and a file
        // without a dot gets no extension.
        File target = new File(file.getParentFile(), newName + (dot >= 0 ? fileName.substring(dot) : ""));
        // A target name that already exists returns false before any rename is tried.
        if (target.exists() || !file.renameTo(target)) {
            return false;
        }
        // The item changes only after the file rename succeeds, so its name and path match the
        // file on disk.
        item.setAudioName(newName);
        item.setAudioPath(target.getAbsolutePath());
        notifyItem(item);
        return true;
    }

    private void initPlayer() {
        audioPlayer = new AudioPlayerManager();
        // The player reports on its own thread; items and the list are changed on the main thread.
        audioPlayer.setListener(new AudioPlayerManager.PlayerListener() {
            @Override
            public void onPreparedDuration(long duration) {
            }

            @Override
            public void onProgress(long progress) {
                mainHandler.post(() -> {
                    // playingItem may have been reset or deleted before the posted task runs, so
                    // each task checks it when it runs.
                    if (playingItem != null) {
                        playingItem.setCurrentTime(progress);
                        notifyItem(playingItem);
                    }
                });
            }

            @Override
            public void onStarted(long duration) {
                mainHandler.post(() -> {
                    if (playingItem != null) {
                        playingItem.setDuration(duration);
                        notifyItem(playingItem);
                    }
                });
            }

            @Override
            public void onCompleted() {
                mainHandler.post(() -> {
                    if (playingItem != null) {
                        // Completion clears only the playing flag and keeps the current time.
                        playingItem.setPlaying(false);
                        notifyItem(playingItem);
                    }
                });
            }

            @Override
            public void onError() {
                mainHandler.post(() -> {
                    ToastUtils.getInstance().showResource(R.string.toast_audio_play_error);
                    if (playingItem != null) {
                        playingItem.setPlaying(false);
                        notifyItem(playingItem);
                    }
                });
            }
        });
    }

    private void notifyItem(AudioItem item) {
        // indexOf matches by equals; an item no longer in the list, such as one just deleted, is
        // skipped.
        int index = audioItems.indexOf(item);
        if (index >= 0) {
            // Setting the same object back changes no data but makes the observable list report a
            // change at that position.
            audioItems.set(index, item);
        }
    }

    @Override
    protected void onCleared() {
        // Queued callbacks are removed first so none reaches an item after clearing; the player is
        // released only if play created it.
        mainHandler.removeCallbacksAndMessages(null);
        if (audioPlayer != null) {
            audioPlayer.release();
        }
        super.onCleared();
    }
}
