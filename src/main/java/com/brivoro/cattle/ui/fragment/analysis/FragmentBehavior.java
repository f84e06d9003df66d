/*
 * Shows behavior analysis series for the current filter in a list controlled by five checkbox
 * switches. initData creates the list shared with the adapter and sends a first request using the
 * default filter fields. refresh stores a new filter and posts it to the behavior endpoint, and
 * the listener parses the JSON array of series into arrays and then redraws. Each checkbox sets
 * one slot of the switcher array the adapter also holds, then repeats the request with the stored
 * filter.
 */
package com.brivoro.cattle.ui.fragment.analysis;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ListView;

import com.alibaba.fastjson.JSON;
import com.brivoro.cattle.R;
import com.brivoro.cattle.app.CamelApp;
import com.brivoro.cattle.entity.AnalysisBean;
import com.brivoro.cattle.entity.DeviceID;
import com.brivoro.cattle.http.CallServer;
import com.brivoro.cattle.http.HttpListener;
import com.brivoro.cattle.http.HttpServer;
import com.brivoro.cattle.ui.activity.base.BaseFragment;
import com.brivoro.cattle.ui.adapter.AdapterAnalysisBehavior;
import com.brivoro.cattle.utils.JSONUtils;
import com.elbelix.library.bean.GroupBean;
import com.yanzhenjie.nohttp.NoHttp;
import com.yanzhenjie.nohttp.RequestMethod;
import com.yanzhenjie.nohttp.rest.Request;
import com.yanzhenjie.nohttp.rest.Response;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;

/**
 * Analysis - Behavior Fragment
 *
 */
public class FragmentBehavior extends BaseFragment {
    /**
     * Views
     */
    private ListView listView;
    /**
     * cb_0 through cb_4 write to switcher[0] through switcher[4], in that order.
     */
    private CheckBox cb_0;
    private CheckBox cb_1;
    private CheckBox cb_2;
    private CheckBox cb_3;
    private CheckBox cb_4;

    /**
     * Data
     */
    private AdapterAnalysisBehavior adapter;
    private View mView;
    /**
     * Shared with the adapter and only cleared and refilled in place, never replaced.
     */
    private ArrayList<ArrayList<AnalysisBean>> arrays = null;

    /**
     * Switcher
     */
    private int[] switcher = { 1, 1, 1, 1, 1 };

    /**
     * Families, Groups And Time
     */
    private boolean isAll = false;
    /**
     * Defaults used by the first request from initData: no group, species -1, type 0, empty time
     * strings and no devices.
     */
    private int speciesType = -1;
    private GroupBean group = null;
    private int type = 0;
    private String time = "";
    private String end = "";
    private ArrayList<String> devices = null;

    @Override
    protected View initView(ViewGroup container) {
        mView = getLayoutInflater().inflate(R.layout.fragment_analysis_behavior, container, false);

        listView = (ListView) mView.findViewById(R.id.listView);

        cb_0 = (CheckBox) mView.findViewById(R.id.cb_0);
        cb_0.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    switcher[0] = 1;
                } else {
                    switcher[0] = 0;
                }
                // Every toggle sends a new network request with the stored filter instead of only
                // redrawing the existing data.
                getAnalysisDatas();
            }
        });

        cb_1 = (CheckBox) mView.findViewById(R.id.cb_1);
        cb_1.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    switcher[1] = 1;
                } else {
                    switcher[1] = 0;
                }
                getAnalysisDatas();
            }
        });

        cb_2 = (CheckBox) mView.findViewById(R.id.cb_2);
        cb_2.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    switcher[2] = 1;
                } else {
                    switcher[2] = 0;
                }
                getAnalysisDatas();
            }
        });

        cb_3 = (CheckBox) mView.findViewById(R.id.cb_3);
        cb_3.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    switcher[3] = 1;
                } else {
                    switcher[3] = 0;
                }
                getAnalysisDatas();
            }
        });

        cb_4 = (CheckBox) mView.findViewById(R.id.cb_4);
        cb_4.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    switcher[4] = 1;
                } else {
                    switcher[4] = 0;
                }
                getAnalysisDatas();
            }
        });

        return mView;
    }

    @Override
    protected void initData(boolean hasRestoreInstance) {
        //初始化内存数据
        arrays = new ArrayList<>();

        //为列表适配数据
        adapter = new AdapterAnalysisBehavior(activity, arrays, switcher);
        listView.setAdapter(adapter);
        // Loads data right away with the default filter, before any caller has passed one to
        // refresh.
        getAnalysisDatas();
    }

    /**
     * 取得全部分析信息
     */
    private void getAnalysisDatas() {
        // Any exception thrown while building or queuing the request is caught here and ignored.
        try {
            refresh(isAll, speciesType, group, type, time, end, devices);
        } catch (Exception e) {

        }
    }

    /**
     * 处理分析信息
     * @param content Analysis Response String
     */
    private void handleData(String content) {
        // Each inner array of the response becomes one series, and null results are skipped. A
        // parse error can leave arrays empty or partly filled.
        JSONArray array =  null;
        try {
            arrays.clear();
            array = new JSONArray(content);
            for( int i = 0; i < array.length(); i++) {
                JSONArray object = array.getJSONArray(i);
                ArrayList<AnalysisBean> temp = JSONUtils.getAnalysisArrays(object);
                if( temp != null ) {
                    arrays.add(temp);
                }
            }
        } catch (Exception e) {
        }
        // Redraws even after a parse error, so the list always shows the current contents of
        // arrays.
        adapter.setType(type);
        adapter.notifyDataSetChanged();
    }

    /**
     * Saves the filter so that checkbox toggles can resend it, then builds a DeviceID body and
     * posts it with the app token header.
     */
    public void refresh(boolean isAll, int speciesType, GroupBean group, int type, String time, String end, ArrayList<String> devices){
        this.isAll = isAll;
        this.speciesType = speciesType;
        this.group = group;
        this.type = type;
        this.time = time;
        this.end = end;
        this.devices = devices;
        String url = HttpServer.GetAnalysisDataBehavior();
        Request<String> request = NoHttp.createStringRequest(url, RequestMethod.POST);
        request.setHeader("X-Druid-Authentication", CamelApp.mInstance.token());

        if (group != null) {
            try {
                DeviceID deviceID = new DeviceID();
                List<String> ids = new ArrayList<>();
                if( group != null) {
                    // This literal group id sends an empty device_ids list and species -1 instead
                    // of a room_id. The change to speciesType affects only this body.
                    if( group .id.equals("全部设备")) {
                        speciesType = -1;
                        deviceID.device_ids = ids;
                    } else {
                        deviceID.room_id = group.id;
                    }
                }
                deviceID.time_start = time;
                deviceID.time_end = end;
                // Type selects time_cell: 0 gives 3 and 1 gives 24. Type 2 gives 90 here and 120
                // in the branch without a group. Other types leave the DeviceID default.
                switch (type) {
                    case 0: deviceID.time_cell = 3; break;
                    case 1: deviceID.time_cell = 24; break;
                    case 2: deviceID.time_cell = 90; break;
                }
                deviceID.species = speciesType;

                String jsonString = JSON.toJSONString(deviceID);
                request.setDefineRequestBodyForJson(jsonString);
            } catch (Exception e) {
            }
        } else {
            DeviceID deviceID = new DeviceID();
            deviceID.species = speciesType;
            deviceID.time_start = time;
            deviceID.time_end = end;
            switch (type) {
                case 0: deviceID.time_cell = 3; break;
                case 1: deviceID.time_cell = 24; break;
                case 2: deviceID.time_cell = 120; break;
            }

            String jsonString = JSON.toJSONString(deviceID);
            request.setDefineRequestBodyForJson(jsonString);
        }
        // Responses go to httpListener, which fills arrays.
        CallServer.getRequestInstance().add(activity, 0, request, httpListener, false, true);
    }

    private HttpListener<String> httpListener = new HttpListener<String>() {

        @Override
        public void onSucceed(int what, Response<String> response) {
            int responseCode = response.getHeaders().getResponseCode();
            // Only a 200 response to a non-HEAD request is parsed. Anything else, including
            // onFailed, leaves the list showing its previous data.
            if (responseCode == 200 && RequestMethod.HEAD != response.request().getRequestMethod()) {
                try {
                    String strResult = response.get();
                    handleData(strResult);
                } catch (Exception e) {
                }
            }
        }

        @Override
        public void onFailed(int what, Response<String> response) {
            int responseCode = response.getHeaders().getResponseCode();
        }
    };

    /**
     * The remaining BaseFragment hooks are empty, so nothing is saved to or restored from the
     * Bundle.
     */
    @Override
    protected void restoreInstance(Bundle savedInstanceState) {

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

    @Override
    protected void initListener(boolean hasRestoreInstance) {

    }

    @Override
    protected void executeDone(boolean hasSavedInstance) {

    }
}
