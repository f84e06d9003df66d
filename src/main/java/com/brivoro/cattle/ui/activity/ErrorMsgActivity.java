/*
 * Lists devices from HttpServer.DeviceList(), requested with X-Result-Sort "lost_time", and opens
 * a map screen for the tapped one. initData gives the adapter the arrays list before the request,
 * so handleData can append to it in place and then notify. A tap sends the device to
 * AnimalInfoMapActivity when its coordinates pass the check in onItemClick, and to
 * AnimalInfoMapNoActivity otherwise.
 */
package com.brivoro.cattle.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.brivoro.cattle.R;
import com.brivoro.cattle.app.CamelApp;
import com.brivoro.cattle.entity.DeviceBean;
import com.brivoro.cattle.http.CallServer;
import com.brivoro.cattle.http.HttpListener;
import com.brivoro.cattle.http.HttpServer;
import com.brivoro.cattle.ui.activity.base.BaseActivity;
import com.brivoro.cattle.ui.adapter.AdapterErrorMsg;
import com.brivoro.cattle.ui.impl.ToolBarClick;
import com.brivoro.cattle.utils.JSONUtils;
import com.yanzhenjie.nohttp.NoHttp;
import com.yanzhenjie.nohttp.RequestMethod;
import com.yanzhenjie.nohttp.rest.Request;
import com.yanzhenjie.nohttp.rest.Response;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class ErrorMsgActivity extends BaseActivity implements ToolBarClick, AdapterView.OnItemClickListener {
    /**
     * Total taken from the X-Result-Count header of the last 200 reply.
     */
    private int count;
    private ListView listView;
    private AdapterErrorMsg adaper;
    private ArrayList<DeviceBean> arrays;

    @Override
    protected void initView(Bundle savedInstanceState) {
        setContentView(R.layout.activity_error_msg);
        setToolBar();
        listView = (ListView) findViewById(R.id.listView);
    }

    @Override
    protected void initToolBar() {
        setBarStyle(getResources().getDrawable(R.drawable.selector_back_arrow), "异常提醒", "",
                null, visible, visible, invisible,
                gone);
        setToolbarClick(this);
    }

    @Override
    protected void initData() {
        // The adapter keeps this same list, so rows appended later appear after
        // notifyDataSetChanged.
        arrays = new ArrayList<>();
        adaper = new AdapterErrorMsg(activity,arrays);
        listView.setAdapter(adaper);
        listView.setOnItemClickListener(this);
        request();
    }


    @Override
    protected void clickListener(View v) {


    }


    private void request() {
        String url = HttpServer.DeviceList();
        Request<String> request = NoHttp.createStringRequest(url, RequestMethod.GET);
        request.setHeader("X-Druid-Authentication", CamelApp.mInstance.token());
        request.setHeader("X-Result-Sort", "lost_time");
        CallServer.getRequestInstance().add(activity, 0, request, httpListener, false, false);

    }

    //结果返回
    private HttpListener<String> httpListener = new HttpListener<String>() {
        @Override
        public void onSucceed(int what, Response<String> response) {
            int responseCode = response.getHeaders().getResponseCode(); // 响应码
            if (responseCode != 200) {
                return;
            }
            if (RequestMethod.HEAD == response.request().getRequestMethod()) {
                return;
            }
            // The header is read before the body. If it is missing or not a number, the exception
            // ends this reply unparsed and the list stays as it was.
            List<String> countHeads = response.getHeaders().getValues("X-Result-Count");
            count = Integer.parseInt(countHeads.get(0));
            String jsonStr = response.get();
            handleData(jsonStr);
        }

        @Override
        public void onFailed(int what, Response<String> response) {

        }
    };

    /**
     * Appends into the same list the adapter holds, then notifies once. A parse error keeps the
     * rows already added and still notifies, so they appear at once.
     */
    private void handleData(String content) {
        try {
            JSONArray jsonArray = new JSONArray(content);
            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject jsonObject = jsonArray.getJSONObject(i);

                DeviceBean deviceBean =  JSONUtils.getAnimalDevice(jsonObject);
                if (deviceBean!=null){
                    arrays.add(deviceBean);
                }

            }
            adaper.notifyDataSetChanged();

        } catch (Exception e) {
            Log.e("ErrorMsgActivity", "Failed to parse device list", e);
            adaper.notifyDataSetChanged();
        }
    }


    @Override
    public void leftImgClick() {
        finish();
    }

    @Override
    public void rightImgClick() {

    }

    @Override
    public void rightTextClick() {

    }



    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The item comes from the adapter at the tapped position, so it is the DeviceBean shown in
        // that row.
        DeviceBean deviceBean = (DeviceBean) parent.getItemAtPosition(position);
        Intent intent = null;
        // Coordinates count as usable only when neither value is 200 or 0; 200 lies outside any
        // valid latitude or longitude. Example: (30.5, 114.3) opens the map screen, while latitude
        // 200 or longitude 0 opens the no-map screen.
        if (deviceBean.latitude!=200&&deviceBean.longitude!=200&&deviceBean.latitude!=0&&deviceBean.longitude!=0){
            intent = new Intent(activity,AnimalInfoMapActivity.class);
        } else {
            intent = new Intent(activity,AnimalInfoMapNoActivity.class);
        }
        // The device goes under the same "ActionRequest-DATA" key that the other screens here
        // read.
        intent.putExtra("ActionRequest-DATA",deviceBean);
        startActivity(intent);
    }
}
