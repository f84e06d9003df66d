package com.brivoro.cattle.map;

import com.amap.api.maps.AMap;
import com.amap.api.maps.CameraUpdateFactory;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.Marker;
import com.brivoro.cattle.Driver;
import com.brivoro.cattle.R;
import com.brivoro.cattle.ui.activity.LocationMapActivity;
import com.brivoro.cattle.ui.activity.MainActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

import stubserver.StubServer;

import static org.junit.Assert.*;

/** The animals map's cluster mode groups the devices by zoom, and a tapped cluster zooms in on its devices. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class ClusterTest {

    private StubServer backend;

    @Before
    public void setUp() {
        // the stand-in's herd moves with the time of day: at noon in the seed's zone 1006 and 1007
        // graze far enough apart for their markers to be told apart
        backend = Driver.freshBackendAtNoon();
    }

    @After
    public void tearDown() {
        Driver.forgetProcess();
    }

    @Test
    public void clustersFollowTheZoomAndATappedClusterZoomsIn() {
        MainActivity main = Driver.login("user", "user123");
        Driver.click(main, R.id.ll_device);
        LocationMapActivity map = Driver.next(main, LocationMapActivity.class);
        final AMap aMap = Driver.aMap(map);
        assertEquals("集群", Driver.text(map, R.id.tv_marker_style_tips));
        Driver.waitFor("the clusters", () -> !aMap.getMapScreenMarkers().isEmpty());

        // far out, the user's three devices make one cluster (drawn where its first device is), which
        // carries no single device; the saved places keep their own markers
        aMap.moveCamera(CameraUpdateFactory.zoomTo(5));
        Driver.waitFor("one cluster", () -> clusters(aMap).size() == 1);
        final Marker cluster = clusters(aMap).get(0);
        assertNull(cluster.getObject());

        // tapping it fits the camera to its devices: closer in, the cluster splits, and a device
        // standing alone carries its own data
        Driver.tapMarker(map, cluster);
        Driver.waitFor("the cluster split", () -> aMap.getCameraPosition().zoom > 5 && clusters(aMap).size() > 1
                && !Driver.deviceMarkers(aMap).isEmpty());

        // close in on 1007, it stands alone too
        aMap.moveCamera(CameraUpdateFactory.newLatLngZoom(Driver.onMap(backend.store().device("1007")), 19));
        Driver.waitFor("1007 alone", () -> Driver.markerOf(aMap, "1007") != null);
    }

    /** The markers standing where one of the user's devices is. */
    private List<Marker> clusters(AMap aMap) {
        List<Marker> out = new ArrayList<>();
        for (Marker m : aMap.getMapScreenMarkers()) {
            for (String mark : new String[]{"1006", "1007", "1008"}) {
                LatLng at = Driver.onMap(backend.store().device(mark));
                if (Math.abs(at.latitude - m.getPosition().latitude) < 1e-9 && Math.abs(at.longitude - m.getPosition().longitude) < 1e-9) {
                    out.add(m);
                }
            }
        }
        return out;
    }
}
