package com.brivoro.cattle.jobs;

import android.app.Application;
import android.content.Intent;

import com.brivoro.cattle.Driver;
import com.brivoro.cattle.R;
import com.brivoro.cattle.app.CamelApp;
import com.brivoro.cattle.broadcast.ReLoginReceiver;
import com.brivoro.cattle.ui.activity.LeadActivity;
import com.brivoro.cattle.ui.activity.LoginActivity;
import com.brivoro.cattle.ui.activity.MainActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/**
 * Log out from the "my" tab: the confirm dialog, the re-login broadcast reaching the manifest's
 * ReLoginReceiver, LoginActivity in front, and a next start that stays on LoginActivity.
 */
@RunWith(RobolectricTestRunner.class)
public class LogoutTest {

    @Before
    public void setUp() {
        Driver.freshBackend();
    }

    @After
    public void tearDown() {
        Driver.forgetProcess();
    }

    @Test
    public void logoutClosesTheScreensShowsLoginAndTheNextStartStaysThere() {
        MainActivity main = Driver.login("user", "user123");
        Driver.click(main, R.id.rl_my);
        Driver.settle(200);

        Driver.click(main, R.id.btn_submmit);
        android.app.Dialog confirm = ShadowDialog.getLatestDialog();
        assertTrue(Driver.texts(confirm.getWindow().getDecorView()).contains("确认退出登录？"));
        confirm.findViewById(R.id.tv_confrim).performClick();
        Driver.settle(200);

        Application app = RuntimeEnvironment.getApplication();
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        assertEquals(ReLoginReceiver.ACTION, sent.get(sent.size() - 1).getAction());
        assertTrue(shadowOf(app).hasReceiverForIntent(new Intent(ReLoginReceiver.ACTION)));
        // the receiver closed the screens and started the login screen
        assertTrue(main.isFinishing());
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), started.getComponent().getClassName());
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class, started).setup().get();
        assertNotNull(login.findViewById(R.id.btn_login));

        // the stored login is gone: a new start goes to the login screen again
        assertFalse((Boolean) CamelApp.mInstance.getSP("X01000A", "_1000_10000", true));
        assertEquals("", CamelApp.mInstance.token());
        LeadActivity again = Robolectric.buildActivity(LeadActivity.class).setup().get();
        Driver.next(again, LoginActivity.class);
    }
}
