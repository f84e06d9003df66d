/*
 * Drives one edit of an existing fence under Robolectric against a fresh stub backend. It finds
 * the fence's row in the fence tab's list and swipes it open to reach the editor. In the device
 * screen it ticks devices and watches the backend's stored device ids change. It then pans the
 * circle editor's map and saves. The expected centre and radius come from the map's own camera and
 * scale after the drag, so the checks follow what the map reports. setUp builds the backend for
 * each test and tearDown calls Driver.forgetProcess, so no data carries over between tests.
 */
package com.brivoro.cattle.jobs;

import android.view.View;
import android.widget.BaseAdapter;
import android.widget.ListView;

import com.amap.api.maps.AMap;
import com.amap.api.maps.MapView;
import com.amap.api.maps.model.LatLng;
import com.brivoro.cattle.Driver;
import com.brivoro.cattle.R;
import com.brivoro.cattle.ui.fragment.FenceFragment;
import com.brivoro.cattle.entity.FenceBean;
import com.brivoro.cattle.map.location.LatLngTransformUtils;
import com.brivoro.cattle.ui.activity.FenceEditorDrawActivity;
import com.brivoro.cattle.ui.activity.FenceEditorMainActivity;
import com.brivoro.cattle.ui.activity.FenceUpdateDeviceActivity;
import com.brivoro.cattle.ui.activity.MainActivity;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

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

/**
 * Editing a fence from the list's swipe menu: its devices (FenceUpdateDeviceActivity), then its
 * shape (FenceEditorDrawActivity) saved through FenceEditorMainActivity.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class FenceEditTest {
    /**
     * Built anew by setUp; fence and devicesOf read the saved fences from its store.
     */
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
    public void editDevicesAndRedrawTheCircle() {
        final MainActivity main = Driver.login("user", "user123");
        // The one-element array lets the wait lambda below read the list found inside the map
        // tab's FenceFragment view.
        final ListView[] list = {Driver.listIn(Driver.openTab(main, R.id.rl_map, FenceFragment.class).getView())};
        // Header views are subtracted, so the wait ends once four fence items are loaded.
        Driver.waitFor("the fences", () -> list[0].getCount() - list[0].getHeaderViewsCount() == 4);
        View row = null;
        // Only laid-out children are scanned, so child i maps to adapter position firstVisible +
        // i. If several rows match, the last wins; if none do, row stays null.
        for (int i = 0; i < list[0].getChildCount(); i++) {
            Object o = list[0].getItemAtPosition(list[0].getFirstVisiblePosition() + i);
            if (o instanceof FenceBean && "驼场".equals(((FenceBean) o).area_name)) {
                row = list[0].getChildAt(i);
            }
        }
        // The swipe exposes the row's menu; the click goes to the parent of the label text found
        // in it.
        Driver.swipeOpen(list[0], row);
        ((View) Driver.findText(row, "编辑").getParent()).performClick();
        FenceEditorMainActivity editor = Driver.next(main, FenceEditorMainActivity.class);
        assertEquals("驼场", Driver.text(editor, R.id.et_fence_name));
        // The editor opens with the fence's current two devices counted.
        assertEquals("2", Driver.text(editor, R.id.tv_device_count));

        // devices: 1006 out, 1008 in
        Driver.click(editor, R.id.rl_device_choose);
        FenceUpdateDeviceActivity devices = Driver.next(editor, FenceUpdateDeviceActivity.class);
        final ListView deviceList = (ListView) devices.findViewById(R.id.listView);
        // Three rows are expected in the device list before any tick.
        Driver.waitFor("the devices", () -> deviceList.getChildCount() == 3);
        rowOf(deviceList, "1006").performClick();
        // Each checkbox click is saved at once, so after 1006 is unticked the stored devices_id
        // holds exactly the one remaining id.
        Driver.waitFor("1006 out", () -> devicesOf("驼场").equals(list("630000000000000000000007")));
        rowOf(deviceList, "1008").performClick();
        // A size of two that contains the new id shows 1008 was added without bringing 1006 back.
        Driver.waitFor("1008 in", () -> devicesOf("驼场").size() == 2 && devicesOf("驼场").contains("630000000000000000000008"));
        // drawn again, the list leaves 1006 out
        ((BaseAdapter) deviceList.getAdapter()).notifyDataSetChanged();
        Driver.settle(300);
        // List equality compares position by position, so the added id must come after the kept
        // one. The check runs after the adapter was forced to redraw.
        assertEquals(list("630000000000000000000007", "630000000000000000000008"), devicesOf("驼场"));
        devices.finish();
        // Still two devices: one removed and one added.
        assertEquals("2", Driver.text(editor, R.id.tv_device_count));

        // shape: pan the circle editor's map, confirm, save
        Driver.click(editor, R.id.rl_fence_draw);
        FenceEditorDrawActivity draw = Driver.next(editor, FenceEditorDrawActivity.class);
        Driver.settle(300);
        AMap map = ((MapView) draw.findViewById(R.id.mapView)).getMap();
        // Dragging from (300,300) to (200,200) pans the map 100 px on each axis.
        Driver.drag(draw.findViewById(R.id.mapView), 300, 300, 200, 200);
        Driver.settle(200);
        LatLng centre = map.getCameraPosition().target;
        // Metres per pixel times a quarter of the screen width, truncated to int. At w360dp xhdpi
        // the width is 720 px, so the quarter is 180 px; at 2.5 m/px that gives 450.
        int radius = (int) (map.getScalePerPixel() * (draw.getResources().getDisplayMetrics().widthPixels / 4));
        Driver.click(draw, R.id.ll_fence_complete_ok);
        Driver.click(editor, R.id.tv_right);
        // The map works in GCJ-02 and the backend is compared against the WGS-84 result. Index 0
        // is matched with lat and index 1 with lng below.
        final double[] wgs = LatLngTransformUtils.gcj_To_84(centre.latitude, centre.longitude);
        // The save is asynchronous, so the test waits until the stored latitude is within 1e-7 of
        // the converted centre.
        Driver.waitFor("the new circle saved", () -> Math.abs(fence("驼场").getAsJsonObject("point").get("lat").getAsDouble() - wgs[0]) < 1e-7);
        JsonObject saved = fence("驼场");
        assertEquals(wgs[1], saved.getAsJsonObject("point").get("lng").getAsDouble(), 1e-7);
        assertEquals(radius, saved.get("distance").getAsInt());
        assertEquals("Round", saved.get("type").getAsString());
        // A successful save finishes the editor.
        assertTrue(editor.isFinishing());
    }

    /**
     * Returns the checkbox of the first laid-out row whose texts contain mark. Fails with an
     * AssertionError when no visible row has it.
     */
    private static View rowOf(ListView list, String mark) {
        for (int i = 0; i < list.getChildCount(); i++) {
            if (Driver.texts(list.getChildAt(i)).contains(mark)) {
                return list.getChildAt(i).findViewById(R.id.cb_select);
            }
        }
        throw new AssertionError("no row " + mark);
    }

    /**
     * Builds a mutable ArrayList so it can be compared with equals against devicesOf results.
     */
    private static List<String> list(String... ids) {
        List<String> out = new ArrayList<>();
        for (String id : ids) {
            out.add(id);
        }
        return out;
    }

    /**
     * Linear scan of the stored fences by area_name; returns null when none matches, and callers
     * use the result directly.
     */
    private JsonObject fence(String name) {
        for (JsonElement f : backend.store().json("fences")) {
            if (name.equals(f.getAsJsonObject().get("area_name").getAsString())) {
                return f.getAsJsonObject();
            }
        }
        return null;
    }

    /**
     * Returns the fence's devices_id entries as strings, in stored order.
     */
    private List<String> devicesOf(String name) {
        List<String> out = new ArrayList<>();
        for (JsonElement e : fence(name).getAsJsonArray("devices_id")) {
            out.add(e.getAsString());
        }
        return out;
    }
}
