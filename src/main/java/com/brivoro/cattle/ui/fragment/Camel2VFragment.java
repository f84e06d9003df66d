/*
 * Home dashboard fragment that shows herd and device counts, a three-day weather panel and
 * shortcut tiles to other screens. initView binds the views, then initData and each pull-down
 * refresh call refreshData, which starts one background task per figure. Each task reports back
 * through its success or failed callback, which writes its number into a TextView. Weather flows
 * from getWeatherTask through forcastSuccess into setLocalWeather and setForecastWeather, and
 * tapping a day row swaps the detail line via clickForecastWeather. A device-list HTTP path
 * (request, httpListener, handleData) fills the shared arrays list, and onItemClick picks a map
 * screen for a tapped DeviceBean.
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
import android.widget.ScrollView;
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
import com.brivoro.cattle.utils.DateTimeUtils;
import com.brivoro.cattle.utils.JSONUtils;
import com.brivoro.cattle.utils.NetWorkUtils;
import com.brivoro.cattle.utils.T;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshScrollView;
import com.brarolio.leaander.LeaAnder;
import com.brarolio.leaander.location.LeaLocation;
import com.trycatch.mysnackbar.Prompt;
import com.trycatch.mysnackbar.TSnackbar;
import com.yanzhenjie.nohttp.NoHttp;
import com.yanzhenjie.nohttp.RequestMethod;
import com.yanzhenjie.nohttp.rest.Request;
import com.yanzhenjie.nohttp.rest.Response;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class Camel2VFragment extends BaseToolbarFragment implements ToolBarClick,GroupCountTask.IGroupCountTask,
        DeviceCountTask.IDeviceCountTask, UserCountTask.IUserCountTask, BioCountTask.IBioCountTask,
        FenceCountTask.IFenceCountTask, ErrorMsgTask.IErrorMsgTask, WeatherForcastTask.IWeatherForcast,
        AdapterView.OnItemClickListener, PullToRefreshBase.OnRefreshListener<ScrollView>
{
    private static final int limit = 20;
    private PullToRefreshScrollView scrollView;
    private TextView tv_weather, tv_temperature, tv_wind,tv_city;

    private TextView tv_count_group, tv_count_fence, tv_count_camel, tv_count_device;
    private TextView tv_weather_today, tv_weather_tomorrow, tv_weather_aftertomorrow;
    private ImageView img_arrow_today, img_arrow_tomorrow, img_arrow_aftertomorrow;
    private LocalWeatherLive weatherlive;
    private LocalWeatherForecast weatherforecast;
    private List<LocalDayWeatherForecast> forecastlist = null;
    private LocalDayWeatherForecast weather_today, weather_tomorrow, weather_aftertomorrow;
    private RoundedImageView img_msg;
    private LinearLayout ll_weather_has_net, ll_weather_no_net;
    private View mView;

    public static BaseToolbarFragment newInstance() {
        BaseToolbarFragment fragment = new Camel2VFragment();
        return fragment;
    }

    /**
     * Sets the toolbar title and the notify icon as the right image, then registers this fragment
     * as the ToolBarClick handler; the three click callbacks below do nothing.
     */
    @Override
    protected void initToolBar() {
        setBarStyle(null, "首页",
                "", activity.getResources().getDrawable(R.drawable.icon_bar_notify),
                invisible, visible,
                gone, visible);
        setToolbarClick(this);
    }

    /**
     * Inflates the layout with attachToRoot false, caches every TextView and ImageView that later
     * callbacks write to, and routes all tiles and day rows to clickListener. The pull-to-refresh
     * view allows only pull-down, and its refresh events come back to onRefresh.
     */
    @Override
    protected View initView(ViewGroup container) {
        mView= getLayoutInflater().inflate(R.layout.fragment_index_2v, container, false);
        scrollView=(PullToRefreshScrollView)mView.findViewById(R.id.scrollView);
        scrollView.setOrientation(LinearLayout.VERTICAL);
        scrollView.setMode(PullToRefreshBase.Mode.PULL_DOWN_TO_REFRESH);
        scrollView.setOnRefreshListener(this);
        tv_weather = (TextView) mView.findViewById(R.id.tv_weather);
        tv_temperature = (TextView) mView.findViewById(R.id.tv_temperature);
        tv_wind = (TextView) mView.findViewById(R.id.tv_wind);
        tv_city=(TextView)mView.findViewById(R.id.tv_location);

        tv_count_device = (TextView) mView.findViewById(R.id.tv_count_device);
        tv_count_camel = (TextView) mView.findViewById(R.id.tv_count_camel);
        tv_count_fence = (TextView) mView.findViewById(R.id.tv_count_fence);
        tv_count_group = (TextView) mView.findViewById(R.id.tv_count_group);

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
        mView.findViewById(R.id.ll_inventory).setOnClickListener(this);
        mView.findViewById(R.id.ll_fence).setOnClickListener(this);
        mView.findViewById(R.id.ll_help_msg).setOnClickListener(this);
        mView.findViewById(R.id.ll_range).setOnClickListener(this);
        mView.findViewById(R.id.ll_bio_mark).setOnClickListener(this);
        mView.findViewById(R.id.ll_more_function).setOnClickListener(this);
        img_msg = (RoundedImageView) mView.findViewById(R.id.img_msg);
        ll_weather_has_net = (LinearLayout) mView.findViewById(R.id.ll_weather_has_net);
        ll_weather_no_net = (LinearLayout) mView.findViewById(R.id.ll_weather_no_net);
        return mView;
    }

    /**
     * Stores the live report so that clickForecastWeather(0) can read it, shows the city, and
     * selects today. Today's detail uses only weatherlive, so it can be drawn before
     * setForecastWeather has filled the later days. A null report leaves the panel unchanged.
     */
    public void setLocalWeather(LocalWeatherLive w) {
        if (w != null) {
            weatherlive = w;
            tv_city.setText(w.getCity());
            String s = w.getTemperature() + "℃ /" + w.getWeather();
            clickForecastWeather(0);
        }
    }
    //天气、温度、风力信息
    private void setWeatherTips(String title1, String descr1,
                                String descr2) {
        tv_weather.setText("天气/" + title1);
        tv_temperature.setText(descr1 + "℃");
        tv_wind.setText("风力/" + descr2 + "级");
    }

    /**
     * Keeps the forecast and its day list, and fills the three summary rows only when the list has
     * at least three entries, taking index 0 as today, 1 as tomorrow and 2 as the day after. With
     * fewer entries the rows keep their current text, so the guards in clickListener still block
     * taps on them.
     */
    public void setForecastWeather(LocalWeatherForecast w) {

        if (w != null) {
            weatherforecast = w;
            forecastlist = w.getWeatherForecast();

            if (forecastlist.size() >= 3) {
                weather_today = forecastlist.get(0);
                weather_tomorrow = forecastlist.get(1);
                weather_aftertomorrow = forecastlist.get(2);

                // Each row reads night temperature, then day temperature, then day weather, e.g.
                // night 18 and day 26 give "18~26℃ /" followed by the weather text.
                String s_today = weather_today.getNightTemp() + "~" + weather_today.getDayTemp() + "℃ /" + weather_today.getDayWeather();
                String s_tomorrow = weather_tomorrow.getNightTemp() + "~" + weather_tomorrow.getDayTemp() + "℃ /" + weather_tomorrow.getDayWeather();
                String s_aftertomorrow = weather_aftertomorrow.getNightTemp() + "~" + weather_aftertomorrow.getDayTemp() + "℃ /" + weather_aftertomorrow.getDayWeather();
                tv_weather_today.setText(s_today);
                tv_weather_tomorrow.setText(s_tomorrow);
                tv_weather_aftertomorrow.setText(s_aftertomorrow);
            }
        }
    }

    /**
     * Hides all three arrows, then shows the arrow of the chosen day and fills the detail line.
     * Case 0 reads the live report, while cases 1 and 2 read the stored forecast entries and show
     * a night~day range with daytime wind. Any exception, such as a field not yet set, is
     * swallowed and leaves the arrows hidden.
     */
    private void clickForecastWeather(int which){
        img_arrow_today.setVisibility(View.INVISIBLE);
        img_arrow_tomorrow.setVisibility(View.INVISIBLE);
        img_arrow_aftertomorrow.setVisibility(View.INVISIBLE);

        try {
            switch (which) {
                case 0:
                    img_arrow_today.setVisibility(View.VISIBLE);
                    setWeatherTips(weatherlive.getWeather(), weatherlive.getTemperature(), weatherlive.getWindPower());
                    break;
                case 1:
                    img_arrow_tomorrow.setVisibility(View.VISIBLE);
                    setWeatherTips(weather_tomorrow.getDayWeather(),
                            weather_tomorrow.getNightTemp() + "~" + weather_tomorrow.getDayTemp(),
                            weather_tomorrow.getDayWindPower());
                    break;
                case 2:
                    img_arrow_aftertomorrow.setVisibility(View.VISIBLE);
                    setWeatherTips(weather_aftertomorrow.getDayWeather(),
                            weather_aftertomorrow.getNightTemp() + "~" + weather_aftertomorrow.getDayTemp(),
                            weather_aftertomorrow.getDayWindPower());

                    break;
                default:
                    break;
            }
        }catch (Exception e){}
    }


    /**
     * Updates the "last updated" label before reloading. The spinner is stopped only by the fence
     * callbacks, through refreshComplete.
     */
    @Override
    public void onRefresh(PullToRefreshBase<ScrollView> refreshView) {
        scrollView.getLoadingLayoutProxy().setLastUpdatedLabel(DateTimeUtils.getListTime());
        refreshData();
    }

    /**
     * arrays must exist before any device-list response reaches handleData, so it is created here
     * before the first refreshData.
     */
    @Override
    protected void initData(boolean savedInstanceState) {
        super.initData(savedInstanceState);
        arrays = new ArrayList<>();
        scrollView.getLoadingLayoutProxy().setLastUpdatedLabel(DateTimeUtils.getListTime());
        refreshData();
    }

    /**
     * Starts all count and weather requests at once; they finish in any order. The role decides
     * whether the group counter shows a group count or a user count, and both write to
     * tv_count_group.
     */
    public void refreshData() {
        getDeviceCount();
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

    /**
     * Tiles that open a screen set intent and start it after the switch. Day rows and the "coming
     * soon" tiles leave intent null, so no activity starts.
     */
    @Override
    protected void clickListener(View v) {
        Intent intent=null;
        switch (v.getId()){
            case R.id.ll_search:
                intent=new Intent(activity, SearchViewActivity.class);
                break;
            case R.id.ll_device:
                intent=new Intent(activity,LocationMapActivity.class);
                break;
            case R.id.rl_scan:
                intent=new Intent(activity,BLELeadActivity.class);
                break;
            case R.id.rl_notify_message:
                intent=new Intent(activity,MessageNewActivity.class);
                break;
            case R.id.ll_weather_today:
                // A day row is ignored while its text still equals the default_value string,
                // meaning no forecast has been written to it yet.
                if (tv_weather_today.getText().toString().equals(activity.getResources().getString(R.string.default_value))) return;
                clickForecastWeather(0);
                break;
            case R.id.ll_weather_tomorrow:
                if (tv_weather_tomorrow.getText().toString().equals(activity.getResources().getString(R.string.default_value))) return;
                clickForecastWeather(1);
                break;
            case R.id.ll_weather_aftertomorrow:
                if (tv_weather_aftertomorrow.getText().toString().equals(activity.getResources().getString(R.string.default_value))) return;
                clickForecastWeather(2);
                break;
            case R.id.ll_fence:
                intent=new Intent(activity,FenceMapActivity.class);
                break;
            case R.id.ll_range:
                intent=new Intent(activity,OdbaRangeActivity.class);
                break;
            case R.id.ll_help_msg:
                intent=new Intent(activity,ContactHelpActivity.class);
                break;
            case R.id.ll_more_function:
                T.centerToast(activity,"敬请期待...");
                break;
            case R.id.ll_inventory:
                T.centerToast(activity,"敬请期待...");
                break;
            case R.id.ll_bio_mark:
                T.centerToast(activity,"敬请期待...");
                break;

        }
        if (intent!=null){
            startActivity(intent);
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
     * Shows a snackbar with the warning theme, attached to the root view of the activity's
     * content.
     */
    protected void toastWarring(String message){
        TSnackbar snackBar = TSnackbar.make((ViewGroup)activity.findViewById(android.R.id.content).getRootView(), message,
                -1, 0);
        snackBar.setPromptThemBackground(Prompt.WARNING);
        snackBar.show();
    }

    /**
     * Asks the PackageManager whether this app package holds CALL_PHONE and returns true only for
     * PERMISSION_GRANTED.
     */
    public boolean checkPermission(){
        return activity.getPackageManager().checkPermission(Manifest.permission.CALL_PHONE,activity.getPackageName()) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Each getter below builds a fresh task with this fragment as its listener and runs it on the
     * shared AsyncTask thread pool, so the tasks run in parallel rather than one after another.
     */
    public void getDeviceCount(){
        DeviceCountTask task=new DeviceCountTask(this);
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }
    public void getBioCount(){
        BioCountTask task=new BioCountTask(this);
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }
    public void getFenceCount(){
        FenceCountTask task=new FenceCountTask(this);
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }
    public void getGroupCount(){
        GroupCountTask task=new GroupCountTask(this);
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }
    public void getUserCount(){
        UserCountTask task=new UserCountTask(this);
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }
    public void getErrorMsg(){
        ErrorMsgTask task=new ErrorMsgTask(this);
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Count callbacks turn the int into text; a failed callback keeps the previous value on
     * screen.
     */
    @Override
    public void successDevice(int count) {
        tv_count_device.setText(count+"");
    }

    @Override
    public void failedDevice() {
    }

    @Override
    public void successBio(int count) {
        tv_count_camel.setText(count+"");
    }

    @Override
    public void failedBio() {
    }

    @Override
    public void successGroup(int count) {
        tv_count_group.setText(count+"");
    }

    @Override
    public void failedGroup() {
    }

    /**
     * The fence result is the one that ends the pull-to-refresh animation, on success or failure,
     * whatever the state of the other tasks.
     */
    @Override
    public void successFence(int count) {
        tv_count_fence.setText(count+"");
        refreshComplete();
    }

    @Override
    public void failedFence() {
        refreshComplete();
    }

    /**
     * Without a network, only the no-network panel is shown and no task starts. With a network,
     * the city comes from the LeaAnder location singleton, and a fixed city string is used when
     * cityName is empty.
     */
    public void getWeatherTask(){
        if (NetWorkUtils.isNetworkAvailable(activity)){
            ll_weather_has_net.setVisibility(View.VISIBLE);
            ll_weather_no_net.setVisibility(View.GONE);
            LeaLocation location = LeaAnder.instance().leaLocation;
            String city;
            if (location.cityName.isEmpty()) {
                 city="成都";
            } else {
                 city=location.cityName;
            }
            WeatherForcastTask task=new WeatherForcastTask(this,city);
            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }else{
            ll_weather_has_net.setVisibility(View.GONE);
            ll_weather_no_net.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Replaces the live report's city with the location's full address before display. The
     * forecast is applied only when the live report is non-null.
     */
    @Override
    public void forcastSuccess(LocalWeatherLive live, LocalWeatherForecast forecast) {
       if (live!=null) {
            live.setCity(LeaAnder.instance().leaLocation.address);
           setLocalWeather(live);
           setForecastWeather(forecast);
       }
    }

    @Override
    public void forcastFailed() {
    }

    private void refreshComplete(){
        scrollView.onRefreshComplete();
    }

    /**
     * In the user role branch of refreshData the same counter shows the user count with a "/个"
     * suffix.
     */
    @Override
    public void successUser(int count) {
        tv_count_group.setText(count+"/个");
    }

    @Override
    public void failedUser() {

    }

    /**
     * The message badge is visible only when the error-message count is non-zero; exceptions from
     * the view are swallowed.
     */
    @Override
    public void successErrorMsg(int count) {
        try {
            if (count == 0) {
                img_msg.setVisibility(View.INVISIBLE);
            } else {
                img_msg.setVisibility(View.VISIBLE);
            }
        }catch (Exception e){}
    }

    @Override
    public void failedErrorMsg() {

    }

    //请求设备列表
    private Request<String> request = null;
    /**
     * handleData parses response bodies only while this offset is 0.
     */
    private int startOffset = 0;
    /**
     * Builds a GET for the device list carrying the app token and a sort header of "-lost_time",
     * and queues it as what 0 with httpListener as the callback.
     */
    private void request() {
        String url= HttpServer.DeviceList();
        request = NoHttp.createStringRequest(url, RequestMethod.GET);
        request.setHeader("X-Druid-Authentication", CamelApp.mInstance.token());
        request.setHeader("X-Result-Sort","-lost_time");
        CallServer.getRequestInstance().add(activity, 0, request, httpListener, false, false);
    }

    /**
     * Only a 200 response to a non-HEAD request is processed. The total comes from the first
     * X-Result-Count header value, and the body goes to handleData. Failures are ignored.
     */
    private HttpListener<String> httpListener = new HttpListener<String>() {
        @Override
        public void onSucceed(int what, Response<String> response) {
            if (response.getHeaders().getResponseCode() == 200) {
                if (RequestMethod.HEAD != response.request().getRequestMethod()) {

                    List<String> co= response.getHeaders().getValues("X-Result-Count");
                    count=Integer.parseInt(co.get(0));
                    String jsonStr = response.get();
                    handleData(jsonStr);
                }
            }
        }

        @Override
        public void onFailed(int what, Response<String> response) {
        }
    };
    /**
     * Total item count reported by the last successful device-list response.
     */
    private int count;
    /**
     * Converts each element of the JSON array with JSONUtils.getAnimalDevice and appends the
     * non-null results to arrays. An exception stops parsing, but entries added before it stay in
     * the list.
     */
    private void handleData(String jsonStr) {
        if (startOffset==0){
            try {
            JSONArray array = new JSONArray(jsonStr);
            for (int i = 0; i < array.length(); i++) {
                JSONObject jb = array.getJSONObject(i);
                    DeviceBean bb = JSONUtils.getAnimalDevice(jb);
                    if (bb != null) {
                        arrays.add(bb);
                    }
            }
            }catch (Exception e){}
        }
    }
    private ArrayList<DeviceBean> arrays;
    /**
     * Reads the DeviceBean from the adapter at the tapped position and passes it as the
     * "ActionRequest-DATA" extra. A device opens AnimalInfoMapActivity only when neither
     * coordinate is 200 or 0. For example, latitude 30.5 and longitude 0 go to
     * AnimalInfoMapNoActivity.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        DeviceBean bb=(DeviceBean)parent.getItemAtPosition(position);
        Intent intent = null;
        if (bb.latitude!=200&&bb.longitude!=200&&
                bb.latitude!=0&&bb.longitude!=0) {
            intent = new Intent(activity,AnimalInfoMapActivity.class);
        } else {
            intent = new Intent(activity, AnimalInfoMapNoActivity.class);
        }
        intent.putExtra("ActionRequest-DATA", bb);
        startActivity(intent);
    }
}
