package cn.norvofen.bigcaption.activities;

import cn.norvofen.bigcaption.models.ClipTimeData;

/**
 * Edits clip start and end times; canApply says whether applyChange may be used on the data.
 */
public abstract class ClipTimeEditor {
    public abstract boolean canApply(ClipTimeData data);
    public abstract void applyChange(ClipTimeData data, boolean affectsLeft, boolean affectsRight, long time);
    public void onReset() {}
    public abstract ClipTimeData cutClip(ClipTimeData data, long time);
}
