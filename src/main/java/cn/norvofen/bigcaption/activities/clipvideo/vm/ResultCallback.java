/*
 * Variadic result callback; a call with no arguments signals no result.
 */
package cn.norvofen.bigcaption.activities.clipvideo.vm;

public interface ResultCallback {
    void onResult(Object... args);
}
