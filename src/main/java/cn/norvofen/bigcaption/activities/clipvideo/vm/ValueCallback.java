package cn.norvofen.bigcaption.activities.clipvideo.vm;

/**
 * Handed to VideoClipRepository in ClipVideoViewModel.initialize.
 */
public interface ValueCallback {
    void onValue(String source, int type);
}
