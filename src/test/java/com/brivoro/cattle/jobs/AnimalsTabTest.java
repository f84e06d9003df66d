package com.brivoro.cattle.jobs;

import android.view.View;
import android.widget.ListView;

import com.brivoro.cattle.Driver;
import com.brivoro.cattle.R;
import com.brivoro.cattle.ui.activity.GroupUnbindActivity;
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
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.List;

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
        // the admin gave the user a device of one of the admin's groups: it is the user's, ungrouped
        Driver.call("POST", "/v1/user/" + backend.store().user("user").get("id").getAsString() + "/device", Driver.session("admin", "admin123"),
                "{\"id\":[\"" + backend.store().device("1004").get("id").getAsString() + "\"]}");
        MainActivity main = Driver.login("user", "user123");
        final AnimalFragment tab = Driver.openTab(main, R.id.rl_animal, AnimalFragment.class);
        final View devices = Driver.child(tab, FragmentAnimals.class).getView();
        Driver.waitFor("the user's devices", () -> Driver.texts(devices).containsAll(java.util.Arrays.asList("1004", "1006", "1007", "1008")));
        assertFalse(Driver.texts(devices).contains("1009"));

        Driver.clickText(tab.getView(), "分组");
        final View groups = Driver.child(tab, FragmentGroup.class).getView();
        Driver.waitFor("the groups and the ungrouped count", () -> {
            List<String> t = Driver.texts(groups);
            return t.contains("我的骆驼") && t.contains("未分组") && t.get(t.indexOf("未分组") + 1).equals("2");
        });
        assertFalse(Driver.texts(groups).contains("北坡牛群"));

        Driver.clickText(groups, "未分组");
        final GroupUnbindActivity unbound = Driver.next(main, GroupUnbindActivity.class);
        Driver.waitFor("the ungrouped devices", () -> Driver.texts(unbound.findViewById(R.id.listView)).containsAll(java.util.Arrays.asList("1004", "1008")));
        assertFalse(Driver.texts(unbound.findViewById(R.id.listView)).contains("1006"));
        unbound.finish();

        // the admin gives the user one more device from another phone; a pull down shows it
        Driver.call("POST", "/v1/user/" + backend.store().user("user").get("id").getAsString() + "/device", Driver.session("admin", "admin123"),
                "{\"id\":[\"" + backend.store().device("1009").get("id").getAsString() + "\"]}");
        Driver.pull(devices.findViewById(R.id.listView), true);
        Driver.waitFor("the refreshed list", () -> Driver.texts(devices).contains("1009"));
    }

    @Test
    public void adminPagesThroughAllDevicesPullsToRefreshAndSeesTheSubUsers() throws Exception {
        // two more tags were registered from another phone: twelve devices in two pages
        String token = Driver.session("admin", "admin123");
        register(token, "1011");
        register(token, "1012");
        MainActivity main = Driver.login("admin", "admin123");
        final AnimalFragment tab = Driver.openTab(main, R.id.rl_animal, AnimalFragment.class);
        final View devices = Driver.child(tab, FragmentAnimals.class).getView();
        Driver.waitFor("the first page of devices", () -> Driver.rowCount(devices) == 10);

        // the next page comes as the list is scrolled to its end and pulled up
        PullToRefreshBase<?> list = (PullToRefreshBase<?>) devices.findViewById(R.id.listView);
        ListView rows = (ListView) list.getRefreshableView();
        rows.setSelection(rows.getCount() - 1);
        Driver.settle(200);
        Driver.pull(list, false);
        Driver.waitFor("the second page of devices", () -> Driver.rowCount(devices) == 12);
        // at the end no further page is asked for: a pull down and a pull up list all twelve again
        Driver.settle(1000);
        rows.setSelection(0);
        Driver.settle(200);
        Driver.pull(list, true);
        Driver.waitFor("the refresh", () -> !list.isRefreshing());
        Driver.settle(500);
        rows.setSelection(rows.getCount() - 1);
        Driver.settle(200);
        Driver.pull(list, false);
        Driver.waitFor("both pages again", () -> Driver.rowCount(devices) == 12);

        Driver.clickText(tab.getView(), "分组");
        final View users = Driver.child(tab, FragmentUser.class).getView();
        Driver.waitFor("the sub-users", () -> Driver.texts(users).containsAll(java.util.Arrays.asList("user", "herder2")));
        List<String> t = Driver.texts(users);
        assertTrue(t.contains("3"));
    }

    // ------------------------------------------------------------------ helpers

    private void register(String token, String mark) throws Exception {
        JsonObject d = backend.store().device(mark);
        Driver.call("POST", "/v1/device/register", token, "{\"uuid\":\"" + d.get("uuid").getAsString()
                + "\",\"mac\":\"" + d.get("mac").getAsString() + "\"}");
    }

}
