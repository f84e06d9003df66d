/*
 * Lists ODBA range entries for one direction, chosen by the newInstance argument, and opens the
 * selected entry's device on a map screen. initData reads the type, attaches the adapter and
 * fetches, and pull-down refresh repeats the fetch. requestHttp picks the up or down endpoint by
 * type, and httpListener passes the body to handleData, which filters rows by the sign of
 * change_index. A row click calls getDeviceInfo, whose response goes through httpDeviceListener to
 * handleDeivceData, which picks one of two map activities by the device's coordinates.
 */
package com.brivoro.cattle.ui.fragment.rangeodba;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;

import com.brivoro.cattle.R;
import com.brivoro.cattle.app.CamelApp;
import com.brivoro.cattle.entity.DeviceBean;
import com.brivoro.cattle.entity.ODBARange;
import com.brivoro.cattle.http.CallServer;
import com.brivoro.cattle.http.HttpListener;
import com.brivoro.cattle.http.HttpServer;
import com.brivoro.cattle.ui.activity.AnimalInfoMapActivity;
import com.brivoro.cattle.ui.activity.AnimalInfoMapNoActivity;
import com.brivoro.cattle.ui.activity.base.BaseFragment;
import com.brivoro.cattle.ui.adapter.AdapterOdbaRangeCreate;
import com.brivoro.cattle.utils.DateTimeUtils;
import com.brivoro.cattle.utils.JSON;
import com.brivoro.cattle.utils.JSONUtils;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.swipelistview.PullToRefreshSwipeMenuListView;
import com.yanzhenjie.nohttp.NoHttp;
import com.yanzhenjie.nohttp.RequestMethod;
import com.yanzhenjie.nohttp.rest.Request;
import com.yanzhenjie.nohttp.rest.Response;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class RangeOdbaCreateFragment extends BaseFragment implements AdapterView.OnItemClickListener {
    private View mView;
    private static final String ARG = "arg";
    private PullToRefreshSwipeMenuListView listView;
    private AdapterOdbaRangeCreate adapter;
    /**
     * Shared by the list fetch and the device lookup; each call overwrites it with the newest
     * request.
     */
    private Request<String> request = null;
    private ArrayList<ODBARange> arrays;
    int type = -1;//0最大，1最小



    public static RangeOdbaCreateFragment newInstance(int arg) {
        RangeOdbaCreateFragment fragment = new RangeOdbaCreateFragment();
        Bundle bundle = new Bundle();
        bundle.putInt(ARG, arg);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    protected View initView(ViewGroup container) {
        mView = getLayoutInflater().inflate(R.layout.fragment_odba_range_more, container, false);
        listView = (PullToRefreshSwipeMenuListView) mView.findViewById(R.id.listView);
        listView.setOrientation(LinearLayout.VERTICAL);
        // Only pull-down is enabled, and each refresh reloads the whole list with no paging.
        listView.setMode(PullToRefreshBase.Mode.PULL_DOWN_TO_REFRESH);
        listView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener() {
            @Override
            public void onRefresh(PullToRefreshBase refreshView) {
                requestHttp();
            }
        });
        return mView;
    }

    @Override
    protected void initData(boolean hasRestoreInstance) {
        // Must be read before requestHttp, which picks the endpoint from it.
        type = getArguments().getInt(ARG);
        arrays = new ArrayList<>();
        adapter = new AdapterOdbaRangeCreate(activity, arrays);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(this);
        requestHttp();
    }

    @Override
    protected void initListener(boolean hasRestoreInstance) {

    }

    @Override
    protected void restoreInstance(Bundle savedInstanceState) {

    }

    @Override
    protected void executeDone(boolean hasSavedInstance) {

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

    private void requestHttp() {
        // Stamps the pull header with the current time on each fetch, including the first one from
        // initData.
        listView.getLoadingLayoutProxy().setLastUpdatedLabel(DateTimeUtils.getListTime());
        // Only 0 uses the up endpoint; any other value, including 1, uses the down endpoint.
        if (type == 0) {
            request = NoHttp.createStringRequest(HttpServer.GetOdbaRangeMoreUp(), RequestMethod.GET);
        } else {
            request = NoHttp.createStringRequest(HttpServer.GetOdbaRangeMoreDown(), RequestMethod.GET);
        }
        request.setHeader("X-Druid-Authentication", CamelApp.mInstance.token());
        // Asks the server to sort by index in descending order; handleData keeps the order it
        // receives.
        request.setHeader("X-Result-Sort", "-index");
        CallServer.getRequestInstance().add(activity, 0, request, httpListener, false, false);
    }

    private HttpListener<String> httpListener = new HttpListener<String>() {
        @Override
        public void onSucceed(int what, Response<String> response) {
            int responseCode = response.getHeaders().getResponseCode();
            // A non-200 or HEAD response keeps the current rows; the refresh animation ends in
            // every case.
            if (responseCode == 200) {
                if (RequestMethod.HEAD != response.request().getRequestMethod()) {
                    String jsonStr = response.get();
                    handleData(jsonStr);
                }
            }
            listView.onRefreshComplete();
        }

        @Override
        public void onFailed(int what, Response<String> response) {
            listView.onRefreshComplete();
        }
    };

    /**
     * Parsed rows replace the previous contents of arrays.
     */
    private void handleData(String data) {
        try {
            JSONArray jsonArray = new JSONArray(data);
            // Cleared only after the body parses as an array, so a malformed body keeps the old
            // rows. An error partway through the loop leaves the rows added so far, without
            // notifying the adapter.
            arrays.clear();
            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject jsonObject = jsonArray.getJSONObject(i);
                ODBARange odbaRange = JSONUtils.getODBARange(jsonObject);
                // Rows that JSONUtils cannot turn into an ODBARange come back null and are
                // skipped.
                if (odbaRange != null) {
                    // Type 0 keeps a positive change_index and type 1 a negative one. Rows with
                    // change_index 0 are never added, and any other type adds nothing: for
                    // example, a type-2 fragment shows an empty list.
                    if (type == 0 && odbaRange.change_index > 0) {
                        arrays.add(odbaRange);
                    }
                    if (type == 1 && odbaRange.change_index < 0) {
                        arrays.add(odbaRange);
                    }
                }
            }
            adapter.notifyDataSetChanged();
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    private HttpListener<String> httpDeviceListener = new HttpListener<String>() {
        @Override
        public void onSucceed(int what, Response<String> response) {
            int responseCode = response.getHeaders().getResponseCode();
            if (responseCode == 200) {
                if (RequestMethod.HEAD != response.request().getRequestMethod()) {
                    String jsonStr = response.get();
                    handleDeivceData(jsonStr);
                }
            }
        }

        @Override
        public void onFailed(int what, Response<String> response) {
        }
    };

    private void handleDeivceData(String content) {
        try {
            // Any exception while parsing or starting the activity is swallowed, so a bad response
            // opens nothing.
            JSONObject jsonObject = JSON.j().baseparse(content);
            DeviceBean deviceBean = JSONUtils.getAnimalDevice(jsonObject);
            if (deviceBean != null) {
                Intent intent = null;
                // A value of 200 or 0 for either coordinate opens AnimalInfoMapNoActivity; for
                // example, latitude 0 with a normal longitude still does. Only when both
                // coordinates avoid those values does AnimalInfoMapActivity open.
                if (deviceBean.latitude == 200 || deviceBean.longitude == 200 || deviceBean.latitude == 0 || deviceBean.longitude == 0) {
                    intent = new Intent(activity, AnimalInfoMapNoActivity.class);
                } else {
                    intent = new Intent(activity, AnimalInfoMapActivity.class);
                }
                intent.putExtra("ActionRequest-DATA", deviceBean);
                startActivity(intent);
            }
        } catch (Exception e) {
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The clicked row's device_id starts a fresh device fetch, and navigation happens only
        // when that response arrives.
        ODBARange odbaRange = (ODBARange) parent.getItemAtPosition(position);
        getDeviceInfo(odbaRange.device_id);
    }

    private void getDeviceInfo(String id) {
        String url = HttpServer.GetDeviceById(id);
        request = NoHttp.createStringRequest(url, RequestMethod.GET);
        request.setHeader("X-Druid-Authentication", CamelApp.mInstance.token());
        CallServer.getRequestInstance().add(activity, 0, request, httpDeviceListener, false, false);
    }
}
