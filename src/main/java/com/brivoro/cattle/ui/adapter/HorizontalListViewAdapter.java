/*
 * Shows one selectable cell per DeviceBean, labelled with its mark. The selected position is kept
 * as the single entry of the state map; that cell shows its tip image and yellow_status text, and
 * every other cell hides the tip (GONE) and uses grayDC text. A click marks a cell at once, while
 * setSelectIndex marks one when its position is next bound. Both then call notifyDataSetChanged to
 * redraw all cells.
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
 * 水平滚动图标
 *
 */
public class HorizontalListViewAdapter extends BaseAdapter {
	private Context mContext;
	private LayoutInflater mInflater;
	private int selectIndex = -1;
	public HashMap<Integer, Boolean> state = new HashMap<Integer, Boolean>();
	// 实体类
	private ArrayList<DeviceBean> beans;

	public HorizontalListViewAdapter(Context context,ArrayList<DeviceBean> beans) {
		this.mContext = context;
		this.beans = beans;
		mInflater = (LayoutInflater) mContext
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	@Override
	public int getCount() {
		return beans.size();
	}

	@Override
	public Object getItem(int position) {
		return beans.get(position);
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
			convertView = mInflater.inflate(R.layout.item_list_camel, null);
			holder.ll_wrapper = (LinearLayout) convertView.findViewById(R.id.ll_wrapper);
			holder.img_tips = (ImageView) convertView.findViewById(R.id.img_tips);
			holder.tv_id = (TextView) convertView.findViewById(R.id.tv_id);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		//因为notifyDataSetChanged后数据会跳，需判断是否为之前选中项
		if(position == selectIndex){
			// Reset before notifyDataSetChanged, so the redraw it triggers does not run this
			// branch again.
			selectIndex = -1;
			// Only the latest position stays selected; for example, {2=true} becomes {4=true}.
			state.clear();
			state.put(position, true);
            holder.img_tips.setVisibility((state.get(position)==null ? View.GONE : View.VISIBLE));
            // The entry was just put, so this branch always yields VISIBLE and yellow_status text.
            holder.tv_id.setTextColor((state.get(position)==null ? mContext.getResources().getColor(R.color.grayDC) 	: mContext.getResources().getColor(R.color.yellow_status)));
            
			notifyDataSetChanged();
		}

		
		// Protects get against a position beyond the list.
		if(position < beans.size()){
            // Concatenating with "" turns mark into a String, so the CharSequence overload of
            // setText is used whatever mark's type is.
            holder.tv_id.setText(beans.get(position).mark+"");
			// The listener is rebuilt on each bind, so it captures this cell's current position
			// and holder.
			holder.ll_wrapper.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
            		selectIndex = -1;
				state.clear();
				state.put(position, true);
                holder.img_tips.setVisibility((state.get(position)==null ? View.GONE : View.VISIBLE));
                holder.tv_id.setTextColor((state.get(position)==null ? mContext.getResources().getColor(R.color.grayDC) 	: mContext.getResources().getColor(R.color.yellow_status)));
            	notifyDataSetChanged();
			}
		});
			// Both tip and colour are reset on every bind, so a recycled cell drops the look of
			// the item it showed before.
			holder.img_tips.setVisibility((state.get(position) != null ? View.VISIBLE : View.GONE));
			holder.tv_id.setTextColor((state.get(position)==null ? mContext.getResources().getColor(R.color.grayDC) 	: mContext.getResources().getColor(R.color.yellow_status)));
		
		
		}
		return convertView;
	}
	
	
	 /**
	  * The index is stored and shown on the next bind of that position; until then no cell
	  * changes.
	  */
	 public void setSelectIndex(int i){
	selectIndex = i;
	notifyDataSetChanged();
    }

	/**
	 * Holds the cell's views so recycling skips findViewById.
	 */
	private static class ViewHolder {
		private ImageView img_tips;
		private LinearLayout ll_wrapper;
		private TextView tv_id;
	}
}
