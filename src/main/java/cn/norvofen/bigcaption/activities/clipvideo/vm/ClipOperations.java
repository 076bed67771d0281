/*
 * Timeline edit operations; ClipVideoViewModel implements them by routing each clip by getBelong
 * to its repository.
 */
package cn.norvofen.bigcaption.activities.clipvideo.vm;

import cn.norvofen.bigcaption.models.ClipTimeData;

public interface ClipOperations {

    boolean canApply(ClipTimeData data);

    void applyChange(ClipTimeData data, boolean left, boolean right, long value);

    ClipTimeData cutClip(ClipTimeData data, long value);
}
