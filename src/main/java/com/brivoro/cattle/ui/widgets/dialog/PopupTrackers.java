/*
 * Lets the user pick a tracker device and one day of its GPS history, then hands both back through
 * IbtnClick. The constructor inflates the layout and creates the wait dialog. initView then
 * connects the controls, and initData shows the current device, fills the device list and requests
 * that device's points. handleData splits the response into per-day groups of GPSBean, and
 * initDate fills the date list and preselects the first group. Choosing another device clears the
 * day selection and requests again. Shared state is gpss, curBean and the two visibility flags
 * that the header rows toggle.
 */
package com.brivoro.cattle.ui.widgets.dialog;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.brivoro.cattle.R;
import com.brivoro.cattle.app.CamelApp;
import com.brivoro.cattle.entity.DeviceBean;
import com.brivoro.cattle.entity.GPSBean;
import com.brivoro.cattle.http.CallServer;
import com.brivoro.cattle.http.HttpListener;
import com.brivoro.cattle.http.HttpServer;
import com.brivoro.cattle.http.WaitLoadingDialog;
import com.brivoro.cattle.ui.adapter.AdapterTrackersDate;
import com.brivoro.cattle.ui.adapter.AdapterTrackersDevice;
import com.brivoro.cattle.utils.DateUtils;
import com.brivoro.cattle.utils.JSON;
import com.trycatch.mysnackbar.Prompt;
import com.trycatch.mysnackbar.TSnackbar;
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
 * 文件描述：设备与轨迹日期选择下拉
 */
public class PopupTrackers extends PopupWindow implements View.OnClickListener {

    private Context context;
    private View parent;
    private IbtnClick ibtnClick;

    /**
     * devices feeds the device list. curBean is the selected device and must be non-null when the
     * constructor runs, because initData reads its mark and id.
     */
    private ArrayList<DeviceBean> devices;
    private DeviceBean curBean;

    private TextView tv_date;
    private TextView tv_device;
    /**
     * gpss holds the points of the selected day, and confirm sends this list. count stores the
     * total parsed from the X-Result-Count header.
     */
    private ArrayList<GPSBean> gpss;
    private int count;

    public PopupTrackers(Context context, View parent, IbtnClick ibtnClick, ArrayList<DeviceBean> devices, DeviceBean curBean, int width, int height) {
        this.context = context;
        this.parent = parent;
        this.ibtnClick = ibtnClick;

        this.devices = devices;
        this.curBean = curBean;

        // The field initializers declared further down run before this constructor body. So the
        // visibility flags and lists already hold their defaults when initView reads them.
        view = View.inflate(context, R.layout.view_trackers_down, null);
        setWidth(width);
        setHeight(height);
        setBackgroundDrawable(new BitmapDrawable());
        setFocusable(true);
        setOutsideTouchable(true);
        setContentView(view);

        view.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                int height = view.findViewById(R.id.ll_popup).getTop();
                int y = (int) event.getY();
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    if (y < height) {
                        dismiss();
                    }
                }
                return true;
            }
        });
        // Must be created before initView, because initView ends in initData, which calls request,
        // which shows this dialog.
        mWaitDialog = new WaitLoadingDialog(context, "加载中......");
        initView(view);
    }

    private void initView(View view) {

        view.findViewById(R.id.btn_cancel).setOnClickListener(this);
        view.findViewById(R.id.btn_confrim).setOnClickListener(this);
        view.findViewById(R.id.ll_device).setOnClickListener(this);
        view.findViewById(R.id.ll_date).setOnClickListener(this);

        tv_date = (TextView) view.findViewById(R.id.tv_date);
        tv_device = (TextView) view.findViewById(R.id.tv_device);

        elv_date = (ListView) view.findViewById(R.id.elv_date);
        elv_date.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Each date row holds one day's list of points, and its first point supplies the
                // displayed date. handleData never builds an empty group, so get(0) is in range.
                ArrayList<GPSBean> datas = (ArrayList<GPSBean>) parent.getItemAtPosition(position);
                gpss = datas;
                tv_date.setText(DateUtils.utc2ZoomTimeYearDate(gpss.get(0).timestamp));
                elv_date.setVisibility(View.GONE);
            }
        });

        elv_device = (ListView) view.findViewById(R.id.elv_device);
        elv_device.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                DeviceBean deviceBean = (DeviceBean) parent.getItemAtPosition(position);
                curBean = deviceBean;
                // The day selection is cleared before the new request starts. Until the response
                // refills gpss, confirm sends an empty list.
                gpss = new ArrayList<>();
                elv_date.setAdapter(null);
                tv_date.setText("");
                elv_device.setVisibility(View.GONE);
                tv_device.setText(deviceBean.mark + "");
                request(deviceBean.id);
            }
        });

        // With the field defaults, the date list starts open and the device list starts closed.
        if (isShowDevice) {
            elv_device.setVisibility(View.VISIBLE);
        } else {
            elv_device.setVisibility(View.GONE);
        }
        if (isShowDate) {
            elv_date.setVisibility(View.VISIBLE);
        } else {
            elv_date.setVisibility(View.GONE);
        }
        initData();
    }

    private void initData() {
        tv_device.setText(curBean.mark + "");
        initDevice();
        // Starts the first load for the device passed in. The device list comes from the
        // constructor argument and needs no request.
        request(curBean.id);
    }

    private void initDevice() {

        AdapterTrackersDevice adapter = new AdapterTrackersDevice(context, devices);
        elv_device.setAdapter(adapter);
        adapter.notifyDataSetChanged();
    }

    /**
     * beans must be non-empty, which handleData checks before calling this. The first day group
     * becomes the default selection, so confirm works without opening the date list.
     */
    private void initDate(ArrayList<ArrayList<GPSBean>> beans) {
        gpss = beans.get(0);

        tv_date.setText(DateUtils.utc2ZoomTimeYearDate(gpss.get(0).timestamp));

        AdapterTrackersDate adapter = new AdapterTrackersDate(context, beans);
        elv_date.setAdapter(adapter);
        adapter.notifyDataSetChanged();

        // Closes the wait dialog that request opened, on the path where data was found.
        mWaitDialog.dismiss();
    }

    public void show() {
        showAsDropDown(parent);
        update();
    }

    public void hide() {
        dismiss();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // Each header row toggles its list and records the new state in the matching flag, so
            // the next tap reverses it.
            case R.id.ll_date:
                if (isShowDate) {
                    elv_date.setVisibility(View.GONE);
                    isShowDate = false;
                } else {
                    elv_date.setVisibility(View.VISIBLE);
                    isShowDate = true;
                }
                break;
            case R.id.ll_device:
                if (isShowDevice) {
                    elv_device.setVisibility(View.GONE);
                    isShowDevice = false;
                } else {
                    elv_device.setVisibility(View.VISIBLE);
                    isShowDevice = true;
                }
                break;
            case R.id.btn_cancel://关闭
                if (ibtnClick != null) {
                    ibtnClick.cancel();
                    hide();
                }

                break;
            case R.id.btn_confrim://确定
                // The listener gets the selected day's points first, then the selected device, and
                // only after both does the popup close. If there is no listener, nothing is sent
                // and the popup stays open.
                if (ibtnClick != null) {
                    ibtnClick.clickTracker(gpss);
                    ibtnClick.clickDevice(curBean);
                    hide();
                }
                break;
        }
    }

    public interface IbtnClick {
        void cancel();

        void clickTracker(ArrayList<GPSBean> gpsList);

        void clickDevice(DeviceBean deviceBean);

    }

    private View view = null;

    private TSnackbar snackBar;
    /**
     * Passed as the last argument to TSnackbar.make by toastError, toastSusses and toastWarring.
     */
    private int APP_DOWN = 0;

    private boolean isShowDate = true;
    private boolean isShowDevice = false;

    private ListView elv_date;
    private ListView elv_device;


    /**
     * Collects every point of the latest response in parse order. It is cleared at the start of
     * each request, so it never mixes devices.
     */
    private ArrayList<GPSBean> arraysGPS = new ArrayList<>();
    private void request(String deviceID) {
        // The wait dialog stays up until the success, empty-data, error-code, parse-error or
        // failure path dismisses it.
        mWaitDialog.show();
        arraysGPS.clear();

        String url = HttpServer.GPSList(deviceID);
        request = NoHttp.createStringRequest(url, RequestMethod.GET);
        // Each GPS list request carries the app's current token and a sort header.
        request.setHeader("X-Druid-Authentication", CamelApp.mInstance.token());
        request.setHeader("X-Result-Sort", "timestamp");

        // The response is delivered to httpListener.
        CallServer.getRequestInstance().add(null, 0, request, httpListener, false, false);
    }

    /**
     * 提示
     */
    private WaitLoadingDialog mWaitDialog = null;

    private Request<String> request;
    private HttpListener<String> httpListener = new HttpListener<String>() {
        @Override
        public void onSucceed(int what, Response<String> response) {
            // Only status 200 goes on to parsing. Any other code shows the generic error and
            // closes the wait dialog.
            if (response.getHeaders().getResponseCode() == 200) { // 请求成功。
                if (RequestMethod.HEAD == response.request().getRequestMethod()) { // 请求方法为HEAD时不能获取Content。
                    mWaitDialog.dismiss();
                } else {
                    // The header must have at least one value, or get(0) throws. Its first value
                    // is parsed as the total count.
                    List<String> counts = response.getHeaders().getValues("X-Result-Count");// 获取总数

                    count = Integer.parseInt(counts.get(0));

                    String jsonStr = response.get();

                    handleData(jsonStr);
                }
            } else { // 请求失败。
                String jsonSTr = response.get();
                JSON.j().baseparse(jsonSTr).optString("message");

                toastError("数据获取失败", view);
                mWaitDialog.dismiss();
            }
        }

        @Override
        public void onFailed(int what, Response<String> response) {
            toastError("数据获取失败", view);
            mWaitDialog.dismiss();
        }
    };

    /**
     * arrayLists holds the day groups of the latest response. date is the day string of the group
     * being built, and isFirstDate marks that no point has been read yet.
     */
    private ArrayList<ArrayList<GPSBean>> arrayLists = new ArrayList<>();
    private String date;
    private boolean isFirstDate = true;

    private void handleData(String jsonStr) {
        isFirstDate = true;
        arrayLists = new ArrayList<>();
        ArrayList<GPSBean> gpsBeens = new ArrayList<>();

        try {
            JSONArray jsonArray = new JSONArray(jsonStr);

            int length = jsonArray.length();

            // Walks the array from the last element to the first. A point joins the current group
            // while its day string matches date, so only consecutive points of the same day share
            // a group. For example, reversed days D1, D1, D2, D1 give the groups [p1,p2], [p3],
            // [p4]: a day that reappears after another starts its own group.
            for (int i = length - 1; i >= 0; i--) {
                GPSBean gpsInfo = new GPSBean();
                JSONObject jsonObject = jsonArray.getJSONObject(i);
                // A missing key makes getString, getInt or getDouble throw JSONException, which
                // stops parsing and shows the error. Only point_location is optional, and it
                // defaults to 0.
                String id = jsonObject.getString("id");
                gpsInfo.id = id;

                String device_id = jsonObject.getString("device_id");
                gpsInfo.device_id = device_id;

                String company_id = jsonObject.getString("company_id");
                gpsInfo.company_id = company_id;

                String company_name = jsonObject.getString("company_name");
                gpsInfo.company_name = company_name;

                String uuid = jsonObject.getString("uuid");
                gpsInfo.uuid = uuid;

                String updated_at = jsonObject.getString("updated_at");
                gpsInfo.updated_at = updated_at;

                int mark = jsonObject.getInt("mark");
                gpsInfo.mark = mark;

                double longitude = jsonObject.getDouble("longitude");
                gpsInfo.longitude = longitude;

                double latitude = jsonObject.getDouble("latitude");
                gpsInfo.latitude = latitude;

                double altitude = jsonObject.getDouble("altitude");
                gpsInfo.altitude = altitude;

                double temperature = jsonObject.getDouble("temperature");
                gpsInfo.temperature = temperature;

                double humidity = jsonObject.getDouble("humidity");
                gpsInfo.humidity = humidity;

                double light = jsonObject.getDouble("light");
                gpsInfo.light = light;

                double pressure = jsonObject.getDouble("pressure");
                gpsInfo.pressure = pressure;

                int used_star = jsonObject.getInt("used_star");
                gpsInfo.used_star = used_star;

                int view_star = jsonObject.getInt("view_star");
                gpsInfo.view_star = view_star;

                int dimension = jsonObject.getInt("dimension");
                gpsInfo.dimension = dimension;

                double speed = jsonObject.getDouble("speed");
                gpsInfo.speed = speed;

                double horizontal = jsonObject.getDouble("horizontal");
                gpsInfo.horizontal = horizontal;

                double vertical = jsonObject.getDouble("vertical");
                gpsInfo.vertical = vertical;

                double course = jsonObject.getDouble("course");
                gpsInfo.course = course;

                double battery_voltage = jsonObject.getDouble("battery_voltage");
                gpsInfo.battery_voltage = battery_voltage;

                double signal_strength = jsonObject.getDouble("signal_strength");
                gpsInfo.signal_strength = signal_strength;

                int firmware_version = jsonObject.getInt("firmware_version");
                gpsInfo.firmware_version = firmware_version;

                int point_location = 0;
                if (jsonObject.has("point_location")) {
                    point_location = jsonObject.getInt("point_location");
                }

                gpsInfo.point_location = point_location;
                String timestamp = jsonObject.getString("timestamp");
                gpsInfo.timestamp = timestamp;

                if (isFirstDate) {
                    isFirstDate = false;
                    date = DateUtils.utc2ZoomTimeYearDate(timestamp);

                    gpsBeens.add(gpsInfo);
                } else {

                    String date1 = DateUtils.utc2ZoomTimeYearDate(timestamp);
                    if (date1.equals(date)) {

                        gpsBeens.add(gpsInfo);
                    } else {
                        // The day changed, so the finished group is stored and a new one starts
                        // with this point.
                        arrayLists.add(gpsBeens);
                        //新建一组存储数据
                        gpsBeens = new ArrayList<>();
                        gpsBeens.add(gpsInfo);

                        date = DateUtils.utc2ZoomTimeYearDate(timestamp);
                    }
                }
                arraysGPS.add(gpsInfo);
            }
            //最后一组数据
            if (gpsBeens.size() > 0) {
                arrayLists.add(gpsBeens);
            }

            // An empty JSON array ends up here with no groups and shows the "no data" message
            // instead of filling the date list.
            if (arrayLists.size() > 0) {
                initDate(arrayLists);
            } else {
                toastError("该设备无数据", view);
                mWaitDialog.dismiss();
            }
        } catch (JSONException e) {
            toastError("数据获取失败", view);
            mWaitDialog.dismiss();
        }
    }


    /**
     * Toast提示
     */
    protected void toastError(String msg, View mView) {
        // The snackbar attaches to the root of the anchor view's window, reached through parent
        // rather than mView.
        ViewGroup viewGroup = (ViewGroup) parent.getRootView().findViewById(android.R.id.content).getRootView();
        snackBar = TSnackbar.make(viewGroup, msg, -1, APP_DOWN);
        snackBar.addIcon(R.mipmap.ic_launcher, 100, 100);
        snackBar.setPromptThemBackground(Prompt.ERROR);
        snackBar.show();
    }

    protected void toastSusses(String msg, View mView) {
        // This variant looks up android.R.id.content inside mView, so mView must contain that view
        // or the call throws.
        ViewGroup viewGroup = (ViewGroup) mView.findViewById(android.R.id.content).getRootView();
        snackBar = TSnackbar.make(viewGroup, msg, -1, APP_DOWN);
        snackBar.setPromptThemBackground(Prompt.SUCCESS);
        snackBar.show();
    }

    protected void toastWarring(String msg, View mView) {
        ViewGroup viewGroup = (ViewGroup) mView.findViewById(android.R.id.content).getRootView();
        snackBar = TSnackbar.make(viewGroup, msg, -1, APP_DOWN);
        snackBar.setPromptThemBackground(Prompt.WARNING);
        snackBar.show();
    }

    protected void toast(String msg, View mView) {
        ViewGroup viewGroup = (ViewGroup) mView.findViewById(android.R.id.content).getRootView();
        snackBar = TSnackbar.make(viewGroup, msg, -1, 1);
        snackBar.setPromptThemBackground(Prompt.TOAST);
        snackBar.show();
    }
}
