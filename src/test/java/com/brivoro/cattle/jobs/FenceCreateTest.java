/*
 * Creates fences as the user through the three steps FenceAddStep1Activity, FenceAddStep2Activity
 * and FenceAddDeviceStepNewActivity, against a fresh StubServer, then reads the stored fence by
 * name. Points drawn on the map come from the AMap camera or projection in GCJ-02 and are compared
 * with the WGS-84 points stored. Fixes fed to the location client are WGS-84 and are converted the
 * other way, to where the map draws them. start opens step 1 and picks a shape and polygon way
 * from dialogs. name finishes step 2 and returns the stored JSON.
 */
package com.brivoro.cattle.jobs;

import android.graphics.Point;
import android.location.LocationManager;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;

import com.amap.api.maps.AMap;
import com.amap.api.maps.MapView;
import com.amap.api.maps.model.LatLng;
import com.brivoro.cattle.Driver;
import com.brivoro.cattle.R;
import com.brivoro.cattle.map.location.LatLngTransformUtils;
import com.brivoro.cattle.ui.activity.FenceAddDeviceStepNewActivity;
import com.brivoro.cattle.ui.activity.FenceAddStep1Activity;
import com.brivoro.cattle.ui.activity.FenceAddStep2Activity;
import com.brivoro.cattle.ui.activity.MainActivity;
import com.brivoro.cattle.ui.fragment.FenceFragment;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

import stubserver.StubServer;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/**
 * Creating a fence from the fence tab: a rectangle, a circle, and a polygon drawn by hand, by
 * walking, by surveying and by typed points; then its name, alert type and devices.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class FenceCreateTest {
    /**
     * The toast expected when a polygon is ended with fewer than three points, whether drawn by
     * hand or typed.
     */
    private static final String FEWER_THAN_3 = "创建多边形牧场，请至少添加3个点";
    private StubServer backend;
    /**
     * Set by start. The rectangle test reads the fence tab's list from it after step 3.
     */
    private MainActivity main;

    @Before
    public void setUp() {
        backend = Driver.freshBackend();
        Driver.grantLocation();
        // The location permission and an enabled GPS provider let step 1 take the fixes that feed
        // supplies.
        shadowOf(Driver.locationManager()).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
    }

    @After
    public void tearDown() {
        Driver.forgetProcess();
    }

    @Test
    public void rectangleWithNameAlertAndDevices() {
        FenceAddStep1Activity step1 = start(R.id.ll_fence_create_rectangle, 0);
        AMap map = map(step1);
        // Drags across the crop view from (100,200) to (400,600), and the same pixels are
        // projected to LatLng below.
        Driver.drag(step1.findViewById(R.id.view_map_crop), 100, 200, 400, 600);
        Driver.click(step1, R.id.ll_begin_create);
        List<LatLng> corners = new ArrayList<>();
        // Corners run top-left, top-right, bottom-right, bottom-left, and assertPoints expects the
        // stored points in this order.
        int[][] xy = {{100, 200}, {400, 200}, {400, 600}, {100, 600}};
        for (int[] p : xy) {
            corners.add(map.getProjection().fromScreenLocation(new Point(p[0], p[1])));
        }
        Driver.click(step1, R.id.ll_fence_complete_ok);

        FenceAddStep2Activity step2 = Driver.next(step1, FenceAddStep2Activity.class);
        Driver.click(step2, R.id.btn_fence_create);
        // Creating with an empty name stops with a toast and stays on step 2.
        assertEquals("请填写牧场名称!", Driver.toast());
        Driver.type(step2, R.id.et_fence_name, "新圈");
        // Ticking cb_fence_in is expected to be stored as msg_type 1.
        Driver.click(step2, R.id.cb_fence_in);
        Driver.click(step2, R.id.btn_fence_create);
        final FenceAddDeviceStepNewActivity step3 = Driver.next(step2, FenceAddDeviceStepNewActivity.class);
        JsonObject fence = fence("新圈");
        // A rectangle is stored as type Polygon with polygon_type Rectangle.
        assertEquals("Polygon", fence.get("type").getAsString());
        assertEquals("Rectangle", fence.get("polygon_type").getAsString());
        assertEquals(1, fence.get("msg_type").getAsInt());
        assertPoints(corners, fence);

        // step 3: tick two devices, each sent at once
        final ListView devices = (ListView) step3.findViewById(R.id.listView);
        Driver.waitFor("the devices", () -> devices.getChildCount() >= 2);
        ((CheckBox) devices.getChildAt(0).findViewById(R.id.cb_select)).performClick();
        // Each tick is sent on its own: the store gains the first device before the second box is
        // ticked.
        Driver.waitFor("one device in the fence", () -> fence("新圈").getAsJsonArray("devices_id").size() == 1);
        ((CheckBox) devices.getChildAt(1).findViewById(R.id.cb_select)).performClick();
        Driver.waitFor("two devices in the fence", () -> fence("新圈").getAsJsonArray("devices_id").size() == 2);

        // the fence tab shows the new fence
        final ListView list = (ListView) ((com.handmark.pulltorefresh.library.PullToRefreshBase) main.findViewById(R.id.listView)).getRefreshableView();
        Driver.waitFor("the new fence in the list", () -> {
            for (int i = 0; i < list.getCount(); i++) {
                Object o = list.getItemAtPosition(i);
                if (o instanceof com.brivoro.cattle.entity.FenceBean && "新圈".equals(((com.brivoro.cattle.entity.FenceBean) o).area_name)) {
                    return true;
                }
            }
            return false;
        });
    }

    @Test
    public void circleFromTheMapCentre() {
        FenceAddStep1Activity step1 = start(R.id.ll_fence_create_circle, 0);
        AMap map = map(step1);
        View mapView = step1.findViewById(R.id.mapView);
        // Dragging the map from (300,300) to (200,250) pans the camera, and the camera target
        // after the settle is taken as the centre.
        Driver.drag(mapView, 300, 300, 200, 250);
        Driver.settle(200);
        LatLng centre = map.getCameraPosition().target;
        // A quarter of the screen width in pixels times metres per pixel, truncated. w360dp at
        // xhdpi is 720 px, giving 180 px, so at 2.5 m per pixel the radius is 450.
        int radius = (int) (map.getScalePerPixel() * (step1.getResources().getDisplayMetrics().widthPixels / 4));
        Driver.click(step1, R.id.ll_begin_create);
        JsonObject fence = name(step1, "圆场");
        assertEquals("Round", fence.get("type").getAsString());
        assertEquals(radius, fence.get("distance").getAsInt());
        // The stored centre must be the camera target converted to WGS-84, within 1e-7 degrees.
        double[] wgs = LatLngTransformUtils.gcj_To_84(centre.latitude, centre.longitude);
        assertEquals(wgs[0], fence.getAsJsonObject("point").get("lat").getAsDouble(), 1e-7);
        assertEquals(wgs[1], fence.getAsJsonObject("point").get("lng").getAsDouble(), 1e-7);
    }

    @Test
    public void polygonByHandNeedsThreePoints() {
        FenceAddStep1Activity step1 = start(R.id.ll_fence_create_polygon, R.id.ll_fence_create_polygon_hand);
        AMap map = map(step1);
        View mapView = step1.findViewById(R.id.mapView);
        List<LatLng> points = new ArrayList<>();
        int[][] moves = {{60, 60}, {150, 0}, {0, 150}};
        for (int i = 0; i < moves.length; i++) {
            // Each drag moves the map up and left by the given offset from (300,300); the camera
            // target then becomes the next point.
            Driver.drag(mapView, 300, 300, 300 - moves[i][0], 300 - moves[i][1]);
            Driver.settle(200);
            points.add(map.getCameraPosition().target);
            Driver.click(step1, R.id.ll_fence_add_point);
            // Ending after two points is refused with FEWER_THAN_3, and the third point can still
            // be added afterwards.
            if (i == 1) {
                Driver.click(step1, R.id.ll_fence_end_editor);
                assertEquals(FEWER_THAN_3, Driver.toast());
            }
        }
        Driver.click(step1, R.id.ll_fence_end_editor);
        Driver.click(step1, R.id.ll_fence_complete_ok);
        assertPoints(points, name(step1, "手绘场"));
    }

    @Test
    public void polygonByWalkingTakesEachFix() {
        FenceAddStep1Activity step1 = start(R.id.ll_fence_create_polygon, R.id.ll_fence_create_polygon_paoma);
        List<LatLng> fixes = new ArrayList<>();
        // The third fix lies 0.0000001 degrees north of the second, about a centimetre, and is
        // left out of the expected points, so the fence should hold four.
        double[][] walk = {{40.80, 111.90}, {40.80, 111.905}, {40.8000001, 111.905}, {40.805, 111.905}, {40.805, 111.90}};
        for (double[] w : walk) {
            feed(w[0], w[1]);
            Driver.settle(100);
            if (w[0] != 40.8000001) {
                fixes.add(drawn(w[0], w[1]));
            }
        }
        Driver.click(step1, R.id.ll_fence_end_editor);
        Driver.click(step1, R.id.ll_fence_complete_ok);
        assertPoints(fixes, name(step1, "跑马场"));
    }

    @Test
    public void polygonBySurveyingAPointPerPress() {
        FenceAddStep1Activity step1 = start(R.id.ll_fence_create_polygon, R.id.ll_fence_create_polygon_cehui);
        Driver.click(step1, R.id.ll_fence_add_point);
        // Before any fix arrives, adding a point is refused with a toast.
        assertEquals("暂无有效定位点", Driver.toast());
        List<LatLng> points = new ArrayList<>();
        double[][] stops = {{40.81, 111.91}, {40.81, 111.915}, {40.815, 111.915}};
        for (double[] s : stops) {
            feed(s[0], s[1]);
            Driver.settle(100);
            Driver.click(step1, R.id.ll_fence_add_point);
            points.add(drawn(s[0], s[1]));
        }
        // a second press at the same fix adds nothing
        Driver.click(step1, R.id.ll_fence_add_point);
        // A press at the unchanged last fix is refused with this toast and adds no point, so three
        // points are stored.
        assertEquals("添加定位点距离须大于5米", Driver.toast());
        Driver.click(step1, R.id.ll_fence_end_editor);
        Driver.click(step1, R.id.ll_fence_complete_ok);
        assertPoints(points, name(step1, "测绘场"));
    }

    @Test
    public void polygonByTypedPointsKeepsThemAsWgs84() {
        FenceAddStep1Activity step1 = start(R.id.ll_fence_create_polygon, R.id.ll_fence_create_polygon_jingque);
        // Each typed line is lng,lat, so two lines give only two points and end with FEWER_THAN_3.
        Driver.type(step1, R.id.et_latlngs, "111.90,40.80\n111.91,40.80");
        Driver.click(step1, R.id.btn_submmit_points);
        assertEquals(FEWER_THAN_3, Driver.toast());
        // Three lines with a trailing newline are accepted as three points.
        Driver.type(step1, R.id.et_latlngs, "111.90,40.80\n111.91,40.80\n111.91,40.81\n");
        Driver.click(step1, R.id.btn_submmit_points);
        Driver.click(step1, R.id.ll_fence_complete_ok);
        JsonArray pts = name(step1, "坐标场").getAsJsonObject("polygon").getAsJsonArray("points");
        assertEquals(3, pts.size());
        // The typed values are stored unchanged, with no GCJ-02 to WGS-84 conversion.
        assertEquals(111.91, pts.get(2).getAsJsonObject().get("lng").getAsDouble(), 1e-9);
        assertEquals(40.81, pts.get(2).getAsJsonObject().get("lat").getAsDouble(), 1e-9);
        assertEquals(40.80, pts.get(0).getAsJsonObject().get("lat").getAsDouble(), 1e-9);
    }

    // ---- helpers

    /** Logs in, opens the fence tab, taps the add button and picks the shape (and polygon way). */
    private FenceAddStep1Activity start(int shape, int way) {
        // Logs in as user, where the other test classes log in as admin.
        main = Driver.login("user", "user123");
        Driver.openTab(main, R.id.rl_map, FenceFragment.class).getView().findViewById(R.id.img_right).performClick();
        FenceAddStep1Activity step1 = Driver.next(main, FenceAddStep1Activity.class);
        ShadowDialog.getLatestDialog().findViewById(shape).performClick();
        // way 0 means the shape needs no second dialog, as for the rectangle and the circle.
        if (way != 0) {
            ShadowDialog.getLatestDialog().findViewById(way).performClick();
        }
        Driver.settle(300);
        return step1;
    }

    private static AMap map(FenceAddStep1Activity step1) {
        View v = step1.findViewById(R.id.mapView);
        return ((MapView) v).getMap();
    }

    /** Step 2 with a name and the default alert; returns the fence the stand-in then holds. */
    private JsonObject name(FenceAddStep1Activity step1, String name) {
        // Reaching step 3 shows that creation went through before the store is read.
        FenceAddStep2Activity step2 = Driver.next(step1, FenceAddStep2Activity.class);
        Driver.type(step2, R.id.et_fence_name, name);
        Driver.click(step2, R.id.btn_fence_create);
        Driver.next(step2, FenceAddDeviceStepNewActivity.class);
        return fence(name);
    }

    private JsonObject fence(String name) {
        for (JsonElement f : backend.store().json("fences")) {
            // Returns the first fence whose area_name equals name, or null if none does.
            if (name.equals(f.getAsJsonObject().get("area_name").getAsString())) {
                return f.getAsJsonObject();
            }
        }
        return null;
    }

    /** The stored points are the drawn (GCJ-02) points turned into WGS-84, in order. */
    private static void assertPoints(List<LatLng> gcj, JsonObject fence) {
        // The sizes are compared first, so a missing or extra point fails before the per-point
        // loop.
        JsonArray pts = fence.getAsJsonObject("polygon").getAsJsonArray("points");
        assertEquals(gcj.size(), pts.size());
        for (int i = 0; i < gcj.size(); i++) {
            double[] wgs = LatLngTransformUtils.gcj_To_84(gcj.get(i).latitude, gcj.get(i).longitude);
            assertEquals(wgs[0], pts.get(i).getAsJsonObject().get("lat").getAsDouble(), 1e-7);
            assertEquals(wgs[1], pts.get(i).getAsJsonObject().get("lng").getAsDouble(), 1e-7);
        }
    }

    /** Where the map draws a phone's WGS-84 fix: the location client answers in GCJ-02. */
    private static LatLng drawn(double lat, double lng) {
        // Returns the GCJ-02 position as a LatLng, comparable with the camera targets taken in the
        // other tests.
        double[] gcj = LatLngTransformUtils.Latlng84_To_Gcj02(lat, lng);
        return new LatLng(gcj[0], gcj[1]);
    }

    /** A fix after the 5 s the location client asks between fixes. */
    private static void feed(double lat, double lng) {
        // Idles the main looper for six seconds, past that interval, before the fix is fed, so it
        // is taken as the next fix.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(6));
        Driver.feedPosition(lat, lng);
    }
}
