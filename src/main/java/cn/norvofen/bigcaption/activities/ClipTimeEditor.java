package cn.norvofen.bigcaption.activities;

import cn.norvofen.bigcaption.models.ClipTimeData;

/**
 * Edits clip start and end times. canApply removes the clip and reports whether it was removed
 * (TimelineController calls it when a clip is deleted from the time line).
 */
public abstract class ClipTimeEditor {
    public abstract boolean canApply(ClipTimeData data);
    public abstract void applyChange(ClipTimeData data, boolean affectsLeft, boolean affectsRight, long time);
    public void onReset() {}
    public abstract ClipTimeData cutClip(ClipTimeData data, long time);
}
