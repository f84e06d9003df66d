/*
 * Turns a view 180 degrees about its center over 200 ms: forward goes from 0 to -180,
 * counterclockwise, and back returns from -180 to 0.
 */
package com.brivoro.cattle.utils;

import android.view.View;
import android.view.animation.RotateAnimation;

public class AnimationUtils {
    public static void startModeSelectAnimation(View view, boolean isForward) {
        RotateAnimation rotateAnimation;
        if (isForward) {
            rotateAnimation = new RotateAnimation(0, -180, RotateAnimation.RELATIVE_TO_SELF, 0.5f, RotateAnimation.RELATIVE_TO_SELF, 0.5f);
        } else {
            rotateAnimation = new RotateAnimation(-180, 0, RotateAnimation.RELATIVE_TO_SELF, 0.5f, RotateAnimation.RELATIVE_TO_SELF, 0.5f);
        }
        // Keeps the final angle drawn after the animation ends; without it the view snaps back,
        // and the next call would jump before turning.
        rotateAnimation.setFillAfter(true);
        rotateAnimation.setDuration(200);
        view.startAnimation(rotateAnimation);
    }
}
