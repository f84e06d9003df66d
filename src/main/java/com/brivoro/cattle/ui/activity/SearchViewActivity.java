/*
 * Lets the user look up devices by keyword and open the one they pick. Each change to the search
 * box starts a DeviceKeyTask on the thread pool, and the matching DeviceBean list is shown under
 * the box. The tv_search button runs the same task but opens only a result whose mark equals the
 * typed text exactly. A chosen device either goes back to the caller as an EventMapMarker on the
 * default EventBus, when the launching intent carries MAPMARKER, or opens a detail screen picked
 * by its coordinates.
 */
package com.brivoro.cattle.ui.activity;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.brivoro.cattle.R;
import com.brivoro.cattle.entity.DeviceBean;
import com.brivoro.cattle.event.EventMapMarker;
import com.brivoro.cattle.task.DeviceKeyTask;
import com.brivoro.cattle.ui.activity.base.BaseActivity;
import com.brivoro.cattle.ui.adapter.AdapterSearch;
import com.brivoro.cattle.ui.impl.ToolBarClick;
import com.brivoro.cattle.utils.StringUtils;

import java.util.ArrayList;

import org.greenrobot.eventbus.EventBus;

public class SearchViewActivity extends BaseActivity implements  AdapterView.OnItemClickListener, ToolBarClick {

    /**
     * Extra key whose presence alone is checked in the launching intent; its value is never read.
     */
    public static final String MAPMARKER = "MAPMARKER";
    private boolean isEdit = true;
    private EditText et_search;

    private ListView listview;

    @Override
    protected void initView(Bundle savedInstanceState) {
        setContentView(R.layout.activity_search_view);
        setToolBar();

        this.findViewById(R.id.tv_search).setOnClickListener(this);

        et_search = (EditText) this.findViewById(R.id.et_search);
        et_search.setFocusable(true);
        et_search.addTextChangedListener(new TextWatcher() {

            @Override
            public void beforeTextChanged(CharSequence s, int start,
                                          int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before,
                                      int count) {
                // Reads the field rather than s and trims it, so whitespace-only input hides the
                // list instead of sending a query.
                String input = et_search.getText().toString().trim();
                if (input.length() == 0) {
                    clearAdapter(false);
                } else {
                    onResult(input);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        et_search.setOnEditorActionListener(new TextView.OnEditorActionListener() {

            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Returning true consumes the search action or Enter key, but no query starts
                // here; only the tv_search click runs search().
                return actionId == EditorInfo.IME_ACTION_SEARCH
                        || (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER);
            }
        });


        listview = (ListView) this.findViewById(R.id.listview);
        listview.setOnItemClickListener(this);
    }

    @Override
    protected void initToolBar() {
        setBarStyle(getResources().getDrawable(R.drawable.selector_back_arrow), "搜索", "", null, visible, visible, invisible, gone);
        setToolbarClick(this);
    }

    @Override
    protected void initData() {

    }

    /**
     * Installs an adapter over an empty list and hides the list; used for empty input, empty
     * results and failed lookups.
     */
    private void clearAdapter(boolean isOpen) {
        ArrayList<DeviceBean> listString = new ArrayList<>();
        AdapterSearch aAdapter = new AdapterSearch(activity, listString);
        setAdapter(aAdapter);
        listview.setVisibility(View.GONE);
    }

    /**
     * The adapter is attached first and then notified, so the list redraws from the new data
     * straight away.
     */
    private void setAdapter(AdapterSearch aAdapter) {
        listview.setAdapter(aAdapter);
        aAdapter.notifyDataSetChanged();
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    private void onResult(String keyword) {
        // Each keystroke starts its own task, and results can come back out of order, so each
        // callback compares this captured keyword with the current trimmed text and drops itself
        // on a mismatch. For example, if "12" answers after "123" was typed, the "12" results are
        // ignored.
        final String input = keyword;
        DeviceKeyTask.IDeviceKeyTask iDeviceKeyTask = new DeviceKeyTask.IDeviceKeyTask() {
            @Override
            public void successKey(ArrayList<DeviceBean> data) {
                if (!input.equals(et_search.getText().toString().trim())) {
                    return;
                }
                if (data.size() > 0) {
                    listview.setVisibility(View.VISIBLE);
                    AdapterSearch aAdapter = new AdapterSearch(activity, data);
                    setAdapter(aAdapter);
                    // The adapter is given the query after it is attached; it receives the same
                    // string that was sent to the task.
                    aAdapter.setTargetText(input);
                } else {
                    clearAdapter(false);
                }
            }

            @Override
            public void failedKey() {
                if (!input.equals(et_search.getText().toString().trim())) {
                    return;
                }
                clearAdapter(false);
            }
        };
        DeviceKeyTask deviceKeyTask = new DeviceKeyTask(keyword, iDeviceKeyTask);
        // THREAD_POOL_EXECUTOR lets several keyword tasks run at once, which is why the callbacks
        // above check for stale results.
        deviceKeyTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    @Override
    protected void clickListener(View v) {
        switch (v.getId()) {
            case R.id.tv_search:
                search();
                break;
        }
    }

    /**
     * 根据标识搜索
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    private void search() {
        // Unlike onResult, the callbacks below do not check whether the text has changed since the
        // request was sent.
        final String text = et_search.getText().toString().trim();
        if (!StringUtils.isEmpty(text)) {
            DeviceKeyTask.IDeviceKeyTask iDeviceKeyTask = new DeviceKeyTask.IDeviceKeyTask() {
                @Override
                public void successKey(ArrayList<DeviceBean> data) {
                    // i is declared outside the loop so it can be read afterwards: a match breaks
                    // with i below the size, and no match leaves i equal to it. An empty list
                    // gives 0 == 0, so the toast is shown.
                    int i;
                    for (i = 0; i < data.size(); i++) {
                        DeviceBean deviceBean = data.get(i);
                        // Concatenating with "" turns mark into a String for an exact,
                        // case-sensitive match; a null mark becomes "null".
                        String mark = deviceBean.mark + "";
                        if (mark.equals(text)) {
                            gotoDeviceInfo(deviceBean);
                            break;
                        }
                    }
                    if (i == data.size())
                        toast("未搜索到设备");
                }

                @Override
                public void failedKey() {
                    toast("未搜索到设备");
                }
            };
            DeviceKeyTask deviceKeyTask = new DeviceKeyTask(text, iDeviceKeyTask);
            deviceKeyTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Reads the row straight from the adapter, so it is the same DeviceBean instance that the
        // current search returned.
        DeviceBean gps = (DeviceBean) parent.getItemAtPosition(position);
        gotoDeviceInfo(gps);
    }

    private void gotoDeviceInfo(DeviceBean deviceBean) {
        // In map mode only the id travels in the event, and the activity closes at once.
        if (getIntent().hasExtra(MAPMARKER)) {
            EventMapMarker eventMapMarker = new EventMapMarker();
            eventMapMarker.id = deviceBean.id;
            EventBus.getDefault().post(eventMapMarker);
            finish();
        } else {
            Intent intent;
            // If either coordinate equals 200 or 0, AnimalInfoMapNoActivity opens; otherwise
            // AnimalInfoMapActivity opens. For example, latitude 0 with longitude 35 goes to the
            // No variant.
            if (deviceBean.latitude != 200 && deviceBean.longitude != 200 &&
                    deviceBean.latitude != 0 && deviceBean.longitude != 0) {
                intent = new Intent(activity, AnimalInfoMapActivity.class);
            } else {
                intent = new Intent(activity, AnimalInfoMapNoActivity.class);
            }
            // The receiving screen must read the bean under this same key.
            intent.putExtra("ActionRequest-DATA", deviceBean);
            startActivity(intent);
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

    /**
     * toggleSoftInput flips the keyboard's current state; HIDE_NOT_ALWAYS is the hide flag it is
     * given.
     */
    public static void hideInputMethod(Activity activity) {
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.toggleSoftInput(0,InputMethodManager.HIDE_NOT_ALWAYS);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }
}
