package com.brivoro.cattle.jobs;

import android.app.Dialog;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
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
import com.brivoro.cattle.ui.activity.LeadActivity;
import com.brivoro.cattle.ui.activity.LoginActivity;
import com.brivoro.cattle.ui.activity.MainActivity;
import com.brivoro.cattle.ui.fragment.AnimalFragment;
import com.brivoro.cattle.ui.fragment.group.FragmentGroup;
import com.google.gson.JsonElement;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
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
    private StubServer backend;
    private MainActivity main;
    private AnimalFragment tab;
    private View groups;

    @Before
    public void setUp() {
        backend = Driver.freshBackend();
        main = login("user", "user123");
        tab = animalTab(main);
        clickText(tab.getView(), "分组");
        groups = child(tab, FragmentGroup.class).getView();
        Driver.waitFor("the user's group", () -> Driver.texts(groups).contains("我的骆驼"));
    }

    @After
    public void tearDown() throws Exception {
        Driver.forgetProcess();
    }

    @Test
    public void createAGroupWithAnIdleDevice() {
        tab.getView().findViewById(R.id.img_right).performClick();
        AnimalGroupAddStepActivity name = Driver.next(main, AnimalGroupAddStepActivity.class);
        Driver.type(name, R.id.et_group_name, "夜圈");
        Driver.click(name, R.id.tv_right);
        final AnimalGroupAddStepDeviceActivity step = Driver.next(name, AnimalGroupAddStepDeviceActivity.class);
        assertEquals("分组创建成功", Driver.toast());
        assertTrue(name.isFinishing());

        Driver.waitFor("the idle device", () -> Driver.texts(step.findViewById(R.id.listView)).contains("1008"));
        assertEquals(java.util.Arrays.asList("1008"), marks(step.findViewById(R.id.listView)));
        tick(step.findViewById(R.id.listView), "1008", true);
        Driver.waitFor("1008 in the new group", () -> "夜圈".equals(roomOf("1008")));
        assertEquals("1/1", Driver.text(step, R.id.tv_choose_count));
        Driver.click(step, R.id.tv_right);
        assertTrue(step.isFinishing());

        Driver.waitFor("the new group listed", () -> rowOf(groups, "夜圈") != null
                && Driver.texts(rowOf(groups, "夜圈")).contains("1")
                && "0".equals(countAfter(groups, "未分组")));
    }

    @Test
    public void aGroupNeedsANameNotTakenYet() {
        tab.getView().findViewById(R.id.img_right).performClick();
        final AnimalGroupAddStepActivity name = Driver.next(main, AnimalGroupAddStepActivity.class);
        Driver.click(name, R.id.tv_right);
        assertEquals("请填写分组名称", Driver.toast());
        Driver.type(name, R.id.et_group_name, "   ");
        Driver.click(name, R.id.tv_right);
        assertEquals("请填写分组名称", Driver.toast());

        // the names are loaded as the screen opens; a taken one is refused and cleared
        Driver.type(name, R.id.et_group_name, "我的骆驼");
        Driver.waitFor("the duplicate warning", () -> {
            Driver.click(name, R.id.tv_right);
            return "分组名称已经存在".equals(Driver.toast());
        });
        assertEquals("", Driver.text(name, R.id.et_group_name));
        Driver.settle(300);
        assertEquals(3, backend.store().json("rooms").size());
        assertFalse(name.isFinishing());
    }

    @Test
    public void editAGroupRenameAddAndRemoveDevices() {
        swipeMenu(groups, "我的骆驼", "编辑");
        final AnimalGroupUpdateStepNewActivity edit = Driver.next(main, AnimalGroupUpdateStepNewActivity.class);
        assertEquals("我的骆驼", Driver.text(edit, R.id.et_group_name));
        assertEquals("2", Driver.text(edit, R.id.tv_selected_device));

        Driver.click(edit, R.id.rl_choose);
        final AnimalGroupAddStepDeviceNewActivity devices = Driver.next(edit, AnimalGroupAddStepDeviceNewActivity.class);
        final View list = devices.findViewById(R.id.listView);
        Driver.waitFor("the group's and the idle devices", () -> Driver.texts(list).containsAll(java.util.Arrays.asList("1006", "1007", "1008")));
        Driver.settle(300);
        assertTrue(ticked(list, "1006") && ticked(list, "1007") && !ticked(list, "1008"));
        tick(list, "1006", false);
        Driver.waitFor("1006 out of the group", () -> "".equals(roomOf("1006")));
        tick(list, "1008", true);
        Driver.waitFor("1008 in the group", () -> "我的骆驼".equals(roomOf("1008")));
        assertEquals("我的骆驼", roomOf("1007"));
        devices.onBackPressed();
        assertTrue(devices.isFinishing());
        assertEquals("2", Driver.text(edit, R.id.tv_selected_device));

        Driver.type(edit, R.id.et_group_name, "骆驼群");
        Driver.click(edit, R.id.tv_right);
        Driver.waitFor("the renamed group", () -> edit.isFinishing());
        assertEquals("骆驼群", roomOf("1007"));
        Driver.waitFor("the renamed group listed", () -> rowOf(groups, "骆驼群") != null
                && Driver.texts(rowOf(groups, "骆驼群")).contains("2") && "1".equals(countAfter(groups, "未分组")));
        assertNull(rowOf(groups, "我的骆驼"));
    }

    @Test
    public void aGroupsDevicesRemoveOneAndMoveOthers() {
        clickRow(groups, "我的骆驼");
        final GroupDevicesActivity members = Driver.next(main, GroupDevicesActivity.class);
        final View list = members.findViewById(R.id.listView);
        Driver.waitFor("the group's devices", () -> Driver.texts(list).containsAll(java.util.Arrays.asList("1006", "1007")));
        assertEquals("我的骆驼", Driver.text(members, R.id.tv_title));

        // remove one, after the confirmation
        swipeMenu(list, "1006", "删除");
        Dialog confirm = ShadowDialog.getLatestDialog();
        assertEquals("确认删除？", ((TextView) confirm.findViewById(R.id.tv_content)).getText().toString());
        confirm.findViewById(R.id.tv_confrim).performClick();
        Driver.waitFor("1006 removed", () -> !Driver.texts(list).contains("1006") && "".equals(roomOf("1006")));

        // move one to a group made on the spot
        swipeMenu(list, "1007", "重分配");
        final DeviceDistributeActivity move = Driver.next(members, DeviceDistributeActivity.class);
        Driver.waitFor("the current group marked", () -> "我的骆驼".equals(Driver.text(move, R.id.tv_to_name)));
        Driver.click(move, R.id.ll_input_group);
        Dialog add = ShadowDialog.getLatestDialog();
        ((EditText) add.findViewById(R.id.et_input)).setText("夜圈");
        add.findViewById(R.id.ll_input).performClick();
        Driver.waitFor("1007 moved to the new group", () -> "夜圈".equals(roomOf("1007")));
        Driver.waitFor("the new group shown as the target", () -> "夜圈".equals(Driver.text(move, R.id.tv_to_name)));
        Driver.waitFor("the group emptied", () -> !Driver.texts(list).contains("1007"));
        move.finish();
        members.finish();

        // move an ungrouped one into an existing group
        Driver.waitFor("the lists after", () -> rowOf(groups, "夜圈") != null && "2".equals(countAfter(groups, "未分组"))
                && Driver.texts(rowOf(groups, "我的骆驼")).contains("0"));
        clickText(groups, "未分组");
        final GroupUnbindActivity unbound = Driver.next(main, GroupUnbindActivity.class);
        final View idle = unbound.findViewById(R.id.listView);
        Driver.waitFor("the ungrouped devices", () -> Driver.texts(idle).containsAll(java.util.Arrays.asList("1006", "1008")));
        swipeMenu(idle, "1008", "分配");
        final DeviceDistributeActivity give = Driver.next(main, DeviceDistributeActivity.class);
        final ListView targets = (ListView) give.findViewById(R.id.listView);
        Driver.waitFor("the groups to pick", () -> rowOf(targets, "夜圈") != null);
        assertEquals(main.getString(R.string.default_value), Driver.text(give, R.id.tv_to_name));
        clickRow(targets, "夜圈");
        Driver.waitFor("1008 in the picked group", () -> "夜圈".equals(roomOf("1008")));
        Driver.waitFor("the ungrouped list after", () -> !Driver.texts(idle).contains("1008"));
        give.finish();
        unbound.finish();
        Driver.waitFor("the group list after", () -> "1".equals(countAfter(groups, "未分组"))
                && Driver.texts(rowOf(groups, "夜圈")).contains("2"));
    }

    @Test
    public void deleteAGroup() {
        swipeMenu(groups, "我的骆驼", "删除");
        ShadowDialog.getLatestDialog().findViewById(R.id.tv_confrim).performClick();
        Driver.waitFor("the group gone", () -> rowOf(groups, "我的骆驼") == null && "3".equals(countAfter(groups, "未分组")));
        for (JsonElement r : backend.store().json("rooms")) {
            assertNotEquals("我的骆驼", r.getAsJsonObject().get("room_name").getAsString());
        }
        assertEquals("", roomOf("1006"));
        assertEquals("", roomOf("1007"));
    }

    // ------------------------------------------------------------------ helpers

    /** The name of the device's group in the stand-in ("" for none). */
    private String roomOf(String mark) {
        return backend.store().device(mark).get("room_name").getAsString();
    }

    private static MainActivity login(String name, String password) {
        LeadActivity lead = Robolectric.buildActivity(LeadActivity.class).setup().get();
        LoginActivity login = Driver.next(lead, LoginActivity.class);
        Driver.type(login, R.id.et_account, name);
        Driver.type(login, R.id.et_password, password);
        Driver.click(login, R.id.btn_login);
        return Driver.next(login, MainActivity.class);
    }

    private static AnimalFragment animalTab(MainActivity main) {
        Driver.click(main, R.id.rl_animal);
        final AnimalFragment[] tab = new AnimalFragment[1];
        Driver.waitFor("the animals tab", () -> {
            for (Fragment f : main.getSupportFragmentManager().getFragments()) {
                if (f instanceof AnimalFragment && f.getView() != null && f.getView().isShown()) {
                    tab[0] = (AnimalFragment) f;
                }
            }
            return tab[0] != null;
        });
        return tab[0];
    }

    private static <F extends Fragment> F child(AnimalFragment tab, Class<F> type) {
        final Object[] found = new Object[1];
        Driver.waitFor(type.getSimpleName(), () -> {
            for (Fragment f : tab.getChildFragmentManager().getFragments()) {
                if (type.isInstance(f) && f.getView() != null) {
                    found[0] = f;
                }
            }
            return found[0] != null;
        });
        return type.cast(found[0]);
    }

    private static void clickText(View root, String text) {
        View v = findText(root, text);
        assertNotNull("no view shows " + text, v);
        while (!v.isClickable() && v.getParent() instanceof View) {
            v = (View) v.getParent();
        }
        v.performClick();
    }

    private static View findText(View v, String text) {
        if (v instanceof TextView && text.equals(((TextView) v).getText().toString()) && v.isShown()) {
            return v;
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View found = findText(((ViewGroup) v).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** The row of a list (a swipe-menu row or a header row) that shows the text. */
    private static View rowOf(View listOrPage, String text) {
        ListView list = listOrPage instanceof ListView ? (ListView) listOrPage : (ListView) ((com.handmark.pulltorefresh.library.PullToRefreshBase<?>) listOrPage.findViewById(R.id.listView)).getRefreshableView();
        for (int i = 0; i < list.getChildCount(); i++) {
            if (Driver.texts(list.getChildAt(i)).contains(text)) {
                return list.getChildAt(i);
            }
        }
        return null;
    }

    /** The text shown right after the given one (a row's count after its name). */
    private static String countAfter(View page, String text) {
        View row = rowOf(page, text);
        if (row == null) {
            return null;
        }
        List<String> t = Driver.texts(row);
        return t.get(t.indexOf(text) + 1);
    }

    /** The marks of the device rows shown, in order. */
    private static List<String> marks(View list) {
        List<String> out = new java.util.ArrayList<>();
        ListView lv = (ListView) list;
        for (int i = 0; i < lv.getChildCount(); i++) {
            for (String t : Driver.texts(lv.getChildAt(i))) {
                if (t.matches("\\d{4}")) {
                    out.add(t);
                }
            }
        }
        return out;
    }

    private static void clickRow(View listOrPage, String text) {
        View row = rowOf(listOrPage, text);
        assertNotNull("no row " + text, row);
        ListView list = (ListView) row.getParent();
        int position = list.getPositionForView(row);
        list.performItemClick(row, position, list.getItemIdAtPosition(position));
    }

    private static CheckBox box(View list, String mark) {
        View row = rowOf(list, mark);
        assertNotNull("no row " + mark, row);
        return (CheckBox) row.findViewById(R.id.cb_select);
    }

    private static boolean ticked(View list, String mark) {
        return box(list, mark).isChecked();
    }

    private static void tick(View list, String mark, boolean on) {
        CheckBox b = box(list, mark);
        assertNotEquals(on, b.isChecked());
        b.performClick();
    }

    /** Slides the row showing the text to the left as a finger does and taps the menu button. */
    private static void swipeMenu(View listOrPage, String text, String button) {
        Driver.waitFor("the row " + text, () -> rowOf(listOrPage, text) != null);
        View row = rowOf(listOrPage, text);
        ListView list = (ListView) row.getParent();
        float y = row.getTop() + row.getHeight() / 2f;
        float x = list.getWidth() * 0.9f;
        long t = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        for (int i = 1; i <= 10; i++) {
            list.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 30, MotionEvent.ACTION_MOVE, x - i * list.getWidth() * 0.07f, y, 0));
        }
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 330, MotionEvent.ACTION_UP, x - list.getWidth() * 0.7f, y, 0));
        Driver.settle(100);
        clickText(row, button);
    }

}
