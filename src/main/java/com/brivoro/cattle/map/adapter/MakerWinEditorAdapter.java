/*
 * Supplies custom AMap info windows for two kinds of markers, chosen by the object attached to
 * each marker. When that object is a list whose first element is a DeviceBean, initView inflates a
 * device card. The card shows name, group, number, time, temperature, battery, signal and state,
 * plus a nearby-POI distance line. That line comes either from a PoiItem stored second in the list
 * or from an asynchronous POIAroundTask. When the object is a LatLng, initView turns the marker
 * into an editable point and hands it to the IWindowClick callback. The view fields are reassigned
 * on every inflation, and onClick reports navigation and tracking taps against the last marker
 * passed to getInfoWindow.
 */
package com.brivoro.cattle.map.adapter;

import android.content.Context;
import android.os.AsyncTask;
import android.support.annotation.NonNull;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.amap.api.maps.AMap;
import com.amap.api.maps.model.BitmapDescriptor;
import com.amap.api.maps.model.BitmapDescriptorFactory;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.Marker;
import com.amap.api.services.core.PoiItem;
import com.brivoro.cattle.R;
import com.brivoro.cattle.app.CamelApp;
import com.brivoro.cattle.entity.CustomPoiItem;
import com.brivoro.cattle.entity.DeviceBean;
import com.brivoro.cattle.map.location.LatLngTransformUtils;
import com.brivoro.cattle.task.POIAroundTask;
import com.brivoro.cattle.task.TencentRegeocodeTask;
import com.brivoro.cattle.utils.DateUtils;
import com.brivoro.cattle.utils.MapUtils;
import com.brivoro.cattle.utils.StringUtils;
import com.brivoro.cattle.utils.VoltageUtils;

import java.text.DecimalFormat;
import java.util.ArrayList;

public class MakerWinEditorAdapter implements AMap.InfoWindowAdapter,View.OnClickListener {
    private TextView tv_editor_point;
    /**
     * Payload for device markers; it stays null when the current marker carries a LatLng, which
     * sends initView into the point-editing branch.
     */
    private ArrayList<Object> beans = null;
    /** 标注点View */
    private TextView tv_group,tv_name,tv_state,tv_device_num,tv_temperature,tv_device_time,tv_distance;
    private LinearLayout ll_navi,ll_zuji,ll_distance;
    private LinearLayout ll_device_container,ll_point_container;
    private ImageView img_battery,img_net,img_state;
    /** 标注点属性 */
    private LatLng latLng;
    private String snippet;
    private String agentName;
    /**
     * Receives navigation, tracking and point-editing events; it may be null, and every call site
     * checks before using it.
     */
    private IWindowClick iWindowClick;
    /**
     * Last marker handed to getInfoWindow; onClick and the point-editing branch act on this one,
     * so taps are reported against the most recently built window.
     */
    private Marker marker;
    /**
     * Set only when the marker object is a LatLng, and reset to null on each getInfoWindow call.
     */
    private LatLng point_LatLng = null;

    public MakerWinEditorAdapter(IWindowClick iWindowClick){
        this.iWindowClick=iWindowClick;
    }

    @Override
    public View getInfoWindow(Marker marker) {
        // Both payload fields are cleared first so data from the previously shown marker cannot
        // leak into this marker's window.
        this.marker = marker;
        beans=null;
        point_LatLng = null;
        // The attached object picks the mode: a list means a device card, a LatLng means an
        // editable point.
        if(marker.getObject() instanceof ArrayList){
            beans = (ArrayList<Object>) marker.getObject();
        }else if(marker.getObject() instanceof LatLng){
            point_LatLng = (LatLng) marker.getObject();
        }else{
            // Any other object gets no custom window from this adapter, and initData and initView
            // are skipped.
            return null;
        }
        initData(marker);
        return initView();
    }

    @Override
    public View getInfoContents(Marker marker) {
        // Only getInfoWindow builds a view; contents-only rendering is not used.
        return null;
    }

    /**
     * Copies position, snippet and title into fields; initView itself reads only beans and marker.
     */
    private void initData(Marker marker){
        latLng = marker.getPosition();
        snippet = marker.getSnippet();
        agentName = marker.getTitle();
    }

    @NonNull
    private View initView() {
        /** 弹出信息窗口 */
        View itemView = LayoutInflater.from(CamelApp.mInstance).inflate(R.layout.marker_info_point_editor, null);
        /** 标注点View 引用初始化 */
        ll_device_container = itemView.findViewById(R.id.ll_device_container);
        // Views are looked up afresh on each inflation and stored in fields, overwriting those of
        // any earlier window.
        tv_device_num = itemView.findViewById(R.id.tv_device_num);
        tv_temperature = itemView.findViewById(R.id.tv_temperature);
        img_net = itemView.findViewById(R.id.img_net);
        img_battery = itemView.findViewById(R.id.img_battery);
        img_state = itemView.findViewById(R.id.img_state);
        tv_name = itemView.findViewById(R.id.tv_name);
        tv_group = itemView.findViewById(R.id.tv_group);
        tv_state = itemView.findViewById(R.id.tv_state);
        tv_device_time = itemView.findViewById(R.id.tv_device_time);
        ll_distance = itemView.findViewById(R.id.ll_distance);
        tv_distance = itemView.findViewById(R.id.tv_distance);
        ll_navi = itemView.findViewById(R.id.ll_navi);
        ll_zuji = itemView.findViewById(R.id.ll_zuji);
        /** 标注点View 点击事件监听 */
        ll_navi.setOnClickListener(this);
        ll_zuji.setOnClickListener(this);

        ll_point_container = itemView.findViewById(R.id.ll_point_container);
        tv_editor_point = itemView.findViewById(R.id.tv_editor_point);
        tv_editor_point.setOnClickListener(this);

        if(beans!=null){
            ll_device_container.setVisibility(View.VISIBLE);
            ll_point_container.setVisibility(View.GONE);
            // Precondition: the list is non-empty and its first element is a DeviceBean, otherwise
            // this throws ClassCastException or IndexOutOfBoundsException.
            DeviceBean bean = (DeviceBean) beans.get(0);

            // Both 0 and -1 count as having no number and show the default_value string; for
            // example, mark 57 shows "57".
            if(bean.mark!=0 && bean.mark!=-1){
                tv_device_num.setText(bean.mark+"");
            }else{
                tv_device_num.setText(CamelApp.mInstance.getResources().getString(R.string.default_value));
            }

            // A two-element list may carry a ready PoiItem second, so the distance line can be
            // filled at once without a search.
            if(beans.size()==2){
                if(beans.get(1) instanceof PoiItem){
                    PoiItem poiItem = (PoiItem) beans.get(1);
                    LatLng poi_latLng = new LatLng(poiItem.getLatLonPoint().getLatitude(),
                            poiItem.getLatLonPoint().getLongitude());
                    // A point_location of -1 means no device position, so only the distance part
                    // is written and no direction is shown.
                    if(bean.point_location!=-1){
                        LatLng bean_latLng=null;
                        // A point_location of 0 or 3 uses latitude and longitude as stored; every
                        // other value passes them through Latlng84_To_Gcj02 first.
                        if(bean.point_location==0||bean.point_location==3){
                            bean_latLng = new LatLng(bean.latitude,bean.longitude);
                        }else{
                            double latlon[]=LatLngTransformUtils.Latlng84_To_Gcj02(bean.latitude,bean.longitude);
                            bean_latLng=new LatLng(latlon[0],latlon[1]);
                        }
                        // Direction runs from the POI toward the device. For example, a POI titled
                        // Gate at distance 120 gives "距离 Gate 约120米" followed by four spaces and
                        // the direction text.
                        String direction = MapUtils.direction(poi_latLng,bean_latLng);
                        String distancePOI = "距离 "+poiItem.getTitle()+" 约"+poiItem.getDistance()+"米";
                        tv_distance.setText(distancePOI+"    "+direction);
                    }else{
                        String distancePOI = "距离 "+poiItem.getTitle()+" 约"+poiItem.getDistance()+"米";
                        tv_distance.setText(distancePOI);
                    }

                    ll_distance.setVisibility(View.VISIBLE);
                }else{
                    // The second element is not a PoiItem, so it is ignored and the nearest POI is
                    // searched for asynchronously, as with a one-element list.
                    if(bean.point_location!=-1){
                        LatLng bean_latLng=null;
                        if(bean.point_location==0||bean.point_location==3){
                            bean_latLng = new LatLng(bean.latitude,bean.longitude);
                        }else{
                            double latlon[]=LatLngTransformUtils.Latlng84_To_Gcj02(bean.latitude,bean.longitude);
                            bean_latLng=new LatLng(latlon[0],latlon[1]);
                        }
                        // The distance row keeps its layout visibility until the search callback
                        // shows or hides it.
                        setNearPoi(ll_distance,tv_distance,bean_latLng, CamelApp.mInstance,bean);
                    }else{
                        // Without a position there is nothing to search around, so the row is
                        // hidden.
                        ll_distance.setVisibility(View.GONE);
                    }
                }
            }else{
                if(bean.point_location!=-1){
                    LatLng bean_latLng=null;
                    if(bean.point_location==0||bean.point_location==3){
                        bean_latLng = new LatLng(bean.latitude,bean.longitude);
                    }else{
                        double latlon[]=LatLngTransformUtils.Latlng84_To_Gcj02(bean.latitude,bean.longitude);
                        bean_latLng=new LatLng(latlon[0],latlon[1]);
                    }
                    setNearPoi(ll_distance,tv_distance,bean_latLng, CamelApp.mInstance,bean);
                }else{
                    ll_distance.setVisibility(View.GONE);
                }
            }

            // A nickname that StringUtils reports as empty is replaced by "无昵称" in grey instead of
            // black.
            if(!StringUtils.isEmpty(bean.nickname)){
                tv_name.setText(bean.nickname);
                tv_name.setTextColor(CamelApp.mInstance.getResources().getColor(R.color.black));
            }else{
                tv_name.setText("无昵称");
                tv_name.setTextColor(CamelApp.context.getResources().getColor(R.color.text_gray_cc));
            }
            // location_timestamp is preferred and updated_at is the fallback; location_timestamp
            // must be non-null because isEmpty is called on it directly.
            if(!bean.location_timestamp.isEmpty()){
                String time = DateUtils.utc2ZoomTimeDiffer(bean.location_timestamp);
                tv_device_time.setText(time);
            }else{
                String time = DateUtils.utc2ZoomTimeDiffer(bean.updated_at);
                tv_device_time.setText(time);
            }
            // room_name is dereferenced directly too, so it must be non-null; an empty name shows
            // default_value.
            if(bean.room_name.isEmpty()){
                tv_group.setText(CamelApp.mInstance.getResources().getString(R.string.default_value));
            }else{
                tv_group.setText(bean.room_name+"");
            }
            // A value of -1 marks an unknown temperature and leaves the layout text untouched. The
            // pattern "#.0" rounds to one decimal, so 36.57 becomes "36.6", but it would render
            // zero as ".0", which is why 0 gets its own "0°C".
            if(bean.temperature!=-1){
                DecimalFormat fnum  =   new   DecimalFormat( "#.0" );
                String tempstr = fnum.format(bean.temperature);
                if(bean.temperature==0){
                    tv_temperature.setText("0°C");
                }else{
                    tv_temperature.setText(tempstr+"°C");
                }
            }
            // A value of -1 keeps the layout's battery icon; otherwise VoltageUtils maps the
            // voltage to a drawable.
            if(bean.battery_voltage!=-1){
                img_battery.setImageResource(VoltageUtils.getVoltageResId(bean.battery_voltage));
            }
            // Signal strength is bucketed in steps of eight over 0–31; for example, 18 selects
            // icon_net_3. Values outside that range, other than -1, leave the image unchanged.
            if(bean.signal_strength!=-1){
                if (bean.signal_strength>=0 && bean.signal_strength<=7) {
                    img_net.setImageResource(R.drawable.icon_net_1);
                }
                if (bean.signal_strength>=8 && bean.signal_strength<=15) {
                    img_net.setImageResource(R.drawable.icon_net_2);
                }
                if (bean.signal_strength>=16 && bean.signal_strength<=23) {
                    img_net.setImageResource(R.drawable.icon_net_3);
                }
                if (bean.signal_strength>=24 && bean.signal_strength<=31) {
                    img_net.setImageResource(R.drawable.icon_net_4);
                }
            }
            // Only a survive value of 6 reads as 发情; every other value shows 正常.
            if(bean.survive==6){
                tv_state.setText("发情");
            }else{
                tv_state.setText("正常");
            }
        }else{
            // In point mode the marker is restyled, its title is set to "1", its window is closed
            // at once, and the listener is told to start editing. The inflated view is still
            // returned.
            ll_device_container.setVisibility(View.GONE);
            ll_point_container.setVisibility(View.VISIBLE);
            BitmapDescriptor bitmap = BitmapDescriptorFactory.fromResource(R.drawable.icon_blue_marker);
            marker.setIcon(bitmap);
            marker.setTitle("1");
            marker.hideInfoWindow();
            if(iWindowClick!=null){
                iWindowClick.editorPointMarker(marker);
            }
        }
        return itemView;
    }

    @Override
    public void onClick(View v) {
        // Only the navigation and tracking containers are handled here; both report the marker
        // stored by the last getInfoWindow call.
        switch (v.getId()){
            case R.id.ll_navi:/** 导航 */
                if(iWindowClick!=null){
                    iWindowClick.clickNavi(marker);
                }
                break;
            case R.id.ll_zuji:/** 追踪 */
                if(iWindowClick!=null){
                    iWindowClick.clickTracker(marker);
                }
                break;
        }
    }

    /** 标注点View 点击事件处理接口 */
    public interface IWindowClick{
        /** 交通导航处理 */
        public void clickNavi(Marker marker);
        /** 追踪处理 */
        public void clickTracker(Marker marker);
        /** 编辑标注点 */
        public void editorPointMarker(Marker marker);
    }

    /** 查询附近POI并显示距离与方位 */
    private void setNearPoi(LinearLayout ll_distance, TextView tv_distance, LatLng myLatLng,
                            Context context, DeviceBean bean) {
        // Starts an asynchronous nearby-POI search around myLatLng. The views are passed in rather
        // than read from the fields, so the result lands in the window built by this call even if
        // a later inflation has replaced the fields.
        POIAroundTask poiAroundTask =new POIAroundTask(new POIAroundTask.IPOIAroundTask() {
            @Override
            public void successPOI(PoiItem poiItem) {
                LatLng poi_latLng = new LatLng(poiItem.getLatLonPoint().getLatitude(),
                        poiItem.getLatLonPoint().getLongitude());
                // Uses the same direction logic as the ready-PoiItem path in initView: stored
                // coordinates for point_location 0 or 3, converted ones otherwise.
                if(bean.point_location!=-1){
                    LatLng bean_latLng=null;
                    if(bean.point_location==0||bean.point_location==3){
                        bean_latLng = new LatLng(bean.latitude,bean.longitude);
                    }else{
                        double latlon[]=LatLngTransformUtils.Latlng84_To_Gcj02(bean.latitude,bean.longitude);
                        bean_latLng=new LatLng(latlon[0],latlon[1]);
                    }
                    String direction = MapUtils.direction(poi_latLng,bean_latLng);
                    String distancePOI = "距离 "+poiItem.getTitle()+" 约"+poiItem.getDistance()+"米";
                    tv_distance.setText(distancePOI+"    "+direction);
                }else{
                    String distancePOI = "距离 "+poiItem.getTitle()+" 约"+poiItem.getDistance()+"米";
                    tv_distance.setText(distancePOI);
                }
                ll_distance.setVisibility(View.VISIBLE);
            }

            @Override
            public void failedPOI() {
                // A failed search hides the row rather than leaving earlier or partial text
                // visible.
                ll_distance.setVisibility(View.GONE);
            }
        }, myLatLng, context);
        // THREAD_POOL_EXECUTOR lets several searches run in parallel instead of queuing behind
        // other AsyncTasks on the default serial executor.
        poiAroundTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }


    /** 逆地址解析 */
    private void getAddress(LatLng location, final TextView tv_address, final ProgressBar progressBar){
        // Reverse-geocodes a position and writes the first result's address into tv_address. It
        // writes "--" when the list is empty or the request fails, and both callbacks hide the
        // progress bar.
        TencentRegeocodeTask.IRegeocodeTask iRegeocodeTask = new TencentRegeocodeTask.IRegeocodeTask() {
            @Override
            public void regeoCodeSuccess(ArrayList<CustomPoiItem> poiItems, int page) {
                if(poiItems.size()>0) {
                    CustomPoiItem poiItem = poiItems.get(0);
                    tv_address.setText("" + poiItem.address);
                } else {
                    tv_address.setText("--");
                }
                progressBar.setVisibility(View.GONE);
            }

            @Override
            public void regeoCodeFailed() {
                progressBar.setVisibility(View.GONE);
                tv_address.setText("--");
            }
        };
        TencentRegeocodeTask  task = new TencentRegeocodeTask(location.latitude,location.longitude
                ,1, iRegeocodeTask);
        task.getRegeocode();
    }
}
