/*
 * Drives an analysis screen that charts one tracked animal's data at a time. On first entry it
 * fetches the idle ear devices and then runs a default filter, which POSTs a device search and
 * lists the results in a horizontal strip. Choosing a device starts a chain of three GETs:
 * activity, then behavior, then loving. Each response handler sends the next request, and the
 * handlers merge the results into AnalysisMixBean objects held in the shared mixed list. The first
 * mix is drawn into two CombinedCharts: a ratio line chart and a stacked behavior-band chart. The
 * shared type field and the checkbox switch arrays decide the request period, the axis labels and
 * which series are computed and shown.
 */
package com.brivoro.cattle.ui.fragment;

import android.os.AsyncTask;
import android.view.View;
import android.view.ViewGroup;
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
import com.brivoro.cattle.ui.activity.base.BaseToolbarFragment;
import com.brivoro.cattle.ui.adapter.HorizontalAnalysisAdapter;
import com.brivoro.cattle.ui.impl.ToolBarClick;
import com.brivoro.cattle.ui.widgets.HorizontalListView;
import com.brivoro.cattle.utils.DateTimeUtils;
import com.brivoro.cattle.utils.JSONUtils;
import com.github.mikephil.charting.charts.CombinedChart;
import com.github.mikephil.charting.components.AxisBase;
import com.github.mikephil.charting.components.Description;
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
 * Serves as its own toolbar click handler, filter-selection listener, pop-up expand listener and
 * device-strip click listener. Every UI callback therefore lands on this one instance and works on
 * the same fields.
 */
public class FragmentAnalysis extends BaseToolbarFragment implements ToolBarClick, PopTwoListView.OnSelectListener, ExpandPopTabView.ExpandListener, AdapterView.OnItemClickListener {

    /**
     * Set by newInstance and cleared once the idle-device response, success or failure, has
     * started the default search. Being static, it is shared by every instance of this fragment.
     */
    static boolean isFirstEnter = false;

    /**
     * Returns a new fragment and arms the static first-entry flag, so the next idle-device
     * response runs the initial search with species -1, no group and the day period.
     */
    public static BaseToolbarFragment newInstance() {
        BaseToolbarFragment fragment = new FragmentAnalysis();
        isFirstEnter = true;
        return fragment;
    }

    /**
     * Merged per-device results, built by handleAnalysisBehaviorData and completed by
     * handleAnalysisLoveData. Only the element at index 0 is ever drawn.
     */
    private ArrayList<AnalysisMixBean> mixed = null;

    /**
     * Activity responses, one inner list per parsed response. handleActivityData clears it first,
     * so it holds at most one list.
     */
    private ArrayList<ArrayList<AnalysisActivityBean>> activitys = null;

    /**
     * Behavior responses, cleared by handleBehaviorData before each parse, so it holds at most one
     * list.
     */
    private ArrayList<ArrayList<AnalysisBean>> behaviors = null;

    /**
     * Loving responses, cleared by handleLovingData before each parse, so it holds at most one
     * list.
     */
    private ArrayList<ArrayList<AnalysisLoveBean>> loves = null;

    private View mView;
    private CombinedChart combinedChart;
    private CombinedChart combinedChart_behavoir;

    private TextView tv_activity_time;
    private TextView tv_behavoir_time;

    /**
     * Activity chart switch. Index 0 is 1 while cb_activity is checked, which makes
     * getValuesByListBehavior compute the rumination ratio and makes getLineData add that overlay
     * line. It starts at 0, so the overlay begins hidden.
     */
    private int[] switcher_activity = {0};
    /**
     * Behavior chart switches for slots 0 to 4, matching the five count fields read in
     * getValuesByList, in the same order. All start at 1; a 0 both zeroes that ratio and leaves
     * its line set out of the chart.
     */
    private int[] switcher_behavior = {1, 1, 1, 1, 1};

    private HorizontalListView listView;
    /**
     * Devices from the latest search. The adapter is built on this same list, so clearing and
     * refilling it and then notifying the adapter is what updates the strip.
     */
    private ArrayList<DeviceBean> searchDevices = new ArrayList<DeviceBean>();
    private HorizontalAnalysisAdapter adapter;

    private LinearLayout ll_header;
    private LinearLayout ll_no;
    private LinearLayout ll_has;

    private CheckBox cb_activity;
    private CheckBox cb_behavior_0;
    private CheckBox cb_behavior_1;
    private CheckBox cb_behavior_2;
    private CheckBox cb_behavior_3;
    private CheckBox cb_behavior_4;

    /**
     * Handles the device search. On a 200 response the body goes to handleDeviceData. Any other
     * code, an exception while reading the body, or a transport failure hides the device header
     * and shows the no-data view.
     */
    private HttpListener<String> httpDeviceListener = new HttpListener<String>() {
        @Override
        public void onSucceed(int what, Response<String> response) {
            if (response.getHeaders().getResponseCode() == 200) {// 请求成功。
                RequestMethod method = response.request().getRequestMethod();// 请求方法。
                // A HEAD response carries no body to parse, so it is skipped and the views stay as
                // they are.
                if (RequestMethod.HEAD != method) {
                    try {
                        String jsonStr = response.get();
                        handleDeviceData(jsonStr);
                    } catch (Exception e) {
                        ll_header.setVisibility(View.GONE);
                        showDataView(false);
                    }
                }
            } else {// 请求失败。
                ll_header.setVisibility(View.GONE);
                showDataView(false);
            }
        }

        @Override
        public void onFailed(int what, Response<String> response) {
            int responseCode = response.getHeaders().getResponseCode();
            ll_header.setVisibility(View.GONE);
            showDataView(false);
        }
    };

    /**
     * Selected period: 0 for day, 1 for week, 2 for month. The refresh methods read it at request
     * time and the x-axis label formatters read it at draw time, so both follow the last choice.
     */
    private int type = 0;

    /**
     * First link of the analysis chain. Only a successful parse moves on to the behavior request.
     * On any error, non-200 code or failure nothing further is sent, and the charts keep their
     * previous content.
     */
    private HttpListener<String> httpAnalysisActivityListener = new HttpListener<String>() {
        @Override
        public void onSucceed(int what, Response<String> response) {
            if (response.getHeaders().getResponseCode() == 200) {// 请求成功。
                RequestMethod method = response.request().getRequestMethod();// 请求方法。
                if (RequestMethod.HEAD != method) {
                    try {
                        String jsonStr = response.get();
                        handleActivityData(jsonStr);
                    } catch (Exception e) {

                    }
                }
            } else {// 请求失败。
            }
        }

        @Override
        public void onFailed(int what, Response<String> response) {
            int responseCode = response.getHeaders().getResponseCode();
        }
    };

    /**
     * Second link of the chain. Like the activity handler it swallows errors, so a failed response
     * stops the chain before the loving request is sent.
     */
    private HttpListener<String> httpAnalysisBehaviorListener = new HttpListener<String>() {
        @Override
        public void onSucceed(int what, Response<String> response) {
            if (response.getHeaders().getResponseCode() == 200) {// 请求成功。
                RequestMethod method = response.request().getRequestMethod();// 请求方法。
                if (RequestMethod.HEAD != method) {
                    try {
                        String jsonStr = response.get();
                        handleBehaviorData(jsonStr);
                    } catch (Exception e) {

                    }
                }
            } else {// 请求失败。
            }
        }

        @Override
        public void onFailed(int what, Response<String> response) {
            int responseCode = response.getHeaders().getResponseCode();
        }
    };

    /**
     * Last link of the chain. Whatever the outcome, the device strip ends up refreshed, either
     * through handleLovingData or through these fallback branches.
     */
    private HttpListener<String> httpAnalysisLovingListener = new HttpListener<String>() {
        @Override
        public void onSucceed(int what, Response<String> response) {
            if (response.getHeaders().getResponseCode() == 200) {// 请求成功。
                RequestMethod method = response.request().getRequestMethod();// 请求方法。
                if (RequestMethod.HEAD != method) {
                    try {
                        String jsonStr = response.get();
                        handleLovingData(jsonStr);
                    } catch (Exception e) {
                        refreshListView();
                    }
                } else {
                    refreshListView();
                }
            } else {// 请求失败。
                refreshListView();
            }
        }

        @Override
        public void onFailed(int what, Response<String> response) {
            int responseCode = response.getHeaders().getResponseCode();
            refreshListView();
        }
    };

    @Override
    protected View initView(ViewGroup container) {
        // Inflates without attaching, so the base fragment decides where the returned view goes.
        mView = getLayoutInflater().inflate(R.layout.fragement_analysis, container, false);

        ll_header = mView.findViewById(R.id.ll_header);
        ll_no = mView.findViewById(R.id.ll_no);
        ll_has = mView.findViewById(R.id.ll_has);

        //头部筛选
        rl_header_pop = mView.findViewById(R.id.ll_parent);
        // Tab view that hosts the filter pop-up; addItem fills it once the group list has arrived.
        expandableListView = mView.findViewById(R.id.expandableListView);

        cb_activity = mView.findViewById(R.id.cb_activity);
        // Each checkbox writes 1 or 0 into its switch slot. Once a mix has been drawn, it redraws
        // only its own chart from that stored mix, without a new request.
        cb_activity.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    switcher_activity[0] = 1;
                } else {
                    switcher_activity[0] = 0;
                }
                // datas stays null until setCombinedChartData has run once, so a toggle made
                // before any data arrives only stores the switch value.
                if (datas != null)
                    setCombinedChartData(combinedChart, datas);
            }
        });

        // Behavior checkboxes 0 to 4 map one-to-one onto switcher_behavior slots 0 to 4, and each
        // redraws the behavior chart.
        cb_behavior_0 = mView.findViewById(R.id.cb_behavior_0);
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
        cb_behavior_1 = mView.findViewById(R.id.cb_behavior_1);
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

        cb_behavior_2 = mView.findViewById(R.id.cb_behavior_2);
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

        cb_behavior_3 = mView.findViewById(R.id.cb_behavior_3);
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

        cb_behavior_4 = mView.findViewById(R.id.cb_behavior_4);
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

        // Header labels that show the date range of the data drawn in each chart.
        tv_activity_time = mView.findViewById(R.id.tv_activity_time);
        tv_behavoir_time = mView.findViewById(R.id.tv_behavoir_time);

        combinedChart = mView.findViewById(R.id.combinedChart);
        combinedChart_behavoir = mView.findViewById(R.id.combinedChart_behavior);

        listView = mView.findViewById(R.id.listView);

        return mView;
    }

    @Override
    protected void initData(boolean hasRestoreInstance) {
        // The lists are created here, not at declaration, and the response handlers clear and
        // refill them. They must exist before the first request is sent below.
        mixed = new ArrayList<AnalysisMixBean>();
        activitys = new ArrayList<ArrayList<AnalysisActivityBean>>();
        behaviors = new ArrayList<ArrayList<AnalysisBean>>();
        loves = new ArrayList<ArrayList<AnalysisLoveBean>>();

        // The adapter shares searchDevices, and taps on the strip come back to onItemClick.
        adapter = new HorizontalAnalysisAdapter(activity, searchDevices);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(this);

        // Both charts get the same axis setup, including the fixed 0-to-1 percent right axis.
        initCombinedChart(combinedChart);
        initCombinedChart(combinedChart_behavoir);

        // Starts the first-entry sequence. The idle-device response triggers the default search
        // while isFirstEnter is set.
        getUnBindCamel();
    }

    @Override
    protected void clickListener(View v) {

    }

    @Override
    protected void initToolBar() {
        // Shows the title and a right-hand text button with an up arrow. The arrow flips down in
        // showExpand and back up in hideExpand.
        setBarStyle(getResources().getDrawable(R.drawable.selector_back_arrow),
                "分析", "筛选", getResources().getDrawable(R.drawable.icon_bar_add),
                invisible, visible, visible, gone);
        setToolbarClick(this);

        setRightTextColor(activity.getResources().getColor(R.color.white));
        setRightTextImage(R.drawable.icon_arrow_analysis_up);
    }

    @Override
    public void leftImgClick() {

    }

    @Override
    public void rightImgClick() {

    }

    @Override
    public void rightTextClick() {
        // The right-hand text opens the filter by first requesting the group list. The pop-up is
        // only built when that response arrives, in groupData.
        showChooseDialog();
    }

    /**
     * Filter callback. It stores the period, starts a device search for the chosen species and
     * group, sets the x-axis label spacing for the period, and scrolls the strip back to its first
     * item.
     */
    @Override
    public void clickChoose(boolean isAll, int speciesType, GroupBean group, int type) {
        this.type = type;
        searchDevice(speciesType, group);

        if (type == 1) {
            // For the week period, labels are spaced at least 1440 * 60 = 86400 x-units apart; day
            // and month use 60. The x values are the time_num stamps from the responses.
            combinedChart.getXAxis().setGranularity(1440 * 60);
            combinedChart_behavoir.getXAxis().setGranularity(1440 * 60);
        } else {
            combinedChart.getXAxis().setGranularity(60);
            combinedChart_behavoir.getXAxis().setGranularity(60);
        }

        // The new search selects index 0, so the strip is scrolled back to keep the selected item
        // in view.
        listView.scrollToIndex(0);
    }

    /**
     * Device whose data the chain is loading. Each step reads it to build the next request, and a
     * tap in the strip replaces it.
     */
    private DeviceBean curSearchDevice;

    /**
     * POSTs a JSON body with species, survive -1 and, for a real group, room_id. A null group, or
     * the group whose id is 全部 (the entry groupData puts first), searches with no room filter.
     * Example: speciesType 2 with group id g7 sends species 2, room_id g7 and survive -1.
     */
    public void searchDevice(int speciesType, GroupBean group) {
        final String url = HttpServer.SearchDevice();

        Request<String> request = NoHttp.createStringRequest(url, RequestMethod.POST);
        // Every request in this class sends the app token in this header.
        request.setHeader("X-Druid-Authentication", CamelApp.mInstance.token());
        try {
            JSONObject jsonObjectAll;
            jsonObjectAll = new JSONObject();
            if (group == null) {
                jsonObjectAll.put("species", speciesType);
            } else if (group.id.equals("全部")) {
                jsonObjectAll.put("species", speciesType);
            } else {
                jsonObjectAll.put("room_id", group.id);
                jsonObjectAll.put("species", speciesType);
            }
            jsonObjectAll.put("survive", -1);
            String data = jsonObjectAll.toString();

            //添加到请求队列。
            request.setDefineRequestBodyForJson(data);
            // The response goes to httpDeviceListener. If building the JSON throws, the exception
            // is swallowed and no request is sent.
            CallServer.getRequestInstance().add(activity, 0, request, httpDeviceListener, false, false);
        } catch (Exception e) {

        }
    }

    /**
     * Replaces the strip's devices with the parsed ones, skipping entries that JSONUtils returns
     * as null. It then selects index 0 and loads that device. With an empty array, get(0) throws
     * and the catch ends the call, after the header has been hidden and the no-data view shown.
     */
    public void handleDeviceData(String content) {
        searchDevices.clear();
        try {
            JSONArray jsonArray = new JSONArray(content);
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
                    searchDevices.add(device);
            }
            adapter.setSelectIndex(0);
            adapter.notifyDataSetChanged();
            // The first device is loaded by default, matching the adapter selection set just
            // above.
            curSearchDevice = searchDevices.get(0);
            refresh(curSearchDevice, type);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Only the activity request starts here. Behavior and loving follow from the response
     * handlers, so the three run in that order for each selection.
     */
    private void refresh(DeviceBean device, int type) {
        refreshActivity(device, type);
    }

    //活跃度
    public void refreshActivity(DeviceBean device, int type) {
        // Maps the period to the word placed in the URL: 0 gives day, 1 week, 2 month. Any other
        // type leaves it empty.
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
        // Needs a non-null device; curSearchDevice is set before every call.
        final String url = HttpServer.GetSigleAnalysisDataActivity(device.id, time);
        Request<String> request = NoHttp.createStringRequest(url, RequestMethod.GET);
        request.setHeader("X-Druid-Authentication", CamelApp.mInstance.token());
        // Its response goes to httpAnalysisActivityListener, which calls handleActivityData.
        CallServer.getRequestInstance().add(activity, 0, request, httpAnalysisActivityListener, false, false);
    }

    //行为分布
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
        // Its response goes to httpAnalysisBehaviorListener, which calls handleBehaviorData.
        final String url = HttpServer.GetSigleAnalysisDataBehavior(device.id, time);
        Request<String> request = NoHttp.createStringRequest(url, RequestMethod.GET);
        request.setHeader("X-Druid-Authentication", CamelApp.mInstance.token());
        CallServer.getRequestInstance().add(activity, 0, request, httpAnalysisBehaviorListener, false, true);
    }

    //恋情分析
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
        // Its response goes to httpAnalysisLovingListener, which calls handleLovingData.
        final String url = HttpServer.GetSigleAnalysisDataLoving(device.id, time);
        Request<String> request = NoHttp.createStringRequest(url, RequestMethod.GET);
        request.setHeader("X-Druid-Authentication", CamelApp.mInstance.token());
        CallServer.getRequestInstance().add(activity, 0, request, httpAnalysisLovingListener, false, false);
    }

    /**
     * Stores the activity list and moves on to the behavior request. If JSONUtils returns null,
     * activitys stays empty. The screen then switches to no-data with the mix cleared, and no
     * behavior request is sent.
     */
    private void handleActivityData(String content) {
        try {
            activitys.clear();
            JSONArray jsonArray = new JSONArray(content);
            ArrayList<AnalysisActivityBean> activityBeans = JSONUtils.getAnalysisActivityArrays(jsonArray);
            if (activityBeans != null)
                activitys.add(activityBeans);
            // A parsed but empty list still counts as one entry here, so the chain goes on to the
            // behavior request.
            if (activitys.size() > 0) {
                refreshBehavior(curSearchDevice, type);
            } else {
                showDataView(false);
                mixed.clear();
                adapter.notifyDataSetChanged();
            }
        } catch (Exception ex) {

        }
    }

    /**
     * A parse error only leaves behaviors empty. The data view is shown and merging runs either
     * way, because these two calls sit outside the try.
     */
    private void handleBehaviorData(String content) {
        try {
            behaviors.clear();
            JSONArray jsonArray = new JSONArray(content);
            ArrayList<AnalysisBean> beans = JSONUtils.getAnalysisArrays(jsonArray);
            if (beans != null)
                behaviors.add(beans);
        } catch (Exception ex) {

        }
        showDataView(true);
        handleAnalysisBehaviorData();
    }

    //行为分析值
    private void handleAnalysisBehaviorData() {
        // Builds one mix per activity list and attaches the behavior list whose device id matches.
        // The id comes from element 1 when a list has more than one element, otherwise from
        // element 0. Both sides use the same rule, so the ids compare alike. An empty list makes
        // get(0) throw, and the listener's catch ends the chain.
        mixed.clear();
        for (int i = 0; i < activitys.size(); i++) {
            AnalysisMixBean mixBean = new AnalysisMixBean();
            mixBean.activitys = activitys.get(i);
            String deviceId = "";
            if (mixBean.activitys.size() > 1) {
                deviceId = mixBean.activitys.get(1).device_id;
            } else {
                deviceId = mixBean.activitys.get(0).device_id;
            }

            for (int j = 0; j < behaviors.size(); j++) {
                ArrayList<AnalysisBean> behavior = behaviors.get(j);
                String behaviorDeviceId = "";
                if (behavior.size() > 1) {
                    behaviorDeviceId = behavior.get(1).device_id;
                } else {
                    behaviorDeviceId = behavior.get(0).device_id;
                }
                // The first match wins; break skips any later list with the same id.
                if (behaviorDeviceId.equals(deviceId)) {
                    mixBean.behaviors = behavior;
                    break;
                }
            }
            // A mix with no matching behavior list is still added, with behaviors left as the new
            // bean has it.
            mixed.add(mixBean);
        }
        // The loving request goes out only after merging, so handleAnalysisLoveData works on the
        // mix list built here.
        refreshLoving(curSearchDevice, type);
    }

    /**
     * Stores the loving list and finishes the merge. Any exception, including one thrown while
     * drawing, ends in a strip refresh.
     */
    private void handleLovingData(String content) {
        try {
            loves.clear();
            JSONArray jsonArray = new JSONArray(content);
            ArrayList<AnalysisLoveBean> beans = JSONUtils.getAnalysisLoveArrays(jsonArray);
            if (beans != null)
                loves.add(beans);
            handleAnalysisLoveData();
        } catch (Exception ex) {
            ex.printStackTrace();
            refreshListView();
        }
    }

    /**
     * Attaches to each mix the loving list whose device id matches, using the same
     * element-1-else-element-0 rule as the behavior merge, then draws the first mix.
     */
    private void handleAnalysisLoveData() {
        //恋情分析值
        for (int i = 0; i < mixed.size(); i++) {
            AnalysisMixBean mixBean = mixed.get(i);
            String deviceId = "";
            if (mixBean.activitys.size() > 1) {
                deviceId = mixBean.activitys.get(1).device_id;
            } else {
                deviceId = mixBean.activitys.get(0).device_id;
            }

            for (int j = 0; j < loves.size(); j++) {
                ArrayList<AnalysisLoveBean> loves_ = loves.get(j);
                String loveDeviceId = "";
                if (loves_.size() > 1) {
                    loveDeviceId = loves_.get(1).device_id;
                } else {
                    loveDeviceId = loves_.get(0).device_id;
                }
                if (loveDeviceId.equals(deviceId)) {
                    mixBean.loves = loves_;
                    break;
                }
            }
        }
        // Only the first mix is drawn. Since activitys holds at most one list, mixed holds at most
        // one entry here.
        if (mixed.size() > 0) {

            AnalysisMixBean mix = mixed.get(0);

            // setCombinedChartData also stores this mix in datas, which the checkbox listeners
            // then redraw from.
            setCombinedChartData(combinedChart, mix);
            setCombinedChartDataBehavior(combinedChart_behavoir, mix);
        }
        // Refreshes the strip after drawing, so the adapter is notified once per completed chain.
        refreshListView();
    }

    private void refreshListView() {
        adapter.notifyDataSetChanged();
    }

    /**
     * Holds the x-axis of whichever chart initCombinedChart set up last; after initData that is
     * the behavior chart.
     */
    private XAxis xAxis = null;

    /**
     * Shared setup for both charts. Only the right axis is shown, fixed from 0 to 1 with 5 forced
     * labels in percent. The x-axis sits at the bottom with time labels. X zoom and drag are on, Y
     * zoom and pinch zoom are off, and the legend and description are hidden.
     */
    private void initCombinedChart(CombinedChart combinedChart) {
        /**背景色*/
        combinedChart.setBackgroundResource(R.color.wave_background);
        /**网格背景色*/
        combinedChart.setDrawGridBackground(false);
        /**图表无数据提示*/
        combinedChart.setNoDataText("");

        Description desc = combinedChart.getDescription();
        desc.setEnabled(false);

        /**边框*/
        combinedChart.setDrawBorders(false);

        YAxis leftAxis = combinedChart.getAxisLeft();
        leftAxis.setEnabled(false);
        /**禁止Y缩放*/
        combinedChart.setScaleYEnabled(false);
        /**开启X缩放*/
        combinedChart.setScaleXEnabled(true);

        YAxis yAxis = combinedChart.getAxisRight();
        /***XY轴的设置***/
        yAxis.setEnabled(true);
        /**不画轴线*/
        yAxis.setDrawAxisLine(false);
        /**网格线*/
        yAxis.setDrawGridLines(true);
        /**轴字体颜色*/
        yAxis.setTextColor(activity.getResources().getColor(R.color.wave_font));
        /**轴字体大小*/
        yAxis.setTextSize(10f);
        /**y轴最小值*/
        yAxis.setAxisMinimum(0);
        // Both setters pin the top of the axis at 1, so a ratio of 1 reaches the top line.
        yAxis.setAxisMaximum(1);
        yAxis.setAxisMaxValue(1f);
        /**y轴标线最大数*/
        yAxis.setLabelCount(5, true);

        xAxis = combinedChart.getXAxis();

        xAxis.setDrawAxisLine(false);
        xAxis.setDrawGridLines(false);
        /**显示位置*/
        xAxis.setPosition(XAxis.XAxisPosition.BOTTOM);
        /**边线颜色*/
        xAxis.setAxisLineColor(activity.getResources().getColor(R.color.wave_font));
        /**轴字体颜色*/
        xAxis.setTextColor(activity.getResources().getColor(R.color.wave_font));
        /**轴字体大小*/
        xAxis.setTextSize(10f);
        // Adds 5 x-units of space before the first value.
        xAxis.setSpaceMin(5f);

        /**允许触摸*/
        combinedChart.setTouchEnabled(true);
        /**允许拖动*/
        combinedChart.setDragEnabled(true);
        /**XY轴分别缩放*/
        combinedChart.setPinchZoom(false);
        /**数值不画在柱上方*/
        combinedChart.setDrawValueAboveBar(false);

        Legend l = combinedChart.getLegend();
        /**隐藏图例*/
        l.setEnabled(false);
        // Right-axis labels multiply by 100 and truncate toward zero. Example: 0.25 gives 25% and
        // 0.333 gives 33%.
        combinedChart.getAxisRight().setValueFormatter(new IAxisValueFormatter() {
            @Override
            public String getFormattedValue(float value, AxisBase axis) {
                int vv = new Float(value * 100f).intValue();
                return vv + "%";
            }
        });

        // The x values are time_num stamps, and the label format is picked from the current type
        // each time a label is drawn. A formatter exception gives an empty label; an unknown type
        // keeps the raw float text.
        combinedChart.getXAxis().setValueFormatter(new IAxisValueFormatter() {
            @Override
            public String getFormattedValue(float value, AxisBase axis) {

                // Truncates the float x value to an int stamp before formatting it.
                int index = new Float(value).intValue();
                String formate = value + "";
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
                    }
                } catch (Exception ex) {
                    formate = "";
                }
                return formate;
            }
        });
    }

    /**
     * Variant of the shared chart setup. Its right axis sets only a minimum of 0, with no maximum
     * and no label count. It sets the draw order to line before bar and resets the zoom with
     * fitScreen.
     */
    private void initCombinedChartBehavior(CombinedChart combinedChart1) {
        /**背景色*/
        combinedChart1.setBackgroundResource(R.color.wave_background);
        /**网格背景色*/
        combinedChart1.setDrawGridBackground(false);
        /**图表无数据提示*/
        combinedChart1.setNoDataText("");

        Description desc = combinedChart1.getDescription();
        desc.setEnabled(false);

        /**边框*/
        combinedChart1.setDrawBorders(false);

        YAxis leftAxis = combinedChart1.getAxisLeft();
        leftAxis.setEnabled(false);
        /**禁止Y缩放*/
        combinedChart1.setScaleYEnabled(false);
        /**开启X缩放*/
        combinedChart1.setScaleXEnabled(true);

        YAxis yAxis = combinedChart1.getAxisRight();
        /***XY轴的设置***/
        yAxis.setEnabled(true);
        /**不画轴线*/
        yAxis.setDrawAxisLine(false);
        /**网格线*/
        yAxis.setDrawGridLines(true);
        /**轴字体颜色*/
        yAxis.setTextColor(activity.getResources().getColor(R.color.wave_font));
        /**轴字体大小*/
        yAxis.setTextSize(10f);

        // Only the lower bound is fixed, so the top follows the data.
        yAxis.setAxisMinValue(0f);

        XAxis xAxis = combinedChart1.getXAxis();

        xAxis.setDrawAxisLine(false);
        xAxis.setDrawGridLines(false);
        /**显示位置*/
        xAxis.setPosition(XAxis.XAxisPosition.BOTTOM);
        /**边线颜色*/
        xAxis.setAxisLineColor(activity.getResources().getColor(R.color.wave_font));
        /**轴字体颜色*/
        xAxis.setTextColor(activity.getResources().getColor(R.color.wave_font));
        /**轴字体大小*/
        xAxis.setTextSize(10f);
        xAxis.setSpaceMin(5f);

        /**允许触摸*/
        combinedChart1.setTouchEnabled(true);
        /**允许拖动*/
        combinedChart1.setDragEnabled(true);
        /**XY轴分别缩放*/
        combinedChart1.setPinchZoom(false);
        /**数值不画在柱上方*/
        combinedChart1.setDrawValueAboveBar(false);

        Legend l = combinedChart1.getLegend();
        /**隐藏图例*/
        l.setEnabled(false);
        combinedChart1.getAxisRight().setValueFormatter(new IAxisValueFormatter() {
            @Override
            public String getFormattedValue(float value, AxisBase axis) {
                int vv = new Float(value * 100f).intValue();
                return vv + "%";
            }
        });

        combinedChart1.getXAxis().setValueFormatter(new IAxisValueFormatter() {
            @Override
            public String getFormattedValue(float value, AxisBase axis) {

                int index = new Float(value).intValue();
                String formate = value + "";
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
                    }
                } catch (Exception ex) {
                    formate = "";
                }
                return formate;
            }
        });

        // Lines are drawn beneath bars in this order.
        combinedChart1.setDrawOrder(new CombinedChart.DrawOrder[]{
                CombinedChart.DrawOrder.LINE,
                CombinedChart.DrawOrder.BAR
        });

        combinedChart1.fitScreen();
    }

    /**
     * Mix last drawn on the activity chart. The checkbox listeners redraw both charts from it.
     */
    private AnalysisMixBean datas = null;

    /**
     * Sets the header to the first stamp's date, adding ~ and the last stamp's date when
     * DateTimeUtils.isTwoDay reports a span. It then builds and animates the activity chart.
     * activitys must hold at least one bean, or get(0) throws.
     */
    private void setCombinedChartData(CombinedChart combinedChart, AnalysisMixBean datas) {

        int timestamp_first = datas.activitys.get(0).time_num;
        int timestamp_last = datas.activitys.get(datas.activitys.size() - 1).time_num;


        String time = DateTimeUtils.getTimeStampToTimeDayYear(timestamp_first);
        if (DateTimeUtils.isTwoDay(timestamp_first, timestamp_last)) {
            time += "~" + DateTimeUtils.getTimeStampToTimeDayYear(timestamp_last);
        }

        tv_activity_time.setText(time);

        CombinedData data = new CombinedData();

        // Stored before building, so later checkbox toggles redraw this same mix.
        this.datas = datas;
        data.setData(getLineData(datas));

        combinedChart.setData(data);
        combinedChart.invalidate();
        // Animates the Y values in over 1000 ms after the redraw request.
        combinedChart.animateY(1000);
    }

    /**
     * Builds up to three sets on the right axis: the activity ratio line, the rumination overlay
     * (only while switcher_activity[0] is 1), and a one-point transparent set at y = 1 on the last
     * behavior stamp. It also starts the LoveTask, whose set is added to the activity chart
     * afterwards.
     */
    private LineData getLineData(AnalysisMixBean mixBean) {
        ArrayList<Entry> values = new ArrayList<Entry>();

        ArrayList<AnalysisActivityBean> activitys = mixBean.activitys;
        // Works on copies carrying the computed ratio in value; the mix's own beans are not
        // changed.
        ArrayList<AnalysisActivityBean> beans = getValuesByListActivity(activitys);

        try {
            for (int i = 0; i < beans.size(); i++) {
                AnalysisActivityBean bean = beans.get(i);
                // Each point is (time_num, ratio of valid to total activity).
                values.add(new Entry(bean.time_num, bean.value));
            }
        } catch (Exception ex) {

        }

        // Green activity line with no circles, values or highlight.
        LineDataSet set = new LineDataSet(values, "");
        set.setColor(activity.getResources().getColor(R.color.wave_line_green));
        set.setLineWidth(2f);
        set.setDrawFilled(true);
        // Fill is enabled but with alpha 0, so no fill is visible under this line.
        set.setFillAlpha(0);
        set.setDrawCircles(false);
        set.setDrawCircleHole(false);
        set.setValueTextSize(0f);
        set.setHighlightEnabled(false);
        set.setDrawValues(false);


        ArrayList<AnalysisBean> behaviors = mixBean.behaviors;

        // mixBean.behaviors must be non-null; getValuesByListBehavior loops over it outside any
        // try.
        ArrayList<AnalysisBehaviorBean> beansBehavior = getValuesByListBehavior(behaviors);
        /* 行为-反刍 */
        ArrayList<Entry> valuesBeh = new ArrayList<Entry>();
        try {
            for (int i = 0; i < beansBehavior.size(); i++) {
                // getValuesByListBehavior fills only slot 0, and only while the overlay switch is
                // on. With the switch off the slot stays 0, and the set is also left out below.
                float vv[] = beansBehavior.get(i).values;
                valuesBeh.add(new Entry(beansBehavior.get(i).time_num, vv[0]));
            }
        } catch (Exception ex) {

        }
        LineDataSet set1 = new LineDataSet(valuesBeh, "");
        set1.setColor(activity.getResources().getColor(R.color.wave_line_blue));
        set1.setLineWidth(2f);
        set1.setDrawFilled(true);
        set1.setFillAlpha(0);
        set1.setDrawCircles(false);
        set1.setDrawCircleHole(false);
        set1.setValueTextSize(0f);
        set1.setHighlightEnabled(false);
        set1.setDrawValues(false);

        ArrayList<Entry> valuesBeh1 = new ArrayList<Entry>();

        try {
            // Starts at the last index, so the loop runs once. With no beans i is -1, get throws,
            // and the set stays empty.
            for (int i = beansBehavior.size() - 1; i < beansBehavior.size(); i++) {

                float vv = 1f;

                valuesBeh1.add(new Entry(beansBehavior.get(i).time_num, vv));
            }
        } catch (Exception ex) {

        }

        LineDataSet set2 = new LineDataSet(valuesBeh1, "");
        // Transparent color, so this one-point set draws no visible line.
        set2.setColor(activity.getResources().getColor(R.color.transparent));
        set2.setLineWidth(2f);
        set2.setDrawFilled(true);
        set2.setDrawCircles(false);
        set2.setDrawCircleHole(false);
        set2.setValueTextSize(0f);
        set2.setHighlightEnabled(false);
        set2.setDrawValues(false);

        ArrayList<ILineDataSet> dataSets = new ArrayList<ILineDataSet>();
        dataSets.add(set);
        // The overlay is added only while cb_activity is checked.
        if (switcher_activity[0] == 1) {
            dataSets.add(set1);
        }

        dataSets.add(set2);

        // Runs on the thread pool. Its callback adds one more set to combinedChart, but only if
        // the chart already has line data with at least one set.
        getLoveLineDataTask(mixBean);

        set.setAxisDependency(YAxis.AxisDependency.RIGHT);
        set1.setAxisDependency(YAxis.AxisDependency.RIGHT);
        set2.setAxisDependency(YAxis.AxisDependency.RIGHT);

        LineData d = new LineData(dataSets);
        return d;
    }

    /**
     * Copies each bean and sets value to valid / total, rounded to two decimals; a total of 0
     * gives 0. Example: 37 valid of 120 is 0.30833, formatted as 0.31. US symbols keep the decimal
     * point a dot, so parseFloat can read the string in any device locale.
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
            float act_valid_num = 0f;
            // Guards the division; a zero total plots at 0.
            if (value.act_total_num == 0) {
                act_valid_num = 0;
            } else {
                String act_valid_num_str = df.format(value.act_valid_num * 1f / value.act_total_num);
                act_valid_num = Float.parseFloat(act_valid_num_str);
            }

            value.value = act_valid_num;

            values.add(value);
        }
        return values;
    }

    /**
     * Same per-sample copy as getValuesByList, but it computes only slot 0: rumination over the
     * sum of all five counts, and only while the activity overlay switch is on. The other slots
     * stay 0. index records each sample's position in the input.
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

            float vv[] = {0, 0, 0, 0, 0};

            // The total of the five counts is the denominator of every ratio. Example: counts 6,
            // 9, 3, 8 and 4 give 30, and rumination is 6 / 30 = 0.20.
            final int count = value.motion_rumination_num + value.motion_eat_num + value.motion_other_low_num + value.motion_other_medium_num + value.motion_other_hight_num;

            DecimalFormat df = new DecimalFormat("0.00", new DecimalFormatSymbols(Locale.US));

            // Checked per sample, so the current switch state at build time decides whether slot 0
            // is filled.
            if (switcher_activity[0] == 1) {
                float motion_rumination_num = 0f;
                if (count == 0) {
                    motion_rumination_num = 0;
                } else {
                    String motion_rumination_num_str = df.format(value.motion_rumination_num * 1f / count);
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
     * Builds a step shape on the right axis: y = 1 from each loving start for time_keep units,
     * then 0 until the next start. Any exception, including null loves, leaves the point list as
     * built so far.
     */
    private LineDataSet getLoveLineData(AnalysisMixBean mixBean) {
        ArrayList<Entry> entries1 = new ArrayList<Entry>();

        try {
            for (int index = 0; index < mixBean.loves.size(); index++) {
                if (mixBean.loves.size() > 0) {
                    AnalysisLoveBean love = mixBean.loves.get(index);
                    int time = love.time_num;
                    // Example: time_num 100 with time_keep 5 adds (100, 1), (105, 1) and (106, 0).
                    // If the next start is 108, the loop below then adds (105, 0), (106, 0) and
                    // (107, 0).
                    entries1.add(new Entry(time, 1));
                    entries1.add(new Entry(love.time_keep + time, 1));
                    entries1.add(new Entry(love.time_keep + time + 1, 0));

                    // Only entries that have a successor get zeros up to the next start; the last
                    // entry ends at its drop to 0.
                    if (index + 1 < mixBean.loves.size()) {
                        AnalysisLoveBean love_last = mixBean.loves.get(index + 1);
                        int time_last = love_last.time_num;

                        for (int i = time + love.time_keep; i < time_last; i++) {
                            entries1.add(new Entry(i, 0));
                        }
                    }
                }
            }
        } catch (Exception ex) {
        }

        LineDataSet set = new LineDataSet(entries1, "");
        set.setColor(activity.getResources().getColor(R.color.transparent));
        set.setLineWidth(2f);
        set.setDrawFilled(true);
        // The line is transparent, so only this red fill under the step is visible.
        set.setFillDrawable(activity.getResources().getDrawable(R.color.wave_red_love));
        set.setDrawCircles(false);
        set.setDrawCircleHole(false);
        set.setValueTextSize(0f);
        set.setHighlightEnabled(false);
        set.setDrawValues(false);
        set.setAxisDependency(YAxis.AxisDependency.RIGHT);

        return set;
    }

    /**
     * Runs LoveTask in the background on the current mix and adds its resulting set to the
     * activity chart from the callback.
     */
    private void getLoveLineDataTask(AnalysisMixBean mixBean) {
        LoveTask.ILoveTask iLoveTask = new LoveTask.ILoveTask() {
            @Override
            public void LoveSuccess(LineDataSet set) {
                try {
                    // Adds the set only when the chart already holds line data with at least one
                    // set. If getLineData is still null, the exception path retries once and then
                    // gives up silently.
                    int count = combinedChart.getLineData().getDataSetCount();
                    if (count > 0) {
                        combinedChart.getLineData().addDataSet(set);
                    }
                } catch (Exception ex) {
                    try {
                        combinedChart.getLineData().addDataSet(set);
                    } catch (Exception ex1) {

                    }
                }
            }
        };
        LoveTask task = new LoveTask(activity, iLoveTask, mixBean);
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /*行为*/
    private void setCombinedChartDataBehavior(CombinedChart combinedChart, AnalysisMixBean datas) {

        // Draws nothing without behaviors on the mix; the header range follows the same rule as
        // the activity chart.
        if (datas.behaviors == null || datas.behaviors.isEmpty())
            return;
        // Header range follows the same rule as the activity chart, but uses the behavior stamps.
        int timestamp_first = datas.behaviors.get(0).time_num;
        int timestamp_last = datas.behaviors.get(datas.behaviors.size() - 1).time_num;
        String time = DateTimeUtils.getTimeStampToTimeDayYear(timestamp_first);
        if (DateTimeUtils.isTwoDay(timestamp_first, timestamp_last)) {
            time += "~" + DateTimeUtils.getTimeStampToTimeDayYear(timestamp_last);
        }

        tv_behavoir_time.setText(time);

        CombinedData data = new CombinedData();

        // This chart's mix is not stored; datas is set only by setCombinedChartData.
        data.setData(getLineDataBehavior(datas));

        combinedChart.setData(data);
        combinedChart.invalidate();
        combinedChart.animateY(1000);
    }

    /**
     * Builds five cumulative bands plus the one-point helper set. Band k plots the sum of ratios 0
     * to k, so each line sits on top of the ones below it. The ratio slots come from
     * getValuesByList and reflect the current switches.
     */
    private LineData getLineDataBehavior(AnalysisMixBean mixBean) {

        ArrayList<AnalysisBean> behaviors = mixBean.behaviors;

        // Computes the per-sample ratios honoring switcher_behavior; a switched-off slot is 0, so
        // it adds no height to the bands above it.
        ArrayList<AnalysisBehaviorBean> beansBehavior = getValuesByList(behaviors);
        /* 行为-反刍 */
        ArrayList<Entry> valuesBeh = new ArrayList<Entry>();
        try {
            for (int i = 0; i < beansBehavior.size(); i++) {
                float vv[] = beansBehavior.get(i).values;

                // Band 0 is the rumination ratio alone.
                valuesBeh.add(new Entry(beansBehavior.get(i).time_num, vv[0]));
            }
        } catch (Exception ex) {

        }
        LineDataSet set0 = new LineDataSet(valuesBeh, "");
        set0.setColor(activity.getResources().getColor(R.color.wave_behavior_fachu));
        set0.setLineWidth(2f);
        set0.setDrawFilled(true);
        set0.setFillColor(activity.getResources().getColor(R.color.wave_behavior_fachu));
        // Alpha 255 makes each fill opaque, so a band drawn later hides what lies beneath it.
        set0.setFillAlpha(255);
        set0.setDrawCircles(false);
        set0.setDrawCircleHole(false);
        set0.setValueTextSize(0f);
        set0.setHighlightEnabled(false);
        set0.setDrawValues(false);




        /* 行为-采食 */
        ArrayList<Entry> valuesBeh1 = new ArrayList<Entry>();
        try {
            for (int i = 0; i < beansBehavior.size(); i++) {
                float vv[] = beansBehavior.get(i).values;
                // Band 1 stacks the eating ratio on rumination.
                valuesBeh1.add(new Entry(beansBehavior.get(i).time_num, vv[0] + vv[1]));
            }
        } catch (Exception ex) {

        }
        LineDataSet set1 = new LineDataSet(valuesBeh1, "");
        set1.setColor(activity.getResources().getColor(R.color.wave_behavior_eat));
        set1.setLineWidth(2f);
        set1.setDrawFilled(true);
        set1.setFillColor(activity.getResources().getColor(R.color.wave_behavior_eat));
        set1.setFillAlpha(255);
        set1.setDrawCircles(false);
        set1.setDrawCircleHole(false);
        set1.setValueTextSize(0f);
        set1.setHighlightEnabled(false);
        set1.setDrawValues(false);
        /* 行为 - 弱活动*/
        ArrayList<Entry> valuesBeh2 = new ArrayList<Entry>();
        try {
            for (int i = 0; i < beansBehavior.size(); i++) {
                float vv[] = beansBehavior.get(i).values;
                // Band 2 adds the low-activity ratio.
                valuesBeh2.add(new Entry(beansBehavior.get(i).time_num, vv[0] + vv[1] + vv[2]));
            }
        } catch (Exception ex) {

        }
        LineDataSet set2 = new LineDataSet(valuesBeh2, "");
        set2.setColor(activity.getResources().getColor(R.color.wave_behavior_ruohuodong));
        set2.setLineWidth(2f);
        set2.setDrawFilled(true);
        set2.setFillColor(activity.getResources().getColor(R.color.wave_behavior_ruohuodong));
        set2.setFillAlpha(255);
        set2.setDrawCircles(false);
        set2.setDrawCircleHole(false);
        set2.setValueTextSize(0f);
        set2.setHighlightEnabled(false);
        set2.setDrawValues(false);
        /*行为-正常*/
        ArrayList<Entry> valuesBeh3 = new ArrayList<Entry>();
        try {
            for (int i = 0; i < beansBehavior.size(); i++) {
                float vv[] = beansBehavior.get(i).values;
                // Band 3 adds the medium-activity ratio.
                valuesBeh3.add(new Entry(beansBehavior.get(i).time_num, vv[0] + vv[1] + vv[2] + vv[3]));
            }
        } catch (Exception ex) {

        }
        LineDataSet set3 = new LineDataSet(valuesBeh3, "");
        set3.setColor(activity.getResources().getColor(R.color.wave_behavior_zhengchang));
        set3.setLineWidth(2f);
        set3.setDrawFilled(true);
        set3.setFillColor(activity.getResources().getColor(R.color.wave_behavior_zhengchang));
        set3.setFillAlpha(255);
        set3.setDrawCircles(false);
        set3.setDrawCircleHole(false);
        set3.setValueTextSize(0f);
        set3.setHighlightEnabled(false);
        set3.setDrawValues(false);
        /*行为-强活动*/
        ArrayList<Entry> valuesBeh4 = new ArrayList<Entry>();
        try {
            for (int i = 0; i < beansBehavior.size(); i++) {
                float vv[] = beansBehavior.get(i).values;
                // Band 4 adds the high-activity ratio, the top of the stack.
                valuesBeh4.add(new Entry(beansBehavior.get(i).time_num, vv[0] + vv[1] + vv[2] + vv[3] + vv[4]));
            }
        } catch (Exception ex) {
        }
        LineDataSet set4 = new LineDataSet(valuesBeh4, "");
        set4.setColor(activity.getResources().getColor(R.color.wave_behavior_qianghuodong));
        set4.setLineWidth(2f);
        set4.setDrawFilled(true);
        set4.setFillColor(activity.getResources().getColor(R.color.wave_behavior_qianghuodong));
        set4.setFillAlpha(255);
        set4.setDrawCircles(false);
        set4.setDrawCircleHole(false);
        set4.setValueTextSize(0f);
        set4.setHighlightEnabled(false);
        set4.setDrawValues(false);

        ArrayList<Entry> valuesBeh6 = new ArrayList<Entry>();

        try {
            // Starts at the last index, so this yields one point at y = 1, or none if there are no
            // beans.
            for (int i = beansBehavior.size() - 1; i < beansBehavior.size(); i++) {

                float vv = 1f;

                valuesBeh6.add(new Entry(beansBehavior.get(i).time_num, vv));
            }
        } catch (Exception ex) {

        }

        LineDataSet set6 = new LineDataSet(valuesBeh6, "");
        set6.setColor(activity.getResources().getColor(R.color.transparent));
        set6.setLineWidth(2f);
        set6.setDrawFilled(true);
        set6.setDrawCircles(false);
        set6.setDrawCircleHole(false);
        set6.setValueTextSize(0f);
        set6.setHighlightEnabled(false);
        set6.setDrawValues(false);

        ArrayList<ILineDataSet> dataSets = new ArrayList<ILineDataSet>();

        // Sets are added from the highest cumulative band down to the lowest. Later sets paint
        // over earlier ones, so each visible strip between two lines shows one behavior's share.
        // Example: ratios 0.20, 0.30, 0.10, 0.25 and 0.15 give lines at 0.20, 0.50, 0.60, 0.85 and
        // 1.00.
        if (switcher_behavior[4] == 1) {
            dataSets.add(set4);
        }

        if (switcher_behavior[3] == 1) {
            dataSets.add(set3);
        }

        if (switcher_behavior[2] == 1) {
            dataSets.add(set2);
        }

        if (switcher_behavior[1] == 1) {
            dataSets.add(set1);
        }

        if (switcher_behavior[0] == 1) {
            dataSets.add(set0);
        }

        // The helper set is always added, last, whatever the switches say.
        dataSets.add(set6);

        set0.setAxisDependency(YAxis.AxisDependency.RIGHT);
        set1.setAxisDependency(YAxis.AxisDependency.RIGHT);
        set2.setAxisDependency(YAxis.AxisDependency.RIGHT);
        set3.setAxisDependency(YAxis.AxisDependency.RIGHT);

        set4.setAxisDependency(YAxis.AxisDependency.RIGHT);
        set6.setAxisDependency(YAxis.AxisDependency.RIGHT);

        LineData d = new LineData(dataSets);
        return d;
    }

    /**
     * Turns raw counts into per-sample ratios of the five-count total, rounded to two decimals,
     * with one slot per behavior. A slot is filled only when its switcher_behavior entry is 1;
     * otherwise it stays 0.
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

            float vv[] = {0, 0, 0, 0, 0};

            // Example: counts 7, 8, 5, 6 and 4 give a total of 30; rumination 7 / 30 = 0.2333 is
            // formatted as 0.23.
            final int count = value.motion_rumination_num + value.motion_eat_num + value.motion_other_low_num + value.motion_other_medium_num + value.motion_other_hight_num;

            DecimalFormat df = new DecimalFormat("0.00", new DecimalFormatSymbols(Locale.US));

            // A sample with a total of 0 keeps every ratio at 0, so it plots at 0 instead of NaN.
            if (count == 0) {
            } else {

                // Each of the five blocks below repeats the same divide, format and parse steps
                // for one behavior slot.
                if (switcher_behavior[0] == 1) {
                    String motion_rumination_num_str = df.format(value.motion_rumination_num * 1f / count);
                    float motion_rumination_num = Float.parseFloat(motion_rumination_num_str);
                    vv[0] = motion_rumination_num;
                }

                if (switcher_behavior[1] == 1) {
                    String motion_eat_num_str = df.format(value.motion_eat_num * 1f / count);
                    float motion_eat_num = Float.parseFloat(motion_eat_num_str);
                    vv[1] = motion_eat_num;
                }
                if (switcher_behavior[2] == 1) {
                    String motion_other_low_num_str = df.format(value.motion_other_low_num * 1f / count);
                    float motion_other_low_num = Float.parseFloat(motion_other_low_num_str);
                    vv[2] = motion_other_low_num;
                }
                if (switcher_behavior[3] == 1) {
                    String motion_other_medium_num_str = df.format(value.motion_other_medium_num * 1f / count);
                    float motion_other_medium_num = Float.parseFloat(motion_other_medium_num_str);
                    vv[3] = motion_other_medium_num;
                }
                if (switcher_behavior[4] == 1) {
                    String motion_other_hight_num_str = df.format(value.motion_other_hight_num * 1f / count);
                    float motion_other_hight_num = Float.parseFloat(motion_other_hight_num_str);
                    vv[4] = motion_other_hight_num;
                }
            }

            value.values = vv;

            values.add(value);
        }
        return values;
    }

    private ExpandPopTabView expandableListView;
    /**
     * Group list behind the filter; groupData rebuilds it with the all-groups entry first.
     */
    private ArrayList<GroupBean> arrays;

    /**
     * Opens the filter indirectly: the group request's response builds and attaches the pop-up.
     */
    public void showChooseDialog() {
        requestGroup();
    }

    /**
     * Rebuilds the filter data from scratch: three parent tabs keyed 1, 2 and 3, plus child lists
     * for species and for the given groups, in that order. It then attaches a new pop-up.
     */
    private void initPop(ArrayList<GroupBean> groups) {
        mParentLists.clear();
        mChildrenListLists.clear();
        KeyValueBean bean = new KeyValueBean();
        bean.setKey("1");
        bean.setValue("品种");
        mParentLists.add(bean);

        bean = new KeyValueBean();
        bean.setKey("2");
        bean.setValue("分组");
        mParentLists.add(bean);

        bean = new KeyValueBean();
        bean.setKey("3");
        bean.setValue("时间");
        mParentLists.add(bean);

        ArrayList<String> species = new ArrayList<String>();
        species.add("全部");
        species.add("荷斯坦牛");
        species.add("娟珊牛");
        species.add("爱尔夏牛");
        species.add("中国荷斯坦牛");
        species.add("瑞士褐牛");
        species.add("其他");
        // Child lists are matched to parent tabs by position, so species must come before groups.
        mChildrenListLists.add(species);
        mChildrenListLists.add(groups);
        addItem(expandableListView, mParentLists, mChildrenListLists);
    }

    /**
     * Parent tab entries for the pop-up; initPop clears and refills them.
     */
    private List<KeyValueBean> mParentLists = new ArrayList<KeyValueBean>();


    /**
     * Child lists for the pop-up, positionally matched to mParentLists.
     */
    private List<ArrayList> mChildrenListLists = new ArrayList<ArrayList>();

    /**
     * Container the pop-up is anchored to, passed to addItem.
     */
    private LinearLayout rl_header_pop;

    /**
     * 初始化ExpandTabView控件
     */
    public void addItem(ExpandPopTabView expandTabView, List<KeyValueBean> parentLists, List<ArrayList> childrenListLists) {
        // Each call builds a new PopTwoListView with this fragment as its selection listener and
        // adds it to the tab view. Exceptions are swallowed.
        try {
            PopTwoListView popTwoListView = new PopTwoListView(activity);
            popTwoListView.setCallBackAndData(expandTabView, parentLists, childrenListLists, this);
            expandTabView.setExpandListener(this);
            expandTabView.setActivity(activity);
            expandTabView.addItemToExpandTab(popTwoListView, rl_header_pop);
        } catch (Exception ex) {

        }
    }

    /**
     * Group list response. A 200 response that is not HEAD is handed to groupData; failures are
     * ignored, so the filter does not open.
     */
    private HttpListener<String> groupListener = new HttpListener<String>() {
        @Override
        public void onSucceed(int what, Response<String> response) {
            int responseCode = response.getHeaders().getResponseCode();// 服务器响应码。
            if (responseCode == 200) {// 请求成功。
                RequestMethod method = response.request().getRequestMethod();// 请求方法。
                if (RequestMethod.HEAD != method) {
                    int count = Integer.parseInt(response.getHeaders().getValues("X-Result-Count").get(0));
                    String jsonStr = response.get();
                    groupData(jsonStr);
                }
            } else {// 请求失败。
            }
        }

        @Override
        public void onFailed(int what, Response<String> response) {
        }
    };

    /***
     * 请求群组数据。
     */
    private void requestGroup() {
        // GET of the group list, sorted by the keys in the X-Result-Sort header.
        final String url = HttpServer.GroupList();

        Request<String> request = NoHttp.createStringRequest(url, RequestMethod.GET);
        request.setHeader("X-Druid-Authentication", CamelApp.mInstance.token());
        request.setHeader("X-Result-Sort", "-updated_at,-timestamp");
        CallServer.getRequestInstance().add(activity, 0, request, groupListener, false, false);
    }

    /**
     * Ids of idle devices, or null if the last response could not be parsed.
     */
    private ArrayList<String> unBindDevices = null;

    /**
     * First request after initData; its listener also starts the default search on first entry.
     */
    public void getUnBindCamel() {
        Request<String> request = NoHttp.createStringRequest(HttpServer.EarIdle(), RequestMethod.GET);
        request.setHeader("X-Druid-Authentication", CamelApp.mInstance.token());
        request.setHeader("x-result-sort", "-updated_at");
        CallServer.getRequestInstance().add(activity, 0, request, httpUnBindListener, false, false);
    }

    /**
     * Idle-device response. It stores the ids on a 200 response and then, on first entry only,
     * runs the default filter.
     */
    HttpListener<String> httpUnBindListener = new HttpListener<String>() {
        @Override
        public void onSucceed(int what, Response<String> response) {
            if (response.getHeaders().getResponseCode() == 200) {// 请求成功。
                RequestMethod method = response.request().getRequestMethod();// 请求方法。
                if (RequestMethod.HEAD != method) {
                    final List<String> counts = response.getHeaders().getValues("X-Result-Count");
                    int count = Integer.parseInt(counts.get(0));
                    String jsonStr = response.get();
                    getUnbindDevice(jsonStr);
                }
            }

            // Runs after any successful transport, even with a non-200 code, so the default search
            // starts whether or not the idle list loaded.
            if (isFirstEnter) {
                clickChoose(true, -1, null, 0);
                isFirstEnter = false;
            }
        }

        @Override
        public void onFailed(int what, Response<String> response) {
            // On transport failure it also opens the filter by requesting the group list.
            if (isFirstEnter) {
                clickChoose(true, -1, null, 0);
                isFirstEnter = false;
                showChooseDialog();
            }
        }
    };

    /**
     * Collects the id of each parsed device. Any exception, such as a bad entry, resets the whole
     * list to null rather than keeping a partial one.
     */
    private void getUnbindDevice(String content) {

        try {
            JSONArray jsonArray = new JSONArray(content);
            unBindDevices = new ArrayList<String>();
            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject jsonObject = jsonArray.getJSONObject(i);
                DeviceBean device = JSONUtils.getAnimalDevice(jsonObject);
                unBindDevices.add(device.id);
            }
        } catch (Exception ex) {
            unBindDevices = null;
        }
    }

    /**
     * Puts a synthetic group with id 全部 first, which searchDevice treats as no room filter. It
     * then adds the parsed groups, skipping nulls, and builds the pop-up. A parse error leaves the
     * pop-up unbuilt.
     */
    private void groupData(String content) {
        arrays = new ArrayList<GroupBean>();
        try {
            JSONArray jsonArray = new JSONArray(content);

            // Synthetic all-groups entry; its id is compared in searchDevice.
            GroupBean group = new GroupBean();
            group.room_name = "全部";
            group.id = "全部";

            arrays.add(group);

            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject jsonObject = jsonArray.getJSONObject(i);
                GroupBean groupBean = JSONUtils.getGroupData(jsonObject);
                if (groupBean != null)
                    arrays.add(groupBean);
            }

            initPop(arrays);

            int size = jsonArray.length();

        } catch (Exception ex) {

        }
    }

    /**
     * Called when the pop-up opens; it redraws the toolbar with a down arrow.
     */
    @Override
    public void showExpand() {
        setBarStyle(getResources().getDrawable(R.drawable.selector_back_arrow),
                "分析", "筛选", getResources().getDrawable(R.drawable.icon_bar_add),
                invisible, visible, visible, gone);
        setRightTextImage(R.drawable.icon_arrow_analysis_down);
    }

    /**
     * Called when the pop-up closes; it restores the toolbar, the white right text and the up
     * arrow.
     */
    @Override
    public void hideExpand() {
        setBarStyle(getResources().getDrawable(R.drawable.selector_back_arrow),
                "分析", "筛选", getResources().getDrawable(R.drawable.icon_bar_add),
                invisible, visible, visible, gone);
        setRightTextColor(activity.getResources().getColor(R.color.white));
        setRightTextImage(R.drawable.icon_arrow_analysis_up);
    }

    /**
     * Selects the tapped device and reruns the activity, behavior and loving chain for it, using
     * the current period.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        curSearchDevice = (DeviceBean) parent.getItemAtPosition(position);
        adapter.setSelectIndex(position);
        adapter.notifyDataSetChanged();
        refresh(curSearchDevice, type);
    }

    /**
     * Toggles between the chart area and the no-data view; exactly one of the two is visible after
     * each call.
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
