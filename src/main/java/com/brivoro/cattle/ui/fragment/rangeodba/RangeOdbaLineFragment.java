/*
 * Shows one device's activity ranking history as a combined chart. The device id arrives through
 * the fragment arguments. initData configures the chart, creates the two lists and starts a GET
 * request. The HTTP callback passes the JSON body to handleData, which parses the records into
 * temps, posts the covered date range on the EventBus, and copies the records into arrays with one
 * blank slot at each end. setData then rebuilds three series from arrays: odba bars and an average
 * line on the right axis, and index dots on an inverted left axis. The three toggle rows flip
 * flags in selects and call setData again on the same arrays.
 */
package com.brivoro.cattle.ui.fragment.rangeodba;

import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.TextView;

import com.brivoro.cattle.R;
import com.brivoro.cattle.app.CamelApp;
import com.brivoro.cattle.entity.ODBARange;
import com.brivoro.cattle.event.EventOdbaLineTime;
import com.brivoro.cattle.event.EventShowTips;
import com.brivoro.cattle.http.CallServer;
import com.brivoro.cattle.http.HttpListener;
import com.brivoro.cattle.http.HttpServer;
import com.brivoro.cattle.ui.activity.base.BaseFragment;
import com.brivoro.cattle.utils.JSONUtils;
import com.brivoro.cattle.utils.StringUtils;
import com.github.mikephil.charting.charts.CombinedChart;
import com.github.mikephil.charting.charts.ScatterChart;
import com.github.mikephil.charting.components.AxisBase;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.BarData;
import com.github.mikephil.charting.data.BarDataSet;
import com.github.mikephil.charting.data.BarEntry;
import com.github.mikephil.charting.data.CombinedData;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;
import com.github.mikephil.charting.data.ScatterData;
import com.github.mikephil.charting.data.ScatterDataSet;
import com.github.mikephil.charting.formatter.IAxisValueFormatter;
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;
import com.github.mikephil.charting.interfaces.datasets.IScatterDataSet;
import com.yanzhenjie.nohttp.NoHttp;
import com.yanzhenjie.nohttp.RequestMethod;
import com.yanzhenjie.nohttp.rest.Request;
import com.yanzhenjie.nohttp.rest.Response;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONArray;
import org.json.JSONObject;

public class RangeOdbaLineFragment extends BaseFragment implements
        AdapterView.OnItemClickListener, View.OnClickListener {

    /**
     * Bundle key for the device id; newInstance writes it and initData reads it back, so a
     * fragment built any other way has no id to request.
     */
    private static final String ARG = "arg";
    private View mView;
    private CombinedChart combinedChart_line;
    private TextView tv_not_data;

    private Request<String> request = null;
    private ImageView img_dot, img_bar, img_line;
    /**
     * One show/hide flag per series: slot 0 is the index dots, 1 the odba bars, 2 the average
     * line. A value of 1 means shown and 0 means hidden, and every series starts shown.
     */
    private int[] selects = new int[]{1, 1, 1};

    public static RangeOdbaLineFragment newInstance(String arg) {
        RangeOdbaLineFragment fragment = new RangeOdbaLineFragment();
        Bundle bundle = new Bundle();
        bundle.putString(ARG, arg);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    protected View initView(ViewGroup container) {
        // The three toggle rows and the tips row share this fragment as click listener, and the
        // three icons are kept so setSelectStyle can grey them out.
        mView = getLayoutInflater().inflate(R.layout.fragment_odba_range_line, container, false);
        combinedChart_line = (CombinedChart) mView.findViewById(R.id.combinedChart_line);
        tv_not_data = (TextView) mView.findViewById(R.id.tv_not_data);
        tv_not_data.setText("暂无活动排名数据");
        mView.findViewById(R.id.ll_dot).setOnClickListener(this);
        mView.findViewById(R.id.ll_bar).setOnClickListener(this);
        mView.findViewById(R.id.ll_line).setOnClickListener(this);
        img_dot = (ImageView) mView.findViewById(R.id.img_dot);
        img_bar = (ImageView) mView.findViewById(R.id.img_bar);
        img_line = (ImageView) mView.findViewById(R.id.img_line);
        mView.findViewById(R.id.ll_warn_tips).setOnClickListener(this);
        return mView;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.ll_dot:
                setSelectIndex(0);
                break;
            case R.id.ll_bar:
                setSelectIndex(1);
                break;
            case R.id.ll_line:
                setSelectIndex(2);
                break;
            case R.id.ll_warn_tips:
                showTips();
                break;
        }
    }

    private void showTips() {
        // Only posts the event; whichever subscriber receives EventShowTips decides what is shown.
        EventBus.getDefault().post(new EventShowTips());
    }

    /**
     * Flips the chosen flag between 1 and 0, updates its icon, then redraws from the data already
     * loaded; no new request is made. Any exception, such as arrays still being null before
     * initData, is swallowed after the flag has already flipped.
     */
    private void setSelectIndex(int index) {
        try {
            int curState = selects[index];
            if (curState == 0) {
                selects[index] = 1;
            } else {
                selects[index] = 0;
            }
            setSelectStyle(index);
            // arrays is non-empty only after a successful handleData, and it then holds the real
            // records plus the two blank end slots.
            if (arrays.size() > 0) {
                showTips(true);
                setData();
            } else {
                showTips(false);
            }
        } catch (Exception e) {
        }
    }

    /**
     * A hidden series (flag 0) gets the grey icon and a shown one (flag 1) the coloured icon;
     * indexes outside 0 to 2 change nothing.
     */
    private void setSelectStyle(int index) {
        switch (index) {
            case 0:
                int curState0 = selects[index];
                if (curState0 == 0) {
                    img_dot.setImageResource(R.drawable.icon_chart_dot_gray);
                } else {
                    img_dot.setImageResource(R.drawable.icon_chart_dot);
                }
                break;
            case 1:
                int curState1 = selects[index];
                if (curState1 == 0) {
                    img_bar.setImageResource(R.drawable.icon_chart_bar_gray);
                } else {
                    img_bar.setImageResource(R.drawable.icon_chart_bar);
                }
                break;
            case 2:
                int curState2 = selects[index];
                if (curState2 == 0) {
                    img_line.setImageResource(R.drawable.icon_chart_line_gray);
                } else {
                    img_line.setImageResource(R.drawable.icon_chart_line);
                }
                break;
        }
    }

    @Override
    protected void initListener(boolean hasRestoreInstance) {
    }

    @Override
    protected void restoreInstance(Bundle savedInstanceState) {
    }

    private String deviceId;

    @Override
    protected void initData(boolean hasRestoreInstance) {
        // The chart must be configured before any response arrives, because handleData uses xAxis
        // and setYLeftAxisMax uses the axis fields assigned in initCombinedChart.
        deviceId = getArguments().getString(ARG);
        initCombinedChart(combinedChart_line);
        // Both lists are created before the request so that handleData can append to them.
        arrays = new ArrayList<ODBARange>();
        temps = new ArrayList<ODBARange>();
        requestHttp();
    }

    private void requestHttp() {
        // HttpServer builds the URL from the device id and the count 7. The headers carry the
        // session token and a sort value, and the response order is what handleData uses for the
        // first and last dates.
        String url = HttpServer.GetOdbaRangeHistoryODBAActivity(deviceId, 7);
        request = NoHttp.createStringRequest(url, RequestMethod.GET);
        request.setHeader("X-Druid-Authentication", CamelApp.mInstance.token());
        request.setHeader("X-Result-Sort", "-index");
        // The request is queued with what code 0, and its result comes back through httpListener.
        CallServer.getRequestInstance().add(activity, 0, request, httpListener, false, false);
    }

    private HttpListener<String> httpListener = new HttpListener<String>() {
        @Override
        public void onSucceed(int what, Response<String> response) {
            // Only a 200 response to a non-HEAD request is parsed. Any other status shows the
            // no-data text, and a HEAD response with status 200 changes nothing.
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

    /**
     * The chart and the no-data text are mutually exclusive: exactly one of them is visible after
     * each call.
     */
    private void showTips(boolean hasData) {
        if (hasData) {
            combinedChart_line.setVisibility(View.VISIBLE);
            tv_not_data.setVisibility(View.GONE);
        } else {
            combinedChart_line.setVisibility(View.GONE);
            tv_not_data.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Parsed records in response order, without the blank padding slots.
     */
    private ArrayList<ODBARange> temps;

    /**
     * Records for which JSONUtils returns null are skipped. The posted time joins the first and
     * last records' month-day with "~". For example, three records dated A, B and C give "A~C",
     * and a single record gives just its own date.
     */
    private void handleData(String data) {
        try {
            JSONArray jsonArray = new JSONArray(data);
            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject jsonObject = jsonArray.getJSONObject(i);
                ODBARange odbaRange = JSONUtils.getODBARange(jsonObject);
                if (odbaRange != null) {
                    temps.add(odbaRange);
                }
            }
            if (temps.size() > 0) {
                EventOdbaLineTime event = new EventOdbaLineTime();
                if (temps.size() > 1) {
                    event.time = temps.get(0).getTimeMonthDay() + "~" + temps.get(temps.size() - 1).getTimeMonthDay();
                } else {
                    event.time = temps.get(0).getTimeMonthDay();
                }
                EventBus.getDefault().post(event);
            }
            if (temps.size() > 0) {
                showTips(true);
                // A fresh ODBARange is placed before and after the records, so n records occupy x
                // positions 1 to n and the chart has an empty slot at each edge. The dots and the
                // average line loop from 1 to size-2 to skip these slots, but the bars include
                // them with whatever a new ODBARange holds.
                ODBARange odbaRange = new ODBARange();
                arrays.add(odbaRange);
                for (int j = 0; j < temps.size(); j++) {
                    arrays.add(temps.get(j));
                }
                ODBARange odbaRange1 = new ODBARange();
                arrays.add(odbaRange1);
                // The label count is forced to the slot count so each slot gets exactly one x
                // label. For example, 7 records give 9 slots and labels at 0 through 8.
                xAxis.setLabelCount(arrays.size(), true);
                setData();
            } else {
                showTips(false);
            }
        } catch (Exception e) {
            // A parse failure hides the chart, but any records appended to temps before the
            // failure stay there.
            e.printStackTrace();
            showTips(false);
        }
    }

    private ArrayList<ODBARange> arrays;

    /**
     * The axis maxima are set first so the new series are scaled against them. Each call builds
     * all three data objects anew from arrays and the current flags, then replays the vertical
     * animation.
     */
    private void setData() {
        setYLeftAxisMax();
        CombinedData data = new CombinedData();
        data.setData(getODBABarData());
        data.setData(getAllLineSet());
        data.setData(getIndexDotData());
        combinedChart_line.setData(data);
        combinedChart_line.invalidate();
        combinedChart_line.animateY(1000);
    }

    /**
     * Scans every slot, padding included, for the largest index, odba and average. indexMax
     * becomes max(index, 5) once any slot has index of 0 or more, so the left axis shows at least
     * ranks 1 to 5. For example, indexes 0, 3 and 2 in 4 slots give indexMax 5, a label count of 4
     * (since 4 < 5) and an axis maximum of 6.
     */
    private void setYLeftAxisMax() {
        int preIndexMax = 0;
        int indexMax = 0;
        int odbaMax = 0;
        int averageMax = 0;
        for (int i = 0; i < arrays.size(); i++) {
            ODBARange range = arrays.get(i);
            if (preIndexMax <= range.index) {
                preIndexMax = range.index;
            }
            if (indexMax <= range.index) {
                if (range.index >= 5) {
                    indexMax = range.index;
                } else {
                    indexMax = 5;
                }
            }
            if (odbaMax <= range.odba) {
                odbaMax = range.odba;
            }
            if (averageMax <= range.average) {
                averageMax = range.average;
            }
        }
        if (arrays.size() >= indexMax) {
            yAxisLeft.setLabelCount(indexMax + 1);
        } else {
            yAxisLeft.setLabelCount(arrays.size());
        }
        yAxisLeft.setAxisMaximum(indexMax + 1);
        // The right axis maximum is 1.5 times the larger of the odba and average maxima, so with
        // odba 200 and average 120 the axis tops out at 300. When both maxima are 0 the maximum is
        // left untouched.
        if (odbaMax != 0) {
            if (odbaMax >= averageMax) {
                yAxisRight.setAxisMaximum(odbaMax * 1.5f);
            } else {
                yAxisRight.setAxisMaximum(averageMax * 1.5f);
            }
        } else {
            if (averageMax != 0)
                yAxisRight.setAxisMaximum(averageMax * 1.5f);
        }
        // These flags only ever change from true to false here. isIndexZero later decides whether
        // getIndexDotData adds any dots.
        if (preIndexMax != 0) {
            isIndexZero = false;
        }
        if (odbaMax != 0) {
            isOdbaZero = false;
        }
        if (averageMax != 0) {
            isAverageZero = false;
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

    }

    @Override
    protected void executeDone(boolean hasSavedInstance) {
    }

    private XAxis xAxis = null;
    private YAxis yAxisLeft = null;
    private YAxis yAxisRight = null;
    private boolean isIndexZero = true;
    private boolean isOdbaZero = true;
    private boolean isAverageZero = true;

    /**
     * Called once from initData; it sets the axis fields and formatters that setData and
     * handleData later use.
     */
    private void initCombinedChart(CombinedChart combinedChart) {
        combinedChart.setBackgroundResource(R.color.white);
        combinedChart.setDrawGridBackground(false);
        combinedChart.setNoDataText("");

        // disable description text
        combinedChart.getDescription().setEnabled(false);
        //去掉上下左右的线
        combinedChart.setDrawBorders(false);
        combinedChart.getAxisLeft().setEnabled(false);
        //是否可以缩放
        combinedChart.setScaleYEnabled(false);
        combinedChart.setScaleXEnabled(true);

        yAxisLeft = combinedChart.getAxisLeft();
        yAxisLeft.setEnabled(true);
        //设置Y轴左边的线
        yAxisLeft.setDrawAxisLine(false);
        //设置横向的线
        yAxisLeft.setDrawGridLines(true);
        yAxisLeft.setTextColor(activity.getResources().getColor(R.color.wave_font));
        yAxisLeft.setTextSize(10f);
        yAxisLeft.setAxisMinimum(0f);
        //true时值出现在下面
        yAxisLeft.setInverted(true);
        yAxisLeft.setDrawZeroLine(false);
        yAxisLeft.setSpaceTop(8f);
        yAxisRight = combinedChart.getAxisRight();
        yAxisRight.setEnabled(true);
        //是否画出右边的线
        yAxisRight.setDrawAxisLine(false);
        yAxisRight.setDrawGridLines(false);
        yAxisRight.setTextColor(activity.getResources().getColor(R.color.wave_font));
        yAxisRight.setTextSize(10f);
        yAxisRight.setAxisMinimum(0f);

        xAxis = combinedChart.getXAxis();
        xAxis.setDrawAxisLine(false);
        xAxis.setDrawGridLines(false);
        //设置x轴的值位置
        xAxis.setPosition(XAxis.XAxisPosition.BOTTOM);
        xAxis.setAxisLineColor(activity.getResources().getColor(R.color.wave_font));
        xAxis.setTextColor(activity.getResources().getColor(R.color.wave_font));
        xAxis.setTextSize(10f);
        xAxis.setGranularity(86400f);
        combinedChart.setTouchEnabled(false);
        combinedChart.setDragEnabled(false);
        combinedChart.setPinchZoom(false);
        combinedChart.setDrawValueAboveBar(false);

        Legend l = combinedChart.getLegend();
        l.setEnabled(false);

        // Truncates the x value to a slot number and returns that slot's dateIndex. Any lookup
        // failure, such as value 9 with only 9 slots, yields an empty label instead of an
        // exception.
        xAxis.setValueFormatter(new IAxisValueFormatter() {
            @Override
            public String getFormattedValue(float value, AxisBase axis) {
                int index = new Float(value).intValue();
                String formate = "";
                try {
                    formate = arrays.get(index).dateIndex;
                } catch (Exception e) {
                }
                return formate;
            }
        });

        // Truncates the value and labels it as a rank, so 2.7 becomes "No.2". Zero gets no label,
        // which leaves the top of the inverted axis blank.
        yAxisLeft.setValueFormatter(new IAxisValueFormatter() {
            @Override
            public String getFormattedValue(float value, AxisBase axis) {
                int index = new Float(value).intValue();
                String formate = "";
                try {
                    if (index == 0) {
                        formate = "";
                    } else {
                        formate = "No." + index;
                    }
                } catch (Exception e) {
                }
                return formate;
            }
        });

        yAxisRight.setValueFormatter(new IAxisValueFormatter() {
            @Override
            public String getFormattedValue(float value, AxisBase axis) {
                return StringUtils.getYAxisValueFormat(value);
            }
        });
        // Bars are drawn first, then the line, then the scatter, so the index dots stay visible on
        // top of the bars and the average line.
        combinedChart.setDrawOrder(new CombinedChart.DrawOrder[]{
                CombinedChart.DrawOrder.BAR, CombinedChart.DrawOrder.LINE, CombinedChart.DrawOrder.SCATTER
        });
        combinedChart.fitScreen();
    }

    /**
     * Holds at most the average series; when flag 2 is 0 it returns a LineData with no data sets.
     */
    private LineData getAllLineSet() {
        ArrayList<ILineDataSet> dataSets = new ArrayList<>();
        if (selects[2] == 1) {
            dataSets.add(getAverageLineData());
        }
        LineData d = new LineData(dataSets);
        return d;
    }

    /**
     * A dot-only index series across every slot, padding included: the line is transparent and
     * zero width, so only the white-holed blue circles show, plotted against the left axis.
     */
    private LineDataSet getIndexLineData() {
        ArrayList<Entry> values = new ArrayList<Entry>();
        try {
            for (int i = 0; i < arrays.size(); i++) {
                values.add(new Entry(i, arrays.get(i).index));
            }
        } catch (Exception e) {
        }
        LineDataSet set;
        set = new LineDataSet(values, "");
        set.setColor(activity.getResources().getColor(R.color.transparent));
        set.setLineWidth(0f);
        set.setDrawFilled(false);
        set.setCircleSize(6f);
        set.setCircleHoleRadius(3f);
        set.setDrawCircles(true);
        set.setDrawCircleHole(true);
        set.setCircleColorHole(getResources().getColor(R.color.white));
        set.setCircleColor(getResources().getColor(R.color.blue_dot));
        set.setDrawValues(false);
        set.setAxisDependency(YAxis.AxisDependency.LEFT);
        set.setDrawHighlightIndicators(false);
        return set;
    }

    private LineDataSet getAverageLineData() {
        ArrayList<Entry> values = new ArrayList<Entry>();
        try {
            // Skips the first and last padding slots, so the line runs only over the real records
            // at x 1 to n.
            for (int i = 1; i < arrays.size() - 1; i++) {
                values.add(new Entry(i, arrays.get(i).average));
            }
        } catch (Exception e) {
        }
        LineDataSet set;
        set = new LineDataSet(values, "");
        set.setColor(activity.getResources().getColor(R.color.odba_line_chart));
        set.setLineWidth(2f);
        set.setDrawFilled(false);
        set.setCircleSize(8f);
        set.setCircleHoleRadius(4f);
        set.setDrawCircles(false);
        set.setDrawCircleHole(false);
        set.setCircleColorHole(getResources().getColor(R.color.white));
        set.setCircleColor(getResources().getColor(R.color.blue_circle));
        set.setDrawValues(false);
        set.setAxisDependency(YAxis.AxisDependency.RIGHT);
        set.setDrawHighlightIndicators(false);
        return set;
    }

    /**
     * Every slot keeps its bar entry; hiding the series swaps each colour for transparent instead
     * of removing entries. A shown bar is red when overstep is above 0 and blue otherwise. The
     * colours list lines up with values one to one.
     */
    private BarData getODBABarData() {
        int blue = Color.argb(211, 70, 173, 244);
        int red = Color.rgb(211, 74, 88);
        ArrayList<BarEntry> values = new ArrayList<BarEntry>();
        List<Integer> colors = new ArrayList<Integer>();
        for (int i = 0; i < arrays.size(); i++) {
            ODBARange range = arrays.get(i);
            BarEntry entry = new BarEntry(i, range.odba);
            values.add(entry);
            if (selects[1] == 1) {
                if (range.overstep > 0) {
                    colors.add(red);
                } else {
                    colors.add(blue);
                }
            } else {
                colors.add(getResources().getColor(R.color.transparent));
            }
        }
        BarDataSet set = new BarDataSet(values, "");
        set.setColors(colors);
        set.setDrawValues(false);
        set.setValueTextColors(colors);
        set.setAxisDependency(YAxis.AxisDependency.RIGHT);
        BarData data = new BarData(set);
        // Each bar takes half of a one-unit slot, which leaves a gap between neighbouring days.
        data.setBarWidth(0.5f);
        return data;
    }
    /**
     * Builds two scatter sets over the same real-record entries: a large blue-holed circle and a
     * second set with a smaller white hole layered over it. Both are added only when flag 0 is 1
     * and some slot has a non-zero index; otherwise the ScatterData has no sets.
     */
    private ScatterData getIndexDotData() {
        ArrayList<Entry> entity = new ArrayList<Entry>();
        ArrayList<IScatterDataSet> dataSets = new ArrayList<IScatterDataSet>();
        // Runs from 1 to size-2, so no dots are drawn on the padding slots.
        for (int i = 1; i < arrays.size() - 1; i++) {
            entity.add(new Entry(i, arrays.get(i).index));
        }
        ScatterDataSet set = new ScatterDataSet(entity, "");
        set.setScatterShape(ScatterChart.ScatterShape.CIRCLE);
        set.setColor(getResources().getColor(R.color.white));
        set.setScatterShapeHoleColor(getResources().getColor(R.color.blue_dot));
        set.setScatterShapeHoleRadius(6);
        set.setScatterShapeSize(3);
        set.setDrawValues(false);
        set.setAxisDependency(YAxis.AxisDependency.LEFT);
        if (selects[0] == 1) {
            if (!isIndexZero) {
                dataSets.add(set);
                ScatterDataSet set1 = new ScatterDataSet(entity, "");
                set1.setScatterShape(ScatterChart.ScatterShape.CIRCLE);
                set1.setScatterShapeHoleColor(getResources().getColor(R.color.white));
                set1.setScatterShapeHoleRadius(2);
                set1.setDrawValues(false);
                set1.setAxisDependency(YAxis.AxisDependency.LEFT);
                dataSets.add(set1);
            }
        }
        ScatterData data = new ScatterData(dataSets);
        return data;
    }

    @Override
    protected void lazyLoad() {
    }

    @Override
    protected void unlazyLoad() {
    }

    /**
     * Nothing is written to outState, so the toggle flags and fetched data are not kept here;
     * initData requests the data again.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
    }

}
