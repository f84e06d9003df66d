/*
 * Abstract fragment base that runs a fixed setup sequence when its view is created, loads a device
 * list over HTTP for subclasses to draw as map markers, and tracks the user's position and heading
 * for a map marker. onCreateView calls initView, initSettting, initData and initListener in that
 * order, then restoreInstance (only when restoring from saved state), then executeDone. Location
 * tracking starts in initAMapLocation, which sets up platform GPS status listeners once and an
 * AMap client that polls every 5 s. Each fix is checked against the last accepted one before it
 * reaches validMapLocaion. The activity field is set in onAttach, and the location, sensor and
 * preference helpers all read it, so they must run after attach; destroyLocation tears down the
 * listeners, client and sensor.
 */
package com.brivoro.cattle.ui.activity.base;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.Criteria;
import android.location.GpsStatus;
import android.location.LocationManager;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.LinearInterpolator;
import android.view.inputmethod.InputMethodManager;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationClient;
import com.amap.api.location.AMapLocationClientOption;
import com.amap.api.location.AMapLocationListener;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.Marker;
import com.amap.api.maps.model.animation.Animation;
import com.amap.api.maps.model.animation.ScaleAnimation;
import com.brivoro.cattle.app.CamelApp;
import com.brivoro.cattle.entity.DeviceBean;
import com.brivoro.cattle.http.CallServer;
import com.brivoro.cattle.http.HttpListener;
import com.brivoro.cattle.http.HttpServer;
import com.brivoro.cattle.utils.AmapUtils;
import com.brivoro.cattle.utils.JSONUtils;
import com.brivoro.cattle.utils.L;
import com.brivoro.cattle.utils.MySP;
import com.yanzhenjie.nohttp.NoHttp;
import com.yanzhenjie.nohttp.RequestMethod;
import com.yanzhenjie.nohttp.rest.Request;
import com.yanzhenjie.nohttp.rest.Response;

import java.util.ArrayList;

import org.json.JSONArray;

/**
 *  fragment公共基类
 */
public abstract class BaseBundleMapFragment extends Fragment{

    /**
     * Kept in step with setUserVisibleHint, so subclasses can check the last visibility hint they
     * received.
     */
    protected boolean isVisible; // fragment是否可见
    private String title = "BaseBundleMapFragment";
    private int fragmentId;
    protected Activity activity;
    /**
     * Rebuilt by handleDeviceData on every successful device-list response, and read by subclasses
     * in addDeviceMarkers.
     */
    public ArrayList<DeviceBean> deviceBeens = new ArrayList<DeviceBean>();

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public int getFragmentId() {
        return fragmentId;
    }

    public void setFragmentId(int fragmentId) {
        this.fragmentId = fragmentId;
    }

    /**
     * fragment创建入口，UI的初始化从这里开始
     *
     * @param inflater           inflater
     * @param container          container
     * @param savedInstanceState savedInstanceState
     * @return View
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The view is created before the other hooks so they can look up its children; each hook's
        // Boolean argument is true only when the fragment is being restored from a saved state.
        View rootView = initView(container, savedInstanceState); // 加载UI
        initSettting(savedInstanceState != null);   // 初始化设置
        initData(savedInstanceState != null);   // 初始化数据
        initListener(savedInstanceState != null);   // 初始化监听事件
        if (savedInstanceState != null) {
            restoreInstance(savedInstanceState);    // 恢复数据
        }
        // Same Boolean as the earlier hooks: true exactly when savedInstanceState is non-null.
        executeDone(savedInstanceState == null ? false : true); // 完成后
        return rootView;
    }

    protected abstract View initView(ViewGroup container,Bundle savedInstanceState);

    /**
     * Sends a GET for the device list with the app token in the auth header, tagged with request
     * id 0; the reply arrives in httpListener.
     */
    public void getDeviceList() {
        String url = HttpServer.DeviceList();
        Request<String> request = NoHttp.createStringRequest(url,
                RequestMethod.GET);
        request.setHeader("X-Druid-Authentication", CamelApp.mInstance.token());
        CallServer.getRequestInstance().add(activity,0,request, httpListener, false, false);
    }
    /**
     * Only a 200 reply to a non-HEAD request is parsed; failed requests and other status codes
     * leave deviceBeens unchanged.
     */
    private  HttpListener<String> httpListener = new HttpListener<String>() {
        @Override
        public void onSucceed(int what, Response<String> response) {
            int responseCode = response.getHeaders().getResponseCode();
            if (responseCode == 200 && RequestMethod.HEAD != response.request().getRequestMethod()) {
                Integer.parseInt(response.getHeaders().getValues("X-Result-Count").get(0));
                String json = response.get();
                handleDeviceData(json);
            }
        }

        @Override
        public void onFailed(int what, Response<String> response) {
        }
    };
    /**
     * Clears the list, then adds one bean per JSON array element that JSONUtils maps to a non-null
     * bean. For example, a 3-element array with one unmappable entry yields 2 beans. Any exception
     * stops the loop and skips addDeviceMarkers, leaving whatever was added so far.
     */
    private void handleDeviceData(String json) {
        try {
            deviceBeens.clear();
            JSONArray deviceArray = new JSONArray(json);
            for (int i = 0; i < deviceArray.length(); i++) {
                DeviceBean deviceBean = JSONUtils.getAnimalDevice(deviceArray.getJSONObject(i));
                if (deviceBean != null) {
                    deviceBeens.add(deviceBean);
                }
            }
            addDeviceMarkers();
        } catch (Exception e) {
        }
    }

    /**为marker播放生长动画*/
     public void startGrowAnimation(Marker marker) {
         if (null != marker) {
             // Scales from 0 to 1 on both axes, linearly over 1000 ms, so the marker grows from a
             // point to full size.
             Animation growAnimation = new ScaleAnimation(0, 1, 0, 1);
             growAnimation.setInterpolator(new LinearInterpolator());
             //整个移动所需要的时间
             growAnimation.setDuration(1000);
             //设置动画
             marker.setAnimation(growAnimation);
             //开始动画
             marker.startAnimation();
         }
     }

    /**
     * 添加设备marker
     */
    protected abstract void addDeviceMarkers();



    // ========================公共方法===========================

    private GpsStatus.Listener gpsStatusListener;
    private LocationManager manager;
    private GpsStatus.NmeaListener nmeaListener;
    /**
     * While true, the next fix is accepted without the distance check. It is reset by
     * initAMapLocation, startAmapLocation and endAmapLocation, and cleared after the first
     * non-null fix.
     */
    private boolean isFirstLocation = true;
    /**
     * The manager null check makes the platform GPS setup, including creating
     * mAmapLocationListener, run once per fragment. The locationClient null check creates and
     * starts a new AMap client only when none exists, for example after destroyLocation.
     */
    public void initAMapLocation() {
        isFirstLocation = true;
        if(manager==null){
            mAmapLocationListener = new AMapLocationChangedListener();
            gpsStatusListener = new GpsStatus.Listener() {
                public void onGpsStatusChanged(int event) {

                    switch (event) {
                        case GpsStatus.GPS_EVENT_STARTED:
                            L.e("DRUID_APP_MAP_LOCATION_NAVI","【GPS状态监听】定位启动");

                            break;
                        case GpsStatus.GPS_EVENT_STOPPED:
                            L.i("DRUID_APP_MAP_LOCATION_NAVI","【GPS状态监听】定位结束");
                            break;
                        case GpsStatus.GPS_EVENT_SATELLITE_STATUS:
                            // On a satellite status event, the current GPS status is read only to
                            // log its maximum satellite count.
                            GpsStatus gpsStatus = manager.getGpsStatus(null);
                            int maxSatellites = gpsStatus.getMaxSatellites();
                            L.e("DRUID_APP_MAP_LOCATION_NAVI","【GPS状态监听】卫星状态改变:"+maxSatellites+"颗");
                            break;
                    }
                }
            };
            nmeaListener = new GpsStatus.NmeaListener() {
                public void onNmeaReceived(long timestamp, String nmea) {

                }
            };
            // Needs the activity from onAttach; calling this before attach has no context to use.
            manager = (LocationManager) activity.getSystemService(activity.LOCATION_SERVICE);

            //获取最佳的位置提供器
            String bestProvider = manager.getBestProvider(getCriteria(), true);

            if (ActivityCompat.checkSelfPermission(CamelApp.context, android.Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED &&
                    ActivityCompat.checkSelfPermission(CamelApp.context, android.Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            }
            try {
                // Any exception here, such as a SecurityException without location permission or a
                // null provider, is swallowed so setup continues.
                manager.getLastKnownLocation(bestProvider);//获得Location对象
            }catch (Exception e){

            }
            try {
                // Registration failures are swallowed, so AMap location still starts even if the
                // GPS status listeners are not attached.
                manager.addGpsStatusListener(gpsStatusListener);
                manager.addNmeaListener(nmeaListener);
            } catch (Exception ex) {
            }

        }
        // requestAmapLocation depends on locationClient being non-null, which is why it is called
        // only right after the client is created.
        if (locationClient == null) {
            locationClient = new AMapLocationClient(activity);
            requestAmapLocation();
        }
    }
    /**
     * Asks for fine accuracy at low power with altitude, but no speed, bearing or paid provider.
     */
    private Criteria getCriteria(){
        Criteria criteria=new Criteria();
        //设置定位精确度 Criteria.ACCURACY_COARSE比较粗略，Criteria.ACCURACY_FINE则比较精细
        criteria.setAccuracy(Criteria.ACCURACY_FINE);
        //设置是否要求速度
        criteria.setSpeedRequired(false);
        // 设置是否允许运营商收费
        criteria.setCostAllowed(false);
        //设置是否需要方位信息
        criteria.setBearingRequired(false);
        //设置是否需要海拔信息
        criteria.setAltitudeRequired(true);
        // 设置对电源的需求
        criteria.setPowerRequirement(Criteria.POWER_LOW);
        return criteria;
    }
    /**
     * 高德定位
     */
    private AMapLocationClient locationClient = null;
    private AMapLocationClientOption locationOption = null;
    // 定位监听
    private AMapLocationChangedListener mAmapLocationListener = null;

    /**
     * Drops fixes that AmapUtils judges invalid relative to the last accepted fix, so jumpy
     * readings never reach validMapLocaion.
     */
    private class AMapLocationChangedListener implements AMapLocationListener {

        /**
         * The last accepted fix; each later fix is compared against it.
         */
        public  AMapLocation preLocaion=null;

        @Override
        public void onLocationChanged(AMapLocation aMapLocation) {
            if (null != aMapLocation) {
                L.i("DRUID_APP_MAP_LOCATION_NAVI","【GPS定位成功】"+aMapLocation.getLatitude()+":"+ aMapLocation.getLongitude()+":"+aMapLocation.getAddress());
                // The first fix after a (re)start is accepted unconditionally and passed on with
                // isFirst true.
                if(isFirstLocation){
                    preLocaion=aMapLocation;
                    validMapLocaion(aMapLocation,true);
                }else{
                    // locaionTO holds the previous accepted fix and locaionFROM holds the new one;
                    // both go to isValidLocaionPoint in that order.
                    LatLng locaionTO=new LatLng(preLocaion.getLatitude(),preLocaion.getLongitude());
                    LatLng locaionFROM=new LatLng(aMapLocation.getLatitude(),aMapLocation.getLongitude());
                    boolean isValid= AmapUtils.isValidLocaionPoint(locaionTO,locaionFROM);
                       // A rejected fix does not replace preLocaion, so the next fix is still
                       // compared with the last good one.
                       if(isValid){
                          preLocaion=aMapLocation;
                           validMapLocaion(aMapLocation,false);
                       }else {
                           L.i("DRUID_APP_MAP_LOCATION_NAVI","【GPS定位成功】定位点无效");
                       }

                }
                // Cleared after every non-null fix, even a rejected one; a rejected first fix is
                // impossible because the first is always accepted.
                isFirstLocation=false;
            }
        }
    }

    /**
     * Subclass hook that receives only the fixes that passed the filter; isFirst is true for the
     * first fix after a start.
     */
    protected abstract void validMapLocaion(AMapLocation aMapLocation,boolean isFirst);

    /**
     * Configures high-accuracy mode with a 5000 ms interval, attaches the filtering listener and
     * starts the client.
     */
    public void requestAmapLocation() {
        // 设置定位参数
        locationOption = new AMapLocationClientOption();
        // 设置定位模式为AMapLocationMode.Hight_Accuracy，高精度模式。
        locationOption.setLocationMode(AMapLocationClientOption.AMapLocationMode.Hight_Accuracy);
        // 设置定位间隔,单位毫秒
        locationOption.setInterval(5000);
        // 设置定位参数
        locationClient.setLocationOption(locationOption);
        locationClient.setLocationListener(mAmapLocationListener);
        startAmapLocation();
    }

    /**
     * 开启定位
     */
    void startAmapLocation() {
        if (null != locationClient) {
            // Reset so the first fix after a restart is not compared with a point from before the
            // pause.
            isFirstLocation=true;
            locationClient.startLocation();
        }
    }

    /**
     * 停止定位
     */
    public void endAmapLocation() {
        if (null != locationClient) {
            if (locationClient.isStarted()) {
                // Reset here as well, so stopping and then starting again treats the next fix as
                // the first.
                isFirstLocation=true;
                locationClient.stopLocation();
            }
        }
    }

    /**
     * 销毁定位
     */
    public void destroyLocation() {
        // Only locationClient and locationOption are cleared. manager and mAmapLocationListener
        // stay set, so a later initAMapLocation only builds and starts a new AMap client.
        if (null != locationClient) {
            try {
                manager.removeGpsStatusListener(gpsStatusListener);
                manager.removeNmeaListener(nmeaListener);
            } catch (Exception ex) {
            }
            locationClient.onDestroy();
            locationClient = null;
            locationOption = null;
        }
        // mSensorManager is non-null only after initSensor has run, so the sensor is unregistered
        // only if it was registered.
        if (null != mSensorManager) {
            closeSensor();
        }
    }
    // 传感器
    private SensorManager mSensorManager = null;
    private Sensor mSensor = null;
    private float[] mValues;
    private Marker locationSensorMarker=null;
    /**
     * values[0] of the orientation sensor is the azimuth in degrees; the marker is turned by its
     * negative, for example 90 becomes setRotateAngle(-90). Nothing is rotated until
     * setLocationMarker supplies a marker.
     */
    private final SensorEventListener mSensorListener = new SensorEventListener() {
        public void onSensorChanged(SensorEvent event)
        {
            mValues = event.values;
            try{
                if(locationSensorMarker!=null){
                    locationSensorMarker.setRotateAngle(- (float) mValues[0]);
                }
            }catch (Exception e){
            }
        }

        public void onAccuracyChanged(Sensor sensor, int accuracy) {
        }
    };

    /**
     * Sets the marker that the sensor listener rotates; passing null stops rotation without
     * unregistering the sensor.
     */
    public void setLocationMarker(Marker locationMarker){
        locationSensorMarker=locationMarker;

    }
     /**
      * Registers for the orientation sensor at game rate; needs the attached activity.
      * destroyLocation undoes it through closeSensor.
      */
     public void initSensor() {
        mSensorManager = (SensorManager) activity.getSystemService(Activity.SENSOR_SERVICE);
        mSensor = mSensorManager.getDefaultSensor(Sensor.TYPE_ORIENTATION);
        mSensorManager.registerListener(mSensorListener, mSensor, SensorManager.SENSOR_DELAY_GAME);
    }

    private void closeSensor() {
        mSensorManager.unregisterListener(mSensorListener);
    }


    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Stored for the helpers below, which use it in place of repeated getActivity calls.
        this.activity = activity;
    }
    @Override
    public void onResume() {
        super.onResume();
    }

    public interface IDialogShowModle{
        /**
         * 显示默认窗口的模态
         */
        void showMainModle();
        /**
         * 显示围栏窗口的模态
         */
        void showPolygonModle();
    }
    /**
     * 初始化
     * <p>
     * 相关设置、控件属性设置等属性设置
     *
     * @param isNeedReload 是否需要重新加载默认值
     */
    protected void initSettting(boolean isNeedReload) {

    }

    /**
     * 数据相关处理
     *
     * 数据初始化，数据加载等动作
     *
     * @param isNeedReload 是否需要重新加载默认值
     */
    protected abstract void initData(boolean isNeedReload);

    /**
     * 控件监听处理
     *
     * @param isNeedReload 是否需要重新加载默认值
     */
    protected abstract void initListener(boolean isNeedReload);

    /**
     * 恢复数据
     *
     * @param savedInstanceState bundle
     */
    protected abstract void restoreInstance(Bundle savedInstanceState);

    /**
     * 完成后
     *
     * @param isNeedReload 是否需要重新加载默认值
     */
    protected abstract void executeDone(boolean isNeedReload);

    /**
     * 销毁的时候保存数据使用
     */
    @Override
    abstract public void onSaveInstanceState(Bundle outState);

    /**
     * 获取LayoutInflater对象，避免getActivity()的大量调用
     *
     * @return LayoutInflater
     */
    protected LayoutInflater getLayoutInflater() {
        // Null until onAttach has run.
        if (activity == null) {
            return null;
        } else {
            return activity.getLayoutInflater();
        }
    }

    /**
     * 可见性变化时回调onVisible()或onInvisible()
     *
     * @param isVisibleToUser 是否可见
     */
    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        // Updates isVisible first, so lazyLoad and unlazyLoad (through onVisible and onInvisible)
        // see the new value.
        super.setUserVisibleHint(isVisibleToUser);
        if (isVisibleToUser) {
            isVisible = true;
            onVisible();
        } else {
            isVisible = false;
            onInvisible();
        }
    }

    /**
     * 可见
     */
    protected void onVisible() {
        lazyLoad();
    }

    /**
     * 完成一些Fragment的初始化操作以及加载数据;
     */
    protected abstract void lazyLoad();

    /**
     * 不可见
     */
    protected void onInvisible() {
        unlazyLoad();
    }

    /**
     * 取消 lazyLoader()执行的一些操作;
     */
    protected abstract void unlazyLoad();

    /**
     * 保存数据到sp中
     *
     * @param spName 表名
     * @param key    键
     * @param value  值
     */
    protected void saveSP(String spName, String key, Object value) {
        // A new MySP is built for each call from the attached activity; spName selects which store
        // is written.
        MySP sp = new MySP(activity, spName);
        sp.put(key, value);
    }

    /**
     * 获取sp中的对应数据,必须传默认值
     *
     * @param spName 表名
     * @param key    键
     * @param value  默认值
     * @return 存储的值
     */
    protected Object getSP(String spName, String key, Object value) {
        MySP sp = new MySP(activity, spName);
        return sp.get(key, value);
    }

    /**
     * 是否含有此key
     *
     * @param spName 表名
     * @param key    键
     * @return boolean
     */
    protected boolean hasKey(String spName, String key) {
        MySP sp = new MySP(activity, spName);
        return sp.hasKey(key);
    }

    /**
     * 隐藏软件盘
     */
    protected void hideSoftKeyboard() {
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        // Does nothing when the window's soft input mode is already hidden or when no view has
        // focus, since the window token comes from the focused view.
        if (getActivity().getWindow().getAttributes().softInputMode != WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN) {
            if (getActivity().getCurrentFocus() != null)
                imm.hideSoftInputFromWindow(getActivity().getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        }
    }


}
