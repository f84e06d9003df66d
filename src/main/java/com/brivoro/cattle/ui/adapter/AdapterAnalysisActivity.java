/*
 * Binds one combined chart per list item, each showing a single animal's activity over time, with
 * the device mark and nickname as a header. Each bind reformats the chart, then builds line sets
 * from that item's data: the share of valid activity, an optional rumination share, a one-point
 * set at y = 1, and filled bands for heat periods. The caller's switcher array and the type field
 * are read at bind and draw time, so changes take effect on the next redraw. The y values are
 * ratios shown on the right axis as percentages; x values are timestamps that the x-axis formatter
 * turns into hour, day or month-day labels depending on type.
 */
package com.brivoro.cattle.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.brivoro.cattle.R;
import com.brivoro.cattle.entity.AnalysisActivityBean;
import com.brivoro.cattle.entity.AnalysisBean;
import com.brivoro.cattle.entity.AnalysisBehaviorBean;
import com.brivoro.cattle.entity.AnalysisLoveBean;
import com.brivoro.cattle.entity.AnalysisMixBean;
import com.brivoro.cattle.utils.DateTimeUtils;
import com.brivoro.cattle.utils.DateUtils;
import com.github.mikephil.charting.charts.CombinedChart;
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
import com.github.mikephil.charting.formatter.IAxisValueFormatter;
import com.github.mikephil.charting.formatter.IValueFormatter;
import com.github.mikephil.charting.interfaces.datasets.IBarDataSet;
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;
import com.github.mikephil.charting.utils.ViewPortHandler;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.Locale;

public class AdapterAnalysisActivity extends BaseAdapter {

    private Context context;
    private ArrayList<AnalysisMixBean> arrays;
    /**
     * Element 0 being 1 turns on the rumination share line and its calculation; the array belongs
     * to the caller and is read anew on every bind.
     */
    private int[] switcher;
    /**
     * Picks the x-axis label style: 0 hour, 1 day, 2 month-day. The formatter reads this field
     * whenever it draws labels, so charts already shown change at their next redraw.
     */
    private int type = 0;
    private AnalysisMixBean datas = null;
    private int[] ff = {2};

    /**
     * Number of bar slots generateBarData starts from.
     */
    public static final int COUNT = 8;

    public AdapterAnalysisActivity(Context context, ArrayList<AnalysisMixBean> arrays, int[] switcher) {
        this.context = context;
        this.arrays = arrays;
        this.switcher = switcher;
    }

    public void setType(int type) {
        this.type = type;
    }

    @Override
    public int getCount() {
        return arrays.size();
    }

    @Override
    public Object getItem(int position) {
        return arrays.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if (convertView == null) {
            // 加载布局资源
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.item_analysis_activity, parent, false);
            holder = new ViewHolder(convertView);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }


        // The header uses the second record when there are at least two, otherwise the first, so
        // an item with no activity records throws here.
        ArrayList<AnalysisActivityBean> datas = arrays.get(position).activitys;
        int mark;
        String nickname;
        if (datas.size() > 1) {
            mark = datas.get(1).mark;
            nickname = datas.get(1).nickname;
        } else {
            mark = datas.get(0).mark;
            nickname = datas.get(0).nickname;
        }


        // A mark of 0 counts as no device and shows the default-value string.
        if (mark == 0) {
            holder.tv_device.setText("设备  " + context.getResources().getString(R.string.default_value));
        } else {
            holder.tv_device.setText("设备  " + mark);
        }


        if (nickname.isEmpty()) {
            holder.tv_name.setText("昵称  " + context.getResources().getString(R.string.default_value));
        } else {
            holder.tv_name.setText("昵称  " + nickname);
        }

        // The chart is fully reconfigured on every bind, since a recycled row may hold a chart set
        // up for another item.
        initCombinedChart(holder.combinedChart);
        setCombinedChartData(holder.combinedChart, arrays.get(position));

        return convertView;
    }

    private void initCombinedChart(CombinedChart combinedChart) {

        //chart绘画背景颜色
        combinedChart.setBackgroundResource(R.color.wave_background);

        //是否绘制网格背景
        combinedChart.setDrawGridBackground(false);

        //没有数据的时候展示
        combinedChart.setNoDataText("");

        //取消右下角描述
        combinedChart.getDescription().setEnabled(false);

        //chart是否有边框
        combinedChart.setDrawBorders(false);

        // Only the right axis is visible; its formatter below shows the 0 to 1 ratios as
        // percentages.
        combinedChart.getAxisLeft().setEnabled(false);

        //Y轴禁止放大缩小
        combinedChart.setScaleYEnabled(false);
        //x轴可以放大缩小
        combinedChart.setScaleXEnabled(true);


        YAxis yAxis = combinedChart.getAxisRight();
        //是否显示纵坐标轴
        yAxis.setEnabled(true);
        //是否绘制轴线
        yAxis.setDrawAxisLine(false);
        //横线
        yAxis.setDrawGridLines(true);
        //字体颜色
        yAxis.setTextColor(context.getResources().getColor(R.color.wave_font));
        //字体大小
        yAxis.setTextSize(10f);

        // The axis starts at 0 because every plotted value is a ratio or a fixed 1.
        yAxis.setAxisMinValue(0);


        XAxis xAxis = combinedChart.getXAxis();
        //是否绘制轴线
        xAxis.setDrawAxisLine(false);
        //绘制X轴各个标记连接线
        xAxis.setDrawGridLines(false);
        //X轴放在底部
        xAxis.setPosition(XAxis.XAxisPosition.BOTTOM);
        //轴颜色
        xAxis.setAxisLineColor(context.getResources().getColor(R.color.wave_font));
        //设置标记字字颜色
        xAxis.setTextColor(context.getResources().getColor(R.color.wave_font));
        //标记字体大小
        xAxis.setTextSize(10f);
        xAxis.setSpaceMin(5f);

        //是否启动touch事件
        combinedChart.setTouchEnabled(true);
        //是否可横向滑动
        combinedChart.setDragEnabled(true);
        //是否可双指同时放大or缩小
        combinedChart.setPinchZoom(false);

        combinedChart.setDrawValueAboveBar(false);

        Legend l = combinedChart.getLegend();
        l.setEnabled(false);

        // Truncates instead of rounding: 0.355 gives 35.5, shown as "35%".
        combinedChart.getAxisRight().setValueFormatter(new IAxisValueFormatter() {
            @Override
            public String getFormattedValue(float value, AxisBase axis) {
                int vv = new Float(value * 100f).intValue();
                return vv + "%";
            }
        });

        combinedChart.getXAxis().setValueFormatter(new IAxisValueFormatter() {
            @Override
            public String getFormattedValue(float value, AxisBase axis) {

                // The float x value is truncated to an int timestamp before formatting. A type
                // outside 0 to 2 leaves the raw float text, for example "3600.0", and a formatter
                // exception gives an empty label.
                int index = new Float(value).intValue();
                String formate = value + "";
                try {
                    switch (type) {
                        case 0: {
                            formate = DateTimeUtils.getTimeStampToHour(index);
                            break;
                        }
                        case 1: {
                            formate = DateTimeUtils.getTimeStampToDay(index);
                            break;
                        }
                        case 2: {
                            formate = DateTimeUtils.getTimeStampToMonthDay(index);
                            break;
                        }
                    }
                } catch (Exception e) {
                    formate = "";
                }
                return formate;
            }
        });

        // Lines are drawn before bars, so any bar data would be painted over the lines.
        combinedChart.setDrawOrder(new CombinedChart.DrawOrder[]{
                CombinedChart.DrawOrder.LINE, CombinedChart.DrawOrder.BAR
        });

        combinedChart.fitScreen();
    }

    private void setCombinedChartData(CombinedChart combinedChart, AnalysisMixBean datas) {

        CombinedData data = new CombinedData();
        // Remembers the last item bound; each bind overwrites it.
        this.datas = datas;
        // Only line data is attached, so the chart shows no bars.
        data.setData(getLineData1(datas));
        combinedChart.setData(data);
        combinedChart.invalidate();
        combinedChart.animateY(1000);
    }


    /**
     * Collects the line sets in drawing order: activity share (always), rumination share (when
     * switcher[0] is 1), the one-point set, and the heat bands only when there are any. Entry
     * building is wrapped in try blocks, so a failure partway keeps the points made before it and
     * still returns a chart.
     */
    private LineData getLineData1(AnalysisMixBean mixBean) {
        //活跃度
        ArrayList<Entry> values = new ArrayList<>();
        ArrayList<AnalysisActivityBean> activitys = mixBean.activitys;
        ArrayList<AnalysisActivityBean> beans = getValuesByListActivity(activitys);
        try {
            for (int i = 0; i < beans.size(); i++) {
                AnalysisActivityBean bean = beans.get(i);
                // x is the record's timestamp and y the valid/total ratio computed in
                // getValuesByListActivity.
                values.add(new Entry(bean.time_num, bean.value));
            }
        } catch (Exception e) {

        }

        LineDataSet set = new LineDataSet(values, "");
        //折线的颜色
        set.setColor(context.getResources().getColor(R.color.wave_line_green));
        set.setLineWidth(2f);

        set.setDrawFilled(true);
        set.setFillDrawable(context.getResources().getDrawable(R.drawable.shape_analysis_green));

        // 不显示圆点
        set.setDrawCircles(false);

        set.setDrawCircleHole(false);
        set.setValueTextSize(0f);
        set.setHighlightEnabled(false);
        set.setDrawValues(false);

        //行为
        ArrayList<AnalysisBean> behaviors = mixBean.behaviors;
        ArrayList<AnalysisBehaviorBean> beansBehavior = getValuesByListBehavior(behaviors);
        ArrayList<Entry> valuesBeh = new ArrayList<>();
        try {
            for (int i = 0; i < beansBehavior.size(); i++) {
                float[] vv = beansBehavior.get(i).values;
                // Only vv[0], the rumination share, is plotted; it stays 0 when switcher[0] is not
                // 1.
                valuesBeh.add(new Entry(beansBehavior.get(i).time_num, vv[0]));
            }
        } catch (Exception e) {

        }

        LineDataSet set1 = new LineDataSet(valuesBeh, "");
        //折线的颜色
        set1.setColor(context.getResources().getColor(R.color.wave_line_blue));
        set1.setLineWidth(2f);

        set1.setDrawFilled(true);
        set1.setFillDrawable(context.getResources().getDrawable(R.drawable.shape_analysis_blue));

        // 不显示圆点
        set1.setDrawCircles(false);

        set1.setDrawCircleHole(false);
        set1.setValueTextSize(0f);
        set1.setHighlightEnabled(false);
        set1.setDrawValues(false);

        ArrayList<Entry> valuesBeh1 = new ArrayList<>();
        try {
            // Runs only for the last behavior record, adding one invisible point at its time with
            // y = 1, which stretches the data range up to 100%. With no behavior records, get(-1)
            // throws, the catch leaves the set empty, and the set is still added.
            for (int i = beansBehavior.size() - 1; i < beansBehavior.size(); i++) {
                valuesBeh1.add(new Entry(beansBehavior.get(i).time_num, 1f));
            }
        } catch (Exception e) {

        }

        LineDataSet set2 = new LineDataSet(valuesBeh1, "");
        //折线的颜色
        set2.setColor(context.getResources().getColor(R.color.transparent));
        set2.setLineWidth(2f);

        set2.setDrawFilled(true);

        // 不显示圆点
        set2.setDrawCircles(false);

        set2.setDrawCircleHole(false);
        set2.setValueTextSize(0f);
        set2.setHighlightEnabled(false);
        set2.setDrawValues(false);
        ArrayList<ILineDataSet> dataSets = new ArrayList<>();
        dataSets.add(set);
        if (switcher[0] == 1) {
            dataSets.add(set1);
        }

        dataSets.add(set2);
        LineDataSet lineData = getLoveLineData(mixBean);
        if (lineData.getValues().size() > 0) {
            dataSets.add(lineData);
        }
        return new LineData(dataSets);

    }

    /**
     * Turns each heat period into two points at y = 1, at its start and at start plus duration.
     * With a filled transparent line this paints a red band; for example, time_num 3600 and
     * time_keep 1800 give points (3600, 1) and (5400, 1).
     */
    private LineDataSet getLoveLineData(AnalysisMixBean mixBean) {
        ArrayList<Entry> entries1 = new ArrayList<>();

        try {
            for (int index = 0; index < mixBean.loves.size(); index++) {

                if (mixBean.loves.size() > 0) {
                    AnalysisLoveBean love = mixBean.loves.get(index);

                    int time = love.time_num;
                    entries1.add(new Entry(time, 1f));
                    entries1.add(new Entry(love.time_keep + time, 1f));
                }

            }
        } catch (Exception e) {

        }

        LineDataSet set = new LineDataSet(entries1, "");
        //折线的颜色
        set.setColor(context.getResources().getColor(R.color.transparent));
        set.setLineWidth(2f);

        set.setDrawFilled(true);
        set.setFillDrawable(context.getResources().getDrawable(R.color.wave_bar_red_125));

        // 不显示圆点
        set.setDrawCircles(false);

        set.setDrawCircleHole(false);
        set.setValueTextSize(0f);
        set.setHighlightEnabled(false);
        set.setDrawValues(false);
        return set;
    }

    /**
     * Starts with COUNT zero-height bars and puts a full-height bar at the slot
     * DateUtils.getAnalysisLoveIndex picks for each of the first COUNT heat records. add(index, …)
     * inserts rather than replaces, so later entries shift and the list grows by one per record;
     * an index past the list's current size throws.
     */
    private BarData generateBarData(AnalysisMixBean mixBean) {

        ArrayList<BarEntry> entries1 = new ArrayList<>();
        ArrayList<BarEntry> entries2 = new ArrayList<>();

        for (int index = 0; index < COUNT; index++) {
            entries1.add(new BarEntry(index, 0f));
        }

        for (int index = 0; index < COUNT; index++) {

            if (mixBean.loves.size() > 0 && mixBean.loves.size() > index) {
                AnalysisLoveBean love = mixBean.loves.get(index);

                int time = love.time_num;
                int indexType = DateUtils.getAnalysisLoveIndex(type, time);

                entries1.add(indexType, new BarEntry(indexType, 1));
            }

        }

        BarDataSet set1 = new BarDataSet(entries1, "");
        set1.setColor(context.getResources().getColor(R.color.wave_bar_red));
        set1.setBarBorderColor(context.getResources().getColor(R.color.wave_bar_red_125));
        set1.setBarBorderWidth(1f);
        set1.setHighlightEnabled(false);
        set1.setValueTextColor(context.getResources().getColor(R.color.white));
        set1.setValueTextSize(10f);
        // Every bar value is labelled with the same fixed text instead of its number; the trailing
        // spaces shift where the label is drawn.
        set1.setValueFormatter(new IValueFormatter() {
            @Override
            public String getFormattedValue(float value, Entry entry, int dataSetIndex, ViewPortHandler viewPortHandler) {
                return "发情        ";
            }
        });
        set1.setDrawValues(true);

        // Added as an empty second set next to set1.
        BarDataSet set2 = new BarDataSet(entries2, "");

        float barWidth = 1f;

        ArrayList<IBarDataSet> dataSets = new ArrayList<>();
        dataSets.add(set1);
        dataSets.add(set2);

        BarData d = new BarData(dataSets);
        d.setBarWidth(barWidth);

        return d;
    }

    /**
     * Copies each activity record into a new bean and sets value to act_valid_num / act_total_num
     * rounded to two decimals, leaving the input records as they were. For example, 7 valid of 9
     * total gives 0.777…, formatted as "0.78" and parsed back to 0.78; a total of 0 gives 0.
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

            // Locale.US makes the decimal separator a dot, which Float.parseFloat needs;
            // DecimalFormat rounds half-even by default.
            DecimalFormat df = new DecimalFormat("0.00", new DecimalFormatSymbols(Locale.US));
            float act_valid_num = 0f;
            if (value.act_total_num != 0) {
                String act_valid_num_str = df.format(value.act_valid_num / (float) value.act_total_num);
                act_valid_num = Float.parseFloat(act_valid_num_str);
            }

            value.value = act_valid_num;
            values.add(value);
        }

        return values;
    }

    /**
     * Builds one behavior bean per record, with its position as index and the five motion counts
     * copied onto the new bean. values[0] holds the rumination share of their sum, rounded to two
     * decimals, but only when switcher[0] is 1; all other slots stay 0. For example, 30 rumination
     * out of 120 total gives 0.25.
     */
    private ArrayList<AnalysisBehaviorBean> getValuesByListBehavior(ArrayList<AnalysisBean> datas) {

        ArrayList<AnalysisBehaviorBean> values = new ArrayList<>();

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
            float[] vv = new float[]{0f, 0f, 0f, 0f, 0f};
            DecimalFormat df = new DecimalFormat("0.00", new DecimalFormatSymbols(Locale.US));

            if (switcher[0] == 1) {
                float motion_rumination_num = 0f;
                // A zero total leaves the share at 0 instead of dividing by zero.
                if (count != 0) {
                    String motion_rumination_num_str = df.format(value.motion_rumination_num / (float) count);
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
     * Holds the row's two header texts and its chart, so recycled rows skip the view lookups.
     */
    public class ViewHolder {
        public final TextView tv_name, tv_device;
        public final CombinedChart combinedChart;

        public ViewHolder(View view) {
            this.tv_name = (TextView) view.findViewById(R.id.tv_name);
            this.tv_device = (TextView) view.findViewById(R.id.tv_device);
            this.combinedChart = (CombinedChart) view.findViewById(R.id.combinedChart);
            view.setTag(this);
        }
    }


}
