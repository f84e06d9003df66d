/*
 * Loads three analysis datasets in a fixed chain for one filter and merges them per device into a
 * single list. refresh stores the filter in fields, then refreshActivity posts it. Each successful
 * response is parsed and starts the next request, in the order activity, behavior, loving.
 * Activity and behavior series are paired by device id into AnalysisMixBean rows in mixed, and
 * loving series are then attached to those rows. The adapter holds the same mixed list and
 * switcher array, so it is only told to redraw, never given new data.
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
import com.brivoro.cattle.entity.AnalysisActivityBean;
import com.brivoro.cattle.entity.AnalysisBean;
import com.brivoro.cattle.entity.AnalysisLoveBean;
import com.brivoro.cattle.entity.AnalysisMixBean;
import com.brivoro.cattle.entity.DeviceID;
import com.brivoro.cattle.http.CallServer;
import com.brivoro.cattle.http.HttpListener;
import com.brivoro.cattle.http.HttpServer;
import com.brivoro.cattle.ui.activity.base.BaseFragment;
import com.brivoro.cattle.ui.adapter.AdapterAnalysisActivity;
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
 * Analysis - Activity Fragment
 *
 */
public class FragmentActivity extends BaseFragment {
    /**
     * Views
     */
    private ListView listView;
    /**
     * Its checked state is copied into switcher[0], which the adapter reads when it draws rows.
     */
    private CheckBox cb_1;

    /**
     * Data
     */
    private AdapterAnalysisActivity adapter;
    private View mView;
    /**
     * List instance shared with the adapter; it is cleared and refilled in place by
     * handleAnalysisBehaviorData, with one row per activity series.
     */
    private ArrayList<AnalysisMixBean> mixed = null;
    /**
     * One entry per series parsed from the activity response; its size decides how many rows mixed
     * gets.
     */
    private ArrayList<ArrayList<AnalysisActivityBean>> activitys = null;
    /**
     * Series parsed from the behavior response, matched to rows by device id rather than by
     * position.
     */
    private ArrayList<ArrayList<AnalysisBean>> behaviors = null;
    /**
     * Series parsed from the loving response, attached to rows already built from activitys.
     */
    private ArrayList<ArrayList<AnalysisLoveBean>> loves = null;

    /**
     * Switcher
     */
    private int[] switcher = { 0 };

    /**
     * Families, Groups And Time
     */
    private boolean isAll = false;
    /**
     * Filter from the latest refresh call. The chained behavior and loving requests and the
     * checkbox listener read these fields, so every step of one chain uses the same query.
     */
    private int speciesType = -1;
    private GroupBean group = null;
    private int type = 0;
    private String time = "";
    private String end = "";
    private ArrayList<String> devices = null;

    @Override
    protected View initView(ViewGroup container) {
        mView = getLayoutInflater().inflate(R.layout.fragment_analysis_activity, container, false);

        listView = (ListView) mView.findViewById(R.id.listView);

        cb_1 = (CheckBox) mView.findViewById(R.id.cb_1);
        // switcher is a one-element array passed to the adapter as a reference, so writing a slot
        // here changes what the adapter sees without creating a new adapter.
        cb_1.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    switcher[0] = 1;
                } else {
                    switcher[0] = 0;
                }

                // Reruns the whole activity, behavior, loving chain with the stored filter, which
                // ends in a redraw that uses the new switcher value.
                refresh(isAll, speciesType, group, type, time, end, devices);
            }
        });

        return mView;
    }

    @Override
    protected void initData(boolean hasRestoreInstance) {
        //初始化内存数据
        mixed = new ArrayList<>();
        // These lists are created once and then only cleared and refilled. Replacing one of them,
        // such as mixed, with a new instance would cut it off from the adapter.
        activitys = new ArrayList<>();
        behaviors = new ArrayList<>();
        loves = new ArrayList<>();

        //为列表适配数据
        adapter = new AdapterAnalysisActivity(activity, mixed, switcher);
        // The adapter receives the mixed list and switcher array themselves, so clear and add on
        // mixed followed by notifyDataSetChanged are enough to update the screen.
        listView.setAdapter(adapter);
    }

    /**
     * Saves the filter first because later steps in the chain read the fields instead of these
     * parameters. It sends only the activity request; behavior and loving follow from the
     * responses.
     */
    public void refresh(boolean isAll, int speciesType, GroupBean group, int type, String time, String end, ArrayList<String> devices){
        this.isAll = isAll;
        this.speciesType = speciesType;
        this.group = group;
        this.type = type;
        this.time = time;
        this.end = end;
        this.devices = devices;
        refreshActivity(isAll, speciesType, group, type, time, end, devices);
    }

    /**
     * Builds a JSON body from a DeviceID and posts it with the app token header. A body is built
     * whether or not a group is given.
     */
    public void refreshActivity(boolean isAll, int speciesType, GroupBean group, int type, String time, String end, ArrayList<String> devices) {
        String url = HttpServer.GetAnalysisDataActivity();
        Request<String> request = NoHttp.createStringRequest(url, RequestMethod.POST);
        request.setHeader("X-Druid-Authentication", CamelApp.mInstance.token());

        // With a group, the body is scoped by room, or by an empty device list. Without one, only
        // species and time range are sent.
        if (group != null) {
            try {
                DeviceID deviceID = new DeviceID();
                List<String> ids = new ArrayList<>();
                if( group != null) {
                    // This literal group id selects the empty device_ids list and species -1
                    // instead of a room_id. Changing speciesType here affects only this body, not
                    // the stored field.
                    if( group .id.equals("全部设备")) {
                        speciesType = -1;
                        deviceID.device_ids = ids;
                    } else {
                        deviceID.room_id = group.id;
                    }
                }
                deviceID.time_start = time;
                deviceID.time_end = end;
                // Types 0, 1 and 2 all give time_cell 1. Any other type leaves time_cell at the
                // DeviceID default.
                switch (type) {
                    case 0: deviceID.time_cell = 1; break;
                    case 1: deviceID.time_cell = 1; break;
                    case 2: deviceID.time_cell = 1; break;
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
                case 0: deviceID.time_cell = 1; break;
                case 1: deviceID.time_cell = 1; break;
                case 2: deviceID.time_cell = 1; break;
            }

            String jsonString = JSON.toJSONString(deviceID);
            request.setDefineRequestBodyForJson(jsonString);
        }
        // Responses go to httpAnalysisActivityListener, which continues the chain on success.
        CallServer.getRequestInstance().add(activity, 0, request, httpAnalysisActivityListener, false, false);
    }

    /**
     * Same body as refreshActivity, sent to the behavior endpoint. It is called only from
     * handleActivityData, after at least one activity series was parsed.
     */
    public void refreshBehavior(boolean isAll, int speciesType, GroupBean group, int type, String time, String end, ArrayList<String> devices) {
        String url = HttpServer.GetAnalysisDataBehavior();
        Request<String> request = NoHttp.createStringRequest(url, RequestMethod.POST);
        request.setHeader("X-Druid-Authentication", CamelApp.mInstance.token());

        if (group != null) {
            try {
                DeviceID deviceID = new DeviceID();
                List<String> ids = new ArrayList<>();
                if( group != null) {
                    if( group .id.equals("全部设备")) {
                        speciesType = -1;
                        deviceID.device_ids = ids;
                    } else {
                        deviceID.room_id = group.id;
                    }
                }
                deviceID.time_start = time;
                deviceID.time_end = end;
                switch (type) {
                    case 0: deviceID.time_cell = 1; break;
                    case 1: deviceID.time_cell = 1; break;
                    case 2: deviceID.time_cell = 1; break;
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
                case 0: deviceID.time_cell = 1; break;
                case 1: deviceID.time_cell = 1; break;
                case 2: deviceID.time_cell = 1; break;
            }

            String jsonString = JSON.toJSONString(deviceID);
            request.setDefineRequestBodyForJson(jsonString);
        }
        // Responses go to httpAnalysisBehaviorListener, whose handler builds the mixed rows.
        CallServer.getRequestInstance().add(activity, 0, request, httpAnalysisBehaviorListener, false, true);
    }

    /**
     * Same body again, sent to the loving endpoint. It is called from handleAnalysisBehaviorData
     * once mixed has been rebuilt.
     */
    public void refreshLoving(boolean isAll, int speciesType, GroupBean group, int type, String time, String end, ArrayList<String> devices) {
        String url = HttpServer.GetAnalysisDataLoving();
        Request<String> request = NoHttp.createStringRequest(url, RequestMethod.POST);
        request.setHeader("X-Druid-Authentication", CamelApp.mInstance.token());

        if (group != null) {
            try {
                DeviceID deviceID = new DeviceID();
                List<String> ids = new ArrayList<>();
                if( group != null) {
                    if( group .id.equals("全部设备")) {
                        speciesType = -1;
                        deviceID.device_ids = ids;
                    } else {
                        deviceID.room_id = group.id;
                    }
                }
                deviceID.time_start = time;
                deviceID.time_end = end;
                switch (type) {
                    case 0: deviceID.time_cell = 1; break;
                    case 1: deviceID.time_cell = 1; break;
                    case 2: deviceID.time_cell = 1; break;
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
                case 0: deviceID.time_cell = 1; break;
                case 1: deviceID.time_cell = 1; break;
                case 2: deviceID.time_cell = 1; break;
            }

            String jsonString = JSON.toJSONString(deviceID);
            request.setDefineRequestBodyForJson(jsonString);
        }
        CallServer.getRequestInstance().add(activity, 0, request, httpAnalysisLovingListener, false, false);
    }

    /**
     * Parses only a 200 response to a non-HEAD request. Other codes, failures and parse exceptions
     * do nothing, so the chain stops and the list keeps its previous rows.
     */
    private HttpListener<String> httpAnalysisActivityListener = new HttpListener<String>() {

        @Override
        public void onSucceed(int what, Response<String> response) {
            int responseCode = response.getHeaders().getResponseCode();
            if (responseCode == 200 && RequestMethod.HEAD != response.request().getRequestMethod()) {
                try {
                    String strResult = response.get();
                    handleActivityData(strResult);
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
     * Same gate as the activity listener. If it is not passed, mixed is not rebuilt and no loving
     * request is sent.
     */
    private HttpListener<String> httpAnalysisBehaviorListener = new HttpListener<String>() {

        @Override
        public void onSucceed(int what, Response<String> response) {
            int responseCode = response.getHeaders().getResponseCode();
            if (responseCode == 200 && RequestMethod.HEAD != response.request().getRequestMethod()) {
                try {
                    String strResult = response.get();
                    handleBehaviorData(strResult);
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
     * Ends the chain. Every path, including failure, a non-200 code, HEAD and exceptions, leads to
     * refreshListView, so rows built from activity and behavior appear even without loving data.
     */
    private HttpListener<String> httpAnalysisLovingListener = new HttpListener<String>() {

        @Override
        public void onSucceed(int what, Response<String> response) {
            int responseCode = response.getHeaders().getResponseCode();
            if (responseCode == 200) {
                if (RequestMethod.HEAD == response.request().getRequestMethod()) {
                    refreshListView();
                } else {
                    try {
                        String strResult = response.get();
                        handleLovingData(strResult);
                    } catch (Exception e) {
                        refreshListView();
                    }
                }
            } else {
                refreshListView();
            }
        }

        @Override
        public void onFailed(int what, Response<String> response) {
            int responseCode = response.getHeaders().getResponseCode();
            refreshListView();
        }
    };

    /**
     * 处理分析信息
     * @param content Analysis Response String
     */
    private void handleActivityData(String content) {
        // The response is a JSON array of arrays, and each inner array becomes one series.
        // activitys is cleared before parsing, so a parse error can leave it partly filled.
        JSONArray array = null;
        try {
            activitys.clear();
            array = new JSONArray(content);
            for (int i = 0; i < array.length(); i++) {
                JSONArray object = array.getJSONArray(i);
                ArrayList<AnalysisActivityBean> temp = JSONUtils.getAnalysisActivityArrays(object);
                // A null result from JSONUtils is skipped, so the series count can be lower than
                // the array length.
                if (temp != null) {
                    activitys.add(temp);
                }
            }
            // When no series are parsed, the chain stops here. mixed is emptied and redrawn, and
            // the stale behaviors and loves are left unused.
            if( activitys.size() > 0) {
                refreshBehavior(isAll, speciesType, group, type, time, end, devices);
            } else {
                mixed.clear();
                adapter.setType(type);
                adapter.notifyDataSetChanged();
            }
        } catch (Exception e) {
        }
    }

    private void handleBehaviorData(String content) {
        JSONArray array = null;
        try {
            behaviors.clear();
            array = new JSONArray(content);
            for (int i = 0; i < array.length(); i++) {
                JSONArray object = array.getJSONArray(i);
                ArrayList<AnalysisBean> temp = JSONUtils.getAnalysisArrays(object);
                if (temp != null) {
                    behaviors.add(temp);
                }
            }
        } catch (Exception e) {
        }
        // Runs even if parsing threw, so the rows are still rebuilt from activitys with whatever
        // behaviors holds.
        handleAnalysisBehaviorData();
    }

    /**
     * Builds one row per activity series and gives it the first behavior series with the same
     * device id. The check is a nested loop over both lists.
     */
    private void handleAnalysisBehaviorData() {
        mixed.clear();
        AnalysisMixBean fB;
        for( int i = 0; i < activitys.size(); i++ ) {
            fB = new AnalysisMixBean();
            fB.activitys = activitys.get(i);
            String id0 = "";
            // The device id is taken from element 1 when the series has more than one point,
            // otherwise from element 0. A 3-point series uses point 1, and a 1-point series uses
            // point 0.
            if( fB.activitys.size() > 1 ) {
                id0 = fB.activitys.get(1).device_id;
            } else {
                id0 = fB.activitys.get(0).device_id;
            }
            for( int j = 0; j < behaviors.size(); j++ ) {
                ArrayList<AnalysisBean> temp = behaviors.get(j);
                String id1 = "";
                if( temp.size() > 1 ) {
                    id1 = temp.get(1).device_id;
                } else {
                    id1 = temp.get(0).device_id;
                }
                // The first match wins. A row with no match keeps whatever behaviors value
                // AnalysisMixBean starts with, because this loop never sets it.
                if( id1.equals(id0) ) {
                    fB.behaviors = temp;
                    break;
                }
            }
            // The row is added whether or not a behavior series matched, so mixed.size() always
            // equals activitys.size().
            mixed.add(fB);
        }
        // The next request starts only after mixed is complete, so handleAnalysisLoveData can
        // match against finished rows.
        refreshLoving(isAll, speciesType, group, type, time, end, devices);
    }

    /**
     * Parses like the other handlers. On any exception the list is redrawn with the rows as they
     * are, without new loves.
     */
    private void handleLovingData(String content) {
        JSONArray array = null;
        try {
            loves.clear();
            array = new JSONArray(content);
            for (int i = 0; i < array.length(); i++) {
                JSONArray object = array.getJSONArray(i);
                ArrayList<AnalysisLoveBean> temp = JSONUtils.getAnalysisLoveArrays(object);
                if (temp != null) {
                    loves.add(temp);
                }
            }
            handleAnalysisLoveData();
        } catch (Exception e) {
            refreshListView();
        }
    }

    /**
     * Uses the same device-id key rule as handleAnalysisBehaviorData, but only fills the loves
     * field of existing rows. It never adds or removes rows.
     */
    private void handleAnalysisLoveData() {
        AnalysisMixBean fB;
        for( int i = 0; i < mixed.size(); i++ ) {
            fB = mixed.get(i);
            String id0 = "";
            if( fB.activitys.size() > 1 ) {
                id0 = fB.activitys.get(1).device_id;
            } else {
                id0 = fB.activitys.get(0).device_id;
            }
            for( int j = 0; j < loves.size(); j++ ) {
                ArrayList<AnalysisLoveBean> temp = loves.get(j);
                String id1 = "";
                if( temp.size() > 1 ) {
                    id1 = temp.get(1).device_id;
                } else {
                    id1 = temp.get(0).device_id;
                }
                // A row with no matching loving series is left with its loves field untouched.
                if( id1.equals(id0) ) {
                    fB.loves = temp;
                    break;
                }
            }
        }
        refreshListView();
    }


    /**
     * Passes the stored time-scale type to the adapter before the redraw, so the rows are drawn
     * for the filter that produced them.
     */
    private void refreshListView() {
        adapter.setType(type);
        adapter.notifyDataSetChanged();
    }

    /**
     * The remaining BaseFragment hooks are empty, so this fragment writes nothing to or reads
     * nothing from the saved-instance Bundle.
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
