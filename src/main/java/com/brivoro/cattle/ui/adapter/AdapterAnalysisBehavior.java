/*
 * Turns per-device behaviour records into one stacked percentage bar chart per list row. getView
 * inflates or recycles a row, reconfigures its chart in initBarChart and fills it in
 * setBarChartData. setBarChartData gets its bars from getValuesByList, which splits each record's
 * five activity counts into shares of their total. Each share is kept only if the shared switcher
 * array enables it. The chart's tag carries that row's bars, so the X-axis formatter can label
 * each bar with its time, formatted according to the current type.
 */
package com.brivoro.cattle.ui.adapter;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.brivoro.cattle.R;
import com.brivoro.cattle.app.CamelApp;
import com.brivoro.cattle.entity.AnalysisBean;
import com.brivoro.cattle.entity.AnalysisBehaviorBean;
import com.brivoro.cattle.entity.DeviceBean;
import com.brivoro.cattle.http.CallServer;
import com.brivoro.cattle.http.HttpListener;
import com.brivoro.cattle.http.HttpServer;
import com.brivoro.cattle.utils.DateTimeUtils;
import com.brivoro.cattle.utils.JSON;
import com.brivoro.cattle.utils.JSONUtils;
import com.github.mikephil.charting.charts.BarChart;
import com.github.mikephil.charting.components.AxisBase;
import com.github.mikephil.charting.components.Description;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.data.BarData;
import com.github.mikephil.charting.data.BarDataSet;
import com.github.mikephil.charting.data.BarEntry;
import com.github.mikephil.charting.formatter.IAxisValueFormatter;
import com.github.mikephil.charting.interfaces.datasets.IBarDataSet;
import com.yanzhenjie.nohttp.NoHttp;
import com.yanzhenjie.nohttp.RequestMethod;
import com.yanzhenjie.nohttp.rest.Request;
import com.yanzhenjie.nohttp.rest.Response;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONObject;

public class AdapterAnalysisBehavior extends BaseAdapter {

    private Context context;
    /**
     * One inner list per row. Each inner list holds one record per bar and must be non-empty,
     * because getView reads its first element.
     */
    private ArrayList<ArrayList<AnalysisBean>> arrays = null;
    /**
     * Indexes 0 to 4 match the five stack segments in getValuesByList. The array reference is
     * kept, so a caller's later changes take effect the next time rows are bound.
     */
    private int[] switcher = null;//开关，控制是否显示
    private int type = 0;//0=hour 1=day 2=month-day
    /**
     * Overwritten each time a row is bound. Each row's bars are also kept as its chart's tag,
     * which the X-axis formatters read by bar index.
     */
    private ArrayList<AnalysisBehaviorBean> beans=null;
    public AdapterAnalysisBehavior(Context context,ArrayList<ArrayList<AnalysisBean>> arrays,int[] switcher){
        this.context = context;
        this.arrays = arrays;
        this.switcher = switcher;
    }

    /**
     * The X-axis formatter reads type only when a chart draws its labels. A new value shows on
     * rows that are drawn or rebound after this call.
     */
    public void setType(int type){
        this.type = type;
    }

    /**
     * The row count is the number of devices, not the number of records.
     */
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
        // Standard view recycling. A reused convertView already carries its ViewHolder and a chart
        // that may still hold another row's data.
        ViewHolder holder = null;
        if(convertView == null){
            convertView = ((LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.item_analysis_behavior,parent,false);
            holder = new ViewHolder(convertView);
            convertView.setTag(holder);
        }else{
            holder = (ViewHolder) convertView.getTag();
        }

        final ArrayList<AnalysisBean> datas = arrays.get(position);
        // The chart is reconfigured on every bind, recycled or not, so its formatters and styling
        // never depend on which row used it last.
        initBarChart(holder.barChart);
        setBarChartData(holder.barChart,datas);
        String deviceId = datas.get(0).device_id;
        holder.tv_device.setTag(deviceId);


        // The label comes from the second record when there is more than one, otherwise from the
        // only record. With three records, mark and nickname are both read from index 1.
        int mark = 0;
        String nickname = "";
        if(datas.size()>1){
            mark = datas.get(1).mark;
            nickname = datas.get(1).nickname;
        }else{
            mark = datas.get(0).mark;
            nickname = datas.get(0).nickname;
        }
        // A mark of 0 is treated as unset and shows the default-value string after the fixed
        // prefix.
        if(mark==0){
            holder.tv_device.setText("设备  "+context.getResources().getString(R.string.default_value));
        }else{
            holder.tv_device.setText("设备  "+mark);
        }
        // An empty nickname likewise falls back to the default-value string.
        if(nickname.isEmpty()){
            holder.tv_name.setText("昵称  "+context.getResources().getString(R.string.default_value));
        }else{
            holder.tv_name.setText("昵称  "+nickname);
        }

        return convertView;
    }

    /**
     * Caches the three child views so a recycled row skips the findViewById lookups.
     */
    public class ViewHolder{
        public final TextView tv_name;
        public final TextView tv_device;
        public final BarChart barChart;
        public ViewHolder(View view){
            this.tv_name = view.findViewById(R.id.tv_name);
            this.tv_device = view.findViewById(R.id.tv_device);
            this.barChart = view.findViewById(R.id.barChart);
            view.setTag(this);
        }
    }

    private void initBarChart(final BarChart barChart) {
        barChart.setBackgroundResource(R.color.wave_background);

        barChart.setDrawGridBackground(false);

        barChart.setNoDataText("");

        Description description = barChart.getDescription();
        description.setEnabled(false);

        barChart.setDrawBorders(false);

        // Only the right axis is drawn, and it carries the percentage labels, since bar heights
        // are fractions of 1.
        barChart.getAxisLeft().setEnabled(false);

        barChart.getAxisRight().setEnabled(true);
        barChart.getAxisRight().setDrawAxisLine(false);
        barChart.getAxisRight().setDrawGridLines(true);
        barChart.getAxisRight().setTextColor(context.getResources().getColor(R.color.wave_font));
        barChart.getAxisRight().setTextSize(10f);
        // Turns a fraction into a whole percent by truncating. For example, 0.5 becomes 50 and is
        // shown as "50%", and 0.255 becomes 25.5 and then "25%".
        barChart.getAxisRight().setValueFormatter(new IAxisValueFormatter() {
            @Override
            public String getFormattedValue(float value, AxisBase axis) {
                int vv = new Float(value*100).intValue();
                return vv+"%";
            }
        });

        barChart.getXAxis().setDrawAxisLine(false);
        barChart.getXAxis().setDrawGridLines(false);
        // Labels each bar with the time of the record behind it.
        barChart.getXAxis().setValueFormatter(new IAxisValueFormatter() {
            @Override
            public String getFormattedValue(float value, AxisBase axis) {
                // Truncates the axis position to a bar index. A position of 2.0 selects the third
                // bar.
                int index = new Float(value).intValue();
                // Reads this chart's own tag rather than the shared beans field, so each row is
                // labelled with its own bars even though the field holds only the last-bound row.
                ArrayList<AnalysisBehaviorBean> beans = (ArrayList<AnalysisBehaviorBean>) barChart.getTag();
                String formate ="";
                // Type 0 formats the time as an hour, 1 as a day and 2 as month-day. Any other
                // type, a missing or empty tag, or an index past the end gives an empty label.
                // Example: type 1 and index 2 format beans.get(2).time_num as a day.
                switch (type){
                    case 0:
                        if(beans!=null && beans.size()>0){
                            if(beans.size()>index){
                                int time_num = beans.get(index).time_num;
                                formate = DateTimeUtils.getTimeStampToHour(time_num);
                            }
                        }
                        break;
                    case 1:
                        if(beans!=null && beans.size()>0){
                            if(beans.size()>index){
                                int time_num = beans.get(index).time_num;
                                formate = DateTimeUtils.getTimeStampToDay(time_num);
                            }
                        }
                        break;
                    case 2:
                        if(beans!=null && beans.size()>0){
                            if(beans.size()>index){
                                int time_num = beans.get(index).time_num;
                                formate = DateTimeUtils.getTimeStampToMonthDay(time_num);
                            }
                        }
                        break;
                }
                return formate;
            }
        });

        barChart.getXAxis().setPosition(XAxis.XAxisPosition.BOTTOM);
        barChart.getXAxis().setAxisLineColor(context.getResources().getColor(R.color.wave_font));
        barChart.getXAxis().setTextColor(context.getResources().getColor(R.color.wave_font));
        barChart.getXAxis().setTextSize(10f);

        // Zooming works only horizontally, so the 0–100% vertical scale stays fixed while the user
        // pinches or drags along the time axis.
        barChart.setScaleYEnabled(false);
        barChart.setScaleXEnabled(true);

        barChart.setTouchEnabled(true);
        barChart.setDragEnabled(true);

        barChart.setPinchZoom(false);

        // Value labels are turned off on the data set as well, so this placement setting has no
        // visible text to place.
        barChart.setDrawValueAboveBar(false);

        Legend l = barChart.getLegend();


        // There is no legend. Segment meaning is carried only by the colour order from getColors.
        l.setEnabled(false);

    }
    /**
     * Also stores the computed bars in beans and on the chart's tag so the X-axis labels can find
     * each bar's time.
     */
    private void setBarChartData(BarChart barChart,ArrayList<AnalysisBean> datas) {
        beans = getValuesByList(datas);
        barChart.setTag(beans);
        ArrayList<BarEntry> yVals1 = new ArrayList<BarEntry>();

        for (int i = 0; i < beans.size(); i++) {
            AnalysisBehaviorBean bean = beans.get(i);
            // Passing a float array makes each entry a stacked bar. Its five values become the
            // five coloured segments, bottom to top in array order.
            yVals1.add(new BarEntry(i, bean.values));
        }

        // A recycled chart that already holds a data set keeps it, along with its colours and
        // settings, and only swaps in the new entries. Both notify calls are needed so the data
        // and then the chart recompute their bounds.
        if (barChart.getData() != null &&
                ((BarData) barChart.getData()).getDataSetCount() > 0) {
            BarDataSet set1 = (BarDataSet) barChart.getData().getDataSetByIndex(0);
            set1.setValues(yVals1);
            barChart.getData().notifyDataChanged();
            barChart.notifyDataSetChanged();
        } else {
            BarDataSet set1;
            // Only the first bind of a chart reaches this branch, so the colours and flags set
            // here persist across later rebinds of that chart.
            set1 = new BarDataSet(yVals1, "");

            set1.setColors(getColors());
            set1.setDrawValues(false);
            set1.setHighlightEnabled(false);
            ArrayList<IBarDataSet> dataSets = new ArrayList<IBarDataSet>();
            dataSets.add(set1);
            BarData data = new BarData(dataSets);
            data.setValueTextColor(Color.WHITE);
            barChart.setData(data);
        }
        // Fitting, the redraw and the one-second rise animation run on every bind, so a row
        // replays its animation each time it scrolls back into view.
        barChart.setFitBars(true);
        barChart.invalidate();
        barChart.animateY(1000);
    }

    /**
     * Index k gives the colour of segment k, so the order must match the vv slots filled in
     * getValuesByList.
     */
    private int[] getColors() {
        int stacksize = 5;
        // have as many colors as stack-values per entry
        int[] colors = new int[stacksize];
        colors[0] = context.getResources().getColor(R.color.wave_behavior_fachu);
        colors[1] = context.getResources().getColor(R.color.wave_behavior_eat);
        colors[2] = context.getResources().getColor(R.color.wave_behavior_ruohuodong);
        colors[3] = context.getResources().getColor(R.color.wave_behavior_zhengchang);
        colors[4] = context.getResources().getColor(R.color.wave_behavior_qianghuodong);
        return colors;
    }

    /**
     * Builds one bar per record, in input order. index holds the bar's position, and time_num is
     * carried over for the X-axis labels. values holds five fractions of the record's total count,
     * each rounded to two decimals.
     */
    private ArrayList<AnalysisBehaviorBean> getValuesByList(ArrayList<AnalysisBean> datas){
        ArrayList<AnalysisBehaviorBean> values = new ArrayList<>();
        for(int i=0;i<datas.size();i++){
            AnalysisBean bean = datas.get(i);
            AnalysisBehaviorBean value = new AnalysisBehaviorBean();
            value.index = i;
            value.time_num = bean.time_num;
            value.motion_rumination_num = bean.motion_rumination_num;
            value.motion_eat_num += bean.motion_eat_num;
            value.motion_other_low_num += bean.motion_other_low_num;
            value.motion_other_medium_num += bean.motion_other_medium_num;
            value.motion_other_hight_num += bean.motion_other_hight_num;

            // The total always includes all five counts, even those whose segment is switched off.
            // Hidden segments therefore leave the bar shorter than 1 rather than rescaling the
            // rest.
            int count = value.motion_rumination_num+value.motion_eat_num+value.motion_other_low_num
                    +value.motion_other_medium_num+value.motion_other_hight_num;

            float[] vv = new float[5];//values
            vv[0] = 0;//motion_rumination_num 反刍
            vv[1] = 0;//motion_eat_num 采食时间
            vv[2] = 0;//motion_other_low_num 弱活动量
            vv[3] = 0;//motion_other_medium_num 正常活动量
            vv[4] = 0;//motion_other_hight_num 强活动量
            // US symbols force a '.' decimal separator, so Float.parseFloat can read the formatted
            // string whatever the device locale. The pattern rounds to two places.
            DecimalFormat df = new DecimalFormat("0.00", DecimalFormatSymbols.getInstance(Locale.US));
            // A record with all counts zero keeps five zero segments, which avoids dividing by
            // zero and draws an empty bar.
            if(count!=0){
                // A segment is filled only when its switcher slot is exactly 1. Any other value
                // leaves it at 0.
                if(switcher[0] == 1){
                    // Worked example with counts 30, 20, 10, 25 and 15: count is 100, so the
                    // segments become 0.30, 0.20, 0.10, 0.25 and 0.15. A count of 1 out of 3 gives
                    // "0.33".
                    String motion_rumination_num_str = df.format((float) value.motion_rumination_num / count);
                    float motion_rumination_num = Float.parseFloat(motion_rumination_num_str);
                    vv[0] = motion_rumination_num;//motion_rumination_num 反刍
                }
                if(switcher[1] == 1){
                    String motion_eat_num_str = df.format((float) value.motion_eat_num / count);
                    float motion_eat_num = Float.parseFloat(motion_eat_num_str);
                    vv[1] = motion_eat_num;//motion_eat_num 采食时间
                }

                if(switcher[2] == 1){
                    String motion_other_low_num_str = df.format((float) value.motion_other_low_num / count);
                    float motion_other_low_num = Float.parseFloat(motion_other_low_num_str);
                    vv[2] = motion_other_low_num;//motion_other_low_num 弱活动量
                }
                if(switcher[3] == 1){
                    String motion_other_medium_num_str = df.format((float) value.motion_other_medium_num / count);
                    float motion_other_medium_num = Float.parseFloat(motion_other_medium_num_str);
                    vv[3] = motion_other_medium_num;//motion_other_medium_num 正常活动量
                }

                if(switcher[4] == 1){
                    String motion_other_hight_num_str = df.format((float) value.motion_other_hight_num / count);
                    float motion_other_hight_num = Float.parseFloat(motion_other_hight_num_str);
                    vv[4] = motion_other_hight_num;//motion_other_hight_num 强活动量
                }
            }
            value.values = vv;
            values.add(value);
        }
        return values;
    }
    //按小时来分块
    private ArrayList<AnalysisBehaviorBean> getValuesByTime(ArrayList<AnalysisBean> datas){
        ArrayList<AnalysisBehaviorBean> values = new ArrayList<>();
        for(int i=0;i<datas.size();i++){
            AnalysisBean bean = datas.get(i);
            int hours = bean.time_index;
            int index = hours/3;
            AnalysisBehaviorBean value = values.get(index);
            value.index = index;
            value.motion_rumination_num = bean.motion_rumination_num;
            value.motion_eat_num += bean.motion_eat_num;
            value.motion_other_low_num += bean.motion_other_low_num;
            value.motion_other_medium_num += bean.motion_other_medium_num;
            value.motion_other_hight_num += bean.motion_other_hight_num;

            int count = value.motion_rumination_num+value.motion_eat_num+value.motion_other_low_num
                    +value.motion_other_medium_num+value.motion_other_hight_num;

            float[] vv = new float[5];//values
            vv[0] = 0;//motion_rumination_num 反刍
            vv[1] = 0;//motion_eat_num 采食时间
            vv[2] = 0;//motion_other_low_num 弱活动量
            vv[3] = 0;//motion_other_medium_num 正常活动量
            vv[4] = 0;//motion_other_hight_num 强活动量
            DecimalFormat df = new DecimalFormat("0.00", DecimalFormatSymbols.getInstance(Locale.US));
            if(switcher[0] == 1){
                String motion_rumination_num_str = df.format((float) value.motion_rumination_num / count);
                float motion_rumination_num = Float.parseFloat(motion_rumination_num_str);
                vv[0] = motion_rumination_num;//motion_rumination_num 反刍
            }
            if(switcher[1] == 1){
                String motion_eat_num_str = df.format((float) value.motion_eat_num / count);
                float motion_eat_num = Float.parseFloat(motion_eat_num_str);
                vv[1] = motion_eat_num;//motion_eat_num 采食时间
            }

            if(switcher[2] == 1){
                String motion_other_low_num_str = df.format((float) value.motion_other_low_num / count);
                float motion_other_low_num = Float.parseFloat(motion_other_low_num_str);
                vv[2] = motion_other_low_num;//motion_other_low_num 弱活动量
            }
            if(switcher[3] == 1){
                String motion_other_medium_num_str = df.format((float) value.motion_other_medium_num / count);
                float motion_other_medium_num = Float.parseFloat(motion_other_medium_num_str);
                vv[3] = motion_other_medium_num;//motion_other_medium_num 正常活动量
            }

            if(switcher[4] == 1){
                String motion_other_hight_num_str = df.format((float) value.motion_other_hight_num / count);
                float motion_other_hight_num = Float.parseFloat(motion_other_hight_num_str);
                vv[4] = motion_other_hight_num;//motion_other_hight_num 强活动量
            }
           value.values = vv;
        }
        return values;
    }

    private synchronized void getDeviceName(String deviceId, final ViewHolder holder){
        String url = HttpServer.GetDeviceById(deviceId);

        Request<String> request = null;
        request = NoHttp.createStringRequest(url, RequestMethod.GET);
        request.setHeader("X-Druid-Authentication", CamelApp.mInstance.token());

        HttpListener<String> httpListener = new HttpListener<String>() {

            @Override
            public void onSucceed(int what, Response<String> response) {
                int responseCode=response.getHeaders().getResponseCode();
                if (responseCode==200 && RequestMethod.HEAD!=response.request().getRequestMethod()) {
                    String jsonStr=response.get();
                    handleData(jsonStr,holder);
                }
            }

            @Override
            public void onFailed(int what, Response<String> response) {
            }
        };
        CallServer.getRequestInstance().add(null, 0, request, httpListener, false, false);
    }

    private void handleData(String content, ViewHolder holder){
        try{
            JSONObject jsonObject = JSON.j().baseparse(content);
            DeviceBean deviceBean = JSONUtils.getAnimalDevice(jsonObject);
            if(deviceBean!=null){
                holder.tv_device.setText("设备    "+deviceBean.mark);
                holder.tv_name.setText("昵称    "+deviceBean.nickname);
            }
        }catch (Exception e){

        }
    }
}
