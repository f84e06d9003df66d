/*
 * Shows one fence on an AMap map and the devices assigned to it. The fence comes from the intent
 * extra keyed by TAG, is drawn as a circle or polygon, and fills the summary panel. Its device ids
 * are then posted to the server, and each located device gets a marker once its POI lookup
 * returns. Tapping the title opens a picker over the fence list fetched in parallel, and picking
 * an entry redraws through mapMap. mapGeneration is bumped on each redraw so that late POI
 * callbacks for an earlier fence are ignored. Marker info-window buttons open navigation or
 * tracking for that device.
 */
package com.brivoro.cattle.ui.activity;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.animation.LinearInterpolator;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.amap.api.maps.AMap;
import com.amap.api.maps.CameraUpdate;
import com.amap.api.maps.CameraUpdateFactory;
import com.amap.api.maps.MapView;
import com.amap.api.maps.MapsInitializer;
import com.amap.api.maps.UiSettings;
import com.amap.api.maps.model.BitmapDescriptor;
import com.amap.api.maps.model.BitmapDescriptorFactory;
import com.amap.api.maps.model.CameraPosition;
import com.amap.api.maps.model.CircleOptions;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.LatLngBounds;
import com.amap.api.maps.model.Marker;
import com.amap.api.maps.model.MarkerOptions;
import com.amap.api.maps.model.PolygonOptions;
import com.amap.api.maps.model.TextOptions;
import com.amap.api.maps.model.animation.Animation;
import com.amap.api.maps.model.animation.ScaleAnimation;
import com.amap.api.services.core.PoiItem;
import com.bigkoo.pickerview.OptionsPickerView;
import com.brivoro.cattle.R;
import com.brivoro.cattle.app.CamelApp;
import com.brivoro.cattle.entity.DeviceBean;
import com.brivoro.cattle.entity.FenceBean;
import com.brivoro.cattle.entity.IDS;
import com.brivoro.cattle.http.CallServer;
import com.brivoro.cattle.http.HttpListener;
import com.brivoro.cattle.http.HttpServer;
import com.brivoro.cattle.map.adapter.MakerWinAdapter;
import com.brivoro.cattle.map.location.LatLngTransformUtils;
import com.brivoro.cattle.map.utils.OffLineMapUtils;
import com.brivoro.cattle.task.POIAroundTask;
import com.brivoro.cattle.ui.activity.base.BaseActivity;
import com.brivoro.cattle.ui.impl.ToolBarClick;
import com.brivoro.cattle.utils.JSONUtils;
import com.brivoro.cattle.utils.StringUtils;
import com.yanzhenjie.nohttp.NoHttp;
import com.yanzhenjie.nohttp.RequestMethod;
import com.yanzhenjie.nohttp.rest.Request;
import com.yanzhenjie.nohttp.rest.Response;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class FenceItemMapActivity extends BaseActivity implements ToolBarClick {
	public static final String TAG = "[FenceItemMapActivity.class]";

	private MapView mapView;
	private AMap aMap;
	private TextView tv_device_count, tv_fence_type, tv_radius, tv_fence_area;
	private MakerWinAdapter infoWinAdapter;

	private UiSettings mUiSettings;
	private MarkerOptions markerOption;
	private LinearLayout ll_tips_basic;
	private LinearLayout ll_tips_circle;
	private LinearLayout ll_tips_polygon;
	private TextView tv_title;

	private boolean isPolygon = false;
	/**
	 * Counter bumped by each mapMap call; every POI callback compares it with the value captured
	 * when its request started and drops its result if they differ.
	 */
	private int mapGeneration = 0;

	@Override
	protected void initView(Bundle savedInstanceState) {
		setContentView(R.layout.activity_fence_item_map);

		// Assigned before mapView.onCreate so the cache directory is already set when the map is
		// created.
		MapsInitializer.sdcardDir =OffLineMapUtils.getSdCacheDir(activity);
		mapView = (MapView) findViewById(R.id.mapView);
		// The MapView needs the activity lifecycle forwarded to it; onResume, onPause and
		// onDestroy below do the same for the other callbacks.
		mapView.onCreate(savedInstanceState);

		tv_device_count = (TextView) findViewById(R.id.tv_device_count);
		tv_fence_type = (TextView) findViewById(R.id.tv_fence_type);
		tv_radius = (TextView) findViewById(R.id.tv_radius);
		tv_fence_area = (TextView) findViewById(R.id.tv_fence_area);

		findViewById(R.id.img_arrow).setOnClickListener(this);
		findViewById(R.id.ll_title).setOnClickListener(this);

		tv_title = (TextView) findViewById(R.id.tv_title);

		ll_tips_basic = (LinearLayout) findViewById(R.id.ll_tips_basic);
		ll_tips_circle = (LinearLayout) findViewById(R.id.ll_tips_circle);
		ll_tips_polygon = (LinearLayout) findViewById(R.id.ll_tips_polygon);
	}

	@Override
	protected void onResume() {
		super.onResume();
		mapView.onResume();
	}

	@Override
	protected void onPause() {
		super.onPause();
		mapView.onPause();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		mapView.onDestroy();
	}

	@Override
	protected void initToolBar() {
	}

	@Override
	protected void initData() {
		// initMap must run first because mapMap and everything below it use aMap, which it
		// creates.
		initMap();
		// Without the extra, the map stays at its initial camera with no overlays, and the fence
		// list is never fetched, so the title picker would show an empty list.
		if (getIntent().hasExtra(TAG)) {
			FenceBean curFence = (FenceBean) getIntent().getSerializableExtra(TAG);
			// The fence list loads asynchronously; until its response arrives, listFences is empty
			// and the picker has nothing to offer.
			getFenceList();
			mapMap(curFence);
		}
	}

	private void setTips(FenceBean fence) {
		String title = fence.area_name;
		tv_title.setText(title);

		String tips = "入栏";
		// msg_type 2 selects the second label; any other value keeps the first.
		if (fence.msg_type == 2) {
			tips = "出栏";
		}
		tv_fence_type.setText(tips);

		// The shown count is the number of ids in devices_id, not the number of devices that later
		// get a marker.
		String count = fence.devices_id.size() + "";
		tv_device_count.setText(count + "只");

		// Only "Round" shows the radius panel; every other type string is treated as a polygon.
		if (fence.type.equals("Round")) {
			ll_tips_circle.setVisibility(View.VISIBLE);
			ll_tips_polygon.setVisibility(View.GONE);
			int radius = fence.distance;
			tv_radius.setText(radius + "");
			//计算面积
			String areaStr = StringUtils.getArea(radius);
			tv_fence_area.setText(areaStr);
		} else {
			ll_tips_polygon.setVisibility(View.VISIBLE);
			ll_tips_circle.setVisibility(View.GONE);
		}
	}

	private void mapMap(FenceBean fence) {
		// Bumped before drawing so that POI callbacks still pending for the previous fence see a
		// changed generation and add no markers.
		mapGeneration++;
		addDrawMap(fence);
		getDeviceLocation(fence);
	}

	private void addDrawMap(FenceBean fence) {
		if (fence.type.equals("Round")) {
			addDrawCircle(fence);
		} else {
			addDrawPolygon(fence);
		}
		setTips(fence);
	}

	private void addDrawCircle(FenceBean fence) {
		// Removes every earlier overlay, including device markers, so that switching fences starts
		// from an empty map.
		aMap.clear();
		// The stored centre goes through Latlng84_To_Gcj02 before drawing, while polygon points
		// below are used as stored.
		double[] doubles = LatLngTransformUtils.Latlng84_To_Gcj02(fence.lat, fence.lng);
		int radius = fence.distance;
		LatLng center = new LatLng(doubles[0], doubles[1]);
		aMap.addCircle(new CircleOptions().
				center(center).
				radius(radius).
				strokeColor(Color.argb(50, 111, 111, 111)).
				fillColor(Color.argb(50, 111, 111, 111)).
				strokeWidth(4));
		LatLngBounds.Builder builder = LatLngBounds.builder();
		// The camera box is a fixed ±0.05 degrees around the centre, whatever the radius. For
		// example, centre (40.0, 116.0) gives latitudes 39.95 to 40.05 and longitudes 115.95 to
		// 116.05.
		ArrayList<LatLng> bounds = createRectangle(center, 0.05, 0.05);
		for (int i = 0; i < bounds .size(); i++) {
			builder.include((bounds .get(i)));
		}
		String tips = fence.area_name;
		TextOptions textOptions = new TextOptions()
				.position(center)
				.text(tips)
				.fontColor(activity.getResources().getColor(R.color.fence_blue_tips))
				.backgroundColor(activity.getResources().getColor(R.color.transparent))
				.fontSize(30)
				.rotate(0)
				.align(4, 32)
				.zIndex(1.f)
				.typeface(Typeface.DEFAULT_BOLD);
		aMap.addText(textOptions);
		// Zero padding fits the box exactly to the view.
		CameraUpdate cameraUpdate = CameraUpdateFactory.newLatLngBounds(builder.build(), 0);
		changeCamera(cameraUpdate);
	}

	/**
	 * Returns the four corners in the order south-west, south-east, north-east, north-west; the
	 * offsets are in degrees, and halfHeight is applied to latitude.
	 */
	private ArrayList<LatLng> createRectangle(LatLng center, double halfWidth, double halfHeight) {
		ArrayList<LatLng> latLngs = new ArrayList<>();
		latLngs.add(new LatLng(center.latitude - halfHeight, center.longitude - halfWidth));
		latLngs.add(new LatLng(center.latitude - halfHeight, center.longitude + halfWidth));
		latLngs.add(new LatLng(center.latitude + halfHeight, center.longitude + halfWidth));
		latLngs.add(new LatLng(center.latitude + halfHeight, center.longitude - halfWidth));
		return latLngs;
	}

	private void addDrawPolygon(FenceBean fence) {
		aMap.clear();
		// Each point is read as [latitude, longitude].
		ArrayList<double[]> points = fence.points;
		ArrayList<LatLng> latLngs = new ArrayList<>();
		// With no points, nothing is drawn and the camera is left where it was; the earlier clear
		// has still emptied the map.
		if (points.size() > 0) {
			LatLngBounds.Builder builder = LatLngBounds.builder();
			PolygonOptions polygonOptions = new PolygonOptions();
			for (int i = 0; i < points.size(); i++) {
				double[] doubles = points.get(i);
				LatLng latLng = new LatLng(doubles[0], doubles[1]);
				latLngs.add(latLng);
				builder.include(latLng);
			}

			polygonOptions.addAll(latLngs).
					strokeWidth(4).
					addHoles().
					strokeColor(Color.argb(50, 111, 111, 111)).
					fillColor(Color.argb(50, 111, 111, 111));
			aMap.addPolygon(polygonOptions);

			// The label is anchored at the first vertex, not at the polygon's centre.
			double[] doubles = points.get(0);
			LatLng center = new LatLng(doubles[0], doubles[1]);
			String tips = fence.area_name;
			TextOptions textOptions = new TextOptions()
					.position(center)
					.text(tips)
					.fontColor(activity.getResources().getColor(R.color.fence_blue_tips))
					.backgroundColor(activity.getResources().getColor(R.color.transparent))
					.fontSize(40)
					.rotate(0)
					.align(4, 32)
					.zIndex(1.f)
					.typeface(Typeface.DEFAULT_BOLD);
			aMap.addText(textOptions);
			isPolygon = true;
			CameraUpdate cameraUpdate = CameraUpdateFactory.newLatLngBounds(builder.build(), 0);
			changeCamera(cameraUpdate);
		}
	}


	private void initMap() {
		// The null check makes the setup run once, even if initMap is called again.
		if (aMap == null) {
			aMap = mapView.getMap();
			infoWinAdapter = new MakerWinAdapter(new MakerWinAdapter.IWindowClick() {
				@Override
				public void clickNavi(Marker marker) {
					// Assumes the marker's object is the list built in addMarkersToMap, whose
					// first element is always the DeviceBean.
					DeviceBean deviceBean = (DeviceBean) ((ArrayList) marker.getObject()).get(0);
					Intent intent = new Intent(activity, NaviMapActivity.class);
					intent.putExtra("ActionRequest-DATA", deviceBean);
					startActivity(intent);
					marker.hideInfoWindow();
				}

				@Override
				public void clickTracker(Marker marker) {
					DeviceBean deviceBean = (DeviceBean) ((ArrayList) marker.getObject()).get(0);
					Intent intent = new Intent(activity, TrackerNewMapActivity.class);
					intent.putExtra("ActionRequest-DATA", deviceBean);
					startActivity(intent);
					marker.hideInfoWindow();
				}
			});
			aMap.setOnMapClickListener(new AMap.OnMapClickListener() {
				@Override
				public void onMapClick(LatLng latLng) {
					// Tapping empty map closes any open info window on the markers tracked in the
					// markers list.
					clearSelected();
				}
			});
			aMap.setInfoWindowAdapter(infoWinAdapter);
			//比例尺和缩放按钮
			mUiSettings = aMap.getUiSettings();
			//设置比例尺
			mUiSettings.setScaleControlsEnabled(true);
			//设置缩放按钮
			mUiSettings.setZoomControlsEnabled(false);
			//设置地图不可旋转
			aMap.getUiSettings().setRotateGesturesEnabled(false);
			//改变视图
			CameraUpdate cameraUpdate = CameraUpdateFactory.newCameraPosition(new CameraPosition(aMap.getCameraPosition().target, 3, 0, 0));
			changeCamera(cameraUpdate);
		}
	}

	private void changeCamera(CameraUpdate update) {
		// Every camera change in this class is animated through this method.
		aMap.animateCamera(update);
	}

	@Override
	protected void clickListener(View v) {
		switch (v.getId()) {
			case R.id.img_arrow:
				finish();
				break;
			case R.id.ll_title:
				showFenceList();
				break;
		}
	}

	private void showFenceList() {
		List<String> remarkers = new ArrayList<>();
		// Picker rows follow listFences order, so the selected index maps straight back to the
		// same FenceBean.
		for (FenceBean fenceBeen : listFences) {
			String name = fenceBeen.area_name;
			remarkers.add(name);
		}

		OptionsPickerView pvOptions = new OptionsPickerView.Builder(activity, new OptionsPickerView.OnOptionsSelectListener() {
			@Override
			public void onOptionsSelect(int options1, int option2, int options3, View v) {
				// Guards against an index outside the list, for example if listFences was refilled
				// with fewer entries after the picker opened.
				if (options1 < 0 || options1 >= listFences.size()) {
					return;
				}
				FenceBean fenceBeen = listFences.get(options1);
				mapMap(fenceBeen);
			}
		})
				.setSubCalSize(20)
				.setSubmitColor(activity.getResources().getColor(R.color.yellow_status))
				.setCancelColor(activity.getResources().getColor(R.color.yellow_status))
				.setTextColorCenter(activity.getResources().getColor(R.color.black))
				.setOutSideCancelable(true)
				.setCyclic(false, false, false)
				.setContentTextSize(20)
				.setLineSpacingMultiplier((float) 2.6)
				.setSelectOptions(0, 0, 0)
				.build();
		pvOptions.setPicker(remarkers);
		pvOptions.show();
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

	///围栏中的点所在位置
	private Request<String> request = null;
	/**
	 * Handles the device query. Only a 200 response to a non-HEAD request is parsed; errors are
	 * swallowed and failures are ignored, so the fence stays drawn with no markers.
	 */
	private HttpListener<String> httpListener = new HttpListener<String>() {
		@Override
		public void onSucceed(int what, Response<String> response) {
			if (response.getHeaders().getResponseCode() == 200) {
				if (RequestMethod.HEAD != response.request().getRequestMethod()) {
					response.getHeaders().getValues("X-Result-Count");
					try {
						String jsonStr = response.get();
						handleData(jsonStr);
					} catch (Exception e) {
					}
				}
			}
		}

		@Override
		public void onFailed(int what, Response<String> response) {
		}
	};

	public void getDeviceLocation(FenceBean fence) {
		// The fence's device ids are wrapped in IDS and serialised with fastjson as the JSON body
		// of the POST, with the app token in the authentication header.
		IDS iDs = new IDS();
		iDs.id = fence.devices_id;
		String jsonString = JSON.toJSONString(iDs);
		String url = HttpServer.GetManyDevice();
		// The shared request field is overwritten here and in getFenceList; it only ever holds the
		// latest request.
		request = NoHttp.createStringRequest(url, RequestMethod.POST);
		request.setHeader("X-Druid-Authentication", CamelApp.mInstance.token());
		request.setDefineRequestBodyForJson(jsonString);
		CallServer.getRequestInstance().add(activity, 0, request, httpListener, true, true);
	}

	private ArrayList<DeviceBean> deviceBeens = new ArrayList<>();

	private void handleData(String content) {
		// Clears the list first so that a repeated query does not keep devices from an earlier
		// fence.
		deviceBeens.clear();
		try {
			JSONArray jsonArray = new JSONArray(content);
			for (int i = 0; i < jsonArray.length(); i++) {
				JSONObject jsonObject = jsonArray.getJSONObject(i);
				DeviceBean deviceBean = JSONUtils.getAnimalDevice(jsonObject);
				if (deviceBean != null) {
					deviceBeens.add(deviceBean);
				}
			}
			// Inside the try, so any parse error, including one partway through the array, also
			// skips adding the markers.
			addMarkersToMap();
		} catch (Exception e) {
		}
	}

	private int size = 0;

	private ArrayList<Object> beans = null;
	private ArrayList<Marker> markers = new ArrayList<>();

	private void addMarkersToMap() {
		// The first pass counts devices that have both coordinates set (neither is -1). It also
		// records lastIndex, the highest index with a point_location other than -1. For example,
		// point_location values [-1, 0, 2, -1] give lastIndex 2.
		size = 0;
		int last = -1;
		for (int j = 0; j < deviceBeens.size(); j++) {
			DeviceBean bean = deviceBeens.get(j);
			if (bean.longitude != -1d && bean.latitude != -1d) {
				size += 1;
			}
			if (bean.point_location != -1) {
				last = j;
			}
		}
		final int lastIndex = last;
		// Captured so that each callback can tell whether mapMap ran again while its lookup was
		// pending.
		final int generation = mapGeneration;
		LatLngBounds.Builder builder = LatLngBounds.builder();
		for (int i = 0; i < deviceBeens.size(); i++) {
			final DeviceBean bean = deviceBeens.get(i);
			LatLng latLng;
			if (bean.point_location != -1) {
				// point_location 0 or 3 uses the coordinates as stored; any other value other than
				// -1 converts them with Latlng84_To_Gcj02, the same as the fence centre.
				if (bean.point_location == 0 || bean.point_location == 3) {
					latLng = new LatLng(bean.latitude, bean.longitude);
				} else {
					double[] ll = LatLngTransformUtils.Latlng84_To_Gcj02(bean.latitude, bean.longitude);
					latLng = new LatLng(ll[0], ll[1]);
				}
				// Each position is added to the shared builder as the loop runs, so the camera fit
				// in the callbacks covers all located devices.
				builder.include(latLng);
				final LatLng myLatLng = latLng;
				final int index  = i;
				// Each located device starts its own POI lookup on the thread pool. Lookups can
				// finish in any order, and a marker appears only when its device's callback runs.
				POIAroundTask poiAroundTask = new POIAroundTask(new POIAroundTask.IPOIAroundTask() {
					@Override
					public void successPOI(PoiItem poiItem) {
						// A stale result from an earlier fence is dropped, so its marker is not
						// added to the new fence's map.
						if (generation != mapGeneration) {
							return;
						}
						// The marker object is [DeviceBean, PoiItem]; the info-window callbacks
						// read element 0 as the device.
						beans = new ArrayList<>();
						beans.add(bean);
						beans.add(poiItem);
						int resId = R.drawable.icon_camal_location;
						// The state icon is used only when the device has a non-empty updated_at
						// and a battery_voltage other than -1.0; otherwise the default location
						// icon is shown.
						if (!bean.updated_at.isEmpty() && bean.battery_voltage != -1.0) {
							resId = StringUtils.getAnimalStateResource(activity, bean.battery_voltage, bean.updated_at);
						}
						BitmapDescriptor descriptor = BitmapDescriptorFactory.fromResource(resId);
						markerOption = new MarkerOptions().icon(descriptor).position(myLatLng).
								title("title").snippet("Snippet").draggable(false);
						Marker marker = aMap.addMarker(markerOption);
						startGrowAnimation(marker);
						marker.setObject(beans);
						markers.add(marker);

						// Only the callback whose index is the last located position in deviceBeens moves
						// the camera. It fits the bounds of every located device with 13 px
						// padding, then zooms out one level.
						if (index == lastIndex) {
							CameraUpdate cameraUpdate = CameraUpdateFactory.newLatLngBounds(builder.build(), 13);
							changeCamera(cameraUpdate);
							changeCamera(CameraUpdateFactory.zoomOut());
						}
					}

					@Override
					public void failedPOI() {
						// Same stale check as in successPOI; when the lookup fails, the marker is
						// still added, just without a PoiItem.
						if (generation != mapGeneration) {
							return;
						}
						beans = new ArrayList<>();
						// This list has only the DeviceBean, so element 0 is still the device that
						// the click handlers expect.
						beans.add(bean);
						int resId = R.drawable.icon_camal_location;
						if (!bean.updated_at.isEmpty() && bean.battery_voltage != -1.0) {
							resId = StringUtils.getAnimalStateResource(activity, bean.battery_voltage, bean.updated_at);
						}
						BitmapDescriptor descriptor = BitmapDescriptorFactory.fromResource(resId);
						markerOption = new MarkerOptions().icon(descriptor).position(myLatLng).
								title("title").snippet("Snippet").draggable(false);
						Marker marker = aMap.addMarker(markerOption);
						startGrowAnimation(marker);
						marker.setObject(beans);
						markers.add(marker);
						if (index == lastIndex) {
							CameraUpdate cameraUpdate = CameraUpdateFactory.newLatLngBounds(builder.build(), 13);
							changeCamera(cameraUpdate);
							changeCamera(CameraUpdateFactory.zoomOut());
						}
					}
				}, myLatLng, activity);
				poiAroundTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
			}
		}
	}


	private void startGrowAnimation(Marker growMarker) {
		if (growMarker != null) {
			// The marker grows from zero to full size on both axes, linearly, over 1000 ms.
			Animation animation = new ScaleAnimation(0, 1, 0, 1);
			animation.setInterpolator(new LinearInterpolator());
			animation.setDuration(1000);
			growMarker.setAnimation(animation);
			growMarker.startAnimation();
		}
	}

	private void clearSelected() {
		for (Marker marker : markers) {
			marker.hideInfoWindow();
		}
	}

	private void zoomSelect(LatLng latLng) {
		// Centres the camera on the given point at zoom 16 with no tilt or bearing.
		CameraUpdate cameraUpdate = CameraUpdateFactory.newCameraPosition(new CameraPosition(latLng, 16, 0, 0));
		changeCamera(cameraUpdate);
	}


	///围栏列表信息
	private List<FenceBean> listFences = new ArrayList<>();
	/**
	 * Fills listFences for the title picker. Only a 200 response to a non-HEAD request is parsed;
	 * failures leave the list unchanged.
	 */
	private HttpListener<String> httpFenceListener = new HttpListener<String>() {
		@Override
		public void onSucceed(int what, Response<String> response) {
			if (response.getHeaders().getResponseCode() == 200) {
				if (RequestMethod.HEAD != response.request().getRequestMethod()) {
					response.getHeaders().getValues("X-Result-Count");
					String jsonStr = response.get();
					handleFenceData(jsonStr);
				}
			}
		}

		@Override
		public void onFailed(int what, Response<String> response) {
		}
	};

	private void getFenceList() {
		String url = HttpServer.GetFenceList();
		request = NoHttp.createStringRequest(url, RequestMethod.GET);
		request.setHeader("X-Druid-Authentication", CamelApp.mInstance.token());
		// Asks the server for the sort given in X-Result-Sort; the picker shows fences in the
		// order they are returned.
		request.setHeader("X-Result-Sort", "-updated_at,-timestamp");
		CallServer.getRequestInstance().add(activity, 0, request, httpFenceListener, false, false);
	}

	private void handleFenceData(String content) {
		try {
			// The list is cleared before parsing, so a malformed array leaves only the fences read
			// before the error.
			listFences.clear();
			JSONArray jsonArray = new JSONArray(content);
			for (int i = 0; i < jsonArray.length(); i++) {
				JSONObject jsonObject = jsonArray.getJSONObject(i);
				FenceBean fenceBean = JSONUtils.getFenceData(jsonObject);
				if (fenceBean != null) {
					listFences.add(fenceBean);
				}
			}
		} catch (Exception e) {
		}
	}

}
