/*
 * Shows one selectable cell per DeviceBean, with its mark and nickname. The selection is kept as a
 * single entry in the state map, keyed by position, and that entry makes the cell's blue tip
 * visible. A click marks a cell right away; setSelectIndex marks one when its position is next
 * bound. Each path then calls notifyDataSetChanged so every cell redraws from the map.
 */
package com.brivoro.cattle.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.brivoro.cattle.R;
import com.brivoro.cattle.entity.DeviceBean;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * 分析 水平滚动图标
 *
 */
public class HorizontalAnalysisAdapter extends BaseAdapter {
	private Context mContext;
	private LayoutInflater mInflater;
	private int selectIndex = -1;
	public HashMap<Integer, Boolean> state = new HashMap<Integer, Boolean>();
	// 实体类
	private ArrayList<DeviceBean> devices;

	public HorizontalAnalysisAdapter(Context context,ArrayList<DeviceBean> devices) {
		this.mContext = context;
		this.devices = devices;
		mInflater = (LayoutInflater) mContext
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	@Override
	public int getCount() {
		return devices.size();
	}

	@Override
	public Object getItem(int position) {
		return devices.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(final int position, View convertView, final ViewGroup parent) {
		final ViewHolder holder;
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = mInflater.inflate(R.layout.item_analysis_header, null);
			holder.ll_wrapper = (LinearLayout) convertView.findViewById(R.id.ll_wrapper);
			holder.img_blue_tips = (ImageView) convertView.findViewById(R.id.img_blue_tips);
			holder.tv_nickname = (TextView) convertView.findViewById(R.id.tv_nickname);
			holder.tv_mark = (TextView) convertView.findViewById(R.id.tv_mark);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		
		//因为notifyDataSetChanged后数据会跳，需判断是否为之前选中项
		if(position == selectIndex){
			// selectIndex is reset before notifyDataSetChanged, so the redraw it triggers does not
			// enter this branch again for the same position.
			selectIndex = -1;
			// Clearing first keeps one entry at most; for example, {3=true} becomes {5=true} when
			// position 5 is picked.
			state.clear();
			state.put(position, true);
			holder.img_blue_tips.setVisibility((state.get(position)==null ? View.INVISIBLE : View.VISIBLE));
			
			notifyDataSetChanged();
		}

		
		// Guards against a position beyond the list, which could otherwise throw on get.
		if(position < devices.size()){
		// 设备信息
			DeviceBean deviceBean = devices.get(position);
		holder.tv_mark.setText("设备  "+deviceBean.mark);
			holder.tv_nickname.setText(deviceBean.nickname);

			// The listener is reattached on every bind, so it always captures this cell's current
			// position and holder.
			holder.ll_wrapper.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
            		selectIndex = -1;
				state.clear();
				state.put(position, true);
                holder.img_blue_tips.setVisibility((state.get(position)==null ? View.INVISIBLE : View.VISIBLE));
            	notifyDataSetChanged();
			}
		});
			// Applied on every bind, so a recycled cell shows its own selection rather than the
			// previous item's.
			holder.img_blue_tips.setVisibility((state.get(position) != null ? View.VISIBLE : View.INVISIBLE));
		
		
		}
		return convertView;
	}
	
	
	 /**
	  * Marking is deferred to getView: index i is selected only when that position is next bound,
	  * and it stays pending until then.
	  */
	 public void setSelectIndex(int i){
	selectIndex = i;
	notifyDataSetChanged();
    }

	private static class ViewHolder {
		private ImageView img_blue_tips;
		private LinearLayout ll_wrapper;
		private TextView tv_mark;
		private TextView tv_nickname;
	}
}
