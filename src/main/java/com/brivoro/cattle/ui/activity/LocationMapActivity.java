/*
 * Hosts a MapFragment in map_container and passes each EventMapMarker id to it through
 * makerSearch. onCreate registers the activity with EventBus and with MyActivityManager, and
 * onDestroy undoes both.
 */
package com.brivoro.cattle.ui.activity;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;

import com.brivoro.cattle.R;
import com.brivoro.cattle.event.EventMapMarker;
import com.brivoro.cattle.ui.fragment.MapFragment;
import com.brivoro.cattle.utils.MyActivityManager;
import com.elbelix.library.StatusBarUtil;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

public class LocationMapActivity extends FragmentActivity {
    public static final String TAG = "[LocationMapActivity.class]";

    protected Activity activity;
    private MapFragment fragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        StatusBarUtil.setColor(this, getResources().getColor(R.color.text_black_32), 0);
        activity = this;
        EventBus.getDefault().register(activity);
        MyActivityManager.instance().addActivity(activity);
        initView();
        initData();
    }

    private void initView(){
        setContentView(R.layout.activity_container);
    }

    private void initData(){
        FragmentManager fm = getSupportFragmentManager();
        // After a recreation the fragment manager restores the fragment under TAG, so it is reused
        // rather than a second map being added on top.
        fragment = (MapFragment) fm.findFragmentByTag(TAG);
        if (fragment == null) { // 解决fragment 重叠问题
             fragment = new MapFragment();
                fm.beginTransaction().add(R.id.map_container, fragment, TAG).commit();
        }

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        MyActivityManager.instance().finishActivity(activity);
        EventBus.getDefault().unregister(activity);
    }

    @Subscribe
    public void onEventMapMarker(EventMapMarker eventMapMarker) {
        if (fragment != null && fragment instanceof MapFragment) {
            // Sends the marker id straight to the hosted map fragment.
            fragment.makerSearch(eventMapMarker.id);
        }
    }
}
