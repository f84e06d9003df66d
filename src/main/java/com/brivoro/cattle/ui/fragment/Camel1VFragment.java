/*
 * Home screen fragment that shows device, animal, fence and group or user counts plus live and
 * three-day weather, and sends taps to other screens. A pull-to-refresh frame, refreshed
 * automatically shortly after initData, calls refreshData, which starts one AsyncTask per count
 * and one for weather on the thread pool, each given this fragment as its callback. Results come
 * back through the success and failed methods, which write into the views cached in initView, so
 * initView must run before any task starts. Weather state is shared between forcastSuccess, the
 * three day fields and clickForecastWeather, which draws whichever day is selected.
 */
package com.brivoro.cattle.ui.fragment;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.amap.api.services.weather.LocalDayWeatherForecast;
import com.amap.api.services.weather.LocalWeatherForecast;
import com.amap.api.services.weather.LocalWeatherLive;
import com.brivoro.cattle.R;
import com.brivoro.cattle.app.CamelApp;
import com.brivoro.cattle.entity.DeviceBean;
import com.brivoro.cattle.http.CallServer;
import com.brivoro.cattle.http.HttpListener;
import com.brivoro.cattle.http.HttpServer;
import com.brivoro.cattle.task.BioCountTask;
import com.brivoro.cattle.task.DeviceCountTask;
import com.brivoro.cattle.task.ErrorMsgTask;
import com.brivoro.cattle.task.FenceCountTask;
import com.brivoro.cattle.task.GroupCountTask;
import com.brivoro.cattle.task.UserCountTask;
import com.brivoro.cattle.task.WeatherForcastTask;
import com.brivoro.cattle.ui.activity.AnimalInfoMapActivity;
import com.brivoro.cattle.ui.activity.AnimalInfoMapNoActivity;
import com.brivoro.cattle.ui.activity.BLELeadActivity;
import com.brivoro.cattle.ui.activity.ContactHelpActivity;
import com.brivoro.cattle.ui.activity.FenceMapActivity;
import com.brivoro.cattle.ui.activity.LocationMapActivity;
import com.brivoro.cattle.ui.activity.MessageNewActivity;
import com.brivoro.cattle.ui.activity.OdbaRangeActivity;
import com.brivoro.cattle.ui.activity.SearchViewActivity;
import com.brivoro.cattle.ui.activity.base.BaseToolbarFragment;
import com.brivoro.cattle.ui.impl.ToolBarClick;
import com.brivoro.cattle.ui.widgets.img.RoundedImageView;
import com.brivoro.cattle.utils.JSONUtils;
import com.brivoro.cattle.utils.NetWorkUtils;
import com.brivoro.cattle.utils.T;
import com.brarolio.leaander.LeaAnder;
import com.brarolio.leaander.location.LeaLocation;
import com.trycatch.mysnackbar.Prompt;
import com.trycatch.mysnackbar.TSnackbar;
import com.yanzhenjie.nohttp.NoHttp;
import com.yanzhenjie.nohttp.RequestMethod;
import com.yanzhenjie.nohttp.rest.Request;
import com.yanzhenjie.nohttp.rest.Response;

import in.srain.cube.views.ptr.PtrClassicFrameLayout;
import in.srain.cube.views.ptr.PtrDefaultHandler;
import in.srain.cube.views.ptr.PtrFrameLayout;
import in.srain.cube.views.ptr.PtrHandler;

import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 主页
 */
public class Camel1VFragment extends BaseToolbarFragment implements ToolBarClick,
        GroupCountTask.IGroupCountTask,
        DeviceCountTask.IDeviceCountTask,
        UserCountTask.IUserCountTask,
        BioCountTask.IBioCountTask,
        FenceCountTask.IFenceCountTask,
        ErrorMsgTask.IErrorMsgTask,
        WeatherForcastTask.IWeatherForcast, AdapterView.OnItemClickListener {

    /**
     * Factory with no arguments; the fragment gets no bundle, so all shown data comes from its own
     * tasks after creation.
     */
    public static BaseToolbarFragment newInstance() {
        Camel1VFragment fragment = new Camel1VFragment();
        return fragment;
    }

    @Override
    protected void initToolBar() {
        // Sets the title and the notify drawable; the toolbar callbacks registered next are all
        // empty, so toolbar taps do nothing here.
        setBarStyle(null, "首页", "",
                activity.getResources().getDrawable(R.drawable.icon_bar_notify),
                invisible, visible, gone, visible);
        setToolbarClick(this);
    }

    private View mView;
    private TextView tv_weather, tv_temperature, tv_wind;
    private TextView tv_city;
    private TextView tv_count_device, tv_count_camel, tv_count_fence, tv_count_group;
    private TextView tv_weather_today, tv_weather_tomorrow, tv_weather_aftertomorrow;
    //箭头
    private ImageView img_arrow_today, img_arrow_tomorrow, img_arrow_aftertomorrow;

    private RoundedImageView img_msg;


    private LinearLayout ll_weather_has_net, ll_weather_no_net;

    //下拉刷新
    private PtrClassicFrameLayout mPtrFrame;

    @Override
    protected View initView(ViewGroup container) {
        // Views are looked up once and cached in fields; every task callback writes to these
        // fields, so they are null until this method has run.
        mView = getLayoutInflater().inflate(R.layout.fragment_index_1v, container, false);
        mPtrFrame = (PtrClassicFrameLayout) mView.findViewById(R.id.rotate_header_list_view_frame);
        tv_weather = (TextView) mView.findViewById(R.id.tv_weather);
        tv_temperature = (TextView) mView.findViewById(R.id.tv_temperature);
        tv_wind = (TextView) mView.findViewById(R.id.tv_wind);
        tv_city = (TextView) mView.findViewById(R.id.tv_location);
        tv_count_device = (TextView) mView.findViewById(R.id.tv_count_device);
        tv_count_camel = (TextView) mView.findViewById(R.id.tv_count_camel);
        tv_count_fence = (TextView) mView.findViewById(R.id.tv_count_fence);
        tv_count_group = (TextView) mView.findViewById(R.id.tv_count_group);
        // The fragment itself is the listener; the ids registered here are the ones handled in
        // clickListener's switch.
        mView.findViewById(R.id.ll_search).setOnClickListener(this);
        mView.findViewById(R.id.rl_scan).setOnClickListener(this);
        mView.findViewById(R.id.rl_notify_message).setOnClickListener(this);

        tv_weather_today = (TextView) mView.findViewById(R.id.tv_weather_today);
        tv_weather_tomorrow = (TextView) mView.findViewById(R.id.tv_weather_tomorrow);
        tv_weather_aftertomorrow = (TextView) mView.findViewById(R.id.tv_weather_aftertomorrow);

        img_arrow_today = (ImageView) mView.findViewById(R.id.img_arrow_today);
        img_arrow_tomorrow = (ImageView) mView.findViewById(R.id.img_arrow_tomorrow);
        img_arrow_aftertomorrow = (ImageView) mView.findViewById(R.id.img_arrow_aftertomorrow);

        mView.findViewById(R.id.ll_weather_today).setOnClickListener(this);
        mView.findViewById(R.id.ll_weather_tomorrow).setOnClickListener(this);
        mView.findViewById(R.id.ll_weather_aftertomorrow).setOnClickListener(this);

        mView.findViewById(R.id.ll_device).setOnClickListener(this);
        mView.findViewById(R.id.ll_fence).setOnClickListener(this);
        mView.findViewById(R.id.ll_help_msg).setOnClickListener(this);
        mView.findViewById(R.id.ll_range).setOnClickListener(this);
        mView.findViewById(R.id.ll_more_function).setOnClickListener(this);


        // Message badge, shown or hidden by successErrorMsg.
        img_msg = (RoundedImageView) mView.findViewById(R.id.img_msg);

        // Two alternative weather panels; getWeatherTask makes exactly one of them visible
        // depending on network state.
        ll_weather_has_net = (LinearLayout) mView.findViewById(R.id.ll_weather_has_net);
        ll_weather_no_net = (LinearLayout) mView.findViewById(R.id.ll_weather_no_net);
        return mView;
    }

    /**
     * Latest live weather, kept so that tapping today again can redraw it after another day was
     * shown.
     */
    private LocalWeatherLive weatherlive;

    /**
     * 设置本地天气预报
     *
     * @param weatherlive
     */
    public void setLocalWeather(LocalWeatherLive weatherlive) {
        // A null result leaves the previous city and tips in place.
        if (weatherlive != null) {
            this.weatherlive = weatherlive;
            tv_city.setText(weatherlive.getCity());

            String s = weatherlive.getTemperature() + "℃ /" + weatherlive.getWeather();
            // Selecting day 0 both moves the arrow to today and fills the tips from the live data
            // just stored.
            clickForecastWeather(0);

        }
    }

    /**
     * Example: weather 晴, temp 18, wind 3 gives 天气/晴, 18℃ and 风力/3级; for forecast days temp is a
     * range such as 12~20, shown as 12~20℃.
     */
    private void setWeatherTips(String weather, String temp, String wind) {
        tv_weather.setText("天气/" + weather);
        tv_temperature.setText(temp + "℃");
        tv_wind.setText("风力/" + wind + "级");
    }

    private LocalWeatherForecast weatherforecast;
    private List<LocalDayWeatherForecast> forecastlist = null;
    /**
     * Only the first three forecast entries are kept; clickForecastWeather reads the second and
     * third for days 1 and 2.
     */
    private LocalDayWeatherForecast weather_today, weather_tomorrow, weather_aftertomorrow;

    /**
     * 设置预报天气
     *
     * @param weatherforecast
     */
    public void setForecastWeather(LocalWeatherForecast weatherforecast) {
        if (weatherforecast != null) {
            this.weatherforecast = weatherforecast;

            forecastlist = weatherforecast.getWeatherForecast();
            // With fewer than three days nothing is updated and the labels keep their previous
            // text, which clickListener later compares against the default value.
            if (forecastlist.size() >= 3) {
                weather_today = forecastlist.get(0);
                weather_tomorrow = forecastlist.get(1);
                weather_aftertomorrow = forecastlist.get(2);
                // Each label is night~day℃ /day weather, e.g. night 12, day 20 and 晴 give 12~20℃
                // /晴.
                String today = weather_today.getNightTemp() + "~" + weather_today.getDayTemp() + "℃ /"
                        + weather_today.getDayWeather();
                String tomorrow = weather_tomorrow.getNightTemp() + "~" + weather_tomorrow.getDayTemp() + "℃ /"
                        + weather_tomorrow.getDayWeather();
                String aftertomorrow = weather_aftertomorrow.getNightTemp() + "~" + weather_aftertomorrow.getDayTemp()
                        + "℃ /" + weather_aftertomorrow.getDayWeather();
                tv_weather_today.setText(today);
                tv_weather_tomorrow.setText(tomorrow);
                tv_weather_aftertomorrow.setText(aftertomorrow);
            }
        }
    }

    /**
     * flag picks the day: 0 is today from live data, 1 tomorrow and 2 the day after from the
     * forecast; any other value only hides all arrows.
     */
    private void clickForecastWeather(int flag) {
        // All arrows are hidden first so that a single one remains visible for a valid flag.
        img_arrow_today.setVisibility(View.INVISIBLE);
        img_arrow_tomorrow.setVisibility(View.INVISIBLE);
        img_arrow_aftertomorrow.setVisibility(View.INVISIBLE);
        switch (flag) {
            case 0:
                // Exceptions are swallowed, so a day whose data has not arrived leaves the tips
                // unchanged, though its arrow has already been made visible.
                try {
                    img_arrow_today.setVisibility(View.VISIBLE);
                    setWeatherTips(weatherlive.getWeather(), weatherlive.getTemperature(), weatherlive.getWindPower());
                } catch (Exception e) {
                }
                break;
            case 1:
                try {
                    img_arrow_tomorrow.setVisibility(View.VISIBLE);
                    // Forecast days show day weather and day wind power but a night~day
                    // temperature range instead of a single value.
                    setWeatherTips(weather_tomorrow.getDayWeather(),
                            weather_tomorrow.getNightTemp() + "~" + weather_tomorrow.getDayTemp(),
                            weather_tomorrow.getDayWindPower());
                } catch (Exception e) {
                }
                break;
            case 2:
                try {
                    img_arrow_aftertomorrow.setVisibility(View.VISIBLE);
                    setWeatherTips(weather_aftertomorrow.getDayWeather(),
                            weather_aftertomorrow.getNightTemp() + "~" + weather_aftertomorrow.getDayTemp(),
                            weather_aftertomorrow.getDayWindPower());
                } catch (Exception e) {
                }
                break;
        }
    }

    @Override
    protected void initData(boolean hasRestoreInstance) {
        super.initData(hasRestoreInstance);

        // Looked up again from mView, which initView already inflated.
        mPtrFrame = (PtrClassicFrameLayout) mView.findViewById(R.id.rotate_header_list_view_frame);
        // Resistance 1.7 makes the header move less than the finger; refresh is armed once the
        // pull reaches 1.2 times the header height.
        mPtrFrame.setResistance(1.7f);
        mPtrFrame.setRatioOfHeaderHeightToRefresh(1.2f);
        mPtrFrame.setDurationToClose(200);
        mPtrFrame.setDurationToCloseHeader(1000);
        // With pull-to-refresh off, refresh starts on release rather than when the threshold is
        // crossed; the header then stays open until refreshComplete.
        mPtrFrame.setPullToRefresh(false);
        mPtrFrame.setKeepHeaderWhenRefresh(true);
        // The 100 ms delay lets the layout settle before autoRefresh, which triggers
        // onRefreshBegin and so the first load of all counts and weather.
        mPtrFrame.postDelayed(new Runnable() {
            @Override
            public void run() {
                mPtrFrame.autoRefresh();
            }
        }, 100);     // 如果需要在activity创建完成之后立即开始刷新，才需要使用postDelayed，否则不需要。
        mPtrFrame.setLastUpdateTimeRelateObject(this);
        mPtrFrame.setPtrHandler(new PtrHandler() {
            @Override
            public boolean checkCanDoRefresh(PtrFrameLayout frame, View content, View header) {
                // Pulling is allowed only when the content cannot scroll further up.
                return PtrDefaultHandler.checkContentCanBePulledDown(frame, content, header);
            }

            @Override
            public void onRefreshBegin(PtrFrameLayout frame) {
                refreshData();
            }
        });
        // Device list buffer filled by handleData; it is created here rather than at declaration.
        arrays = new ArrayList<>();

    }

    /**
     * 刷新初始化数据
     */
    public void refreshData() {
        // Tasks run in parallel on the thread pool, so callbacks may arrive in any order; only the
        // fence callbacks end the refresh animation.
        getDeviceCount();
        // The role decides whether the shared tv_count_group label shows a group count or a user
        // count.
        if (CamelApp.mInstance.roleIsUser()) {
            getGroupCount();
        } else {
            getUserCount();
        }
        getBioCount();
        getFenceCount();
        getErrorMsg();
        getWeatherTask();
    }

    private static final int limit = 20;


    @Override
    protected void clickListener(View v) {
        // Navigation cases set intent; weather and toast cases leave it null so no activity is
        // started.
        Intent intent = null;
        switch (v.getId()) {
            case R.id.ll_search:
                intent = new Intent(activity, SearchViewActivity.class);
                break;
            case R.id.ll_device:
                intent = new Intent(activity, LocationMapActivity.class);
                break;
            case R.id.rl_scan:
                intent = new Intent(activity, BLELeadActivity.class);
                break;
            case R.id.rl_notify_message:
                intent = new Intent(activity, MessageNewActivity.class);
                break;

            case R.id.ll_weather_today:
                // A tab whose label still equals the default_value string has no data behind it,
                // so the click is dropped before the arrow moves.
                if (tv_weather_today.getText().toString().equals(activity.getResources().getString(R.string.default_value))) {
                    return;
                }
                clickForecastWeather(0);
                break;
            case R.id.ll_weather_tomorrow:
                if (tv_weather_tomorrow.getText().toString().equals(activity.getResources().getString(R.string.default_value))) {
                    return;
                }
                clickForecastWeather(1);
                break;
            case R.id.ll_weather_aftertomorrow:
                if (tv_weather_aftertomorrow.getText().toString().equals(activity.getResources().getString(R.string.default_value))) {
                    return;
                }
                clickForecastWeather(2);
                break;
            case R.id.ll_fence:
                intent = new Intent(activity, FenceMapActivity.class);
                break;

            case R.id.ll_range:
                intent = new Intent(activity, OdbaRangeActivity.class);
                break;
            case R.id.ll_help_msg:
                intent = new Intent(activity, ContactHelpActivity.class);
                break;
            case R.id.ll_more_function:
                // These three ids only show a placeholder toast and start nothing.
                T.centerToast(activity, "敬请期待...");
                break;
            case R.id.ll_inventory:
                T.centerToast(activity, "敬请期待...");
                break;
            case R.id.ll_bio_mark:
                T.centerToast(activity, "敬请期待...");
                break;
        }
        if (intent != null) {
            startActivity(intent);
        }
    }

    /**
     * Toolbar callbacks registered in initToolBar; none of them performs any action.
     */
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
     * Shows a warning-styled snackbar attached to the root view of the activity's content.
     */
    protected void toastWarring(String msg) {
        TSnackbar snackbar = TSnackbar.make((ViewGroup) activity.findViewById(android.R.id.content).getRootView(),
                msg, -1, 0);
        snackbar.setPromptThemBackground(Prompt.WARNING);
        snackbar.show();
    }

    /**
     * Asks PackageManager about CALL_PHONE for this app's own package, returning true only for
     * PERMISSION_GRANTED.
     */
    public boolean checkPermission() {
        return activity.getPackageManager().
                checkPermission(Manifest.permission.CALL_PHONE, activity.getPackageName()) ==
                PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Task 任务
     */

    public void getDeviceCount() {
        // A new task is created on each call because an AsyncTask instance can run only once; the
        // result arrives in successDevice or failedDevice.
        DeviceCountTask countTask = new DeviceCountTask(this);
        countTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * 获取标记数量
     */
    public void getBioCount() {
        BioCountTask biotask = new BioCountTask(this);
        biotask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * 获取栅栏数
     */
    public void getFenceCount() {
        FenceCountTask fenceCountTask = new FenceCountTask(this);
        fenceCountTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * 获取组数
     */
    public void getGroupCount() {
        GroupCountTask groupCountTask = new GroupCountTask(this);
        groupCountTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * 获取用户数量
     */
    public void getUserCount() {
        UserCountTask userCountTask = new UserCountTask(this);
        userCountTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    public void getErrorMsg() {
        ErrorMsgTask errorMsgTask = new ErrorMsgTask(this);
        errorMsgTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * The device count is received but not displayed.
     */
    @Override
    public void successDevice(int count) {
    }

    @Override
    public void failedDevice() {
    }

    @Override
    public void successBio(int count) {
        // The animal count label is fed by the bio count task.
        tv_count_camel.setText(count + "");
    }

    @Override
    public void failedBio() {
    }

    @Override
    public void successGroup(int count) {
        tv_count_group.setText(count + "");
    }

    @Override
    public void failedGroup() {
    }

    @Override
    public void successFence(int count) {
        // Fence callbacks are the only ones that close the pull-to-refresh header, on success and
        // failure alike, so the spinner's end follows this task alone.
        tv_count_fence.setText(count + "");
        refreshComplete();
    }

    @Override
    public void failedFence() {
        refreshComplete();
    }

    public void getWeatherTask() {
        // Without network the offline panel is shown and no weather task starts, leaving earlier
        // weather text in place.
        if (NetWorkUtils.isNetworkAvailable(activity)) {
            ll_weather_has_net.setVisibility(View.VISIBLE);
            ll_weather_no_net.setVisibility(View.GONE);
        } else {
            ll_weather_has_net.setVisibility(View.GONE);
            ll_weather_no_net.setVisibility(View.VISIBLE);
            return;
        }
        String cityName;
        LeaLocation leaLocation = LeaAnder.instance().leaLocation;
        // An empty city name from the shared location falls back to a fixed default city; cityName
        // must be non-null here or isEmpty throws.
        if (leaLocation.cityName.isEmpty()) {
            cityName = "成都";
        } else {
            cityName = leaLocation.cityName;
        }

        WeatherForcastTask task = new WeatherForcastTask(this, cityName);
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    @Override
    public void forcastSuccess(LocalWeatherLive weatherlive, LocalWeatherForecast weatherForecast) {
        if (weatherlive != null) {
            // The city is replaced by the location address before drawing, so tv_city shows that
            // address rather than the city from the weather data.
            weatherlive.setCity(LeaAnder.instance().leaLocation.address);
            // The forecast is applied only when live weather is present; live is set first, so
            // today is selected even if the forecast holds fewer than three days.
            setLocalWeather(weatherlive);
            setForecastWeather(weatherForecast);
        }

    }

    @Override
    public void forcastFailed() {

    }

    private void refreshComplete() {
        // The null check keeps a callback from throwing if the frame has not been set.
        if (mPtrFrame != null) {
            mPtrFrame.refreshComplete();
        }
    }

    @Override
    public void successUser(int count) {
        // Writes to the same label as successGroup, with a 个 suffix, e.g. 5 shows as 5/个.
        tv_count_group.setText(count + "/个");
    }

    @Override
    public void failedUser() {

    }

    @Override
    public void successErrorMsg(int count) {
        try {
            // Zero hides the badge with INVISIBLE, keeping its layout space; any other count,
            // negatives included, shows it.
            if (count == 0) {
                img_msg.setVisibility(View.INVISIBLE);
            } else {
                img_msg.setVisibility(View.VISIBLE);
            }
        } catch (Exception e) {

        }

    }

    @Override
    public void failedErrorMsg() {
    }


    private Request<String> request = null;

    /**
     * Builds a GET for the device list with the app token and a sort header of -lost_time, then
     * queues it with what 0 and httpListener.
     */
    private void request() {
        String url = HttpServer.DeviceList();
        request = NoHttp.createStringRequest(url, RequestMethod.GET);
        request.setHeader("X-Druid-Authentication", CamelApp.mInstance.token());
        request.setHeader("X-Result-Sort", "-lost_time");
        CallServer.getRequestInstance().add(activity, 0, request, httpListener, false, false);
    }

    private int count;
    private HttpListener<String> httpListener = new HttpListener<String>() {
        @Override
        public void onSucceed(int what, Response<String> response) {
            // Only 200 responses to non-HEAD requests are parsed.
            if (response.getHeaders().getResponseCode() == HttpURLConnection.HTTP_OK
                    && RequestMethod.HEAD != response.request().getRequestMethod()) {
                List<String> counts = response.getHeaders().getValues("X-Result-Count");
                // The total is taken from the first X-Result-Count header value; a missing header
                // or a non-numeric value throws here, before the body is read.
                count = Integer.parseInt(counts.get(0));
                String json = response.get();
                handleData(json);
            }
        }

        @Override
        public void onFailed(int what, Response<String> response) {
        }
    };

    private void handleData(String json) {
        // Parsing happens only at offset 0; entries for which JSONUtils returns null are skipped,
        // and any exception stops the loop, keeping beans added so far.
        if (startOffset == 0) {
            try {
                JSONArray array = new JSONArray(json);
                for (int i = 0; i < array.length(); i++) {
                    JSONObject jo = array.getJSONObject(i);
                    DeviceBean deviceBean = JSONUtils.getAnimalDevice(jo);
                    if (deviceBean != null) {
                        arrays.add(deviceBean);
                    }
                }
                int dataCount = array.length();
            } catch (Exception e) {
            }
        }
    }

    private ArrayList<DeviceBean> arrays;
    private int startOffset = 0;

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        DeviceBean deviceBean = (DeviceBean) parent.getItemAtPosition(position);
        Intent intent;
        // A coordinate of 200 or 0 on either axis sends the bean to the no-map activity; e.g.
        // latitude 30.6 with longitude 0 opens AnimalInfoMapNoActivity.
        if (deviceBean.latitude != 200 && deviceBean.longitude != 200 && deviceBean.latitude != 0 && deviceBean.longitude != 0) {
            intent = new Intent(activity, AnimalInfoMapActivity.class);
        } else {
            intent = new Intent(activity, AnimalInfoMapNoActivity.class);
        }
        // Both target activities receive the bean under the same extra key.
        intent.putExtra("ActionRequest-DATA", deviceBean);
        startActivity(intent);
    }
}
