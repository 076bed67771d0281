package cn.norvofen.bigcaption.activities.clipvideo.vm;

import cn.norvofen.bigcaption.extendview.MovedView;

/**
 * Timeline view callbacks. Frame counts and offsets are in frames, and the view identifies its
 * clip.
 */
public interface TimelineSource {
    /*
     * 开始拖动尾巴
     * @param v 视图
     * @param newFrames 拖动后的帧数
     * */
    void onTailDragStart(MovedView v, int newFrames);

    /*
     * 右侧拖动结束
     * @param view 视图
     * @param newFrames 拖动后的帧数
     * */
    void onTailDragEnd(MovedView view, int newFrames);

    /*
     * @param pre 上一个剪辑
     * @param subsequent 下一个剪辑
     * @param offset 偏移量
     * @return true 成功，false 失败
     * */
    boolean moveClip(MovedView pre, MovedView subsequent, int offset);

    /*
     * 移除剪辑
     * @param view 剪辑
     * @return true 成功移除，false 失败
     * */
    boolean removeClip(MovedView view);

    /*
     * 选择剪辑
     * @param view 剪辑
     * */
    void selectClip(MovedView view);

    /*
     * 头部裁剪
     * @param view 剪辑
     * @param offset 偏移量
     * */
    void onHeadTrim(MovedView view, int offset);
}
