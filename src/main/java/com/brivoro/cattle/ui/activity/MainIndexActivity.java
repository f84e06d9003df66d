/*
 * Hosts four fragments behind a navigation drawer through a FragmentNavigator over
 * AdapterFragmentMain, where a menu item's index in IDS is its fragment position. Choosing a
 * drawer item or the header image closes the drawer and switches fragments 200 ms later. Location
 * updates start a live weather lookup for the reported city. The first successful result goes to
 * MainFragment at position 0, and lookups stop after that. Activity results are forwarded to
 * MyFragment at position 3.
 */
package com.brivoro.cattle.ui.activity;

import android.content.Intent;
import android.content.res.ColorStateList;
import android.location.Location;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.design.widget.NavigationView;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.amap.api.location.AMapLocation;
import com.amap.api.services.weather.LocalWeatherForecastResult;
import com.amap.api.services.weather.LocalWeatherLive;
import com.amap.api.services.weather.LocalWeatherLiveResult;
import com.amap.api.services.weather.WeatherSearch;
import com.amap.api.services.weather.WeatherSearchQuery;
import com.aspsine.fragmentnavigator.FragmentNavigator;
import com.brivoro.cattle.R;
import com.brivoro.cattle.map.location.OnLocationChangedListener;
import com.brivoro.cattle.ui.activity.base.BaseActivity;
import com.brivoro.cattle.ui.activity.base.BaseToolbarFragment;
import com.brivoro.cattle.ui.adapter.AdapterFragmentMain;
import com.brivoro.cattle.ui.fragment.MainFragment;
import com.brivoro.cattle.ui.fragment.MyFragment;
import com.brivoro.cattle.ui.widgets.img.RoundedImageView;
import com.brivoro.cattle.utils.L;
import com.elbelix.library.StatusBarUtil;

import java.util.Arrays;
import java.util.List;

public class MainIndexActivity extends BaseActivity
        implements NavigationView.OnNavigationItemSelectedListener,
        BaseToolbarFragment.ToggleDrawerCallBack,OnLocationChangedListener, WeatherSearch.OnWeatherSearchListener {
    private static final int DEFAULT_POSITION = 0;
    /**
     * Order matters: each menu id's index is its fragment position. For example,
     * R.id.fragment_camel is index 2, so reordering changes which fragment each item opens.
     */
    private static final Integer ID_ARRAY[] = {R.id.fragment_main, R.id.fragment_group, R.id.fragment_camel, R.id.fragment_my};
    private static final List<Integer> IDS = Arrays.asList(ID_ARRAY);

    private FragmentNavigator mFragmentNavigator;
    private AdapterFragmentMain adapterFragmentMain;
    private DrawerLayout drawerLayout;
    private NavigationView navigationView;
    private RoundedImageView img_header;
    private TextView tv_name;
    private TextView tv_tips;
    /**
     * Becomes true only once weather has reached MainFragment; until then every AMap location
     * update starts a new query.
     */
    private boolean isLoadWeather = false;
    private WeatherSearchQuery mquery;
    private WeatherSearch mweathersearch;
    private String cityname;
    private LocalWeatherLive weatherlive;

    @Override
    protected void initView(Bundle savedInstanceState) {
        adapterFragmentMain = new AdapterFragmentMain();
        mFragmentNavigator = new FragmentNavigator(getSupportFragmentManager(), adapterFragmentMain, R.id.container);
        mFragmentNavigator.setDefaultPosition(DEFAULT_POSITION);

        mFragmentNavigator.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main_index);
        drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        navigationView = (NavigationView) findViewById(R.id.navigationView);
        ColorStateList csl = getResources().getColorStateList(R.color.navigation_menu_item_color);

        navigationView.setItemTextColor(csl);
        navigationView.setItemIconTintList(null);
        View headerView = navigationView.getHeaderView(0);
        img_header = (RoundedImageView) headerView.findViewById(R.id.img_header);
        img_header.setOnClickListener(this);
        tv_name = (TextView) headerView.findViewById(R.id.tv_name);
        tv_tips = (TextView) headerView.findViewById(R.id.tv_tips);
        navigationView.setNavigationItemSelectedListener(this);
        // The checked drawer item and the shown fragment both follow getCurrentPosition, which
        // keeps the menu in step with the current tab.
        navigationView.setCheckedItem(IDS.get(mFragmentNavigator.getCurrentPosition()));
        mFragmentNavigator.showFragment(mFragmentNavigator.getCurrentPosition());
    }

    @Override
    protected void initToolBar() {

    }

    @Override
    protected void initData() {
        // Puts a fixed display name in the drawer header.
        String name  = "沙漠之鹰";
        tv_name.setText(name);
    }

    @Override
    protected void clickListener(View v) {
        switch (v.getId()) {
            // The header image jumps to position 3: it closes the drawer, marks the fourth menu
            // item as checked and posts the fragment switch 200 ms later on the drawer.
            case R.id.img_header:
                drawerLayout.closeDrawer(GravityCompat.START);
                navigationView.setCheckedItem(IDS.get(3));
                drawerLayout.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        mFragmentNavigator.showFragment(3);
                    }
                }, 200);
                break;
        }
    }

    @Override
    public boolean onNavigationItemSelected(@NonNull final MenuItem menuItem) {
        drawerLayout.closeDrawer(GravityCompat.START);
        drawerLayout.postDelayed(new Runnable() {
            @Override
            public void run() {
                int id = menuItem.getItemId();
                mFragmentNavigator.showFragment(IDS.indexOf(id));
            }
        }, 200);
        return true;
    }

    @Override
    public void openDrawer() {
        drawerLayout.openDrawer(GravityCompat.START);
    }


    @Override
    protected void setStatusBar() {
        int mStatusBarColor = getResources().getColor(R.color.theme_blue);
        // Colours the status bar theme_blue with the helper built for a DrawerLayout, passing the
        // drawer from the inflated layout.
        StatusBarUtil.setColorForDrawerLayout(this, (DrawerLayout) findViewById(R.id.drawer_layout), mStatusBarColor, 0);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode,
                                    final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Forwards every result, whatever its request code, to MyFragment when it sits at position
        // 3.
        BaseToolbarFragment mFragment = adapterFragmentMain.getFragment(3);
        if (mFragment instanceof MyFragment) {
            MyFragment fragment = (MyFragment) mFragment;
            fragment.onActivityResult(requestCode, resultCode, data);
        }

    }

    /**
     * Only the AMapLocation callback acts; this and the other plain listener methods are left
     * empty.
     */
    @Override
    public void onLocationChanged(Location location) {

    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {

    }

    @Override
    public void onLocationChanged(AMapLocation location) {
        if (location != null) {
            L.e("[MixLocation]","【接受到位置变化】"+location.getLatitude() + ":" + location.getLongitude());
            // Stores the reported city and searches for weather as long as no result has been
            // delivered yet.
            if (location instanceof AMapLocation && !isLoadWeather) {
                cityname = location.getCity();
                searchliveweather();
            }
        }
    }

    @Override
    public void onProviderDisabled(String provider) {

    }

    @Override
    public void onProviderEnabled(String provider) {

    }

    @Override
    public void onAccChanged(float acc) {

    }

    /**
     * Builds a new WeatherSearch on each call for the live weather of cityname and runs it
     * asynchronously; the answer comes to onWeatherLiveSearched on this activity.
     */
    private void searchliveweather() {
        mquery = new WeatherSearchQuery(cityname, WeatherSearchQuery.WEATHER_TYPE_LIVE);//检索参数为城市和天气类型，实时天气为1、天气预报为2
        mweathersearch = new WeatherSearch(activity);
        mweathersearch.setOnWeatherSearchListener(this);
        mweathersearch.setQuery(mquery);
        mweathersearch.searchWeatherAsyn(); //异步搜索
    }

    @Override
    public void onWeatherLiveSearched(LocalWeatherLiveResult weatherLiveResult, int rCode) {
        // The result is used only when rCode is 1000 and the live result is not null.
        // isLoadWeather is set only when MainFragment is at position 0, so if that fragment is
        // missing, later location updates try again.
        if (rCode == 1000) {
            if (weatherLiveResult != null && weatherLiveResult.getLiveResult() != null) {
                weatherlive = weatherLiveResult.getLiveResult();
                if (adapterFragmentMain != null) {
                    BaseToolbarFragment mFragment = adapterFragmentMain.getFragment(0);
                    if (mFragment instanceof MainFragment) {
                        MainFragment mainFragment = (MainFragment) mFragment;
                        mainFragment.setWeather(weatherlive);
                        isLoadWeather = true;
                    }
                }
            }
        }
    }

    /**
     * Forecast results are not used; this activity only issues live queries.
     */
    @Override
    public void onWeatherForecastSearched(LocalWeatherForecastResult localWeatherForecastResult, int rCode) {

    }


}
