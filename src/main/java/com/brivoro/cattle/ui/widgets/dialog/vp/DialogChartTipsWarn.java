/*
 * Builds a centred dialog whose pager shows one picture for each entry of TIPS. The page counter
 * starts at 1/N and follows every page selection, and close, which the close button uses, simply
 * dismisses the dialog. TipsAdapter inflates a fresh page view for each position the pager asks
 * for and removes it when the pager releases it, so TIPS alone decides the page count and order.
 */
package com.brivoro.cattle.ui.widgets.dialog.vp;

import android.app.Activity;
import android.app.Dialog;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.brivoro.cattle.R;

/**
 * 图表说明弹窗: swipes through the pictures that explain the dot, bar and line charts, with the
 * page number under them; the close button or a tap outside closes it.
 */
public class DialogChartTipsWarn extends Dialog implements ICloseListener {

    /**
     * The tip pictures in page order: dot chart, bar chart, line chart.
     */
    private static final int[] TIPS = {R.drawable.icon_tips_chart_dot, R.drawable.icon_tips_chart_bar,
            R.drawable.icon_tips_chart_line};

    private TextView tv_page;

    public DialogChartTipsWarn(Activity activity) {
        super(activity, R.style.CustomProgressDialogLimit);
        setContentView(R.layout.dialog_chart_tips_warn);
        getWindow().getAttributes().gravity = Gravity.CENTER;
        setCanceledOnTouchOutside(true);

        tv_page = (TextView) findViewById(R.id.tv_page);
        ViewPager viewPager = (ViewPager) findViewById(R.id.vp_chart_tips);
        viewPager.setAdapter(new TipsAdapter(activity));
        viewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                showPage(position);
            }
        });
        // The page-change listener fires only on a change, so the first page's counter is set
        // here; with three tips it reads 1/3.
        showPage(0);
        findViewById(R.id.tv_close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                close();
            }
        });
    }

    private void showPage(int position) {
        // position is zero-based, so adding 1 gives the shown number; position 2 of three tips
        // gives 3/3.
        tv_page.setText((position + 1) + "/" + TIPS.length);
    }

    @Override
    public void close() {
        dismiss();
    }

    private static class TipsAdapter extends PagerAdapter {
        private final LayoutInflater inflater;

        TipsAdapter(Activity activity) {
            inflater = LayoutInflater.from(activity);
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // Inflated without attaching, so the container's layout params still apply and the
            // view is added exactly once, by the explicit addView.
            View view = inflater.inflate(R.layout.view_chart_tips, container, false);
            ImageView img_chart_tips = (ImageView) view.findViewById(R.id.img_chart_tips);
            img_chart_tips.setImageResource(TIPS[position]);
            // The pager expects instantiateItem to add the page itself; the returned view is the
            // key that isViewFromObject matches and destroyItem removes.
            container.addView(view);
            return view;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
        }

        @Override
        public int getCount() {
            return TIPS.length;
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }
    }
}
