/*
 * Handed to VideoClipRepository by ClipVideoViewModel.initialize; receives an output file and a
 * volume.
 */
package cn.norvofen.bigcaption.activities.clipvideo.vm;

public interface ValueCallback {
    void loadMedia(String outputFile, int volume);
}
