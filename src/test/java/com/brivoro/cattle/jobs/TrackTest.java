/*
 * Robolectric tests on a fixed screen that log in as "user", open the device map, switch from
 * clusters to single markers and tap one device's marker to show its card. From the card they go
 * to the track screen or the navigation screen. The track test rebuilds the expected polyline from
 * the stored GPS points of the latest day and compares it point by point. The navigation test
 * feeds a phone fix through the shadow LocationManager and compares the shown and spoken distance
 * with one worked out from the same coordinates.
 */
package com.brivoro.cattle.jobs;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.SystemClock;

import com.amap.api.maps.AMap;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.Marker;
import com.brivoro.cattle.Driver;
import com.brivoro.cattle.R;
import com.brivoro.cattle.map.location.LatLngTransformUtils;
import com.brivoro.cattle.ui.activity.LocationMapActivity;
import com.brivoro.cattle.ui.activity.MainActivity;
import com.brivoro.cattle.ui.activity.NaviMapActivity;
import com.brivoro.cattle.ui.activity.TrackerNewMapActivity;
import com.brivoro.cattle.utils.DateUtils;
import com.brivoro.cattle.utils.MapUtils;
import com.brivoro.cattle.utils.StringUtils;
import com.brivoro.cattle.utils.TTSController;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowTextToSpeech;

import java.util.ArrayList;
import java.util.List;

import stubserver.StubServer;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** Track history and navigation, both opened from a marker's card on the animals map. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class TrackTest {
    /**
     * Created at noon in setUp; tests read devices and GPS points from its store.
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
    public void theLatestDaysPointsAreOnePolylineInTimeOrder() {
        LocationMapActivity map = openCardOf("1008");
        // The card's ll_zuji entry opens the track screen.
        map.findViewById(R.id.ll_zuji).performClick();
        final TrackerNewMapActivity track = Driver.next(map, TrackerNewMapActivity.class);
        final AMap aMap = Driver.aMap(track);
        // The whole day is drawn as a single polyline.
        Driver.waitFor("the track", () -> aMap.getPolylines().size() == 1);
        assertEquals("1008", Driver.text(track, R.id.tv_title));

        // the stored points of the latest day (in the app's time zone), oldest first
        JsonArray gps = backend.store().gpsOf(backend.store().device("1008").get("id").getAsString());
        // The latest day is the converted date of the last point in the stored array.
        String day = DateUtils.utc2ZoomTimeYearDate(gps.get(gps.size() - 1).getAsJsonObject().get("timestamp").getAsString());
        assertTrue(Driver.text(track, R.id.tv_time).startsWith(day));
        List<LatLng> expected = new ArrayList<>();
        for (int i = 0; i < gps.size(); i++) {
            JsonObject p = gps.get(i).getAsJsonObject();
            // Keeps every point whose converted date equals that day, in stored order, each moved
            // into the map frame by Driver.onMap.
            if (DateUtils.utc2ZoomTimeYearDate(p.get("timestamp").getAsString()).equals(day)) {
                expected.add(Driver.onMap(p));
            }
        }
        List<LatLng> drawn = aMap.getPolylines().get(0).getPoints();
        // No point of that day may be dropped or added.
        assertEquals(expected.size(), drawn.size());
        for (int i = 0; i < drawn.size(); i++) {
            // A tolerance of 1e-6 degrees is about 0.1 m.
            assertEquals(expected.get(i).latitude, drawn.get(i).latitude, 1e-6);
            assertEquals(expected.get(i).longitude, drawn.get(i).longitude, 1e-6);
        }
    }

    @Test
    public void navigationShowsAndSpeaksTheDistanceFromThePhone() {
        LocationMapActivity map = openCardOf("1007");
        // The card's ll_navi entry opens navigation.
        map.findViewById(R.id.ll_navi).performClick();
        final NaviMapActivity navi = Driver.next(map, NaviMapActivity.class);
        assertEquals("1007", Driver.text(navi, R.id.tv_mark));

        // A GPS fix with 5 m accuracy, stamped with the current wall-clock and elapsed-since-boot
        // times.
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(40.8300);
        here.setLongitude(111.8700);
        here.setAccuracy(5);
        here.setTime(System.currentTimeMillis());
        here.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        LocationManager lm = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        // Delivers the fix to the listeners registered with the shadow LocationManager.
        shadowOf(lm).simulateLocation(here);
        Driver.waitFor("the distance", () -> Driver.text(navi, R.id.tv_distance).length() > 0);
        assertTrue(Driver.text(navi, R.id.tv_direction).length() > 0);
        // the phone's fix and the device's position are both in the map's GCJ-02 frame
        double[] phone = LatLngTransformUtils.Latlng84_To_Gcj02(40.8300, 111.8700);
        LatLng device = Driver.onMap(backend.store().device("1007"));
        // The expected label runs the distance through the same formatter as the screen, so the
        // test compares inputs rather than a fixed string.
        assertEquals(StringUtils.formatScaleUnit(MapUtils.distance(device, new LatLng(phone[0], phone[1]))),
                Driver.text(navi, R.id.tv_distance));

        // Speech starts after the fix, so the last spoken text is polled.
        Driver.waitFor("the spoken text", () -> spoken() != null);
        // The spoken sentence must begin with the fixed prefix followed by the exact distance
        // label on screen.
        assertTrue(spoken(), spoken().startsWith("定位成功，当前距离目标" + Driver.text(navi, R.id.tv_distance)));
    }

    private static String spoken() {
        // Reads the private textToSpeech field of the shared TTSController by reflection; it is
        // null until speech has been set up, and the wait above relies on that.
        Object tts = org.robolectric.util.ReflectionHelpers.getField(TTSController.ttsController, "textToSpeech");
        // getLastSpokenText comes from Robolectric's TextToSpeech shadow, reached with
        // Shadow.extract.
        return tts == null ? null : ((ShadowTextToSpeech) org.robolectric.shadow.api.Shadow.extract(tts)).getLastSpokenText();
    }

    private LocationMapActivity openCardOf(String mark) {
        MainActivity main = Driver.login("user", "user123");
        Driver.click(main, R.id.ll_device);
        LocationMapActivity map = Driver.next(main, LocationMapActivity.class);
        final AMap aMap = Driver.aMap(map);
        // The map first shows clustered markers.
        Driver.waitFor("the clusters", () -> Driver.deviceMarkers(aMap).size() > 0);
        // The switcher shows single device markers, which are needed to find one by mark.
        Driver.click(map, R.id.img_map_marker_switcher);
        Driver.waitFor("the markers", () -> Driver.markerOf(aMap, mark) != null);
        Marker m = Driver.markerOf(aMap, mark);
        Driver.tapMarker(map, m);
        // The card is the marker's info window, shown after the tap.
        Driver.waitFor("the card", m::isInfoWindowShown);
        return map;
    }
}
