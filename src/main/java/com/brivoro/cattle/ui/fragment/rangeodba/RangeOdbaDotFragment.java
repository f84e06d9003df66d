/*
 * Draws a line chart of ODBA readings over time for one device and lets the user step backward and
 * forward through dates with two arrow buttons. initData reads the device id from the arguments,
 * sets up the chart and sends the first request, and onClick shifts curChooseTime and sends
 * another. handleData parses each response into arrays, then setData sizes the axes and fills the
 * chart. getTime, or getFailedTime when there is no data, posts an EventOdbaTime carrying a date
 * label on the EventBus. curChooseTime, isFirstHttp, isFirstEnter and isOrigin are the state
 * shared across these steps.
 */
package com.brivoro.cattle.ui.fragment.rangeodba;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.TextView;

import com.brivoro.cattle.R;
import com.brivoro.cattle.app.CamelApp;
import com.brivoro.cattle.entity.ODBARange;
import com.brivoro.cattle.event.EventOdbaTime;
import com.brivoro.cattle.http.CallServer;
import com.brivoro.cattle.http.HttpListener;
import com.brivoro.cattle.http.HttpServer;
import com.brivoro.cattle.ui.activity.base.BaseFragment;
import com.brivoro.cattle.utils.DateTimeUtils;
import com.brivoro.cattle.utils.DateUtils;
import com.brivoro.cattle.utils.JSONUtils;
import com.brivoro.cattle.utils.StringUtils;
import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.components.AxisBase;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;
import com.github.mikephil.charting.formatter.IAxisValueFormatter;
import com.yanzhenjie.nohttp.NoHttp;
import com.yanzhenjie.nohttp.RequestMethod;
import com.yanzhenjie.nohttp.rest.Request;
import com.yanzhenjie.nohttp.rest.Response;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * @Description 活动范围界面
 */
public class RangeOdbaDotFragment extends BaseFragment implements AdapterView.OnItemClickListener, View.OnClickListener {

    /**
     * Bundle key under which newInstance stores the device id and initData reads it back.
     */
    private static final String ARG = "arg";
    private ImageView img_left_chart, img_right_chart;
    private List<ODBARange> beans = new ArrayList<>();
    private Request<String> request = null;

    private LineChart combinedChart;
    private ArrayList<ODBARange> arrays;
    /**
     * Date currently shown, as formatted by DateTimeUtils.getTimeStampToDay2; empty until the
     * first response or first failure seeds it, then moved one step at a time by the arrow
     * buttons.
     */
    String curChooseTime = "";
    /**
     * True only until requestHttp first runs, so the first request always uses
     * GetOdbaRangeHistoryODBA with 24 rather than curChooseTime, which is still empty at that
     * point.
     */
    boolean isFirstHttp = true;
    /**
     * True until handleData or getFailedTime first seeds curChooseTime, so later responses don't
     * overwrite a date the user has stepped to.
     */
    boolean isFirstEnter = true;
    private TextView tv_not_data;
    private View mView;

    /**
     * A non-200 status and a transport failure both end in showTips(false), which hides the chart
     * and still posts a date label; a 200 answer to a HEAD request is ignored.
     */
    private HttpListener<String> httpListener = new HttpListener<String>() {
        @Override
        public void onSucceed(int what, Response<String> response) {
            if (response.getHeaders().getResponseCode() == 200) {
                if (RequestMethod.HEAD != response.request().getRequestMethod()) {
                    String jsonStr = response.get();
                    handleData(jsonStr);
                }
            } else {
                showTips(false);
            }
        }

        @Override
        public void onFailed(int what, Response<String> response) {
            showTips(false);
        }
    };
    private String deviceId;

    @Override
    protected View initView(ViewGroup container) {

        // The chart, arrows and empty-state text are kept in fields because initData, onClick and
        // showTips use them after this returns.
        mView = getLayoutInflater().inflate(R.layout.fragment_odba_range_dot, container, false);
        combinedChart = (LineChart) mView.findViewById(R.id.combinedChart_dot);
        img_left_chart = (ImageView) mView.findViewById(R.id.img_left_chart);
        img_left_chart.setOnClickListener(this);
        img_right_chart = (ImageView) mView.findViewById(R.id.img_right_chart);
        img_right_chart.setOnClickListener(this);
        tv_not_data = (TextView) mView.findViewById(R.id.tv_not_data);
        tv_not_data.setText("暂无实时数据");
        return mView;
    }

    @Override
    public void onClick(View v) {
        String time;

        // The left arrow always steps curChooseTime back by one and reloads; the right arrow steps
        // forward only while DateUtils.isChangeNow(curChooseTime) is true, and otherwise the click
        // does nothing.
        switch (v.getId()) {
            case R.id.img_left_chart:
                time = DateUtils.getPreChartTime(curChooseTime, -1);
                curChooseTime = time;
                requestHttp();

                break;
            case R.id.img_right_chart:
                boolean isChangeSelect = DateUtils.isChangeNow(curChooseTime);
                if (isChangeSelect) {
                    time = DateUtils.getPreChartTime(curChooseTime, 1);
                    curChooseTime = time;
                    requestHttp();

                }
                break;
        }
    }

    /**
     * arg is the device id; keeping it in the fragment arguments lets it come back when the
     * framework re-creates the fragment.
     */
    public static RangeOdbaDotFragment newInstance(String arg) {
        RangeOdbaDotFragment fragment = new RangeOdbaDotFragment();
        Bundle b = new Bundle();
        b.putString(ARG, arg);
        fragment.setArguments(b);
        return fragment;
    }

    @Override
    protected void initData(boolean hasRestoreInstance) {
        // Expects the arguments set by newInstance; a fragment built any other way has null
        // arguments and fails here.
        deviceId = getArguments().getString(ARG);
        arrays = new ArrayList<>();
        // The chart must be configured before the request, because setData works through xAxis and
        // yAxisLeft, which initCombinedChart assigns.
        initCombinedChart(combinedChart);
        requestHttp();

    }


    @Override
    protected void lazyLoad() {

    }

    @Override
    protected void unlazyLoad() {

    }

    @Override
    protected void initListener(boolean hasRestoreInstance) {

    }

    @Override
    protected void restoreInstance(Bundle savedInstanceState) {

    }

    @Override
    protected void executeDone(boolean hasSavedInstance) {

    }


    @Override
    public void onSaveInstanceState(Bundle outState) {

    }

    /**
     * force true gives a blue left and a gray right arrow, false makes both blue; requestHttp
     * passes true whenever it sends the default GetOdbaRangeHistoryODBA request and false when it
     * requests curChooseTime.
     */
    private void changeImgStyle(boolean force) {
        if (force) {
            img_left_chart.setImageResource(R.drawable.icon_arrow_chart_left_blue);
            img_right_chart.setImageResource(R.drawable.icon_arrow_chart_right_gray);
        } else {
            img_left_chart.setImageResource(R.drawable.icon_arrow_chart_left_blue);
            img_right_chart.setImageResource(R.drawable.icon_arrow_chart_right_blue);
        }
    }

    private void requestHttp() {
        String url;
        // The first call always sends the default request; after that, isChangeNow(curChooseTime)
        // decides between a request for the chosen date and the default one.
        if (isFirstHttp) {
            url = HttpServer.GetOdbaRangeHistoryODBA(deviceId, 24);
            isFirstHttp = false;
            changeImgStyle(true);

        } else {
            boolean isChangeSelect = DateUtils.isChangeNow(curChooseTime);
            if (isChangeSelect) {
                url = HttpServer.GetOdbaRangeHistoryPre(deviceId, curChooseTime);
                changeImgStyle(false);
            } else {
                url = HttpServer.GetOdbaRangeHistoryODBA(deviceId, 24);
                changeImgStyle(true);
            }
        }
        // The token from CamelApp goes in the auth header and a sort header is added; the response
        // goes to httpListener.
        request = NoHttp.createStringRequest(url, RequestMethod.GET);
        request.setHeader("X-Druid-Authentication", CamelApp.mInstance.token());
        request.setHeader("X-Result-Sort", "-index");
        CallServer.getRequestInstance().add(activity, 0, request, httpListener, false, true);
    }

    private void handleData(String data) {
        try {
            // arrays is cleared before parsing, so a malformed body leaves it empty and the catch
            // shows the no-data state; entries for which JSONUtils returns null are skipped.
            arrays.clear();
            JSONArray jsonArray = new JSONArray(data);
            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject jsonObject = jsonArray.getJSONObject(i);
                ODBARange odbaRange = JSONUtils.getODBARange(jsonObject);
                if (odbaRange != null) {
                    arrays.add(odbaRange);
                    beans.add(odbaRange);
                }
            }
            // An empty array, or one whose entries were all rejected, is handled the same way as a
            // failed request.
            if (arrays.size() > 0) {
                getTime();
                if (isFirstEnter) {
                    isFirstEnter = false;
                    // The first usable response seeds curChooseTime from the timeIndex of the last
                    // element, in whatever order the server returned them.
                    curChooseTime = DateTimeUtils.getTimeStampToDay2(arrays.get(arrays.size() - 1).timeIndex);
                }
                setData();
                showTips(true);
            } else {
                showTips(false);
            }

        } catch (Exception e) {
            e.printStackTrace();
            showTips(false);
        }
    }

    /**
     * On a failure before any data, curChooseTime is seeded from the current time in seconds
     * (currentTimeMillis / 1000, narrowed to int), so the arrows still have a date to step from.
     * Later failures relabel with getPreChartTime(curChooseTime, 0), that is, the chosen date with
     * no step. The label is posted even though nothing is drawn.
     */
    private void getFailedTime() {
        String time;
        if (isFirstEnter) {
            isFirstEnter = false;
            int timestamp = (int) (System.currentTimeMillis() / 1000);
            curChooseTime = DateTimeUtils.getTimeStampToDay2(timestamp);
            time = DateTimeUtils.getTimeStampToDay(timestamp);
        } else {
            time = DateUtils.getPreChartTime(curChooseTime, 0);
        }
        EventOdbaTime event = new EventOdbaTime();
        event.time = time;
        EventBus.getDefault().post(event);
    }

    /**
     * The label is the first element's day, extended to "first~last" when isTwoDay holds for the
     * first and last timeIndex; it is posted on the EventBus and also returned.
     */
    private String getTime() {
        int timestamp_first = arrays.get(0).timeIndex;
        int timestamp_last = arrays.get(arrays.size() - 1).timeIndex;
        String time = DateTimeUtils.getTimeStampToDay(timestamp_first);
        if (DateTimeUtils.isTwoDay(timestamp_first, timestamp_last)) {
            time += "~" + DateTimeUtils.getTimeStampToDay(timestamp_last);
        }
        EventOdbaTime event = new EventOdbaTime();
        event.time = time;
        EventBus.getDefault().post(event);
        return time;
    }

    /**
     * 设置左y轴值
     */
    private void setYLeftAxisMax() {
        int indexMax = 0;
        int odbaMax = 0;

        // odbaMax ends as the largest odba in arrays; the i == 0 step seeds it from the first
        // element.
        for (int i = 0; i < arrays.size(); i++) {
            ODBARange range = arrays.get(i);
            if (indexMax <= range.index) {
                if (range.index >= 5) {
                    indexMax = range.index;
                } else {
                    indexMax = 5;
                }
            }
            if (i == 0) {
                odbaMax = range.odba;
            }
            if (odbaMax <= range.odba) {
                odbaMax = range.odba;
            }
        }
        // With odba readings 10, 40 and 25 the top is 40 × 1.5 = 60, so the axis runs from 0 (set
        // in initCombinedChart) to 60, leaving headroom above the peak.
        yAxisLeft.setAxisMaximum(odbaMax * 1.5f);

    }

    boolean isOrigin = false;

    /**
     * 设置X lebal 显示个数
     */
    private void setXLableCount() {
        // With two or more points, the label count comes from DateUtils.timeChangeIndexSign over
        // the first and last timestamp, and a result of 0 falls back to one label per point. A
        // single point gets exactly one forced label. An empty list leaves the axis as it was,
        // though setData is only reached with data.
        if (arrays.size() > 1) {
            int xCount = DateUtils.timeChangeIndexSign(arrays.get(0).timestamp, arrays.get(arrays.size() - 1).timestamp);
            if (xCount == 0) {
                xAxis.setLabelCount(arrays.size());
                isOrigin = true;
            } else {
                xAxis.setLabelCount(xCount);
                isOrigin = false;
            }
        } else if (arrays.size() == 1) {
            xAxis.setLabelCount(1, true);
            isOrigin = true;
        }
    }

    private void showTips(boolean hasData) {
        if (hasData) {
            combinedChart.setVisibility(View.VISIBLE);
            tv_not_data.setVisibility(View.GONE);
        } else {
            // The no-data path also posts a date label through getFailedTime, so every failure
            // path updates listeners.
            getFailedTime();
            combinedChart.setVisibility(View.GONE);
            tv_not_data.setVisibility(View.VISIBLE);
        }
    }

    private void setData() {
        // The axis maximum and label count are set before setData so the chart lays out with them;
        // animateX replays the one-second reveal on each load.
        setYLeftAxisMax();
        setXLableCount();

        combinedChart.setData(getLineData(arrays));
        combinedChart.invalidate();
        combinedChart.animateX(1000);
    }

    /**
     * 设置折线数据
     */
    private LineData getLineData(ArrayList<ODBARange> datas) {
        ArrayList<Entry> values = new ArrayList<Entry>();
        try {
            for (int i = 0; i < datas.size(); i++) {
                // x is timeIndex, which the x-axis formatter turns back into time text; y is odba.
                values.add(new Entry(datas.get(i).timeIndex, datas.get(i).odba));
            }
        }catch (Exception e){

        }

        LineDataSet set1 = new LineDataSet(values, "");
        set1.setColor(activity.getResources().getColor(R.color.oadb_dot_chart));
        set1.setLineWidth(1f);
        set1.setDrawFilled(true);
        //设置渐变颜色
        set1.setFillDrawable(activity.getResources().getDrawable(R.drawable.shape_odba_dot_line));
        set1.setCircleSize(5f);
        set1.setCircleHoleRadius(2.0f);
        // With one entry a line has no segment to draw, so circles are turned on to make the
        // single point visible.
        if (arrays.size() == 1) {
            set1.setDrawCircles(true);
            set1.setDrawCircleHole(true);
        } else {
            set1.setDrawCircles(false);
            set1.setDrawCircleHole(false);
        }
        set1.setCircleColorHole(getResources().getColor(R.color.white));
        set1.setCircleColor(getResources().getColor(R.color.blue_circle));
        set1.setDrawValues(false);
        set1.setAxisDependency(YAxis.AxisDependency.LEFT);
        set1.setDrawHighlightIndicators(false);
        LineData lineData = new LineData(set1);
        return lineData;
    }

    private XAxis xAxis = null;
    private YAxis yAxisLeft = null;

    /**
     * 初始化图表
     */

    private void initCombinedChart(LineChart combinedChart) {
        // Touch is disabled further down, so the chart is view-only; the right axis and the legend
        // are hidden, and the left y axis starts at 0.
        combinedChart.setBackgroundResource(R.color.white);
        combinedChart.setDrawGridBackground(false);
        combinedChart.setNoDataText("");
        combinedChart.getDescription().setEnabled(false);
        combinedChart.setDrawBorders(false);
        combinedChart.getAxisRight().setEnabled(false);

        //y 轴不可缩放
        combinedChart.setScaleYEnabled(false);
        //设置x轴可以缩放
        combinedChart.setScaleXEnabled(true);
        // yAxisLeft and xAxis are kept as fields so setYLeftAxisMax and setXLableCount can change
        // them on each load.
        yAxisLeft = combinedChart.getAxisLeft();
        yAxisLeft.setEnabled(true);
        yAxisLeft.setDrawAxisLine(false);
        yAxisLeft.setDrawGridLines(true);
        yAxisLeft.setTextColor(activity.getResources().getColor(R.color.wave_font));
        yAxisLeft.setTextSize(10);
        yAxisLeft.setAxisMinimum(0f);
        xAxis = combinedChart.getXAxis();
        xAxis.setDrawAxisLine(false);
        xAxis.setDrawGridLines(false);
        xAxis.setPosition(XAxis.XAxisPosition.BOTTOM);
        xAxis.setAxisLineColor(activity.getResources().getColor(R.color.wave_font));
        xAxis.setTextColor(activity.getResources().getColor(R.color.wave_font));
        xAxis.setTextSize(10f);
        xAxis.setGranularityEnabled(true);
        combinedChart.setTouchEnabled(false);
        combinedChart.setDragEnabled(false);
        combinedChart.setPinchZoom(false);
        Legend legend = combinedChart.getLegend();
        legend.setEnabled(false);
        combinedChart.getXAxis().setValueFormatter(new IAxisValueFormatter() {
            @Override
            public String getFormattedValue(float value, AxisBase axis) {
                // The x value, a timeIndex, is truncated to int and formatted as time; any
                // exception from the formatter yields an empty label.
                int index = (new Float(value)).intValue();
                String formate = "";
                try {
                    if (isOrigin) {
                        formate = DateTimeUtils.getTimeStampToHour3(index);
                    } else {
                        formate = DateTimeUtils.getTimeStampToHour2(index);
                    }
                } catch (Exception e) {
                }
                return formate;
            }
        });

        yAxisLeft.setValueFormatter(new IAxisValueFormatter() {
            @Override
            public String getFormattedValue(float value, AxisBase axis) {
                // Y labels are formatted by StringUtils.getYAxisValueFormat.
                return StringUtils.getYAxisValueFormat(value);
            }
        });

    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

    }
}
