/*
 * Robolectric tests for the animals map, its search screen and its saved-places dialog, run
 * against a backend seeded at noon. Each test logs in, opens LocationMapActivity from the home
 * device tile, takes its AMap through Driver, and polls markers, the info-window card and the
 * camera with Driver.waitFor. Expected positions come from the backend's store: device positions
 * go through Driver.onMap, and saved places through LatLngTransformUtils into the coordinates the
 * map draws. placeMarkers and savedPlaces both give positions as sorted "lat,lng" strings at five
 * decimals, so the two lists compare equal whatever the marker order.
 */
package com.brivoro.cattle.jobs;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.amap.api.maps.AMap;
import com.amap.api.maps.MapView;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.Marker;
import com.brarolio.leaander.LeaAnder;
import com.brarolio.leaander.location.LeaLocation;
import com.brivoro.cattle.Driver;
import com.brivoro.cattle.R;
import com.brivoro.cattle.entity.DeviceBean;
import com.brivoro.cattle.map.location.LatLngTransformUtils;
import com.brivoro.cattle.ui.activity.LocationMapActivity;
import com.brivoro.cattle.ui.activity.MainActivity;
import com.brivoro.cattle.ui.activity.SearchViewActivity;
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

/** The animals map: markers, clusters, a marker's card, search by ear-tag mark, saved places. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class MapTest {
    /**
     * The store supplies each expected device position and saved place.
     */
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
    public void homeTileShowsClustersThenOneMarkerPerDeviceWithACard() {
        MainActivity main = Driver.login("user", "user123");
        Driver.click(main, R.id.ll_device);
        LocationMapActivity map = Driver.next(main, LocationMapActivity.class);
        final AMap aMap = Driver.aMap(map);

        // cluster mode first: the cluster markers hold every device of the user between them
        Driver.waitFor("the clusters", () -> Driver.deviceMarkers(aMap).size() > 0);
        // The tips label reads 集群 while markers are grouped into clusters.
        assertEquals("集群", Driver.text(map, R.id.tv_marker_style_tips));

        Driver.click(map, R.id.img_map_marker_switcher);
        // After the switcher, the user's three devices give three markers.
        Driver.waitFor("one marker per device", () -> Driver.deviceMarkers(aMap).size() == 3);
        List<String> marks = new ArrayList<>();
        for (Marker m : Driver.deviceMarkers(aMap)) {
            // Each marker's object is a list of DeviceBean; with one marker per device, its first
            // entry is that device.
            DeviceBean d = (DeviceBean) ((List<?>) m.getObject()).get(0);
            marks.add(d.mark + "");
            JsonObject gps = backend.store().device(d.id);
            LatLng at = Driver.onMap(gps);
            // A 1e-6 degree tolerance allows for floating-point rounding in the conversion.
            assertEquals(at.latitude, m.getPosition().latitude, 1e-6);
            assertEquals(at.longitude, m.getPosition().longitude, 1e-6);
        }
        // A null comparator sorts by natural string order. The marks are all four digits, so this
        // matches numeric order.
        marks.sort(null);
        assertEquals("[1006, 1007, 1008]", marks.toString());
        // the drawer lists the same devices
        assertEquals("共3 台设备", Driver.text(map, R.id.tv_header_count));
        // The drawer list has one row per device, the same three as the markers.
        assertEquals(3, ((ListView) map.findViewById(R.id.list_view)).getAdapter().getCount());

        Marker m1007 = Driver.markerOf(aMap, "1007");
        Driver.tapMarker(map, m1007);
        Driver.waitFor("the card", m1007::isInfoWindowShown);
        // The card is an info window, so it is looked up inside the MapView rather than the
        // activity.
        final View card = ((MapView) map.findViewById(R.id.map)).findViewById(R.id.ll_device_container);
        assertEquals("1007", ((TextView) card.findViewById(R.id.tv_device_num)).getText().toString());
        assertEquals("阿拉善", ((TextView) card.findViewById(R.id.tv_name)).getText().toString());
        assertEquals("我的骆驼", ((TextView) card.findViewById(R.id.tv_group)).getText().toString());
        String distance = ((TextView) card.findViewById(R.id.tv_distance)).getText().toString();
        // Only the "距离 " prefix and the 米 unit are checked.
        assertTrue(distance, distance.startsWith("距离 ") && distance.contains("米"));
        assertEquals(View.VISIBLE, card.findViewById(R.id.ll_distance).getVisibility());
    }

    @Test
    public void searchByMarkCentresOnTheDeviceAndAnUnknownMarkSaysSo() {
        MainActivity main = Driver.login("user", "user123");
        Driver.click(main, R.id.ll_device);
        LocationMapActivity map = Driver.next(main, LocationMapActivity.class);
        final AMap aMap = Driver.aMap(map);
        Driver.waitFor("the clusters", () -> Driver.deviceMarkers(aMap).size() > 0);

        Driver.click(map, R.id.ll_search);
        SearchViewActivity search = Driver.next(map, SearchViewActivity.class);
        // Mark 9999 matches no device: the screen toasts and stays open.
        Driver.type(search, R.id.et_search, "9999");
        Driver.click(search, R.id.tv_search);
        Driver.waitFor("the no-match message", () -> "未搜索到设备".equals(Driver.toast()));
        assertFalse(search.isFinishing());

        Driver.type(search, R.id.et_search, "1008");
        Driver.click(search, R.id.tv_search);
        // A matching mark closes the search screen and hands the device back to the map.
        Driver.waitFor("the search screen to close", search::isFinishing);
        // the map leaves cluster mode, then centres on the device and opens its card
        Driver.waitFor("the card of 1008", () -> Driver.markerOf(aMap, "1008") != null && Driver.markerOf(aMap, "1008").isInfoWindowShown());
        // The label switches to 标记 once the map has left cluster mode.
        assertEquals("标记", Driver.text(map, R.id.tv_marker_style_tips));
        LatLng target = aMap.getCameraPosition().target;
        assertEquals(Driver.markerOf(aMap, "1008").getPosition().latitude, target.latitude, 1e-6);
        // The camera is centred on the marker's latitude at zoom 13.
        assertEquals(13f, aMap.getCameraPosition().zoom, 0.01);
    }

    @Test
    public void savedPlacesListTheUsersPlacesAndDeleteOne() {
        MainActivity main = Driver.login("admin", "admin123");
        Driver.click(main, R.id.ll_device);
        LocationMapActivity map = Driver.next(main, LocationMapActivity.class);
        final AMap aMap = Driver.aMap(map);
        // The admin's saved places in the store; more than one, so at least one is left after the
        // delete below.
        final int places = backend.store().user("admin").getAsJsonArray("location").size();
        assertTrue(places > 1);
        Driver.waitFor("a marker on each saved place", () -> placeMarkers(aMap).equals(savedPlaces()));

        Driver.click(map, R.id.ll_love);
        // The latest dialog is the one the ll_love tap opened; its RecyclerView holds the places.
        final RecyclerView list = (RecyclerView) ShadowDialog.getLatestDialog().findViewById(R.id.recycle_view);
        // row 0 is the home address, then the saved places
        Driver.waitFor("the saved places", () -> list.getAdapter().getItemCount() == places + 1);
        // Measuring and laying out the list by hand, 600 wide and up to 2000 tall, gives it child
        // rows for getChildAt to read.
        list.measure(View.MeasureSpec.makeMeasureSpec(600, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.AT_MOST));
        list.layout(0, 0, 600, 2000);
        assertEquals("家", Driver.texts(list.getChildAt(0)).get(0));
        String first = backend.store().user("admin").getAsJsonArray("location").get(0).getAsJsonObject().get("name").getAsString();
        // Row 1 shows the name of the first stored place, after the home row.
        assertEquals(first, Driver.texts(list.getChildAt(1)).get(0));

        // edit mode: the rows are bound again with their delete buttons
        ShadowDialog.getLatestDialog().findViewById(R.id.ll_address_menu).performClick();
        Driver.settle(300);
        // Laid out again after the settle, so the rows read below are bound in edit mode with
        // their delete buttons.
        list.layout(0, 0, 600, 2000);
        assertEquals(View.VISIBLE, list.getChildAt(1).findViewById(R.id.img_opera).getVisibility());
        // Deletes row 1, the first saved place.
        list.getChildAt(1).findViewById(R.id.img_opera).performClick();
        // The store drops to places - 1, and the adapter drops to places because the home row
        // stays.
        Driver.waitFor("the place deleted", () -> backend.store().user("admin").getAsJsonArray("location").size() == places - 1
                && list.getAdapter().getItemCount() == places);
        // the map keeps one marker per saved place: none is left on the deleted one
        Driver.waitFor("the markers of the places left", () -> placeMarkers(aMap).equals(savedPlaces()));
    }

    /** Where the map's saved-place markers stand (untappable markers without devices, the phone's own aside), sorted. */
    private static List<String> placeMarkers(AMap aMap) {
        // The phone's own location may be null when none is known.
        LeaLocation phone = LeaAnder.instance().leaLocation;
        List<String> out = new ArrayList<>();
        for (Marker m : aMap.getMapScreenMarkers()) {
            LatLng p = m.getPosition();
            // Saved-place markers are told from device markers by being unclickable with no
            // object. A marker at exactly the phone's position is left out by exact double
            // comparison.
            if (!m.isClickable() && m.getObject() == null && (phone == null || phone.lat != p.latitude || phone.lng != p.longitude)) {
                // Five decimals, so 39.123456 becomes "39.12346", the same form as savedPlaces.
                out.add(String.format("%.5f,%.5f", p.latitude, p.longitude));
            }
        }
        out.sort(null);
        return out;
    }

    /** Where the admin's saved places stand on the map (stored as WGS-84, drawn in GCJ-02), sorted. */
    private List<String> savedPlaces() {
        List<String> out = new ArrayList<>();
        for (JsonElement e : backend.store().user("admin").getAsJsonArray("location")) {
            JsonObject p = e.getAsJsonObject();
            // Stored WGS-84 coordinates are converted to GCJ-02 to match the drawn markers; at[0]
            // is latitude and at[1] longitude.
            double[] at = LatLngTransformUtils.Latlng84_To_Gcj02(p.get("latitude").getAsDouble(), p.get("longitude").getAsDouble());
            out.add(String.format("%.5f,%.5f", at[0], at[1]));
        }
        out.sort(null);
        return out;
    }
}
