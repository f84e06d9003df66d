/*
 * Maps progress through a square-root rise to 0.5 at the midpoint, mirrored afterwards, so motion
 * slows mid-way.
 */
package com.elbelix.library.wait;

import android.view.animation.Interpolator;

class HesitateInterpolator implements Interpolator {
    private static double POW = 0.5;
    @Override
    public float getInterpolation(float input) {
        return (input < 0.5) ? (float) Math.pow(input * 2f, POW) * 0.5f : (float) Math.pow((1 - input) * 2f, POW) * -0.5f + 1f;
    }
}
