package com.brivoro.cattle.jobs;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Point;
import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.amap.api.maps.AMap;
import com.amap.api.maps.MapView;
import com.amap.api.maps.model.Marker;
import com.brivoro.cattle.Driver;
import com.brivoro.cattle.R;
import com.brivoro.cattle.app.CamelApp;
import com.brivoro.cattle.ui.activity.FenceMapActivity;
import com.brivoro.cattle.ui.activity.FenceMapDetailActivity;
import com.brivoro.cattle.ui.activity.LeadActivity;
import com.brivoro.cattle.ui.activity.LoginActivity;
import com.brivoro.cattle.ui.activity.MainActivity;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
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
        MainActivity main = login("admin", "admin123");
        // twelve more fences than a page holds, made through the API
        for (int i = 0; i < 8; i++) {
            post(com.brivoro.cattle.http.HttpServer.CreateFence(), "{\"area_name\":\"草场" + i + "\",\"msg_type\":1,\"type\":\"Round\",\"distance\":300,"
                    + "\"point\":{\"lat\":40.8,\"lng\":111.9}}");
        }
        final ListView list = openFenceTab(main);
        final int total = backend.store().json("fences").size();
        assertEquals(12, total);
        Driver.waitFor("the first page", () -> rowCount(list) >= 10);
        // pulling up at the end loads the next page
        pullUp(main.findViewById(R.id.listView));
        Driver.waitFor("the second page", () -> rowCount(list) == total);
        assertTrue(names(list).contains("北坡草场"));

        // swipe the row of "驼场" open, tap 删除, confirm
        list.setSelection(0);
        Driver.settle(200);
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
        swipeLeft(list, rowView);
        View deleteButton = findText(rowView, "删除");
        ((View) deleteButton.getParent()).performClick();
        Dialog confirm = ShadowDialog.getLatestDialog();
        assertTrue(confirm.isShowing());
        assertEquals("确认删除？", ((TextView) confirm.findViewById(R.id.tv_content)).getText().toString());
        confirm.findViewById(R.id.tv_confrim).performClick();
        Driver.waitFor("the fence deleted", () -> backend.store().json("fences").size() == total - 1
                && !names(list).contains("驼场"));
        for (JsonElement f : backend.store().json("fences")) {
            assertNotEquals("驼场", f.getAsJsonObject().get("area_name").getAsString());
        }
    }

    @Test
    public void allFencesOnAMapAndOneFenceWithItsDevicesAndASavedPoint() throws Exception {
        MainActivity main = login("admin", "admin123");
        final ListView list = openFenceTab(main);
        Driver.waitFor("the fences", () -> rowCount(list) == 4);

        // the header's map button: every fence drawn
        main.findViewById(R.id.rl_map_scan).performClick();
        FenceMapActivity map = Driver.next(main, FenceMapActivity.class);
        final AMap all = ((MapView) map.findViewById(R.id.mapView)).getMap();
        Driver.waitFor("the fences on the map", () -> all.getCircles().size() == 2 && all.getPolygons().size() == 2);

        // a row: the fence "河湾草场" (a five-point polygon with two devices)
        int pos = -1;
        for (int i = 0; i < list.getCount(); i++) {
            Object o = list.getItemAtPosition(i);
            if (o != null && "河湾草场".equals(((com.brivoro.cattle.entity.FenceBean) o).area_name)) {
                pos = i;
            }
        }
        list.performItemClick(list.getChildAt(pos - list.getFirstVisiblePosition()), pos, pos);
        final FenceMapDetailActivity detail = Driver.next(main, FenceMapDetailActivity.class);
        final AMap one = ((MapView) detail.findViewById(R.id.mapView)).getMap();
        final RecyclerView devices = (RecyclerView) detail.findViewById(R.id.ll_content_recycle);
        Driver.waitFor("the fence's devices", () -> devices.getAdapter().getItemCount() == 2);
        assertEquals(1, one.getPolygons().size());
        assertEquals(5, one.getPolygons().get(0).getPoints().size());

        // tap a vertex, save it as a place from its card
        int places = placesOf("admin");
        Marker vertex = null;
        for (Marker m : one.getMapScreenMarkers()) {
            if (m.getObject() instanceof com.amap.api.maps.model.LatLng) {
                vertex = m;
            }
        }
        assertNotNull(vertex);
        MapView mapView = (MapView) detail.findViewById(R.id.mapView);
        Point p = one.getProjection().toScreenLocation(vertex.getPosition());
        tap(mapView, p.x, p.y - 5);
        Driver.waitFor("the point's panel", () -> detail.findViewById(R.id.ll_love_address_unsave).getVisibility() == View.VISIBLE);
        Driver.click(detail, R.id.ll_love_address_unsave);
        Dialog name = ShadowDialog.getLatestDialog();
        ((TextView) name.findViewById(R.id.et_name)).setText("河湾角");
        name.findViewById(R.id.btn_confirm).performClick();
        Driver.waitFor("the place saved", () -> placesOf("admin") == places + 1);
    }

    private int placesOf(String user) {
        JsonObject u = backend.store().user(user);
        return u.has("location") ? u.getAsJsonArray("location").size() : 0;
    }

    // ---- helpers

    private static MainActivity login(String account, String password) {
        LeadActivity lead = Robolectric.buildActivity(LeadActivity.class).setup().get();
        LoginActivity login = Driver.next(lead, LoginActivity.class);
        Driver.type(login, R.id.et_account, account);
        Driver.type(login, R.id.et_password, password);
        Driver.click(login, R.id.btn_login);
        return Driver.next(login, MainActivity.class);
    }

    private static ListView openFenceTab(MainActivity main) {
        Driver.click(main, R.id.rl_map);
        final ListView[] list = new ListView[1];
        Driver.waitFor("the fence tab", () -> {
            View v = main.findViewById(R.id.listView);
            list[0] = v == null ? null : (ListView) ((com.handmark.pulltorefresh.library.PullToRefreshBase) v).getRefreshableView();
            return list[0] != null;
        });
        return list[0];
    }

    private static int rowCount(ListView list) {
        return list.getAdapter() == null ? 0 : list.getAdapter().getCount() - ((ListView) list).getHeaderViewsCount()
                - list.getFooterViewsCount();
    }

    private static List<String> names(ListView list) {
        List<String> out = new java.util.ArrayList<>();
        for (int i = 0; i < list.getCount(); i++) {
            Object o = list.getItemAtPosition(i);
            if (o instanceof com.brivoro.cattle.entity.FenceBean) {
                out.add(((com.brivoro.cattle.entity.FenceBean) o).area_name);
            }
        }
        return out;
    }

    private void post(String path, String body) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(path).openConnection();
        c.setRequestMethod("POST");
        c.setDoOutput(true);
        c.setRequestProperty("Content-Type", "application/json");
        c.setRequestProperty("X-Druid-Authentication", CamelApp.mInstance.token());
        try (OutputStream o = c.getOutputStream()) {
            o.write(body.getBytes(StandardCharsets.UTF_8));
        }
        assertEquals(201, c.getResponseCode());
    }

    static void swipeLeft(ListView list, View row) {
        float y = row.getTop() + row.getHeight() / 2f;
        float x = list.getWidth() - 20;
        long t = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        for (int i = 1; i <= 10; i++) {
            list.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 20, MotionEvent.ACTION_MOVE, x - i * 40, y, 0));
        }
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 220, MotionEvent.ACTION_UP, x - 400, y, 0));
        Driver.settle(100);
    }

    private static void pullUp(View pullView) {
        float x = pullView.getWidth() / 2f;
        float y = pullView.getHeight() - 40;
        long t = SystemClock.uptimeMillis();
        pullView.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        for (int i = 1; i <= 20; i++) {
            pullView.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 20, MotionEvent.ACTION_MOVE, x, y - i * 40, 0));
        }
        pullView.dispatchTouchEvent(MotionEvent.obtain(t, t + 420, MotionEvent.ACTION_UP, x, y - 800, 0));
    }

    static void tap(View v, float x, float y) {
        long t = SystemClock.uptimeMillis();
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
    }

    static View findText(View v, String text) {
        if (v instanceof TextView && text.equals(((TextView) v).getText().toString())) {
            return v;
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View f = findText(((ViewGroup) v).getChildAt(i), text);
                if (f != null) {
                    return f;
                }
            }
        }
        return null;
    }
}
