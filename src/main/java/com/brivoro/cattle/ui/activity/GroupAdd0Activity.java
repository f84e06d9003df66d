/*
 * Edits one group: its name sits in a list header, every device sits in a checkable list, and each
 * change of ticks becomes a server request that adds or removes a single device. initData reads
 * the group from the launching intent. getDevices then fires two GETs whose callbacks fill the
 * adapter's two lists: all devices, and those already in the group. The adapter calls choose()
 * after each tick, which compares the ticks with the baseline in tempDevices and sends at most one
 * add or delete PUT; a 201 add or 204 delete posts an EventGroupUpdate on EventBus.
 */
package com.brivoro.cattle.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.brivoro.cattle.R;
import com.brivoro.cattle.app.CamelApp;
import com.brivoro.cattle.entity.DeviceBean;
import com.brivoro.cattle.event.EventGroupUpdate;
import com.brivoro.cattle.http.CallServer;
import com.brivoro.cattle.http.HttpListener;
import com.brivoro.cattle.http.HttpServer;
import com.brivoro.cattle.ui.activity.base.BaseActivity;
import com.brivoro.cattle.ui.adapter.AdapterAnimalCamelAdd;
import com.brivoro.cattle.ui.impl.ToolBarClick;
import com.brivoro.cattle.utils.JSON;
import com.brivoro.cattle.utils.JSONUtils;
import com.nostra13.universalimageloader.utils.L;
import com.elbelix.library.bean.GroupBean;
import com.yanzhenjie.nohttp.NoHttp;
import com.yanzhenjie.nohttp.RequestMethod;
import com.yanzhenjie.nohttp.rest.Request;
import com.yanzhenjie.nohttp.rest.Response;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GroupAdd0Activity extends BaseActivity implements ToolBarClick, AdapterView.OnItemClickListener, AdapterAnimalCamelAdd.IChoseDevice {
	/**
	 * Intent extra key for the EventGroupUpdate, read in initData and written in goDetails.
	 */
	public static final String DATA="ROOM-DATA";
	/**
	 * Extra key set to true when opening GroupEditNameActivity.
	 */
	public static final String UPDATE="DATA-UPDATE";
	private TextView et_group_name;
	private ListView listView;
	private String name;
	private String id;

	@Override
	protected void initView(Bundle savedInstanceState) {
		setContentView(R.layout.activity_group_add0);
		setToolBar();
		// Registered here and unregistered in onDestroy; onEventEditName receives every
		// EventGroupUpdate posted while the activity lives.
		EventBus.getDefault().register(this);
		listView=(ListView)findViewById(R.id.listView);
		View view = LayoutInflater.from(activity).inflate(R.layout.header_group_add0, null);
		view.findViewById(R.id.ll_details).setOnClickListener(this);
		et_group_name=(TextView)view.findViewById(R.id.et_group_name);
		// The header occupies the first ListView row, ahead of the adapter's rows.
		listView.addHeaderView(view);
	}

	@Override
	protected void initToolBar() {
		setBarStyle(getResources().getDrawable(R.drawable.selector_back_arrow),"编辑分组","",null,visible,visible,visible, gone);
		setToolbarClick(this);
	}
	private Request<String> request = null;
	private GroupBean groupBean;
	private boolean update=false;
	@Override
	protected void initData() {
		update=true;//是更新数据
		// Requires the DATA extra holding an EventGroupUpdate whose object is a GroupBean;
		// groupBean is used by every later request URL.
		eventGroupUpdate = (EventGroupUpdate) getIntent().getSerializableExtra(DATA);
		groupBean=(GroupBean)eventGroupUpdate.object;
		name = groupBean.room_name;
		id = groupBean.id;
		et_group_name.setText(name);
		getDevices();
	}

	private AdapterAnimalCamelAdd adapter;
	private void getDevices() {
		// Both lists are handed to the adapter by reference, so the two GET callbacks fill them in
		// place and only need notifyDataSetChanged.
		lastDeviceBeans=new ArrayList<>();
		devices=new ArrayList<>();
		adapter = new AdapterAnimalCamelAdd(activity, devices,this,lastDeviceBeans);
		listView.setAdapter(adapter);

		listView.setOnItemClickListener(this);
		// Both GETs run asynchronously, so lastDeviceBeans may still be empty when the first
		// choose() arrives.
		requestChoose();
		requestDevices();
	}

	@Override
	protected void clickListener(View v) {
		switch (v.getId()){
			case R.id.ll_details:
				goDetails();
				break;
		}
	}

	private void goDetails() {
		Intent intent=new Intent(activity,GroupEditNameActivity.class);
		intent.putExtra(UPDATE,true);
		EventGroupUpdate eventUpdate = new EventGroupUpdate();
		eventUpdate.index=0;
		eventUpdate.object=groupBean;
		eventUpdate.type="UPDATE";
		intent.putExtra(DATA,eventUpdate);
		startActivity(intent);
	}

	@Subscribe
	public void onEventEditName(EventGroupUpdate eventGroupUpdate) {
		if (eventGroupUpdate.object instanceof GroupBean) {
			GroupBean diseaseBean = (GroupBean) eventGroupUpdate.object;
			groupBean.room_name = diseaseBean.room_name;
			et_group_name.setText(diseaseBean.room_name);
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		EventBus.getDefault().unregister(this);
	}

	@Override
	public void leftImgClick() {
		finish();
	}

	@Override
	public void rightImgClick() {

	}

	@Override
	public void rightTextClick() {

	}

	@Override
	public void choose() {
			// Rebuilds the ticked set from adapter.state; its order follows HashMap iteration, not
			// list position.
			chooseDevices.clear();
			HashMap<Integer,Boolean> state= adapter.state;
			Iterator iter = state.entrySet().iterator();
			while(iter.hasNext()){
				Map.Entry entry = (Map.Entry) iter.next();
				Integer key = (Integer) entry.getKey();
				Boolean val = (Boolean)entry.getValue();
				if(val) {
					DeviceBean deviceBean= (DeviceBean)adapter.getItem(key);
					chooseDevices.add(deviceBean);
				}
			}
			// The first call only records the ticks as the baseline. A request goes out only when
			// the group had no devices, adding the first ticked one; if nothing is ticked, get(0)
			// throws, the catch drops it, and nothing is sent.
			if(isFirstChoose){
				tempDevices = (ArrayList<DeviceBean>) chooseDevices.clone();
				isFirstChoose=false;
				if(lastDeviceBeans.size()==0) {//原来没有数据
					try {
						addMethod(chooseDevices.get(0).id);
					} catch (Exception e) {
					}
				}
			}else {
				dealRequest();
			}
	}
	/**
	 * Sends at most one request per call, worked out from the size difference. Example: baseline
	 * [A,B,C] and ticks [A,C] leave [B], so B is deleted and the baseline becomes [A,C]; baseline
	 * [A] and ticks [A,D] leave [D], so D is added. When the sizes are equal, neither branch runs
	 * and the baseline stays.
	 */
	private synchronized void dealRequest(){
		ArrayList<DeviceBean> devices = (ArrayList<DeviceBean>) tempDevices.clone();

		if (tempDevices.size() > chooseDevices.size()) {//fixme 如果是多个的情况
			for (DeviceBean device : chooseDevices) {
				// List.remove matches by equals, so the leftover devices are the ones in the
				// baseline but no longer ticked.
				devices.remove(device);
			}
			try {
				String id = devices.get(0).id;
				// The baseline is updated before the second block runs, so after a delete the
				// sizes match and no add follows.
				tempDevices = (ArrayList<DeviceBean>) chooseDevices.clone();
				deleteMethod(id);
			} catch (Exception e) {
			}
		}

		ArrayList<DeviceBean> devices1 = (ArrayList<DeviceBean>) chooseDevices.clone();
		if (tempDevices.size() < chooseDevices.size()) {
			for (DeviceBean device : tempDevices) {
				devices1.remove(device);
			}
			try {
				String id = devices1.get(0).id;
				tempDevices = (ArrayList<DeviceBean>) chooseDevices.clone();
				addMethod(id);
			} catch (Exception e) {
			}
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

	}

	private ArrayList<DeviceBean> devices=null;
	private void requestDevices() {
		String url=HttpServer.DeviceList();
		request=NoHttp.createStringRequest(url, RequestMethod.GET);
		// The token header goes on every request in this class.
		request.setHeader("X-Druid-Authentication",CamelApp.mInstance.token());
		CallServer.getRequestInstance().add(this, 0, request, httpListenerDevices, false, false);
	}
	private boolean need=true;
	HttpListener<String> httpListenerDevices=new HttpListener<String>() {
		@Override
		public void onSucceed(int what, Response<String> response) {
			if (response.getHeaders().getResponseCode() == 200) {
				if (RequestMethod.HEAD != response.request().getRequestMethod()) {
					String jsonSTr = response.get();
					// Reads X-Result-Count once per activity and discards the value.
					if(need) {
						List<String> counts=response.getHeaders().getValues("X-Result-Count");
						Integer.parseInt(counts.get(0));
						need=false;
					}
					L.i(jsonSTr);
					handleDataDevices(jsonSTr);
				}
			}else {
				String json=response.get();
				// On a non-200 answer, the body's message field is shown if present, otherwise
				// 获取失败.
				JSONObject object=(JSONObject)JSON.j().baseparse(json);
				String message="获取失败";
				try {
					message=object.optString("message", message);
				}catch (Exception e){
				}
				toastError(message);
			}
		}

		@Override
		public void onFailed(int what, Response<String> response) {

		}
	};
	private void handleDataDevices(String jsonStr) {
		try{
			JSONArray array=new JSONArray(jsonStr);
			for(int i=0;i<array.length();i++){
				JSONObject itemJo=array.getJSONObject(i);
				DeviceBean deviceBean = JSONUtils.getAnimalDevice(itemJo);
				if (deviceBean != null) {
					// Appends without clearing, so this relies on the list being filled only once.
					devices.add(deviceBean);
				}
			}
			adapter.notifyDataSetChanged();
		}catch (Exception e){
			// A parse failure shows the exception message; devices parsed before it stay in the
			// list.
			toast(e.getMessage());
		}

	}

	private ArrayList<DeviceBean> chooseDevices=new ArrayList<DeviceBean>();//选中的设备

	/**标志，默认是第一次*/
	private boolean isFirstChoose=true;
	/**临时保存之前选中的设备*/
	private ArrayList<DeviceBean> tempDevices=new ArrayList<DeviceBean>();
	private ArrayList<DeviceBean> lastDeviceBeans=null;

	private void requestChoose() {
		String url= HttpServer.DevicesByGroup(groupBean.id);
		request=NoHttp.createStringRequest(url, RequestMethod.GET);
		request.setHeader("X-Druid-Authentication",CamelApp.mInstance.token());
		// Asks the server to sort by updated_at, then timestamp.
		request.setHeader("X-Result-Sort","-updated_at,-timestamp");
		CallServer.getRequestInstance().add(activity, 0, request, httpListenerChoose, false, true);
	}

	private HttpListener<String> httpListenerChoose=new HttpListener<String>() {
		@Override
		public void onSucceed(int what, Response<String> response) {
			if(response.getHeaders().getResponseCode()==200){
				if(RequestMethod.HEAD!=response.request().getRequestMethod()){
					List<String> counts=response.getHeaders().getValues("X-Result-Count");
					Integer.parseInt(counts.get(0));
					String jsonStr=response.get();
					handleDataChoose(jsonStr);
				}
			}
		}

		@Override
		public void onFailed(int what, Response<String> response) {

		}
	};

	private void handleDataChoose(String jsonStr) {
		try{
			JSONArray array=new JSONArray(jsonStr);
			for(int i=0;i<array.length();i++){
				JSONObject itemJo=array.getJSONObject(i);
				DeviceBean deviceBean = JSONUtils.getAnimalDevice(itemJo);
				if (deviceBean != null) {
					// Fills the adapter's list of devices already in the group; choose() also
					// reads its size.
					lastDeviceBeans.add(deviceBean);
				}
			}

			adapter.notifyDataSetChanged();
		}catch (Exception e){

		}

	}
	private EventGroupUpdate eventGroupUpdate;

	HttpListener<String> deleteListener=new HttpListener<String>() {
		@Override
		public void onSucceed(int what, Response<String> response) {
			// Only 204 counts as a successful removal and triggers the update event. An error
			// code or a failure shows 删除失败.
			if(response.getHeaders().getResponseCode()==204){
				updateHandle();
			}else if(response.getHeaders().getResponseCode()>=400){
				toastError("删除失败");
			}
		}

		@Override
		public void onFailed(int what, Response<String> response) {
			toastError("删除失败");
		}
	};

	private HttpListener<String> addListener=new HttpListener<String>() {
		@Override
		public void onSucceed(int what, Response<String> response) {

			int responseCode = response.getHeaders().getResponseCode();
			// A 200 answer to an add does nothing. Only 201 posts the update event; any other
			// code shows 添加失败.
			if (responseCode == 200) {

			} else if (responseCode == 201) {//add
				updateHandle();
			} else {
				toastError("添加失败");
			}

		}

		@Override
		public void onFailed(int what, Response<String> response) {
			toastError("添加失败");
		}
	};

	private void deleteMethod(String id) {
		try {
			// Sends a PUT with body {"id":[id]} to the group's removal URL; any exception while
			// building it is swallowed, so no request is sent.
			String url=HttpServer.DelDevicesFromRoom(groupBean.id);
			request=NoHttp.createStringRequest(url, RequestMethod.PUT);
			ArrayList<String> ids=new ArrayList<>();
			ids.add(id);
			JSONArray jsonArray=new JSONArray(ids);
			JSONObject jsonObjectAll=new JSONObject();
			jsonObjectAll.put("id",jsonArray);
			String data=jsonObjectAll.toString();
			request.setHeader("X-Druid-Authentication",CamelApp.mInstance.token());
			request.setDefineRequestBodyForJson(data);
			CallServer.getRequestInstance().add(activity, 0, request, deleteListener, true, true);
		}catch (Exception e){
		}
	}

	private void addMethod(String id) throws JSONException {
		// Same body shape as deleteMethod but a different URL and listener; a JSONException here
		// reaches the caller's catch.
		String url= HttpServer.EarDistribute(groupBean.id);
		Request<String> request = NoHttp.createStringRequest(url, RequestMethod.PUT);
		ArrayList<String> ids=new ArrayList<>();
		ids.add(id);
		JSONArray jsonArray=new JSONArray(ids);
		JSONObject jsonObjectAll=new JSONObject();
		jsonObjectAll.put("id",jsonArray);
		String data=jsonObjectAll.toString();
		request.setHeader("X-Druid-Authentication",CamelApp.mInstance.token());
		request.setDefineRequestBodyForJson(data);
		CallServer.getRequestInstance().add(activity, 0, request, addListener, true, true);
	}
	private void updateHandle() {
		EventGroupUpdate eventUpdate = new EventGroupUpdate();
		// Keeps the index from the launching event and sends the current groupBean, including any
		// name edited since.
		eventUpdate.index = eventGroupUpdate.index;
		eventUpdate.object = groupBean;
		eventUpdate.type="UPDATE";
		EventBus.getDefault().post(eventUpdate);
	}
}
