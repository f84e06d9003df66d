/*
 * Shows one chart tip image, chosen by the int argument that newInstance stores in the arguments
 * bundle and initData reads back: 0 shows the dot tip, 1 the bar tip and 2 the line tip.
 */
package com.brivoro.cattle.ui.fragment.rangeodba;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.brivoro.cattle.R;
import com.brivoro.cattle.ui.activity.base.BaseFragment;

public class AlertChartFragment extends BaseFragment {
	private View mView;
	private static final String ARG = "arg";
	private ImageView img_chart_tips;
	int type = 0;

	public static AlertChartFragment newInstance(int arg) {
		AlertChartFragment fragment = new AlertChartFragment();
		Bundle bundle = new Bundle();
		bundle.putInt(ARG, arg);
		fragment.setArguments(bundle);
		return fragment;
	}

	@Override
	protected View initView(ViewGroup container) {
		mView = getLayoutInflater().inflate(R.layout.view_chart_tips, container, false);
		img_chart_tips = (ImageView) mView.findViewById(R.id.img_chart_tips);
		return mView;
	}

	@Override
	protected void initData(boolean hasRestoreInstance) {
		// The fragment needs arguments, as newInstance sets them. Any value other than 0, 1 or 2
		// leaves the ImageView without an image.
		type = getArguments().getInt(ARG);
		if (type == 0) {
			img_chart_tips.setImageResource(R.drawable.icon_tips_chart_dot);
		}
		if (type == 1) {
			img_chart_tips.setImageResource(R.drawable.icon_tips_chart_bar);
		}
		if (type == 2) {
			img_chart_tips.setImageResource(R.drawable.icon_tips_chart_line);
		}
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

	@Override
	protected void lazyLoad() {

	}

	@Override
	protected void unlazyLoad() {

	}
}
