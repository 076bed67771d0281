/*
 * Stand-in for com.androidnetworking.widget.ANImageView of android-networking (Fast Android
 * Networking), which no registry serves here. Written from VipActivity and ClipEditCaptionFragment:
 * an ImageView that loads the image at the URL it is given, here through Glide.
 */
package com.androidnetworking.widget;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageView;

import com.bumptech.glide.Glide;

public class ANImageView extends AppCompatImageView {

    public ANImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setImageUrl(String url) {
        Glide.with(this).load(url).into(this);
    }
}
