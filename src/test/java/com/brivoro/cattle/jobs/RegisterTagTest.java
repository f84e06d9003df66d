/*
 * Walks tag registration from the home scan tile: BLELeadActivity starts CaptureActivity for a
 * result, the test types a code into it, and the result is handed back so that BLELeadActivity
 * opens ScanDeviceInfoActivity. Registration and binding are checked both on screen and in the
 * backend's store, through its user, device and "bios" records. typeCode and scan carry the
 * scanner round trip, and the store from setUp is read only after each step has been awaited.
 */
package com.brivoro.cattle.jobs;

import android.content.Intent;
import android.widget.CheckBox;
import android.widget.ListView;

import com.brivoro.cattle.Driver;
import com.brivoro.cattle.R;
import com.brivoro.cattle.ui.activity.BLELeadActivity;
import com.brivoro.cattle.ui.activity.ChooseBioLibraryActivity;
import com.brivoro.cattle.ui.activity.MainActivity;
import com.brivoro.cattle.ui.activity.ScanDeviceInfoActivity;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.qrcode.zxing.CaptureActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import stubserver.StubServer;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** Registering a tag by QR code (typed into the scanner stand-in) and binding an animal record. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class RegisterTagTest {
    /**
     * The code holds the tag's uuid and MAC joined by a hyphen; the first test expects the screen
     * to show these two parts separately.
     */
    private static final String CODE = "2641011-A4:C1:38:00:03:F3";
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
    public void aScannedTagRegistersAndAnUnboundRecordBindsToIt() {
        MainActivity main = Driver.login("user", "user123");
        Driver.click(main, R.id.rl_scan);
        BLELeadActivity lead = Driver.next(main, BLELeadActivity.class);

        final ScanDeviceInfoActivity info = scan(lead, CODE);
        Driver.waitFor("the tag's data", () -> "1011".equals(Driver.text(info, R.id.tv_device_name)));
        assertEquals("2641011", Driver.text(info, R.id.tv_device_uuid));
        assertEquals("A4:C1:38:00:03:F3", Driver.text(info, R.id.tv_device_mac));
        assertEquals("未绑定", Driver.text(info, R.id.tv_bio_status));
        Driver.click(info, R.id.btn_submmit);
        // Success means both the toast and the info screen finishing; waiting on both keeps the
        // store from being read before the request completes.
        Driver.waitFor("the registration", () -> "设备注册成功!".equals(Driver.toast()) && info.isFinishing());
        String userId = backend.store().user("user").get("id").getAsString();
        // The device record for this uuid now carries the logged-in user's id as owner.
        assertEquals(userId, backend.store().device("2641011").get("owner_id").getAsString());

        // scanning the tag again: pick the unbound record "小白" and come back
        final ScanDeviceInfoActivity again = scan(lead, CODE);
        Driver.waitFor("the tag's data", () -> "未绑定".equals(Driver.text(again, R.id.tv_bio_status)));
        Driver.click(again, R.id.rl_bio_choose);
        // A controller rather than just the activity, so the chooser can be taken through pause,
        // stop and destroy below.
        ActivityController<ChooseBioLibraryActivity> chooser = Driver.nextController(again, ChooseBioLibraryActivity.class);
        final ListView list = (ListView) chooser.get().findViewById(R.id.listView);
        Driver.waitFor("the unbound records", () -> list.getAdapter().getCount() == 2);
        // The test does not rely on row order, so the row whose texts contain 小白 is the one
        // selected.
        int row = Driver.texts(list.getChildAt(0)).contains("小白") ? 0 : 1;
        ((CheckBox) list.getChildAt(row).findViewById(R.id.cb_select)).performClick();
        chooser.get().findViewById(R.id.img_arrow).performClick();
        chooser.pause().stop().destroy();

        Driver.waitFor("the bound state", () -> "已绑定".equals(Driver.text(again, R.id.tv_bio_status)));
        String deviceId = backend.store().device("2641011").get("id").getAsString();
        // The chosen record's device_id must now point at the registered device's id.
        assertEquals(deviceId, bio("小白").get("device_id").getAsString());
    }

    @Test
    public void aCodeWithoutAHyphenOrOfAnUnknownTagCannotBeRegistered() {
        MainActivity main = Driver.login("user", "user123");
        Driver.click(main, R.id.rl_scan);
        BLELeadActivity lead = Driver.next(main, BLELeadActivity.class);

        // A code with no hyphen is refused with a toast.
        typeCode(lead, "2641011");
        assertEquals("不能识别您的二维码!", Driver.toast());

        ScanDeviceInfoActivity info = scan(lead, "9999999-A4:C1:38:00:09:99");
        // Lets pending work for the unknown uuid finish before the submit.
        Driver.settle(1000);
        Driver.click(info, R.id.btn_submmit);
        assertEquals("您不能注册该设备", Driver.toast());
    }

    /**
     * Finds a bio record by nickname and fails the test when it is absent, instead of returning
     * null.
     */
    private JsonObject bio(String nickname) {
        for (JsonElement e : backend.store().json("bios")) {
            if (nickname.equals(e.getAsJsonObject().get("nickname").getAsString())) {
                return e.getAsJsonObject();
            }
        }
        throw new AssertionError("no record " + nickname);
    }

    /** Opens the scanner stand-in, types the code and hands its result back to BLELeadActivity. */
    private static void typeCode(BLELeadActivity lead, String code) {
        Driver.click(lead, R.id.btn_submmit);
        // The submit button starts the scanner for a result; Robolectric records that start
        // without running it, so the test builds CaptureActivity from the recorded intent.
        Intent started = shadowOf(lead).getNextStartedActivityForResult().intent;
        assertEquals(CaptureActivity.class.getName(), started.getComponent().getClassName());
        CaptureActivity capture = Robolectric.buildActivity(CaptureActivity.class, started).setup().get();
        Driver.type(capture, android.R.id.edit, code);
        Driver.click(capture, android.R.id.button1);
        assertTrue(capture.isFinishing());
        // Hands the capture's result code and intent to BLELeadActivity's result handling, as a
        // return from the scanner would.
        shadowOf(lead).receiveResult(started, shadowOf(capture).getResultCode(), shadowOf(capture).getResultIntent());
    }

    private static ScanDeviceInfoActivity scan(BLELeadActivity lead, String code) {
        typeCode(lead, code);
        // After a code that parses, BLELeadActivity opens ScanDeviceInfoActivity, which is
        // returned for the caller to drive.
        return Driver.next(lead, ScanDeviceInfoActivity.class);
    }
}
