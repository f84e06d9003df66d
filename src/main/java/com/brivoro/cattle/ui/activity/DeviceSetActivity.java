/*
 * A device settings screen that loads one device's sampling and voltage configuration from the
 * server, shows it, lets the user edit it and sends it back. The layout and view lookups come
 * first; initData then wires the three group switches and seven pick-list popups and fetches the
 * current settings when the launching intent carries a DeviceBean. A successful GET is parsed into
 * a SettingBean and pushed into the views, and a preset label is chosen by matching exact values.
 * The toolbar's right text reads the views back into a JSON body and sends it as a PUT; only a 201
 * reply closes the screen.
 */
package com.brivoro.cattle.ui.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.brivoro.cattle.R;
import com.brivoro.cattle.app.CamelApp;
import com.brivoro.cattle.entity.DeviceBean;
import com.brivoro.cattle.entity.SettingBean;
import com.brivoro.cattle.http.CallServer;
import com.brivoro.cattle.http.HttpListener;
import com.brivoro.cattle.http.HttpServer;
import com.brivoro.cattle.ui.activity.base.BaseActivity;
import com.brivoro.cattle.ui.impl.ToolBarClick;
import com.brivoro.cattle.ui.view.SwitchView;
import com.brivoro.cattle.ui.widgets.dialog.IClickListener;
import com.brivoro.cattle.ui.widgets.dialog.PopuSetListView;
import com.brivoro.cattle.utils.L;
import com.brivoro.cattle.utils.StringUtils;
import com.brivoro.cattle.utils.config.ShareConfig;
import com.google.gson.JsonObject;
import com.yanzhenjie.nohttp.NoHttp;
import com.yanzhenjie.nohttp.RequestMethod;
import com.yanzhenjie.nohttp.rest.Request;
import com.yanzhenjie.nohttp.rest.Response;

import org.json.JSONObject;

public class DeviceSetActivity extends BaseActivity implements ToolBarClick {

    private TextView tv_set_mode;
    private SwitchView sv_env_mode;
    private TextView tv_set_env_t;
    private TextView tv_set_env_v;
    private SwitchView sv_act_mode;
    private TextView tv_set_act_t;
    private TextView tv_set_act_v;
    private SwitchView sv_gps_mode;
    private TextView tv_set_gps_t;
    private TextView tv_set_gps_v;
    private RelativeLayout rl_pop_set_mode;
    private RelativeLayout rl_pop_env_t;
    private RelativeLayout rl_pop_env_v;
    private RelativeLayout rl_pop_act_t;
    private RelativeLayout rl_pop_act_v;
    private RelativeLayout rl_pop_gps_t;
    private RelativeLayout rl_pop_gps_v;
    private RelativeLayout rl_pop_set_mode_click;
    private RelativeLayout rl_pop_env_t_click;
    private RelativeLayout rl_pop_env_v_click;
    private RelativeLayout rl_pop_act_t_click;
    private RelativeLayout rl_pop_act_v_click;
    private RelativeLayout rl_pop_gps_t_click;
    private RelativeLayout rl_pop_gps_v_click;
    private PopuSetListView pop_set_mode;
    private PopuSetListView pop_env_t;
    private PopuSetListView pop_env_v;
    private PopuSetListView pop_act_t;
    private PopuSetListView pop_act_v;
    private PopuSetListView pop_gps_t;
    private PopuSetListView pop_gps_v;

    @Override
    protected void initView(Bundle bundle) {
        // The layout must be set before any findViewById runs, because every view field below is
        // looked up from it.
        setContentView(R.layout.activity_device_setting);
        setToolBar();

    }

    @Override
    protected void initToolBar() {
        // The right-hand text "修改" is the save action: tapping it reaches rightTextClick, which
        // builds and sends the update.
        setBarStyle(getResources().getDrawable(R.drawable.selector_back_arrow), "设备配置", "修改", null, visible, visible, visible, gone);
        setToolbarClick(this);

        // Every view field is bound here, and initData dereferences these fields without null
        // checks, so it relies on this method having run first. The "_click" rows get this
        // activity as their listener so that clickListener can open their popups, while the plain
        // rl_pop_* layouts are only the anchors handed to PopuSetListView.
        tv_set_mode = (TextView) findViewById(R.id.tv_set_mode);
        rl_pop_set_mode_click = (RelativeLayout) findViewById(R.id.rl_pop_set_mode_click);
        rl_pop_set_mode_click.setOnClickListener(this);
        rl_pop_set_mode = (RelativeLayout) findViewById(R.id.rl_pop_set_mode);

        //环温
        tv_set_env_t = (TextView) findViewById(R.id.tv_set_env_t);
        tv_set_env_v = (TextView) findViewById(R.id.tv_set_env_v);
        rl_pop_env_t_click = (RelativeLayout) findViewById(R.id.rl_pop_env_t_click);
        rl_pop_env_t_click.setOnClickListener(this);
        rl_pop_env_v_click = (RelativeLayout) findViewById(R.id.rl_pop_env_v_click);
        rl_pop_env_v_click.setOnClickListener(this);
        rl_pop_env_t = (RelativeLayout) findViewById(R.id.rl_pop_env_t);
        rl_pop_env_v = (RelativeLayout) findViewById(R.id.rl_pop_env_v);
        sv_env_mode = (SwitchView) findViewById(R.id.sv_env_mode);

        //活动
        tv_set_act_t = (TextView) findViewById(R.id.tv_set_act_t);
        tv_set_act_v = (TextView) findViewById(R.id.tv_set_act_v);
        rl_pop_act_t_click = (RelativeLayout) findViewById(R.id.rl_pop_act_t_click);
        rl_pop_act_t_click.setOnClickListener(this);
        rl_pop_act_v_click = (RelativeLayout) findViewById(R.id.rl_pop_act_v_click);
        rl_pop_act_v_click.setOnClickListener(this);
        rl_pop_act_t = (RelativeLayout) findViewById(R.id.rl_pop_act_t);
        rl_pop_act_v = (RelativeLayout) findViewById(R.id.rl_pop_act_v);
        sv_act_mode = (SwitchView) findViewById(R.id.sv_act_mode);

        //定位
        tv_set_gps_t = (TextView) findViewById(R.id.tv_set_gps_t);
        tv_set_gps_v = (TextView) findViewById(R.id.tv_set_gps_v);
        rl_pop_gps_t_click = (RelativeLayout) findViewById(R.id.rl_pop_gps_t_click);
        rl_pop_gps_t_click.setOnClickListener(this);
        rl_pop_gps_v_click = (RelativeLayout) findViewById(R.id.rl_pop_gps_v_click);
        rl_pop_gps_v_click.setOnClickListener(this);
        rl_pop_gps_t = (RelativeLayout) findViewById(R.id.rl_pop_gps_t);
        rl_pop_gps_v = (RelativeLayout) findViewById(R.id.rl_pop_gps_v);
        sv_gps_mode = (SwitchView) findViewById(R.id.sv_gps_mode);

    }

    /**
     * Touches only the six clickable rows, not the text views or switches, so it controls whether
     * the time and threshold popups can open. A disabled view does not deliver clicks, so
     * clickListener never sees those rows while they are off.
     */
    private void enableSelfDefine(boolean enable) {
        rl_pop_env_t_click.setEnabled(enable);
        rl_pop_env_v_click.setEnabled(enable);
        rl_pop_act_t_click.setEnabled(enable);
        rl_pop_act_v_click.setEnabled(enable);
        rl_pop_gps_t_click.setEnabled(enable);
        rl_pop_gps_v_click.setEnabled(enable);
    }

    @Override
    protected void initData() {
        // Each group switch enables or disables its own two text views and two rows together, then
        // calls toggleSwitch to move the switch to the new state. The env, act and gps listeners
        // repeat this pattern for their own views.
        sv_env_mode.setOnStateChangedListener(new SwitchView.OnStateChangedListener() {
            @Override
            public void toggleToOn(SwitchView view) {
                tv_set_env_t.setEnabled(true);
                tv_set_env_v.setEnabled(true);
                rl_pop_env_t_click.setEnabled(true);
                rl_pop_env_v_click.setEnabled(true);
                view.toggleSwitch(true);
            }

            @Override
            public void toggleToOff(SwitchView view) {
                tv_set_env_t.setEnabled(false);
                tv_set_env_v.setEnabled(false);
                rl_pop_env_t_click.setEnabled(false);
                rl_pop_env_v_click.setEnabled(false);
                view.toggleSwitch(false);
            }
        });

        sv_act_mode.setOnStateChangedListener(new SwitchView.OnStateChangedListener() {
            @Override
            public void toggleToOn(SwitchView view) {
                tv_set_act_t.setEnabled(true);
                tv_set_act_v.setEnabled(true);
                rl_pop_act_t_click.setEnabled(true);
                rl_pop_act_v_click.setEnabled(true);
                view.toggleSwitch(true);
            }

            @Override
            public void toggleToOff(SwitchView view) {
                tv_set_act_t.setEnabled(false);
                tv_set_act_v.setEnabled(false);
                rl_pop_act_t_click.setEnabled(false);
                rl_pop_act_v_click.setEnabled(false);
                view.toggleSwitch(false);
            }
        });

        // The GPS switch is disabled, so the user cannot flip it; only the preset branches and
        // settingSwitch change its state through setOpened.
        sv_gps_mode.setEnabled(false);
        sv_gps_mode.setOnStateChangedListener(new SwitchView.OnStateChangedListener() {
            @Override
            public void toggleToOn(SwitchView view) {
                tv_set_gps_t.setEnabled(true);
                tv_set_gps_v.setEnabled(true);
                rl_pop_gps_t_click.setEnabled(true);
                rl_pop_gps_v_click.setEnabled(true);
                view.toggleSwitch(true);
            }

            @Override
            public void toggleToOff(SwitchView view) {
                tv_set_gps_t.setEnabled(false);
                tv_set_gps_v.setEnabled(false);
                rl_pop_gps_t_click.setEnabled(false);
                rl_pop_gps_v_click.setEnabled(false);
                view.toggleSwitch(false);
            }
        });

        // Choosing a preset writes fixed entries from the ShareConfig arrays into all six fields
        // and sets the three switches. The fixed indexes require envTime to hold at least 10
        // entries and gpsTime at least 9, or the lookup throws. Only "自定义模式" re-enables the rows;
        // every other preset disables them after opening the switches, so its values can be seen
        // but not picked.
        pop_set_mode = new PopuSetListView(activity, rl_pop_set_mode, new IClickListener() {
            @Override
            public void onClick(Object object) {
                String mode = (String) object;
                tv_set_mode.setText(mode);
                // A label that matches no case only updates tv_set_mode and leaves the fields and
                // switches unchanged.
                switch (mode) {
                    case "自定义模式":
                        tv_set_env_t.setText(ShareConfig.SettingParameter.envTime[0]);
                        tv_set_act_t.setText(getString(R.string.default_value));
                        tv_set_gps_t.setText(ShareConfig.SettingParameter.gpsTime[1]);
                        tv_set_env_v.setText(ShareConfig.SettingParameter.envThreshold[0]);
                        tv_set_act_v.setText(ShareConfig.SettingParameter.actThreshold[0]);
                        tv_set_gps_v.setText(ShareConfig.SettingParameter.gpsThreshold[2]);
                        sv_env_mode.setOpened(true);
                        sv_act_mode.setOpened(true);
                        sv_gps_mode.setOpened(true);
                        enableSelfDefine(true);
                        break;
                    case "实时模式":
                        tv_set_env_t.setText(ShareConfig.SettingParameter.envTime[1]);
                        tv_set_act_t.setText(ShareConfig.SettingParameter.actTime[0]);
                        tv_set_gps_t.setText(ShareConfig.SettingParameter.gpsTime[8]);
                        tv_set_env_v.setText(ShareConfig.SettingParameter.envThreshold[0]);
                        tv_set_act_v.setText(ShareConfig.SettingParameter.actThreshold[0]);
                        tv_set_gps_v.setText(ShareConfig.SettingParameter.gpsThreshold[2]);
                        sv_env_mode.setOpened(true);
                        sv_act_mode.setOpened(true);
                        sv_gps_mode.setOpened(true);
                        enableSelfDefine(false);
                        break;
                    case "标准模式":
                        tv_set_env_t.setText(ShareConfig.SettingParameter.envTime[9]);
                        tv_set_act_t.setText(ShareConfig.SettingParameter.actTime[0]);
                        tv_set_gps_t.setText(ShareConfig.SettingParameter.gpsTime[8]);
                        tv_set_env_v.setText(ShareConfig.SettingParameter.envThreshold[0]);
                        tv_set_act_v.setText(ShareConfig.SettingParameter.actThreshold[0]);
                        tv_set_gps_v.setText(ShareConfig.SettingParameter.gpsThreshold[2]);
                        sv_env_mode.setOpened(true);
                        sv_act_mode.setOpened(true);
                        sv_gps_mode.setOpened(true);
                        enableSelfDefine(false);
                        break;
                    case "省电模式":
                        tv_set_env_t.setText(ShareConfig.SettingParameter.envTime[6]);
                        tv_set_act_t.setText(getString(R.string.default_value));
                        tv_set_gps_t.setText(ShareConfig.SettingParameter.gpsTime[8]);
                        tv_set_env_v.setText(ShareConfig.SettingParameter.envThreshold[0]);
                        tv_set_act_v.setText(ShareConfig.SettingParameter.actThreshold[0]);
                        tv_set_gps_v.setText(ShareConfig.SettingParameter.gpsThreshold[2]);
                        sv_env_mode.setOpened(true);
                        // In this preset the act switch is closed, but enableSelfDefine does not
                        // touch tv_set_act_t or tv_set_act_v, so their enabled state is whatever
                        // it was before.
                        sv_act_mode.setOpened(false);
                        sv_gps_mode.setOpened(true);
                        enableSelfDefine(false);
                        break;
                    case "待机模式":
                        tv_set_env_t.setText(getString(R.string.default_value));
                        tv_set_act_t.setText(getString(R.string.default_value));
                        tv_set_gps_t.setText(ShareConfig.SettingParameter.gpsTime[8]);
                        tv_set_env_v.setText(ShareConfig.SettingParameter.envThreshold[0]);
                        tv_set_act_v.setText(ShareConfig.SettingParameter.actThreshold[0]);
                        tv_set_gps_v.setText(ShareConfig.SettingParameter.gpsThreshold[2]);
                        sv_env_mode.setOpened(false);
                        sv_act_mode.setOpened(false);
                        sv_gps_mode.setOpened(true);
                        enableSelfDefine(false);
                        break;
                }
            }
        }, ShareConfig.SettingParameter.setMode);

        // Each remaining popup lists one ShareConfig array and writes the chosen string straight
        // into its own text view. That text is parsed back to a number only when the user saves.
        pop_env_t = new PopuSetListView(activity, rl_pop_env_t, new IClickListener() {
            @Override
            public void onClick(Object object) {
                String mode = (String) object;
                tv_set_env_t.setText(mode);
            }
        }, ShareConfig.SettingParameter.envTime);
        pop_env_v = new PopuSetListView(activity, rl_pop_env_v, new IClickListener() {
            @Override
            public void onClick(Object object) {
                String mode = (String) object;
                tv_set_env_v.setText(mode);
            }
        }, ShareConfig.SettingParameter.envThreshold);
        pop_act_t = new PopuSetListView(activity, rl_pop_act_t, new IClickListener() {
            @Override
            public void onClick(Object object) {
                String mode = (String) object;
                tv_set_act_t.setText(mode);
            }
        }, ShareConfig.SettingParameter.actTime);
        pop_act_v = new PopuSetListView(activity, rl_pop_act_v, new IClickListener() {
            @Override
            public void onClick(Object object) {
                String mode = (String) object;
                tv_set_act_v.setText(mode);
            }
        }, ShareConfig.SettingParameter.actThreshold);
        pop_gps_t = new PopuSetListView(activity, rl_pop_gps_t, new IClickListener() {
            @Override
            public void onClick(Object object) {
                String mode = (String) object;
                tv_set_gps_t.setText(mode);
            }
        }, ShareConfig.SettingParameter.gpsTime);
        pop_gps_v = new PopuSetListView(activity, rl_pop_gps_v, new IClickListener() {
            @Override
            public void onClick(Object object) {
                String mode = (String) object;
                tv_set_gps_v.setText(mode);
            }
        }, ShareConfig.SettingParameter.gpsThreshold);
        // The settings are fetched only when this extra is present. Without it, deviceBean stays
        // null and the screen keeps the defaults set up above.
        if (getIntent().hasExtra("ActionRequest-DATA")) {
            deviceBean = (DeviceBean) getIntent().getSerializableExtra("ActionRequest-DATA");
            getSettingInfo(deviceBean.id);
        }
    }

    @Override
    protected void clickListener(View v) {
        // Each row id maps to its popup. Views not listed here are ignored.
        switch (v.getId()) {
            case R.id.rl_pop_set_mode_click:
                pop_set_mode.show();
                break;
            case R.id.rl_pop_env_t_click:
                pop_env_t.show();
                break;
            case R.id.rl_pop_env_v_click:
                pop_env_v.show();
                break;
            case R.id.rl_pop_act_t_click:
                pop_act_t.show();
                break;
            case R.id.rl_pop_act_v_click:
                pop_act_v.show();
                break;
            case R.id.rl_pop_gps_t_click:
                pop_gps_t.show();
                break;
            case R.id.rl_pop_gps_v_click:
                pop_gps_v.show();
                break;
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
        updateSetting();
    }

    //    需要设备ID
    private Request<String> request = null;
    /**
     * Set from the intent extra in initData; its id builds both the fetch URL and the update URL.
     */
    private DeviceBean deviceBean;

    /**
     * Sends an authenticated GET for this device's settings with the app token in the
     * X-Druid-Authentication header. The reply arrives in httpListener with what = 0.
     */
    private void getSettingInfo(String id) {
        String url = HttpServer.GetDeviceSetting(id);
        request = NoHttp.createStringRequest(url, RequestMethod.GET);
        request.setHeader("X-Druid-Authentication", CamelApp.mInstance.token());
        CallServer.getRequestInstance().add(activity, 0, request, httpListener, false, true);
    }

    /**
     * Only a 200 reply to a non-HEAD request is parsed. Other codes and transport failures are
     * dropped without any message, leaving the screen with its initData state.
     */
    private HttpListener<String> httpListener = new HttpListener<String>() {
        @Override
        public void onSucceed(int what, Response<String> response) {
            int code = response.getHeaders().getResponseCode();//服务器响应码
            if (code == 200 && RequestMethod.HEAD != response.request().getRequestMethod()) {
                String ss = response.get();
                L.i(ss);
                parseSettingInfo(ss);
            }
        }

        @Override
        public void onFailed(int what, Response<String> response) {

        }
    };

    /**
     * Holds the most recently parsed settings; each successful parse replaces it.
     */
    SettingBean settingBean = null;

    /**
     * Every key except "mark" is read with a throwing getter. One missing or mistyped key aborts
     * the whole parse, an error is shown and the screen keeps its initData layout. "mark"
     * is optional and defaults to 0.
     */
    private void parseSettingInfo(String s) {
        try {
            // Any exception in this block, including a body that is not a JSON object, lands in
            // the catch below.
            JSONObject jsonObject = new JSONObject(s);
            settingBean = new SettingBean();
            settingBean.id = jsonObject.getString("id");
            settingBean.device_id = jsonObject.getString("device_id");
            settingBean.uuid = jsonObject.getString("uuid");
            settingBean.updated_at = jsonObject.getString("updated_at");
            settingBean.updated_by = jsonObject.getString("updated_by");
            settingBean.env_sampling_mode = jsonObject.getInt("env_sampling_mode");
            settingBean.env_sampling_freq = jsonObject.getInt("env_sampling_freq");
            settingBean.behavior_sampling_mode = jsonObject.getInt("behavior_sampling_mode");
            settingBean.behavior_sampling_freq = jsonObject.getInt("behavior_sampling_freq");
            settingBean.gprs_mode = jsonObject.getInt("gprs_mode");
            settingBean.gprs_freq = jsonObject.getInt("gprs_freq");
            settingBean.env_voltage_threshold = jsonObject.getDouble("env_voltage_threshold");
            settingBean.behavior_voltage_threshold = jsonObject.getDouble("behavior_voltage_threshold");
            settingBean.gprs_voltage_threshold = jsonObject.getDouble("gprs_voltage_threshold");
            settingBean.ota_voltage_threshold = jsonObject.getDouble("ota_voltage_threshold");
            settingBean.sp_number = jsonObject.getString("sp_number");
            settingBean.gprs_version = jsonObject.getInt("gprs_version");
            settingBean.company_id = jsonObject.getString("company_id");
            settingBean.company_name = jsonObject.getString("company_name");
            // The reset to 0 keeps the default explicit when the key is absent.
            settingBean.mark = 0;
            if (jsonObject.has("mark")) {
                settingBean.mark = jsonObject.getInt("mark");
            }
            httpInitView(settingBean);
        } catch (Exception e) {
            L.i(e.toString());
            toastError("获取设备配置失败");
        }
    }

    /**
     * changeUIMode runs on the raw parsed values, so a zero voltage makes the label "自定义模式" even
     * though the text views below show a fallback voltage. setClickView can only disable rows and
     * relies on them starting enabled.
     */
    private void httpInitView(SettingBean settingBean) {
        changeUIMode(settingBean);
        settingSwitch(settingBean);
        setClickView(settingBean);
        // The empty-string concatenation turns viewTime's result into a String for setText.
        tv_set_env_t.setText(StringUtils.viewTime(settingBean.env_sampling_freq) + "");
        tv_set_act_t.setText(StringUtils.viewTime(settingBean.behavior_sampling_freq) + "");
        tv_set_gps_t.setText(StringUtils.viewTime(settingBean.gprs_freq) + "");
        // A zero voltage is treated as unset and replaced for display: 0.0 for env shows "3.7 V",
        // 0.0 for act or gps shows "3.8 V", and 3.9 shows "3.9 V".
        tv_set_env_v.setText((settingBean.env_voltage_threshold == 0.0 ? 3.7 : settingBean.env_voltage_threshold) + " V");
        tv_set_act_v.setText((settingBean.behavior_voltage_threshold == 0.0 ? 3.8 : settingBean.behavior_voltage_threshold) + " V");
        tv_set_gps_v.setText((settingBean.gprs_voltage_threshold == 0.0 ? 3.8 : settingBean.gprs_voltage_threshold) + " V");
    }

    private void settingSwitch(SettingBean settingBean) {
        // Mode 1 opens a switch; any other value, including 2 or 0, closes it.
        if (settingBean.env_sampling_mode == 1) {
            sv_env_mode.setOpened(true);
        } else {
            sv_env_mode.setOpened(false);
        }
        if (settingBean.behavior_sampling_mode == 1) {
            sv_act_mode.setOpened(true);
        } else {
            sv_act_mode.setOpened(false);
        }
        if (settingBean.gprs_mode == 1) {
            sv_gps_mode.setOpened(true);
        } else {
            sv_gps_mode.setOpened(false);
        }
    }

    private void changeUIMode(SettingBean settingBean) {
        // The branches are tried in order and the first full match wins. The doubles are compared
        // with ==, so a threshold of 3.71 fails every branch and falls to "自定义模式". Example: all
        // three modes 1, env freq 86400, behavior freq 600, gprs freq 86400, env and behavior
        // voltage 3.7 and gprs voltage 3.9 fail the first branch on env freq and give "标准模式".
        if (settingBean.env_sampling_mode == 1 && settingBean.behavior_sampling_mode == 1 && settingBean.gprs_mode == 1 && settingBean.env_sampling_freq == 600 && settingBean.env_voltage_threshold == 3.7 && settingBean.behavior_sampling_freq == 600 && settingBean.behavior_voltage_threshold == 3.7 && settingBean.gprs_freq == 86400 && settingBean.gprs_voltage_threshold == 3.9) {
            tv_set_mode.setText("实时模式");
        } else if (settingBean.env_sampling_mode == 1 && settingBean.behavior_sampling_mode == 1 && settingBean.gprs_mode == 1 && settingBean.env_sampling_freq == 86400 && settingBean.env_voltage_threshold == 3.7 && settingBean.behavior_sampling_freq == 600 && settingBean.behavior_voltage_threshold == 3.7 && settingBean.gprs_freq == 86400 && settingBean.gprs_voltage_threshold == 3.9) {
            tv_set_mode.setText("标准模式");
        } else if (settingBean.env_sampling_mode == 1 && settingBean.behavior_sampling_mode == 2 && settingBean.gprs_mode == 1 && settingBean.env_sampling_freq == 14400 && settingBean.env_voltage_threshold == 3.7 && settingBean.gprs_freq == 86400 && settingBean.gprs_voltage_threshold == 3.9) {
            tv_set_mode.setText("省电模式");
        } else if (settingBean.env_sampling_mode == 2 && settingBean.behavior_sampling_mode == 2 && settingBean.gprs_mode == 1 && settingBean.gprs_freq == 86400 && settingBean.gprs_voltage_threshold == 3.9) {
            tv_set_mode.setText("待机模式");
        } else {
            tv_set_mode.setText("自定义模式");
        }
    }

    private void setClickView(SettingBean settingBean) {
        // Only mode 2 disables a group. A group with any other mode, such as 0, stays enabled even
        // though settingSwitch has closed its switch.
        if (settingBean.env_sampling_mode == 2) {
            tv_set_env_t.setEnabled(false);
            tv_set_env_v.setEnabled(false);
            rl_pop_env_t_click.setEnabled(false);
            rl_pop_env_v_click.setEnabled(false);
        }
        if (settingBean.behavior_sampling_mode == 2) {
            tv_set_act_t.setEnabled(false);
            tv_set_act_v.setEnabled(false);
            rl_pop_act_t_click.setEnabled(false);
            rl_pop_act_v_click.setEnabled(false);
        }
        if (settingBean.gprs_mode == 2) {
            tv_set_gps_t.setEnabled(false);
            tv_set_gps_v.setEnabled(false);
            rl_pop_gps_t_click.setEnabled(false);
            rl_pop_gps_v_click.setEnabled(false);
        }
    }

    //    更新设备信息
    private void updateSetting() {
//        *   env_sampling_mode
//        *   env_sampling_freq
//        *   behavior_sampling_mode
//        *   behavior_sampling_freq
//        *   gprs_mode
//        *   gprs_freq
//        *   env_voltage_threshold
//        *   behavior_voltage_threshold
//        *   gprs_voltage_threshold

        int env_m = sv_env_mode.isOpened() ? 1 : 2;
        int act_m = sv_act_mode.isOpened() ? 1 : 2;
        int gps_m = sv_gps_mode.isOpened() ? 1 : 2;
        // An empty field falls back to a default: 3600 for env, 600 for act and 86400 for GPS.
        // Otherwise StringUtils.parseTime converts the shown text.
        int env_t = tv_set_env_t.getText().toString().isEmpty() ? 3600 : StringUtils.parseTime(tv_set_env_t.getText().toString());
        int act_t = tv_set_act_t.getText().toString().isEmpty() ? 600 : StringUtils.parseTime(tv_set_act_t.getText().toString());
        int gps_t = tv_set_gps_t.getText().toString().isEmpty() ? 86400 : StringUtils.parseTime(tv_set_gps_t.getText().toString());
        // Empty voltage fields default to 3.7 for env and 3.8 for act and GPS. Otherwise
        // StringUtils.parseV converts the shown text.
        double env_v = tv_set_env_v.getText().toString().isEmpty() ? 3.7 : StringUtils.parseV(tv_set_env_v.getText().toString());
        double act_v = tv_set_act_v.getText().toString().isEmpty() ? 3.8 : StringUtils.parseV(tv_set_act_v.getText().toString());
        double gps_v = tv_set_gps_v.getText().toString().isEmpty() ? 3.8 : StringUtils.parseV(tv_set_gps_v.getText().toString());

        JsonObject jsonObject = new JsonObject();
        jsonObject.addProperty("env_sampling_mode", env_m);
        jsonObject.addProperty("behavior_sampling_mode", act_m);
        jsonObject.addProperty("gprs_mode", gps_m);
        // A parsed value of 0 is also replaced by the same defaults. For example, if parseTime
        // returns 0 for the env text, the body carries env_sampling_freq 3600.
        jsonObject.addProperty("env_sampling_freq", env_t == 0 ? 3600 : env_t);
        jsonObject.addProperty("behavior_sampling_freq", act_t == 0 ? 600 : act_t);
        jsonObject.addProperty("gprs_freq", gps_t == 0 ? 86400 : gps_t);
        jsonObject.addProperty("env_voltage_threshold", env_v == 0 ? 3.7 : env_v);
        jsonObject.addProperty("behavior_voltage_threshold", act_v == 0 ? 3.8 : act_v);
        jsonObject.addProperty("gprs_voltage_threshold", gps_v == 0 ? 3.8 : gps_v);
        // The body carries only these nine fields; ids, company data and "mark" from the loaded
        // SettingBean are not sent.
        String jsons = jsonObject.toString();
        updateHttp(jsons);
    }

    private void updateHttp(String jsons) {
        // Sends the JSON as the body of an authenticated PUT to the update URL for deviceBean.id,
        // with the same token header as the fetch. It also reuses the shared request field.
        request = NoHttp.createStringRequest(HttpServer.UpdateDeviceSetting(deviceBean.id), RequestMethod.PUT);
        request.setHeader("X-Druid-Authentication", CamelApp.mInstance.token());
        request.setDefineRequestBodyForJson(jsons.toString());
        CallServer.getRequestInstance().add(DeviceSetActivity.this, 0, request, updateSetListener, true, true);
    }

    HttpListener<String> updateSetListener = new HttpListener<String>() {

        @Override
        public void onSucceed(int what, Response<String> response) {
            int code = response.getHeaders().getResponseCode();//服务器响应码
            if (code == 200) {
                if (RequestMethod.HEAD == response.request().getRequestMethod()) {
                }
                toastError("更新失败");
            } else if (code == 201) {
                finish();
            } else {
                toastError("更新失败");
            }
        }

        @Override
        public void onFailed(int what, Response<String> response) {
            toastError("更新失败");
        }
    };
}
