package com.brivoro.cattle.map.acluster;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;

import com.amap.api.maps.AMap;
import com.amap.api.maps.AMapUtils;
import com.amap.api.maps.model.BitmapDescriptor;
import com.amap.api.maps.model.BitmapDescriptorFactory;
import com.amap.api.maps.model.CameraPosition;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.Marker;
import com.amap.api.maps.model.MarkerOptions;
import com.brivoro.cattle.utils.app.ScreenUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Groups the items into clusters at the map's current zoom and draws one marker per cluster.
 * An item joins the first cluster whose centre (the position of the cluster's first item) lies
 * within clusterSize screen pixels of it at the current scale; otherwise it starts a new cluster.
 * A lone item shows its own icon and carries its object, so a tap opens its info window (the
 * map's default); a group shows a round badge with its count, and a tap goes to the
 * ClusterClickListener with the grouped items. The clusters are worked out again whenever the
 * zoom changes. The overlay takes over the map's marker-click and camera-change listeners.
 */
public class ClusterOverlay implements AMap.OnCameraChangeListener, AMap.OnMarkerClickListener {
    private AMap mAMap;
    private Context mContext;
    private List<ClusterItem> mClusterItems;
    private List<Cluster> mClusters = new ArrayList<Cluster>();
    private List<Marker> mAddMarkers = new ArrayList<Marker>();
    private int mClusterSize;
    private ClusterClickListener mClusterClickListener;
    private float mClusterZoom = -1;
    private boolean mIsCanceled = false;

    public ClusterOverlay(AMap amap, List<ClusterItem> clusterItems, int clusterSize, Context context) {
        mAMap = amap;
        mContext = context;
        mClusterItems = clusterItems != null ? new ArrayList<ClusterItem>(clusterItems) : new ArrayList<ClusterItem>();
        mClusterSize = clusterSize;
        amap.setOnCameraChangeListener(this);
        amap.setOnMarkerClickListener(this);
        assignClusters();
    }

    public void setOnClusterClickListener(ClusterClickListener clusterClickListener) {
        mClusterClickListener = clusterClickListener;
    }

    /**
     * Removes the cluster markers; later camera changes no longer redraw them.
     */
    public void onDestroy() {
        mIsCanceled = true;
        removeMarkers();
        mClusters.clear();
        mClusterItems.clear();
    }

    private void assignClusters() {
        if (mIsCanceled) {
            return;
        }
        mClusterZoom = mAMap.getCameraPosition().zoom;
        double distance = mAMap.getScalePerPixel() * mClusterSize;
        mClusters.clear();
        for (ClusterItem item : mClusterItems) {
            LatLng position = item.getPosition();
            if (position == null) {
                continue;
            }
            Cluster cluster = getCluster(position, distance);
            if (cluster == null) {
                cluster = new Cluster(position);
                mClusters.add(cluster);
            }
            cluster.items.add(item);
        }
        addClusterToMap();
    }

    private Cluster getCluster(LatLng position, double distance) {
        for (Cluster cluster : mClusters) {
            if (AMapUtils.calculateLineDistance(position, cluster.center) < distance) {
                return cluster;
            }
        }
        return null;
    }

    private void addClusterToMap() {
        removeMarkers();
        for (Cluster cluster : mClusters) {
            MarkerOptions options = new MarkerOptions().position(cluster.center).draggable(false);
            if (cluster.items.size() == 1 && cluster.items.get(0) instanceof RegionItem
                    && ((RegionItem) cluster.items.get(0)).icon != 0) {
                RegionItem item = (RegionItem) cluster.items.get(0);
                options.icon(BitmapDescriptorFactory.fromResource(item.icon)).title(item.getTitle());
            } else {
                options.icon(getCountIcon(cluster.items.size())).anchor(0.5f, 0.5f);
            }
            Marker marker = mAMap.addMarker(options);
            if (cluster.items.size() == 1 && cluster.items.get(0) instanceof RegionItem) {
                marker.setObject(((RegionItem) cluster.items.get(0)).object);
            }
            cluster.marker = marker;
            mAddMarkers.add(marker);
        }
    }

    private void removeMarkers() {
        for (Marker marker : mAddMarkers) {
            marker.remove();
        }
        mAddMarkers.clear();
    }

    /**
     * A round badge with the count: blue up to 5, green up to 10, orange up to 20, red beyond.
     */
    private BitmapDescriptor getCountIcon(int count) {
        int size = ScreenUtils.dp2px(mContext, 40);
        Bitmap bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        int color;
        if (count <= 5) {
            color = Color.argb(230, 45, 140, 240);
        } else if (count <= 10) {
            color = Color.argb(230, 54, 194, 142);
        } else if (count <= 20) {
            color = Color.argb(230, 245, 166, 35);
        } else {
            color = Color.argb(230, 230, 60, 60);
        }
        paint.setColor(color);
        canvas.drawCircle(size / 2f, size / 2f, size / 2f, paint);
        paint.setColor(Color.WHITE);
        paint.setTextSize(ScreenUtils.dp2px(mContext, 14));
        paint.setTextAlign(Paint.Align.CENTER);
        String text = String.valueOf(count);
        Rect bounds = new Rect();
        paint.getTextBounds(text, 0, text.length(), bounds);
        canvas.drawText(text, size / 2f, size / 2f + bounds.height() / 2f, paint);
        return BitmapDescriptorFactory.fromBitmap(bitmap);
    }

    @Override
    public void onCameraChange(CameraPosition cameraPosition) {
    }

    @Override
    public void onCameraChangeFinish(CameraPosition cameraPosition) {
        if (cameraPosition != null && cameraPosition.zoom != mClusterZoom) {
            assignClusters();
        }
    }

    @Override
    public boolean onMarkerClick(Marker marker) {
        for (Cluster cluster : mClusters) {
            if (marker.equals(cluster.marker)) {
                if (mClusterClickListener != null) {
                    mClusterClickListener.onClick(marker, new ArrayList<ClusterItem>(cluster.items));
                }
                // a lone item falls through to the map's default: its info window
                return cluster.items.size() > 1;
            }
        }
        return false;
    }

    private static class Cluster {
        final LatLng center;
        final List<ClusterItem> items = new ArrayList<ClusterItem>();
        Marker marker;

        Cluster(LatLng center) {
            this.center = center;
        }
    }
}
