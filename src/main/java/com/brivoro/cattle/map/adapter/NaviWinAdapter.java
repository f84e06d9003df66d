/*
 * Supplies a minimal marker info window with navigation and track buttons and the device mark.
 * getInfoWindow stores the marker and, when its object is a DeviceBean, that bean, then initView
 * inflates a new layout each time and binds it. Button clicks go through onClick to the
 * IWindowClick listener with the stored marker.
 */
package com.brivoro.cattle.map.adapter;

import android.content.Context;
import android.support.annotation.NonNull;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.amap.api.maps.AMap;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.Marker;
import com.brivoro.cattle.R;
import com.brivoro.cattle.app.CamelApp;
import com.brivoro.cattle.entity.DeviceBean;

public class NaviWinAdapter  implements AMap.InfoWindowAdapter, View.OnClickListener {

    private Context mContext;


    private IWindowClick iWindowClick;

    private String snippet;
    private String agentName;
    private LatLng latLng;

    private TextView tv_device_num;
    private Marker marker;
    private LinearLayout ll_navi;
    private LinearLayout ll_zuji;
    /**
     * Not cleared between markers, so it keeps its last value when a marker's object is not a
     * DeviceBean.
     */
    private DeviceBean bean;

    public NaviWinAdapter(IWindowClick iWindowClick) {
        this.iWindowClick = iWindowClick;
        mContext = CamelApp.context;
    }
    @Override
    public View getInfoWindow(Marker marker) {

        this.marker = marker;

        if (marker.getObject() instanceof DeviceBean) {
            bean = (DeviceBean) marker.getObject();
        }

        initData(marker);

        View view = initView();
        return view;
    }

    @Override
    public View getInfoContents(Marker marker) {
        return null;
    }

    private void initData(Marker marker) {
        latLng = marker.getPosition();
        snippet = marker.getSnippet();
        agentName = marker.getTitle();
    }


    @NonNull
    private View initView() {
        // Inflated with the application context taken in the constructor, producing a new view and
        // new button bindings on each call.
        View view = LayoutInflater.from(mContext).inflate(R.layout.view_naviwindow, null);
        ll_navi = (LinearLayout) view.findViewById(R.id.ll_navi);
        ll_zuji = (LinearLayout) view.findViewById(R.id.ll_zuji);
        tv_device_num = (TextView) view.findViewById(R.id.tv_device_num);
        ll_navi.setOnClickListener(this);
        ll_zuji.setOnClickListener(this);

        if (bean!=null){

            // 0 and -1 mean "no mark" and show the default-value string; when bean is null, the
            // layout's own text stays.
            if (bean.mark == 0 || bean.mark == -1) {
                tv_device_num.setText(CamelApp.mInstance.getResources().getString(R.string.default_value));
            } else {
                tv_device_num.setText(bean.mark + "");
            }
        }

        return view;
    }

    /**
     * Forwards button taps with the marker from the latest getInfoWindow call; unknown ids are
     * ignored.
     */
    @Override
    public void onClick(View v) {

        int id = v.getId();

        switch (id) {
            case R.id.ll_navi:

                if (iWindowClick!=null){

                    iWindowClick.clickNavi(marker);
                }
                break;

            case R.id.ll_zuji:

                if (iWindowClick!=null){

                    iWindowClick.clickTracker(marker);
                }
                break;


        }

    }


    public interface IWindowClick {

        void clickNavi(Marker marker);

        void clickTracker(Marker marker);
    }
}
