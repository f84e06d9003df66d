/*
 * Shows analysis charts for one device passed in the intent: a line chart of the valid-to-total
 * activity ratio and a stacked chart of five behavior shares, both on a 0–100% right axis. Loading
 * is a chain of three GET requests (activity, then behavior, then loving), each sent only after
 * the previous reply has been parsed. The lists from the replies are paired by device_id inside
 * AnalysisMixBean objects held in mixed. Only the first pair is drawn, and the activity chart
 * later receives a love overlay built by a LoveTask. The day/week tabs change type, which picks
 * the query range and the x label format and restarts the chain, while the check boxes flip the
 * switcher arrays and redraw from the last drawn pair in datas.
 */
package com.brivoro.cattle.ui.activity;

import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.brivoro.cattle.R;
import com.brivoro.cattle.app.CamelApp;
import com.brivoro.cattle.entity.AnalysisActivityBean;
import com.brivoro.cattle.entity.AnalysisBean;
import com.brivoro.cattle.entity.AnalysisBehaviorBean;
import com.brivoro.cattle.entity.AnalysisLoveBean;
import com.brivoro.cattle.entity.AnalysisMixBean;
import com.brivoro.cattle.entity.DeviceBean;
import com.brivoro.cattle.http.CallServer;
import com.brivoro.cattle.http.HttpListener;
import com.brivoro.cattle.http.HttpServer;
import com.brivoro.cattle.task.LoveTask;
import com.brivoro.cattle.ui.activity.base.BaseActivity;
import com.brivoro.cattle.ui.impl.ToolBarClick;
import com.brivoro.cattle.utils.DateTimeUtils;
import com.brivoro.cattle.utils.JSONUtils;
import com.github.mikephil.charting.charts.CombinedChart;
import com.github.mikephil.charting.components.AxisBase;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.CombinedData;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;
import com.github.mikephil.charting.formatter.IAxisValueFormatter;
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;
import com.yanzhenjie.nohttp.NoHttp;
import com.yanzhenjie.nohttp.RequestMethod;
import com.yanzhenjie.nohttp.rest.Request;
import com.yanzhenjie.nohttp.rest.Response;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONArray;

/**
 * The toolbar's back arrow finishes the screen; the two right-side toolbar callbacks do nothing.
 */
public class AnalysisDataActivity extends BaseActivity implements ToolBarClick {
    /**
     * Also the intent extra key under which the caller must put the DeviceBean that initData
     * reads.
     */
    public static final String TAG = "[AnalysisDataActivity]";

    /**
     * Set from the intent in initData; its id goes into every request URL and its nickname becomes
     * the toolbar title.
     */
    public DeviceBean device;
    /**
     * ll_has holds the charts and ll_no the empty state; setViewVisible shows exactly one of them.
     */
    private LinearLayout ll_no, ll_has;
    private TextView tv_day, tv_week;
    private CheckBox cb_activity, cb_behavior_0, cb_behavior_1, cb_behavior_2, cb_behavior_3, cb_behavior_4;
    private TextView tv_activity_time, tv_behavoir_time;
    private CombinedChart combinedChart;
    private CombinedChart combinedChart_behavoir;

    /**
     * Range selector: 0 = day, 1 = week, 2 = month in the request's time parameter. The x-axis
     * formatters read this field each time they produce a label, so a change also alters how x
     * values are printed on the next redraw.
     */
    private int type = 0;

    /**
     * One entry per list in activitys, each carrying the matching behavior and love lists; rebuilt
     * from scratch in handleAnalysisBehaviorData after every behavior reply.
     */
    private ArrayList<AnalysisMixBean> mixed = null;
    /**
     * Each reply handler clears its list and adds the whole parsed reply as one element, so these
     * three lists hold at most one inner list each.
     */
    private ArrayList<ArrayList<AnalysisActivityBean>> activitys = null;
    private ArrayList<ArrayList<AnalysisBean>> behaviors = null;
    private ArrayList<ArrayList<AnalysisLoveBean>> loves = null;


    /**
     * Index 0 is 1 when the rumination share line is added to the activity chart; it starts at 0,
     * so that line stays hidden until cb_activity is checked. getValuesByListBehavior also reads
     * it and leaves every share at 0 while it is 0.
     */
    private int[] switcher_activity = new int[]{0};
    /**
     * One flag per behavior category, indexes 0 to 4 = the rumination, eat, other_low,
     * other_medium and other_hight counts; 1 keeps that category's share and its stacked band. All
     * five start at 1.
     */
    private int[] switcher_behavior = new int[]{1, 1, 1, 1, 1};

    /**
     * Inflates the layout, sets up the toolbar and routes the day/week tab clicks to
     * clickListener; chart styling is done in initData.
     */
    @Override
    protected void initView(Bundle savedInstanceState) {
        setContentView(R.layout.activity_analysis_data);
        setToolBar();
        ll_no = (LinearLayout) findViewById(R.id.ll_no);
        ll_has = (LinearLayout) findViewById(R.id.ll_has);
        tv_day = (TextView) findViewById(R.id.tv_day);
        tv_day.setOnClickListener(this);
        tv_week = (TextView) findViewById(R.id.tv_week);
        tv_week.setOnClickListener(this);
        initAnalysisView();
    }

    /**
     * true shows the chart panel and hides the empty-state panel; false does the reverse.
     */
    private void setViewVisible(boolean show) {
        if (show) {
            ll_has.setVisibility(View.VISIBLE);
            ll_no.setVisibility(View.GONE);
        } else {
            ll_has.setVisibility(View.GONE);
            ll_no.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Each check box only writes its flag and redraws the matching chart from datas; nothing is
     * requested again, so toggling works on the data already downloaded.
     */
    private void initAnalysisView() {
        cb_activity = (CheckBox) findViewById(R.id.cb_activity);
        // Redrawing through setCombinedChartData rebuilds every line set and starts a new love
        // task; the earlier task's result is then dropped by the currentLoveListener check.
        cb_activity.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    switcher_activity[0] = 1;
                } else {
                    switcher_activity[0] = 0;
                }
                // datas stays null until the first successful draw, so a toggle before data
                // arrives only changes the flag, which the next draw then uses.
                if (datas != null)
                    setCombinedChartData(combinedChart, datas);
            }
        });
        cb_behavior_0 = (CheckBox) findViewById(R.id.cb_behavior_0);
        // The behavior boxes also redraw from datas, the pair last drawn on the activity chart;
        // setCombinedChartDataBehavior itself never writes that field.
        cb_behavior_0.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    switcher_behavior[0] = 1;
                } else {
                    switcher_behavior[0] = 0;
                }
                if (datas != null)
                    setCombinedChartDataBehavior(combinedChart_behavoir, datas);
            }
        });
        cb_behavior_1 = (CheckBox) findViewById(R.id.cb_behavior_1);
        cb_behavior_1.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    switcher_behavior[1] = 1;
                } else {
                    switcher_behavior[1] = 0;
                }
                if (datas != null)
                    setCombinedChartDataBehavior(combinedChart_behavoir, datas);
            }
        });
        cb_behavior_2 = (CheckBox) findViewById(R.id.cb_behavior_2);
        cb_behavior_2.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    switcher_behavior[2] = 1;
                } else {
                    switcher_behavior[2] = 0;
                }
                if (datas != null)
                    setCombinedChartDataBehavior(combinedChart_behavoir, datas);
            }
        });
        cb_behavior_3 = (CheckBox) findViewById(R.id.cb_behavior_3);
        cb_behavior_3.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    switcher_behavior[3] = 1;
                } else {
                    switcher_behavior[3] = 0;
                }
                if (datas != null)
                    setCombinedChartDataBehavior(combinedChart_behavoir, datas);
            }
        });
        cb_behavior_4 = (CheckBox) findViewById(R.id.cb_behavior_4);
        cb_behavior_4.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    switcher_behavior[4] = 1;
                } else {
                    switcher_behavior[4] = 0;
                }
                if (datas != null)
                    setCombinedChartDataBehavior(combinedChart_behavoir, datas);
            }
        });
        // These labels show the first date, or a first~last range, of the activity and behavior
        // rows drawn.
        tv_activity_time = (TextView) findViewById(R.id.tv_activity_time);
        tv_behavoir_time = (TextView) findViewById(R.id.tv_behavoir_time);
        // BEGIN: ACTIVITY
        combinedChart = (CombinedChart) findViewById(R.id.combinedChart);
        // END: ACTIVITY
        // BEGIN: BEHAVIOR
        combinedChart_behavoir = (CombinedChart) findViewById(R.id.combinedChart_behavior);
        // END: BEHAVIOR
    }

    /**
     * Placeholder toolbar with the back arrow and an empty title; initData repeats the call with
     * the device nickname once the DeviceBean has been read.
     */
    @Override
    protected void initToolBar() {
        setBarStyle(getResources().getDrawable(R.drawable.selector_back_arrow), "", "", null, visible
                , visible, invisible, gone);
        this.setToolbarClick(this);
    }

    @Override
    protected void initData() {
        // The caller must put a DeviceBean under TAG; without it getSerializableExtra returns null
        // and reading device.nickname on the next line throws.
        device = (DeviceBean) getIntent().getSerializableExtra(TAG);
        setBarStyle(getResources().getDrawable(R.drawable.selector_back_arrow), device.nickname, "", null, visible
                , visible, invisible, gone);
        // The lists are created before refresh because every reply handler calls clear() on them
        // first.
        mixed = new ArrayList<>();
        activitys = new ArrayList<>();
        behaviors = new ArrayList<>();
        loves = new ArrayList<>();
        // Both charts get the same styling from initCombinedChart, including the fixed 0–1 right
        // axis and the type-dependent x labels.
        initCombinedChart(combinedChart);
        initCombinedChart(combinedChart_behavoir);
        // Starts the request chain with type still at 0, so the first load asks for the day range.
        refresh(device, type);
    }

    /**
     * Receives the clicks registered on tv_day and tv_week in initView; any other id is ignored.
     */
    @Override
    protected void clickListener(View v) {
        switch (v.getId()) {
            case R.id.tv_day:
                showTimeStyle(0);
                break;
            case R.id.tv_week:
                showTimeStyle(1);
                break;
            default:
                break;
        }
    }

    /**
     * Greys both tabs before highlighting the chosen one, so exactly one tab looks selected for
     * position 0 or 1, and none for any other value.
     */
    private void showTimeStyle(int position) {
        tv_day.setBackgroundResource(R.drawable.shape_gray);
        tv_day.setTextColor(activity.getResources().getColor(R.color.text_gray_66));
        tv_week.setBackgroundResource(R.drawable.shape_gray);
        tv_week.setTextColor(activity.getResources().getColor(R.color.text_gray_66));
        switch (position) {
            case 0:
                tv_day.setBackgroundResource(R.drawable.shape_blue);
                tv_day.setTextColor(activity.getResources().getColor(R.color.white));
                break;
            case 1:
                tv_week.setBackgroundResource(R.drawable.shape_blue);
                tv_week.setTextColor(activity.getResources().getColor(R.color.white));
                break;
            default:
                break;
        }
        type = position;
        // Granularity is the minimum step between x labels. 86400 is the number of seconds in a
        // day and 60 in a minute, so with x values in seconds week labels are at least a day apart
        // and day labels at least a minute apart. Both charts get the same value so their labels
        // stay in step.
        if (type == 1) {
            combinedChart.getXAxis().setGranularity(86400.0f);
            combinedChart_behavoir.getXAxis().setGranularity(86400.0f);
        } else {
            combinedChart.getXAxis().setGranularity(60.0f);
            combinedChart_behavoir.getXAxis().setGranularity(60.0f);
        }
        // A tab click reloads the whole chain for the new range, even when the same tab is clicked
        // again; the charts keep their old data until the chain reaches handleAnalysisLoveData.
        refreshActivity(device, type);
    }

    /**
     * Only the activity request is sent here; the behavior and loving requests follow from the
     * reply handlers.
     */
    private void refresh(DeviceBean device, int type) {
        refreshActivity(device, type);
    }

    /**
     * Maps type to the range word of the query (day, week or month); any other value leaves it
     * empty. The reply goes to httpAnalysisActivityListener, which continues the chain.
     */
    public void refreshActivity(DeviceBean device, int type) {
        String time = "";
        switch (type) {
            case 0:
                time = "day";
                break;
            case 1:
                time = "week";
                break;
            case 2:
                time = "month";
                break;
            default:
                break;
        }
        String url = HttpServer.GetSigleAnalysisDataActivity(device.id, time);
        Request<String> request = NoHttp.createStringRequest(url, RequestMethod.GET);
        request.setHeader("X-Druid-Authentication", CamelApp.mInstance.token());// 添加到请求头。
        CallServer.getRequestInstance().add(activity, 0, request, httpAnalysisActivityListener, false, false);
    }

    /**
     * Same range mapping as refreshActivity, against the behavior endpoint; called from
     * handleActivityData only after an activity reply yielded a list.
     */
    public void refreshBehavior(DeviceBean device, int type) {
        String time = "";
        switch (type) {
            case 0:
                time = "day";
                break;
            case 1:
                time = "week";
                break;
            case 2:
                time = "month";
                break;
            default:
                break;
        }
        String url = HttpServer.GetSigleAnalysisDataBehavior(device.id, time);
        Request<String> request = NoHttp.createStringRequest(url, RequestMethod.GET);
        request.setHeader("X-Druid-Authentication", CamelApp.mInstance.token());// 添加到请求头。
        CallServer.getRequestInstance().add(activity, 0, request, httpAnalysisBehaviorListener, false, true);
    }

    /**
     * Same range mapping against the loving endpoint; called at the end of
     * handleAnalysisBehaviorData, so it always follows the behavior step.
     */
    public void refreshLoving(DeviceBean device, int type) {
        String time = "";
        switch (type) {
            case 0:
                time = "day";
                break;
            case 1:
                time = "week";
                break;
            case 2:
                time = "month";
                break;
            default:
                break;
        }
        String url = HttpServer.GetSigleAnalysisDataLoving(device.id, time);
        Request<String> request = NoHttp.createStringRequest(url, RequestMethod.GET);
        request.setHeader("X-Druid-Authentication", CamelApp.mInstance.token());// 添加到请求头。
        CallServer.getRequestInstance().add(activity, 0, request, httpAnalysisLovingListener, false, false);
    }

    /**
     * Only this first step hides the data panel on a non-200 code or on failure. A failed behavior
     * or loving request leaves the panel as it was; a loving reply that can't be read hides it.
     */
    private HttpListener<String> httpAnalysisActivityListener = new HttpListener<String>() {
        @Override
        public void onSucceed(int what, Response<String> response) {
            int responseCode = response.getHeaders().getResponseCode();
            if (responseCode == 200) {
                // A HEAD reply has no body to parse, so it ends the step without touching the
                // panel.
                if (RequestMethod.HEAD == response.request().getRequestMethod())
                    return;
                // Exceptions from reading the body are dropped here; handleActivityData catches
                // its own parse errors and hides the panel itself.
                try {
                    String jsonStr = response.get();
                    handleActivityData(jsonStr);
                } catch (Exception e) {
                }
            } else {
                setViewVisible(false);
            }
        }

        @Override
        public void onFailed(int what, Response<String> response) {
            // Any failure, whatever its response code, shows the empty-state panel.
            int responseCode = response.getHeaders().getResponseCode();
            setViewVisible(false);
        }
    };

    /**
     * A non-200 reply or a failure ends the chain here: no loving request is sent and both charts
     * keep what they showed before.
     */
    private HttpListener<String> httpAnalysisBehaviorListener = new HttpListener<String>() {
        @Override
        public void onSucceed(int what, Response<String> response) {
            int responseCode = response.getHeaders().getResponseCode();
            if (responseCode == 200) {
                if (RequestMethod.HEAD == response.request().getRequestMethod())
                    return;
                try {

                    String jsonStr = response.get();
                    // handleBehaviorData does not catch errors from the pairing step, so an
                    // exception there, such as get(0) on an empty list, ends in this empty catch
                    // and the loving request is never sent.
                    handleBehaviorData(jsonStr);
                } catch (Exception e) {

                }
            }
        }

        @Override
        public void onFailed(int what, Response<String> response) {
            int responseCode = response.getHeaders().getResponseCode();
        }
    };

    /**
     * As with the behavior step, a non-200 reply or a failure leaves the charts unchanged; parsing
     * and drawing errors are caught inside handleLovingData.
     */
    private HttpListener<String> httpAnalysisLovingListener = new HttpListener<String>() {
        @Override
        public void onSucceed(int what, Response<String> response) {
            int responseCode = response.getHeaders().getResponseCode();
            if (responseCode == 200) {
                if (RequestMethod.HEAD == response.request().getRequestMethod())
                    return;
                try {
                    String jsonStr = response.get();
                    handleLovingData(jsonStr);
                } catch (Exception e) {

                }
            }
        }

        @Override
        public void onFailed(int what, Response<String> response) {
            int responseCode = response.getHeaders().getResponseCode();
        }
    };

    @Override
    public void leftImgClick() {
        finish();
    }

    @Override
    public void rightImgClick() {

    }

    @Override
    public void rightTextClick() {

    }

    /**
     * Decides the panel's visibility before anything is drawn: a parsed list shows the charts and
     * asks for behavior data, no list shows the empty state.
     */
    private void handleActivityData(String content) {
        try {
            activitys.clear();
            JSONArray jsonArray = new JSONArray(content);
            ArrayList<AnalysisActivityBean> arrays = JSONUtils.getAnalysisActivityArrays(jsonArray);
            // A null result means the converter produced no list; an empty list still counts as
            // present and is added.
            if (arrays != null) {
                activitys.add(arrays);

            }
            // Because of the add above, this tests whether a list came back at all, not whether it
            // has rows. An empty list passes, and the get(0) in handleAnalysisBehaviorData then
            // throws.
            if (activitys.size() > 0) {
                refreshBehavior(device, type);
                setViewVisible(true);
            } else {
                // Drops the previous pairs; datas and the charts stay as they were, behind the
                // hidden panel.
                mixed.clear();
                setViewVisible(false);
            }
        } catch (Exception e) {
            // A body that is not a JSON array lands here and hides the charts.
            setViewVisible(false);
        }
    }

    /**
     * Parse failures are swallowed, leaving behaviors empty, and the pairing step still runs, so
     * the loving request is sent even when the behavior reply could not be read.
     */
    private void handleBehaviorData(String content) {
        try {
            behaviors.clear();
            JSONArray jsonArray = new JSONArray(content);
            ArrayList<AnalysisBean> beans = JSONUtils.getAnalysisArrays(jsonArray);
            if (beans != null) {
                behaviors.add(beans);
            }
        } catch (Exception e) {
        }
        handleAnalysisBehaviorData();
    }

    /**
     * For each activity list, finds the first behavior list with the same device_id and stores
     * both in a new AnalysisMixBean; without a match the bean keeps whatever behaviors value
     * AnalysisMixBean starts with.
     */
    private void handleAnalysisBehaviorData() {
        mixed.clear();
        for (int i = 0; i < activitys.size(); i++) {
            AnalysisMixBean mixBean = new AnalysisMixBean();
            mixBean.activitys = activitys.get(i);
            String deviceId;
            // The device id is taken from the second row when there are two or more rows, else
            // from the first; the behavior and love lists use the same rule, so like positions are
            // compared. A one-row list uses row 0, and an empty list throws here.
            if (mixBean.activitys.size() > 1) {
                deviceId = mixBean.activitys.get(1).device_id;
            } else {
                deviceId = mixBean.activitys.get(0).device_id;
            }
            for (int j = 0; j < behaviors.size(); j++) {
                ArrayList<AnalysisBean> behavior = behaviors.get(j);
                String deviceId_;
                if (behavior.size() > 1) {
                    deviceId_ = behavior.get(1).device_id;
                } else {
                    deviceId_ = behavior.get(0).device_id;
                }
                // equals is called on the behavior side, so a null device_id in that row throws.
                if (deviceId_.equals(deviceId)) {
                    mixBean.behaviors = behavior;
                    break;
                }
            }
            mixed.add(mixBean);
        }
        // The loving request is sent only after mixed has been rebuilt, because
        // handleAnalysisLoveData attaches its lists to these pairs.
        refreshLoving(device, type);
    }

    /**
     * Any exception, from parsing or from the pairing and drawing in handleAnalysisLoveData, sets
     * datas to null so check box toggles stop redrawing, and shows the empty state.
     */
    private void handleLovingData(String content) {
        try {
            loves.clear();
            JSONArray jsonArray = new JSONArray(content);
            ArrayList<AnalysisLoveBean> beans = JSONUtils.getAnalysisLoveArrays(jsonArray);
            if (beans != null) {
                loves.add(beans);
            }
            // Runs inside the try, so an exception while drawing the charts is also caught below.
            handleAnalysisLoveData();
        } catch (Exception e) {
            datas = null;
            setViewVisible(false);
        }
    }

    /**
     * Attaches to each pair the first love list whose device_id matches, using the same
     * row-1-else-row-0 rule, then draws only mixed.get(0) on both charts. A pair without a match
     * keeps AnalysisMixBean's starting loves value.
     */
    private void handleAnalysisLoveData() {

        for (int i = 0; i < mixed.size(); i++) {
            AnalysisMixBean mixBean = mixed.get(i);
            String deviceId;
            if (mixBean.activitys.size() > 1) {
                deviceId = mixBean.activitys.get(1).device_id;
            } else {
                deviceId = mixBean.activitys.get(0).device_id;
            }
            for (int j = 0; j < loves.size(); j++) {
                ArrayList<AnalysisLoveBean> loveList = loves.get(j);
                String deviceId_;
                if (loveList.size() > 1) {
                    deviceId_ = loveList.get(1).device_id;
                } else {
                    deviceId_ = loveList.get(0).device_id;
                }
                if (deviceId_.equals(deviceId)) {
                    mixBean.loves = loveList;
                    break;
                }
            }
        }
        //第一条：
        if (mixed.size() > 0) {
            // Only the first pair is drawn; setCombinedChartData also records it in datas for
            // later check box redraws.
            AnalysisMixBean mix = mixed.get(0);
            setCombinedChartData(combinedChart, mix);
            setCombinedChartDataBehavior(combinedChart_behavoir, mix);
        }
    }

    /**
     * Shared styling for both charts: the left axis is off and every set is bound to the right
     * axis, fixed to 0–1 and printed as a percentage; only horizontal zoom and dragging are
     * allowed.
     */
    private void initCombinedChart(CombinedChart combinedChart) {
        // background color
        combinedChart.setBackgroundResource(R.color.wave_background);
        combinedChart.setDrawGridBackground(false);
        combinedChart.setNoDataText("");
        combinedChart.getDescription().setEnabled(false);
        combinedChart.setDrawBorders(false);
        YAxis axisLeft = combinedChart.getAxisLeft();
        axisLeft.setEnabled(false);
        combinedChart.setScaleYEnabled(false);
        combinedChart.setScaleXEnabled(true);
        YAxis y = combinedChart.getAxisRight();
        y.setEnabled(true);
        y.setDrawAxisLine(false);//轴所在
        y.setDrawGridLines(true);//画网格？
        y.setTextColor(activity.getResources().getColor(R.color.wave_font));
        y.setTextSize(10);
        // Minimum 0, maximum 1 and a forced count of 5 place the labels at 0, 0.25, 0.5, 0.75 and
        // 1, printed as 0%, 25%, 50%, 75% and 100%.
        y.setAxisMinimum(0);
        y.setAxisMaximum(1);
        y.setAxisMaxValue(1);
        y.setLabelCount(5, true);//个数锁死
        XAxis x = combinedChart.getXAxis();
        x.setDrawAxisLine(false);//轴所在
        x.setDrawGridLines(false);//画网格
        x.setPosition(XAxis.XAxisPosition.BOTTOM);//坐标显示位置
        x.setAxisLineColor(activity.getResources().getColor(R.color.wave_font));
        x.setTextColor(activity.getResources().getColor(R.color.wave_font));
        x.setTextSize(10);
        // Extra space added past the automatically computed x minimum, in x units.
        x.setSpaceMin(5);
        combinedChart.setTouchEnabled(true);
        combinedChart.setDragEnabled(true);
        combinedChart.setPinchZoom(false);
        combinedChart.setDrawValueAboveBar(false);
        Legend l = combinedChart.getLegend();
        l.setEnabled(false);
        combinedChart.getAxisRight().setValueFormatter(new IAxisValueFormatter() {

            @Override
            public String getFormattedValue(float value, AxisBase axis) {
                // Scales the 0–1 value to percent and truncates toward zero: 0.75 gives 75%, while
                // 0.2899 gives 28%.
                int vv = new Float(value * 100).intValue();
                return vv + "%";
            }
        });
        combinedChart.getXAxis().setValueFormatter(new IAxisValueFormatter() {

            @Override
            public String getFormattedValue(float value, AxisBase axis) {
                // The x value is cut to an int timestamp and formatted according to type, read at
                // call time: DateTimeUtils.getTimeStampToHour for day, getTimeStampToDay for week,
                // getTimeStampToMonthDay for month.
                int index = new Float(value).intValue();
                String formate = "" + value;
                try {
                    switch (type) {
                        case 0:
                            formate = DateTimeUtils.getTimeStampToHour(index);
                            break;
                        case 1:
                            formate = DateTimeUtils.getTimeStampToDay(index);
                            break;
                        case 2:
                            formate = DateTimeUtils.getTimeStampToMonthDay(index);
                            break;

                        default:
                            break;
                    }
                } catch (Exception e) {
                    // A formatting error gives an empty label instead of failing the draw; a type
                    // outside 0–2 keeps the raw float text.
                    formate = "";
                }
                return formate;
            }
        });
        // Line sets are drawn before bar sets; only line data is ever set on these charts.
        combinedChart.setDrawOrder(new CombinedChart.DrawOrder[]{CombinedChart.DrawOrder.LINE,
                CombinedChart.DrawOrder.BAR});
    }

    /**
     * Same styling as initCombinedChart, except that the right axis uses setAxisMinValue and
     * setAxisMaxValue with no forced label count, and the view is reset to full zoom with
     * fitScreen at the end.
     */
    private void initCombinedChartBehavior(CombinedChart chart) {
        // background color
        chart.setBackgroundResource(R.color.wave_background);
        chart.setDrawGridBackground(false);
        chart.setNoDataText("");
        chart.getDescription().setEnabled(false);
        chart.setDrawBorders(false);
        YAxis axisLeft = chart.getAxisLeft();
        axisLeft.setEnabled(false);
        chart.setScaleYEnabled(false);
        chart.setScaleXEnabled(true);
        YAxis y = chart.getAxisRight();
        y.setEnabled(true);
        y.setDrawAxisLine(false);//轴所在
        y.setDrawGridLines(true);//画网格？
        y.setTextColor(activity.getResources().getColor(R.color.wave_font));
        y.setTextSize(10);
        y.setAxisMinValue(0);
        y.setAxisMaxValue(1);
        XAxis x = chart.getXAxis();
        x.setDrawAxisLine(false);//轴所在
        x.setDrawGridLines(false);//画网格
        x.setPosition(XAxis.XAxisPosition.BOTTOM);//坐标显示位置
        x.setAxisLineColor(activity.getResources().getColor(R.color.wave_font));
        x.setTextColor(activity.getResources().getColor(R.color.wave_font));
        x.setTextSize(10);
        x.setSpaceMin(5);
        chart.setTouchEnabled(true);
        chart.setDragEnabled(true);
        chart.setPinchZoom(false);
        chart.setDrawValueAboveBar(false);
        Legend l = chart.getLegend();
        l.setEnabled(false);
        chart.getAxisRight().setValueFormatter(new IAxisValueFormatter() {

            @Override
            public String getFormattedValue(float value, AxisBase axis) {
                int vv = new Float(value * 100).intValue();
                return vv + "%";
            }
        });
        chart.getXAxis().setValueFormatter(new IAxisValueFormatter() {

            @Override
            public String getFormattedValue(float value, AxisBase axis) {
                int index = new Float(value).intValue();
                String formate = "" + value;
                try {
                    switch (type) {
                        case 0:
                            formate = DateTimeUtils.getTimeStampToHour(index);
                            break;
                        case 1:
                            formate = DateTimeUtils.getTimeStampToDay(index);
                            break;
                        case 2:
                            formate = DateTimeUtils.getTimeStampToMonthDay(index);
                            break;

                        default:
                            break;
                    }
                } catch (Exception e) {
                    formate = "";
                }
                return formate;
            }
        });
        chart.setDrawOrder(new CombinedChart.DrawOrder[]{CombinedChart.DrawOrder.LINE,
                CombinedChart.DrawOrder.BAR});
        chart.fitScreen();
    }

    /**
     * The pair last drawn on the activity chart: written by setCombinedChartData, set to null when
     * the loving step fails, and read by every check box listener.
     */
    private AnalysisMixBean datas = null;

    /**
     * Labels the activity period, then replaces the chart data with a freshly built LineData and
     * replays a one-second vertical animation.
     */
    private void setCombinedChartData(CombinedChart combinedChart, AnalysisMixBean datas) {
        // The first and last rows give the displayed range, so the rows are taken as ordered by
        // time. An empty activitys list makes get(0) throw before anything on screen changes.
        int timestamp_first = datas.activitys.get(0).time_num;
        int timestamp_last = datas.activitys.get(datas.activitys.size() - 1).time_num;
        String time = DateTimeUtils.getTimeStampToTimeDayYear(timestamp_first);
        // The second date is appended after "~" only when DateTimeUtils.isTwoDay returns true for
        // the pair.
        if (DateTimeUtils.isTwoDay(timestamp_first, timestamp_last)) {
            time += "~" + DateTimeUtils.getTimeStampToTimeDayYear(timestamp_last);
        }
        tv_activity_time.setText(time);
        CombinedData data = new CombinedData();
        // Storing the pair here is what lets the check box listeners redraw without a new request.
        this.datas = datas;
        data.setData(getLineData(datas));

        combinedChart.setData(data);
        combinedChart.invalidate();
        combinedChart.animateY(1000);
    }

    /**
     * Builds up to three line sets: the activity ratio, the rumination share when
     * switcher_activity[0] is 1, and a one-point cover set. It also starts the love task, whose
     * set arrives later and is appended to whatever the activity chart holds then.
     */
    private LineData getLineData(AnalysisMixBean mixBean) {
        /***
         * ACTIVITY
         * */
        ArrayList<Entry> values = new ArrayList<>();
        ArrayList<AnalysisActivityBean> activitys = mixBean.activitys;
        // Works on new beans with value filled in; the rows in mixBean.activitys are left
        // unchanged.
        ArrayList<AnalysisActivityBean> beans = getValuesByListActivity(activitys);
        try {
            for (int i = 0; i < beans.size(); i++) {
                AnalysisActivityBean bean = beans.get(i);
                // x is the row's time_num and y its 0–1 ratio, so the x-axis labels are built from
                // these timestamps.
                values.add(new Entry(bean.time_num, bean.value));
            }
        } catch (Exception e) {
        }
        LineDataSet set = new LineDataSet(values, "");
        set.setColor(activity.getResources().getColor(R.color.wave_line_green));
        set.setLineWidth(2.0f);
        // Fill is turned on but with alpha 0, so no area shows under the line.
        set.setDrawFilled(true);
        set.setFillAlpha(0);
        set.setDrawCircles(false);
        set.setDrawCircleHole(false);
        set.setValueTextSize(0.0f);
        set.setHighlightEnabled(false);
        set.setDrawValues(false);
        /***
         * BEHAVIOR
         * */
        ArrayList<AnalysisBean> behaviors = mixBean.behaviors;
        // Unlike the behavior chart's getValuesByList, this variant fills only vv[0], the
        // rumination share, and only while switcher_activity[0] is 1.
        ArrayList<AnalysisBehaviorBean> beansBehavior = getValuesByListBehavior(behaviors);
        ArrayList<Entry> valuesBeh = new ArrayList<>();
        try {
            for (int i = 0; i < beansBehavior.size(); i++) {
                float[] vv = beansBehavior.get(i).values;
                valuesBeh.add(new Entry(beansBehavior.get(i).time_num, vv[0]));
            }
        } catch (Exception e) {
        }
        LineDataSet set1 = new LineDataSet(valuesBeh, "");
        set1.setColor(activity.getResources().getColor(R.color.wave_line_blue));
        set1.setLineWidth(2.0f);
        set1.setDrawFilled(true);
        set1.setFillAlpha(0);
        set1.setDrawCircles(false);
        set1.setDrawCircleHole(false);
        set1.setValueTextSize(0.0f);
        set1.setHighlightEnabled(false);
        set1.setDrawValues(false);
        /***
         * 遮盖
         * */
        ArrayList<Entry> valuesBeh1 = new ArrayList<>();
        try {
            // The loop starts at the last index, so it adds one point: (last behavior time_num,
            // 1). With no rows the index is -1, get throws, and the catch leaves the set empty.
            // The point stretches the data's x range to that time.
            for (int i = beansBehavior.size() - 1; i < beansBehavior.size(); i++) {
                valuesBeh1.add(new Entry(beansBehavior.get(i).time_num, 1));
            }
        } catch (Exception e) {
        }
        LineDataSet set2 = new LineDataSet(valuesBeh1, "");
        set2.setColor(activity.getResources().getColor(R.color.transparent));
        set2.setLineWidth(2.0f);
        set2.setDrawFilled(true);
        set2.setDrawCircles(false);
        set2.setDrawCircleHole(false);
        set2.setValueTextSize(0.0f);
        set2.setHighlightEnabled(false);
        set2.setDrawValues(false);
        ArrayList<ILineDataSet> dataSets = new ArrayList<>();
        dataSets.add(set);
        // Set order is activity line, optional rumination line, then the cover set; the love set
        // is appended after these when its task finishes.
        if (switcher_activity[0] == 1) {
            dataSets.add(set1);
        }
        dataSets.add(set2);
        /***
         * LOVE
         * */
        getLoveLineDataTask(mixBean);
        // Every set is bound to the right axis, the only enabled y axis, so all share its fixed
        // 0–1 range.
        set.setAxisDependency(YAxis.AxisDependency.RIGHT);
        set1.setAxisDependency(YAxis.AxisDependency.RIGHT);
        set2.setAxisDependency(YAxis.AxisDependency.RIGHT);
        LineData lineData = new LineData(dataSets);
        return lineData;
    }

    /**
     * Copies each row and sets value to act_valid_num / act_total_num rounded to two decimals.
     * Example: 7 valid of 9 total gives 0.777…, formatted as "0.78" and parsed back to 0.78. A
     * total of 0 gives 0 instead of a division by zero.
     */
    private ArrayList<AnalysisActivityBean> getValuesByListActivity(ArrayList<AnalysisActivityBean> datas) {
        ArrayList<AnalysisActivityBean> values = new ArrayList<>();
        for (int i = 0; i < datas.size(); i++) {
            AnalysisActivityBean bean = datas.get(i);
            AnalysisActivityBean value = new AnalysisActivityBean();
            value.id = bean.id;
            value.device_id = bean.device_id;
            value.mark = bean.mark;
            value.nickname = bean.nickname;
            value.owner_id = bean.owner_id;
            value.time_num = bean.time_num;
            value.time_index = bean.time_index;
            value.act_valid_num = bean.act_valid_num;
            value.act_total_num = bean.act_total_num;
            value.survive = bean.survive;
            // Locale.US fixes the decimal separator to a dot, so Float.parseFloat can read the
            // formatted text back whatever the device locale.
            DecimalFormat df = new DecimalFormat("0.00", new DecimalFormatSymbols(Locale.US));
            String act_valid_num_str;
            float act_valid_num = 0;
            if (value.act_total_num != 0) {
                act_valid_num_str = df.format(value.act_valid_num / (float) value.act_total_num);
                act_valid_num = Float.parseFloat(act_valid_num_str);
            }
            value.value = act_valid_num;
            values.add(value);
        }
        return values;
    }

    /**
     * Copies the counts the same way as getValuesByList, but computes only the rumination share,
     * and only while switcher_activity[0] is 1; the other four slots of values stay 0.
     */
    private ArrayList<AnalysisBehaviorBean> getValuesByListBehavior(ArrayList<AnalysisBean> datas) {
        ArrayList<AnalysisBehaviorBean> values = new ArrayList<>();
        for (int i = 0; i < datas.size(); i++) {
            AnalysisBean bean = datas.get(i);
            AnalysisBehaviorBean value = new AnalysisBehaviorBean();
            value.time_num = bean.time_num;
            value.index = i;
            value.motion_rumination_num = bean.motion_rumination_num;
            // += adds each count onto the new bean's own field instead of assigning it.
            value.motion_eat_num += bean.motion_eat_num;
            value.motion_other_low_num += bean.motion_other_low_num;
            value.motion_other_medium_num += bean.motion_other_medium_num;
            value.motion_other_hight_num += bean.motion_other_hight_num;
            // 总和
            int count;
            // The denominator is the sum of all five counts. Example: 30, 20, 25, 15 and 10 give
            // count 100 and a rumination share of 0.30.
            count = value.motion_rumination_num + value.motion_eat_num + value.motion_other_low_num + value.motion_other_medium_num + value.motion_other_hight_num;
            // 得到最终结果集
            float[] vv = new float[]{0, 0, 0, 0, 0};
            DecimalFormat df = new DecimalFormat("0.00", new DecimalFormatSymbols(Locale.US));
            String motion_rumination_num_str;
            if (switcher_activity[0] == 1) {
                float motion_rumination_num = 0;
                if (count != 0) {
                    motion_rumination_num_str = df.format(value.motion_rumination_num / (float) count);
                    motion_rumination_num = Float.parseFloat(motion_rumination_num_str);
                }
                vv[0] = motion_rumination_num;
            }
            value.values = vv;
            values.add(value);
        }
        return values;
    }

    /**
     * Turns the love rows into a pulse line: y 1 from time_num to time_num + time_keep, 0 one unit
     * later, and zeros filled up to the next row's start. The line itself is transparent and the
     * area is filled with the wave_red_love drawable.
     */
    private LineDataSet getLoveLineData(AnalysisMixBean mixBean) {
        ArrayList<Entry> entries1 = new ArrayList<>();
        try {
            for (int index = 0; index < mixBean.loves.size(); index++) {
                if (mixBean.loves.size() > 0) {
                    AnalysisLoveBean love = mixBean.loves.get(index);
                    int time = love.time_num;
                    // Example: a row at 100 with time_keep 3 and the next row at 110 adds (100,1),
                    // (103,1) and (104,0), then the loop below adds zeros at 103 through 109, one
                    // per unit.
                    entries1.add(new Entry(time, 1F));
                    entries1.add(new Entry(love.time_keep + time, 1F));
                    entries1.add(new Entry(love.time_keep + 1 + time, 0F));
                    if (index + 1 < mixBean.loves.size()) {
                        AnalysisLoveBean love_last = mixBean.loves.get(index + 1);
                        int time_last = love_last.time_num;
                        for (int i = time + love.time_keep; i < time_last; i++) {
                            entries1.add(new Entry(i, 0F));
                        }
                    }
                }
            }
        } catch (Exception e) {
        }
        LineDataSet set = new LineDataSet(entries1, "");
        set.setColor(activity.getResources().getColor(R.color.transparent));
        set.setLineWidth(2.0f);
        set.setDrawFilled(true);
        set.setFillDrawable(activity.getResources().getDrawable(R.color.wave_red_love));
        set.setDrawCircles(false);
        set.setDrawCircleHole(false);
        set.setValueTextSize(0.0f);
        set.setHighlightEnabled(false);
        set.setDrawValues(false);
        set.setAxisDependency(YAxis.AxisDependency.RIGHT);
        return set;
    }

    /**
     * Identity of the latest love callback. Each new task replaces it, so a callback from an older
     * task compares unequal and its set is dropped.
     */
    private LoveTask.ILoveTask currentLoveListener = null;

    /**
     * Builds the love overlay off the UI thread on the shared thread pool. The callback comes
     * back on the UI thread, after the caller has set the new data on the chart, and adds the set
     * to that line data.
     */
    private void getLoveLineDataTask(AnalysisMixBean mixBean) {
        LoveTask.ILoveTask iLoveTask = new LoveTask.ILoveTask() {
            @Override
            public void LoveSuccess(LineDataSet set) {
                // The set is appended only when the chart already has line sets and this is the
                // latest task. It is added to the activity chart only, never to the behavior chart.
                int count = combinedChart.getLineData().getDataSetCount();
                if (count > 0 && this == currentLoveListener) {
                    combinedChart.getLineData().addDataSet(set);
                    combinedChart.getData().notifyDataChanged();
                    combinedChart.notifyDataSetChanged();
                    combinedChart.invalidate();
                }
            }
        };
        // Set before the task starts, so any earlier task still running is superseded from this
        // point on.
        currentLoveListener = iLoveTask;
        LoveTask task = new LoveTask(activity, iLoveTask, mixBean);
        // THREAD_POOL_EXECUTOR lets tasks run in parallel instead of queueing behind other
        // AsyncTasks on the default serial executor; the currentLoveListener check keeps only the
        // newest result.
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Same period label and redraw as setCombinedChartData, built from the behavior rows for the
     * stacked chart; it does not write datas.
     */
    private void setCombinedChartDataBehavior(CombinedChart combinedChart, AnalysisMixBean datas) {
        // Needs a non-empty behaviors list: an empty one throws on get(0), and a null one on the
        // call itself.
        int timestamp_first = datas.behaviors.get(0).time_num;
        int timestamp_last = datas.behaviors.get(datas.behaviors.size() - 1).time_num;
        String time = DateTimeUtils.getTimeStampToTimeDayYear(timestamp_first);
        if (DateTimeUtils.isTwoDay(timestamp_first, timestamp_last)) {
            time += "~" + DateTimeUtils.getTimeStampToTimeDayYear(timestamp_last);
        }
        tv_behavoir_time.setText(time);
        CombinedData data = new CombinedData();
        data.setData(getLineDataBehavior(datas));

        combinedChart.setData(data);
        combinedChart.invalidate();
        combinedChart.animateY(1000);
    }

    /**
     * Draws the five shares as stacked areas: set k holds the running sum of shares 0 to k, and
     * each set is filled opaque down to the bottom.
     */
    private LineData getLineDataBehavior(AnalysisMixBean mixBean) {
        /**
         * behavoir 数据转换
         * */
        ArrayList<AnalysisBean> behaviors = mixBean.behaviors;
        // getValuesByList fills only the slots whose check box is on; unchecked slots are 0, so
        // they add nothing to the sums below.
        ArrayList<AnalysisBehaviorBean> beansBehavior = getValuesByList(behaviors);

        /***
         * SET0 反刍
         * */

        ArrayList<Entry> valuesBeh = new ArrayList<>();
        try {
            for (int i = 0; i < beansBehavior.size(); i++) {
                float[] vv = beansBehavior.get(i).values;
                valuesBeh.add(new Entry(beansBehavior.get(i).time_num, vv[0]));
            }
        } catch (Exception e) {
        }
        LineDataSet set0 = new LineDataSet(valuesBeh, "");
        set0.setColor(activity.getResources().getColor(R.color.wave_behavior_fachu));
        set0.setLineWidth(2.0f);
        set0.setDrawFilled(true);
        set0.setFillColor(activity.getResources().getColor(R.color.wave_behavior_fachu));
        // Alpha 255 makes each fill opaque, which the drawing order chosen below relies on.
        set0.setFillAlpha(255);
        set0.setDrawCircles(false);
        set0.setDrawCircleHole(false);
        set0.setValueTextSize(0.0f);
        set0.setHighlightEnabled(false);
        set0.setDrawValues(false);
        /***
         * SET1 反刍+采食
         * */
        ArrayList<Entry> valuesBeh1 = new ArrayList<>();
        try {
            for (int i = 0; i < beansBehavior.size(); i++) {
                float[] vv = beansBehavior.get(i).values;
                // Example: shares 0.30, 0.20, 0.25, 0.15 and 0.10 give set0 0.30, set1 0.50, set2
                // 0.75, set3 0.90 and set4 1.00; the visible bands between them are the single
                // shares.
                valuesBeh1.add(new Entry(beansBehavior.get(i).time_num, vv[0] + vv[1]));
            }
        } catch (Exception e) {
        }
        LineDataSet set1 = new LineDataSet(valuesBeh1, "");
        set1.setColor(activity.getResources().getColor(R.color.wave_behavior_eat));
        set1.setLineWidth(2.0f);
        set1.setDrawFilled(true);
        set1.setFillColor(activity.getResources().getColor(R.color.wave_behavior_eat));
        set1.setFillAlpha(255);
        set1.setDrawCircles(false);
        set1.setDrawCircleHole(false);
        set1.setValueTextSize(0.0f);
        set1.setHighlightEnabled(false);
        set1.setDrawValues(false);
        /***
         * SET2 反刍+采食+弱活动量
         * */
        ArrayList<Entry> valuesBeh2 = new ArrayList<>();
        try {
            for (int i = 0; i < beansBehavior.size(); i++) {
                float[] vv = beansBehavior.get(i).values;
                valuesBeh2.add(new Entry(beansBehavior.get(i).time_num, vv[0] + vv[1] + vv[2]));
            }
        } catch (Exception e) {
        }
        LineDataSet set2 = new LineDataSet(valuesBeh2, "");
        set2.setColor(activity.getResources().getColor(R.color.wave_behavior_ruohuodong));
        set2.setLineWidth(2.0f);
        set2.setDrawFilled(true);
        set2.setFillColor(activity.getResources().getColor(R.color.wave_behavior_ruohuodong));
        set2.setFillAlpha(255);
        set2.setDrawCircles(false);
        set2.setDrawCircleHole(false);
        set2.setValueTextSize(0.0f);
        set2.setHighlightEnabled(false);
        set2.setDrawValues(false);
        /***
         * SET3 反刍+采食+弱活动量+正常活动量
         * */
        ArrayList<Entry> valuesBeh3 = new ArrayList<>();
        try {
            for (int i = 0; i < beansBehavior.size(); i++) {
                float[] vv = beansBehavior.get(i).values;
                valuesBeh3.add(new Entry(beansBehavior.get(i).time_num, vv[0] + vv[1] + vv[2] + vv[3]));
            }
        } catch (Exception e) {
        }
        LineDataSet set3 = new LineDataSet(valuesBeh3, "");
        set3.setColor(activity.getResources().getColor(R.color.wave_behavior_zhengchang));
        set3.setLineWidth(2.0f);
        set3.setDrawFilled(true);
        set3.setFillColor(activity.getResources().getColor(R.color.wave_behavior_zhengchang));
        set3.setFillAlpha(255);
        set3.setDrawCircles(false);
        set3.setDrawCircleHole(false);
        set3.setValueTextSize(0.0f);
        set3.setHighlightEnabled(false);
        set3.setDrawValues(false);
        /***
         * SET4 反刍+采食+弱活动量+正常活动量+强活动量
         * */
        ArrayList<Entry> valuesBeh4 = new ArrayList<>();
        try {
            for (int i = 0; i < beansBehavior.size(); i++) {
                float[] vv = beansBehavior.get(i).values;
                valuesBeh4.add(new Entry(beansBehavior.get(i).time_num, vv[0] + vv[1] + vv[2] + vv[3] + vv[4]));
            }
        } catch (Exception e) {
        }
        LineDataSet set4 = new LineDataSet(valuesBeh4, "");
        set4.setColor(activity.getResources().getColor(R.color.wave_behavior_qianghuodong));
        set4.setLineWidth(2.0f);
        set4.setDrawFilled(true);
        set4.setFillColor(activity.getResources().getColor(R.color.wave_behavior_qianghuodong));
        set4.setFillAlpha(255);
        set4.setDrawCircles(false);
        set4.setDrawCircleHole(false);
        set4.setValueTextSize(0.0f);
        set4.setHighlightEnabled(false);
        set4.setDrawValues(false);

        /**
         * 遮盖
         * */
        ArrayList<Entry> valuesBeh6 = new ArrayList<>();
        try {
            // As in getLineData, a single cover point at the last behavior time with y 1, or an
            // empty set when there are no rows.
            for (int i = beansBehavior.size() - 1; i < beansBehavior.size(); i++) {
                valuesBeh6.add(new Entry(beansBehavior.get(i).time_num, 1));
            }
        } catch (Exception e) {
        }
        LineDataSet set6 = new LineDataSet(valuesBeh6, "");
        set6.setColor(activity.getResources().getColor(R.color.transparent));
        set6.setLineWidth(2.0f);
        set6.setDrawFilled(true);
        set6.setDrawCircles(false);
        set6.setDrawCircleHole(false);
        set6.setValueTextSize(0.0f);
        set6.setHighlightEnabled(false);
        set6.setDrawValues(false);
        ArrayList<ILineDataSet> dataSets = new ArrayList<>();
        // Added from the largest sum down, so each smaller opaque area is drawn over the larger
        // one and only its own band of the larger one stays visible. Unchecked categories are left
        // out: with eat off, vv[1] is 0 and set2 becomes 0.30 + 0 + 0.25 = 0.55. The cover set is
        // always added last.
        if (switcher_behavior[4] == 1)
            dataSets.add(set4);
        if (switcher_behavior[3] == 1)
            dataSets.add(set3);
        if (switcher_behavior[2] == 1)
            dataSets.add(set2);
        if (switcher_behavior[1] == 1)
            dataSets.add(set1);
        if (switcher_behavior[0] == 1)
            dataSets.add(set0);

        dataSets.add(set6);
        set0.setAxisDependency(YAxis.AxisDependency.RIGHT);
        set1.setAxisDependency(YAxis.AxisDependency.RIGHT);
        set2.setAxisDependency(YAxis.AxisDependency.RIGHT);
        set3.setAxisDependency(YAxis.AxisDependency.RIGHT);
        set4.setAxisDependency(YAxis.AxisDependency.RIGHT);
        set6.setAxisDependency(YAxis.AxisDependency.RIGHT);

        LineData lineData = new LineData(dataSets);
        return lineData;
    }


    /**
     * 过滤出想要在界面展示的内容
     */
    private ArrayList<AnalysisBehaviorBean> getValuesByList(ArrayList<AnalysisBean> datas) {
        // For each row, copies the five counts, sums them, and stores each checked category's
        // share, rounded to two decimals, in values. Shares still divide by the sum of all five,
        // so unchecking a box does not enlarge the others.
        ArrayList<AnalysisBehaviorBean> values = new ArrayList<>();
        for (int i = 0; i < datas.size(); i++) {
            AnalysisBean bean = datas.get(i);
            AnalysisBehaviorBean value = new AnalysisBehaviorBean();
            value.index = i;
            value.time_num = bean.time_num;
            value.motion_rumination_num = bean.motion_rumination_num;
            value.motion_eat_num += bean.motion_eat_num;
            value.motion_other_low_num += bean.motion_other_low_num;
            value.motion_other_medium_num += bean.motion_other_medium_num;
            value.motion_other_hight_num += bean.motion_other_hight_num;
            // 总和
            int count;
            // Rounding means the shares need not sum to exactly 1: counts 1, 1, 1, 1 and 2 give
            // 0.17 × 4 + 0.33 = 1.01, and three equal counts give 0.33 × 3 = 0.99.
            count = value.motion_rumination_num + value.motion_eat_num + value.motion_other_low_num + value.motion_other_medium_num + value.motion_other_hight_num;
            // 得到最终结果集
            float[] vv = new float[]{0, 0, 0, 0, 0};
            // Locale.US keeps the dot as decimal separator so that Float.parseFloat reads each
            // formatted share back.
            DecimalFormat df = new DecimalFormat("0.00", new DecimalFormatSymbols(Locale.US));
            String motion_rumination_num_str;
            String motion_eat_num_str;
            String motion_other_low_num_str;
            String motion_other_medium_num_str;
            String motion_other_hight_num_str;
            // A row whose counts sum to 0 keeps all five shares at 0, so every stacked line drops
            // to the bottom at that time.
            if (count != 0) {
                if (switcher_behavior[0] == 1) {
                    motion_rumination_num_str = df.format(value.motion_rumination_num / (float) count);
                    float motion_rumination_num = Float.parseFloat(motion_rumination_num_str);
                    vv[0] = motion_rumination_num;
                }
                if (switcher_behavior[1] == 1) {
                    motion_eat_num_str = df.format(value.motion_eat_num / (float) count);
                    float motion_eat_num = Float.parseFloat(motion_eat_num_str);
                    vv[1] = motion_eat_num;
                }
                if (switcher_behavior[2] == 1) {
                    motion_other_low_num_str = df.format(value.motion_other_low_num / (float) count);
                    float motion_other_low_num = Float.parseFloat(motion_other_low_num_str);
                    vv[2] = motion_other_low_num;
                }
                if (switcher_behavior[3] == 1) {
                    motion_other_medium_num_str = df.format(value.motion_other_medium_num / (float) count);
                    float motion_other_medium_num = Float.parseFloat(motion_other_medium_num_str);
                    vv[3] = motion_other_medium_num;
                }
                if (switcher_behavior[4] == 1) {
                    motion_other_hight_num_str = df.format(value.motion_other_hight_num / (float) count);
                    float motion_other_hight_num = Float.parseFloat(motion_other_hight_num_str);
                    vv[4] = motion_other_hight_num;
                }
            }
            value.values = vv;
            values.add(value);
        }
        return values;
    }

}
