package com.brivoro.cattle.jobs;

import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.brivoro.cattle.Driver;
import com.brivoro.cattle.R;
import com.brivoro.cattle.ui.activity.AnimalUserAddActivity;
import com.brivoro.cattle.ui.activity.DeviceListActivity;
import com.brivoro.cattle.ui.activity.DistributionDeviceUserActivity;
import com.brivoro.cattle.ui.activity.LeadActivity;
import com.brivoro.cattle.ui.activity.LoginActivity;
import com.brivoro.cattle.ui.activity.MainActivity;
import com.brivoro.cattle.ui.activity.UserAddDeviceActivity;
import com.brivoro.cattle.ui.activity.UserDevicesActivity;
import com.brivoro.cattle.ui.fragment.AnimalFragment;
import com.brivoro.cattle.ui.fragment.group.FragmentUser;
import com.google.gson.JsonObject;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;

import stubserver.Store;
import stubserver.StubServer;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/**
 * Sub-users of the admin account, from the animals tab's "分组" page (FragmentUser): create one
 * (the page's add icon opens AnimalUserAddActivity), give it idle devices, list its devices, move
 * one to another user, take one back, delete the user.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class SubUsersTest {
    private StubServer backend;
    private MainActivity main;
    private AnimalFragment tab;
    private View users;

    @Before
    public void setUp() {
        backend = Driver.freshBackend();
    }

    @After
    public void tearDown() throws Exception {
        Driver.forgetProcess();
    }

    @Test
    public void createASubUserWithADevice() throws Exception {
        openUsers();
        tab.getView().findViewById(R.id.img_right).performClick();
        final AnimalUserAddActivity add = Driver.next(main, AnimalUserAddActivity.class);
        Driver.type(add, R.id.et_user_name, "herder3");
        Driver.type(add, R.id.et_user_phone, "13900000003");
        Driver.type(add, R.id.et_user_email, "herder3@example.com");
        Driver.type(add, R.id.et_user_address, "北坡");
        Driver.type(add, R.id.et_user_pwd, "herder333");

        Driver.click(add, R.id.rl_choose);
        DeviceListActivity choose = Driver.next(add, DeviceListActivity.class);
        final View list = choose.findViewById(R.id.listView);
        Driver.waitFor("the devices without owner", () -> rowOf(list, "1009") != null);
        assertNull(rowOf(list, "1006"));
        ((CheckBox) rowOf(list, "1009").findViewById(R.id.cb_select)).performClick();
        choose.finish();
        assertEquals("1", Driver.text(add, R.id.tv_device_num));

        Driver.click(add, R.id.btn_submmit);
        Driver.waitFor("the new user stored with its device", () -> add.isFinishing());
        JsonObject u = backend.store().user("herder3");
        assertEquals("13900000003", u.get("phone").getAsString());
        assertEquals(u.get("id").getAsString(), ownerOf("1009"));
        Driver.waitFor("the new user listed", () -> rowOf(users, "herder3") != null
                && Driver.texts(rowOf(users, "herder3")).contains("1"));

        // the new account logs in with the typed password
        assertNotNull(session("herder3", "herder333"));
    }

    @Test
    public void aSubUserNeedsEveryField() {
        openUsers();
        tab.getView().findViewById(R.id.img_right).performClick();
        AnimalUserAddActivity add = Driver.next(main, AnimalUserAddActivity.class);
        String[] warnings = {"请填写用户名", "请填写联系电话", "请填写邮箱", "请填写所在地址", "请填写密码"};
        int[] fields = {R.id.et_user_name, R.id.et_user_phone, R.id.et_user_email, R.id.et_user_address, R.id.et_user_pwd};
        for (int i = 0; i < fields.length; i++) {
            Driver.click(add, R.id.btn_submmit);
            assertEquals(warnings[i], Driver.toast());
            Driver.type(add, fields[i], "x" + i);
        }
        // a taken name gets the stand-in's message and the screen stays
        Driver.type(add, R.id.et_user_name, "user");
        Driver.click(add, R.id.btn_submmit);
        Driver.waitFor("the taken-name message", () -> "用户名已存在".equals(Driver.toast()));
        assertFalse(add.isFinishing());
    }

    @Test
    public void giveASubUserIdleDevicesAndListThem() {
        openUsers();
        final UserDevicesActivity devices = openUser("herder2");
        final View list = devices.findViewById(R.id.listView);
        Driver.settle(300);
        assertTrue(marks(list).isEmpty());

        Driver.click(devices, R.id.tv_right);
        final UserAddDeviceActivity give = Driver.next(devices, UserAddDeviceActivity.class);
        final View idle = give.findViewById(R.id.listView);
        Driver.waitFor("the devices without owner", () -> rowOf(idle, "1009") != null && rowOf(idle, "1010") != null);
        assertNull(rowOf(idle, "1006"));
        ((CheckBox) rowOf(idle, "1009").findViewById(R.id.cb_select)).performClick();
        ((CheckBox) rowOf(idle, "1010").findViewById(R.id.cb_select)).performClick();
        Driver.click(give, R.id.tv_right);
        Driver.waitFor("the screen closed", () -> give.isFinishing());
        String id = backend.store().user("herder2").get("id").getAsString();
        assertEquals(id, ownerOf("1009"));
        assertEquals(id, ownerOf("1010"));
        Driver.waitFor("the user's devices listed", () -> marks(list).containsAll(Arrays.asList("1009", "1010")));
    }

    @Test
    public void moveADeviceToAnotherUserAndTakeOneBack() throws Exception {
        String herder2 = backend.store().user("herder2").get("id").getAsString();
        call("POST", "/v1/user/" + herder2 + "/device", session("admin", "admin123"),
                "{\"id\":[\"" + deviceId("1009") + "\",\"" + deviceId("1010") + "\"]}");
        openUsers();
        final UserDevicesActivity devices = openUser("herder2");
        final View list = devices.findViewById(R.id.listView);
        Driver.waitFor("the user's devices", () -> marks(list).containsAll(Arrays.asList("1009", "1010")));

        swipeMenu(list, "1009", "重分配");
        final DistributionDeviceUserActivity move = Driver.next(devices, DistributionDeviceUserActivity.class);
        Driver.click(move, R.id.btn_submmit);
        assertEquals("请选择用户", Driver.toast());
        Driver.settle(300);
        Driver.click(move, R.id.rl_pop_down);
        PopupWindow pop = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        Driver.waitFor("the users to pick", () -> rowOf(pop.getContentView().findViewById(R.id.listView), "user") != null);
        clickRow(pop.getContentView().findViewById(R.id.listView), "user");
        assertEquals("user", Driver.text(move, R.id.tv_to_name));
        Driver.click(move, R.id.btn_submmit);
        Driver.waitFor("the screen closed", () -> move.isFinishing());
        assertEquals(backend.store().user("user").get("id").getAsString(), ownerOf("1009"));
        Driver.waitFor("the list after the move", () -> marks(list).equals(Arrays.asList("1010")));

        // take one back
        swipeMenu(list, "1010", "删除");
        Driver.waitFor("the device taken back", () -> marks(list).isEmpty() && "".equals(ownerOf("1010")));
    }

    @Test
    public void deleteASubUser() throws Exception {
        String herder2 = backend.store().user("herder2").get("id").getAsString();
        call("POST", "/v1/user/" + herder2 + "/device", session("admin", "admin123"), "{\"id\":[\"" + deviceId("1009") + "\"]}");
        openUsers();
        swipeMenu(users, "herder2", "删除");
        Driver.waitFor("the user gone", () -> rowOf(users, "herder2") == null);
        assertNull(backend.store().user("herder2"));
        assertEquals("", ownerOf("1009"));
        assertNotNull(rowOf(users, "user"));
    }

    // ------------------------------------------------------------------ helpers

    private void openUsers() {
        main = login("admin", "admin123");
        tab = animalTab(main);
        clickText(tab.getView(), "分组");
        users = child(tab, FragmentUser.class).getView();
        Driver.waitFor("the sub-users", () -> rowOf(users, "user") != null && rowOf(users, "herder2") != null);
    }

    private UserDevicesActivity openUser(String name) {
        clickRow(users, name);
        return Driver.next(main, UserDevicesActivity.class);
    }

    private String ownerOf(String mark) {
        return backend.store().device(mark).get("owner_id").getAsString();
    }

    private String deviceId(String mark) {
        return backend.store().device(mark).get("id").getAsString();
    }

    /** A login straight to the backend stand-in (another phone); returns its token. */
    private String session(String name, String password) throws Exception {
        HttpURLConnection c = call("POST", "/v1/login", null,
                "{\"username\":\"" + name + "\",\"password\":\"" + Store.passwordHash(name, password) + "\"}");
        return c.getHeaderField("X-Druid-Authentication");
    }

    private HttpURLConnection call(String method, String path, String token, String body) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(backend.baseUrl() + path).openConnection();
        c.setRequestMethod(method);
        c.setRequestProperty("Content-Type", "application/json");
        if (token != null) {
            c.setRequestProperty("X-Druid-Authentication", token);
        }
        c.setDoOutput(true);
        try (OutputStream o = c.getOutputStream()) {
            o.write(body.getBytes(StandardCharsets.UTF_8));
        }
        assertTrue(path + " answered " + c.getResponseCode(), c.getResponseCode() < 300);
        return c;
    }

    /** The device marks shown in a list ("设备  1009" rows as well as bare marks). */
    private static List<String> marks(View listOrPage) {
        List<String> out = new java.util.ArrayList<>();
        ListView lv = list(listOrPage);
        for (int i = 0; i < lv.getChildCount(); i++) {
            for (String t : Driver.texts(lv.getChildAt(i))) {
                java.util.regex.Matcher m = java.util.regex.Pattern.compile("^(设备  )?(\\d{4})$").matcher(t);
                if (m.matches()) {
                    out.add(m.group(2));
                }
            }
        }
        return out;
    }

    private static ListView list(View listOrPage) {
        if (listOrPage instanceof ListView) {
            return (ListView) listOrPage;
        }
        return (ListView) ((com.handmark.pulltorefresh.library.PullToRefreshBase<?>) listOrPage.findViewById(R.id.listView)).getRefreshableView();
    }

    private static MainActivity login(String name, String password) {
        LeadActivity lead = Robolectric.buildActivity(LeadActivity.class).setup().get();
        LoginActivity login = Driver.next(lead, LoginActivity.class);
        Driver.type(login, R.id.et_account, name);
        Driver.type(login, R.id.et_password, password);
        Driver.click(login, R.id.btn_login);
        return Driver.next(login, MainActivity.class);
    }

    private static AnimalFragment animalTab(MainActivity main) {
        Driver.click(main, R.id.rl_animal);
        final AnimalFragment[] tab = new AnimalFragment[1];
        Driver.waitFor("the animals tab", () -> {
            for (Fragment f : main.getSupportFragmentManager().getFragments()) {
                if (f instanceof AnimalFragment && f.getView() != null && f.getView().isShown()) {
                    tab[0] = (AnimalFragment) f;
                }
            }
            return tab[0] != null;
        });
        return tab[0];
    }

    private static <F extends Fragment> F child(AnimalFragment tab, Class<F> type) {
        final Object[] found = new Object[1];
        Driver.waitFor(type.getSimpleName(), () -> {
            for (Fragment f : tab.getChildFragmentManager().getFragments()) {
                if (type.isInstance(f) && f.getView() != null) {
                    found[0] = f;
                }
            }
            return found[0] != null;
        });
        return type.cast(found[0]);
    }

    private static void clickText(View root, String text) {
        View v = findText(root, text);
        assertNotNull("no view shows " + text, v);
        while (!v.isClickable() && v.getParent() instanceof View) {
            v = (View) v.getParent();
        }
        v.performClick();
    }

    private static View findText(View v, String text) {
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

    /** The row of a list (a swipe-menu row or a header row) that shows the text. */
    private static View rowOf(View listOrPage, String text) {
        ListView list = list(listOrPage);
        for (int i = 0; i < list.getChildCount(); i++) {
            List<String> t = Driver.texts(list.getChildAt(i));
            if (t.contains(text) || t.contains("设备  " + text)) {
                return list.getChildAt(i);
            }
        }
        return null;
    }

    private static void clickRow(View listOrPage, String text) {
        View row = rowOf(listOrPage, text);
        assertNotNull("no row " + text, row);
        ListView list = (ListView) row.getParent();
        int position = list.getPositionForView(row);
        list.performItemClick(row, position, list.getItemIdAtPosition(position));
    }

    /** Slides the row showing the text to the left as a finger does and taps the menu button. */
    private static void swipeMenu(View listOrPage, String text, String button) {
        Driver.waitFor("the row " + text, () -> rowOf(listOrPage, text) != null);
        View row = rowOf(listOrPage, text);
        ListView list = (ListView) row.getParent();
        float y = row.getTop() + row.getHeight() / 2f;
        float x = list.getWidth() * 0.9f;
        long t = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        for (int i = 1; i <= 10; i++) {
            list.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 30, MotionEvent.ACTION_MOVE, x - i * list.getWidth() * 0.07f, y, 0));
        }
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 330, MotionEvent.ACTION_UP, x - list.getWidth() * 0.7f, y, 0));
        Driver.settle(100);
        clickText(row, button);
    }

}
