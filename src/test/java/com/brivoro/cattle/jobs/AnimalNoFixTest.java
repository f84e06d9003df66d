/*
 * Walks device screens against a fresh backend, mostly through Driver. It checks the admin's
 * device 1010, which has no position, animal record or fence, then device 1007's
 * DeviceInfoActivity reached through the sub-user list. It then opens the track screen of device
 * 1001, where picking 1010 yields no points. Each step waits on a visible result before asserting,
 * and clickButton finds dialog buttons by their text.
 */
package com.brivoro.cattle.jobs;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.NumberPicker;

import com.amap.api.maps.AMap;
import com.amap.api.maps.TextureMapView;
import com.brivoro.cattle.Driver;
import com.brivoro.cattle.R;
import com.brivoro.cattle.ui.fragment.AnimalFragment;
import com.brivoro.cattle.entity.FenceBean;
import com.brivoro.cattle.ui.activity.AnimalInfoMapActivity;
import com.brivoro.cattle.ui.activity.AnimalInfoMapNoActivity;
import com.brivoro.cattle.ui.activity.DeviceInfoActivity;
import com.brivoro.cattle.ui.activity.FenceMapActivity;
import com.brivoro.cattle.ui.activity.MainActivity;
import com.brivoro.cattle.ui.activity.TrackerNewMapActivity;
import com.brivoro.cattle.ui.activity.UserDevicesActivity;
import com.brivoro.cattle.utils.DateUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Arrays;

import stubserver.StubServer;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/**
 * The admin's unowned device 1010, which has no fix, no record and no fence: its screen without a
 * map, and the track picker choosing it; and a sub-user's device on its own page.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class AnimalNoFixTest {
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
    public void aDeviceWithoutAFixShowsItsDataAndADevicesPageShowsItsFields() {
        MainActivity main = Driver.login("admin", "admin123");
        AnimalFragment tab = Driver.openTab(main, R.id.rl_animal, AnimalFragment.class);
        // the stand-in reports a device without a fix at 200, 200
        Driver.waitFor("the animals list", () -> Driver.clickDevice(tab.getView(), 1010));
        final AnimalInfoMapNoActivity info = Driver.next(main, AnimalInfoMapNoActivity.class);
        Driver.waitFor("the device", () -> Driver.text(info, R.id.tv_mark).equals("1010"));
        assertEquals("未分组", Driver.text(info, R.id.tv_group_name));
        // With no reading, the temperature shows as 0.0.
        assertEquals("0.0°C", Driver.text(info, R.id.tv_temperature));
        // The link time is shown as a relative time ending in "前".
        assertTrue(Driver.text(info, R.id.tv_link_time).endsWith("前"));
        assertEquals("正常", Driver.text(info, R.id.tv_state));
        // no animal record: the blank one
        Driver.waitFor("the animal record", () -> Driver.text(info, R.id.tv_bio_weight).equals("0  kg"));
        assertEquals("--", Driver.text(info, R.id.tv_bio_age));
        Driver.waitFor("the fences", () -> Driver.text(info, R.id.tv_fence_name).equals("未绑定"));
        Driver.click(info, R.id.rl_device_fence);
        // With no fence bound, tapping the fence row shows a toast instead of opening a screen.
        assertEquals("未绑定牧场，请去牧场页面绑定", Driver.toast());

        // a device's own page: reached through a sub-user's devices
        Driver.waitFor("the sub-users", () -> Driver.clickUser(tab.getView(), "user"));
        final UserDevicesActivity devices = Driver.next(main, UserDevicesActivity.class);
        Driver.waitFor("the user's devices", () -> Driver.clickDevice(devices.getWindow().getDecorView(), 1007));
        final DeviceInfoActivity device = Driver.next(devices, DeviceInfoActivity.class);
        assertEquals("1007", Driver.text(device, R.id.tv_device_mark));
        // The shown uuid must match the backend's stored device 1007.
        assertEquals(backend.store().device("1007").get("uuid").getAsString(), Driver.text(device, R.id.tv_uuid));
        assertEquals("我的骆驼", Driver.text(device, R.id.tv_group_name));
        // The connection time is a full yyyy-MM-dd HH:mm:ss stamp, not a relative one.
        assertTrue(Driver.text(device, R.id.tv_conn_time).matches("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d"));
        Driver.waitFor("the animal record", () -> Driver.text(device, R.id.tv_bio_name).equals("阿拉善"));
        assertEquals("530", Driver.text(device, R.id.tv_bio_weight));
        // The expected age comes from the same DateUtils helper fed the seeded birth date, so the
        // check does not depend on the current day.
        assertEquals(DateUtils.getBirthDayTips("2015-05-10T00:00:00Z"), Driver.text(device, R.id.tv_bio_age));
        Driver.waitFor("the fences", () -> Driver.text(device, R.id.tv_fence_name).equals("已绑定"));
        Driver.click(device, R.id.rl_device_fence);
        // With a fence bound, the row starts FenceMapActivity and passes the fence list under
        // "[FenceMapActivity.class]".
        Intent fenceMap = shadowOf(device).getNextStartedActivity();
        assertEquals(FenceMapActivity.class.getName(), fenceMap.getComponent().getClassName());
        ArrayList<?> fences = (ArrayList<?>) fenceMap.getSerializableExtra("[FenceMapActivity.class]");
        assertEquals("驼场", ((FenceBean) fences.get(0)).area_name);
        assertEquals(1, fences.size());
    }

    @Test
    public void pickingADeviceWithNoPointsInTheTrackSaysSo() {
        MainActivity main = Driver.login("admin", "admin123");
        AnimalFragment tab = Driver.openTab(main, R.id.rl_animal, AnimalFragment.class);
        Driver.waitFor("the animals list", () -> Driver.clickDevice(tab.getView(), 1001));
        final AnimalInfoMapActivity info = Driver.next(main, AnimalInfoMapActivity.class);
        final TextureMapView infoMap = (TextureMapView) info.findViewById(R.id.mapView);
        // The track button sits on the card inside the map view, so it is clicked only once shown.
        Driver.waitFor("the card", () -> infoMap.findViewById(R.id.ll_zuji).isShown());
        infoMap.findViewById(R.id.ll_zuji).performClick();
        final TrackerNewMapActivity track = Driver.next(info, TrackerNewMapActivity.class);
        final AMap aMap = Driver.aMap(track);
        // A single polyline means 1001's track has been drawn.
        Driver.waitFor("the track of 1001", () -> aMap.getPolylines().size() == 1);

        final NumberPicker[] picker = new NumberPicker[1];
        // The picker may open before the device names arrive. If its displayed values are null,
        // the dialog is dismissed and the next round clicks again.
        Driver.waitFor("the devices in the picker", () -> {
            Driver.click(track, R.id.ll_device);
            Dialog d = ShadowDialog.getLatestDialog();
            picker[0] = Driver.find(d.getWindow().getDecorView(), NumberPicker.class);
            if (picker[0].getDisplayedValues() == null) {
                d.dismiss();
                return false;
            }
            return true;
        });
        // The picker's value is an index into its displayed names, so the index of "1010" selects
        // that device.
        picker[0].setValue(Arrays.asList(picker[0].getDisplayedValues()).indexOf("1010"));
        clickButton(picker[0].getRootView(), "确定");
        assertEquals("1010", Driver.text(track, R.id.tv_device));
        Driver.waitFor("the no-data message", () -> "该设备暂无数据".equals(Driver.toast()));

        // with no days to pick, confirming the time picker changes nothing
        String time = Driver.text(track, R.id.tv_time);
        Driver.click(track, R.id.ll_time);
        clickButton(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "确定");
        // After a short pause the screen must still be open and its time label unchanged.
        Driver.settle(300);
        assertFalse(track.isFinishing());
        assertEquals(time, Driver.text(track, R.id.tv_time));
    }

    /**
     * Searches depth-first and clicks the first Button with that text whose performClick returns
     * true, which then ends the search. It gives false if none does.
     */
    private static boolean clickButton(View v, String text) {
        if (v instanceof Button && text.equals(((Button) v).getText().toString())) {
            return v.performClick();
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                if (clickButton(((ViewGroup) v).getChildAt(i), text)) {
                    return true;
                }
            }
        }
        return false;
    }
}
