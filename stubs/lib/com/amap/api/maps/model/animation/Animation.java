// Stand-in for AMap's marker Animation (run by the 3D map SDK's renderer): plain stand-in. It keeps
// the duration, interpolator and listener, and runs on the main looper in frames over its duration,
// telling the listener when it starts and ends.
package com.amap.api.maps.model.animation;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.animation.Interpolator;
import android.view.animation.LinearInterpolator;

import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.Marker;

public abstract class Animation {

    private static final long FRAME_MS = 16;

    private long duration = 500;
    private Interpolator interpolator = new LinearInterpolator();
    private AnimationListener listener;
    private Handler handler;
    private Runnable frame;

    public void setDuration(long duration) {
        this.duration = duration;
    }

    public void setInterpolator(Interpolator interpolator) {
        this.interpolator = interpolator == null ? new LinearInterpolator() : interpolator;
    }

    public void setAnimationListener(AnimationListener listener) {
        this.listener = listener;
    }

    /**
     * Stand-in internal, not part of AMap's API: Marker.startAnimation() hands the run to here.
     * A new start cancels a run still going; onEnd (may be null) runs after the last frame.
     */
    public boolean start(final Marker marker, final Runnable onEnd) {
        if (handler == null) {
            handler = new Handler(Looper.getMainLooper());
        }
        if (frame != null) {
            handler.removeCallbacks(frame);
        }
        final LatLng from = marker.getPosition();
        final long begin = SystemClock.uptimeMillis();
        if (listener != null) {
            listener.onAnimationStart();
        }
        frame = new Runnable() {
            @Override
            public void run() {
                if (marker.isRemoved()) {
                    frame = null;
                    return;
                }
                long elapsed = SystemClock.uptimeMillis() - begin;
                float t = duration <= 0 ? 1f : Math.min(1f, elapsed / (float) duration);
                apply(marker, from, interpolator.getInterpolation(t));
                if (t < 1f) {
                    handler.postDelayed(this, FRAME_MS);
                } else {
                    frame = null;
                    if (onEnd != null) {
                        onEnd.run();
                    }
                    if (listener != null) {
                        listener.onAnimationEnd();
                    }
                }
            }
        };
        handler.post(frame);
        return true;
    }

    /** One frame: fraction is the interpolated progress, from the marker's start position. */
    abstract void apply(Marker marker, LatLng from, float fraction);

    public interface AnimationListener {
        void onAnimationStart();

        void onAnimationEnd();
    }
}
