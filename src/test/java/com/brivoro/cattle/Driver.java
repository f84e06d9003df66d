package com.brivoro.cattle;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Point;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.amap.api.maps.AMap;
import com.amap.api.maps.MapView;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.Marker;
import com.brarolio.leaander.LeaAnder;
import com.brarolio.leaander.location.LeaLocationManager;
import com.brivoro.cattle.app.CamelApp;
import com.brivoro.cattle.dao.SQLiteManager;
import com.brivoro.cattle.entity.DeviceBean;
import com.brivoro.cattle.entity.UserBean;
import com.brivoro.cattle.ui.activity.LeadActivity;
import com.brivoro.cattle.ui.activity.LoginActivity;
import com.brivoro.cattle.ui.activity.MainActivity;
import com.brivoro.cattle.map.location.LatLngTransformUtils;
import com.brivoro.cattle.utils.MyActivityManager;
import com.brivoro.cattle.utils.T;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.interfaces.datasets.IDataSet;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.tencent.map.geolocation.TencentLocationManager;

import org.greenrobot.eventbus.EventBus;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.text.DecimalFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import stubserver.Store;
import stubserver.StubServer;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * Drives the app as a user does, against the backend stand-in: one server per sandbox on a fixed
 * port (the app reads its hosts once), restarted with fresh data for each test.
 */
public final class Driver {
    private static StubServer server;
    private static int port;

    private Driver() {
    }

    // ------------------------------------------------------------------ the backend stand-in, the sandbox, time

    /** A backend stand-in holding the seed data only, with the app's settings pointing at it. */
    public static synchronized StubServer freshBackend() {
        try {
            if (server != null) {
                server.stop();
            }
            server = StubServer.start(port);
            port = server.port();
            server.applyAppProperties();
            return server;
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /** A fresh backend stand-in whose clock stands at noon of today in the seed's zone (04:00 UTC), so
     *  its generated positions and rankings hold still; forgetProcess lets the clock run again. */
    public static StubServer freshBackendAtNoon() {
        System.setProperty("stub.now", java.time.LocalDate.now(java.time.ZoneOffset.UTC) + "T04:00:00Z");
        return freshBackend();
    }

    /** Statics that outlive a test's application in Robolectric's sandbox, and the stand-in's pinned clock. */
    public static void forgetProcess() {
        System.clearProperty("stub.now");
        SQLiteManager.sqliteManager = null;
        MyActivityManager.instance().finishAllActivity();
        setStatic(EventBus.class, "defaultInstance", null);
        setStatic(T.class, "toast", null);
    }

    /** Sets a static field, private or not (singletons the sandbox keeps between tests). */
    public static void setStatic(Class<?> type, String field, Object value) {
        try {
            Field f = type.getDeclaredField(field);
            f.setAccessible(true);
            f.set(null, value);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Lets the main looper and the app's worker threads run until the condition holds. */
    public static void waitFor(String what, Callable<Boolean> condition) {
        long end = System.currentTimeMillis() + 15000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            try {
                if (Boolean.TRUE.equals(condition.call())) {
                    return;
                }
                Thread.sleep(10);
            } catch (Exception e) {
                // not yet
            }
        }
        fail("timed out waiting for " + what);
    }

    /** Lets queued work finish for a while (replies that should change nothing, delayed posts). */
    public static void settle(long millis) {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                return;
            }
        }
    }

    // ------------------------------------------------------------------ screens

    /** Waits for the activity to start another one, and starts that one as the system would. */
    public static <T extends Activity> T next(final Activity from, Class<T> expected) {
        return nextController(from, expected).get();
    }

    /** Like next, but keeps the controller so the test can close the screen as back does. */
    public static <T extends Activity> ActivityController<T> nextController(final Activity from, Class<T> expected) {
        final Intent[] started = new Intent[1];
        waitFor(expected.getSimpleName() + " started", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                Intent i = shadowOf(from).getNextStartedActivity();
                while (i != null && (i.getComponent() == null || !i.getComponent().getClassName().equals(expected.getName()))) {
                    i = shadowOf(from).getNextStartedActivity();
                }
                started[0] = i;
                return i != null;
            }
        });
        return Robolectric.buildActivity(expected, started[0]).setup();
    }

    /** The next screen the activity starts, whichever it is (permission requests skipped). */
    public static Intent nextStarted(final Activity from) {
        final Intent[] started = new Intent[1];
        waitFor("a screen started", () -> {
            Intent i = shadowOf(from).getNextStartedActivity();
            while (i != null && i.getComponent() == null) {
                i = shadowOf(from).getNextStartedActivity();
            }
            started[0] = i;
            return i != null;
        });
        return started[0];
    }

    /** Starts the app as a new user does (LeadActivity, LoginActivity) and logs in to MainActivity. */
    public static MainActivity login(String name, String password) {
        LeadActivity lead = Robolectric.buildActivity(LeadActivity.class).setup().get();
        LoginActivity login = next(lead, LoginActivity.class);
        type(login, R.id.et_account, name);
        type(login, R.id.et_password, password);
        click(login, R.id.btn_login);
        return next(login, MainActivity.class);
    }

    /** Taps MainActivity's tab (R.id.rl_home, rl_animal, rl_map, rl_my) and waits for its fragment to show. */
    public static <F extends Fragment> F openTab(final MainActivity main, int tab, final Class<F> type) {
        click(main, tab);
        final Object[] found = new Object[1];
        waitFor(type.getSimpleName() + " shown", () -> {
            for (Fragment f : main.getSupportFragmentManager().getFragments()) {
                if (type.isInstance(f) && f.getView() != null && f.getView().isShown()) {
                    found[0] = f;
                }
            }
            return found[0] != null;
        });
        return type.cast(found[0]);
    }

    /** The fragment of this type inside another one (a page of a tab), once it has its view. */
    public static <F extends Fragment> F child(final Fragment parent, final Class<F> type) {
        final Object[] found = new Object[1];
        waitFor(type.getSimpleName(), () -> {
            for (Fragment f : parent.getChildFragmentManager().getFragments()) {
                if (type.isInstance(f) && f.getView() != null) {
                    found[0] = f;
                }
            }
            return found[0] != null;
        });
        return type.cast(found[0]);
    }

    /** Clicks the tab of the screen's tab strip (R.id.mTabLayout) with this title. */
    public static void pickTab(Activity a, String title) {
        ViewGroup tabs = (ViewGroup) ((ViewGroup) a.findViewById(R.id.mTabLayout)).getChildAt(0);
        for (int i = 0; i < tabs.getChildCount(); i++) {
            if (title.equals(((TextView) tabs.getChildAt(i)).getText().toString())) {
                tabs.getChildAt(i).performClick();
                settle(100);
                return;
            }
        }
        throw new AssertionError("no tab " + title);
    }

    /** The latest popup window shown (null before any). */
    public static PopupWindow popup() {
        return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
    }

    // ------------------------------------------------------------------ views

    public static void type(Activity a, int id, String text) {
        ((EditText) a.findViewById(id)).setText(text);
    }

    public static void click(Activity a, int id) {
        a.findViewById(id).performClick();
    }

    /** The text of the latest toast (the app's toasts carry their own view). */
    public static String toast() {
        Toast t = ShadowToast.getLatestToast();
        if (t == null) {
            return null;
        }
        if (t.getView() == null) {
            return ShadowToast.getTextOfLatestToast();
        }
        return String.join(" ", texts(t.getView()));
    }

    public static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /** The text of the view with this id inside v (a row, a popup's content). */
    public static String text(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    public static List<String> texts(View v) {
        List<String> out = new ArrayList<>();
        collect(v, out);
        return out;
    }

    private static void collect(View v, List<String> out) {
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
            out.add(((TextView) v).getText().toString());
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                collect(((ViewGroup) v).getChildAt(i), out);
            }
        }
    }

    /** The shown text view whose text is this one, under v (null if none). */
    public static View findText(View v, String text) {
        if (v instanceof TextView && text.equals(((TextView) v).getText().toString()) && v.isShown()) {
            return v;
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View found = findText(((ViewGroup) v).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Clicks the view showing this text, or the nearest clickable group around it. */
    public static void clickText(View root, String text) {
        View v = findText(root, text);
        assertNotNull("no view shows " + text, v);
        while (!v.isClickable() && v.getParent() instanceof View) {
            v = (View) v.getParent();
        }
        v.performClick();
    }

    /** The first view of this type under v, v itself included (null if none). */
    public static <V extends View> V find(View v, Class<V> type) {
        if (type.isInstance(v)) {
            return type.cast(v);
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                V found = find(((ViewGroup) v).getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    // ------------------------------------------------------------------ lists

    /** The list itself, or the list inside a page's pull-to-refresh R.id.listView. */
    public static ListView listIn(View listOrPage) {
        if (listOrPage instanceof ListView) {
            return (ListView) listOrPage;
        }
        return (ListView) ((PullToRefreshBase<?>) listOrPage.findViewById(R.id.listView)).getRefreshableView();
    }

    /** Data rows loaded in the list's adapter (header and footer rows left out). */
    public static int rowCount(View listOrPage) {
        ListView lv = listIn(listOrPage);
        return lv.getAdapter() == null ? 0 : lv.getAdapter().getCount() - lv.getHeaderViewsCount() - lv.getFooterViewsCount();
    }

    /** The shown row (a swipe-menu row or a header row) that shows the text; a device mark also matches its "设备  1009" label. */
    public static View rowOf(View listOrPage, String text) {
        ListView list = listIn(listOrPage);
        for (int i = 0; i < list.getChildCount(); i++) {
            List<String> t = texts(list.getChildAt(i));
            if (t.contains(text) || t.contains("设备  " + text)) {
                return list.getChildAt(i);
            }
        }
        return null;
    }

    /** Clicks the shown row that shows the text, as a tap on a list item does. */
    public static void clickRow(View listOrPage, String text) {
        View row = rowOf(listOrPage, text);
        assertNotNull("no row " + text, row);
        ListView list = (ListView) row.getParent();
        int position = list.getPositionForView(row);
        list.performItemClick(row, position, list.getItemIdAtPosition(position));
    }

    /** The device marks shown in a list, in order ("设备  1009" labels as well as bare marks). */
    public static List<String> marks(View listOrPage) {
        List<String> out = new ArrayList<>();
        ListView lv = listIn(listOrPage);
        Pattern mark = Pattern.compile("^(设备  )?(\\d{4})$");
        for (int i = 0; i < lv.getChildCount(); i++) {
            for (String t : texts(lv.getChildAt(i))) {
                Matcher m = mark.matcher(t);
                if (m.matches()) {
                    out.add(m.group(2));
                }
            }
        }
        return out;
    }

    /** Clicks the item of the device with this mark in a shown list under root; false while none lists it. */
    public static boolean clickDevice(View root, final int mark) {
        return clickItem(root, item -> item instanceof DeviceBean && ((DeviceBean) item).mark == mark);
    }

    /** Clicks the item of the sub-user with this name in a shown list under root; false while none lists it. */
    public static boolean clickUser(View root, final String name) {
        return clickItem(root, item -> item instanceof UserBean && name.equals(((UserBean) item).username));
    }

    private static boolean clickItem(View v, Predicate<Object> wanted) {
        if (v instanceof ListView && v.isShown()) {
            ListView l = (ListView) v;
            for (int i = 0; i < l.getCount(); i++) {
                if (wanted.test(l.getItemAtPosition(i))) {
                    l.getOnItemClickListener().onItemClick(l, null, i, i);
                    return true;
                }
            }
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                if (clickItem(((ViewGroup) v).getChildAt(i), wanted)) {
                    return true;
                }
            }
        }
        return false;
    }

    /** The title (R.id.tv_title) of the first row of the screen's R.id.listView ("" while empty). */
    public static String firstRowTitle(Activity a) {
        ListView list = (ListView) a.findViewById(R.id.listView);
        if (list.getAdapter() == null || list.getAdapter().getCount() == 0) {
            return "";
        }
        return text(list.getAdapter().getView(0, null, list), R.id.tv_title);
    }

    // ------------------------------------------------------------------ fingers

    /** A finger down at x, y on the view and lifted there. */
    public static void tap(View v, float x, float y) {
        long t = SystemClock.uptimeMillis();
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
        settle(200);
    }

    /** A finger drag over the view from x0, y0 to x1, y1 in ten moves. */
    public static void drag(View v, float x0, float y0, float x1, float y1) {
        long t = SystemClock.uptimeMillis();
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x0, y0, 0));
        for (int i = 1; i <= 10; i++) {
            v.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 20, MotionEvent.ACTION_MOVE,
                    x0 + (x1 - x0) * i / 10, y0 + (y1 - y0) * i / 10, 0));
        }
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 220, MotionEvent.ACTION_UP, x1, y1, 0));
        settle(100);
    }

    /** A finger drags down from the view's top (pull to refresh) or up from its bottom (load more). */
    public static void pull(View v, boolean down) {
        float x = v.getWidth() / 2f;
        float y = down ? 20 : v.getHeight() - 40;
        float step = down ? 40 : -40;
        long t = SystemClock.uptimeMillis();
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        for (int i = 1; i <= 20; i++) {
            v.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 20, MotionEvent.ACTION_MOVE, x, y + i * step, 0));
        }
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 420, MotionEvent.ACTION_UP, x, y + 20 * step, 0));
    }

    /** A finger slides the list's row to the left, opening its swipe menu. */
    public static void swipeOpen(ListView list, View row) {
        float y = row.getTop() + row.getHeight() / 2f;
        float x = list.getWidth() * 0.9f;
        long t = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        for (int i = 1; i <= 10; i++) {
            list.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 30, MotionEvent.ACTION_MOVE, x - i * list.getWidth() * 0.07f, y, 0));
        }
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 330, MotionEvent.ACTION_UP, x - list.getWidth() * 0.7f, y, 0));
        settle(100);
    }

    /** Waits for the row showing the text, swipes it open and taps its menu button. */
    public static void swipeMenu(final View listOrPage, final String text, String button) {
        waitFor("the row " + text, () -> rowOf(listOrPage, text) != null);
        View row = rowOf(listOrPage, text);
        swipeOpen((ListView) row.getParent(), row);
        clickText(row, button);
    }

    // ------------------------------------------------------------------ maps

    /** The AMap of the screen's R.id.map view. */
    public static AMap aMap(Activity a) {
        return ((MapView) a.findViewById(R.id.map)).getMap();
    }

    /** The map's device markers (one device or a cluster each: their object is the list of devices). */
    public static List<Marker> deviceMarkers(AMap aMap) {
        List<Marker> out = new ArrayList<>();
        for (Marker m : aMap.getMapScreenMarkers()) {
            if (m.getObject() instanceof List) {
                out.add(m);
            }
        }
        return out;
    }

    /** The marker whose first device has this mark (null if none). */
    public static Marker markerOf(AMap aMap, String mark) {
        for (Marker m : deviceMarkers(aMap)) {
            if (mark.equals(((DeviceBean) ((List<?>) m.getObject()).get(0)).mark + "")) {
                return m;
            }
        }
        return null;
    }

    /** Taps the screen's R.id.map view on the marker's icon, where no other marker's icon overlaps it. */
    public static void tapMarker(Activity a, Marker m) {
        MapView mapView = (MapView) a.findViewById(R.id.map);
        AMap aMap = mapView.getMap();
        float[] box = iconBox(aMap, m, mapView.getResources().getDisplayMetrics().density);
        for (int i = 1; i < 8; i++) {
            for (int j = 7; j > 0; j--) {
                float x = box[0] + (box[2] - box[0]) * i / 8;
                float y = box[1] + (box[3] - box[1]) * j / 8;
                boolean covered = false;
                for (Marker other : aMap.getMapScreenMarkers()) {
                    float[] o = iconBox(aMap, other, mapView.getResources().getDisplayMetrics().density);
                    covered |= other != m && other.isClickable() && x >= o[0] && x <= o[2] && y >= o[1] && y <= o[3];
                }
                if (!covered) {
                    tap(mapView, x, y);
                    return;
                }
            }
        }
        fail("no free spot on the marker's icon");
    }

    /** Left, top, right, bottom of the marker's icon on the map's view (an icon without size: 32 dp). */
    private static float[] iconBox(AMap aMap, Marker m, float density) {
        Point p = aMap.getProjection().toScreenLocation(m.getPosition());
        int w = m.getIcon() != null && m.getIcon().getWidth() > 0 ? m.getIcon().getWidth() : (int) (32 * density);
        int h = m.getIcon() != null && m.getIcon().getHeight() > 0 ? m.getIcon().getHeight() : (int) (32 * density);
        float left = p.x - w * m.getAnchorU();
        float top = p.y - h * m.getAnchorV();
        return new float[]{left, top, left + w, top + h};
    }

    /** Where the map draws a stored position: WGS-84 unless point_location is 0 or 3. */
    public static LatLng onMap(JsonObject p) {
        double lat = p.get("latitude").getAsDouble();
        double lng = p.get("longitude").getAsDouble();
        int type = p.get("point_location").getAsInt();
        if (type == 0 || type == 3) {
            return new LatLng(lat, lng);
        }
        double[] gcj = LatLngTransformUtils.Latlng84_To_Gcj02(lat, lng);
        return new LatLng(gcj[0], gcj[1]);
    }

    // ------------------------------------------------------------------ the phone's position

    /** Grants the location permissions and starts the phone's position holders afresh, as CamelApp's
     *  start does, so positions fed to this test's LocationManager reach them (they outlive an application). */
    public static void freshPhonePosition() {
        grantLocation();
        setStatic(TencentLocationManager.class, "instance", null);
        setStatic(LeaLocationManager.class, "instance", null);
        setStatic(LeaAnder.class, "leaAnder", null);
        LeaAnder.init(RuntimeEnvironment.getApplication());
    }

    /** Grants the fine and coarse location permissions. */
    public static void grantLocation() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
    }

    /** The application's LocationManager (feed it fixes through its shadow). */
    public static LocationManager locationManager() {
        return (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
    }

    /** A GPS fix at lat, lng, fed to the LocationManager now. */
    public static void feedPosition(double lat, double lng) {
        Location l = new Location(LocationManager.GPS_PROVIDER);
        l.setLatitude(lat);
        l.setLongitude(lng);
        l.setAccuracy(5);
        l.setTime(System.currentTimeMillis());
        l.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadowOf(locationManager()).simulateLocation(l);
    }

    /** A GPS fix fed and waited for until LeaAnder holds it (after freshPhonePosition). */
    public static void feedPhonePosition(final double lat, double lng) {
        feedPosition(lat, lng);
        waitFor("the phone's position", () -> Math.abs(LeaAnder.instance().leaLocation.lat - lat) < 0.01);
    }

    // ------------------------------------------------------------------ another phone (plain HTTP)

    /** A login straight to the backend stand-in (another phone); returns its token. */
    public static String session(String name, String password) throws IOException {
        HttpURLConnection c = call("POST", "/v1/login", null,
                "{\"username\":\"" + name + "\",\"password\":\"" + Store.passwordHash(name, password) + "\"}");
        return c.getHeaderField("X-Druid-Authentication");
    }

    /** A request answered below 300, as request() sends it. */
    public static HttpURLConnection call(String method, String path, String token, String body) throws IOException {
        HttpURLConnection c = request(method, path, token, body);
        assertTrue(path + " answered " + c.getResponseCode(), c.getResponseCode() < 300);
        return c;
    }

    /**
     * Sends a request with the token (none if null) and the JSON body (none if null) and returns the
     * answered connection; a url starting with "/" goes to the backend stand-in.
     */
    public static HttpURLConnection request(String method, String url, String token, String body) throws IOException {
        HttpURLConnection c = (HttpURLConnection) new URL(url.startsWith("/") ? server.baseUrl() + url : url).openConnection();
        c.setRequestMethod(method);
        if (token != null) {
            c.setRequestProperty("X-Druid-Authentication", token);
        }
        if (body != null) {
            c.setRequestProperty("Content-Type", "application/json");
            c.setDoOutput(true);
            try (OutputStream o = c.getOutputStream()) {
                o.write(body.getBytes(StandardCharsets.UTF_8));
            }
        }
        c.getResponseCode();
        return c;
    }

    /** The body of an answered request. */
    public static String body(HttpURLConnection c) throws IOException {
        try (InputStream in = c.getInputStream()) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] b = new byte[4096];
            for (int n; (n = in.read(b)) > 0; ) {
                out.write(b, 0, n);
            }
            return new String(out.toByteArray(), StandardCharsets.UTF_8);
        }
    }

    /** What the stand-in answers the app's request (a list, sorted as the app asks), asked again with the app's token. */
    public static JsonArray standIn(String url) throws IOException {
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        c.setRequestProperty("X-Druid-Authentication", CamelApp.mInstance.token());
        c.setRequestProperty("X-Result-Sort", "-index");
        return new JsonParser().parse(body(c)).getAsJsonArray();
    }

    // ------------------------------------------------------------------ chart values

    /** The entries of a chart's data set as "x,y". */
    public static List<String> points(IDataSet<? extends Entry> set) {
        List<String> out = new ArrayList<>();
        for (int i = 0; i < set.getEntryCount(); i++) {
            out.add(set.getEntryForIndex(i).getX() + "," + set.getEntryForIndex(i).getY());
        }
        return out;
    }

    /** Active minutes over all minutes, to two places, per bucket ("time,share"). */
    public static List<String> activeShares(JsonArray acts) {
        List<String> out = new ArrayList<>();
        for (JsonElement e : acts) {
            JsonObject o = e.getAsJsonObject();
            out.add((float) o.get("time_num").getAsInt() + "," + share(o.get("act_valid_num").getAsInt(), o.get("act_total_num").getAsInt()));
        }
        return out;
    }

    /** The summed shares of these behaviours over all behaviours, per bucket ("time,share"). */
    public static List<String> behaviourBand(JsonArray behs, String... keys) {
        String[] all = {"motion_rumination_num", "motion_eat_num", "motion_other_low_num", "motion_other_medium_num",
                "motion_other_hight_num"};
        List<String> out = new ArrayList<>();
        for (JsonElement e : behs) {
            JsonObject o = e.getAsJsonObject();
            int total = 0;
            for (String k : all) {
                total += o.get(k).getAsInt();
            }
            float sum = 0;
            for (String k : keys) {
                sum += share(o.get(k).getAsInt(), total);
            }
            out.add((float) o.get("time_num").getAsInt() + "," + sum);
        }
        return out;
    }

    private static float share(int part, int total) {
        return total == 0 ? 0 : Float.parseFloat(new DecimalFormat("0.00").format(part / (float) total));
    }
}
