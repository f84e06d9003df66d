/*
 * Drives the messages screens under Robolectric against a fresh StubServer backend, and checks
 * what the lists show against the backend's stored messages rather than fixed expectations where
 * it can. Each test logs in through Driver, opens MessageNewActivity from MainActivity, finds the
 * tab's ListView through its fragment, and then polls with Driver.waitFor until the asynchronous
 * loads settle. The private helpers come in two groups: ids, row and tap read and act on the
 * on-screen list with header views skipped, while stored, unread and message read the backend's
 * "messages" JSON through its dst, type, timestamp, id and readed_at fields.
 */
package com.brivoro.cattle.jobs;

import android.app.Dialog;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;

import com.brivoro.cattle.Driver;
import com.brivoro.cattle.R;
import com.brivoro.cattle.entity.DeviceBean;
import com.brivoro.cattle.entity.MessageInfo;
import com.brivoro.cattle.ui.activity.MainActivity;
import com.brivoro.cattle.ui.activity.MessageDetailsActivity;
import com.brivoro.cattle.ui.activity.MessageNewActivity;
import com.brivoro.cattle.ui.fragment.error.ErrorDeviceFragment;
import com.brivoro.cattle.ui.fragment.error.ErrorFenceFragment;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.handmark.pulltorefresh.swipelistview.PullToRefreshSwipeMenuListView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import stubserver.StubServer;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/**
 * Messages: MessageNewActivity's fence and device tabs, a message opened in MessageDetailsActivity
 * and marked read, a swipe delete, and a message with a device opening that animal's screen.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class MessagesTest {
    /**
     * Set anew in setUp before each test; stored, unread and message read its store directly, so
     * assertions follow the backend's data after the app has written to it.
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
    public void theTabsListFenceMessagesAndDeviceMessagesNewestFirst() {
        // The first tab shown is the fence list, which list() finds through ErrorFenceFragment.
        MessageNewActivity messages = openMessages(Driver.login("admin", "admin123"));
        assertEquals("牧场", Driver.text(messages, R.id.tv_device));
        assertEquals("设备", Driver.text(messages, R.id.tv_group));
        final ListView fence = list(messages, ErrorFenceFragment.class);
        // Fence messages are those of type 6 sent to this dst id, newest first; waiting on
        // equality passes only once the app's load matches that order exactly.
        final List<String> fenceIds = stored("610000000000000000000001", 6);
        Driver.waitFor("the fence messages", () -> ids(fence).equals(fenceIds));

        // Switching to the device tab attaches ErrorDeviceFragment; list() fails with an
        // AssertionError if it is called before that fragment exists.
        Driver.click(messages, R.id.ll_group);
        final ListView device = list(messages, ErrorDeviceFragment.class);
        // Device messages are types 3 and 5; the next assertion pins the expected ids, so an empty
        // store cannot make the list comparison pass trivially.
        final List<String> deviceIds = stored("610000000000000000000001", 3, 5);
        Driver.waitFor("the device messages", () -> ids(device).equals(deviceIds));
        assertEquals(Arrays.asList("660000000000000000000004", "660000000000000000000005", "660000000000000000000006"), deviceIds);
        // each row's icon tells its level (1 blue, 2 red)
        Driver.waitFor("the rows laid out", () -> device.getChildCount() > 3);
        // The child count above includes header views, so more than three children is taken to
        // mean every row is laid out before row() reads it.
        for (int i = 0; i < deviceIds.size(); i++) {
            int level = message(deviceIds.get(i)).get("level").getAsInt();
            ImageView icon = (ImageView) row(device, i).findViewById(R.id.img_type);
            // Level 2 expects the red icon and any other level the blue one; getCreatedFromResId
            // tells which drawable resource the ImageView was given.
            assertEquals(level == 2 ? R.drawable.icon_msg_red : R.drawable.icon_msg_blue, shadowOf(icon.getDrawable()).getCreatedFromResId());
        }
    }

    @Test
    public void openingAMessageShowsItAndMarksThatRowRead() {
        MessageNewActivity messages = openMessages(Driver.login("admin", "admin123"));
        final ListView fence = list(messages, ErrorFenceFragment.class);
        Driver.waitFor("the fence messages", () -> ids(fence).size() == 4 && fence.getChildCount() > 4);
        // Taken before the tap, so the later count can be checked as exactly one lower.
        int unread = unread("610000000000000000000001");
        // the newest fence message names no device
        assertEquals("660000000000000000000009", ids(fence).get(0));
        assertEquals(View.VISIBLE, row(fence, 0).findViewById(R.id.img_untips).getVisibility());

        // Index 0 is the first message past the headers; tap adds the header count to reach its
        // adapter position.
        tap(fence, 0);
        MessageDetailsActivity details = Driver.next(messages, MessageDetailsActivity.class);
        assertEquals("提示：电子牧场[棚圈]的范围已修改。", Driver.text(details, R.id.tv_msg));
        assertEquals("正常", Driver.text(details, R.id.tv_tips));
        // The backend marks the message read asynchronously, so this polls until readed_at is no
        // longer empty instead of checking once.
        Driver.waitFor("the message read", () -> !message("660000000000000000000009").get("readed_at").getAsString().isEmpty());
        assertEquals(unread - 1, unread("610000000000000000000001"));
        // the list marks the row that was opened, and only that one
        Driver.waitFor("the row marked read", () -> row(fence, 0).findViewById(R.id.img_untips).getVisibility() == View.GONE);
        assertEquals("", ((MessageInfo) fence.getItemAtPosition(2)).readed_at);
    }

    @Test
    public void aMessageWithADeviceOpensThatAnimalAndIsMarkedRead() {
        MessageNewActivity messages = openMessages(Driver.login("admin", "admin123"));
        Driver.click(messages, R.id.ll_group);
        final ListView device = list(messages, ErrorDeviceFragment.class);
        Driver.waitFor("the device messages", () -> ids(device).size() == 3 && device.getChildCount() > 3);
        // Unlike ids() and row(), getItemAtPosition counts header views; the message at raw
        // position 1 is expected to name the device whose screen the tap opens.
        MessageInfo first = (MessageInfo) device.getItemAtPosition(1);
        assertEquals("630000000000000000000003", first.device_id);

        tap(device, 0);
        // The one-element array lets the lambda keep the intent it pops, because a captured local
        // must be effectively final; each poll consumes one started activity, so an intent without
        // a component is dropped and the next one is tried.
        final Intent[] opened = new Intent[1];
        Driver.waitFor("the animal's screen", () -> (opened[0] = shadowOf(messages).getNextStartedActivity()) != null
                && opened[0].getComponent() != null);
        // Either animal screen class is accepted; this test does not fix which one the device's
        // data leads to.
        assertTrue(opened[0].getComponent().getClassName().matches(".*\\.AnimalInfoMap(No)?Activity"));
        assertEquals("630000000000000000000003", ((DeviceBean) opened[0].getSerializableExtra("ActionRequest-DATA")).id);
        // The wait holds until both the row icon and the stored readed_at have changed, so the UI
        // and the backend must agree.
        Driver.waitFor("the row marked read", () -> row(device, 0).findViewById(R.id.img_untips).getVisibility() == View.GONE
                && !message("660000000000000000000004").get("readed_at").getAsString().isEmpty());
    }

    @Test
    public void aSwipeDeleteRemovesTheMessageAndTheHomeBadgeFollows() {
        // This user has a single fence message (see the size check below), so the home badge stays
        // visible until that message is gone.
        final MainActivity main = Driver.login("user", "user123");
        Driver.waitFor("the badge", () -> main.findViewById(R.id.img_msg).getVisibility() == View.VISIBLE);
        MessageNewActivity messages = openMessages(main);
        final ListView fence = list(messages, ErrorFenceFragment.class);
        Driver.waitFor("the fence message", () -> ids(fence).size() == 1 && fence.getChildCount() > 1);

        Driver.swipeOpen(fence, row(fence, 0));
        // Child 1 of the swiped row is taken as the menu that holds the action buttons; its first
        // child is the delete button.
        ViewGroup menu = (ViewGroup) ((ViewGroup) row(fence, 0)).getChildAt(1);
        assertEquals("删除", Driver.texts(menu).get(0));
        menu.getChildAt(0).performClick();
        // Deleting asks for confirmation in a dialog, and nothing is removed until tv_confrim is
        // clicked.
        Dialog confirm = ShadowDialog.getLatestDialog();
        assertEquals("确认删除消息？", Driver.texts(confirm.findViewById(R.id.tv_content)).get(0));
        confirm.findViewById(R.id.tv_confrim).performClick();

        Driver.waitFor("the row gone", () -> ids(fence).isEmpty());
        // message() returns null when no stored message has this id, so null here means the
        // backend deleted it.
        assertNull(message("660000000000000000000007"));
        // The badge is hidden with INVISIBLE rather than GONE, so that is the state awaited.
        Driver.waitFor("the badge gone", () -> main.findViewById(R.id.img_msg).getVisibility() == View.INVISIBLE);
    }

    /**
     * The notification row on the home screen starts MessageNewActivity, and Driver.next returns
     * that started activity.
     */
    private static MessageNewActivity openMessages(MainActivity main) {
        Driver.click(main, R.id.rl_notify_message);
        return Driver.next(main, MessageNewActivity.class);
    }

    /**
     * Picks the tab by fragment class among the attached fragments and returns the ListView inside
     * its pull-to-refresh wrapper; a missing tab fails the test with the class's simple name.
     */
    private static ListView list(MessageNewActivity messages, Class<? extends Fragment> tab) {
        for (Fragment f : messages.getSupportFragmentManager().getFragments()) {
            if (tab.isInstance(f)) {
                return ((PullToRefreshSwipeMenuListView) f.getView().findViewById(R.id.listView)).getRefreshableView();
            }
        }
        throw new AssertionError("no " + tab.getSimpleName());
    }

    /** The ids of the list's messages, in the order shown. */
    private static List<String> ids(ListView list) {
        List<String> out = new ArrayList<>();
        // Starts past the header views so only message rows are read, casting each adapter item to
        // MessageInfo.
        for (int i = list.getHeaderViewsCount(); i < list.getCount(); i++) {
            out.add(((MessageInfo) list.getItemAtPosition(i)).id);
        }
        return out;
    }

    /** The stand-in's messages to one user of the given types, newest first. */
    private List<String> stored(String userId, Integer... types) {
        List<JsonObject> rows = new ArrayList<>();
        for (JsonElement e : backend.store().json("messages")) {
            JsonObject m = e.getAsJsonObject();
            // types is an Integer varargs, so Arrays.asList gives a list of boxed numbers that
            // contains can match against the autoboxed type; with int... it would give a
            // one-element list holding the array.
            if (userId.equals(m.get("dst").getAsString()) && Arrays.asList(types).contains(m.get("type").getAsInt())) {
                rows.add(m);
            }
        }
        // Sorts descending on the timestamp strings, which gives newest first only while every
        // timestamp shares one fixed-width format.
        rows.sort((a, b) -> b.get("timestamp").getAsString().compareTo(a.get("timestamp").getAsString()));
        List<String> out = new ArrayList<>();
        for (JsonObject m : rows) {
            out.add(m.get("id").getAsString());
        }
        return out;
    }

    /**
     * Counts the user's messages whose readed_at is the empty string, the unread form this class
     * checks everywhere.
     */
    private int unread(String userId) {
        int n = 0;
        for (JsonElement e : backend.store().json("messages")) {
            JsonObject m = e.getAsJsonObject();
            if (userId.equals(m.get("dst").getAsString()) && m.get("readed_at").getAsString().isEmpty()) {
                n++;
            }
        }
        return n;
    }

    /**
     * A linear scan by id that returns null when the id is absent; the delete test relies on that
     * null.
     */
    private JsonObject message(String id) {
        for (JsonElement e : backend.store().json("messages")) {
            if (id.equals(e.getAsJsonObject().get("id").getAsString())) {
                return e.getAsJsonObject();
            }
        }
        return null;
    }

    /** The shown row of the message at this index. */
    private static View row(ListView list, int index) {
        // Maps a message index to a child of the ListView, which holds only laid-out views: with
        // one header and the list at the top, index 0 maps to child 1; a row that is not laid out
        // gives null.
        return list.getChildAt(index + list.getHeaderViewsCount() - list.getFirstVisiblePosition());
    }

    private static void tap(ListView list, int index) {
        // performItemClick takes the adapter position including headers, and the item id is read
        // from that same position.
        int position = index + list.getHeaderViewsCount();
        list.performItemClick(row(list, index), position, list.getItemIdAtPosition(position));
    }
}
