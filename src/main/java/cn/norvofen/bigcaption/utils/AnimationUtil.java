/*
 * Runs a 250 ms slide-and-scale animation on a view and, when the caller marks the move as
 * unfolding, notifies one shared callback once it ends. The callback sits in a single static slot,
 * so setCallback replaces the listener for every later animation, including ones already running.
 */
package cn.norvofen.bigcaption.utils;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.view.View;

public class AnimationUtil {

    /**
     * Read when an animation ends, not when it starts, so the callback in place at the finish is
     * the one called; null means nobody is notified.
     */
    private static AnimationEndCallback callback;

    public static AnimationEndCallback getCallback() {
        return callback;
    }

    /**
     * Translation runs from startTransY to endTransY while scaleX and scaleY share one start and
     * end, so the view scales uniformly; isUnFolded only decides whether the end callback fires.
     */
    public static void animateView(View view, float startTransY, float endTransY, float startScale, float endScale, boolean isUnFolded) {
        ObjectAnimator translationAnimator = ObjectAnimator.ofFloat(view, "translationY", startTransY, endTransY);
        ObjectAnimator scaleAnimator = ObjectAnimator.ofFloat(view, "scaleX", startScale, endScale);
        ObjectAnimator scaleAnimator1 = ObjectAnimator.ofFloat(view, "scaleY", startScale, endScale);
        AnimatorSet set = new AnimatorSet();
        set.setDuration(250);
        set.playTogether(translationAnimator, scaleAnimator, scaleAnimator1);
        set.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                // Folding animations end silently; only unfolding ones notify.
                if(isUnFolded && getCallback() != null) {
                    getCallback().onFinished();
                }
            }
        });
        set.start();
    }

    public static void setCallback(AnimationEndCallback callback) {
        AnimationUtil.callback = callback;
    }

    public interface AnimationEndCallback {
        void onFinished();
    }
}
