/*
 * Hosts the app's four bottom tabs, showing one fragment at a time through a FragmentNavigator
 * backed by AdapterFragmentMain and highlighting the matching tab label and icon. Taps on the tab
 * containers and outside calls to changeFragment or changeAnimalFragment all go through
 * changeStyle, which resets every tab and then highlights one. Subscribed EventBus events go to
 * the fragment at a fixed position (0 home, 1 animals, 2 map, 3 settings), which is refreshed only
 * if it is already the expected type. At start it asks for storage, phone and location permissions
 * together and opens a settings dialog for each one refused for good.
 */
package com.brivoro.cattle.ui.activity;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.aspsine.fragmentnavigator.FragmentNavigator;
import com.brivoro.cattle.R;
import com.brivoro.cattle.app.CamelApp;
import com.brivoro.cattle.event.EventDeviceUpdate;
import com.brivoro.cattle.event.EventDistribute;
import com.brivoro.cattle.event.EventFenceCreated;
import com.brivoro.cattle.event.EventGroupUpdate;
import com.brivoro.cattle.event.EventMapMarker;
import com.brivoro.cattle.event.EventMsgOpera;
import com.brivoro.cattle.event.EventRegistor;
import com.brivoro.cattle.ui.activity.base.BaseActivity;
import com.brivoro.cattle.ui.activity.base.BaseToolbarFragment;
import com.brivoro.cattle.ui.adapter.AdapterFragmentMain;
import com.brivoro.cattle.ui.fragment.AnimalFragment;
import com.brivoro.cattle.ui.fragment.Camel1VFragment;
import com.brivoro.cattle.ui.fragment.Camel2VFragment;
import com.brivoro.cattle.ui.fragment.FenceFragment;
import com.brivoro.cattle.ui.fragment.MapFragment;
import com.brivoro.cattle.ui.fragment.SetFragment;
import com.brivoro.cattle.ui.widgets.dialog.NormalDialog;
import com.brivoro.cattle.ui.widgets.dialog.PermissionDialog;
import com.brivoro.cattle.utils.NetWorkUtils;
import com.brivoro.cattle.utils.T;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

public class MainActivity extends BaseActivity {
    private static final int DEFAULT_POSITION = 0;
    private static final int REQUEST_CODE = 0x110;
    /**
     * Tags the combined permission request so that onRequestPermissionsResult can tell its result
     * apart from others.
     */
    private static final int REQUEST_CODE_PERMISSION = 0x111;
    private static final int REQUEST_CODE_LOCATION_SETTINGS = 0x72;
    /**
     * Set to the running activity at the end of initView and reset in onDestroy, so it is null
     * before the first creation and after that activity is destroyed.
     */
    public static MainActivity instance;

    private FragmentNavigator mFragmentNavigator;
    private AdapterFragmentMain adapterFragmentMain;
    private LinearLayout ll_root;
    private TextView tv_home;
    private TextView tv_animal;
    private TextView tv_map;
    private TextView tv_my;
    private ImageView img_home;
    private ImageView img_animal;
    private ImageView img_map;
    private ImageView img_my;
    /**
     * Both tab colours are read from application resources when the activity object is built, so
     * CamelApp.mInstance must already be set by then.
     */
    private int black = CamelApp.mInstance.getResources().getColor(R.color.black);
    private int yellow = CamelApp.mInstance.getResources().getColor(R.color.yellow_status);
    /**
     * Measured size of ll_root after its first layout pass; both stay 0 until that pass has run,
     * so readers must allow for zero.
     */
    public static int height = 0;
    public static int width = 0;

    @Override
    protected void initView(Bundle savedInstanceState) {
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
        adapterFragmentMain = new AdapterFragmentMain();
        mFragmentNavigator = new FragmentNavigator(getSupportFragmentManager(), adapterFragmentMain, R.id.container);
        mFragmentNavigator.setDefaultPosition(DEFAULT_POSITION);

        mFragmentNavigator.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        tv_home = (TextView) findViewById(R.id.tv_home);
        tv_animal = (TextView) findViewById(R.id.tv_animal);
        tv_map = (TextView) findViewById(R.id.tv_map);
        tv_my = (TextView) findViewById(R.id.tv_my);

        img_home = (ImageView) findViewById(R.id.img_home);
        img_animal = (ImageView) findViewById(R.id.img_animal);
        img_map = (ImageView) findViewById(R.id.img_map);
        img_my = (ImageView) findViewById(R.id.img_my);

        findViewById(R.id.rl_home).setOnClickListener(this);
        findViewById(R.id.rl_animal).setOnClickListener(this);
        findViewById(R.id.rl_map).setOnClickListener(this);
        findViewById(R.id.rl_my).setOnClickListener(this);
        ll_root = (LinearLayout)findViewById(R.id.ll_root);
        // Registered right after the layout is inflated so that the listener catches the root's
        // first measure.
        getRootHeight(ll_root);
        // Registration lets the @Subscribe methods below receive events; onDestroy undoes it.
        EventBus.getDefault().register(this);
        initPermission();
        MainActivity.instance = this;
    }

    /**
     * 布局完成后记录根布局的宽高
     */
    private void getRootHeight(final View view){
        ViewTreeObserver vto = view.getViewTreeObserver();
        vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

            @Override
            public void onGlobalLayout() {
                // The listener removes itself on its first callback, so height and width keep the
                // size from that first pass and later size changes are not recorded.
                ll_root.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                height = view.getMeasuredHeight();
                width = view.getMeasuredWidth();
            }
        });
    }

    /**
     * Public entry for switching tabs from other code; it has the same effect as tapping the tab
     * at pos.
     */
    public void changeFragment(int pos){
        changeStyle(pos);
    }

    /**
     * Switches to the animals tab (position 1), then tells AnimalFragment which inner page to
     * show. Only pos 0 or 1 is forwarded; any other value just switches the tab. For example, pos
     * 1 calls changteFragment(1) on the fragment. If the navigator has no fragment at position 1
     * yet, the lookup is retried once after 100 ms on a Handler bound to the calling thread, and
     * nothing happens if it is still missing.
     */
    public void changeAnimalFragment(final int pos) {
        changeStyle(1);
        final Fragment fragment = mFragmentNavigator.getFragment(1);
        if (fragment != null) {
            AnimalFragment animalFragment = (AnimalFragment) fragment;
            if (pos == 0) {
                animalFragment.changteFragment(0);
            }
            if (pos == 1) {
                animalFragment.changteFragment(1);
            }
        } else {
            Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    Fragment fragment = mFragmentNavigator.getFragment(1);
                    if (fragment != null) {
                        AnimalFragment animalFragment = (AnimalFragment) fragment;
                        if (pos == 0) {
                            animalFragment.changteFragment(0);
                        }
                        if (pos == 1) {
                            animalFragment.changteFragment(1);
                        }
                    }
                }
            }, 100);
        }
    }

    /**
     * Resets all four tabs, shows the fragment at position, then gives that tab yellow text and
     * its pressed icon. For example, position 2 shows fragment 2 and turns the map label yellow
     * with the pressed fence icon. A position outside 0 to 3 still reaches showFragment but leaves
     * every tab unhighlighted. It uses the views bound in initView, so it must not run before
     * them.
     */
    private void changeStyle(int position) {
        clearStyle();
        mFragmentNavigator.showFragment(position);
        switch (position) {
            //首页
            case 0:
                tv_home.setTextColor(yellow);
                img_home.setImageResource(R.drawable.icon_main_home_press);

                break;
            //畜牧
            case 1:
                tv_animal.setTextColor(yellow);
                img_animal.setImageResource(R.drawable.icon_main_animal_press);
                break;
            //围栏
            case 2:
                tv_map.setTextColor(yellow);
                img_map.setImageResource(R.drawable.icon_main_fence_press);
                break;
            //我的
            case 3:
                tv_my.setTextColor(yellow);
                img_my.setImageResource(R.drawable.icon_main_set_press);
                break;
        }
    }

    /**
     * 清除状态
     */
    private void clearStyle() {
        // Every tab goes back to black text and its normal icon, so that exactly one tab is
        // highlighted after changeStyle.
        tv_home.setTextColor(black);
        tv_animal.setTextColor(black);
        tv_map.setTextColor(black);
        tv_my.setTextColor(black);

        img_home.setImageResource(R.drawable.icon_main_home_normal);
        img_animal.setImageResource(R.drawable.icon_main_animal_normal);
        img_map.setImageResource(R.drawable.icon_main_fence_normal);
        img_my.setImageResource(R.drawable.icon_main_set_normal);
    }


    @Override
    protected void initToolBar() {

    }


    @Override
    protected void initData() {
        locationPermission();

        // Makes tab 0 the shown and highlighted tab at start; initView only binds the views and
        // sets the navigator's default position.
        changeStyle(0);

    }

    @Override
    protected void clickListener(View v) {

        // Each tab container maps to the index that changeStyle and the event handlers use: home
        // 0, animals 1, map 2, mine 3.
        switch (v.getId()) {
            case R.id.rl_home:
                //首页
                changeStyle(0);
                break;
            case R.id.rl_animal:
                //畜牧
                changeStyle(1);
                break;
            case R.id.rl_map:
                //围栏
                changeStyle(2);
                break;
            case R.id.rl_my:
                //我的
                changeStyle(3);
                break;
        }

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
        // Reset only while it still refers to this activity, so a newer MainActivity that has
        // already taken the slot keeps it.
        if (MainActivity.instance == this) {
            MainActivity.instance = null;
        }
    }


    /**
     * Refreshes devices in the animals tab. instanceof is false when no fragment has been created
     * at position 1, so the event is then dropped.
     */
    @Subscribe
    public void onEventDeviceUpdate(EventDeviceUpdate eventDeviceUpdate) {
        if (adapterFragmentMain != null) {
            BaseToolbarFragment mFragment = adapterFragmentMain.getFragment(1);
            if (mFragment instanceof AnimalFragment) {
                AnimalFragment fragment = (AnimalFragment) mFragment;
                fragment.refreshDevice(eventDeviceUpdate);
            }
        }
    }

    /**
     * A group change refreshes the animals tab, whichever home variant (Camel2VFragment or
     * Camel1VFragment) sits at position 0, and the settings tab at position 3.
     */
    @Subscribe
    public void onEventGroup(EventGroupUpdate eventGroupUpdate) {
        if (adapterFragmentMain != null) {
            BaseToolbarFragment mFragment = adapterFragmentMain.getFragment(1);
            if (mFragment instanceof AnimalFragment) {
                AnimalFragment fragment = (AnimalFragment) mFragment;
                fragment.refresh(eventGroupUpdate);
            }
            mFragment = adapterFragmentMain.getFragment(0);
            if (mFragment instanceof Camel2VFragment) {
                Camel2VFragment camelFragment = (Camel2VFragment) mFragment;
                camelFragment.refreshData();
            }
            if (mFragment instanceof Camel1VFragment) {
                Camel1VFragment camelFragment = (Camel1VFragment) mFragment;
                camelFragment.refreshData();
            }
            mFragment = adapterFragmentMain.getFragment(3);
            if (mFragment instanceof SetFragment) {
                SetFragment setFragment = (SetFragment) mFragment;
                setFragment.refreshData();
            }
        }
    }

    /**
     * Asks whichever home variant sits at position 0 to load its error messages.
     */
    @Subscribe
    public void onEventMsgOpera(EventMsgOpera eventMsgOpera) {
        BaseToolbarFragment mFragment = adapterFragmentMain.getFragment(0);
        if (mFragment instanceof Camel2VFragment) {
            Camel2VFragment camelFragment = (Camel2VFragment) mFragment;
            camelFragment.getErrorMsg();
        }
        if (mFragment instanceof Camel1VFragment) {
            Camel1VFragment camelFragment = (Camel1VFragment) mFragment;
            camelFragment.getErrorMsg();
        }
    }


    /**
     * A new fence refreshes the home fragment and, when FenceFragment is at position 2, the fence
     * data too.
     */
    @Subscribe
    public void onEventFenceCreated(EventFenceCreated event) {
        if (adapterFragmentMain != null) {
            BaseToolbarFragment mFragment = adapterFragmentMain.getFragment(0);
            if (mFragment instanceof Camel2VFragment) {
                Camel2VFragment camelFragment = (Camel2VFragment) mFragment;
                camelFragment.refreshData();
            }
            if (mFragment instanceof Camel1VFragment) {
                Camel1VFragment camelFragment = (Camel1VFragment) mFragment;
                camelFragment.refreshData();
            }
            mFragment = adapterFragmentMain.getFragment(2);
            if (mFragment instanceof FenceFragment) {
                FenceFragment fenceFragment = (FenceFragment) mFragment;
                fenceFragment.updateData();
            }
        }
    }

    /**
     * Same targets as onEventGroup, except that the animals tab gets refreshDevice with a null
     * event instead of a group refresh.
     */
    @Subscribe
    public void onEventRegistor(EventRegistor eventRegistor) {
        if (adapterFragmentMain != null) {
            BaseToolbarFragment mFragment = adapterFragmentMain.getFragment(1);
            if (mFragment instanceof AnimalFragment) {
                AnimalFragment fragment = (AnimalFragment) mFragment;
                fragment.refreshDevice(null);
            }
            mFragment = adapterFragmentMain.getFragment(0);
            if (mFragment instanceof Camel2VFragment) {
                Camel2VFragment camelFragment = (Camel2VFragment) mFragment;
                camelFragment.refreshData();
            }
            if (mFragment instanceof Camel1VFragment) {
                Camel1VFragment camelFragment = (Camel1VFragment) mFragment;
                camelFragment.refreshData();
            }
            mFragment = adapterFragmentMain.getFragment(3);
            if (mFragment instanceof SetFragment) {
                SetFragment setFragment = (SetFragment) mFragment;
                setFragment.refreshData();
            }
        }
    }

    /**
     * Only the animals tab reacts, through updateData.
     */
    @Subscribe
    public void onEventDistribute(EventDistribute eventDistribute) {
        if (adapterFragmentMain != null) {
            BaseToolbarFragment mFragment = adapterFragmentMain.getFragment(1);
            if (mFragment instanceof AnimalFragment) {
                AnimalFragment fragment = (AnimalFragment) mFragment;
                fragment.updateData();
            }
        }
    }


    /**
     * Passes the event's id to MapFragment.searchLock when the map fragment sits at position 2.
     */
    @Subscribe
    public void onEventMapMarker(EventMapMarker eventMapMarker) {
        if (adapterFragmentMain != null) {
            BaseToolbarFragment mFragment = adapterFragmentMain.getFragment(2);
            if (mFragment instanceof MapFragment) {
                MapFragment fragment = (MapFragment) mFragment;
                fragment.searchLock(eventMapMarker.id);
            }
        }
    }

    /**
     * Replaces the default back behaviour: super is not called, so back never closes this activity
     * directly. Instead it opens a dialog whose confirm button calls CamelApp.mInstance.exitApp.
     */
    @Override
    public void onBackPressed() {
        NormalDialog dialog = NormalDialog.createDialog(activity);
        NormalDialog.IClickListener iClickListener = new NormalDialog.IClickListener() {
            @Override
            public void clickConfirm() {
                CamelApp.mInstance.exitApp();
            }
        };
        dialog.setListener(iClickListener);
        dialog.setTitle(activity.getResources().getString(R.string.exit));
        dialog.setContent(activity.getResources().getString(R.string.exit_tips));
        dialog.setButton(activity.getResources().getString(R.string.confirm));
        dialog.show();
    }

    /**
     * Checks storage, phone, coarse and fine location, and goes straight to checkApkCode(false)
     * only when all four are granted. If any one is missing, all four are requested together and
     * the outcome arrives in onRequestPermissionsResult under REQUEST_CODE_PERMISSION.
     */
    private void initPermission() {
        int permissionCheck = ActivityCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        int permissionCheck1 = ActivityCompat.checkSelfPermission(this, Manifest.permission.CALL_PHONE);
        int permissionCheck2 = ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION);
        int permissionCheck3 = ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION);
        if (permissionCheck == PackageManager.PERMISSION_GRANTED
                && permissionCheck1 == PackageManager.PERMISSION_GRANTED
                && permissionCheck2 == PackageManager.PERMISSION_GRANTED
                && permissionCheck3 == PackageManager.PERMISSION_GRANTED) {
            checkApkCode(false);
            if (!NetWorkUtils.isLocationEnable(activity)) {
            }
        } else {
            ActivityCompat.requestPermissions(this, new String[]{
                            Manifest.permission.WRITE_EXTERNAL_STORAGE,
                            Manifest.permission.CALL_PHONE,
                            Manifest.permission.ACCESS_COARSE_LOCATION,
                            Manifest.permission.ACCESS_FINE_LOCATION},
                    REQUEST_CODE_PERMISSION);
        }
    }


    /**
     * Opens the system location settings screen, tagged with REQUEST_CODE_LOCATION_SETTINGS.
     */
    private void setLocationService() {
        Intent locationIntent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
        startActivityForResult(locationIntent,REQUEST_CODE_LOCATION_SETTINGS);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            case REQUEST_CODE_PERMISSION:
                if (grantResults.length > 0) {
                    // Only grantResults[0] decides the branch: it is storage, the first entry in
                    // the requested array. The other results are not read here, and an empty
                    // array, as the system gives for a cancelled request, does nothing.
                    switch (grantResults[0]) {
                        case PackageManager.PERMISSION_GRANTED:
                            // Same follow-up as the all-granted path in initPermission.
                            checkApkCode(false);

                            break;
                        case PackageManager.PERMISSION_DENIED:
                            // shouldShowRequestPermissionRationale returns false both after a
                            // refusal with no further prompts allowed and for a permission already
                            // granted. So when all three are false the system will not prompt
                            // again, and the user is sent to settings dialogs instead.
                            boolean isSecondRequest = ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
                            boolean isSecondRequest1 = ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.CALL_PHONE);
                            boolean isSecondRequest2 = ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.ACCESS_COARSE_LOCATION);

                            // Each inner check also skips a permission that is already granted,
                            // so a refusal dialog opens only for a permission that is denied.
                            if (isSecondRequest == false
                                    && isSecondRequest1 == false
                                    && isSecondRequest2 == false) {
                                // 如果是false说明用户选择不再需要权限
                                if (!isSecondRequest) {
                                    permissionRefuse("访问文件权限被禁止，部分功能将无法使用。请在设置中开启该权限");
                                }
                                if (!isSecondRequest1 && ActivityCompat.checkSelfPermission(this, Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED) {
                                    permissionRefuse("电话拨打权限被禁止，部分功能将无法使用。请在设置中开启该权限");
                                }
                                if (!isSecondRequest2 && ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                                    permissionRefuse("定位权限被禁止，部分功能将无法使用。请在设置中开启该权限");
                                }
                            } else {
                                // While the system may still prompt for any of them, all four are
                                // requested again, and the answer comes back into this same
                                // method.
                                ActivityCompat.requestPermissions(this, new String[]{
                                                Manifest.permission.WRITE_EXTERNAL_STORAGE,
                                                Manifest.permission.CALL_PHONE,
                                                Manifest.permission.ACCESS_COARSE_LOCATION,
                                                Manifest.permission.ACCESS_FINE_LOCATION},
                                        REQUEST_CODE_PERMISSION);
                            }
                            break;
                        default:
                            break;
                    }
                }
                break;


        }
        // Runs after the switch for any request code. Only REQUEST_CODE_LOCATION_SETTINGS can
        // reach the toast, and only while location is still off.
        if(requestCode == REQUEST_CODE_LOCATION_SETTINGS){
            if(!NetWorkUtils.isLocationEnable(activity)){
                T.centerErrorToast(activity, "请开启定位权限功能，获取更多服务信息");
            }
        }
    }



    /**
     * Each call opens its own PermissionDialog, so refusing several permissions shows one dialog
     * per message. Confirming calls getAppDetailSettingIntent with this activity.
     */
    private void permissionRefuse(String msg) {
        PermissionDialog dialog = PermissionDialog.createDialog(activity);
        PermissionDialog.IPermissionClickListener iClickListener = new PermissionDialog.IPermissionClickListener() {
            @Override
            public void clickConfirm() {
                getAppDetailSettingIntent(activity);
            }
        };
        dialog.setListener(iClickListener);
        dialog.setContent(msg);
        dialog.show();
    }

}
