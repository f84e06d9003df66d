/*
 * Two-level filter panel: a parent list picks one of three modes (species, group, time), and a
 * child area shows the matching species list, group list or day/week/month time panel.
 * setCallBackAndData supplies the data, popup and listener and must run before any parent click,
 * since each mode reads children by parent position. Selections live in shared fields
 * (speciesType, currentBean, positionStyle), and each change reports all three together through
 * OnSelectListener.clickChoose, so a choice in one mode keeps the others' last values. Date
 * pickers hide the ExpandPopTabView while open and reopen it when closed.
 */
package com.elbelix.library.expandtab;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.bigkoo.pickerview.TimePickerView;
import com.bigkoo.pickerview.listener.OnDismissListener;
import com.elbelix.library.R;
import com.elbelix.library.bean.GroupBean;
import com.elbelix.library.utils.DateUtils;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class PopTwoListView extends LinearLayout {

	private Context context;

	private ListView parent_list_all;
	private ListView child_list_group;
	private ListView child_list_spacies;
	private RelativeLayout child_rl_time;

	private PopViewAdapter adapter_parent;
	private PopViewGroupAdapter adapter_child_group;
	private PopViewSpeciesAdapter adapter_child_species;
	private OnSelectListener mOnSelectListener;
	private ExpandPopTabView expandPopTabView;

	private TextView tv_day;
	private TextView tv_week;
	private TextView tv_month;


	private List<KeyValueBean> groups = new ArrayList<KeyValueBean>();
	/**
	 * Indexed like groups: entry 0 holds species names (String), entry 1 holds GroupBean items;
	 * the raw ArrayList skips compile-time element checks, so wrong types surface only when items
	 * are cast.
	 */
	private List<ArrayList> children = new ArrayList<ArrayList>();

	private List<String> child_species=new ArrayList<String>();
	private List<GroupBean> child_group=new ArrayList<GroupBean>();

	private String mDefaultParentText = null;
	private String mDefaultParentkey = null;
	
	/**
	 * Time granularity: 0 day, 1 week, 2 month, set by showTimeStyle; starts at 0.
	 */
	private int positionStyle = 0;
	/**
	 * Species code from getCattleSpeciesType; -1 ("全部") by default, -2 for an empty or unlisted
	 * label.
	 */
	private int speciesType = -1;
	private String currentSpecies = "";
	/**
	 * Selected group, or null when none is checked.
	 */
	private GroupBean currentBean = null; 

	public PopTwoListView(Context context) {

		super(context);
		init(context);
	}

	public PopTwoListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);

	}

	private void init(Context context) {
		this.context = context;

		// attachToRoot true makes this layout the parent of the inflated views, so the
		// findViewById calls below locate them.
		LayoutInflater.from(context).inflate(R.layout.expand_tab_popview2_layout, this, true);
		parent_list_all = (ListView) findViewById(R.id.parent_listView);
		child_list_group=(ListView) findViewById(R.id.child_list_group);
		child_list_spacies=(ListView) findViewById(R.id.child_list_spacies);
		child_rl_time=(RelativeLayout) findViewById(R.id.child_rl_time);

		adapter_parent = new PopViewAdapter(context);
		adapter_parent.setSelectorResId(R.drawable.expand_tab_parent_item_selected, R.drawable.expand_tab_popview_item_selector);
		parent_list_all.setAdapter(adapter_parent);
		

		adapter_child_species = new PopViewSpeciesAdapter(context);
		adapter_child_species.setList(child_species);
		adapter_child_species.setSelectorResId(R.drawable.icon_analysis_choose, R.drawable.expand_tab_child_item_selector);
		child_list_spacies.setAdapter(adapter_child_species);
		
		adapter_child_group = new PopViewGroupAdapter(context);
		adapter_child_group.setList(child_group);
		adapter_child_group.setSelectorResId(R.drawable.icon_analysis_choose, R.drawable.expand_tab_child_item_selector);
		child_list_group.setAdapter(adapter_child_group);
		
		tv_day = (TextView) findViewById(R.id.tv_day);
		tv_week = (TextView) findViewById(R.id.tv_week);
		tv_month = (TextView) findViewById(R.id.tv_month);

		adapter_parent.setOnItemClickListener(new PopViewAdapter.OnItemClickListener() {
			@Override
			public void onItemClick(PopViewAdapter adapter, int position) {
				KeyValueBean key_value = (KeyValueBean) adapter.getItem(position);
				// Parent rows map by position: 0 species, 1 group, 2 time; any other position is
				// ignored.
				switch(position){
				case 0:
					chooseSpecies(position);
					break;
				case 1:
					chooseGroup(position);
					break;
				case 2:
					chooseTime();
					break;
				}
			}
		});
	}

	private void chooseTime(){
		child_list_spacies.setVisibility(View.GONE);
		child_list_group.setVisibility(View.GONE);
		child_rl_time.setVisibility(View.VISIBLE);
		
		// One listener is shared by the three style tabs and is re-attached on every visit to time
		// mode. Its tv_time branch opens the day picker for day or week style and the month picker
		// for month style.
		OnClickListener clickListener=new OnClickListener() {
			@Override
			public void onClick(View v) {
				int i = v.getId();
				if (i == R.id.tv_day){
					showTimeStyle(0);
				}
				if (i == R.id.tv_week){
					showTimeStyle(1);
				}
				if (i == R.id.tv_month){
					showTimeStyle(2);
				}
				if (i == R.id.tv_time){
					if(positionStyle == 0 || positionStyle == 1){
						showDayToTime();
					}
					if(positionStyle == 2){
						showMonthToTime();
					}
				}

			}
		};
		tv_day.setOnClickListener(clickListener);
		tv_week.setOnClickListener(clickListener);
		tv_month.setOnClickListener(clickListener);
	}
	private void showDayToTime(){
		// The picked date is formatted and validated; on success the listener gets the stored
		// selection, and on failure a toast is shown.
		TimePickerView pvTime = new TimePickerView.Builder(context, new TimePickerView.OnTimeSelectListener() {
			@Override
			public void onTimeSelect(Date date, View v) {
				String timeform = DateUtils.getDayTimeFromDate(date);
				boolean isOk = DateUtils.checkIputAnalysisTime(timeform);
				if (isOk) {
					if (positionStyle == 1) {
					}

					if (mOnSelectListener != null) {
						mOnSelectListener.clickChoose(false, speciesType, currentBean, positionStyle);
					}

				} else {
					Toast.makeText(context, "选择的时间不合法", 1).show();
				}
			}
		})
				.setType(TimePickerView.Type.YEAR_MONTH_DAY)
				.setSubCalSize(20)
				.setSubmitColor(context.getResources().getColor(R.color.yellow_status))
				.setCancelColor(context.getResources().getColor(R.color.yellow_status))
				.setTextColorCenter(context.getResources().getColor(R.color.black))
				.setOutSideCancelable(true)
				.setLineSpacingMultiplier(2.6f)
				.setLabel("年","月","日","","","")
				.build();
		// Closing the picker reopens the popup that dismiss() below hides; both need
		// expandPopTabView from setCallBackAndData, or they throw NullPointerException.
		pvTime.setOnDismissListener(new OnDismissListener() {
			@Override
			public void onDismiss(Object o) {
				expandPopTabView.showPopView();
			}
		});
		pvTime.show();
		expandPopTabView.dismiss();
	}
	private void showMonthToTime(){

		// Same flow as showDayToTime, but with a year-month picker and the month check.
		TimePickerView pvTime = new TimePickerView.Builder(context, new TimePickerView.OnTimeSelectListener() {
			@Override
			public void onTimeSelect(Date date, View v) {
				String time = DateUtils.getDayTimeFromMonth(date);
				String result = DateUtils.getRFC3339(time, "yyyy-MM");

				boolean isOk = DateUtils.checkIputAnalysisMonthTime(time);
				if (isOk) {
					if (mOnSelectListener != null) {
						mOnSelectListener.clickChoose(false, speciesType, currentBean, positionStyle);
					}
				} else {
					Toast.makeText(context, "选择的时间不合法", 1).show();
				}
			}
		})
				.setType(TimePickerView.Type.YEAR_MONTH)
				.setSubCalSize(20)
				.setSubmitColor(context.getResources().getColor(R.color.yellow_status))
				.setCancelColor(context.getResources().getColor(R.color.yellow_status))
				.setTextColorCenter(context.getResources().getColor(R.color.black))
				.setOutSideCancelable(true)
				.setLineSpacingMultiplier(2.6f)
				.setLabel("年","月","","","","")
				.build();
		pvTime.setOnDismissListener(new OnDismissListener() {
			@Override
			public void onDismiss(Object o) {
				expandPopTabView.showPopView();
			}
		});
		pvTime.show();
		expandPopTabView.dismiss();
	}
	
	/**
	 * Resets all three tabs to gray, then highlights the one for position (0 day, 1 week, 2
	 * month); any other value leaves all gray but is still stored and reported.
	 */
	private void	showTimeStyle(int position){
		tv_day.setBackgroundResource(R.drawable.shape_gray);
		tv_day.setTextColor(context.getResources().getColor(R.color.text_gray_66));
		tv_week.setBackgroundResource(R.drawable.shape_gray);
		tv_week.setTextColor(context.getResources().getColor(R.color.text_gray_66));
		tv_month.setBackgroundResource(R.drawable.shape_gray);
		tv_month.setTextColor(context.getResources().getColor(R.color.text_gray_66));

		switch (position){
		case 0:
			tv_day.setBackgroundResource(R.drawable.shape_blue);
			tv_day.setTextColor(context.getResources().getColor(R.color.white));
			break;
		case 1:
			tv_week.setBackgroundResource(R.drawable.shape_blue);
			tv_week.setTextColor(context.getResources().getColor(R.color.white));
			break;
		case 2:
			tv_month.setBackgroundResource(R.drawable.shape_blue);
			tv_month.setTextColor(context.getResources().getColor(R.color.white));
			break;
		}

		positionStyle=position;
		if (mOnSelectListener != null) {
			mOnSelectListener.clickChoose(false, speciesType, currentBean, positionStyle);
		}
	}

	private void	chooseSpecies(int position){

		child_list_spacies.setVisibility(View.VISIBLE);
		child_list_group.setVisibility(View.GONE);
		child_rl_time.setVisibility(View.GONE);


		// Clearing before addAll replaces the rows rather than appending, so repeat visits do not
		// duplicate them.
		child_species.clear();
		child_species.addAll(children.get(position));
		adapter_child_species.setOnItemClickListener(new PopViewSpeciesAdapter.OnItemClickListener() {
			@Override
			public void onItemClick(PopViewSpeciesAdapter adapter, int position, boolean setChecked) {
				// Unchecking sets currentSpecies to "", which getCattleSpeciesType maps to -2.
				if(setChecked) {
					currentSpecies = (String) adapter.getItem(position);
				}else{
					currentSpecies = "";
				}

				if (mOnSelectListener != null) {
					// speciesType is recomputed only when a listener is set.
					speciesType = getCattleSpeciesType(currentSpecies);
					mOnSelectListener.clickChoose(false, speciesType, currentBean, positionStyle);
				}
			}
		});
	}

	/**
	 * Maps a species label to its numeric code, e.g. "荷斯坦牛" gives 1; "全部" gives -1 and any
	 * unlisted label gives -2. A null label would throw NullPointerException from the string
	 * switch.
	 */
	public int getCattleSpeciesType(String keyValue){
		switch (keyValue){
			case "全部":
				return -1;
			case "瑞士褐牛":
				return 5;
			case "荷斯坦牛":
				return 1;
			case "中国荷斯坦牛":
				return 4;
			case "爱尔夏牛":
				return 3;
			case "娟珊牛":
				return 2;
			case "其他":
				return 0;
		}
		return -2;
	}


	private void chooseGroup(int position){
		child_list_spacies.setVisibility(View.GONE);
		child_list_group.setVisibility(View.VISIBLE);
		child_rl_time.setVisibility(View.GONE);

		child_group.clear();
		child_group.addAll(children.get(position));
		adapter_child_group.setOnItemClickListener(new PopViewGroupAdapter.OnItemClickListener() {
			@Override
			public void onItemClick(PopViewGroupAdapter adapter, int position, boolean setChecked) {
				// Checking stores the bean; unchecking clears it and reports null as the group.
				if(setChecked) {
					currentBean = (GroupBean) adapter.getItem(position);

					if (mOnSelectListener != null) {
						mOnSelectListener.clickChoose(false, speciesType, currentBean, positionStyle);
					}
				}else{
					currentBean = null;
					if (mOnSelectListener != null){
						mOnSelectListener.clickChoose(false, speciesType, null, positionStyle);
					}
				}
			}
		});
	}

	public void setOnSelectListener(OnSelectListener listener) {
		this.mOnSelectListener = listener;
	}

	/**
	 * Needs groups with at least one entry and children with at least two, the first non-empty;
	 * otherwise get() throws IndexOutOfBoundsException.
	 */
	public void setCallBackAndData(ExpandPopTabView expandPopTabView, List<KeyValueBean> _groups, List<ArrayList> _children, OnSelectListener onSelectListener) {
		this.groups = _groups;
		this.children = _children;
		this.adapter_parent.setList(_groups);

		this.expandPopTabView = expandPopTabView;

		child_species.addAll(children.get(0));
		adapter_child_species.setList(child_species);
		child_group.addAll(children.get(1));
		adapter_child_group.setList(child_group);
		mOnSelectListener = onSelectListener;

		// Initial highlights: first parent label, first species name, and "全部" in the group list.
		adapter_parent.setSelectorText(groups.get(0).getValue());
		adapter_child_species.setSelectorText((String) children.get(0).get(0));
		// Opens species mode first, clearing and refilling child_species from children entry 0.
		chooseSpecies(0);
		adapter_child_group.setSelectorText("全部");

	}

	/**
	 * Every call in this class passes false as result; the other three arguments carry the current
	 * selection.
	 */
	public interface OnSelectListener {
		void clickChoose(boolean result, int speciesType, GroupBean currentBean, int positionStyle);
	}
}
