/*
 * Checks the activity-ranking screens against the JSON that Driver.standIn returns for each
 * ranking URL, so the expected rows are derived rather than fixed. The test opens
 * OdbaRangeActivity from the home tile, switches tabs with Driver.pickTab, and compares the rows
 * rendered by rows() with the strings expectedRows() builds from the same JSON. page() locates
 * each tab's list by the "arg" its fragment was created with, and click() taps a row through the
 * list's adapter. The started intent then carries the chosen DeviceBean under
 * "ActionRequest-DATA", which is compared with the JSON entry behind that row.
 */
package com.brivoro.cattle.jobs;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.brivoro.cattle.Driver;
import com.brivoro.cattle.R;
import com.brivoro.cattle.entity.DeviceBean;
import com.brivoro.cattle.http.HttpServer;
import com.brivoro.cattle.ui.activity.AnimalInfoMapActivity;
import com.brivoro.cattle.ui.activity.AnimalInfoMapNoActivity;
import com.brivoro.cattle.ui.activity.MainActivity;
import com.brivoro.cattle.ui.activity.OdbaRangeActivity;
import com.brivoro.cattle.ui.activity.OdbaRangeMoreActivity;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.handmark.pulltorefresh.swipelistview.PullToRefreshSwipeMenuListView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Activity ranking from the home tile: the day, week and month lists, the rising and falling lists
 * behind "更多", and a row opening that animal. The stand-in's clock is pinned so its rankings hold
 * still while the app and the test read them.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class RankingTest {

    @Before
    public void setUp() {
        Driver.freshBackendAtNoon();
    }

    @After
    public void tearDown() {
        Driver.forgetProcess();
    }

    @Test
    public void rankingListsShowTheStandInsRowsAndARowOpensThatAnimal() throws Exception {
        MainActivity main = Driver.login("admin", "admin123");
        Driver.click(main, R.id.ll_range);
        OdbaRangeActivity range = Driver.next(main, OdbaRangeActivity.class);

        // Tab labels and URLs are parallel arrays: tab i loads URL i and is shown on the page
        // created with arg i.
        String[] tabs = {"昨天", "上周", "上月"};
        String[] urls = {HttpServer.GetOdbaRangeDay(), HttpServer.GetOdbaRangeWeek(), HttpServer.GetOdbaRangeMonth()};
        for (int i = 0; i < tabs.length; i++) {
            Driver.pickTab(range, tabs[i]);
            List<String> expected = expectedRows(Driver.standIn(urls[i]), false);
            // A non-empty expectation keeps the equality below from passing on two empty lists.
            assertFalse(expected.isEmpty());
            // Copied to a final local because the lambda cannot capture the changing loop
            // variable.
            final int arg = i;
            Driver.waitFor(tabs[i] + " list", () -> rows(page(range, arg)).equals(expected));
        }
        // the week ranks differ from the day ranks, so each tab has its own list
        assertFalse(expectedRows(Driver.standIn(urls[0]), false).equals(expectedRows(Driver.standIn(urls[1]), false)));

        // a row of the month list opens that animal's screen
        JsonObject second = Driver.standIn(urls[2]).get(1).getAsJsonObject();
        // Row 1 of the month page is the second JSON entry, the same one as second above; click()
        // adds the header offset.
        click(page(range, 2), 1);
        Intent opened = Driver.nextStarted(range);
        DeviceBean device = (DeviceBean) opened.getSerializableExtra("ActionRequest-DATA");
        assertEquals(second.get("device_id").getAsString(), device.id);
        // The screen follows the device's coordinates: a latitude or longitude equal to 200 or 0
        // expects AnimalInfoMapNoActivity (latitude 0, for example), and any other coordinates
        // expect AnimalInfoMapActivity.
        assertEquals(device.latitude != 200 && device.latitude != 0 && device.longitude != 200 && device.longitude != 0
                        ? AnimalInfoMapActivity.class.getName() : AnimalInfoMapNoActivity.class.getName(),
                opened.getComponent().getClassName());

        // "更多": risers and fallers, each as the stand-in lists them
        Driver.click(range, R.id.tv_right);
        OdbaRangeMoreActivity more = Driver.next(range, OdbaRangeMoreActivity.class);
        // Passing true selects the rise/fall row format, which is the one OdbaRangeMoreActivity's
        // lists are compared in.
        List<String> up = expectedRows(Driver.standIn(HttpServer.GetOdbaRangeMoreUp()), true);
        List<String> down = expectedRows(Driver.standIn(HttpServer.GetOdbaRangeMoreDown()), true);
        assertFalse(up.isEmpty());
        assertFalse(down.isEmpty());
        Driver.waitFor("rising list", () -> rows(page(more, 0)).equals(up));
        // page() needs the falling page's fragment to have a view and fails otherwise, so the tab
        // is picked before the list is read.
        Driver.pickTab(more, "下降排名");
        Driver.waitFor("falling list", () -> rows(page(more, 1)).equals(down));
        JsonObject faller = Driver.standIn(HttpServer.GetOdbaRangeMoreDown()).get(0).getAsJsonObject();
        // A negative change_index marks the first falling entry as a drop, so its expected row
        // shows a previous rank above the current one.
        assertTrue(faller.get("change_index").getAsInt() < 0);
        click(page(more, 1), 0);
        assertEquals(faller.get("device_id").getAsString(),
                ((DeviceBean) Driver.nextStarted(more).getSerializableExtra("ActionRequest-DATA")).id);
    }

    // ------------------------------------------------------------------ helpers

    /** A ranking row as AdapterOdbaRange shows it (rank, name, mark, ODBA), or as
     *  AdapterOdbaRangeCreate does (name, mark, previous/current rank, size of the change). */
    private static List<String> expectedRows(JsonArray rows, boolean more) {
        List<String> out = new ArrayList<>();
        for (JsonElement e : rows) {
            JsonObject o = e.getAsJsonObject();
            String name = o.get("nickname").getAsString();
            // An empty nickname becomes the fixed text the adapter shows for an unnamed animal.
            name = name.isEmpty() ? "无昵称" : name;
            int index = o.get("index").getAsInt();
            int change = o.get("change_index").getAsInt();
            if (!more) {
                // Ranking format: rank, name, mark, ODBA; index 3, mark 1 and odba 250 give "3
                // name 1 250".
                out.add(index + " " + name + " " + o.get("mark").getAsInt() + " " + o.get("odba").getAsInt());
            } else {
                // Rise/fall format: the previous rank is index + change, and the size is its
                // absolute value; index 4 with change -2 gives "2/4 2", and index 4 with change 3
                // gives "7/4 3".
                out.add(name + " " + o.get("mark").getAsInt() + " " + (index + change) + "/" + index + " " + Math.abs(change));
            }
        }
        return out;
    }

    /**
     * Renders every adapter item with getView(i, null, lv) instead of reading laid-out children,
     * so rows below the screen are compared too; unwrapping the HeaderViewListAdapter leaves the
     * header views out.
     */
    private static List<String> rows(PullToRefreshSwipeMenuListView list) {
        ListView lv = list.getRefreshableView();
        ListAdapter a = lv.getAdapter();
        if (a instanceof HeaderViewListAdapter) {
            a = ((HeaderViewListAdapter) a).getWrappedAdapter();
        }
        List<String> out = new ArrayList<>();
        // A null adapter, before the list is set up, yields an empty list, which never equals the
        // non-empty expectations.
        for (int i = 0; a != null && i < a.getCount(); i++) {
            View v = a.getView(i, null, lv);
            // The presence of tv_range_up_down tells the layout kind: without it the row is a
            // plain ranking row, and with it a rise/fall row; each is read in the order
            // expectedRows writes it.
            if (v.findViewById(R.id.tv_range_up_down) == null) {
                out.add(Driver.text(v, R.id.tv_range_num) + " " + Driver.text(v, R.id.tv_nickname) + " " + Driver.text(v, R.id.tv_mark)
                        + " " + Driver.text(v, R.id.tv_activity_count));
            } else {
                out.add(Driver.text(v, R.id.tv_nickname) + " " + Driver.text(v, R.id.tv_mark) + " " + Driver.text(v, R.id.tv_range_up_down)
                        + " " + Driver.text(v, R.id.tv_range_create));
            }
        }
        return out;
    }

    private static void click(PullToRefreshSwipeMenuListView list, int row) {
        ListView lv = list.getRefreshableView();
        // getAdapter() returns the header-wrapped adapter, so the position includes headers for
        // both the built view and the item id.
        int position = row + lv.getHeaderViewsCount();
        lv.performItemClick(lv.getAdapter().getView(position, null, lv), position, lv.getAdapter().getItemId(position));
    }

    /** The list of the pager's page made with newInstance(arg). */
    private static PullToRefreshSwipeMenuListView page(Activity a, int arg) {
        for (Fragment f : ((FragmentActivity) a).getSupportFragmentManager().getFragments()) {
            // getInt falls back to -1 for a fragment without "arg", and a fragment whose view is
            // not created yet is skipped; if none matches, the test fails.
            if (f.getArguments() != null && f.getArguments().getInt("arg", -1) == arg && f.getView() != null) {
                return (PullToRefreshSwipeMenuListView) f.getView().findViewById(R.id.listView);
            }
        }
        throw new AssertionError("no page " + arg);
    }
}
