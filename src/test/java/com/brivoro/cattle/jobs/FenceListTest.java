/*
 * Exercises the fence tab for the admin account against a fresh stub backend. The first test adds
 * fences through the HTTP API and pulls the list to load a second page. It then deletes one fence
 * by swiping its row and confirming, and checks both the backend store and the list. The second
 * test opens the map of all fences, then one fence's detail screen with its polygon and devices.
 * It taps a polygon vertex and saves it as a place, counting the user's stored locations before
 * and after.
 */
package com.brivoro.cattle.jobs;

import android.app.Dialog;
import android.graphics.Point;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.amap.api.maps.AMap;
import com.amap.api.maps.MapView;
import com.amap.api.maps.model.Marker;
import com.brivoro.cattle.Driver;
import com.brivoro.cattle.R;
import com.brivoro.cattle.ui.fragment.FenceFragment;
import com.brivoro.cattle.app.CamelApp;
import com.brivoro.cattle.ui.activity.FenceMapActivity;
import com.brivoro.cattle.ui.activity.FenceMapDetailActivity;
import com.brivoro.cattle.ui.activity.MainActivity;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;

import stubserver.StubServer;

import static org.junit.Assert.*;

/**
 * The fence list (tab 2): the stand-in's fences page by page, delete by swipe and confirm, all fences
 * on a map, and one fence with its shape, devices and saved places.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class FenceListTest {
    /**
     * Built anew by setUp; the tests read fences and users from its store.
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
    public void listPagesAndDeletesBySwipe() throws Exception {
        MainActivity main = Driver.login("admin", "admin123");
        // twelve more fences than a page holds, made through the API
        for (int i = 0; i < 8; i++) {
            // Each POST must answer 201. It creates fences named 草场0 to 草场7, all 300 m circles at
            // the same point, using the token of the logged-in admin.
            assertEquals(201, Driver.request("POST", com.brivoro.cattle.http.HttpServer.CreateFence(), CamelApp.mInstance.token(), "{\"area_name\":\"草场" + i + "\",\"msg_type\":1,\"type\":\"Round\",\"distance\":300,"
                    + "\"point\":{\"lat\":40.8,\"lng\":111.9}}").getResponseCode());
        }
        final ListView list = Driver.listIn(Driver.openTab(main, R.id.rl_map, FenceFragment.class).getView());
        // Four seeded fences plus the eight created give the twelve asserted next.
        final int total = backend.store().json("fences").size();
        assertEquals(12, total);
        // At least ten rows are expected before paging. The remaining rows only come with the pull
        // below.
        Driver.waitFor("the first page", () -> Driver.rowCount(list) >= 10);
        // pulling up at the end loads the next page
        Driver.pull(main.findViewById(R.id.listView), false);
        // Exactly twelve rows means the second page was appended and nothing was shown twice.
        Driver.waitFor("the second page", () -> Driver.rowCount(list) == total);
        assertTrue(names(list).contains("北坡草场"));

        // swipe the row of "驼场" open, tap 删除, confirm
        list.setSelection(0);
        Driver.settle(200);
        // The search first covers rows laid out at the top. If the fence is not among them, the
        // list jumps to its last item and the search repeats. The last match wins.
        int row = -1;
        for (int i = 0; i < list.getChildCount(); i++) {
            if (Driver.texts(list.getChildAt(i)).contains("驼场")) {
                row = i;
            }
        }
        if (row < 0) {
            list.setSelection(list.getCount() - 1);
            Driver.settle(200);
            for (int i = 0; i < list.getChildCount(); i++) {
                if (Driver.texts(list.getChildAt(i)).contains("驼场")) {
                    row = i;
                }
            }
        }
        assertTrue(row >= 0);
        View rowView = list.getChildAt(row);
        Driver.swipeOpen(list, rowView);
        // findText returns the label; its parent is the view that takes the click.
        View deleteButton = Driver.findText(rowView, "删除");
        ((View) deleteButton.getParent()).performClick();
        // The most recent dialog is expected to be the delete confirmation.
        Dialog confirm = ShadowDialog.getLatestDialog();
        assertTrue(confirm.isShowing());
        assertEquals("确认删除？", ((TextView) confirm.findViewById(R.id.tv_content)).getText().toString());
        confirm.findViewById(R.id.tv_confrim).performClick();
        // The wait needs both the store to shrink by one and the list to drop the name, since the
        // refresh follows the server reply.
        Driver.waitFor("the fence deleted", () -> backend.store().json("fences").size() == total - 1
                && !names(list).contains("驼场"));
        // Checks by name that no stored fence is still called 驼场.
        for (JsonElement f : backend.store().json("fences")) {
            assertNotEquals("驼场", f.getAsJsonObject().get("area_name").getAsString());
        }
    }

    @Test
    public void allFencesOnAMapAndOneFenceWithItsDevicesAndASavedPoint() throws Exception {
        MainActivity main = Driver.login("admin", "admin123");
        final ListView list = Driver.listIn(Driver.openTab(main, R.id.rl_map, FenceFragment.class).getView());
        // The admin sees four fences on a fresh backend.
        Driver.waitFor("the fences", () -> Driver.rowCount(list) == 4);

        // the header's map button: every fence drawn
        main.findViewById(R.id.rl_map_scan).performClick();
        FenceMapActivity map = Driver.next(main, FenceMapActivity.class);
        final AMap all = ((MapView) map.findViewById(R.id.mapView)).getMap();
        // Of those four fences, two are drawn as circles and two as polygons.
        Driver.waitFor("the fences on the map", () -> all.getCircles().size() == 2 && all.getPolygons().size() == 2);

        // a row: the fence "河湾草场" (a five-point polygon with two devices)
        int pos = -1;
        // Scans every adapter position. The null check skips positions without an item, and any
        // other item is cast to FenceBean.
        for (int i = 0; i < list.getCount(); i++) {
            Object o = list.getItemAtPosition(i);
            if (o != null && "河湾草场".equals(((com.brivoro.cattle.entity.FenceBean) o).area_name)) {
                pos = i;
            }
        }
        // The child index is the position minus the first visible one, which relies on the row
        // being on screen.
        list.performItemClick(list.getChildAt(pos - list.getFirstVisiblePosition()), pos, pos);
        final FenceMapDetailActivity detail = Driver.next(main, FenceMapDetailActivity.class);
        final AMap one = ((MapView) detail.findViewById(R.id.mapView)).getMap();
        final RecyclerView devices = (RecyclerView) detail.findViewById(R.id.ll_content_recycle);
        // Waits until the devices' RecyclerView adapter reports the fence's two devices.
        Driver.waitFor("the fence's devices", () -> devices.getAdapter().getItemCount() == 2);
        assertEquals(1, one.getPolygons().size());
        assertEquals(5, one.getPolygons().get(0).getPoints().size());

        // tap a vertex, save it as a place from its card
        int places = placesOf("admin");
        // Vertex markers carry a LatLng as their object. Of several, the last one found is used.
        Marker vertex = null;
        for (Marker m : one.getMapScreenMarkers()) {
            if (m.getObject() instanceof com.amap.api.maps.model.LatLng) {
                vertex = m;
            }
        }
        assertNotNull(vertex);
        MapView mapView = (MapView) detail.findViewById(R.id.mapView);
        // Projects the vertex to screen pixels; the tap lands 5 px above that point.
        Point p = one.getProjection().toScreenLocation(vertex.getPosition());
        Driver.tap(mapView, p.x, p.y - 5);
        Driver.waitFor("the point's panel", () -> detail.findViewById(R.id.ll_love_address_unsave).getVisibility() == View.VISIBLE);
        Driver.click(detail, R.id.ll_love_address_unsave);
        // The dialog that asks for the place's name.
        Dialog name = ShadowDialog.getLatestDialog();
        ((TextView) name.findViewById(R.id.et_name)).setText("河湾角");
        name.findViewById(R.id.btn_confirm).performClick();
        // Saving adds exactly one entry to the admin's stored locations.
        Driver.waitFor("the place saved", () -> placesOf("admin") == places + 1);
    }

    /**
     * Counts the user's location array, giving 0 when the field is absent.
     */
    private int placesOf(String user) {
        JsonObject u = backend.store().user(user);
        return u.has("location") ? u.getAsJsonArray("location").size() : 0;
    }

    // ---- helpers

    private static List<String> names(ListView list) {
        // Collects area_name from FenceBean items only, so any other item in the adapter is
        // skipped.
        List<String> out = new java.util.ArrayList<>();
        for (int i = 0; i < list.getCount(); i++) {
            Object o = list.getItemAtPosition(i);
            if (o instanceof com.brivoro.cattle.entity.FenceBean) {
                out.add(((com.brivoro.cattle.entity.FenceBean) o).area_name);
            }
        }
        return out;
    }
}
