/*
 * Stand-in for com.umeng.socialize.media.UMImage of the Umeng share SDK, which no registry
 * serves: an image to share, with its thumbnail. ShareAction hands nothing on, so it keeps neither.
 */
package com.umeng.socialize.media;

import android.content.Context;
import android.graphics.Bitmap;

public class UMImage {
    public UMImage(Context context, Bitmap bitmap) {
    }

    public void setThumb(UMImage thumb) {
    }
}
