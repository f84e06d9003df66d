/*
 * Shows a pull-to-refresh list of ODBA range entries and opens a device screen when a row is
 * tapped. The int argument given to newInstance picks one of three list URLs in initData.
 * requestHttp fetches that URL on start and on each pull, and handleData replaces the adapter's
 * contents. A tap fetches that row's device by id through a second listener, and handleDeivceData
 * opens a map or no-map screen depending on the device's coordinates.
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
import com.brivoro.cattle.ui.adapter.AdapterOdbaRange;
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

/**
 * @Description 活动范围界面
 */
public class RangeOdbaFragment extends BaseFragment implements AdapterView.OnItemClickListener {

    private static final String ARG = "arg";
    private ArrayList<ODBARange> arrays;
    private AdapterOdbaRange adapter;
    private PullToRefreshSwipeMenuListView listView;
    private Request<String> request = null;

    /**
     * The default; type values other than 0, 1 and 2 keep this URL.
     */
    String url = HttpServer.GetOdbaRangeDay();
    private View mView;

    /**
     * onRefreshComplete runs after a success, a non-200 status and a failure alike, so the pull
     * indicator always stops.
     */
    private HttpListener<String> httpListener = new HttpListener<String>() {
        @Override
        public void onSucceed(int what, Response<String> response) {
            if (response.getHeaders().getResponseCode() == 200) {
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
     * Only a 200 non-HEAD answer leads anywhere; on failure the tap has no visible result.
     */
    private HttpListener<String> httpDeviceListener = new HttpListener<String>() {
        @Override
        public void onSucceed(int what, Response<String> response) {
            if (response.getHeaders().getResponseCode() == 200) {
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

    @Override
    protected View initView(ViewGroup container) {
        mView = getLayoutInflater().inflate(R.layout.fragment_odba_range, container, false);
        listView = (PullToRefreshSwipeMenuListView) mView.findViewById(R.id.listView);
        listView.setOrientation(LinearLayout.VERTICAL);
        // Only pulling down triggers a refresh, which resends the same list request.
        listView.setMode(PullToRefreshBase.Mode.PULL_DOWN_TO_REFRESH);
        listView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener() {
            @Override
            public void onRefresh(PullToRefreshBase refreshView) {
                requestHttp();
            }
        });
        return mView;
    }


    public static RangeOdbaFragment newInstance(int arg) {
        RangeOdbaFragment fragment = new RangeOdbaFragment();
        Bundle b = new Bundle();
        b.putInt(ARG, arg);
        fragment.setArguments(b);
        return fragment;
    }

    @Override
    protected void initData(boolean hasRestoreInstance) {

        int type = getArguments().getInt(ARG);
        // 0, 1 and 2 select GetOdbaRangeDay, GetOdbaRangeWeek and GetOdbaRangeMonth respectively.
        switch (type) {
            case 0:
                url = HttpServer.GetOdbaRangeDay();
                break;
            case 1:
                url = HttpServer.GetOdbaRangeWeek();

                break;
            case 2:
                url = HttpServer.GetOdbaRangeMonth();

                break;
        }
        arrays = new ArrayList<>();
        // arrays is handed to the adapter, so it must stay the same list object for
        // notifyDataSetChanged to show later changes.
        adapter = new AdapterOdbaRange(activity, arrays);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(this);
        requestHttp();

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
    protected void restoreInstance(Bundle savedInstanceState) {

    }

    @Override
    protected void executeDone(boolean hasSavedInstance) {

    }


    @Override
    public void onSaveInstanceState(Bundle outState) {

    }

    private void requestHttp() {
        // The pull header's last-updated label is set each time a request is sent.
        listView.getLoadingLayoutProxy().setLastUpdatedLabel(DateTimeUtils.getListTime());
        // The token from CamelApp goes in the auth header and a sort header is added; httpListener
        // handles the result.
        request = NoHttp.createStringRequest(url, RequestMethod.GET);
        request.setHeader("X-Druid-Authentication", CamelApp.mInstance.token());
        request.setHeader("X-Result-Sort", "-index");
        CallServer.getRequestInstance().add(activity, 0, request, httpListener, false, false);
    }

    private void handleData(String data) {
        try {
            JSONArray jsonArray = new JSONArray(data);
            arrays.clear();
            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject jsonObject = jsonArray.getJSONObject(i);
                ODBARange odbaRange = JSONUtils.getODBARange(jsonObject);
                if (odbaRange != null) {
                    // arrays is the adapter's backing list, so it is changed in place and then
                    // notifyDataSetChanged is called. It is cleared once the response parses, so
                    // each response replaces what is already listed.
                    arrays.add(odbaRange);
                }
            }
            adapter.notifyDataSetChanged();
        } catch (Exception e) {
            // A body that isn't a JSON array throws before the clear, leaving the previous rows
            // shown.
            e.printStackTrace();
        }
    }


    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The tapped row's item is cast to ODBARange, and its device_id drives the device lookup.
        ODBARange odbaRange = (ODBARange) parent.getItemAtPosition(position);
        getDeviceInfo(odbaRange.device_id);
    }

    private void getDeviceInfo(String id) {
        String url = HttpServer.GetDeviceById(id);
        request = NoHttp.createStringRequest(url, RequestMethod.GET);
        request.setHeader("X-Druid-Authentication", CamelApp.mInstance.token());
        // Reuses the request field; the reply goes to httpDeviceListener rather than the list
        // listener.
        CallServer.getRequestInstance().add(activity, 0, request, httpDeviceListener, true, true);
    }

    private void handleDeivceData(String content) {

        try {
            JSONObject jsonObject = JSON.j().baseparse(content);
            DeviceBean deviceBean = JSONUtils.getAnimalDevice(jsonObject);

            if (deviceBean != null) {
                Intent intent;
                // Both 200 and 0 count as no position. For example, latitude 0 with longitude 120
                // opens AnimalInfoMapNoActivity; the map screen opens only when neither coordinate
                // is 0 or 200.
                if (deviceBean.latitude != 200 && deviceBean.longitude != 200
                        && deviceBean.latitude != 0 && deviceBean.longitude != 0) {
                    intent = new Intent(activity, AnimalInfoMapActivity.class);
                } else {
                    intent = new Intent(activity, AnimalInfoMapNoActivity.class);
                }
                // The whole DeviceBean travels to the next screen under the "ActionRequest-DATA"
                // extra.
                intent.putExtra("ActionRequest-DATA", deviceBean);
                startActivity(intent);
            }
        } catch (Exception e) {

        }
    }
}
