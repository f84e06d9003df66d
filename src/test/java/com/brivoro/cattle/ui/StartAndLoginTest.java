/*
 * Walks a new user's first start from LeadActivity to LoginActivity. There an empty account, then
 * an empty password, then a wrong password each produce a toast before the right password opens
 * MainActivity. The home tab's fence and device counts are compared with numbers counted from the
 * backend's store. With the login stored, a second LeadActivity goes straight to MainActivity.
 * Along the way, shot() writes a PNG of each screen it reaches.
 */
package com.brivoro.cattle.ui;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import com.brivoro.cattle.Driver;
import com.brivoro.cattle.R;
import com.brivoro.cattle.app.CamelApp;
import com.brivoro.cattle.ui.activity.LeadActivity;
import com.brivoro.cattle.ui.activity.LoginActivity;
import com.brivoro.cattle.ui.activity.MainActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.Callable;

import stubserver.StubServer;

import static org.junit.Assert.*;

/**
 * The start as a new user meets it: LeadActivity, LoginActivity, MainActivity, and the re-login of a
 * second start. Saves a PNG of each screen it reaches under target/screens/ (the README's start command).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartAndLoginTest {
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
    public void newUserLogsInAndASecondStartLogsInAgain() throws Exception {
        LeadActivity lead = Robolectric.buildActivity(LeadActivity.class).setup().get();
        shot(lead, "1-lead");
        LoginActivity login = Driver.next(lead, LoginActivity.class);
        shot(login, "2-login");

        Driver.click(login, R.id.btn_login);
        // This toast is read without waiting. The wrong-password toast below needs waitFor because
        // it only comes with the backend's reply.
        assertEquals("账号不能为空", Driver.toast());
        Driver.type(login, R.id.et_account, "user");
        Driver.click(login, R.id.btn_login);
        assertEquals("密码不能为空", Driver.toast());

        Driver.type(login, R.id.et_password, "wrong");
        Driver.click(login, R.id.btn_login);
        Driver.waitFor("the wrong-password error", () -> "账号或密码错误".equals(Driver.toast()));

        Driver.type(login, R.id.et_password, "user123");
        Driver.click(login, R.id.btn_login);
        final MainActivity main = Driver.next(login, MainActivity.class);
        // The expected numbers come from the same store the backend serves, so they follow its
        // seed data.
        final int fences = backend.store().json("fences").size();
        final String userId = backend.store().user("user").get("id").getAsString();
        int owned = 0;
        for (com.google.gson.JsonElement d : backend.store().json("devices")) {
            // Devices with no owner_id are skipped before get() is called. A device whose owner_id
            // is the user's id adds one, so three such devices expect the text "3".
            if (d.getAsJsonObject().has("owner_id") && userId.equals(d.getAsJsonObject().get("owner_id").getAsString())) {
                owned++;
            }
        }
        final String devices = owned + "";
        // Both tab counts must match in the same poll.
        Driver.waitFor("the home tab's counts", () -> Driver.text(main, R.id.tv_count_fence).equals(fences + "")
                && Driver.text(main, R.id.tv_count_device).equals(devices));
        shot(main, "3-main");

        // a second start with the stored login goes through the re-login straight to MainActivity
        assertTrue((Boolean) CamelApp.mInstance.getSP("X01000A", "_1000_10000", false));
        // This second LeadActivity runs in the same process, after the stored login flag checked
        // above.
        LeadActivity again = Robolectric.buildActivity(LeadActivity.class).setup().get();
        MainActivity main2 = Driver.next(again, MainActivity.class);
        assertNotNull(main2.findViewById(R.id.container));
    }

    private static void shot(Activity a, String name) throws Exception {
        Driver.settle(300);
        View root = a.getWindow().getDecorView();
        // Math.max(1, …) keeps createBitmap from getting a zero width or height, which it rejects,
        // if the decor view has not been laid out.
        Bitmap b = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(b));
        // The relative path resolves against the working directory; mkdirs just returns false when
        // the folder already exists.
        File dir = new File("target/screens");
        dir.mkdirs();
        // try-with-resources closes the file even if compress throws; PNG is lossless, so the
        // quality 100 has no effect.
        try (FileOutputStream o = new FileOutputStream(new File(dir, name + ".png"))) {
            b.compress(Bitmap.CompressFormat.PNG, 100, o);
        }
    }
}
