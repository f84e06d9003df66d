/*
 * Walks as admin from the animals tab to the sub-user's devices, then to device 1006's page and
 * its settings screen, against a fresh StubServer per test. The test changes two settings and
 * saves them. It then builds a new settings activity from the same intent, so the values it checks
 * must come back from the backend.
 */
package com.brivoro.cattle.jobs;

import android.content.Intent;
import android.widget.ListView;
import android.widget.PopupWindow;

import com.brivoro.cattle.Driver;
import com.brivoro.cattle.R;
import com.brivoro.cattle.ui.fragment.AnimalFragment;
import com.brivoro.cattle.ui.activity.DeviceInfoActivity;
import com.brivoro.cattle.ui.activity.DeviceSetActivity;
import com.brivoro.cattle.ui.activity.MainActivity;
import com.brivoro.cattle.ui.activity.UserDevicesActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import stubserver.StubServer;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** Device settings, reached by the admin through a sub-user's devices and the device's page. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class DeviceSetTest {
    /**
     * Assigned anew in setUp before every test.
     */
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
    public void aChangedSettingIsSavedAndShownOnReload() {
        MainActivity main = Driver.login("admin", "admin123");
        AnimalFragment tab = Driver.openTab(main, R.id.rl_animal, AnimalFragment.class);
        // waitFor retries clickUser until the sub-user list has the row for user.
        Driver.waitFor("the sub-users", () -> Driver.clickUser(tab.getView(), "user"));
        final UserDevicesActivity devices = Driver.next(main, UserDevicesActivity.class);
        Driver.waitFor("the user's devices", () -> Driver.clickDevice(devices.getWindow().getDecorView(), 1006));
        final DeviceInfoActivity info = Driver.next(devices, DeviceInfoActivity.class);
        // the device has an animal: its row doesn't offer the records to choose from
        Driver.waitFor("the animal record", () -> "驼驼".equals(Driver.text(info, R.id.tv_bio_name)));
        Driver.click(info, R.id.rl_device_bio);
        // Drains every intent the info screen started after the click; each must have no
        // component, so no activity class was started.
        for (Intent i = shadowOf(info).getNextStartedActivity(); i != null; i = shadowOf(info).getNextStartedActivity()) {
            assertNull(i.getComponent());
        }
        Driver.click(info, R.id.rl_device_set);
        final DeviceSetActivity set = Driver.next(info, DeviceSetActivity.class);
        // Waits for both the mode and the env text, so the settings have loaded before before is
        // read.
        Driver.waitFor("the settings", () -> Driver.text(set, R.id.tv_set_mode).length() > 0
                && Driver.text(set, R.id.tv_set_env_t).length() > 0);
        String before = Driver.text(set, R.id.tv_set_env_t);

        Driver.click(set, R.id.rl_pop_env_t_click);
        PopupWindow pop = Driver.popup();
        ListView options = (ListView) pop.getContentView().findViewById(R.id.listView);
        // Option 2 is picked unless it is the current value, in which case option 3 is, so the
        // pick always differs from before.
        int pick = before.equals(options.getItemAtPosition(2).toString()) ? 3 : 2;
        String chosen = options.getItemAtPosition(pick).toString();
        options.performItemClick(null, pick, pick);
        assertEquals(chosen, Driver.text(set, R.id.tv_set_env_t));
        Driver.click(set, R.id.rl_pop_gps_t_click);
        ((ListView) Driver.popup().getContentView().findViewById(R.id.listView)).performItemClick(null, 0, 0);
        // Option 0 of the GPS list reads 5 min.
        assertEquals("5 min", Driver.text(set, R.id.tv_set_gps_t));
        Driver.click(set, R.id.tv_right);
        Driver.waitFor("the save", set::isFinishing);

        // A new activity built from the saved screen's intent shows what the backend returns, not
        // values left in the old views.
        final DeviceSetActivity reload = Robolectric.buildActivity(DeviceSetActivity.class, set.getIntent()).setup().get();
        Driver.waitFor("the saved setting", () -> chosen.equals(Driver.text(reload, R.id.tv_set_env_t)));
        assertEquals("5 min", Driver.text(reload, R.id.tv_set_gps_t));
    }
}
