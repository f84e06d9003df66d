/*
 * Robolectric tests that log in as "user", open UserSettingActivity from the "my" tab and change
 * one setting each. Each test checks the result on screen and in the StubServer's stored user
 * record, or, for the notification switches, in the push library's state. setUp gives each test a
 * fresh backend and phone position, and tearDown calls Driver.forgetProcess. openSettings is the
 * shared way in. waitForRows and Driver.waitFor poll until network or map results appear before
 * anything is asserted, and pushDefaults reads the push builder's defaults by reflection.
 */
package com.brivoro.cattle.jobs;

import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.graphics.Point;
import android.content.Intent;
import android.location.Location;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.amap.api.maps.TextureMapView;
import com.amap.api.maps.model.Marker;
import com.brivoro.cattle.Driver;
import com.brivoro.cattle.R;
import com.brivoro.cattle.ui.fragment.SetFragment;
import com.brivoro.cattle.app.CamelApp;
import com.brivoro.cattle.entity.ZoomTimeBean;
import com.brivoro.cattle.ui.activity.AddressHomeActivity;
import com.brivoro.cattle.ui.activity.LoginActivity;
import com.brivoro.cattle.ui.activity.MainActivity;
import com.brivoro.cattle.ui.activity.SelectZoomTimeActivity;
import com.brivoro.cattle.ui.activity.UserInfoUpdateActivity;
import com.brivoro.cattle.ui.activity.UserSettingActivity;
import com.brivoro.cattle.utils.config.ShareConfig;
import com.google.gson.JsonObject;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;

import cn.jpush.android.api.BasicPushNotificationBuilder;
import cn.jpush.android.api.JPushInterface;
import stubserver.StubServer;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/**
 * Personal settings from the "my" tab: time zone, home address (typed coordinates, a dragged map,
 * a searched place), phone, password and the three notification switches.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    /**
     * Set in setUp. Tests read what the app sent through its store().
     */
    private StubServer backend;

    @Before
    public void setUp() throws Exception {
        backend = Driver.freshBackend();
        // Resets the simulated phone position. Tests that need a particular fix call
        // Driver.feedPhonePosition before openSettings.
        Driver.freshPhonePosition();
    }

    @After
    public void tearDown() {
        Driver.forgetProcess();
    }

    @Test
    public void timeZoneIsStoredAndShown() {
        UserSettingActivity set = openSettings();
        Driver.click(set, R.id.ll_app_time);
        SelectZoomTimeActivity zones = Driver.next(set, SelectZoomTimeActivity.class);
        // Index 5 is the sixth configured zone; its tip is the label shown and its value is what
        // the app keeps. The item click below uses the same position so that both refer to one
        // entry.
        ZoomTimeBean picked = ShareConfig.ZoomTime.getZooms().get(5);
        // Clicking the row is the whole choice; no confirm button follows.
        shadowOf((ListView) zones.findViewById(R.id.listView)).performItemClick(5);

        assertTrue(zones.isFinishing());
        assertEquals(picked.tip, Driver.text(set, R.id.tv_app_time));
        assertEquals(picked.value, CamelApp.mInstance.getZoomValues());
        // A newly built settings screen must show the same tip, so the choice has to outlive the
        // screen that made it.
        UserSettingActivity again = Robolectric.buildActivity(UserSettingActivity.class).setup().get();
        assertEquals(picked.tip, Driver.text(again, R.id.tv_app_time));
    }

    @Test
    public void homeAddressFromTypedCoordinatesIsSavedToTheUser() {
        // The place list around this fix is expected to start with the row waited for below.
        Driver.feedPhonePosition(40.8000, 111.9000);
        UserSettingActivity set = openSettings();
        Driver.click(set, R.id.ll_address_);
        final AddressHomeActivity home = Driver.next(set, AddressHomeActivity.class);
        waitForRows(home, "金川牧业合作社");

        // a tap on the top of the centre marker's pin asks for coordinates, typed as "lng,lat"
        TextureMapView map = (TextureMapView) home.findViewById(R.id.mapView);
        // Only the centre marker has the snippet "Location". The tap goes to its anchor's screen
        // point, moved up by icon height times vertical anchor and then down one pixel to stay
        // inside the pin's top. For example, a 60-pixel icon anchored at 1.0 with its anchor at y
        // 400 is tapped at y 341.
        for (Marker m : map.getMap().getMapScreenMarkers()) {
            if ("Location".equals(m.getSnippet())) {
                Point pin = map.getMap().getProjection().toScreenLocation(m.getPosition());
                Driver.tap(map, pin.x, pin.y - m.getIcon().getHeight() * m.getAnchorV() + 1);
            }
        }
        // The coordinate prompt is the most recent dialog; the text typed into it puts longitude
        // before latitude.
        Dialog typed = ShadowDialog.getLatestDialog();
        ((TextView) typed.findViewById(R.id.et_name)).setText("111.9331,40.8131");
        typed.findViewById(R.id.tv_confrim).performClick();
        // The typed point moves the centre, so the list must now start with a place near it.
        waitForRows(home, "黄合少镇农机站");

        Driver.click(home, R.id.tv_right);
        // Polls, because the success toast only comes after the server has answered.
        Driver.waitFor("the saved address", () -> "修改成功".equals(Driver.toast()));
        assertTrue(home.isFinishing());
        JsonObject user = backend.store().user("user");
        assertEquals("内蒙古自治区呼和浩特市赛罕区黄合少镇", user.get("address").getAsString());
        // sent as WGS-84: within a kilometre of the map's point
        assertEquals(40.8131, user.get("latitude").getAsDouble(), 0.01);
        // 0.01 degree of longitude at 40.8°N is about 0.84 km.
        assertEquals(111.9331, user.get("longitude").getAsDouble(), 0.01);
        // The settings screen under the closed map shows the saved address as well.
        assertEquals("内蒙古自治区呼和浩特市赛罕区黄合少镇", Driver.text(set, R.id.tv_user_address));
    }

    @Test
    public void homeAddressFromADraggedMapOrASearchedPlace() {
        Driver.feedPhonePosition(40.8000, 111.9000);
        UserSettingActivity set = openSettings();
        Driver.click(set, R.id.ll_address_);
        final AddressHomeActivity home = Driver.next(set, AddressHomeActivity.class);
        waitForRows(home, "金川牧业合作社");
        // let the searches the screen starts with answer before the map moves
        Driver.settle(500);

        // dragging the map (away from the markers) lists the places around the new centre
        View map = home.findViewById(R.id.mapView);
        // The drag runs from 20 px left of the right edge and 10 px above the bottom to 20 px from
        // the left, 10 px above mid-height. On a 720×1280 px view that is (700, 1270) to (20,
        // 630).
        Driver.drag(map, map.getWidth() - 20, map.getHeight() - 10, 20, map.getHeight() / 2f - 10);
        // Passes once the first row is neither the starting place nor an empty title.
        Driver.waitFor("places around the dragged centre", () -> !Driver.firstRowTitle(home).equals("金川牧业合作社") && !Driver.firstRowTitle(home).isEmpty());

        // the search bar finds a place by name; choosing it selects it and centres the map on it
        Driver.click(home, R.id.rl_search_pop);
        // The search bar opens a PopupWindow rather than a new screen, so it is found through
        // Driver.popup.
        Driver.waitFor("the search popup", () -> Driver.popup() != null && Driver.popup().isShowing());
        View search = Driver.popup().getContentView();
        ((TextView) search.findViewById(R.id.popup_window_et_search)).setText("红旗水库");
        final ListView found = (ListView) search.findViewById(R.id.popup_window_lv);
        // Results arrive asynchronously, so the adapter's count is polled.
        Driver.waitFor("the search result", () -> found.getAdapter().getCount() > 0);
        // Builds the first result's row from the adapter and clicks its ll_parent view, which is
        // what reacts to the choice.
        View row = found.getAdapter().getView(0, null, found);
        row.findViewById(R.id.ll_parent).performClick();
        // The chosen place goes to the top of the place list.
        Driver.waitFor("the chosen place first", () -> "红旗水库".equals(Driver.firstRowTitle(home)));

        Driver.click(home, R.id.tv_right);
        Driver.waitFor("the saved address", () -> "修改成功".equals(Driver.toast()));
        // The saved address is the searched place's and not the dragged centre's, so the last
        // choice is the one sent.
        assertEquals("内蒙古自治区呼和浩特市赛罕区金河镇红旗村南", backend.store().user("user").get("address").getAsString());
    }

    @Test
    public void phoneIsSavedAndShown() {
        UserSettingActivity set = openSettings();
        // Starts from the seeded number, and the editor below is prefilled with it.
        assertEquals("13800000002", Driver.text(set, R.id.tv_user_phone));
        Driver.click(set, R.id.ll_phone_);
        UserInfoUpdateActivity edit = Driver.next(set, UserInfoUpdateActivity.class);
        assertEquals("13800000002", Driver.text(edit, R.id.et_input));

        Driver.type(edit, R.id.et_input, "");
        Driver.click(edit, R.id.tv_right);
        // Asserted right after the click without a wait: the empty number is refused before any
        // server reply.
        assertEquals("请输入电话号码", Driver.toast());

        Driver.type(edit, R.id.et_input, "13912345678");
        Driver.click(edit, R.id.tv_right);
        // The editor closes only after the save returns.
        Driver.waitFor("the saved phone", () -> edit.isFinishing());
        assertEquals("修改成功！", Driver.toast());
        JsonObject user = backend.store().user("user");
        assertEquals("13912345678", user.get("phone").getAsString());
        // the other fields are sent back unchanged
        assertEquals("user@herd.example", user.get("email").getAsString());
        assertEquals("内蒙古自治区呼和浩特市赛罕区金河镇驼场", user.get("address").getAsString());
        // The settings screen underneath refreshes its phone row.
        assertEquals("13912345678", Driver.text(set, R.id.tv_user_phone));
    }

    @Test
    public void passwordChangeNeedsTheOldOneAndLeadsToLoggingInWithTheNewOne() {
        UserSettingActivity set = openSettings();
        Driver.click(set, R.id.ll_pwd_);
        final UserInfoUpdateActivity edit = Driver.next(set, UserInfoUpdateActivity.class);

        Driver.type(edit, R.id.et_input, "user123");
        Driver.type(edit, R.id.et_input1, "new456");
        Driver.type(edit, R.id.et_input2, "new457");
        Driver.click(edit, R.id.tv_right);
        // Mismatched new and repeated passwords are refused at once; no wait is needed.
        assertEquals("两次密码不相等", Driver.toast());

        // Only the old and repeat fields change; the new field keeps "new456", so both new entries
        // match and the server's check of the old password is reached.
        Driver.type(edit, R.id.et_input, "wrong");
        Driver.type(edit, R.id.et_input2, "new456");
        Driver.click(edit, R.id.tv_right);
        Driver.waitFor("the wrong old password", () -> "原始密码错误".equals(Driver.toast()));
        // A wrong old password leaves the editor open for another try.
        assertFalse(edit.isFinishing());

        Driver.type(edit, R.id.et_input, "user123");
        Driver.click(edit, R.id.tv_right);
        Application app = RuntimeEnvironment.getApplication();
        // A successful change closes both the editor and the settings screen.
        Driver.waitFor("the login screen", () -> edit.isFinishing() && set.isFinishing());
        // Robolectric records started activities on the application; the next one must be the
        // login screen.
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), started.getComponent().getClassName());
        // Built from the recorded intent, so the login screen gets whatever extras the app put in
        // it.
        final LoginActivity login = Robolectric.buildActivity(LoginActivity.class, started).setup().get();

        Driver.type(login, R.id.et_account, "user");
        Driver.type(login, R.id.et_password, "user123");
        Driver.click(login, R.id.btn_login);
        // The old password no longer works.
        Driver.waitFor("the old password refused", () -> "账号或密码错误".equals(Driver.toast()));
        Driver.type(login, R.id.et_password, "new456");
        Driver.click(login, R.id.btn_login);
        // Logging in with the new password is expected to start MainActivity.
        Driver.next(login, MainActivity.class);
    }

    @Test
    public void notificationSwitchesChangeThePushState() throws Exception {
        UserSettingActivity set = openSettings();
        // Push starts enabled for a fresh login.
        assertFalse(JPushInterface.isPushStopped(set));

        Driver.click(set, R.id.sb_rec_msg);
        // Turning receiving off stops push and clears the app's receive flag; the second click
        // below turns push back on.
        assertTrue(JPushInterface.isPushStopped(set));
        assertFalse(CamelApp.mInstance.getMsg_Receive());
        Driver.click(set, R.id.sb_rec_msg);
        assertFalse(JPushInterface.isPushStopped(set));

        // vibration off leaves sound; voice off too leaves the light only; vibration back on
        Driver.click(set, R.id.sb_rec_msg_soke);
        // Each state maps to one constant, not a combination of flags: sound only is DEFAULT_SOUND
        // (1), even though lights are still on.
        assertEquals(Notification.DEFAULT_SOUND, pushDefaults());
        Driver.click(set, R.id.sb_rec_msg_voice);
        assertEquals(Notification.DEFAULT_LIGHTS, pushDefaults());
        Driver.click(set, R.id.sb_rec_msg_soke);
        assertEquals(Notification.DEFAULT_VIBRATE, pushDefaults());
        Driver.click(set, R.id.sb_rec_msg_voice);
        // With both switches on again the defaults are DEFAULT_ALL, which is -1 with every bit
        // set, not 7, the sum of the three flags.
        assertEquals(Notification.DEFAULT_ALL, pushDefaults());
    }

    // ---------------------------------------------------------------- helpers

    private static UserSettingActivity openSettings() {
        // Every test starts here, after any phone fix it needs: log in, open the "my" tab, tap the
        // header image and expect the settings screen.
        MainActivity main = Driver.login("user", "user123");
        Driver.openTab(main, R.id.rl_my, SetFragment.class);
        Driver.click(main, R.id.img_header);
        return Driver.next(main, UserSettingActivity.class);
    }

    private static void waitForRows(final AddressHomeActivity home, final String first) {
        // Polls until the first row of the place list has exactly the given title; the description
        // names the place in the wait's label.
        Driver.waitFor("the place list starting with " + first, () -> first.equals(Driver.firstRowTitle(home)));
    }

    private static int pushDefaults() throws Exception {
        // defaultBuilder is a static field of JPushInterface, so it is read with a null target;
        // the cast expects a BasicPushNotificationBuilder.
        Field f = JPushInterface.class.getDeclaredField("defaultBuilder");
        f.setAccessible(true);
        return ((BasicPushNotificationBuilder) f.get(null)).notificationDefaults;
    }
}
