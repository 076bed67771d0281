/*
 * Links timeline clip views to their timing data and forwards view gestures to a ClipOperations
 * controller in time units instead of frames. Each view's ClipTimeData is looked up in a weak map,
 * frame counts are converted to time by FrameTimeConverter, and the difference from the clip's
 * current duration or in-clip start is passed on. Gestures on views with no registered data do
 * nothing, so putClipData must run before they take effect.
 */
package cn.norvofen.bigcaption.activities.clipvideo.vm;

import cn.norvofen.bigcaption.extendview.MovedView;
import cn.norvofen.bigcaption.models.ClipTimeData;
import cn.norvofen.bigcaption.utils.FrameTimeConverter;

import java.lang.ref.WeakReference;
import java.util.WeakHashMap;

public class TimelineController implements TimelineSource{
    /**
     * Weak keys let an entry vanish once its view is unreachable elsewhere, so lookups can return
     * null for discarded views.
     */
    private final WeakHashMap<MovedView, ClipTimeData> clipDataMap = new WeakHashMap<>();
    private WeakReference<MovedView> selectedView;
    private ClipOperations controller;

    private void notifyHeadTrim(ClipTimeData clipTimeData, long subSeconds) {
        if (controller != null) {
            controller.applyChange(clipTimeData, true, true,subSeconds);
        }
    }

    private void notifyTailDrag(ClipTimeData clipTimeData, boolean isEdit, long targetDuration) {
        if (controller != null) {
            controller.applyChange(clipTimeData, isEdit, !isEdit,targetDuration);
        }
    }

    @Override
    public void onTailDragStart(MovedView v, int newFrames) {
        ClipTimeData clipTimeData = clipDataMap.get(v);
        if (clipTimeData != null) {
            // Sends a delta, not an absolute length: if newFrames converts to 5000 and the
            // duration is 3000, 2000 is sent.
            notifyTailDrag(clipTimeData, true, FrameTimeConverter.getInstance().framesToTime(newFrames) - clipTimeData.getDuration());
        }
    }

    @Override
    public void onTailDragEnd(MovedView view, int newFrames) {
        ClipTimeData clipTimeData = clipDataMap.get(view);
        if (clipTimeData != null) {
            notifyTailDrag(clipTimeData, false, FrameTimeConverter.getInstance().framesToTime(newFrames) - clipTimeData.getDuration());
        }
    }

    @Override
    public boolean moveClip(MovedView pre, MovedView subsequent, int offset) {
        ClipTimeData clipTimeData = clipDataMap.get(pre);
        if (clipTimeData != null) {
            // The controller splits the clip at the converted offset; the returned piece is
            // registered for the subsequent view, and a null result leaves the map unchanged.
            ClipTimeData newClipTimeData = controller.cutClip(clipTimeData, FrameTimeConverter.getInstance().framesToTime(offset));
            if (newClipTimeData == null) {
                return false;
            }
            clipDataMap.put(subsequent, newClipTimeData);
            return true;
        }
        return false;
    }

    @Override
    public boolean removeClip(MovedView view) {
        ClipTimeData clipTimeData = clipDataMap.get(view);
        if (clipTimeData != null) {
             // The mapping is dropped before the controller is asked, so it is gone even when
             // canApply returns false.
             clipDataMap.remove(view);
             return controller.canApply(clipTimeData);
        }
        return false;
    }

    @Override
    public void selectClip(MovedView view) {
        if (selectedView != null && selectedView.get() != null && selectedView.get().equals(view)) {
            return;
        }
        ClipTimeData clipTimeData = clipDataMap.get(view);
        if (clipTimeData != null) {
            selectedView = new WeakReference<>(view);
        }else{
            selectedView=null;
        }
    }

    @Override
    public void onHeadTrim(MovedView view, int offset) {
        ClipTimeData clipTimeData = clipDataMap.get(view);
        if (clipTimeData != null) {
            // Sends the change from the clip's current in-clip start: an offset that converts to
            // 1200 with btInClip 1000 sends 200.
            notifyHeadTrim(clipTimeData, FrameTimeConverter.getInstance().framesToTime(offset) - clipTimeData.getBtInClip());
        }
    }

    public void  putClipData(MovedView movedView,ClipTimeData clipTimeData){
        clipDataMap.put(movedView,clipTimeData);
    }

    public ClipTimeData getSelectedClipData(){
        if (selectedView != null&&selectedView.get()!=null) {
            return clipDataMap.get(selectedView.get());
        }
        return null;
    }

    public void setController(ClipOperations controller) {
        this.controller = controller;
    }
}
