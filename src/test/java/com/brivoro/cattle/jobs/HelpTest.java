/*
 * Robolectric tests that log in against a fresh stub backend and walk the help screens. Each step
 * taps through Driver, takes the screen it opened with Driver.next, and checks texts, images or
 * the intent it started. The first test covers contact help's dial intent, the version on the
 * about page and the picture under each help page's title. The second checks that the feedback
 * form refuses an empty note with a toast and mails a typed one to the backend's mail receiver.
 * Every test starts from Driver.freshBackend and ends with Driver.forgetProcess.
 */
package com.brivoro.cattle.jobs;

import android.app.Activity;
import android.content.Intent;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.brivoro.cattle.Driver;
import com.brivoro.cattle.R;
import com.brivoro.cattle.ui.activity.AboutUsActivity;
import com.brivoro.cattle.ui.activity.ContactHelpActivity;
import com.brivoro.cattle.ui.activity.FeedbackActivity;
import com.brivoro.cattle.ui.activity.FeedbackAndHelpActivity;
import com.brivoro.cattle.ui.activity.FeedbackDeviceInstallActivity;
import com.brivoro.cattle.ui.activity.FeedbackDeviceOnOffActivity;
import com.brivoro.cattle.ui.activity.MainActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubserver.MailReceiver;
import stubserver.StubServer;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/**
 * Help and feedback: the two help pages, contact help (home tab), about, and the feedback note
 * mailed to the stand-in's SMTP receiver.
 */
@RunWith(RobolectricTestRunner.class)
public class HelpTest {
    /**
     * Set in setUp for each test; the feedback test reads the mails this backend received.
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
    public void helpPagesContactHelpAndAboutOpen() {
        MainActivity main = Driver.login("user", "user123");
        // contact help from the home tab's tile, and its call button dials the service number
        Driver.click(main, R.id.ll_help_msg);
        // Driver.next is given the screen that made the tap and the class it should have started.
        ContactHelpActivity contact = Driver.next(main, ContactHelpActivity.class);
        assertEquals("12349", Driver.text(contact, R.id.tv_phone));
        Driver.click(contact, R.id.btn_call);
        // The call button's intent is taken from the started-activity queue. ACTION_DIAL with a
        // tel: URI opens the dialer with the number filled in rather than placing the call.
        Intent dial = shadowOf(contact).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:12349", dial.getDataString());

        Driver.click(main, R.id.rl_my);
        // Lets the switch to the "my" tab run before its rows are tapped.
        Driver.settle(200);
        Driver.click(main, R.id.rl_app_about);
        AboutUsActivity about = Driver.next(main, AboutUsActivity.class);
        // The about page shows the backend's version name after a "V " prefix.
        assertEquals("V " + StubServer.APP_VERSION_NAME, Driver.text(about, R.id.tv_app_ver));

        Driver.click(main, R.id.rl_app_feedback);
        FeedbackAndHelpActivity help = Driver.next(main, FeedbackAndHelpActivity.class);
        // Both help pages are opened from the same FeedbackAndHelpActivity, so Driver.next is
        // handed help each time, not the previous help page.
        Driver.click(help, R.id.rl_device_install_help);
        FeedbackDeviceInstallActivity install = Driver.next(help, FeedbackDeviceInstallActivity.class);
        assertEquals("设备安装", Driver.text(install, R.id.tv_title));
        assertPictureUnderTitle(install);
        Driver.click(help, R.id.rl_device_onoff_help);
        FeedbackDeviceOnOffActivity onOff = Driver.next(help, FeedbackDeviceOnOffActivity.class);
        assertEquals("设备开关机", Driver.text(onOff, R.id.tv_title));
        assertPictureUnderTitle(onOff);
    }

    /** The page shows a picture under its title bar. */
    private static void assertPictureUnderTitle(Activity page) {
        // The layout's root is the first child of the content frame. Child 1 of that root is taken
        // as the picture and child 0 as the title bar, so reordering the page layout breaks this
        // check.
        ViewGroup root = (ViewGroup) ((ViewGroup) page.findViewById(android.R.id.content)).getChildAt(0);
        ImageView picture = (ImageView) root.getChildAt(1);
        assertNotNull(picture.getDrawable());
        // A positive height shows the layout gave the image room, beyond merely holding a
        // drawable.
        assertTrue(picture.getHeight() > 0);
    }

    @Test
    public void feedbackIsMailedAndAnEmptyNoteIsRefused() {
        MainActivity main = Driver.login("user", "user123");
        Driver.click(main, R.id.rl_my);
        Driver.settle(200);
        Driver.click(main, R.id.rl_app_feedback);
        FeedbackAndHelpActivity help = Driver.next(main, FeedbackAndHelpActivity.class);
        Driver.click(help, R.id.rl_feedback);
        final FeedbackActivity feedback = Driver.next(help, FeedbackActivity.class);

        // Submitting before typing must only toast; the mail list is checked to prove nothing was
        // sent.
        Driver.click(feedback, R.id.btn_submmit);
        assertEquals("请描述您的意见", Driver.toast());
        assertTrue(backend.mails().isEmpty());

        Driver.type(feedback, R.id.et_note, "3号驼的耳标两天没有上报位置");
        Driver.click(feedback, R.id.btn_submmit);
        // Driver.waitFor polls until the success toast shows. Then the field must be cleared,
        // enabled again, and exactly one mail must hold the typed note.
        Driver.waitFor("the sent note", () -> "提交成功".equals(Driver.toast()));
        assertEquals("", Driver.text(feedback, R.id.et_note));
        assertTrue(feedback.findViewById(R.id.et_note).isEnabled());
        assertEquals(1, backend.mails().size());
        MailReceiver.Mail mail = backend.mails().get(0);
        assertEquals("FeedBack from Android", mail.subject);
        // Passing the body as the assertion message prints the whole mail if the note is missing
        // from it.
        assertTrue(mail.body, mail.body.contains("3号驼的耳标两天没有上报位置"));
    }
}
