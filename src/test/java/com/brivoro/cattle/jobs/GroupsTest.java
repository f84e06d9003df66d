/*
 * Covers the device groups of the "user" account, reached from the animals tab's group page. setUp
 * logs in, opens that page and waits for the seeded group, then stores the activity, tab and page
 * view in fields shared by each test. Each action is made through the UI. The effect is then read
 * from the backend's stored devices and rooms and from the list rows, where a group row shows its
 * device count. Helpers tick device checkboxes, and each tick is saved at once. They also read a
 * row's count and look up a device's room name.
 */
package com.brivoro.cattle.jobs;

import android.app.Dialog;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.brivoro.cattle.Driver;
import com.brivoro.cattle.R;
import com.brivoro.cattle.ui.activity.AnimalGroupAddStepActivity;
import com.brivoro.cattle.ui.activity.AnimalGroupAddStepDeviceActivity;
import com.brivoro.cattle.ui.activity.AnimalGroupAddStepDeviceNewActivity;
import com.brivoro.cattle.ui.activity.AnimalGroupUpdateStepNewActivity;
import com.brivoro.cattle.ui.activity.DeviceDistributeActivity;
import com.brivoro.cattle.ui.activity.GroupDevicesActivity;
import com.brivoro.cattle.ui.activity.GroupUnbindActivity;
import com.brivoro.cattle.ui.activity.MainActivity;
import com.brivoro.cattle.ui.fragment.AnimalFragment;
import com.brivoro.cattle.ui.fragment.group.FragmentGroup;
import com.google.gson.JsonElement;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;

import stubserver.StubServer;

import static org.junit.Assert.*;

/**
 * Groups of the user account, from the animals tab's "分组" page (FragmentGroup): create one with
 * a name and idle devices, edit one (rename, add and remove devices), a group's devices (remove
 * one, move one to another group or to a group made on the spot), delete a group. Each change is
 * read back from the stand-in and from the lists.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class GroupsTest {
    /**
     * Built anew in setUp; roomOf and the room checks read its store.
     */
    private StubServer backend;
    private MainActivity main;
    /**
     * The animals tab fragment; its header button starts group creation.
     */
    private AnimalFragment tab;
    /**
     * View of the FragmentGroup child page, where the group rows and the 未分组 row are shown.
     */
    private View groups;

    @Before
    public void setUp() {
        backend = Driver.freshBackend();
        main = Driver.login("user", "user123");
        tab = Driver.openTab(main, R.id.rl_animal, AnimalFragment.class);
        Driver.clickText(tab.getView(), "分组");
        groups = Driver.child(tab, FragmentGroup.class).getView();
        // setUp blocks until the seeded group 我的骆驼 is listed, so every test starts from a loaded
        // page.
        Driver.waitFor("the user's group", () -> Driver.texts(groups).contains("我的骆驼"));
    }

    @After
    public void tearDown() throws Exception {
        Driver.forgetProcess();
    }

    @Test
    public void createAGroupWithAnIdleDevice() {
        AnimalGroupAddStepDeviceActivity step = newGroupWith1008();
        // One device chosen out of one idle device.
        assertEquals("1/1", Driver.text(step, R.id.tv_choose_count));
        Driver.click(step, R.id.tv_right);
        assertTrue(step.isFinishing());

        // 1008 was the only idle device, so the new group row shows 1 and the 未分组 count falls to
        // 0.
        Driver.waitFor("the new group listed", () -> Driver.rowOf(groups, "夜圈") != null
                && Driver.texts(Driver.rowOf(groups, "夜圈")).contains("1")
                && "0".equals(countAfter(groups, "未分组")));
    }

    @Test
    public void aDeviceGivenAwayMeanwhileCannotBeTakenOutOfTheNewGroup() throws Exception {
        AnimalGroupAddStepDeviceActivity step = newGroupWith1008();

        // the admin gives 1008 to herder2, so taking it out of the group is refused, and said so
        Driver.call("POST", "/v1/user/" + backend.store().user("herder2").get("id").getAsString() + "/device",
                Driver.session("admin", "admin123"), "{\"id\":[\"" + backend.store().device("1008").get("id").getAsString() + "\"]}");
        // The admin has already given 1008 to herder2, so unticking 1008 asks the server to remove
        // a device the user no longer owns.
        tick(step.findViewById(R.id.listView), "1008", false);
        // The refusal reaches the user only as a toast.
        Driver.waitFor("the refusal told", () -> "删除失败".equals(Driver.toast()));
    }

    @Test
    public void aGroupNeedsANameNotTakenYet() {
        tab.getView().findViewById(R.id.img_right).performClick();
        final AnimalGroupAddStepActivity name = Driver.next(main, AnimalGroupAddStepActivity.class);
        // An empty name is refused with a toast and no request.
        Driver.click(name, R.id.tv_right);
        assertEquals("请填写分组名称", Driver.toast());
        // A name of spaces only gets the same toast, so the check looks past the whitespace.
        Driver.type(name, R.id.et_group_name, "   ");
        Driver.click(name, R.id.tv_right);
        assertEquals("请填写分组名称", Driver.toast());

        // the names are loaded as the screen opens; a taken one is refused and cleared
        Driver.type(name, R.id.et_group_name, "我的骆驼");
        // The click is retried inside the wait, because the existing names load only after the
        // screen opens.
        Driver.waitFor("the duplicate warning", () -> {
            Driver.click(name, R.id.tv_right);
            return "分组名称已经存在".equals(Driver.toast());
        });
        // The refused name is cleared from the field.
        assertEquals("", Driver.text(name, R.id.et_group_name));
        Driver.settle(300);
        // The room count is unchanged, so no group was created, and the screen stays open.
        assertEquals(3, backend.store().json("rooms").size());
        assertFalse(name.isFinishing());
    }

    @Test
    public void editAGroupRenameAddAndRemoveDevices() {
        Driver.swipeMenu(groups, "我的骆驼", "编辑");
        final AnimalGroupUpdateStepNewActivity edit = Driver.next(main, AnimalGroupUpdateStepNewActivity.class);
        assertEquals("我的骆驼", Driver.text(edit, R.id.et_group_name));
        // The editor shows the group's two current devices.
        assertEquals("2", Driver.text(edit, R.id.tv_selected_device));

        Driver.click(edit, R.id.rl_choose);
        final AnimalGroupAddStepDeviceNewActivity devices = Driver.next(edit, AnimalGroupAddStepDeviceNewActivity.class);
        final View list = devices.findViewById(R.id.listView);
        // The picker lists the group's members together with the idle device.
        Driver.waitFor("the group's and the idle devices", () -> Driver.texts(list).containsAll(java.util.Arrays.asList("1006", "1007", "1008")));
        Driver.settle(300);
        // Members start ticked and idle devices start unticked.
        assertTrue(ticked(list, "1006") && ticked(list, "1007") && !ticked(list, "1008"));
        tick(list, "1006", false);
        // An empty room_name in the store means no group.
        Driver.waitFor("1006 out of the group", () -> "".equals(roomOf("1006")));
        tick(list, "1008", true);
        Driver.waitFor("1008 in the group", () -> "我的骆驼".equals(roomOf("1008")));
        assertEquals("我的骆驼", roomOf("1007"));
        devices.onBackPressed();
        assertTrue(devices.isFinishing());
        // The count is still 2: 1006 went out and 1008 came in.
        assertEquals("2", Driver.text(edit, R.id.tv_selected_device));

        Driver.type(edit, R.id.et_group_name, "骆驼群");
        Driver.click(edit, R.id.tv_right);
        // Saving the new name finishes the editor once the server has answered.
        Driver.waitFor("the renamed group", () -> edit.isFinishing());
        // The rename reaches the members' stored room_name as well.
        assertEquals("骆驼群", roomOf("1007"));
        Driver.waitFor("the renamed group listed", () -> Driver.rowOf(groups, "骆驼群") != null
                && Driver.texts(Driver.rowOf(groups, "骆驼群")).contains("2") && "1".equals(countAfter(groups, "未分组")));
        assertNull(Driver.rowOf(groups, "我的骆驼"));
    }

    @Test
    public void aGroupsDevicesRemoveOneAndMoveOthers() {
        Driver.clickRow(groups, "我的骆驼");
        final GroupDevicesActivity members = Driver.next(main, GroupDevicesActivity.class);
        final View list = members.findViewById(R.id.listView);
        Driver.waitFor("the group's devices", () -> Driver.texts(list).containsAll(java.util.Arrays.asList("1006", "1007")));
        // The members screen is titled with the group's name.
        assertEquals("我的骆驼", Driver.text(members, R.id.tv_title));

        // remove one, after the confirmation
        Driver.swipeMenu(list, "1006", "删除");
        Dialog confirm = ShadowDialog.getLatestDialog();
        assertEquals("确认删除？", ((TextView) confirm.findViewById(R.id.tv_content)).getText().toString());
        confirm.findViewById(R.id.tv_confrim).performClick();
        // Both the list row and the stored room must be gone.
        Driver.waitFor("1006 removed", () -> !Driver.texts(list).contains("1006") && "".equals(roomOf("1006")));

        // move one to a group made on the spot
        Driver.swipeMenu(list, "1007", "重分配");
        final DeviceDistributeActivity move = Driver.next(members, DeviceDistributeActivity.class);
        // The move screen starts with the device's current group as the target.
        Driver.waitFor("the current group marked", () -> "我的骆驼".equals(Driver.text(move, R.id.tv_to_name)));
        Driver.click(move, R.id.ll_input_group);
        Dialog add = ShadowDialog.getLatestDialog();
        ((EditText) add.findViewById(R.id.et_input)).setText("夜圈");
        // Confirming the typed name creates the group and moves 1007 into it in one step.
        add.findViewById(R.id.ll_input).performClick();
        Driver.waitFor("1007 moved to the new group", () -> "夜圈".equals(roomOf("1007")));
        Driver.waitFor("the new group shown as the target", () -> "夜圈".equals(Driver.text(move, R.id.tv_to_name)));
        // Moving 1007 away also removes its row from the members list.
        Driver.waitFor("the group emptied", () -> !Driver.texts(list).contains("1007"));
        move.finish();
        members.finish();

        // move an ungrouped one into an existing group
        Driver.waitFor("the lists after", () -> Driver.rowOf(groups, "夜圈") != null && "2".equals(countAfter(groups, "未分组"))
                && Driver.texts(Driver.rowOf(groups, "我的骆驼")).contains("0"));
        // At this point 未分组 counts 2 (1006 removed, 1008 idle) and 我的骆驼 shows 0.
        Driver.clickText(groups, "未分组");
        final GroupUnbindActivity unbound = Driver.next(main, GroupUnbindActivity.class);
        final View idle = unbound.findViewById(R.id.listView);
        Driver.waitFor("the ungrouped devices", () -> Driver.texts(idle).containsAll(java.util.Arrays.asList("1006", "1008")));
        Driver.swipeMenu(idle, "1008", "分配");
        final DeviceDistributeActivity give = Driver.next(main, DeviceDistributeActivity.class);
        final ListView targets = (ListView) give.findViewById(R.id.listView);
        Driver.waitFor("the groups to pick", () -> Driver.rowOf(targets, "夜圈") != null);
        // A device with no group shows the default_value string as its target.
        assertEquals(main.getString(R.string.default_value), Driver.text(give, R.id.tv_to_name));
        // Clicking a group row moves the device straight away, with no confirmation.
        Driver.clickRow(targets, "夜圈");
        Driver.waitFor("1008 in the picked group", () -> "夜圈".equals(roomOf("1008")));
        Driver.waitFor("the ungrouped list after", () -> !Driver.texts(idle).contains("1008"));
        give.finish();
        unbound.finish();
        // 1008 has left 未分组, leaving 1, and 夜圈 now holds 1007 and 1008.
        Driver.waitFor("the group list after", () -> "1".equals(countAfter(groups, "未分组"))
                && Driver.texts(Driver.rowOf(groups, "夜圈")).contains("2"));
    }

    @Test
    public void deleteAGroup() {
        Driver.swipeMenu(groups, "我的骆驼", "删除");
        ShadowDialog.getLatestDialog().findViewById(R.id.tv_confrim).performClick();
        // Deleting the group frees its members, so 未分组 counts 1006, 1007 and 1008.
        Driver.waitFor("the group gone", () -> Driver.rowOf(groups, "我的骆驼") == null && "3".equals(countAfter(groups, "未分组")));
        for (JsonElement r : backend.store().json("rooms")) {
            assertNotEquals("我的骆驼", r.getAsJsonObject().get("room_name").getAsString());
        }
        assertEquals("", roomOf("1006"));
        assertEquals("", roomOf("1007"));
    }

    // ------------------------------------------------------------------ helpers

    /** The name of the device's group in the stand-in ("" for none). */
    private String roomOf(String mark) {
        // Reads the device's stored room_name by its mark.
        return backend.store().device(mark).get("room_name").getAsString();
    }

    /** The text shown right after the given one (a row's count after its name). */
    private static String countAfter(View page, String text) {
        // Returns null when no row has the text. If the text is the last one in its row, t.get
        // throws.
        View row = Driver.rowOf(page, text);
        if (row == null) {
            return null;
        }
        List<String> t = Driver.texts(row);
        return t.get(t.indexOf(text) + 1);
    }

    /**
     * Fails the test when no row shows mark; otherwise returns that row's cb_select checkbox.
     */
    private static CheckBox box(View list, String mark) {
        View row = Driver.rowOf(list, mark);
        assertNotNull("no row " + mark, row);
        return (CheckBox) row.findViewById(R.id.cb_select);
    }

    private static boolean ticked(View list, String mark) {
        return box(list, mark).isChecked();
    }

    /** The group 夜圈 made from the tab's add button, with the user's one idle device 1008 ticked into it. */
    private AnimalGroupAddStepDeviceActivity newGroupWith1008() {
        // The flow depends on order. The name screen must succeed, which finishes it and opens the
        // device step. The wait then lets the idle devices load before the tick.
        tab.getView().findViewById(R.id.img_right).performClick();
        AnimalGroupAddStepActivity name = Driver.next(main, AnimalGroupAddStepActivity.class);
        Driver.type(name, R.id.et_group_name, "夜圈");
        Driver.click(name, R.id.tv_right);
        final AnimalGroupAddStepDeviceActivity step = Driver.next(name, AnimalGroupAddStepDeviceActivity.class);
        assertEquals("分组创建成功", Driver.toast());
        assertTrue(name.isFinishing());

        Driver.waitFor("the idle device", () -> Driver.texts(step.findViewById(R.id.listView)).contains("1008"));
        // 1008 must be the only device offered, as it is the user's only idle device.
        assertEquals(java.util.Arrays.asList("1008"), Driver.marks(step.findViewById(R.id.listView)));
        tick(step.findViewById(R.id.listView), "1008", true);
        // The tick is saved at once, so the store shows the new group before the caller continues.
        Driver.waitFor("1008 in the new group", () -> "夜圈".equals(roomOf("1008")));
        return step;
    }

    /**
     * Asserts the box is in the opposite state first, so a tick that would not change anything
     * fails instead of toggling the wrong way.
     */
    private static void tick(View list, String mark, boolean on) {
        CheckBox b = box(list, mark);
        assertNotEquals(on, b.isChecked());
        b.performClick();
    }

}
