/*
 * Robolectric tests on a fixed 360×640 dp xhdpi screen. They log in as admin, open the sub-user
 * page under the animals tab and manage sub-users and their devices, checking both the screens and
 * the StubServer store. openUsers fills the shared main, tab and users fields, so it must run
 * before openUser or any row lookup in users. Ownership is read back through ownerOf, which
 * returns a device's owner_id by mark. Tests that need an owning user first assign devices with a
 * direct POST to the backend instead of going through the screens.
 */
package com.brivoro.cattle.jobs;

import android.view.View;
import android.widget.CheckBox;
import android.widget.PopupWindow;

import com.brivoro.cattle.Driver;
import com.brivoro.cattle.R;
import com.brivoro.cattle.ui.activity.AnimalUserAddActivity;
import com.brivoro.cattle.ui.activity.DeviceListActivity;
import com.brivoro.cattle.ui.activity.DistributionDeviceUserActivity;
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
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.Arrays;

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
    /**
     * main, tab and users are set by openUsers and stay null until it runs.
     */
    private MainActivity main;
    private AnimalFragment tab;
    /**
     * Root view of the FragmentUser page, searched by Driver.rowOf for user rows and their swipe
     * menus.
     */
    private View users;

    @Before
    public void setUp() {
        // A new backend per test; tests read users and devices back from its store.
        backend = Driver.freshBackend();
    }

    @After
    public void tearDown() throws Exception {
        Driver.forgetProcess();
    }

    @Test
    public void createASubUserWithADevice() throws Exception {
        openUsers();
        // The image on the right of the tab's view is the button that starts adding a sub-user.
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
        // The chooser offers devices without an owner: 1009 must appear and 1006 must not.
        Driver.waitFor("the devices without owner", () -> Driver.rowOf(list, "1009") != null);
        assertNull(Driver.rowOf(list, "1006"));
        ((CheckBox) Driver.rowOf(list, "1009").findViewById(R.id.cb_select)).performClick();
        // Closing the chooser with finish, without any button, is enough for the form to show a
        // count of one.
        choose.finish();
        assertEquals("1", Driver.text(add, R.id.tv_device_num));

        Driver.click(add, R.id.btn_submmit);
        Driver.waitFor("the new user stored with its device", () -> add.isFinishing());
        JsonObject u = backend.store().user("herder3");
        assertEquals("13900000003", u.get("phone").getAsString());
        // The checked device's owner_id equals the new user's id, so the user was created with its
        // device.
        assertEquals(u.get("id").getAsString(), ownerOf("1009"));
        // The new row must list the user and show a count of 1 among its texts.
        Driver.waitFor("the new user listed", () -> Driver.rowOf(users, "herder3") != null
                && Driver.texts(Driver.rowOf(users, "herder3")).contains("1"));

        // the new account logs in with the typed password
        assertNotNull(Driver.session("herder3", "herder333"));
    }

    @Test
    public void aSubUserNeedsEveryField() {
        openUsers();
        tab.getView().findViewById(R.id.img_right).performClick();
        AnimalUserAddActivity add = Driver.next(main, AnimalUserAddActivity.class);
        // Warnings in field order. Each pass submits, expects the warning for the first empty
        // field and then fills that field. For example, the first click gets the name warning, and
        // after "x0" is typed the next click gets the phone warning.
        String[] warnings = {"请填写用户名", "请填写联系电话", "请填写邮箱", "请填写所在地址", "请填写密码"};
        int[] fields = {R.id.et_user_name, R.id.et_user_phone, R.id.et_user_email, R.id.et_user_address, R.id.et_user_pwd};
        for (int i = 0; i < fields.length; i++) {
            Driver.click(add, R.id.btn_submmit);
            assertEquals(warnings[i], Driver.toast());
            Driver.type(add, fields[i], "x" + i);
        }
        // a taken name gets the stand-in's message and the screen stays
        Driver.type(add, R.id.et_user_name, "user");
        // With all five fields filled and the name set to an existing sub-user, the form now
        // reaches the server.
        Driver.click(add, R.id.btn_submmit);
        Driver.waitFor("the taken-name message", () -> "用户名已存在".equals(Driver.toast()));
        // A refused name leaves the form open.
        assertFalse(add.isFinishing());
    }

    @Test
    public void giveASubUserIdleDevicesAndListThem() {
        openUsers();
        // herder2 starts with no devices.
        final UserDevicesActivity devices = openUser("herder2");
        final View list = devices.findViewById(R.id.listView);
        // Gives the list time to load, so the empty check below is not passed only because nothing
        // has arrived yet.
        Driver.settle(300);
        assertTrue(Driver.marks(list).isEmpty());

        // the back arrow leaves the screen without giving anything
        Driver.click(devices, R.id.tv_right);
        UserAddDeviceActivity left = Driver.next(devices, UserAddDeviceActivity.class);
        Driver.click(left, R.id.img_arrow);
        assertTrue(left.isFinishing());

        // Reopens the picker, this time to give devices.
        Driver.click(devices, R.id.tv_right);
        final UserAddDeviceActivity give = Driver.next(devices, UserAddDeviceActivity.class);
        final View idle = give.findViewById(R.id.listView);
        Driver.waitFor("the devices without owner", () -> Driver.rowOf(idle, "1009") != null && Driver.rowOf(idle, "1010") != null);
        // Devices that already have an owner stay out of the picker.
        assertNull(Driver.rowOf(idle, "1006"));
        ((CheckBox) Driver.rowOf(idle, "1009").findViewById(R.id.cb_select)).performClick();
        ((CheckBox) Driver.rowOf(idle, "1010").findViewById(R.id.cb_select)).performClick();
        // The right-hand text submits both checked devices at once.
        Driver.click(give, R.id.tv_right);
        Driver.waitFor("the screen closed", () -> give.isFinishing());
        String id = backend.store().user("herder2").get("id").getAsString();
        assertEquals(id, ownerOf("1009"));
        assertEquals(id, ownerOf("1010"));
        // containsAll, so the order of the rows does not matter.
        Driver.waitFor("the user's devices listed", () -> Driver.marks(list).containsAll(Arrays.asList("1009", "1010")));
    }

    @Test
    public void moveADeviceToAnotherUserAndTakeOneBack() throws Exception {
        String herder2 = backend.store().user("herder2").get("id").getAsString();
        // Assigns 1009 and 1010 to herder2 as admin. The body lists stored device ids, not marks,
        // so deviceId translates them.
        Driver.call("POST", "/v1/user/" + herder2 + "/device", Driver.session("admin", "admin123"),
                "{\"id\":[\"" + deviceId("1009") + "\",\"" + deviceId("1010") + "\"]}");
        openUsers();
        final UserDevicesActivity devices = openUser("herder2");
        final View list = devices.findViewById(R.id.listView);
        Driver.waitFor("the user's devices", () -> Driver.marks(list).containsAll(Arrays.asList("1009", "1010")));

        Driver.swipeMenu(list, "1009", "重分配");
        final DistributionDeviceUserActivity move = Driver.next(devices, DistributionDeviceUserActivity.class);
        Driver.click(move, R.id.btn_submmit);
        // Submitting without a target user is refused at once.
        assertEquals("请选择用户", Driver.toast());
        // Lets the screen settle before the dropdown is opened.
        Driver.settle(300);
        Driver.click(move, R.id.rl_pop_down);
        PopupWindow pop = Driver.popup();
        // The user list inside the popup loads asynchronously.
        Driver.waitFor("the users to pick", () -> Driver.rowOf(pop.getContentView().findViewById(R.id.listView), "user") != null);
        Driver.clickRow(pop.getContentView().findViewById(R.id.listView), "user");
        // The chosen user's name is shown before submitting.
        assertEquals("user", Driver.text(move, R.id.tv_to_name));
        Driver.click(move, R.id.btn_submmit);
        Driver.waitFor("the screen closed", () -> move.isFinishing());
        assertEquals(backend.store().user("user").get("id").getAsString(), ownerOf("1009"));
        // equals and not containsAll: only 1010 may remain.
        Driver.waitFor("the list after the move", () -> Driver.marks(list).equals(Arrays.asList("1010")));

        // take one back
        Driver.swipeMenu(list, "1010", "删除");
        // Taking a device back leaves owner_id as an empty string, which ownerOf returns as "".
        Driver.waitFor("the device taken back", () -> Driver.marks(list).isEmpty() && "".equals(ownerOf("1010")));
    }

    @Test
    public void deleteASubUser() throws Exception {
        String herder2 = backend.store().user("herder2").get("id").getAsString();
        // Gives herder2 a device first, so the test can check what deleting the user does to it.
        Driver.call("POST", "/v1/user/" + herder2 + "/device", Driver.session("admin", "admin123"), "{\"id\":[\"" + deviceId("1009") + "\"]}");
        openUsers();
        Driver.swipeMenu(users, "herder2", "删除");
        Driver.waitFor("the user gone", () -> Driver.rowOf(users, "herder2") == null);
        assertNull(backend.store().user("herder2"));
        // The deleted user's device ends up without an owner.
        assertEquals("", ownerOf("1009"));
        // Other sub-users stay listed.
        assertNotNull(Driver.rowOf(users, "user"));
    }

    // ------------------------------------------------------------------ helpers

    private void openUsers() {
        // Sets main, tab and users in that order; each later step needs the one before.
        main = Driver.login("admin", "admin123");
        tab = Driver.openTab(main, R.id.rl_animal, AnimalFragment.class);
        // The "分组" text inside the animals tab switches to the sub-user page.
        Driver.clickText(tab.getView(), "分组");
        users = Driver.child(tab, FragmentUser.class).getView();
        // Waits for both seeded sub-users, which the tests rely on.
        Driver.waitFor("the sub-users", () -> Driver.rowOf(users, "user") != null && Driver.rowOf(users, "herder2") != null);
    }

    private UserDevicesActivity openUser(String name) {
        Driver.clickRow(users, name);
        // Tapping a user row opens that user's device list from the main activity.
        return Driver.next(main, UserDevicesActivity.class);
    }

    private String ownerOf(String mark) {
        // Reads the owner_id of the device stored under the given mark.
        return backend.store().device(mark).get("owner_id").getAsString();
    }

    private String deviceId(String mark) {
        // The assignment call takes stored device ids, so marks are turned into ids here.
        return backend.store().device(mark).get("id").getAsString();
    }

}
