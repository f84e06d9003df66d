/*
 * Map item contract: implementers report the LatLng that places them.
 */
package com.brivoro.cattle.map.acluster;

import com.amap.api.maps.model.LatLng;

public interface ClusterItem {

    LatLng getPosition();
}
