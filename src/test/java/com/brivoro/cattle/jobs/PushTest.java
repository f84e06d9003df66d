package com.brivoro.cattle.jobs;

import android.app.Application;
import android.content.Intent;

import com.brivoro.cattle.Driver;
import com.brivoro.cattle.entity.DeviceBean;
import com.brivoro.cattle.ui.activity.MainActivity;
import com.brivoro.cattle.ui.activity.MessageNewActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/**
 * A tapped push: the "cn.jpush.android.intent.NOTIFICATION_OPENED" broadcast reaches the
 * manifest-registered MyJPushReceiver, which opens the named device's screen or the messages.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class PushTest {
    private Application app;

    @Before
    public void setUp() {
        Driver.freshBackend();
        app = RuntimeEnvironment.getApplication();
    }

    @After
    public void tearDown() {
        Driver.forgetProcess();
    }

    @Test
    public void aTappedPushNamingADeviceOpensThatAnimal() {
        login();
        tapPush("{\"device_id\":\"630000000000000000000006\"}");
        final Intent[] opened = new Intent[1];
        Driver.waitFor("the animal's screen", () -> (opened[0] = shadowOf(app).getNextStartedActivity()) != null);
        assertTrue(opened[0].getComponent().getClassName().matches(".*\\.AnimalInfoMap(No)?Activity"));
        assertEquals("630000000000000000000006", ((DeviceBean) opened[0].getSerializableExtra("ActionRequest-DATA")).id);
        assertTrue((opened[0].getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
    }

    @Test
    public void aPushWithoutADeviceOpensTheMessagesAndOthersOpenNothing() {
        login();
        tapPush("{\"type\":6}");
        Driver.settle(200);
        Intent opened = shadowOf(app).getNextStartedActivity();
        assertEquals(MessageNewActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP, opened.getFlags());
        assertEquals("{\"type\":6}", opened.getStringExtra("cn.jpush.android.EXTRA"));

        // text that is not JSON is caught in the receiver; a device the backend doesn't know opens nothing
        tapPush("not json");
        tapPush("{\"device_id\":\"63000000000000000000ffff\"}");
        Driver.settle(1500);
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    private void login() {
        Driver.login("user", "user123");
        Driver.settle(300);
        while (shadowOf(app).getNextStartedActivity() != null) {
            // what the start has opened so far (MainActivity's permission request)
        }
    }

    /** What the push service broadcasts when the user taps its notification. */
    private void tapPush(String extra) {
        Intent i = new Intent("cn.jpush.android.intent.NOTIFICATION_OPENED");
        i.putExtra("cn.jpush.android.EXTRA", extra);
        i.putExtra("cn.jpush.android.NOTIFICATION_ID", 7);
        app.sendBroadcast(i);
    }
}
