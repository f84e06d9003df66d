/*
 * Lets the user mark out a circular fence on an AMap map by panning the camera. The circle's
 * center is the camera target, and its radius is a quarter of the screen width converted to meters
 * with the map's scale per pixel. initData builds the map, the current-location marker and the
 * controls, and device markers are added later from asynchronous POI lookups. Each finished camera
 * move runs setAreaTips, which refreshes centerPoint, lengthR and the center marker. Confirming
 * turns those values into a FenceCreateBean, and exiting removes the fragment by TAG after a
 * confirmation dialog.
 */
package com.brivoro.cattle.ui.fragment.fence.create;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.amap.api.location.AMapLocation;
import com.amap.api.maps.AMap;
import com.amap.api.maps.CameraUpdate;
import com.amap.api.maps.CameraUpdateFactory;
import com.amap.api.maps.MapView;
import com.amap.api.maps.MapsInitializer;
import com.amap.api.maps.UiSettings;
import com.amap.api.maps.model.BitmapDescriptor;
import com.amap.api.maps.model.BitmapDescriptorFactory;
import com.amap.api.maps.model.CameraPosition;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.LatLngBounds;
import com.amap.api.maps.model.Marker;
import com.amap.api.maps.model.MarkerOptions;
import com.amap.api.services.core.PoiItem;
import com.brivoro.cattle.R;
import com.brivoro.cattle.entity.DeviceBean;
import com.brivoro.cattle.entity.FenceCreateBean;
import com.brivoro.cattle.event.EventFenceDraw;
import com.brivoro.cattle.map.adapter.MakerWinAdapter;
import com.brivoro.cattle.map.location.LatLngTransformUtils;
import com.brivoro.cattle.map.utils.OffLineMapUtils;
import com.brivoro.cattle.task.POIAroundTask;
import com.brivoro.cattle.ui.activity.FenceAddStep2Activity;
import com.brivoro.cattle.ui.activity.NaviMapActivity;
import com.brivoro.cattle.ui.activity.TrackerNewMapActivity;
import com.brivoro.cattle.ui.activity.base.BaseBundleMapFragment;
import com.brivoro.cattle.ui.widgets.dialog.NormalDialog;
import com.brivoro.cattle.utils.AmapUtils;
import com.brivoro.cattle.utils.StringUtils;
import com.brivoro.cattle.utils.T;
import com.brivoro.cattle.utils.app.ScreenUtils;
import com.brarolio.leaander.LeaAnder;
import com.brarolio.leaander.location.LeaLocation;

import java.util.ArrayList;

import org.greenrobot.eventbus.EventBus;

/**
 * Serves as its own click listener for the overlay controls and as the camera listener that keeps
 * the scale label and the drawn circle in step with the map.
 */
public class FenceCircleFragment extends BaseBundleMapFragment implements View.OnClickListener, AMap.OnCameraChangeListener {

    /**
     * Bundle key under which newInstance stores the editing flag, read back in initData.
     */
    private static final String ARG = "arg";
    /**
     * removeFragment looks this fragment up by this tag, so removal only finds it if it was added
     * under the same string.
     */
    public static final String TAG = "[FenceCircleFragment.class]";

    private View mView;

    private ImageView img_map_orign_switcher;
    private ImageView img_map_marker_switcher;
    private ImageView img_map_location_switcher;
    private ImageView img_fence_loaction_mine;
    private ImageView img_zoom_out;
    private ImageView img_zoom_in;
    private ImageView img_love_address;

    private TextView tv_scale;
    private LinearLayout ll_select_menu;


    private MapView mapView;

    /**
     * Chooses the confirm path in finishActivity: true posts an EventBus event, false opens
     * FenceAddStep2Activity.
     */
    private boolean isEditorFence = false;

    private AMap aMap;
    private UiSettings mUiSettings;
    private MakerWinAdapter infoWinAdapter;

    /**
     * Filled from POI task callbacks as each lookup completes, so its order follows completion
     * rather than the device list; clearSelected walks it to close info windows.
     */
    private ArrayList<Marker> deviceMarkers = new ArrayList<>();
    /**
     * True while the map shows MAP_TYPE_NAVI and false while it shows satellite imagery;
     * changeMapStyle keeps this flag and the switch icon in step.
     */
    private boolean isVector = true;

    private LinearLayout ll_area;
    private TextView tv_fence_area;

    // 绘制区域
    private float scale;
    /**
     * Set only by setAreaTips, so it stays null until the first camera move has finished.
     */
    private LatLng centerPoint;
    /**
     * The single marker drawn at the circle's center, replaced on each finished camera move.
     */
    Marker centerMarker = null;
    /**
     * Radius in meters, truncated to an int; 0 until the first setAreaTips call, and
     * finishActivity treats 0 as nothing drawn yet.
     */
    private int lengthR;

    // 当前位置
    private Marker loactionMarker = null;

    /**
     * Stores the flag in the arguments Bundle rather than a field, so it is still there when the
     * system recreates the fragment.
     */
    public static FenceCircleFragment newInstance(boolean isEditorFence) {
        FenceCircleFragment mapFragment = new FenceCircleFragment();
        Bundle mapBundle = new Bundle();
        mapBundle.putBoolean(ARG, isEditorFence);
        mapFragment.setArguments(mapBundle);
        return mapFragment;
    }

    @Override
    protected View initView(ViewGroup container, Bundle savedInstanceState) {
        mView = getLayoutInflater().inflate(R.layout.view_fence_circle, container, false);

        // The offline map cache directory is assigned before the MapView's onCreate runs.
        MapsInitializer.sdcardDir = OffLineMapUtils.getSdCacheDir(activity);
        mapView = (MapView) mView.findViewById(R.id.mapView);
        // MapView needs the fragment's lifecycle forwarded to it; onResume, onPause and onDestroy
        // below do the same.
        mapView.onCreate(savedInstanceState);

        img_map_orign_switcher = (ImageView) mView.findViewById(R.id.img_map_orign_switcher);
        img_map_orign_switcher.setOnClickListener(this);

        img_map_marker_switcher = (ImageView) mView.findViewById(R.id.img_map_marker_switcher);
        img_map_marker_switcher.setVisibility(View.GONE);

        img_map_location_switcher = (ImageView) mView.findViewById(R.id.img_map_location_switcher);
        img_map_location_switcher.setVisibility(View.GONE);

        img_fence_loaction_mine = (ImageView) mView.findViewById(R.id.img_fence_loaction_mine);
        img_fence_loaction_mine.setOnClickListener(this);
        img_fence_loaction_mine.setVisibility(View.VISIBLE);

        img_zoom_out = (ImageView) mView.findViewById(R.id.img_zoom_out);
        img_zoom_out.setOnClickListener(this);

        img_zoom_in = (ImageView) mView.findViewById(R.id.img_zoom_in);
        img_zoom_in.setOnClickListener(this);

        mView.findViewById(R.id.ll_love).setVisibility(View.GONE);
        img_love_address = (ImageView) mView.findViewById(R.id.img_love_address);

        tv_scale = (TextView) mView.findViewById(R.id.tv_scale);

        ll_select_menu = (LinearLayout) mView.findViewById(R.id.ll_select_menu);

        mView.findViewById(R.id.ll_remove_fragment_mode_all).setOnClickListener(this);

        ll_area = (LinearLayout) mView.findViewById(R.id.ll_area);
        tv_fence_area = (TextView) mView.findViewById(R.id.tv_fence_area);

        mView.findViewById(R.id.ll_begin_create).setOnClickListener(this);
        return mView;
    }

    @Override
    protected void initData(boolean isRestore) {
        // Relies on the arguments set by newInstance.
        isEditorFence = getArguments().getBoolean(ARG);

        // Controls stay hidden while the map is set up. initMap must run before addLocationMarker,
        // because that method uses aMap.
        chooseModeStyleUI(false);

        initMap();

        addLocationMarker();

        chooseModeStyleUI(true);

        showMenu();

        getDeviceList();
    }

    @Override
    protected void initListener(boolean isRestore) {
    }

    @Override
    protected void restoreInstance(Bundle savedInstanceState) {
    }

    @Override
    protected void executeDone(boolean isRestore) {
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

    /**
     * With false, the four buttons become GONE but the menu only becomes INVISIBLE, so it keeps
     * its place in the layout while hidden.
     */
    private void chooseModeStyleUI(boolean isShowView) {
        int mode = View.VISIBLE;
        if (!isShowView) {
            mode = View.GONE;
        }

        img_map_orign_switcher.setVisibility(mode);
        img_fence_loaction_mine.setVisibility(mode);
        img_zoom_out.setVisibility(mode);
        img_zoom_in.setVisibility(mode);

        if (mode == View.GONE) {
            ll_select_menu.setVisibility(View.INVISIBLE);
        } else {
            ll_select_menu.setVisibility(mode);
        }
    }

    private void showMenu() {
        ll_select_menu.setVisibility(View.VISIBLE);
        // If the menu has not been laid out yet, getHeight() returns 0 and the slide-in covers no
        // distance.
        int moveY = ll_select_menu.getHeight();
        // Starts the menu moveY pixels below its final position and slides it up to rest over 300
        // ms.
        TranslateAnimation animation = new TranslateAnimation(0, 0, moveY, 0);
        animation.setDuration(300);
        ll_select_menu.startAnimation(animation);
    }


    @Override
    public void onClick(View v) {
        boolean isFinishActivity = false;
        Intent intent = null;
        switch (v.getId()) {
            case R.id.ll_remove_fragment_mode_all:
                exitFragmentModle();
                break;
            case R.id.ll_begin_create:
                finishActivity();
                break;
            case R.id.img_map_orign_switcher:
                changeMapStyle(false);
                break;
            case R.id.img_fence_loaction_mine:
                retrueLocationCenter();
                break;
            case R.id.img_zoom_out:
                zoomMapStyle(true);
                break;
            case R.id.img_zoom_in:
                zoomMapStyle(false);
                break;
            default:
                break;
        }

        if (isFinishActivity) {
            startActivity(intent);
        }
    }

    /**
     * lengthR is non-zero only once the camera has settled at least once, so this also guarantees
     * centerPoint is set. Otherwise the user gets an error toast and stays in drawing mode.
     */
    private void finishActivity() {
        Intent intent = null;
        if (lengthR != 0) {
            FenceCreateBean fenceCreateBean = new FenceCreateBean();
            // Type code 2 and "Round" mark a circle. The circle is stored as one point, the center
            // as [latitude, longitude] in the map's coordinates, plus distance as the radius.
            fenceCreateBean.fenceDrawType = 2;
            fenceCreateBean.type = "Round";

            ArrayList<double[]> gcj_points = new ArrayList<>();
            double[] latlngDouble = new double[2];
            latlngDouble[0] = centerPoint.latitude;
            latlngDouble[1] = centerPoint.longitude;
            gcj_points.add(latlngDouble);

            fenceCreateBean.setGCJ_Points(gcj_points);
            fenceCreateBean.distance = lengthR;

            if (isEditorFence) {
                EventFenceDraw event = new EventFenceDraw();
                event.fenceCreate = fenceCreateBean;
                EventBus.getDefault().post(event);
            } else {
                intent = new Intent(activity, FenceAddStep2Activity.class);
                intent.putExtra("[FenceAddStep2Activity.class]", fenceCreateBean);
            }
            // The host activity is finished on both paths. In the new-fence case the step-2
            // activity is started afterwards, from this fragment.
            activity.finish();
        } else {
            T.centerErrorToast(activity, "创建多边形牧场，请至少添加3个点");
        }
        if (intent != null) {
            startActivity(intent);
        }
    }

    private void initMap() {
        // The null check makes the setup run once even if initMap is called again.
        if (aMap == null) {
            aMap = mapView.getMap();
            infoWinAdapter = new MakerWinAdapter(new MakerWinAdapter.IWindowClick() {
                @Override
                public void clickNavi(Marker marker) {
                    // Expects the marker object to be the list built in addDeviceMarkers, with the
                    // DeviceBean at index 0.
                    ArrayList<Object> objects = (ArrayList<Object>) marker.getObject();
                    DeviceBean deviceBean = (DeviceBean) objects.get(0);

                    Intent intent = new Intent(activity, NaviMapActivity.class);
                    intent.putExtra("ActionRequest-DATA", deviceBean);
                    startActivity(intent);

                    marker.hideInfoWindow();
                }

                @Override
                public void clickTracker(Marker marker) {
                    ArrayList<Object> objects = (ArrayList<Object>) marker.getObject();
                    DeviceBean deviceBean = (DeviceBean) objects.get(0);

                    Intent intent = new Intent(activity, TrackerNewMapActivity.class);
                    intent.putExtra("ActionRequest-DATA", deviceBean);
                    startActivity(intent);

                    marker.hideInfoWindow();
                }
            });

            // Tapping empty map closes any open device info window.
            aMap.setOnMapClickListener(new AMap.OnMapClickListener() {
                @Override
                public void onMapClick(LatLng latLng) {
                    clearSelected();
                }
            });

            //绑定窗口适配器
            aMap.setInfoWindowAdapter(infoWinAdapter);

            aMap.setOnCameraChangeListener(this);

            // With true, this applies the type matching isVector without toggling it.
            changeMapStyle(true);

            mUiSettings = aMap.getUiSettings();
            // 禁用系统和手机的缩放功能
            mUiSettings.setScaleControlsEnabled(false);
            mUiSettings.setZoomControlsEnabled(false);
            aMap.getUiSettings().setRotateGesturesEnabled(false);

            tv_scale.setText(AmapUtils.getScaleFromZoom(aMap.getCameraPosition().zoom));
        }
    }

    private void clearSelected() {
        for (final Marker deviceMarker : deviceMarkers) {
            deviceMarker.hideInfoWindow();
        }
    }

    /**
     * isDefault true re-applies the current type. false toggles between navigation and satellite
     * and flips isVector. The icon always shows the type the button would switch to.
     */
    private void changeMapStyle(boolean isDefault) {
        if (isDefault) {
            if (isVector) {
                aMap.setMapType(AMap.MAP_TYPE_NAVI);
                img_map_orign_switcher.setImageResource(R.drawable.icon_map_tiled);
            } else {
                aMap.setMapType(AMap.MAP_TYPE_SATELLITE);
                img_map_orign_switcher.setImageResource(R.drawable.icon_map_vector);
            }
        } else {
            if (isVector) {
                aMap.setMapType(AMap.MAP_TYPE_SATELLITE);
                isVector = false;
                img_map_orign_switcher.setImageResource(R.drawable.icon_map_vector);
            } else {
                aMap.setMapType(AMap.MAP_TYPE_NAVI);
                isVector = true;
                img_map_orign_switcher.setImageResource(R.drawable.icon_map_tiled);
            }
        }
    }

    /**
     * true adds two zoom levels and false removes two. For example, at zoom 14 the img_zoom_out
     * button goes to 16 and img_zoom_in goes to 12.
     */
    private void zoomMapStyle(boolean isSubtract) {
        float zoom = aMap.getCameraPosition().zoom;
        if (isSubtract) {
            zoom += 2;
        } else {
            zoom -= 2;
        }
        aMap.animateCamera(CameraUpdateFactory.zoomTo(zoom));
    }


    /**
     * Devices with point_location -1 are skipped. Codes 0 and 3 are used as map coordinates
     * directly, and any other code is converted from WGS-84 with Latlng84_To_Gcj02. Each remaining
     * device starts one POIAroundTask, and its marker is created only in that task's callback.
     */
    @Override
    protected void addDeviceMarkers() {
        final LatLngBounds.Builder builder = LatLngBounds.builder();
        for (int i = 0; i < deviceBeens.size(); i++) {
            final DeviceBean bean = deviceBeens.get(i);

            int point_location = bean.point_location;
            if (point_location == -1) {
                continue;
            }

            LatLng latLng = null;
            if (point_location == 0 || point_location == 3) {
                latLng = new LatLng(bean.latitude, bean.longitude);
            } else {
                double[] latlng = LatLngTransformUtils.Latlng84_To_Gcj02(bean.latitude, bean.longitude);
                latLng = new LatLng(latlng[0], latlng[1]);
            }
            builder.include(latLng);

            final LatLng myLatLng = latLng;

            POIAroundTask poiAroundTask = new POIAroundTask(new POIAroundTask.IPOIAroundTask() {
                @Override
                public void successPOI(PoiItem poiItem) {
                    ArrayList<Object> objects = new ArrayList<>();
                    objects.add(bean);
                    objects.add(poiItem);

                    int resAnimal = R.drawable.icon_camal_location;
                    // Uses the default icon unless updated_at is non-empty and battery_voltage is
                    // known, not -1. In that case the icon is chosen from the voltage and the
                    // update time.
                    if (!bean.updated_at.isEmpty() && bean.battery_voltage != -1) {
                        resAnimal = StringUtils.getAnimalStateResource(activity, bean.battery_voltage, bean.updated_at);
                    }
                    BitmapDescriptor bitmapDescriptor = BitmapDescriptorFactory.fromResource(resAnimal);
                    MarkerOptions markerOption = new MarkerOptions().icon(bitmapDescriptor)
                            .position(myLatLng).title("title").snippet("Snippet").draggable(false);
                    Marker marker = aMap.addMarker(markerOption);
                    startGrowAnimation(marker);
                    // Success stores [bean, poiItem] and failure stores [bean] only; the info
                    // window callbacks read index 0 alone, so both shapes work there.
                    marker.setObject(objects);

                    deviceMarkers.add(marker);
                }

                @Override
                public void failedPOI() {
                    ArrayList<Object> objects = new ArrayList<>();
                    objects.add(bean);

                    int resAnimal = R.drawable.icon_camal_location;
                    if (!bean.updated_at.isEmpty() && bean.battery_voltage != -1) {
                        resAnimal = StringUtils.getAnimalStateResource(activity, bean.battery_voltage, bean.updated_at);
                    }
                    BitmapDescriptor bitmapDescriptor = BitmapDescriptorFactory.fromResource(resAnimal);
                    MarkerOptions markerOption = new MarkerOptions().icon(bitmapDescriptor)
                            .position(myLatLng).title("title").snippet("Snippet").draggable(false);
                    Marker marker = aMap.addMarker(markerOption);
                    startGrowAnimation(marker);
                    marker.setObject(objects);

                    deviceMarkers.add(marker);
                }
            }, myLatLng, activity);
            // Runs on the thread pool so the lookups for many devices can overlap instead of
            // queuing on AsyncTask's serial default executor.
            poiAroundTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

    private void changeCamera(CameraUpdate update) {
        aMap.animateCamera(update);
    }

    /**
     * Keeps the scale label current while the map is still moving. The circle is recomputed only
     * when the move finishes.
     */
    @Override
    public void onCameraChange(CameraPosition cameraPosition) {
        tv_scale.setText(AmapUtils.getScaleFromZoom(aMap.getCameraPosition().zoom));
    }

    @Override
    public void onCameraChangeFinish(CameraPosition cameraPosition) {
        tv_scale.setText(AmapUtils.getScaleFromZoom(aMap.getCameraPosition().zoom));

        setAreaTips();
    }

    /**
     * Recomputes the circle from the current camera. For example, a 1080 px wide screen gives
     * iRadius 270, and at 2.5 m per pixel lengthR = (int)(2.5 × 270) = 675.
     */
    private void setAreaTips() {
        centerPoint = aMap.getCameraPosition().target;
        scale = aMap.getScalePerPixel();
        int iRadius = ScreenUtils.getScreenWidth(activity) / 4;
        lengthR = (int) (scale * iRadius);
        tv_fence_area.setText(StringUtils.getArea(lengthR));

        addMarkersToMap(centerPoint);
    }

    // 显示目标地图标记
    private void addMarkersToMap(LatLng endLatlng) {
        // Removes the previous center marker so only one is shown; the isRemoved check skips a
        // marker that has already been removed.
        if (centerMarker != null && !centerMarker.isRemoved()) {
            centerMarker.remove();
        }

        BitmapDescriptor bitmapDescriptor = BitmapDescriptorFactory.fromResource(R.drawable.icon_msg_orange);
        MarkerOptions markerOption = new MarkerOptions().icon(bitmapDescriptor)
                .position(endLatlng).draggable(false);
        centerMarker = aMap.addMarker(markerOption);
    }

    private void addLocationMarker() {
        // If the shared location is null, no marker is added and the camera is not moved.
        // retrueLocationCenter then shows the failure toast.
        final LeaLocation leaLocation = LeaAnder.instance().leaLocation;
        if (leaLocation != null) {
            LatLng currentLatlng = new LatLng(leaLocation.lat, leaLocation.lng);

            BitmapDescriptor bitmapDescriptor = BitmapDescriptorFactory.fromResource(R.drawable.icon_navi_location);
            MarkerOptions markerOption = new MarkerOptions().icon(bitmapDescriptor)
                    .position(currentLatlng).draggable(false);
            loactionMarker = aMap.addMarker(markerOption);
            loactionMarker.setClickable(false);

            // Zoom 14 with no tilt or bearing. When the animation ends, onCameraChangeFinish
            // computes the first radius around this point.
            CameraUpdate update = CameraUpdateFactory.newCameraPosition(new CameraPosition(currentLatlng, 14f, 0, 0));
            changeCamera(update);
        }
    }

    private void retrueLocationCenter() {
        if (loactionMarker != null) {
            // Re-centers on the position stored when the marker was created, not on a fresh fix.
            CameraUpdate update = CameraUpdateFactory.newCameraPosition(new CameraPosition(loactionMarker.getPosition(), 14f, 0, 0));
            changeCamera(update);
        } else {
            T.centerErrorToast(activity, "定位失败");
        }
    }

    @Override
    protected void validMapLocaion(AMapLocation aMapLocation, boolean hasLocation) {

    }


    @Override
    public void onPause() {
        // Forwarded so the map pauses rendering together with the fragment.
        super.onPause();
        mapView.onPause();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Releases the map's resources when the fragment itself is destroyed.
        mapView.onDestroy();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Resumes map rendering after onPause.
        mapView.onResume();
    }


    /**
     * Only the dialog's confirm button leads to removal, and it runs 300 ms after the tap through
     * a Handler on the current thread.
     */
    private void exitFragmentModle() {
        NormalDialog dialog = NormalDialog.createDialog(activity);
        NormalDialog.IClickListener listener = new NormalDialog.IClickListener() {
            @Override
            public void clickConfirm() {
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        removeFragment();
                    }
                }, 300);

            }
        };
        dialog.setListener(listener);
        dialog.setTitle("退出圆形区域");
        dialog.setContent("此操作将退出当前绘制模式");
        dialog.setButton("确定");
        dialog.show();
    }

    /**
     * 移除此Fragment
     */
    private void removeFragment() {
        try {
            // The map view is destroyed first, before the fragment transaction is committed.
            mapView.onDestroy();

            FragmentManager supportFragmentManager = this.getFragmentManager();
            Fragment fenceDrawFragment = supportFragmentManager.findFragmentByTag(TAG);
            FragmentTransaction fragmentTransaction = supportFragmentManager.beginTransaction();
            fragmentTransaction.remove(fenceDrawFragment);
            fragmentTransaction.commit();

            // The host is told to restore its main mode only if it implements IDialogShowModle.
            // Any exception in this block is caught and ignored, and the code after the throwing
            // line is skipped.
            if (activity instanceof IDialogShowModle) {
                ((IDialogShowModle) activity).showMainModle();
            }
        } catch (Exception e) {
            // do nothing
        }
    }
}
