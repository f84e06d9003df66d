/*
 * Callback given a tapped marker and the cluster items it groups.
 */
package com.brivoro.cattle.map.acluster;

import com.amap.api.maps.model.Marker;

import java.util.List;

public interface ClusterClickListener {

    void onClick(Marker marker, List<ClusterItem> clusterItems);
}
