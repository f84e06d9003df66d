/*
 * Robolectric tests for the herd analysis screen, built directly after an admin login against a
 * backend seeded at noon. The expected strip and charts are computed by querying the backend
 * itself: device search, the group list and the per-device analysis endpoints. The tests then
 * drive the "筛选" popup through openFilter and pick, and poll with Driver.waitFor until strip reads
 * the same devices and charted finds the two CombinedCharts holding that device's data. Devices
 * are compared as "mark id" strings built by marks and strip; charted splits the id back out. The
 * second test checks that a reopened filter lists a group created after the first opening.
 */
package com.brivoro.cattle.jobs;

import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.PopupWindow;

import com.brivoro.cattle.Driver;
import com.brivoro.cattle.R;
import com.brivoro.cattle.app.CamelApp;
import com.brivoro.cattle.http.HttpServer;
import com.brivoro.cattle.ui.activity.AnalysisDataFragmentActivity;
import com.brivoro.cattle.ui.widgets.HorizontalListView;
import com.github.mikephil.charting.charts.CombinedChart;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.interfaces.datasets.IDataSet;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Herd analysis: the device strip and the two charts of AnalysisDataFragmentActivity, filtered by
 * species, group and time through the "筛选" popup. Nothing in the app starts the screen (it is
 * registered in the manifest), so the test opens it after logging in.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class HerdAnalysisTest {

    @Before
    public void setUp() {
        Driver.freshBackendAtNoon();
    }

    @After
    public void tearDown() {
        Driver.forgetProcess();
    }

    @Test
    public void filterBySpeciesGroupAndTimeRefetchesTheChosenDevicesCharts() throws Exception {
        Driver.login("admin", "admin123");
        // setup() creates, starts and resumes the screen with no intent extras. The token stored
        // by the login is what it runs with.
        AnalysisDataFragmentActivity a = Robolectric.buildActivity(AnalysisDataFragmentActivity.class).setup().get();
        HorizontalListView strip = (HorizontalListView) a.findViewById(R.id.listView);
        CombinedChart activity = (CombinedChart) a.findViewById(R.id.combinedChart);
        CombinedChart behaviour = (CombinedChart) a.findViewById(R.id.combinedChart_behavior);

        // on entry: every species and group, by day, the first device charted
        List<String> all = marks(search("{\"species\":-1,\"survive\":-1}"));
        // More than three devices, so a single group can give a smaller, different list below.
        assertTrue(all.size() > 3);
        // Both parts are polled together: the strip must list the search result in the same order,
        // and the charts must show its first device by day.
        Driver.waitFor("the whole herd", () -> strip(strip).equals(all) && charted(activity, behaviour, all.get(0), "day"));

        // 分组: one group's devices
        View pop = openFilter(a);
        pick(pop, R.id.parent_listView, "分组");
        // The first group the backend lists: its room_name is the row to tap, and its id narrows
        // the expected search.
        JsonObject group = Driver.standIn(HttpServer.GroupList()).get(0).getAsJsonObject();
        pick(pop, R.id.child_list_group, group.get("room_name").getAsString());
        // The same -1 species and survive values as the whole-herd search, narrowed by room_id.
        List<String> members = marks(search("{\"room_id\":\"" + group.get("id").getAsString() + "\",\"species\":-1,\"survive\":-1}"));
        assertFalse(members.isEmpty());
        // If the group held the whole herd, the wait below could pass without the filter doing
        // anything.
        assertFalse(members.equals(all));
        Driver.waitFor("the group", () -> strip(strip).equals(members) && charted(activity, behaviour, members.get(0), "day"));

        // 时间: the month, for the same group
        pick(pop, R.id.parent_listView, "时间");
        // The month choice keeps the group filter, so only the charts are checked, now with the
        // "month" period.
        pop.findViewById(R.id.tv_month).performClick();
        Driver.waitFor("the month", () -> charted(activity, behaviour, members.get(0), "month"));

        // a tap on the strip charts that device
        if (members.size() > 1) {
            // The row view for position 1 is made fresh from the adapter and clicked with position
            // and id 1. The charts should then follow members.get(1) and keep the month period.
            strip.performItemClick(strip.getAdapter().getView(1, null, strip), 1, 1);
            Driver.waitFor("the second device", () -> charted(activity, behaviour, members.get(1), "month"));
        }

        // 品种 "其他": no such animals, so no strip and the empty view
        pick(pop, R.id.parent_listView, "品种");
        pick(pop, R.id.child_list_spacies, "其他");
        // With no matching animals, the header holding the strip is GONE and the ll_no view is
        // VISIBLE.
        Driver.waitFor("no animals", () -> a.findViewById(R.id.ll_header).getVisibility() == View.GONE
                && a.findViewById(R.id.ll_no).getVisibility() == View.VISIBLE);
    }

    @Test
    public void theFilterOpenedAgainListsAGroupMadeMeanwhile() throws Exception {
        Driver.login("admin", "admin123");
        AnalysisDataFragmentActivity a = Robolectric.buildActivity(AnalysisDataFragmentActivity.class).setup().get();
        // Opens the filter and its group list once before the group exists, so the check below
        // covers a reopened popup and not its first load.
        pick(openFilter(a), R.id.parent_listView, "分组");
        // Creates the group straight through the API with the app's token, not through the screen.
        Driver.body(Driver.request("POST", HttpServer.Group(), CamelApp.mInstance.token(), "{\"room_name\":\"南坡牛群\"}"));
        View pop = openFilter(a);
        pick(pop, R.id.parent_listView, "分组");
        // pick throws AssertionError when no row reads 南坡牛群, which is how this test fails.
        pick(pop, R.id.child_list_group, "南坡牛群");
    }

    // ------------------------------------------------------------------ helpers

    /** Taps "筛选" and returns the content of the popup it opens once it shows. */
    private static View openFilter(AnalysisDataFragmentActivity a) {
        // Remembers the popup already known so the wait accepts only a new, showing one; an
        // earlier popup would otherwise satisfy it at once.
        final PopupWindow before = Driver.popup();
        Driver.click(a, R.id.tv_right);
        Driver.waitFor("the filter popup", () -> {
            PopupWindow p = Driver.popup();
            return p != null && p != before && p.isShowing();
        });
        return Driver.popup().getContentView();
    }

    /** Taps the row with this text in one of the popup's lists. */
    private static void pick(View pop, int listId, String text) {
        ListView list = (ListView) pop.findViewById(listId);
        ListAdapter ad = list.getAdapter();
        // Each row is built with getView(i, null, list) instead of taken from the list's children,
        // so rows not laid out are matched too. The click goes to that freshly built row.
        for (int i = 0; i < ad.getCount(); i++) {
            View row = ad.getView(i, null, list);
            if (Driver.texts(row).contains(text)) {
                row.performClick();
                // Gives the click's effects 100 ms before the next step.
                Driver.settle(100);
                return;
            }
        }
        throw new AssertionError("no row " + text);
    }

    private static JsonArray search(String body) throws Exception {
        // Posts the JSON body to SearchDevice with the current token and parses the reply.
        // getAsJsonArray throws if the reply is not an array.
        return new JsonParser().parse(Driver.body(Driver.request("POST", HttpServer.SearchDevice(), CamelApp.mInstance.token(), body))).getAsJsonArray();
    }

    /** "mark id" of each device. */
    private static List<String> marks(JsonArray devices) {
        List<String> out = new ArrayList<>();
        for (JsonElement e : devices) {
            // Mark 1006 with id "abc" gives "1006 abc". The mark is read as an int, so leading
            // zeros would not survive.
            out.add(e.getAsJsonObject().get("mark").getAsInt() + " " + e.getAsJsonObject().get("id").getAsString());
        }
        return out;
    }

    private static List<String> strip(HorizontalListView strip) {
        List<String> out = new ArrayList<>();
        for (int i = 0; i < strip.getAdapter().getCount(); i++) {
            // Strip items are DeviceBean; they get the same "mark id" form so the list compares
            // equal to marks().
            com.brivoro.cattle.entity.DeviceBean d = (com.brivoro.cattle.entity.DeviceBean) strip.getAdapter().getItem(i);
            out.add(d.mark + " " + d.id);
        }
        return out;
    }

    /** Whether the charts hold the device's activity ratio and rumination band for the period. */
    private static boolean charted(CombinedChart activity, CombinedChart behaviour, String device, String period)
            throws Exception {
        // Until the first fetch has filled both charts their data is null; returning false keeps
        // waitFor polling.
        if (activity.getData() == null || behaviour.getData() == null) {
            return false;
        }
        String id = device.split(" ")[1];
        // Expected values come from the backend's analysis endpoints for the same device and
        // period, "day" or "month".
        JsonArray acts = Driver.standIn(HttpServer.GetSigleAnalysisDataActivity(id, period));
        JsonArray behs = Driver.standIn(HttpServer.GetSigleAnalysisDataBehavior(id, period));
        // The behaviour chart's line sets are copied into a list so one band can be picked by
        // index; index 4 is the rumination band compared below.
        List<IDataSet<? extends Entry>> bands = new ArrayList<IDataSet<? extends Entry>>(
                behaviour.getData().getLineData().getDataSets());
        // acts.size() > 0 stops two empty series from matching. The activity chart's first set is
        // compared with Driver.activeShares of the activity data, and band 4 with the
        // motion_rumination_num values.
        return acts.size() > 0 && Driver.points(activity.getData().getLineData().getDataSetByIndex(0)).equals(Driver.activeShares(acts))
                && Driver.points(bands.get(4)).equals(Driver.behaviourBand(behs, "motion_rumination_num"));
    }
}
