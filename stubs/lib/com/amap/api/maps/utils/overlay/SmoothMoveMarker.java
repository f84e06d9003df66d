// Stand-in for AMap's SmoothMoveMarker (a marker the 3D map SDK moves along a line): plain
// stand-in that does the move for real on the main looper. It puts a marker with the given icon at
// the first point and moves it along the points at an even speed over the total duration, turning
// it to face the way it goes.
package com.amap.api.maps.utils.overlay;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import com.amap.api.maps.AMap;
import com.amap.api.maps.AMapUtils;
import com.amap.api.maps.model.BitmapDescriptor;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.Marker;
import com.amap.api.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.List;

public class SmoothMoveMarker {

    private static final long FRAME_MS = 16;

    private final AMap map;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final List<LatLng> points = new ArrayList<LatLng>();
    private BitmapDescriptor descriptor;
    private long totalDurationMs = 10000;
    private Marker marker;
    private Runnable frame;

    public SmoothMoveMarker(AMap map) {
        this.map = map;
    }

    public void setDescriptor(BitmapDescriptor descriptor) {
        this.descriptor = descriptor;
        if (marker != null) {
            marker.setIcon(descriptor);
        }
    }

    public void setPoints(List<LatLng> points) {
        stopMove();
        this.points.clear();
        if (points != null) {
            this.points.addAll(points);
        }
        if (this.points.isEmpty()) {
            return;
        }
        if (marker == null || marker.isRemoved()) {
            marker = map.addMarker(new MarkerOptions().icon(descriptor).anchor(0.5f, 0.5f)
                    .position(this.points.get(0)));
        } else {
            marker.setPosition(this.points.get(0));
        }
    }

    /** In seconds. */
    public void setTotalDuration(int seconds) {
        this.totalDurationMs = seconds * 1000L;
    }

    public void startSmoothMove() {
        stopMove();
        if (marker == null || points.size() < 2) {
            return;
        }
        final double[] cumulative = new double[points.size()];
        for (int i = 1; i < points.size(); i++) {
            cumulative[i] = cumulative[i - 1] + AMapUtils.calculateLineDistance(points.get(i - 1), points.get(i));
        }
        final double total = cumulative[cumulative.length - 1];
        final long begin = SystemClock.uptimeMillis();
        frame = new Runnable() {
            @Override
            public void run() {
                if (marker.isRemoved()) {
                    frame = null;
                    return;
                }
                long elapsed = SystemClock.uptimeMillis() - begin;
                double t = totalDurationMs <= 0 ? 1 : Math.min(1.0D, elapsed / (double) totalDurationMs);
                double along = total * t;
                int i = 0;
                while (i < cumulative.length - 2 && cumulative[i + 1] < along) {
                    i++;
                }
                LatLng a = points.get(i);
                LatLng b = points.get(i + 1);
                double seg = cumulative[i + 1] - cumulative[i];
                double f = seg <= 0 ? 1 : (along - cumulative[i]) / seg;
                marker.setPosition(new LatLng(a.latitude + (b.latitude - a.latitude) * f,
                        a.longitude + (b.longitude - a.longitude) * f));
                // The heading is clockwise from north; the SDK turns icons the other way.
                double heading = Math.toDegrees(Math.atan2(b.longitude - a.longitude, b.latitude - a.latitude));
                marker.setRotateAngle((float) ((360 - heading) % 360));
                if (t < 1) {
                    handler.postDelayed(this, FRAME_MS);
                } else {
                    frame = null;
                }
            }
        };
        handler.post(frame);
    }

    public void stopMove() {
        if (frame != null) {
            handler.removeCallbacks(frame);
            frame = null;
        }
    }

    /** Told the distance left, in metres. */
    public interface MoveListener {
        void move(double distance);
    }
}
