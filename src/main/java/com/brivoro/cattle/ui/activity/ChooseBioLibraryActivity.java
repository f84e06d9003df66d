/*
 * Lists bio records from a second list URL in one unpaged request and lets the user pick one,
 * which is posted on EventBus when the screen closes. AdapterBio gets this activity as its
 * IChoseBio listener and calls back into choose, which stores the ticked row in curBioBean.
 * onDestroy posts that choice, possibly null, as an EventChooseCamel before unregistering. An
 * EventBio clears the list and loads it again, because handleData only appends.
 */
package com.brivoro.cattle.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;

import com.brivoro.cattle.R;
import com.brivoro.cattle.app.CamelApp;
import com.brivoro.cattle.entity.BioBean;
import com.brivoro.cattle.event.EventBio;
import com.brivoro.cattle.event.EventChooseCamel;
import com.brivoro.cattle.http.CallServer;
import com.brivoro.cattle.http.HttpListener;
import com.brivoro.cattle.http.HttpServer;
import com.brivoro.cattle.ui.activity.base.BaseActivity;
import com.brivoro.cattle.ui.adapter.AdapterBio;
import com.brivoro.cattle.ui.impl.ToolBarClick;
import com.elbelix.library.StatusBarUtil;
import com.yanzhenjie.nohttp.NoHttp;
import com.yanzhenjie.nohttp.RequestMethod;
import com.yanzhenjie.nohttp.rest.Request;
import com.yanzhenjie.nohttp.rest.Response;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.json.JSONArray;
import org.json.JSONObject;

public class ChooseBioLibraryActivity extends BaseActivity implements ToolBarClick,
        AdapterBio.IChoseBio {
    private ListView listView;
    private ArrayList<BioBean> arrays = null;
    private int count;
    private Request<String> request;
    private AdapterBio adapter;
    /**
     * Row picked through choose and read by notifyEvent on destroy; it is null if nothing is
     * ticked.
     */
    private BioBean curBioBean;

    @Override
    protected void initView(Bundle savedInstanceState) {
        setContentView(R.layout.activity_bio_library_infos);
        listView = (ListView) findViewById(R.id.listView);
        setToolBar();

        EventBus.getDefault().register(this);
    }

    @Override
    protected void initToolBar() {
        StatusBarUtil.setColor(this, getResources().getColor(R.color.text_black_32), 0);
        setBarStyle(getResources().getDrawable(R.drawable.selector_back_arrow), "生物信息库", "新增", null, visible, visible, visible, gone);

        setToolbarClick(this);
    }

    @Override
    protected void initData() {
        arrays = new ArrayList<BioBean>();
        // Passing this as the listener lets the adapter call choose. listView comes from initView,
        // which must run first.
        adapter = new AdapterBio(activity, arrays, this);
        listView.setAdapter(adapter);
        request();
    }

    @Override
    protected void clickListener(View v) {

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
        Intent intent = new Intent(activity, AddBioActivity.class);
        startActivity(intent);
    }

    @Subscribe()
    public void OnEventBio(EventBio eventBio) {
        // Cleared first because handleData appends without clearing; without this, a reload would
        // show every row twice.
        arrays.clear();
        request();
    }

    /**
     * Sends no limit or offset headers, so one request fetches whatever the server returns for
     * this URL.
     */
    private void request() {
        String url = HttpServer.GetListUnBios();
        request = NoHttp.createStringRequest(url, RequestMethod.GET);
        request.setHeader("X-Druid-Authentication", CamelApp.mInstance.token());

        CallServer.getRequestInstance().add(activity, 0, request, httpListener, true, true);
    }


    /**
     * Only 200 replies to non-HEAD requests are parsed; failures are ignored, leaving the list as
     * it was.
     */
    private HttpListener<String> httpListener = new HttpListener<String>() {
        @Override
        public void onSucceed(int what, Response<String> response) {
            int responseCode = response.getHeaders().getResponseCode();
            if (responseCode == 200) {
                if (RequestMethod.HEAD != response.request().getRequestMethod()) {
                    List<String> counts = response.getHeaders().getValues("X-Result-Count");
                    count = Integer.parseInt(counts.get(0));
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
     * Uses the same field mapping and defaults as the paged library screen, without mark. Parsing
     * stops at the first bad row and keeps the rows already added, and in that case the adapter is
     * not notified.
     */
    private void handleData(String content) {
        try {
            JSONArray jsonArray = new JSONArray(content);
            for (int i = 0; i < jsonArray.length(); i++) {
                BioBean bioBean = new BioBean();
                JSONObject jsonObject = jsonArray.getJSONObject(i);
                String id = jsonObject.getString("id");
                bioBean.id = id;
                String device_id = "";
                if (jsonObject.has("device_id")) {
                    device_id = jsonObject.getString("device_id");
                }
                bioBean.device_id = device_id;
                String uuid = "";
                if (jsonObject.has("uuid")) {
                    uuid = jsonObject.getString("uuid");
                }
                bioBean.uuid = uuid;
                String nickname = "";
                if (jsonObject.has("nickname")) {
                    nickname = jsonObject.getString("nickname");
                }
                bioBean.nickname = nickname;
                String birth_date = "";
                if (jsonObject.has("birth_date")) {
                    birth_date = jsonObject.optString("birth_date");
                }
                bioBean.birth_date = birth_date;
                int gender = -4;
                if (jsonObject.has("gender")) {
                    gender = jsonObject.optInt("gender");
                }
                bioBean.gender = gender;
                int weight = 0;
                if (jsonObject.has("weight")) {
                    weight = jsonObject.optInt("weight");
                }
                bioBean.weight = weight;
                int height = 0;
                if (jsonObject.has("height")) {
                    height = jsonObject.optInt("height");
                }
                bioBean.height = height;
                int bust = 0;
                if (jsonObject.has("bust")) {
                    bust = jsonObject.optInt("bust");
                }
                bioBean.bust = bust;
                int cannon = 0;
                if (jsonObject.has("cannon")) {
                    cannon = jsonObject.optInt("cannon");
                }
                bioBean.cannon = cannon;
                String coat_color = "";
                if (jsonObject.has("coat_color")) {
                    coat_color = jsonObject.optString("coat_color");
                }
                bioBean.coat_color = coat_color;
                String description = "";
                if (jsonObject.has("description")) {
                    description = jsonObject.getString("description");
                }
                bioBean.description = description;
                arrays.add(bioBean);

            }
            adapter.notifyDataSetChanged();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Walks the adapter's state map of row index to ticked flag and takes the item of a true
     * entry. If several entries are true, the one reached last in the map's iteration order wins.
     */
    @Override
    public void choose() {
        AdapterBio adapterBio = adapter;
        BioBean bioBean = null;
        HashMap<Integer, Boolean> state = adapterBio.state;
        for(Iterator<Map.Entry<Integer, Boolean>> iter = state.entrySet().iterator(); iter.hasNext();){
            Map.Entry<Integer, Boolean> entry = iter.next();
            Integer key = entry.getKey();
            Boolean val = entry.getValue();
            if (val) {
                bioBean = (BioBean) adapterBio.getItem(key);
            }
        }

        // With nothing selected, curBioBean is cleared, so an unticked row is not chosen.
        updateAddUI(bioBean);
    }



    private void updateAddUI(BioBean bioBean) {
        curBioBean = bioBean;
    }

    /**
     * Posts the current choice even when it is null, so listeners also learn that nothing was
     * picked.
     */
    private void notifyEvent(){
        EventChooseCamel eventChooseCamel = new EventChooseCamel();
        eventChooseCamel.bioBean = curBioBean;
        EventBus.getDefault().post(eventChooseCamel);
    }

    /**
     * notifyEvent runs before unregistering and before super.onDestroy, so the choice is posted
     * each time this screen is destroyed, including after leftImgClick calls finish.
     */
    @Override
    protected void onDestroy() {
        notifyEvent();
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }
}
