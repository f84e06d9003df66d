/*
 * Turns a list of love periods into a filled step line for a chart. doInBackground builds the data
 * set into loveSet. AsyncTask then runs onPostExecute on the UI thread, which hands loveSet to
 * LoveSuccess, so loveSet is only read after it has been written.
 */
package com.brivoro.cattle.task;

import android.content.Context;
import android.os.AsyncTask;

import com.brivoro.cattle.R;
import com.brivoro.cattle.entity.AnalysisLoveBean;
import com.brivoro.cattle.entity.AnalysisMixBean;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineDataSet;

import java.util.ArrayList;

public class LoveTask extends AsyncTask<Void, Void, Void> {
    public Context context;
    public AnalysisMixBean mixBean;
    public ILoveTask iLoveTask;
    /**
     * Written in doInBackground and read only in onPostExecute.
     */
    private LineDataSet loveSet;

    public LoveTask(Context context, ILoveTask iLoveTask, AnalysisMixBean mixBean) {
        this.context = context;
        this.iLoveTask = iLoveTask;
        this.mixBean = mixBean;
    }

    @Override
    protected Void doInBackground(Void... params) {
        getLoveLineData(mixBean);
        return null;
    }

    @Override
    protected void onPostExecute(Void result) {
        if (iLoveTask != null)
            iLoveTask.LoveSuccess(loveSet);
    }

    /**
     * Each period draws a plateau at y=1 from time_num to time_num+time_keep and drops to 0 one
     * unit later. It stays at 0 until one unit before the next period starts. For periods (10,
     * keep 5) and (30, keep 2), the points are (10,1),(15,1),(16,0),(29,0),(30,1),(32,1),(33,0).
     * The list must be sorted by time_num for x to rise.
     */
    private void getLoveLineData(final AnalysisMixBean mixBean) {
        ArrayList<Entry> entries1 = new ArrayList<>();
        try {
            for (int index = 0; index < mixBean.loves.size(); index++) {
                if (mixBean.loves.size() > 0) {
                    AnalysisLoveBean love = mixBean.loves.get(index);
                    int time = love.time_num;
                    entries1.add(new Entry(time, 1));
                    entries1.add(new Entry(love.time_keep + time, 1));
                    entries1.add(new Entry(love.time_keep + time + 1, 0));
                    if (index + 1 < mixBean.loves.size()) {
                        AnalysisLoveBean love_last = mixBean.loves.get(index + 1);
                        entries1.add(new Entry(love_last.time_num - 1, 0));
                    }
                }
            }
        } catch (Exception e) {

        }

        LineDataSet set = new LineDataSet(entries1, "");
        // The line itself is transparent, so only the red fill under the y=1 plateaus shows,
        // plotted against the right Y axis.
        set.setColor(context.getResources().getColor(R.color.transparent));
        set.setLineWidth(2f);
        set.setDrawFilled(true);
        set.setFillDrawable(context.getResources().getDrawable(R.color.wave_red_love));
        set.setDrawCircles(false);
        set.setDrawCircleHole(false);
        set.setValueTextSize(0f);
        set.setHighlightEnabled(false);//禁掉对应线的高亮，不禁用则高亮交点有十字线
        set.setDrawValues(false);
        set.setAxisDependency(YAxis.AxisDependency.RIGHT);

        loveSet = set;
    }

    public interface ILoveTask {
        void LoveSuccess(LineDataSet set);
    }
}
