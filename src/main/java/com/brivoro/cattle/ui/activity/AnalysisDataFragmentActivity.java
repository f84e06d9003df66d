/*
 * Loads per-device analysis data from the server and draws it as two charts: an activity chart and
 * a stacked behavior chart, under a horizontal strip of devices and a filter popup. On start it
 * requests idle devices, and that reply triggers a default device search. The search reply fills
 * the strip and selects the first device. For the selected device, three GET requests are chained
 * (activity, then behavior, then loving), each reply sending the next. Their results are merged by
 * device id into `mixed`, and both charts are drawn from its first element. The fields `type` and
 * `curSearchDevice` and the two switch arrays steer every step, and checkbox changes redraw from
 * the last drawn data without a new request.
 */
package com.brivoro.cattle.ui.activity;

import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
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
import com.brivoro.cattle.ui.adapter.HorizontalAnalysisAdapter;
import com.brivoro.cattle.ui.impl.ToolBarClick;
import com.brivoro.cattle.ui.widgets.HorizontalListView;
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
import com.elbelix.library.bean.GroupBean;
import com.elbelix.library.expandtab.ExpandPopTabView;
import com.elbelix.library.expandtab.KeyValueBean;
import com.elbelix.library.expandtab.PopTwoListView;
import com.yanzhenjie.nohttp.NoHttp;
import com.yanzhenjie.nohttp.RequestMethod;
import com.yanzhenjie.nohttp.rest.Request;
import com.yanzhenjie.nohttp.rest.Response;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 数据分析界面
 */
public class AnalysisDataFragmentActivity extends BaseActivity implements ToolBarClick, PopTwoListView.OnSelectListener, ExpandPopTabView.ExpandListener, AdapterView.OnItemClickListener {

    /**
     * Static, so its value carries across activity instances. initData sets it; the idle-device
     * listener reads and clears it.
     */
    static boolean isFirstEnter = false;

    /**
     * Sets switcher_activity[0]. While it is on, the activity chart gains the rumination-share
     * line, and getValuesByListBehavior fills that line's values.
     */
    private CheckBox cb_activity;
    /**
     * cb_behavior_0 to cb_behavior_4 map one-to-one onto switcher_behavior[0] to [4], which pick
     * the five stacked bands of the behavior chart.
     */
    private CheckBox cb_behavior_0;
    private CheckBox cb_behavior_1;
    private CheckBox cb_behavior_2;
    private CheckBox cb_behavior_3;
    private CheckBox cb_behavior_4;

    /**
     * Date-range labels above the two charts, set from the first and last sample timestamps of the
     * drawn lists.
     */
    private TextView tv_activity_time, tv_behavoir_time;

    /**
     * combinedChart shows the activity ratio and the rumination share; combinedChart_behavoir
     * shows the stacked behavior shares. Both are configured by initCombinedChart with a fixed
     * 0..1 right axis.
     */
    private CombinedChart combinedChart;
    private CombinedChart combinedChart_behavoir;

    /**
     * The adapter is built on the searchDevices list itself, so the strip updates by clearing and
     * refilling that list and then calling notifyDataSetChanged.
     */
    private HorizontalListView listView;
    private HorizontalAnalysisAdapter adapter;

    /**
     * ll_header holds the device strip and is hidden when the search returns nothing or fails;
     * ll_has and ll_no are swapped by showDataView.
     */
    private LinearLayout ll_header, ll_no, ll_has;

    /**
     * Parsed replies for the current device. activitys, behaviors and loves each hold at most one
     * list, because every handler clears its list before adding; mixed pairs those lists up by
     * device id.
     */
    private ArrayList<AnalysisMixBean> mixed = null;
    private ArrayList<ArrayList<AnalysisActivityBean>> activitys = null;
    private ArrayList<ArrayList<AnalysisBean>> behaviors = null;
    private ArrayList<ArrayList<AnalysisLoveBean>> loves = null;

    //checkbox切换
    private int[] switcher_activity = {0};
    /**
     * 1 means the band is shown and its share is computed, 0 means it is hidden. Index order is
     * rumination, eat, low, medium and high motion, as in getValuesByList. switcher_activity
     * starts at 0 and these start at 1.
     */
    private int[] switcher_behavior = {1, 1, 1, 1, 1};

    private ExpandPopTabView expandableListView;
    private LinearLayout rl_header_pop;//pop

    /**
     * Devices returned by the last search, in reply order. Index 0 is selected after each search.
     */
    private ArrayList<DeviceBean> searchDevices = new ArrayList<>();

    /**
     * Handles the device-search reply. A 200 body goes to handleDeviceData. A non-200 code, an
     * exception while reading the body, or a failed request hides the device strip and shows the
     * empty view instead.
     */
    private HttpListener<String> httpDeviceListener = new HttpListener<String>() {

        @Override
        public void onSucceed(int what, Response<String> response) {
            // A 200 reply to a HEAD request has no body, so it is skipped and the views stay as
            // they were.
            if (response.getHeaders().getResponseCode() == 200) {
                if (RequestMethod.HEAD != response.request().getRequestMethod()) {
                    try {
                        String jsonStr = response.get();
                        handleDeviceData(jsonStr);
                    } catch (Exception e) {
                        ll_header.setVisibility(View.GONE);
                        showDataView(false);
                    }

                }
            } else {
                ll_header.setVisibility(View.GONE);
                showDataView(false);
            }
        }

        @Override
        public void onFailed(int what, Response<String> response) {
            response.getHeaders().getResponseCode();
            ll_header.setVisibility(View.GONE);
            showDataView(false);
        }
    };

    /**
     * Range chosen in the filter: 0 is day, 1 is week, 2 is month, as the refresh methods map it.
     * The x-axis formatters read this field at draw time, so changing it also changes how labels
     * are formatted on the next redraw.
     */
    private int type = 0;
    /**
     * Activity reply, the first link of the chain. handleActivityData parses it and, if a list
     * came back, requests behavior. Errors and non-200 codes are ignored, so the chain just stops
     * and the charts keep what they showed.
     */
    private HttpListener<String> httpAnalysisActivityListener = new HttpListener<String>() {

        @Override
        public void onSucceed(int what, Response<String> response) {
            if (response.getHeaders().getResponseCode() == 200) {
                if (RequestMethod.HEAD != response.request().getRequestMethod()) {
                    try {
                        String jsonStr = response.get();
                        handleActivityData(jsonStr);
                    } catch (Exception e) {
                    }
                }
            }
        }

        @Override
        public void onFailed(int what, Response<String> response) {
            response.getHeaders().getResponseCode();
        }
    };

    /**
     * Behavior reply, the second link. Errors stop the chain silently. Exceptions thrown later
     * inside handleAnalysisBehaviorData, such as reading an empty activity list, also land in this
     * catch.
     */
    private HttpListener<String> httpAnalysisBehaviorListener = new HttpListener<String>() {

        @Override
        public void onSucceed(int what, Response<String> response) {
            if (response.getHeaders().getResponseCode() == 200) {
                if (RequestMethod.HEAD != response.request().getRequestMethod()) {
                    try {
                        String jsonStr = response.get();
                        handleBehaviorData(jsonStr);
                    } catch (Exception e) {
                    }
                }
            }
        }

        @Override
        public void onFailed(int what, Response<String> response) {
            response.getHeaders().getResponseCode();
        }
    };

    /**
     * Loving reply, the last link. Unlike the other two links, every failure path here still calls
     * refreshListView, so the device strip is redrawn even when the charts are not.
     */
    private HttpListener<String> httpAnalysisLovingListener = new HttpListener<String>() {

        @Override
        public void onSucceed(int what, Response<String> response) {
            if (response.getHeaders().getResponseCode() == 200) {
                // A HEAD reply has no body to parse either, so it only redraws the strip.
                if (RequestMethod.HEAD == response.request().getRequestMethod()) {
                    refreshListView();
                } else {
                    try {
                        String jsonStr = response.get();
                        handleLovingData(jsonStr);
                    } catch (Exception e) {
                        refreshListView();
                    }
                }
            } else {
                refreshListView();
            }
        }

        @Override
        public void onFailed(int what, Response<String> response) {
            response.getHeaders().getResponseCode();
            refreshListView();
        }
    };

    private XAxis xAxis = null;

    /**
     * Last mix drawn on the activity chart. The checkbox listeners redraw from it; while it is
     * null, they only update the switch arrays.
     */
    private AnalysisMixBean datas = null;
    /**
     * Popup data rebuilt by initPop on each group reply: three top-level tabs and the child lists
     * under them.
     */
    private List<KeyValueBean> mParentLists = new ArrayList<>();//一级组
    private List<ArrayList> mChildrenListLists = new ArrayList<>();//属性组

    /**
     * Binds the views and wires the six checkboxes. Each listener sets one switch slot and, once
     * data has been drawn, rebuilds only its own chart from datas without a new request.
     */
    @Override
    protected void initView(Bundle savedInstanceState) {
        setContentView(R.layout.fragement_analysis);
        setToolBar();
        ll_header = (LinearLayout) findViewById(R.id.ll_header);

        ll_no = (LinearLayout) findViewById(R.id.ll_no);
        ll_has = (LinearLayout) findViewById(R.id.ll_has);
        rl_header_pop = (LinearLayout) findViewById(R.id.ll_parent);
        expandableListView = (ExpandPopTabView) findViewById(R.id.expandableListView);

        cb_activity = (CheckBox) findViewById(R.id.cb_activity);
        cb_activity.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    switcher_activity[0] = 1;
                } else {
                    switcher_activity[0] = 0;
                }
                // Redraws only the activity chart. Both getLineData's blue set and
                // getValuesByListBehavior's values read switcher_activity.
                if (datas != null)
                    setCombinedChartData(combinedChart, datas);
            }
        });
        cb_behavior_0 = (CheckBox) findViewById(R.id.cb_behavior_0);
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

        tv_activity_time = (TextView) findViewById(R.id.tv_activity_time);
        tv_behavoir_time = (TextView) findViewById(R.id.tv_behavoir_time);

        combinedChart = (CombinedChart) findViewById(R.id.combinedChart);
        combinedChart_behavoir = (CombinedChart) findViewById(R.id.combinedChart_behavior);

        listView = (HorizontalListView) findViewById(R.id.listView);
    }

    @Override
    protected void initToolBar() {
        // Bar with back arrow, title and filter text. The four visibility flags are reused by
        // showExpand and hideExpand, which change only the first flag and the arrow icon.
        setBarStyle(getResources().getDrawable(R.drawable.selector_back_arrow),
                "" + "分析", "" + "筛选", getResources().getDrawable(R.drawable.icon_bar_add), visible, visible, visible, gone);
        setToolbarClick(this);
        setRightTextColor(activity.getResources().getColor(R.color.white));
        setRightTextImage(R.drawable.icon_arrow_analysis_up);
    }

    /**
     * The lists and the adapter must exist before getUnBindCamel runs, because its reply leads
     * through clickChoose to handlers that clear and fill them.
     */
    @Override
    protected void initData() {
        mixed = new ArrayList<AnalysisMixBean>();
        activitys = new ArrayList<ArrayList<AnalysisActivityBean>>();
        behaviors = new ArrayList<ArrayList<AnalysisBean>>();
        loves = new ArrayList<ArrayList<AnalysisLoveBean>>();

        adapter = new HorizontalAnalysisAdapter(activity, searchDevices);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(this);

        initCombinedChart(combinedChart);
        initCombinedChart(combinedChart_behavoir);

        // Marks the first entry, so the idle-device reply triggers the default search once; the
        // listener clears the flag afterwards.
        isFirstEnter = true;
        getUnBindCamel();
    }

    @Override
    protected void clickListener(View v) {

    }

    @Override
    public void leftImgClick() {
        finish();
    }

    @Override
    public void rightImgClick() {

    }

    @Override
    public void rightTextClick() {
        showChooseDialog();
    }

    /**
     * Filter callback from the popup, also called directly on first entry with species -1, no
     * group and the day range. type is stored before the search so the later replies and the axis
     * formatters use the new range. isAll is not read.
     */
    @Override
    public void clickChoose(boolean isAll, int speciesType, GroupBean group, int type) {
        this.type = type;
        searchDevice(speciesType, group);
        // The week range spaces x labels at least 24*60*60 = 86400 units apart; the day and month
        // ranges use 60.
        if (type == 1) {
            combinedChart.getXAxis().setGranularity(24 * 60 * 60.0f);
            combinedChart_behavoir.getXAxis().setGranularity(24 * 60 * 60.0f);
        } else {
            combinedChart.getXAxis().setGranularity(60.0f);
            combinedChart_behavoir.getXAxis().setGranularity(60.0f);
        }
        // Scrolls the strip back to its start, in line with the first-device selection that
        // handleDeviceData makes.
        listView.scrollToIndex(0);
    }

    /**
     * Posts the filter as a JSON body. species is always sent, and survive is always -1. room_id
     * is sent only for a real group, because a null group or the synthetic 全部 entry from groupData
     * means no room filter. Example: first entry sends species -1 and survive -1 with no room_id.
     * A JSON exception is swallowed and no request goes out.
     */
    public void searchDevice(int speciesType, GroupBean group) {
        String url = HttpServer.SearchDevice();
        Request<String> request = NoHttp.createStringRequest(url, RequestMethod.POST);
        request.setHeader("X-Druid-Authentication", CamelApp.mInstance.token());// 传递请求头
        try {
            JSONObject jsonObjectAll = new JSONObject();
            if (group == null) {
                jsonObjectAll.put("species", speciesType);
            } else {
                if (group.id.equals("全部")) {
                    jsonObjectAll.put("species", speciesType);
                } else {
                    jsonObjectAll.put("room_id", group.id);
                    jsonObjectAll.put("species", speciesType);
                }
            }
            jsonObjectAll.put("survive", -1);
            String data = jsonObjectAll.toString();
            request.setDefineRequestBodyForJson(data);
            CallServer.getRequestInstance().add(activity, 0, request, httpDeviceListener, false, false);
        } catch (Exception e) {

        }
    }

    /**
     * Replaces searchDevices with the reply's devices, skipping entries the parser returns as
     * null, then selects index 0 and starts the per-device chain with the current type. On an
     * empty array the header is hidden and searchDevices.get(0) throws; the catch only prints the
     * trace, so no analysis request is sent.
     */
    public void handleDeviceData(String content) {

        searchDevices.clear();

        try {

            JSONArray jsonArray = new JSONArray(content);
            // Header visibility follows the array length, so a non-empty array shows the header
            // even if every entry then fails to parse.
            if (jsonArray.length() > 0) {
                ll_header.setVisibility(View.VISIBLE);
            } else {
                ll_header.setVisibility(View.GONE);
                showDataView(false);
            }
            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject jsonObject = jsonArray.optJSONObject(i);
                DeviceBean device = JSONUtils.getAnimalDevice(jsonObject);
                if (device != null)
                    searchDevices.add(device);//添加数据
            }
            adapter.setSelectIndex(0);
            adapter.notifyDataSetChanged();//通过一个外部方法控制如果你的Adapter的数据改变则调用这个方法

            // curSearchDevice must be set before refresh, because each handler in the chain reads
            // it to request the next part.
            curSearchDevice = searchDevices.get(0);
            refresh(curSearchDevice, type);

        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Starts the per-device chain. Only activity is requested here, because behavior and loving
     * are sent from the earlier handlers in turn.
     */
    private void refresh(DeviceBean device, int type) {
        refreshActivity(device, type);
    }

    /**
     * Maps type to the range word sent to the server: 0 gives day, 1 week, 2 month. Any other
     * value sends an empty string.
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
        }
        String url = HttpServer.GetSigleAnalysisDataActivity(device.id, time);
        Request<String> request = NoHttp.createStringRequest(url, RequestMethod.GET);
        request.setHeader("X-Druid-Authentication", CamelApp.mInstance.token());// 传递请求头
        CallServer.getRequestInstance().add(activity, 0, request, httpAnalysisActivityListener, false, false);
    }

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
        }
        String url = HttpServer.GetSigleAnalysisDataBehavior(device.id, time);
        Request<String> request = NoHttp.createStringRequest(url, RequestMethod.GET);
        request.setHeader("X-Druid-Authentication", CamelApp.mInstance.token());// 传递请求头
        CallServer.getRequestInstance().add(activity, 0, request, httpAnalysisBehaviorListener, false, true);
    }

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
        }
        String url = HttpServer.GetSigleAnalysisDataLoving(device.id, time);
        Request<String> request = NoHttp.createStringRequest(url, RequestMethod.GET);
        request.setHeader("X-Druid-Authentication", CamelApp.mInstance.token());// 传递请求头
        CallServer.getRequestInstance().add(activity, 0, request, httpAnalysisLovingListener, false, false);
    }


    /**
     * Parses the activity reply into at most one list. A null parse result shows the empty view,
     * clears mixed and redraws the strip; otherwise behavior is requested for the same
     * curSearchDevice. A JSON error is swallowed, leaving the screen as it was.
     */
    private void handleActivityData(String content) {
        try {
            activitys.clear();
            JSONArray jsonArray = new JSONArray(content);
            ArrayList<AnalysisActivityBean> activityBeans = JSONUtils.getAnalysisActivityArrays(jsonArray);
            if (activityBeans != null)
                activitys.add(activityBeans);
            // activitys is non-empty whenever the parser returned a list, even an empty one.
            if (activitys.size() > 0)
                refreshBehavior(curSearchDevice, type);
            else {
                showDataView(false);
                mixed.clear();
                adapter.notifyDataSetChanged();
            }
        } catch (Exception e) {

        }
    }

    /**
     * showDataView(true) and the merge run even when parsing fails, so behaviors may be empty
     * here; the merge then attaches no behavior list.
     */
    private void handleBehaviorData(String content) {
        try {
            behaviors.clear();
            JSONArray jsonArray = new JSONArray(content);
            ArrayList<AnalysisBean> beans = JSONUtils.getAnalysisArrays(jsonArray);
            if (beans != null)
                behaviors.add(beans);
        } catch (Exception e) {
        }
        showDataView(true);
        handleAnalysisBehaviorData();
    }

    /**
     * Builds one mix per activity list, attaches the behavior list with the same device id, then
     * requests loving. The device id comes from element 1 when a list has more than one element,
     * else from element 0. An empty list throws at get(0), which ends the chain in the behavior
     * listener's catch.
     */
    private void handleAnalysisBehaviorData() {
        mixed.clear();
        for (int i = 0; i < activitys.size(); i++) {
            AnalysisMixBean mixBean = new AnalysisMixBean();
            mixBean.activitys = activitys.get(i);
            String deviceId;
            if (mixBean.activitys.size() > 1) {
                deviceId = mixBean.activitys.get(1).device_id;
            } else {
                deviceId = mixBean.activitys.get(0).device_id;
            }
            for (int j = 0; j < behaviors.size(); j++) {
                ArrayList<AnalysisBean> behavior = behaviors.get(j);
                String behaviorDeviceId;
                if (behavior.size() > 1) {
                    behaviorDeviceId = behavior.get(1).device_id;
                } else {
                    behaviorDeviceId = behavior.get(0).device_id;
                }
                // The break keeps the first match. With behaviors holding at most one list, the
                // loop runs once at most; if nothing matches, mixBean.behaviors is left as
                // AnalysisMixBean sets it.
                if (behaviorDeviceId.equals(deviceId)) {
                    mixBean.behaviors = behavior;
                    break;
                }
            }
            mixed.add(mixBean);
        }
        refreshLoving(curSearchDevice, type);
    }

    /**
     * Parses the loving reply and merges it. Any exception, including one from drawing, is
     * swallowed and skips refreshListView.
     */
    private void handleLovingData(String content) {
        try {
            loves.clear();
            JSONArray jsonArray = new JSONArray(content);
            ArrayList<AnalysisLoveBean> beans = JSONUtils.getAnalysisLoveArrays(jsonArray);
            if (beans != null)
                loves.add(beans);
            handleAnalysisLoveData();
        } catch (Exception e) {
        }
    }

    /**
     * Attaches the matching loves list to each mix using the same element-1-else-element-0
     * device-id rule, then draws both charts from the first mix. activitys holds at most one list,
     * so mixed has at most one entry, and that entry is the current device.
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
                ArrayList<AnalysisLoveBean> loveBeans = loves.get(j);
                String loveDeviceId;
                if (loveBeans.size() > 1) {
                    loveDeviceId = loveBeans.get(1).device_id;
                } else {
                    loveDeviceId = loveBeans.get(0).device_id;
                }
                if (loveDeviceId.equals(deviceId)) {
                    mixBean.loves = loveBeans;
                    break;
                }
            }
        }

        // With no mix, the charts keep their earlier contents and only the strip is redrawn.
        if (mixed.size() > 0) {
            AnalysisMixBean mix = mixed.get(0);
            setCombinedChartData(combinedChart, mix);
            setCombinedChartDataBehavior(combinedChart_behavoir, mix);
        }
        refreshListView();
    }

    /**
     * The adapter reads searchDevices and its select index directly, so a notify is all a redraw
     * needs.
     */
    private void refreshListView() {
        adapter.notifyDataSetChanged();
    }

    /**
     * Shared setup for both charts. The left axis is off, and the right axis is pinned to 0..1
     * with five forced labels, so they read 0%, 25%, 50%, 75% and 100%. X zoom and drag are on, Y
     * zoom is off and the legend is hidden. The method also stores its chart's x axis into the
     * field xAxis, so after both calls that field holds the behavior chart's axis.
     */
    private void initCombinedChart(CombinedChart combinedChart) {
        combinedChart.setBackgroundResource(R.color.wave_background);
        combinedChart.setDrawGridBackground(false);
        combinedChart.setNoDataText("");
        combinedChart.getDescription().setEnabled(false);
        combinedChart.setDrawBorders(false);
        combinedChart.getAxisLeft().setEnabled(false);  //禁止左边坐标轴
        combinedChart.setScaleYEnabled(false); // 不能放大
        combinedChart.setScaleXEnabled(true);

        YAxis yAxis = combinedChart.getAxisRight();
        yAxis.setEnabled(true);
        yAxis.setDrawAxisLine(false);
        yAxis.setDrawGridLines(true);
        yAxis.setTextColor(activity.getResources().getColor(R.color.wave_font));    //设置字的颜色
        yAxis.setTextSize(10f);
        yAxis.setAxisMinimum(0f);
        yAxis.setAxisMaximum(1f);
        yAxis.setAxisMaxValue(1f);
        yAxis.setLabelCount(5, true);

        xAxis = combinedChart.getXAxis();
        xAxis.setDrawAxisLine(false);
        xAxis.setDrawGridLines(false);
        xAxis.setPosition(XAxis.XAxisPosition.BOTTOM);
        xAxis.setAxisLineColor(activity.getResources().getColor(R.color.wave_font));
        xAxis.setTextColor(activity.getResources().getColor(R.color.wave_font));
        xAxis.setTextSize(10f);
        xAxis.setSpaceMin(5f);

        // enable touch gestures
        combinedChart.setTouchEnabled(true);

        // enable scaling and dragging
        combinedChart.setDragEnabled(true);

        // if disabled, scaling can be done on x- and y-axis separately
        combinedChart.setPinchZoom(false);

        combinedChart.setDrawValueAboveBar(false);

        Legend l = combinedChart.getLegend();
        l.setEnabled(false);

        // Turns a 0..1 share into a whole percent by truncation: 0.25 gives 25.0, so the label is
        // 25%.
        combinedChart.getAxisRight().setValueFormatter(new IAxisValueFormatter() {
            @Override
            public String getFormattedValue(float value, AxisBase axis) {

                int vv = new Float(value * 100).intValue();
                return vv + "%";
            }
        });
        // x values are time_num values. The label is the truncated int, formatted for the current
        // range type. A formatting exception gives an empty label, and a type outside 0..2 shows
        // the raw float text, such as 12.0.
        combinedChart.getXAxis().setValueFormatter(new IAxisValueFormatter() {
            @Override
            public String getFormattedValue(float value, AxisBase axis) {
                int index = new Float(value).intValue();
                String formate = "" + value;
                try {
                    switch (type) {
                        case 0:
                            formate = DateTimeUtils.getTimeStampToHour(index);//hour
                            break;
                        case 1:
                            formate = DateTimeUtils.getTimeStampToDay(index);//day
                            break;
                        case 2:
                            formate = DateTimeUtils.getTimeStampToMonthDay(index);//month_day
                            break;
                    }
                } catch (Exception e) {
                    formate = "";
                }
                return formate;
            }
        });
    }

    private void initCombinedChartBehavior(CombinedChart combinedChart1) {
        combinedChart1.setBackgroundResource(R.color.wave_background);
        combinedChart1.setDrawGridBackground(false);
        combinedChart1.setNoDataText("");
        combinedChart1.getDescription().setEnabled(false);
        combinedChart1.setDrawBorders(false);
        combinedChart1.getAxisLeft().setEnabled(false);  //禁止左边坐标轴
        combinedChart1.setScaleYEnabled(false); // 不能放大
        combinedChart1.setScaleXEnabled(true);
        YAxis yAxis = combinedChart1.getAxisRight();
        yAxis.setEnabled(true);
        yAxis.setDrawAxisLine(false);
        yAxis.setDrawGridLines(true);
        yAxis.setTextColor(activity.getResources().getColor(R.color.wave_font));    //设置字的颜色
        yAxis.setTextSize(10f);
        yAxis.setAxisMinValue(0f);

        XAxis xAxis = combinedChart1.getXAxis();
        xAxis.setDrawAxisLine(false);
        xAxis.setDrawGridLines(false);
        xAxis.setPosition(XAxis.XAxisPosition.BOTTOM);
        xAxis.setAxisLineColor(activity.getResources().getColor(R.color.wave_font));
        xAxis.setTextColor(activity.getResources().getColor(R.color.wave_font));
        xAxis.setTextSize(10f);
        xAxis.setSpaceMin(5f);

        // enable touch gestures
        combinedChart1.setTouchEnabled(true);

        // enable scaling and dragging
        combinedChart1.setDragEnabled(true);

        // if disabled, scaling can be done on x- and y-axis separately
        combinedChart1.setPinchZoom(false);

        combinedChart1.setDrawValueAboveBar(false);

        Legend l = combinedChart1.getLegend();
        l.setEnabled(false);

        combinedChart1.getAxisRight().setValueFormatter(new IAxisValueFormatter() {
            @Override
            public String getFormattedValue(float value, AxisBase axis) {
                int vv = new Float(value * 100).intValue();
                return vv + "%";
            }
        });
        combinedChart1.getXAxis().setValueFormatter(new IAxisValueFormatter() {
            @Override
            public String getFormattedValue(float value, AxisBase axis) {
                int index = new Float(value).intValue();
                String formate = "" + value;

                try {
                    switch (type) {
                        case 0:
                            formate = DateTimeUtils.getTimeStampToHour(index);//hour
                            break;
                        case 1:
                            formate = DateTimeUtils.getTimeStampToDay(index);//day
                            break;
                        case 2:
                            formate = DateTimeUtils.getTimeStampToMonthDay(index);//month_day
                            break;
                    }
                } catch (Exception e) {
                    formate = "";
                }

                return formate;
            }
        });
        combinedChart1.setDrawOrder(new CombinedChart.DrawOrder[]{
                CombinedChart.DrawOrder.LINE,
                CombinedChart.DrawOrder.BAR
        });
        combinedChart1.fitScreen();

    }

    /**
     * Draws the activity chart for one mix and keeps the mix in datas for checkbox redraws. The
     * label shows the first sample's date, with the last sample's date appended after ~ when
     * DateTimeUtils.isTwoDay returns true for the two. An empty activitys list throws at get(0).
     */
    private void setCombinedChartData(CombinedChart combinedChart, AnalysisMixBean datas) {
        int timestamp_first = datas.activitys.get(0).time_num;
        int timestamp_last = datas.activitys.get(datas.activitys.size() - 1).time_num;
        String time = DateTimeUtils.getTimeStampToTimeDayYear(timestamp_first);
        if (DateTimeUtils.isTwoDay(timestamp_first, timestamp_last)) {
            time = time + "~" + DateTimeUtils.getTimeStampToTimeDayYear(timestamp_last);
        }
        tv_activity_time.setText(time);

        CombinedData data = new CombinedData();
        this.datas = datas;
        data.setData(getLineData(datas));
        combinedChart.setData(data);
        combinedChart.invalidate();
        combinedChart.animateY(1000);
    }

    /**
     * Builds the activity chart's line sets: the activity ratio in green, the rumination share in
     * blue only while cb_activity is on, and a transparent one-point set. It also starts the
     * background task whose callback later adds a set to combinedChart.
     */
    private LineData getLineData(AnalysisMixBean mixBean) {
        ArrayList<Entry> values = new ArrayList<Entry>();
        ArrayList<AnalysisActivityBean> activitys = mixBean.activitys;
        ArrayList<AnalysisActivityBean> beans = getValuesByListActivity(activitys);
        try {
            for (int i = 0; i < beans.size(); i++) {
                AnalysisActivityBean bean = beans.get(i);
                // Each point is (time_num, ratio in 0..1), taken from getValuesByListActivity.
                values.add(new Entry(bean.time_num, bean.value));
            }
        } catch (Exception e) {
        }
        LineDataSet set = new LineDataSet(values, "");
        // 显示折线底部填充色，默认false，只显示有个透明度有点高的线
        set.setColor(activity.getResources().getColor(R.color.wave_line_green));
        set.setLineWidth(2f);
        set.setDrawFilled(true);
        // Fill is enabled but at alpha 0, so the area under the activity line stays see-through.
        set.setFillAlpha(0);
        set.setDrawCircles(false);// 不显示点
        set.setDrawCircleHole(false);
        set.setValueTextSize(0f);// 设置数值的字体大小
        set.setHighlightEnabled(false);// 选中高亮
        set.setDrawValues(false);

        //定义几个线
        ArrayList<AnalysisBean> behaviors = mixBean.behaviors;
        // Rumination share per sample. Its values are all 0 while switcher_activity[0] is 0, and
        // in that case set1 is left out of the chart anyway.
        ArrayList<AnalysisBehaviorBean> beansBehavior = getValuesByListBehavior(behaviors);

        ArrayList<Entry> valuesBeh = new ArrayList<Entry>();

        try {
            for (int i = 0; i < beansBehavior.size(); i++) {
                float[] vv = beansBehavior.get(i).values;
                valuesBeh.add(new Entry(beansBehavior.get(i).time_num, vv[0]));
            }
        } catch (Exception e) {
        }

        LineDataSet set1 = new LineDataSet(valuesBeh, "");
        // 显示折线底部填充色，默认false，只显示有个透明度有点高的线
        set1.setColor(activity.getResources().getColor(R.color.wave_line_blue));
        set1.setLineWidth(2f);
        set1.setDrawFilled(true);
        set1.setFillAlpha(0);
        set1.setDrawCircles(false);// 不显示点
        set1.setDrawCircleHole(false);
        set1.setValueTextSize(0f);// 设置数值的字体大小
        set1.setHighlightEnabled(false);// 选中高亮
        set1.setDrawValues(false);


        // One transparent point at the last sample's time with y 1; the loop starts at size-1, so
        // it runs once. With no samples, get(-1) throws and the catch leaves the set empty.
        ArrayList<Entry> valuesBeh1 = new ArrayList<Entry>();

        try {
            for (int i = beansBehavior.size() - 1; i < beansBehavior.size(); i++) {
                valuesBeh1.add(new Entry(beansBehavior.get(i).time_num, 1));
            }
        } catch (Exception e) {
        }

        LineDataSet set2 = new LineDataSet(valuesBeh1, "");
        // 显示折线底部填充色，默认false，只显示有个透明度有点高的线
        set2.setColor(activity.getResources().getColor(R.color.transparent));
        set2.setLineWidth(2f);
        set2.setDrawFilled(true);
        set2.setDrawCircles(false);// 不显示点
        set2.setDrawCircleHole(false);
        set2.setValueTextSize(0f);// 设置数值的字体大小
        set2.setHighlightEnabled(false);// 选中高亮
        set2.setDrawValues(false);


        ArrayList<ILineDataSet> dataSets = new ArrayList<ILineDataSet>();
        dataSets.add(set);
        // Only the blue line depends on the switch; the green ratio line and the transparent
        // marker are always included.
        if (switcher_activity[0] == 1)
            dataSets.add(set1);
        dataSets.add(set2);

        // Launched before setCombinedChartData installs the returned data. The callback adds its
        // set to whatever LineData combinedChart holds when the task finishes.
        getLoveLineDataTask(mixBean);

        set.setAxisDependency(YAxis.AxisDependency.RIGHT);
        set1.setAxisDependency(YAxis.AxisDependency.RIGHT);
        set2.setAxisDependency(YAxis.AxisDependency.RIGHT);
        return new LineData(dataSets);
    }

    /**
     * Copies each bean and sets value to act_valid_num / act_total_num rounded to two decimals, or
     * 0 when the total is 0. Example: 1 valid of 3 total gives 0.333…, formatted as 0.33 and
     * parsed back as 0.33. Locale.US symbols keep the decimal separator a dot, so Float.parseFloat
     * can read the text back.
     */
    private ArrayList<AnalysisActivityBean> getValuesByListActivity(ArrayList<AnalysisActivityBean> datas) {
        ArrayList<AnalysisActivityBean> values = new ArrayList<AnalysisActivityBean>();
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

            DecimalFormat df = new DecimalFormat("0.00", new DecimalFormatSymbols(Locale.US));
            float act_valid_num = 0;
            if (value.act_total_num != 0) {
                String act_valid_num_str = df.format(((float) value.act_valid_num) / value.act_total_num);
                act_valid_num = Float.parseFloat(act_valid_num_str);
            }
            value.value = act_valid_num;

            values.add(value);
        }
        return values;
    }

    /**
     * Computes each sample's rumination share of the five motion counts, to two decimals, into
     * values[0] only while switcher_activity[0] is 1; the other four slots stay 0. Example:
     * rumination 2 out of counts totalling 10 gives 0.2. A total of 0 leaves 0.
     */
    private ArrayList<AnalysisBehaviorBean> getValuesByListBehavior(ArrayList<AnalysisBean> datas) {
        ArrayList<AnalysisBehaviorBean> values = new ArrayList<AnalysisBehaviorBean>();
        for (int i = 0; i < datas.size(); i++) {
            AnalysisBean bean = datas.get(i);
            AnalysisBehaviorBean value = new AnalysisBehaviorBean();
            value.time_num = bean.time_num;
            value.index = i;
            value.motion_rumination_num = bean.motion_rumination_num;
            value.motion_eat_num += bean.motion_eat_num;
            value.motion_other_low_num += bean.motion_other_low_num;
            value.motion_other_medium_num += bean.motion_other_medium_num;
            value.motion_other_hight_num += bean.motion_other_hight_num;
            int count = value.motion_rumination_num + value.motion_eat_num + value.motion_other_low_num + value.motion_other_medium_num + value.motion_other_hight_num;
            //若count==0,则不通过
            float[] vv = {0, 0, 0, 0, 0};

            DecimalFormat df = new DecimalFormat("0.00", new DecimalFormatSymbols(Locale.US));

            //如果有活动 展示反刍  否则不展示
            if (switcher_activity[0] == 1) {
                float motion_rumination_num = 0;
                if (count != 0) {
                    String motion_rumination_num_str = df.format(((float) value.motion_rumination_num) / count);
                    motion_rumination_num = Float.parseFloat(motion_rumination_num_str);
                }
                vv[0] = motion_rumination_num;
            }
            value.values = vv;

            values.add(value);
        }
        return values;
    }

    private LineDataSet getLoveLineData(AnalysisMixBean mixBean) {
        ArrayList<Entry> entries1 = new ArrayList<Entry>();
        try {
            for (int index = 0; index < mixBean.loves.size(); index++) {
                if (mixBean.loves.size() > 0) {
                    AnalysisLoveBean love = mixBean.loves.get(index);
                    int time = love.time_num;  //开始有阴影
                    entries1.add(new Entry(time, 1));
                    entries1.add(new Entry(love.time_keep + time, 1));
                    //结束后下一个点回落为0
                    entries1.add(new Entry(love.time_keep + time + 1, 0));

                    if (index + 1 < mixBean.loves.size()) {
                        AnalysisLoveBean love_last = mixBean.loves.get(index + 1);
                        int time_last = love_last.time_num;  //开始需要都为0
                        for (int i = time + love.time_keep; i < time_last; i++) {
                            entries1.add(new Entry(i, 0));
                        }
                    }
                }
            }
        } catch (Exception e) {
        }
        LineDataSet set = new LineDataSet(entries1, "");
        // 显示折线底部填充色，默认false，只显示有个透明度有点高的线
        set.setColor(activity.getResources().getColor(R.color.transparent));
        set.setLineWidth(2f);
        set.setDrawFilled(true);
        set.setFillDrawable(activity.getResources().getDrawable(R.color.wave_red_love));
        set.setDrawCircles(false);// 不显示点
        set.setDrawCircleHole(false);
        set.setValueTextSize(0f);// 设置数值的字体大小
        set.setHighlightEnabled(false);// 选中高亮
        set.setDrawValues(false);
        set.setAxisDependency(YAxis.AxisDependency.RIGHT);
        return set;
    }

    /**
     * Hands the mix to LoveTask on the shared thread pool. On success, the set is added to the
     * activity chart's current line data when that already has at least one set; the catch retries
     * the add once and drops a second failure.
     */
    private void getLoveLineDataTask(AnalysisMixBean mixBean) {
        LoveTask.ILoveTask iLoveTask = new LoveTask.ILoveTask() {
            @Override
            public void LoveSuccess(LineDataSet set) {
                try {
                    int count = combinedChart.getLineData().getDataSetCount();
                    if (count > 0)
                        combinedChart.getLineData().addDataSet(set);
                } catch (Exception e) {
                    try {
                        combinedChart.getLineData().addDataSet(set);
                    } catch (Exception e1) {

                    }
                }
            }
        };
        LoveTask task = new LoveTask(activity, iLoveTask, mixBean);
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Draws the behavior chart using the same date-label rule as setCombinedChartData, but from
     * behaviors. It does not update datas, and an empty behaviors list throws at get(0).
     */
    private void setCombinedChartDataBehavior(CombinedChart combinedChart, AnalysisMixBean datas) {
        int timestamp_first = datas.behaviors.get(0).time_num;
        int timestamp_last = datas.behaviors.get(datas.behaviors.size() - 1).time_num;
        String time = DateTimeUtils.getTimeStampToTimeDayYear(timestamp_first);
        if (DateTimeUtils.isTwoDay(timestamp_first, timestamp_last)) {
            time = time + "~" + DateTimeUtils.getTimeStampToTimeDayYear(timestamp_last);
        }
        tv_behavoir_time.setText(time);

        CombinedData data = new CombinedData();
        data.setData(getLineDataBehavior(datas));
        combinedChart.setData(data);
        combinedChart.invalidate();
        combinedChart.animateY(1000);
    }

    /**
     * Stacks the five shares cumulatively: set0 is rumination, set1 is rumination plus eat, and so
     * on up to set4 with all five. Example: shares 0.2, 0.3, 0.5, 0, 0 give heights 0.2, 0.5, 1.0,
     * 1.0, 1.0. Each set's opaque fill starts at the axis, so the visible band between two
     * neighbouring lines has the thickness of one share.
     */
    private LineData getLineDataBehavior(AnalysisMixBean mixBean) {
        ArrayList<AnalysisBean> behaviors = mixBean.behaviors;
        ArrayList<AnalysisBehaviorBean> beansBehavior = getValuesByList(behaviors);

        ArrayList<Entry> valuesBeh = new ArrayList<Entry>();

        try {
            for (int i = 0; i < beansBehavior.size(); i++) {
                float[] vv = beansBehavior.get(i).values;
                valuesBeh.add(new Entry(beansBehavior.get(i).time_num, vv[0]));
            }
        } catch (Exception e) {
        }

        // Fill alpha 255 makes each band opaque, so a shorter set drawn later covers the lower
        // part of a taller one.
        LineDataSet set0 = new LineDataSet(valuesBeh, "");
        // 显示折线底部填充色，默认false，只显示有个透明度有点高的线
        set0.setColor(activity.getResources().getColor(R.color.wave_behavior_fachu));
        set0.setLineWidth(2f);
        set0.setDrawFilled(true);
        set0.setFillColor(activity.getResources().getColor(R.color.wave_behavior_fachu));
        set0.setFillAlpha(255);
        set0.setDrawCircles(false);// 不显示点
        set0.setDrawCircleHole(false);
        set0.setValueTextSize(0f);// 设置数值的字体大小
        set0.setHighlightEnabled(false);// 选中高亮
        set0.setDrawValues(false);

        ArrayList<Entry> valuesBeh1 = new ArrayList<Entry>();

        try {
            for (int i = 0; i < beansBehavior.size(); i++) {
                float[] vv = beansBehavior.get(i).values;
                valuesBeh1.add(new Entry(beansBehavior.get(i).time_num, vv[0] + vv[1]));
            }
        } catch (Exception e) {
        }

        LineDataSet set1 = new LineDataSet(valuesBeh1, "");
        // 显示折线底部填充色，默认false，只显示有个透明度有点高的线
        set1.setColor(activity.getResources().getColor(R.color.wave_behavior_eat));
        set1.setLineWidth(2f);
        set1.setDrawFilled(true);
        set1.setFillColor(activity.getResources().getColor(R.color.wave_behavior_eat));
        set1.setFillAlpha(255);
        set1.setDrawCircles(false);// 不显示点
        set1.setDrawCircleHole(false);
        set1.setValueTextSize(0f);// 设置数值的字体大小
        set1.setHighlightEnabled(false);// 选中高亮
        set1.setDrawValues(false);

        ArrayList<Entry> valuesBeh2 = new ArrayList<Entry>();
        try {
            for (int i = 0; i < beansBehavior.size(); i++) {
                float[] vv = beansBehavior.get(i).values;
                valuesBeh2.add(new Entry(beansBehavior.get(i).time_num, vv[0] + vv[1] + vv[2]));
            }
        } catch (Exception e) {
        }
        LineDataSet set2 = new LineDataSet(valuesBeh2, "");
        // 显示折线底部填充色，默认false，只显示有个透明度有点高的线
        set2.setColor(activity.getResources().getColor(R.color.wave_behavior_ruohuodong));
        set2.setLineWidth(2f);
        set2.setDrawFilled(true);
        set2.setFillColor(activity.getResources().getColor(R.color.wave_behavior_ruohuodong));
        set2.setFillAlpha(255);
        set2.setDrawCircles(false);// 不显示点
        set2.setDrawCircleHole(false);
        set2.setValueTextSize(0f);// 设置数值的字体大小
        set2.setHighlightEnabled(false);// 选中高亮
        set2.setDrawValues(false);


        ArrayList<Entry> valuesBeh3 = new ArrayList<Entry>();
        try {
            for (int i = 0; i < beansBehavior.size(); i++) {
                float[] vv = beansBehavior.get(i).values;
                valuesBeh3.add(new Entry(beansBehavior.get(i).time_num, vv[0] + vv[1] + vv[2] + vv[3]));
            }
        } catch (Exception e) {
        }
        LineDataSet set3 = new LineDataSet(valuesBeh3, "");
        // 显示折线底部填充色，默认false，只显示有个透明度有点高的线
        set3.setColor(activity.getResources().getColor(R.color.wave_behavior_zhengchang));
        set3.setLineWidth(2f);
        set3.setDrawFilled(true);
        set3.setFillColor(activity.getResources().getColor(R.color.wave_behavior_zhengchang));
        set3.setFillAlpha(255);
        set3.setDrawCircles(false);// 不显示点
        set3.setDrawCircleHole(false);
        set3.setValueTextSize(0f);// 设置数值的字体大小
        set3.setHighlightEnabled(false);// 选中高亮
        set3.setDrawValues(false);


        ArrayList<Entry> valuesBeh4 = new ArrayList<Entry>();
        try {
            for (int i = 0; i < beansBehavior.size(); i++) {
                float[] vv = beansBehavior.get(i).values;
                valuesBeh4.add(new Entry(beansBehavior.get(i).time_num, vv[0] + vv[1] + vv[2] + vv[3] + vv[4]));
            }
        } catch (Exception e) {
        }
        LineDataSet set4 = new LineDataSet(valuesBeh4, "");
        // 显示折线底部填充色，默认false，只显示有个透明度有点高的线
        set4.setColor(activity.getResources().getColor(R.color.wave_behavior_qianghuodong));
        set4.setLineWidth(2f);
        set4.setDrawFilled(true);
        set4.setFillColor(activity.getResources().getColor(R.color.wave_behavior_qianghuodong));
        set4.setFillAlpha(255);
        set4.setDrawCircles(false);// 不显示点
        set4.setDrawCircleHole(false);
        set4.setValueTextSize(0f);// 设置数值的字体大小
        set4.setHighlightEnabled(false);// 选中高亮
        set4.setDrawValues(false);


        // Transparent single point at the last sample's time with y 1, built like set2 in
        // getLineData and always added.
        ArrayList<Entry> valuesBeh6 = new ArrayList<Entry>();

        try {
            for (int i = beansBehavior.size() - 1; i < beansBehavior.size(); i++) {
                valuesBeh6.add(new Entry(beansBehavior.get(i).time_num, 1));
            }
        } catch (Exception e) {
        }

        LineDataSet set6 = new LineDataSet(valuesBeh6, "");
        // 显示折线底部填充色，默认false，只显示有个透明度有点高的线
        set6.setColor(activity.getResources().getColor(R.color.transparent));
        set6.setLineWidth(2f);
        set6.setDrawFilled(true);
        set6.setDrawCircles(false);// 不显示点
        set6.setDrawCircleHole(false);
        set6.setValueTextSize(0f);// 设置数值的字体大小
        set6.setHighlightEnabled(false);// 选中高亮
        set6.setDrawValues(false);

        ArrayList<ILineDataSet> dataSets = new ArrayList<ILineDataSet>();
        // Tallest sets are added first, so shorter ones are drawn over them. A disabled band's set
        // is skipped and its share is 0, while count still includes it; the bands above therefore
        // drop by that share rather than being rescaled.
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
        return new LineData(dataSets);
    }

    /**
     * Share of each motion count over the sum of all five, each rounded to two decimals and
     * written only for enabled switches; with a total of 0, all stay 0. Example: counts 2, 3, 5,
     * 0, 0 give 0.2, 0.3, 0.5, 0, 0. Rounding can make the shares sum slightly off 1: three counts
     * of 1 give 0.33 each, 0.99 in total.
     */
    private ArrayList<AnalysisBehaviorBean> getValuesByList(ArrayList<AnalysisBean> datas) {
        ArrayList<AnalysisBehaviorBean> values = new ArrayList<AnalysisBehaviorBean>();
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
            int count = value.motion_rumination_num + value.motion_eat_num + value.motion_other_low_num + value.motion_other_medium_num + value.motion_other_hight_num;

            float[] vv = new float[5];
            vv[0] = 0;
            vv[1] = 0;
            vv[2] = 0;
            vv[3] = 0;
            vv[4] = 0;

            DecimalFormat df = new DecimalFormat("0.00", new DecimalFormatSymbols(Locale.US));

            if (count != 0) {

                if (switcher_behavior[0] == 1) {
                    //motion_rumination_num
                    String motion_rumination_num_str = df.format(((float) value.motion_rumination_num) / count);
                    float motion_rumination_num = Float.parseFloat(motion_rumination_num_str);
                    vv[0] = motion_rumination_num;
                }

                if (switcher_behavior[1] == 1) {
                    //motion_eat_num
                    String motion_eat_num_str = df.format(((float) value.motion_eat_num) / count);
                    float motion_eat_num = Float.parseFloat(motion_eat_num_str);
                    vv[1] = motion_eat_num;
                }

                if (switcher_behavior[2] == 1) {
                    //motion_other_low_num
                    String motion_other_low_num_str = df.format(((float) value.motion_other_low_num) / count);
                    float motion_other_low_num = Float.parseFloat(motion_other_low_num_str);
                    vv[2] = motion_other_low_num;
                }


                if (switcher_behavior[3] == 1) {
                    //motion_other_medium_num
                    String motion_other_medium_num_str = df.format(((float) value.motion_other_medium_num) / count);
                    float motion_other_medium_num = Float.parseFloat(motion_other_medium_num_str);
                    vv[3] = motion_other_medium_num;
                }

                if (switcher_behavior[4] == 1) {
                    //motion_other_hight_num
                    String motion_other_hight_num_str = df.format(((float) value.motion_other_hight_num) / count);
                    float motion_other_hight_num = Float.parseFloat(motion_other_hight_num_str);
                    vv[4] = motion_other_hight_num;
                }

            }

            value.values = vv;
            values.add(value);
        }
        return values;
    }

    /**
     * The popup is built only after the group list arrives, in groupData.
     */
    public void showChooseDialog() {
        requestGroup();
    }

    /**
     * Three top tabs keyed 1, 2 and 3, and two child lists: a fixed species list beginning with
     * 全部, then the groups from the server.
     */
    private void initPop(ArrayList<GroupBean> groups) {
        mParentLists.clear();
        mChildrenListLists.clear();
        //parent
        KeyValueBean beanparent = new KeyValueBean();
        KeyValueBean bean0 = new KeyValueBean();
        bean0.setKey("1");
        bean0.setValue("品种");
        mParentLists.add(bean0);
        KeyValueBean bean1 = new KeyValueBean();
        bean1.setKey("2");
        bean1.setValue("分组");
        mParentLists.add(bean1);
        KeyValueBean bean2 = new KeyValueBean();
        bean2.setKey("3");
        bean2.setValue("时间");
        mParentLists.add(bean2);

        //child
        ArrayList<String> species = new ArrayList<String>();
        species.add("全部");
        species.add("荷斯坦牛");
        species.add("娟珊牛");
        species.add("爱尔夏牛");
        species.add("中国荷斯坦牛");
        species.add("瑞士褐牛");
        species.add("其他");
        mChildrenListLists.add(species);
        mChildrenListLists.add(groups);
        addItem(expandableListView, mParentLists, mChildrenListLists);
    }

    /**
     * Registers this activity as both the select listener and the expand listener and attaches the
     * popup under rl_header_pop. Exceptions are swallowed, in which case no popup is added.
     */
    public void addItem(ExpandPopTabView expandTabView, List<KeyValueBean> parentLists, List<ArrayList> mChildrenListLists) {
        try {
            PopTwoListView popTwoListView = new PopTwoListView(activity);
            popTwoListView.setCallBackAndData(expandTabView, parentLists, mChildrenListLists, this);
            expandTabView.setExpandListener(this);
            expandTabView.setActivity(activity);
            expandTabView.addItemToExpandTab(popTwoListView, rl_header_pop);
        } catch (Exception e) {
        }
    }

    /**
     * Group list, sorted by the X-Result-Sort header; groupListener builds the popup from the
     * reply.
     */
    private void requestGroup() {
        String url = HttpServer.GroupList();
        Request<String> request = NoHttp.createStringRequest(url, RequestMethod.GET);
        request.setHeader("X-Druid-Authentication", CamelApp.mInstance.token());// 传递请求头
        request.setHeader("X-Result-Sort", "-updated_at,-timestamp");
        CallServer.getRequestInstance().add(activity, 0, request, groupListener, false, false);
    }

    /**
     * Builds the popup only from a 200, non-HEAD reply. A failed request does nothing, so the
     * filter does not open.
     */
    private HttpListener<String> groupListener = new HttpListener<String>() {

        @Override
        public void onSucceed(int what, Response<String> response) {
            int responseCode = response.getHeaders().getResponseCode();
            if (responseCode == 200) {
                if (RequestMethod.HEAD != response.request().getRequestMethod()) {
                    String result_count = response.getHeaders().getValues("X-Result-Count").get(0);
                    Integer.parseInt(result_count);
                    String jsonStr = response.get();
                    groupData(jsonStr);
                }
            }
        }

        @Override
        public void onFailed(int what, Response<String> response) {

        }
    };

    private ArrayList<String> unBindDevices = null;

    /**
     * Reply to the idle-device request. On first entry, both success and failure lead to one
     * default clickChoose with species -1, no group and the day range; failure also requests
     * groups, which opens the filter. isFirstEnter is cleared so later replies do not search
     * again.
     */
    HttpListener<String> httpUnBindListener = new HttpListener<String>() {

        @Override
        public void onSucceed(int what, Response<String> response) {
            if (response.getHeaders().getResponseCode() == 200) {
                if (RequestMethod.HEAD != response.request().getRequestMethod()) {
                    List<String> counts = response.getHeaders().getValues("X-Result-Count");
                    Integer.parseInt(counts.get(0));
                    String jsonStr = response.get();
                    getUnbindDevice(jsonStr);
                }
            }
            if (isFirstEnter) {
                clickChoose(true, -1, null, 0);
                isFirstEnter = false;
            }
        }

        @Override
        public void onFailed(int what, Response<String> response) {
            if (isFirstEnter) {
                clickChoose(true, -1, null, 0);
                isFirstEnter = false;
                showChooseDialog();
            }
        }
    };


    /**
     * Requests idle devices sorted by -updated_at. The reply is what starts the first search.
     */
    public void getUnBindCamel() {
        String url = HttpServer.EarIdle();
        Request<String> request = NoHttp.createStringRequest(url, RequestMethod.GET);
        request.setHeader("X-Druid-Authentication", CamelApp.mInstance.token());// 传递请求头
        request.setHeader("x-result-sort", "-updated_at");// 传递请求头
        CallServer.getRequestInstance().add(activity, 0, request, httpUnBindListener, false, false);
    }

    /**
     * Collects the ids of idle devices. Any exception sets unBindDevices back to null, so null
     * means the last reply could not be read.
     */
    private void getUnbindDevice(String content) {
        try {
            JSONArray jsonArray = new JSONArray(content);
            unBindDevices = new ArrayList<String>();
            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject jsonObject = jsonArray.getJSONObject(i);
                DeviceBean device = JSONUtils.getAnimalDevice(jsonObject);
                // An entry that the parser returns as null throws here, and the catch then turns
                // the whole result into null.
                unBindDevices.add(device.id);
            }
        } catch (Exception e) {
            unBindDevices = null;
        }
    }

    private ArrayList<GroupBean> arrays;

    /**
     * Prepends a synthetic group whose id and name are 全部, which searchDevice treats as no room
     * filter. It then appends each parsed group, skipping nulls, and builds the popup. A JSON
     * error skips initPop.
     */
    private void groupData(String content) {
        arrays = new ArrayList<GroupBean>();
        try {
            JSONArray jsonArray = new JSONArray(content);
            GroupBean group = new GroupBean();
            group.room_name = "全部";
            group.id = "全部";
            arrays.add(group);
            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject jsonObject = jsonArray.getJSONObject(i);
                GroupBean groupBean = JSONUtils.getGroupData(jsonObject);
                if (groupBean != null) {
                    arrays.add(groupBean);
                }
            }
            initPop(arrays);
            jsonArray.length();
        } catch (Exception e) {
        }
    }

    /**
     * Popup opened: the first visibility flag becomes invisible and the arrow points down.
     * hideExpand restores the look set by initToolBar.
     */
    @Override
    public void showExpand() {
        setBarStyle(getResources().getDrawable(R.drawable.selector_back_arrow),
                "" + "分析", "" + "筛选", getResources().getDrawable(R.drawable.icon_bar_add), invisible, visible, visible, gone);
        setRightTextImage(R.drawable.icon_arrow_analysis_down);
    }

    @Override
    public void hideExpand() {
        setBarStyle(getResources().getDrawable(R.drawable.selector_back_arrow),
                "" + "分析", "" + "筛选", getResources().getDrawable(R.drawable.icon_bar_add), visible, visible, visible, gone);
        setRightTextColor(activity.getResources().getColor(R.color.white));
        setRightTextImage(R.drawable.icon_arrow_analysis_up);
    }

    /**
     * Device whose data the chain loads. It is set from the search reply's first device or from a
     * tap on the strip, and each handler reads it when requesting the next part.
     */
    private DeviceBean curSearchDevice = null;

    /**
     * A tap highlights the device and reloads its three parts with the current range. The charts
     * change only when the loving reply has been merged.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        curSearchDevice = (DeviceBean) parent.getItemAtPosition(position);
        adapter.setSelectIndex(position);
        adapter.notifyDataSetChanged();
        refresh(curSearchDevice, type);
    }

    /**
     * true shows the chart area and false shows the empty-data view; the two are never visible
     * together.
     */
    private void showDataView(boolean has) {
        if (has) {
            ll_has.setVisibility(View.VISIBLE);
            ll_no.setVisibility(View.GONE);
        } else {
            ll_has.setVisibility(View.GONE);
            ll_no.setVisibility(View.VISIBLE);
        }
    }
}
