package com.brivoro.cattle.jobs;

import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.brivoro.cattle.Driver;
import com.brivoro.cattle.R;
import com.brivoro.cattle.ui.activity.GroupUnbindActivity;
import com.brivoro.cattle.ui.activity.LeadActivity;
import com.brivoro.cattle.ui.activity.LoginActivity;
import com.brivoro.cattle.ui.activity.MainActivity;
import com.brivoro.cattle.ui.fragment.AnimalFragment;
import com.brivoro.cattle.ui.fragment.group.FragmentAnimals;
import com.brivoro.cattle.ui.fragment.group.FragmentGroup;
import com.brivoro.cattle.ui.fragment.group.FragmentUser;
import com.google.gson.JsonObject;
import com.handmark.pulltorefresh.library.PullToRefreshBase;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.List;

import stubserver.Store;
import stubserver.StubServer;

import static org.junit.Assert.*;

/**
 * The animals tab (MainActivity tab 1, AnimalFragment): page "资料" lists the devices in pages with
 * pull to refresh; page "分组" lists the groups for the user role, with the "未分组" row opening
 * GroupUnbindActivity, and the sub-users for the admin.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class AnimalsTabTest {
    private StubServer backend;

    @Before
    public void setUp() {
        backend = Driver.freshBackend();
    }

    @After
    public void tearDown() throws Exception {
        Driver.forgetProcess();
    }

    @Test
    public void userSeesDevicesGroupsAndTheUngroupedOnes() throws Exception {
        MainActivity main = login("user", "user123");
        final AnimalFragment tab = animalTab(main);
        final View devices = child(tab, FragmentAnimals.class).getView();
        Driver.waitFor("the user's devices", () -> Driver.texts(devices).containsAll(java.util.Arrays.asList("1006", "1007", "1008")));
        assertFalse(Driver.texts(devices).contains("1009"));

        clickText(tab.getView(), "分组");
        final View groups = child(tab, FragmentGroup.class).getView();
        Driver.waitFor("the groups and the ungrouped count", () -> {
            List<String> t = Driver.texts(groups);
            return t.contains("我的骆驼") && t.contains("未分组") && t.get(t.indexOf("未分组") + 1).equals("1");
        });
        assertFalse(Driver.texts(groups).contains("北坡牛群"));

        clickText(groups, "未分组");
        final GroupUnbindActivity unbound = Driver.next(main, GroupUnbindActivity.class);
        Driver.waitFor("the ungrouped device", () -> Driver.texts(unbound.findViewById(R.id.listView)).contains("1008"));
        assertFalse(Driver.texts(unbound.findViewById(R.id.listView)).contains("1006"));
        unbound.finish();

        // the admin gives the user one more device from another phone; a pull down shows it
        call("POST", "/v1/user/" + backend.store().user("user").get("id").getAsString() + "/device", adminSession(),
                "{\"id\":[\"" + backend.store().device("1009").get("id").getAsString() + "\"]}");
        pull(devices.findViewById(R.id.listView), true);
        Driver.waitFor("the refreshed list", () -> Driver.texts(devices).contains("1009"));
    }

    @Test
    public void adminPagesThroughAllDevicesPullsToRefreshAndSeesTheSubUsers() throws Exception {
        // two more tags were registered from another phone: twelve devices in two pages
        String token = adminSession();
        register(token, "1011");
        register(token, "1012");
        MainActivity main = login("admin", "admin123");
        final AnimalFragment tab = animalTab(main);
        final View devices = child(tab, FragmentAnimals.class).getView();
        Driver.waitFor("the first page of devices", () -> rows(devices) == 10);

        // the next page comes as the list is scrolled to its end and pulled up
        PullToRefreshBase<?> list = (PullToRefreshBase<?>) devices.findViewById(R.id.listView);
        ListView rows = (ListView) list.getRefreshableView();
        rows.setSelection(rows.getCount() - 1);
        Driver.settle(200);
        pull(list, false);
        Driver.waitFor("the second page of devices", () -> rows(devices) == 12);

        clickText(tab.getView(), "分组");
        final View users = child(tab, FragmentUser.class).getView();
        Driver.waitFor("the sub-users", () -> Driver.texts(users).containsAll(java.util.Arrays.asList("user", "herder2")));
        List<String> t = Driver.texts(users);
        assertTrue(t.contains("3"));
    }

    // ------------------------------------------------------------------ helpers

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

    /** A login of the admin from another phone, straight to the backend stand-in. */
    private String adminSession() throws Exception {
        HttpURLConnection c = call("POST", "/v1/login", null,
                "{\"username\":\"admin\",\"password\":\"" + Store.passwordHash("admin", "admin123") + "\"}");
        return c.getHeaderField("X-Druid-Authentication");
    }

    private void register(String token, String mark) throws Exception {
        JsonObject d = backend.store().device(mark);
        call("POST", "/v1/device/register", token, "{\"uuid\":\"" + d.get("uuid").getAsString()
                + "\",\"mac\":\"" + d.get("mac").getAsString() + "\"}");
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

    /** Device rows loaded in the list of a page (header and footer rows of the pull list left out). */
    private static int rows(View page) {
        PullToRefreshBase<?> list = (PullToRefreshBase<?>) page.findViewById(R.id.listView);
        ListView lv = (ListView) list.getRefreshableView();
        return lv.getAdapter() == null ? 0 : lv.getAdapter().getCount() - lv.getHeaderViewsCount() - lv.getFooterViewsCount();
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

    /** A finger drag down (pull to refresh) or up (load more) across the list. */
    private static void pull(View list, boolean down) {
        float x = list.getWidth() / 2f;
        float y = down ? list.getHeight() / 5f : list.getHeight() * 4 / 5f;
        float step = (down ? 1 : -1) * list.getHeight() / 20f;
        long t = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        for (int i = 1; i <= 12; i++) {
            list.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 16, MotionEvent.ACTION_MOVE, x, y + i * step, 0));
        }
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 13 * 16, MotionEvent.ACTION_UP, x, y + 12 * step, 0));
    }

}
