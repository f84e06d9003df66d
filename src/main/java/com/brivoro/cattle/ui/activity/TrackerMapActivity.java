/*
 * Shows one device's GPS track for a single day on an AMap map, and lets the user switch devices
 * and dates. initData reads the current device and device list from the intent, selects that
 * device in the horizontal list, sets up the map and calls request. httpListener passes a
 * successful GET body to handleData, which groups the parsed records by UTC date into arrayLists.
 * initPop then fills dateList in reverse order, and selectTraker(0) draws that day through
 * addTraker. The wait dialog opened in request is closed on failure, on empty or bad data, or at
 * the end of addLines after a track is drawn.
 */
package com.brivoro.cattle.ui.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.amap.api.maps.AMap;
import com.amap.api.maps.CameraUpdate;
import com.amap.api.maps.CameraUpdateFactory;
import com.amap.api.maps.MapView;
import com.amap.api.maps.MapsInitializer;
import com.amap.api.maps.model.BitmapDescriptor;
import com.amap.api.maps.model.BitmapDescriptorFactory;
import com.amap.api.maps.model.CameraPosition;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.LatLngBounds;
import com.amap.api.maps.model.Marker;
import com.amap.api.maps.model.MarkerOptions;
import com.amap.api.maps.model.NavigateArrowOptions;
import com.brivoro.cattle.R;
import com.brivoro.cattle.app.CamelApp;
import com.brivoro.cattle.entity.DeviceBean;
import com.brivoro.cattle.entity.GPSBean;
import com.brivoro.cattle.http.CallServer;
import com.brivoro.cattle.http.HttpListener;
import com.brivoro.cattle.http.HttpServer;
import com.brivoro.cattle.http.WaitLoadingDialog;
import com.brivoro.cattle.map.adapter.InfoWinAdapter;
import com.brivoro.cattle.map.location.LatLngTransformUtils;
import com.brivoro.cattle.map.utils.OffLineMapUtils;
import com.brivoro.cattle.ui.activity.base.BaseActivity;
import com.brivoro.cattle.ui.adapter.HorizontalListViewAdapter;
import com.brivoro.cattle.ui.impl.ToolBarClick;
import com.brivoro.cattle.ui.widgets.HorizontalListView;
import com.brivoro.cattle.utils.AnimationUtils;
import com.brivoro.cattle.utils.DateUtils;
import com.brivoro.cattle.utils.JSON;
import com.brivoro.cattle.utils.ShowUtils;
import com.yanzhenjie.nohttp.NoHttp;
import com.yanzhenjie.nohttp.RequestMethod;
import com.yanzhenjie.nohttp.rest.Request;
import com.yanzhenjie.nohttp.rest.Response;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 设备轨迹地图，按日期显示GPS轨迹
 */
public class TrackerMapActivity extends BaseActivity implements ToolBarClick,AdapterView.OnItemClickListener {
    public static final String DATA = "DATA";
    public static final String TAG = "[NaviMapActivity.class]";
    private AMap aMap;
    private MapView mapView;
    private ArrayList<Marker> markers = new ArrayList<>();
    private boolean isMapRotate = true;
    private InfoWinAdapter infoWinAdapter;
    private HorizontalListView listView;
    private HorizontalListViewAdapter adapter;
    private ArrayList<DeviceBean> datas ;
    private TextView tv_map_normal,tv_map_tile;
    private WaitLoadingDialog mWaitDialog=null;
     /**
      * index is the position of curBean in datas, or -1 if it is not found, and
      * onWindowFocusChanged scrolls to it; count holds the X-Result-Count header of the last GET.
      */
     private int index=-1,count;
    private TextView tv_title;
    private ImageView ivDate;
    private LinearLayout ll_pop;
    private ImageView img_arrow;
    private DeviceBean curBean;
    /**
     * Lets the first window focus change, and only that one, scroll the device list.
     */
    private boolean isFirstEnter=true;
    /**
     * Day labels for the date popup, in the reverse order of arrayLists, so popup position p
     * matches arrayLists.size()-1-p.
     */
    private ArrayList<String> dateList=new ArrayList<>();
    /**
     * Every parsed record of the current device, in parse order; cleared by each request.
     */
    private ArrayList<GPSBean> arraysGPS=new ArrayList<>();
    private Request<String> request;
    /**
     * Shared callback for every request this activity sends; a non-200 code or a failure shows a
     * generic toast and closes the wait dialog.
     */
    private HttpListener<String> httpListener = new HttpListener<String>() {
        @Override
        public void onSucceed(int what, Response<String> response) {
            if(response.getHeaders().getResponseCode() == 200) {
                // A HEAD response only closes the dialog; a GET response goes on to parsing.
                if(RequestMethod.HEAD == response.request().getRequestMethod()) {
                   mWaitDialog.dismiss();
                }else{
                    // The record total comes from the first value of the X-Result-Count response
                    // header.
                    List<String> counts = response.getHeaders().getValues("X-Result-Count");
                    count=Integer.parseInt(counts.get(0));
                    String jsonStr = response.get();
                    handleData(jsonStr);
                }
            } else {
                String jsonSTr = response.get();
                JSON.j().baseparse(jsonSTr).optString("message");
                toastError("数据获取失败");
                mWaitDialog.dismiss();
            }
        }
        @Override
        public void onFailed(int what, Response<String> response) {
            toastError("数据获取失败");
            mWaitDialog.dismiss();
        }
    };
    /**
     * UTC day of the group handleData is currently filling.
     */
    private String date;
    /**
     * One list per run of records sharing a UTC day, in the order handleData reads them.
     */
    private ArrayList<ArrayList<GPSBean>> arrayLists=new ArrayList<>();
    /**
     * True until handleData reads its first record, which opens the first day group.
     */
    private boolean isFirstDate=true;

    /**
     * The back arrow and the date area use this activity as click listener, so their clicks reach
     * clickListener.
     */
    private void initHeader() {
        rl_header = (RelativeLayout) findViewById(R.id.rl_header);
        rl_header.setBackgroundColor(activity.getResources().getColor(R.color.text_black_32));
        img_arrow = (ImageView) findViewById(R.id.img_arrow);
        img_arrow.setOnClickListener(this);
        tv_title = (TextView) findViewById(R.id.tv_title);
        ivDate = (ImageView) findViewById(R.id.iv_date);
        ll_pop = (LinearLayout) findViewById(R.id.ll_pop);
        findViewById(R.id.ll_date).setOnClickListener(this);
    }

    /**
     * 初始化View
     * @param savedInstanceState
     */
    @Override
    protected void initView(Bundle savedInstanceState) {
        setContentView(R.layout.activity_map_tracker);
        initHeader();
        // The offline map cache directory is assigned before mapView.onCreate runs.
        MapsInitializer.sdcardDir =OffLineMapUtils.getSdCacheDir(activity);
        mapView = (MapView) findViewById(R.id.map);
        mapView.onCreate(savedInstanceState);// 此方法必须重写
        tv_map_normal = (TextView) findViewById(R.id.tv_map_normal);
        tv_map_normal.setOnClickListener(this);
        tv_map_tile = (TextView) findViewById(R.id.tv_map_tile);
        tv_map_tile.setOnClickListener(this);
        listView = (HorizontalListView) findViewById(R.id.listView);
    }

    @Override
    protected void initToolBar() {
    }

    /**
     * 初始化数据
     */
    @Override
    protected void initData() {
        // Both extras must be present: curBean.id and datas.size() are read without a null check.
        curBean = (DeviceBean) getIntent().getSerializableExtra("ActionRequest-DATA");
        datas = (ArrayList<DeviceBean>) getIntent().getSerializableExtra("ActionRequest-DATAS");
        adapter = new HorizontalListViewAdapter(activity,datas);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(this);
        // Finds the entry with the same id as curBean, highlights it and keeps its position in
        // index; if none matches, index stays -1.
        for(int i=0;i<datas.size();i++){
            if(curBean.id.equals(datas.get(i).id)){
                adapter.setSelectIndex(i);
                index=i;
                break;
            }
        }
        // initMap and the dialog must exist before request, because request shows mWaitDialog and
        // the response handlers draw on aMap.
        initMap();
        mWaitDialog=new WaitLoadingDialog(activity,"Loading......");
        request(curBean.id);
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // The flag is cleared on the first focus change even if that change is a loss of focus, in
        // which case no scroll happens.
        if(isFirstEnter) {
            if(hasFocus){
                if (listView!=null&&index!=-1){
                    listView.scrollToIndex(index);
                }
            }
            isFirstEnter=false;
        }
    }

    @Override
    protected void clickListener(View v) {
        // The two map type buttons act as a switch: each sets its map type and swaps the blue and
        // white backgrounds and the text colours of both halves.
        switch (v.getId()) {
            case R.id.img_arrow:
                finish();
                break;
            case R.id.tv_map_normal:
                aMap.setMapType(AMap.MAP_TYPE_NORMAL);// 矢量地图模式
                tv_map_normal.setBackgroundResource(R.drawable.shape_switch_left_blue);
                tv_map_normal.setTextColor(getResources().getColor(R.color.white));
                tv_map_tile.setBackgroundResource(R.drawable.shape_switch_right_white);
                tv_map_tile.setTextColor(getResources().getColor(R.color.black));
                break;
            case R.id.tv_map_tile:
                aMap.setMapType(AMap.MAP_TYPE_SATELLITE);// 卫星地图模式
                tv_map_normal.setBackgroundResource(R.drawable.shape_switch_left_white);
                tv_map_normal.setTextColor(getResources().getColor(R.color.black));
                tv_map_tile.setBackgroundResource(R.drawable.shape_switch_right_blue);
                tv_map_tile.setTextColor(getResources().getColor(R.color.white));
                break;
            case R.id.ll_date:
                showList();
                break;
            default:
                break;
        }
    }
    /**
     * Toggles the date popup: it opens it with the arrow animation when hidden and closes it when
     * shown. Picking an entry closes the popup and draws that day through selectTraker.
     */
    private void showList() {
        // The title holds the day currently drawn, so its match in dateList is marked in the
        // popup.
        String data=tv_title.getText().toString();
        if (!ShowUtils.isPopupWindowShowing()){
            AnimationUtils.startModeSelectAnimation(ivDate,true);
            ShowUtils.showPopupWindow(this, ll_pop,150,300, dateList, new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        ShowUtils.updatePopupWindow(position);
                        AnimationUtils.startModeSelectAnimation(ivDate,false);
                        ShowUtils.popupWindowDismiss();
                        selectTraker(position);
                }
            });
        }else{
            AnimationUtils.startModeSelectAnimation(ivDate,false);
            ShowUtils.popupWindowDismiss();
        }
        for(int i=0;i<dateList.size();i++){
            if(dateList.get(i).equals(data)){
                ShowUtils.updatePopupWindow(i);
            }
       }
    }

    @Override
    public void leftImgClick() {

    }

    @Override
    public void rightImgClick() {

    }

    @Override
    public void rightTextClick() {

    }


    /**
     * 移动地图视角
     */
    private void changeCamera(CameraUpdate update) {
        // Jumps the camera at once, with no animation.
        aMap.moveCamera(update);
    }

    /**
     * 初始化AMap对象
     */
    private void initMap() {
        // Runs setUpMap only the first time, while aMap is still null.
        if (aMap == null) {
            aMap = mapView.getMap();
            setUpMap();
        }
    }

    /**
     * 设置一些amap的属性
     */
    private void setUpMap() {
        // Turns off the my-location layer and zoom buttons and keeps pan gestures, scale bar and
        // compass. It also sets the type switch to its vector-map state, the same state the
        // tv_map_normal click sets.
        aMap.getUiSettings().setMyLocationButtonEnabled(false);
        aMap.setMyLocationEnabled(false);
        aMap.getUiSettings().setZoomControlsEnabled(false);// 设置地图缩放控件
        aMap.getUiSettings().setScrollGesturesEnabled(true);// 设置地图是否可以手势平移，默认true
        aMap.getUiSettings().setScaleControlsEnabled(true);// 设置地图默认的比例尺是否显示,设置true显示
        aMap.getUiSettings().setCompassEnabled(true);
        aMap.setMapType(AMap.MAP_TYPE_NORMAL);// 矢量地图模式
        tv_map_normal.setBackgroundResource(R.drawable.shape_switch_left_blue);
        tv_map_normal.setTextColor(getResources().getColor(R.color.white));
        tv_map_tile.setBackgroundResource(R.drawable.shape_switch_right_white);
        tv_map_tile.setTextColor(getResources().getColor(R.color.black));
    }

    /**
     * 方法必须重写
     */
    @Override
    protected void onResume() {
        super.onResume();
        // Each lifecycle override passes the event to the MapView so the map follows the activity.
        mapView.onResume();
    }

    /**
     * pause，方法必须重写
     */
    @Override
    protected void onPause() {
        super.onPause();
        mapView.onPause();
    }

    /**
     * 方法必须重写
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        mapView.onSaveInstanceState(outState);
    }

    /**
     * 方法必须重写
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        mapView.onDestroy();
    }
    /**
     * adapterView：发生点击事件的ListView（或 listView子对象）
     * view：发生点击事件的listView的子对象中的某一个View
     * i：某一个子对象（特定的View）的位置
     * l：某一个子对象（特定的View）所在行的行号
     */
    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
        // Choosing another device moves the highlight and fetches that device's records; index is
        // not updated. Any exception here is caught and ignored.
        try{
            DeviceBean deviceBean= (DeviceBean) adapterView.getItemAtPosition(i);
            curBean=deviceBean;
            adapter.setSelectIndex(i);
            request(deviceBean.id);
        }catch (Exception e){

        }
    }

    /**
     * http request
     */

    private void request(String id) {
        // The dialog stays open until handleData or the listener closes it.
        mWaitDialog.show();
        arraysGPS.clear();
        String url= HttpServer.GPSList(id);
        // A GET with the app token in X-Druid-Authentication and "-timestamp" in X-Result-Sort,
        // sent with what code 0.
        request = NoHttp.createStringRequest(url, RequestMethod.GET);
        request.setHeader("X-Druid-Authentication", CamelApp.mInstance.token());
        request.setHeader("X-Result-Sort", "-timestamp");
        CallServer.getRequestInstance().add(activity, 0, request, httpListener, false, false);
    }

    private void handleData(String data) {
        // Each response rebuilds the grouping from scratch; dateList is replaced later in initPop.
        isFirstDate=true;
        arrayLists=new ArrayList<>();
        ArrayList<GPSBean> gpsBeens=new ArrayList<>();
        try {
            JSONArray jsonArray=new JSONArray(data);
            // Walks the JSON array from its last element to its first, so records are handled in
            // the reverse of the server's order.
            for(int i=jsonArray.length()-1;i>=0;i--){
                GPSBean gpsInfo=new GPSBean();
                JSONObject jsonObject=jsonArray.getJSONObject(i);
                gpsInfo.id=jsonObject.getString("id");
                gpsInfo.device_id=jsonObject.getString("device_id");
                gpsInfo.company_id=jsonObject.getString("company_id");
                gpsInfo.company_name=jsonObject.getString("company_name");
                gpsInfo.uuid=jsonObject.getString("uuid");
                gpsInfo.updated_at=jsonObject.getString("updated_at");
                gpsInfo.mark=jsonObject.getInt("mark");
                gpsInfo.longitude=jsonObject.getDouble("longitude");
                gpsInfo.latitude=jsonObject.getDouble("latitude");
                gpsInfo.altitude=jsonObject.getDouble("altitude");
                gpsInfo.temperature=jsonObject.getDouble("temperature");
                gpsInfo.humidity=jsonObject.getDouble("humidity");
                gpsInfo.light=jsonObject.getDouble("light");
                gpsInfo.pressure=jsonObject.getDouble("pressure");
                gpsInfo.used_star=jsonObject.getInt("used_star");
                gpsInfo.view_star=jsonObject.getInt("view_star");
                gpsInfo.dimension=jsonObject.getInt("dimension");
                gpsInfo.speed=jsonObject.getDouble("speed");
                gpsInfo.horizontal=jsonObject.getDouble("horizontal");
                gpsInfo.vertical=jsonObject.getDouble("vertical");
                gpsInfo.course=jsonObject.getDouble("course");
                gpsInfo.battery_voltage=jsonObject.getDouble("battery_voltage");
                gpsInfo.signal_strength=jsonObject.getDouble("signal_strength");
                gpsInfo.firmware_version=jsonObject.getInt("firmware_version");
                // point_location is optional and defaults to 0, which addTraker treats as
                // coordinates to use without conversion.
                int point_location=0;
                if(jsonObject.has("point_location"))
                    point_location=jsonObject.getInt("point_location");
                gpsInfo.point_location=point_location;
                gpsInfo.timestamp=jsonObject.getString("timestamp");
                // A new group starts only when the UTC day differs from the previous record's day.
                // For days A, A, B, A the result is three groups [[A,A],[B],[A]], so a day that
                // comes back later forms its own group.
                if(isFirstDate){
                    isFirstDate=false;
                    date=DateUtils.getUTCDate(gpsInfo.timestamp);
                    gpsBeens.add(gpsInfo);
                }else{
                    String date1=DateUtils.getUTCDate(gpsInfo.timestamp);
                    if(date1.equals(date)){
                        gpsBeens.add(gpsInfo);
                    }else{
                        // Closes the finished day group and opens a new one with the current
                        // record.
                        arrayLists.add(gpsBeens);
                        gpsBeens=new ArrayList<>();
                        gpsBeens.add(gpsInfo);
                        date=DateUtils.getUTCDate(gpsInfo.timestamp);
                    }
                }
                arraysGPS.add(gpsInfo);
            }
            // 最后一天的轨迹
            if(gpsBeens.size()>0){
                arrayLists.add(gpsBeens);
            }
            // With at least one group, the popup list is built and its first entry, the last group
            // in arrayLists, is drawn at once.
            if(arrayLists.size()>0){
                initPop();
                selectTraker(0);
            }else{
                 // An empty array leaves the title and any earlier overlays as they are, and
                 // clears only the date list.
                 toastError("该设备无数据");
                dateList.clear();
                mWaitDialog.dismiss();
            }
        } catch (JSONException e) {
            // On any missing key or bad JSON, the map, title and date list are cleared.
            toastError("数据获取失败");
            dateList.clear();
            aMap.clear();
            tv_title.setText("");
            mWaitDialog.dismiss();
        }
    }


    /**
     * Takes the UTC day of each group's first record, starting from the last group. For arrayLists
     * [day1, day2, day3], dateList becomes [day3, day2, day1].
     */
    private void initPop() {
           dateList=new ArrayList<String>();
            for (int i=arrayLists.size()-1;i>=0;i--){
                ArrayList<GPSBean> beans=arrayLists.get(i);
                if(beans.size()>0){
                    String timestape=beans.get(0).timestamp;
                    String date=DateUtils.getUTCDate(timestape);
                    dateList.add(date);
                }
            }
    }

    /**
     * 选中某一天的轨迹
     * @param position
     */
    private void selectTraker(int position) {
        // position indexes dateList; for three groups, position 0 draws arrayLists.get(2).
        String mm=dateList.get(position);
        tv_title.setText(mm);
        // dateList与arrayLists顺序相反
        addTraker(arrayLists.get(arrayLists.size()-1-position));
    }

    /**
     * Replaces all overlays with markers and an arrow line for one day, then moves the camera. The
     * bounds builder collects the valid points, but the camera does not use it.
     */
    private void addTraker(ArrayList<GPSBean> datas) {
            aMap.clear();
            addMarkers(datas);
            addLines(datas);
            LatLngBounds.Builder builder = LatLngBounds.builder();
            for (GPSBean data:datas){
                // A latitude or longitude equal to 0 or 200 marks a point as unusable, and it is
                // skipped. point_location 0 or 3 is used as given; any other value goes through
                // Latlng84_To_Gcj02 first.
                if(data.latitude!=0&&data.latitude!=200&&data.longitude!=0&&data.longitude!=200){
                    LatLng latLng;
                    if (data.point_location==0||data.point_location==3){
                        latLng=new LatLng(data.latitude,data.longitude);
                    }else{
                        double [] ll= LatLngTransformUtils.Latlng84_To_Gcj02(data.latitude,data.longitude);
                        latLng=new LatLng(ll[0],ll[1]);
                    }
                    builder.include(latLng);
                }
           }
            builder.build();
             if(datas.size()>0){
                 // The camera centres on the middle record at zoom 12. For 5 records that is index
                 // 2, for 4 records index 2. If that record is unusable, the camera does not move.
                 GPSBean data=datas.get(datas.size()/2);
                 LatLng latLng=null;
                if(data.latitude!=0&&data.latitude!=200&&data.longitude!=0&&data.longitude!=200){
                    if (data.point_location==0||data.point_location==3){
                        latLng=new LatLng(data.latitude,data.longitude);
                    }else{
                        double [] ll= LatLngTransformUtils.Latlng84_To_Gcj02(data.latitude,data.longitude);
                        latLng=new LatLng(ll[0],ll[1]);
                    }
                    changeCamera(CameraUpdateFactory.newCameraPosition(new CameraPosition(latLng, 12, 0,0)));
                }
            }
    }

    private void addLines(ArrayList<GPSBean> datas) {
        NavigateArrowOptions options = new NavigateArrowOptions();
        options.width(8);
        options.topColor(activity.getResources().getColor(R.color.red_tracker));
        for (GPSBean data:datas){
            if(data.latitude!=0&&data.latitude!=200&&data.longitude!=0&&data.longitude!=200){
                LatLng latLng;
                if (data.point_location==0||data.point_location==3){
                     latLng=new LatLng(data.latitude,data.longitude);
                }else{
                    double [] ll= LatLngTransformUtils.Latlng84_To_Gcj02(data.latitude,data.longitude);
                     latLng=new LatLng(ll[0],ll[1]);
                }
                options.add(latLng);
            }
        }
        aMap.addNavigateArrow(options);
        // Closing the dialog here ends loading after a track is drawn.
        mWaitDialog.dismiss();
    }

    private void addMarkers(ArrayList<GPSBean> datas) {
        // The three icons mark the start, the end and the points between them.
        BitmapDescriptor descriptor_=BitmapDescriptorFactory.fromResource(R.drawable.icon_navi_point_red);
        BitmapDescriptor descriptor_star=BitmapDescriptorFactory.fromResource(R.drawable.icon_navi_marker_red_star);
        BitmapDescriptor descriptor_end=BitmapDescriptorFactory.fromResource(R.drawable.icon_navi_marker_red_end);
        MarkerOptions markerOption=null;
        for(int i=0;i<datas.size();i++){
            // The first record gets the start icon and the title "起点", the last gets the end icon
            // and "终点". With a single record, the first case wins and only a start marker appears.
            if(i==0){
                markerOption = new MarkerOptions().icon(
                        descriptor_star).draggable(false);
                markerOption.title("起点");
            }else if(i==datas.size()-1){
                markerOption = new MarkerOptions().icon(
                        descriptor_end).draggable(false);
                markerOption.title("终点");
            }else{
                markerOption = new MarkerOptions().icon(
                        descriptor_).draggable(false);
            }
            GPSBean gps=datas.get(i);
            // The marker is added only for a usable point. If the first or last record is
            // unusable, that day has no start or end marker.
            if(gps.latitude!=0&&gps.latitude!=200&&gps.longitude!=0&&gps.longitude!=200){
                LatLng latLng;
                if (gps.point_location==0||gps.point_location==3){
                    latLng=new LatLng(gps.latitude,gps.longitude);
                }else{
                    double [] ll= LatLngTransformUtils.Latlng84_To_Gcj02(gps.latitude,gps.longitude);
                    latLng=new LatLng(ll[0],ll[1]);
                }
                if(markerOption!=null){
                    markerOption.position(latLng);
                    Marker marker = aMap.addMarker(markerOption);
                    // Info windows open at once for the start and end markers, showing their
                    // titles.
                    if(i==0||i==datas.size()-1){
                        marker.showInfoWindow();
                    }
                }
            }
        }

    }

}
