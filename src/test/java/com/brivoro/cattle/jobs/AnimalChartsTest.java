/*
 * Drives one animal's chart screens against a backend whose clock is pinned at noon. Each chart's
 * data sets are checked point by point against the records the backend serves for the same request
 * URL. openAnimal logs in as admin, opens the ranking list, clicks the row of the device marked
 * MARK and starts the info screen from the Intent that click fires. Both tests then work from that
 * screen. Expected points are built by odbaPoints, estrus and Driver's helpers as "x,y" strings,
 * so the lists compare directly with Driver.points.
 */
package com.brivoro.cattle.jobs;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import com.brivoro.cattle.Driver;
import com.brivoro.cattle.R;
import com.brivoro.cattle.http.HttpServer;
import com.brivoro.cattle.ui.activity.AnalysisDataActivity;
import com.brivoro.cattle.ui.activity.MainActivity;
import com.brivoro.cattle.ui.activity.OdbaRangeActivity;
import com.brivoro.cattle.utils.DateTimeUtils;
import com.brivoro.cattle.utils.DateUtils;
import com.github.mikephil.charting.charts.CombinedChart;
import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.interfaces.datasets.IDataSet;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.handmark.pulltorefresh.swipelistview.PullToRefreshSwipeMenuListView;

import stubserver.StubServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * One animal's charts, from its screen: the seven-day ranking chart, ODBA by time stepped day by
 * day, and the activity, behaviour and estrus charts of AnalysisDataActivity.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class AnimalChartsTest {
    /** Seeded with an estrus spell six hours before the pinned clock. */
    private static final int MARK = 1001;

    private StubServer backend;

    @Before
    public void setUp() {
        // The pinned clock fixes which days and hours the seeded records fall on, and which day
        // counts as today for the day-stepping arrows.
        backend = Driver.freshBackendAtNoon();
    }

    @After
    public void tearDown() {
        Driver.forgetProcess();
    }

    @Test
    public void rankingAndOdbaChartsHoldTheStandInsRecordsDayByDay() throws Exception {
        Activity animal = openAnimal();
        String id = deviceId();

        // tab "活动分析": seven days of bars (ODBA), the average line and rank dots, padded by an
        // empty slot at each end
        JsonArray days = Driver.standIn(HttpServer.GetOdbaRangeHistoryODBAActivity(id, 7));
        assertEquals(7, days.size());
        CombinedChart line = (CombinedChart) animal.findViewById(R.id.combinedChart_line);
        Driver.waitFor("the seven-day chart", () -> line.getData() != null);
        List<String> bars = new ArrayList<>();
        List<String> averages = new ArrayList<>();
        List<String> ranks = new ArrayList<>();
        // The bar set opens with an empty slot at x 0.
        bars.add("0.0,0.0");
        for (int i = 0; i < days.size(); i++) {
            JsonObject d = days.get(i).getAsJsonObject();
            // x is the 1-based day index written as a float, so the first day gives "1.0,<odba>".
            // Seven days take x 1 to 7, leaving x 0 and 8 for the empty slots.
            bars.add((i + 1) + ".0," + d.get("odba").getAsFloat());
            averages.add((i + 1) + ".0," + d.get("average").getAsFloat());
            ranks.add((i + 1) + ".0," + d.get("index").getAsFloat());
        }
        // The closing slot sits at size + 1, which is "8.0,0.0" for seven days.
        bars.add((days.size() + 1) + ".0,0.0");
        assertEquals(bars, Driver.points(line.getData().getBarData().getDataSetByIndex(0)));
        // Only the bar set is padded; the average and rank points cover x 1 to 7 exactly.
        assertEquals(averages, Driver.points(line.getData().getLineData().getDataSetByIndex(0)));
        assertEquals(ranks, Driver.points(line.getData().getScatterData().getDataSetByIndex(0)));
        // The date label joins the first and last day's month and day with "~".
        assertEquals(monthDay(days.get(0)) + "~" + monthDay(days.get(6)), Driver.text(animal, R.id.tv_chart_date));

        // tab "实时数据": the last 24 hours, then the day before, then back
        Driver.pickTab(animal, "实时数据");
        LineChart dot = (LineChart) animal.findViewById(R.id.combinedChart_dot);
        JsonArray hours = Driver.standIn(HttpServer.GetOdbaRangeHistoryODBA(id, 24));
        List<String> last24 = odbaPoints(hours);
        // The wait ends only once the shown points equal the expected ones, not merely when the
        // chart has data.
        Driver.waitFor("the 24-hour chart", () -> Driver.points(dot.getData().getDataSetByIndex(0)).equals(last24));
        // The shown day is derived from the last hourly record's timestamp with the app's own date
        // helpers, so the expected previous-day URL is built from the same day string.
        String shownDay = DateTimeUtils.getTimeStampToDay2(DateUtils.getServerUtc2TimeStamp(
                hours.get(hours.size() - 1).getAsJsonObject().get("timestamp").getAsString()));
        Driver.click(animal, R.id.img_left_chart);
        List<String> dayBefore = odbaPoints(Driver.standIn(
                HttpServer.GetOdbaRangeHistoryPre(id, DateUtils.getPreChartTime(shownDay, -1))));
        // One full day is 24 hourly records.
        assertEquals(24, dayBefore.size());
        Driver.waitFor("the day before", () -> Driver.points(dot.getData().getDataSetByIndex(0)).equals(dayBefore));
        Driver.click(animal, R.id.img_right_chart);
        Driver.waitFor("back to the last 24 hours", () -> Driver.points(dot.getData().getDataSetByIndex(0)).equals(last24));
        // no later day than today: the right arrow stays put
        Driver.click(animal, R.id.img_right_chart);
        // The right arrow should change nothing, so there is nothing to wait for; a fixed pause,
        // then a plain assert.
        Driver.settle(500);
        assertEquals(last24, Driver.points(dot.getData().getDataSetByIndex(0)));
    }

    @Test
    public void analysisChartsHoldActivityBehaviourAndEstrusForDayAndWeek() throws Exception {
        Activity animal = openAnimal();
        String id = deviceId();
        // The analysis tile opens AnalysisDataActivity, whose charts are checked below.
        Driver.click(animal, R.id.rl_analysis);
        AnalysisDataActivity analysis = Driver.next(animal, AnalysisDataActivity.class);
        CombinedChart activity = (CombinedChart) analysis.findViewById(R.id.combinedChart);
        CombinedChart behaviour = (CombinedChart) analysis.findViewById(R.id.combinedChart_behavior);

        JsonArray acts = Driver.standIn(HttpServer.GetSigleAnalysisDataActivity(id, "day"));
        JsonArray behs = Driver.standIn(HttpServer.GetSigleAnalysisDataBehavior(id, "day"));
        JsonArray loves = Driver.standIn(HttpServer.GetSigleAnalysisDataLoving(id, "day"));
        assertFalse(acts.size() == 0);
        // MARK's seeded estrus spell must appear, otherwise the estrus set would match trivially
        // as empty.
        assertFalse(loves.size() == 0);
        // activity ratio, the one-point cover set, and the estrus fill added by LoveTask
        Driver.waitFor("the day charts", () -> activity.getData() != null && behaviour.getData() != null
                && activity.getData().getLineData().getDataSetCount() == 3);
        // The wait above requires three line sets: index 0 the activity ratio, 1 the cover point,
        // 2 the estrus fill.
        assertEquals(Driver.activeShares(acts), Driver.points(activity.getData().getLineData().getDataSetByIndex(0)));
        assertEquals(estrus(loves), Driver.points(activity.getData().getLineData().getDataSetByIndex(2)));
        // behaviour bands, tallest first: all five, ..., rumination alone; then the cover point
        List<IDataSet<? extends Entry>> bands = new ArrayList<IDataSet<? extends Entry>>(
                behaviour.getData().getLineData().getDataSets());
        // There are five stacked behaviour bands plus the cover point.
        assertEquals(6, bands.size());
        // Band 4 holds rumination alone, and band 0 is built from all five behaviour fields.
        assertEquals(Driver.behaviourBand(behs, "motion_rumination_num"), Driver.points(bands.get(4)));
        assertEquals(Driver.behaviourBand(behs, "motion_rumination_num", "motion_eat_num", "motion_other_low_num",
                "motion_other_medium_num", "motion_other_hight_num"), Driver.points(bands.get(0)));

        // the rumination line joins the activity chart when its box is ticked
        Driver.click(analysis, R.id.cb_activity);
        // Ticking the box adds a fourth set; the rumination line takes index 1.
        Driver.waitFor("the rumination line", () -> activity.getData().getLineData().getDataSetCount() == 4);
        assertEquals(Driver.behaviourBand(behs, "motion_rumination_num"), Driver.points(activity.getData().getLineData().getDataSetByIndex(1)));

        // week: 4-hour steps over seven days
        Driver.click(analysis, R.id.tv_week);
        JsonArray weekActs = Driver.standIn(HttpServer.GetSigleAnalysisDataActivity(id, "week"));
        JsonArray weekBehs = Driver.standIn(HttpServer.GetSigleAnalysisDataBehavior(id, "week"));
        // The week holds more records than the day, which is what tells the two ranges apart.
        assertTrue(weekActs.size() > acts.size());
        // Both charts must show the week's records before the test ends.
        Driver.waitFor("the week charts", () -> Driver.points(activity.getData().getLineData().getDataSetByIndex(0)).equals(Driver.activeShares(weekActs))
                && Driver.points(behaviour.getData().getLineData().getDataSetByIndex(4)).equals(Driver.behaviourBand(weekBehs, "motion_rumination_num")));
    }

    // ------------------------------------------------------------------ helpers

    /** Home tile "运动排名", then the day list's row of the animal with MARK. */
    private Activity openAnimal() throws Exception {
        MainActivity main = Driver.login("admin", "admin123");
        Driver.click(main, R.id.ll_range);
        OdbaRangeActivity range = Driver.next(main, OdbaRangeActivity.class);
        JsonArray day = Driver.standIn(HttpServer.GetOdbaRangeDay());
        // If several rows carry MARK, the last one wins.
        int row = -1;
        for (int i = 0; i < day.size(); i++) {
            if (day.get(i).getAsJsonObject().get("mark").getAsInt() == MARK) {
                row = i;
            }
        }
        final int r = row;
        Driver.waitFor("the day list", () -> {
            PullToRefreshSwipeMenuListView list = (PullToRefreshSwipeMenuListView) range.findViewById(R.id.listView);
            // The adapter count includes header views, so the wait needs more entries than the row
            // index plus the headers.
            return list.getRefreshableView().getAdapter().getCount() > r + list.getRefreshableView().getHeaderViewsCount();
        });
        PullToRefreshSwipeMenuListView list = (PullToRefreshSwipeMenuListView) range.findViewById(R.id.listView);
        int position = r + list.getRefreshableView().getHeaderViewsCount();
        // The row view is taken straight from the adapter, so performItemClick has a view even
        // without layout.
        View v = list.getRefreshableView().getAdapter().getView(position, null, list.getRefreshableView());
        list.getRefreshableView().performItemClick(v, position, position);
        // The Intent fired by the click decides the screen: a class name ending in "NoActivity"
        // means AnimalInfoMapNoActivity.
        Intent intent = Driver.nextStarted(range);
        Class<? extends Activity> screen = intent.getComponent().getClassName().endsWith("NoActivity")
                ? com.brivoro.cattle.ui.activity.AnimalInfoMapNoActivity.class
                : com.brivoro.cattle.ui.activity.AnimalInfoMapActivity.class;
        // Robolectric builds that screen from the same Intent and runs it through setup, i.e.
        // create, start and resume.
        return Robolectric.buildActivity(screen, intent).setup().get();
    }

    private String deviceId() {
        // The backend device is looked up by its mark as a string, "1001".
        return backend.store().device("" + MARK).get("id").getAsString();
    }

    /** (time, ODBA) of hourly records, the time as the app reads the record's timestamp. */
    private static List<String> odbaPoints(JsonArray rows) {
        List<String> out = new ArrayList<>();
        for (JsonElement e : rows) {
            JsonObject o = e.getAsJsonObject();
            // x is the parsed timestamp cast to float, so the text matches the chart entry's float
            // exactly.
            out.add((float) DateUtils.getServerUtc2TimeStamp(o.get("timestamp").getAsString()) + "," + o.get("odba").getAsFloat());
        }
        return out;
    }

    private static String monthDay(JsonElement record) {
        String[] d = record.getAsJsonObject().get("date").getAsString().split("-");
        // The "YYYY-MM-DD" parts are joined as MM月DD日, keeping any leading zeros.
        return d[1] + "月" + d[2] + "日";
    }

    /** 1 from the start to the end of each estrus spell, 0 just after and before the next. */
    private static List<String> estrus(JsonArray loves) {
        List<String> out = new ArrayList<>();
        // Spells at time_num 10 with time_keep 3 and at 20 with time_keep 2 give "10.0,1.0",
        // "13.0,1.0", "14.0,0.0", "19.0,0.0", "20.0,1.0", "22.0,1.0", "23.0,0.0". The last spell
        // gets no point before a next one.
        for (int i = 0; i < loves.size(); i++) {
            int t = loves.get(i).getAsJsonObject().get("time_num").getAsInt();
            int keep = loves.get(i).getAsJsonObject().get("time_keep").getAsInt();
            out.add((float) t + ",1.0");
            out.add((float) (t + keep) + ",1.0");
            out.add((float) (t + keep + 1) + ",0.0");
            if (i + 1 < loves.size()) {
                out.add((float) (loves.get(i + 1).getAsJsonObject().get("time_num").getAsInt() - 1) + ",0.0");
            }
        }
        return out;
    }
}
