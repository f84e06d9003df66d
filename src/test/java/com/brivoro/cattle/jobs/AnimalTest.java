/*
 * Checks device 1006's info screen as the user sees it: labels filled from backend records, the
 * animal's marker drawn inside the laid-out map, and the MapDetailActivity it opens. Both screens
 * are checked against one expected LatLng, computed by Driver.onMap from the backend's stored
 * device. markerAt finds markers by that position.
 */
package com.brivoro.cattle.jobs;

import android.graphics.Point;

import com.amap.api.maps.AMap;
import com.amap.api.maps.MapView;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.Marker;
import com.brivoro.cattle.Driver;
import com.brivoro.cattle.R;
import com.brivoro.cattle.ui.fragment.AnimalFragment;
import com.brivoro.cattle.entity.DeviceBean;
import com.brivoro.cattle.ui.activity.AnimalInfoMapActivity;
import com.brivoro.cattle.ui.activity.MainActivity;
import com.brivoro.cattle.ui.activity.MapDetailActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import stubserver.StubServer;

import static org.junit.Assert.*;

/** One animal: its screen from the animals tab, and the map detail it opens. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class AnimalTest {
    private StubServer backend;

    @Before
    public void setUp() {
        backend = Driver.freshBackend();
    }

    @After
    public void tearDown() {
        Driver.forgetProcess();
    }

    @Test
    public void anAnimalWithAFixShowsItsDataRecordAndFences() {
        MainActivity main = Driver.login("user", "user123");
        AnimalFragment tab = Driver.openTab(main, R.id.rl_animal, AnimalFragment.class);
        Driver.waitFor("the animals list", () -> Driver.clickDevice(tab.getView(), 1006));
        final AnimalInfoMapActivity info = Driver.next(main, AnimalInfoMapActivity.class);
        // The record has loaded once the weight reads "480  kg", with two spaces; the labels
        // asserted next are expected from the same load.
        Driver.waitFor("the animal record", () -> Driver.text(info, R.id.tv_bio_weight).equals("480  kg"));
        assertEquals("驼驼", Driver.text(info, R.id.tv_title));
        assertEquals("阿拉善双峰驼", Driver.text(info, R.id.tv_bio_remark));
        assertEquals("我的骆驼", Driver.text(info, R.id.tv_group_name));
        assertEquals("骆驼", Driver.text(info, R.id.tv_device_species));
        Driver.waitFor("the fences", () -> Driver.text(info, R.id.tv_fence_name).equals("已绑定"));
        // the animal's marker lies inside the laid-out map at the top
        final MapView mapView = (MapView) info.findViewById(R.id.mapView);
        final LatLng fix = Driver.onMap(backend.store().device("1006"));
        Driver.waitFor("the animal's marker", () -> markerAt(mapView.getMap(), fix) != null);
        // toScreenLocation turns the fix into pixels within the map view; the assert accepts the
        // edges, from 0 to width and height inclusive.
        Point p = mapView.getMap().getProjection().toScreenLocation(fix);
        assertTrue(p + " in " + mapView.getWidth() + "x" + mapView.getHeight(),
                p.x >= 0 && p.x <= mapView.getWidth() && p.y >= 0 && p.y <= mapView.getHeight());

        Driver.click(info, R.id.rl_device);
        MapDetailActivity detail = Driver.next(info, MapDetailActivity.class);
        // The detail screen receives the DeviceBean under "ActionRequest-DATA", and its id must
        // equal the backend's id for 1006.
        DeviceBean shown = (DeviceBean) detail.getIntent().getSerializableExtra("ActionRequest-DATA");
        assertEquals(backend.store().device("1006").get("id").getAsString(), shown.id);
        // its marker shows the battery and sleep icon
        final AMap aMap = Driver.aMap(detail);
        Driver.waitFor("the device's marker", () -> markerAt(aMap, fix) != null);
        // A positive icon width shows that a bitmap was set on the marker.
        assertTrue(markerAt(aMap, fix).getIcon().getWidth() > 0);
    }

    /**
     * Compares each on-screen marker with a 1e-6 degree tolerance rather than exact equality. It
     * returns null when none matches, which the waits above treat as not yet drawn.
     */
    private static Marker markerAt(AMap aMap, LatLng at) {
        for (Marker m : aMap.getMapScreenMarkers()) {
            if (Math.abs(m.getPosition().latitude - at.latitude) < 1e-6 && Math.abs(m.getPosition().longitude - at.longitude) < 1e-6) {
                return m;
            }
        }
        return null;
    }
}
