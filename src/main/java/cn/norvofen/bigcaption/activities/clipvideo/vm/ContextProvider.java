/*
 * Supplies an Android Context to code that holds an implementation.
 */
package cn.norvofen.bigcaption.activities.clipvideo.vm;

import android.content.Context;

public interface ContextProvider {
    Context getContext();
}
