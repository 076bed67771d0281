/*
 * Holds the video tracks of a clip project. loadFromJson parses them, requires the first clip of
 * track 0 to point at an existing file, passes that file and its volume to the ValueCallback, and
 * then drops clips whose files are missing, so setCallback must come before loading. The
 * time-editing operations inherited from ClipTimeEditor are disabled: nothing is removed, changed
 * or cut.
 */
package cn.norvofen.bigcaption.activities.clipvideo.model;

import cn.norvofen.bigcaption.activities.clipvideo.vm.ValueCallback;
import cn.norvofen.bigcaption.activities.ClipTimeEditor;
import cn.norvofen.bigcaption.models.ClipTimeData;
import cn.norvofen.bigcaption.models.VideoClipInfoEntity;
import cn.norvofen.bigcaption.utils.FileUtil;
import cn.norvofen.bigcaption.utils.ProjectJsonUtils;

import java.util.Iterator;
import java.util.List;

import org.json.JSONObject;

public class VideoClipRepository extends ClipTimeEditor {
    private ValueCallback callback;
    /**
     * The first clip of track 0 is the one the getters and setVolume read, so they need a
     * successful load first.
     */
    private List<List<VideoClipInfoEntity>> clipLists;


    /**
     * 去除不存在的文件
     */
    private void removeMissingFiles(List<List<VideoClipInfoEntity>> lists) {
        Iterator<List<VideoClipInfoEntity>> trackIterator = lists.iterator();
        while (trackIterator.hasNext()) {
            List<VideoClipInfoEntity> group = trackIterator.next();

            Iterator<VideoClipInfoEntity> entityIterator = group.iterator();
            while (entityIterator.hasNext()) {
                VideoClipInfoEntity clip = entityIterator.next();

                if (!FileUtil.isExistingFile(clip.getFilePath())) {
                    entityIterator.remove();
                }
            }

            // Emptied tracks are removed from the outer list.
            if (group.size() == 0) {
                trackIterator.remove();
            }
        }
    }

    /**
     * Returns false without removing anything.
     */
    @Override
    public boolean canApply(ClipTimeData timeData) {
        return false;
    }

    @Override
    public void applyChange(ClipTimeData preTimeData, boolean isBtIn, boolean isDrag, long pacing) {

    }

    @Override
    public ClipTimeData cutClip(ClipTimeData timeData, long offset) {
        return null;
    }

    public long getTotalDuration() {
        return clipLists.get(0).get(0).getDuration();
    }

    public String getVideoPath() {
        return clipLists.get(0).get(0).getFilePath();
    }

    public List<List<VideoClipInfoEntity>> getClipLists() {
        return clipLists;
    }

    public void loadFromJson(JSONObject src) throws Exception {
        clipLists = ProjectJsonUtils.parseTracks(src, VideoClipInfoEntity.class);


        // Throws when there are no tracks, track 0 is empty or its first file is missing, and the
        // callback is not called in those cases.
        if (clipLists == null || clipLists.size() == 0 || clipLists.get(0).size() == 0) {
            throw new Exception("cannot find file ");
        } else {

            VideoClipInfoEntity clipInfoEntity = clipLists.get(0).get(0);
            if (FileUtil.isExistingFile(clipInfoEntity.getFilePath())) {
                // The callback runs before the other clips are filtered for missing files.
                callback.loadMedia(clipInfoEntity.getFilePath(), clipInfoEntity.getVolume());
            } else {
                throw new Exception("cannot find file ");
            }
        }

//        清除不存在的
        removeMissingFiles(clipLists);

    }

    public void setVolume(int volume) {
        clipLists.get(0).get(0).setVolume(volume);
    }

    public void setCallback(ValueCallback callback) {
        this.callback = callback;
    }
}
