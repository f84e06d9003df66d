package com.brivoro.cattle.map.acluster;

import com.amap.api.maps.model.LatLng;

import java.util.ArrayList;

/**
 * One device on the cluster map: its position and title, the icon its marker shows when it
 * stands alone, and the marker object ([DeviceBean]) its info window reads.
 */
public class RegionItem implements ClusterItem {
    private LatLng mLatLng;
    private String mTitle;
    public int icon;
    public ArrayList<Object> object;

    public RegionItem(LatLng latLng, String title) {
        mLatLng = latLng;
        mTitle = title;
    }

    @Override
    public LatLng getPosition() {
        return mLatLng;
    }

    public String getTitle() {
        return mTitle;
    }
}
