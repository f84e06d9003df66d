/*
 * Reassigns one device, passed in the intent, to a user chosen from a popup list. initData fetches
 * the user list into users. A tap on rl_pop_down shows that list, and the pick returns through
 * onClick into selectUserBean. Submit sends a POST with {"id":[deviceId]} to the chosen user's
 * add-devices URL. A 201 posts an EventDistribute and closes the screen, and other codes except
 * 200 show the server message, or a default text, as a toast.
 */
package com.brivoro.cattle.ui.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.brivoro.cattle.R;
import com.brivoro.cattle.app.CamelApp;
import com.brivoro.cattle.entity.DeviceBean;
import com.brivoro.cattle.entity.UserBean;
import com.brivoro.cattle.event.EventDistribute;
import com.brivoro.cattle.http.CallServer;
import com.brivoro.cattle.http.HttpListener;
import com.brivoro.cattle.http.HttpServer;
import com.brivoro.cattle.ui.activity.base.BaseActivity;
import com.brivoro.cattle.ui.impl.ToolBarClick;
import com.brivoro.cattle.ui.widgets.dialog.IClickListener;
import com.brivoro.cattle.ui.widgets.dialog.PopuUserListView;
import com.brivoro.cattle.utils.JSON;
import com.nostra13.universalimageloader.utils.L;
import com.yanzhenjie.nohttp.NoHttp;
import com.yanzhenjie.nohttp.RequestMethod;
import com.yanzhenjie.nohttp.rest.Request;
import com.yanzhenjie.nohttp.rest.Response;

import java.util.ArrayList;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DistributionDeviceUserActivity extends BaseActivity implements ToolBarClick, IClickListener {
    private String name;
    /**
     * Device id from the intent; it is the only id placed in the submit body.
     */
    private String id;
    private DeviceBean deviceBean;
    private Request<String> request = null;
    private ArrayList<UserBean> users = new ArrayList<>();

    private PopuUserListView popuUserListView;
    private RelativeLayout rl_popup;
    private TextView tv_from_name, tv_to_name, tv_type, tv_list_type;
    /**
     * Null until a user is picked; updateSubmmit refuses to send while it is null.
     */
    private UserBean selectUserBean = null;
    private boolean isReady = false;
    private boolean isFirstCount = true;

    @Override
    protected void initView(Bundle savedInstanceState) {
        setContentView(R.layout.activity_device_distribute);
        setToolBar();
        findViewById(R.id.rl_pop_down).setOnClickListener(this);
        rl_popup = (RelativeLayout) findViewById(R.id.rl_popup);
        tv_from_name = (TextView) findViewById(R.id.tv_from_name);
        tv_to_name = (TextView) findViewById(R.id.tv_to_name);
        tv_type = (TextView) findViewById(R.id.tv_type);
        tv_list_type = (TextView) findViewById(R.id.tv_list_type);
        findViewById(R.id.btn_submmit).setOnClickListener(this);
    }


    @Override
    protected void initToolBar() {
        setBarStyle(getResources().getDrawable(R.drawable.selector_back_arrow), "重分配", getString(R.string.group_add),
                null, visible, visible, invisible,
                gone);
        setToolbarClick(this);
    }

    @Override
    protected void initData() {
        // The intent must carry a DeviceBean under "ActionRequest-DATA", or the cast throws. A
        // null mark shows as "null".
        deviceBean = (DeviceBean) getIntent().getSerializableExtra("ActionRequest-DATA");
        name = deviceBean.mark + "";
        id = deviceBean.id;
        tv_type.setText("设备");
        tv_from_name.setText(name);
        tv_to_name.setText(getString(R.string.default_value));
        tv_list_type.setText("选择用户");
        // Asynchronous, so the popup is empty until the reply has been parsed.
        getUserList();


    }

    @Override
    protected void clickListener(View v) {
        switch (v.getId()) {
            case R.id.rl_pop_down:
                // A new popup is built on each tap from users as loaded so far.
                popuUserListView = new PopuUserListView(activity, rl_popup, this, users);
                popuUserListView.show();
                break;
            case R.id.btn_submmit:
                // Exceptions from building the request are swallowed, so a failed submit shows
                // nothing.
                try {
                    updateSubmmit();
                } catch (Exception e) {

                }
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
    }

    @Override
    public void onClick(Object object) {
        // The user popup returns a UserBean. A null username shows as "null".
        selectUserBean = (UserBean) object;
        tv_to_name.setText(selectUserBean.username + "");
    }

    /**
     * A 201 completes the reassignment. Any other code than 200 that reaches onSucceed is treated
     * as an error body and passed to baseparse.
     */
    HttpListener<String> updateListener = new HttpListener<String>() {
        @Override
        public void onSucceed(int what, Response<String> response) {
            int responseCode = response.getHeaders().getResponseCode();// 响应码
            if (responseCode == 201) {
                updateHandle();
            } else if (responseCode != 200) {

                String jsonSTr = response.get();
                // If baseparse returns null, optString throws a NullPointerException, and the
                // catch keeps the default "操作失败" text.
                final org.json.JSONObject jsonObj = JSON.j().baseparse(jsonSTr);
                String message = "操作失败";
                try {
                    message = jsonObj.optString("message", message);
                } catch (Exception e) {

                }
                toastError(message);
            }

        }

        // A 201 reply is handled in onSucceed, where CallServer hands every reply.
        @Override
        public void onFailed(int what, Response<String> response) {
            // Failures with any other code end here without a toast.
            int responseCode = response.getHeaders().getResponseCode();// 响应码
            if (responseCode == 201) {
                /**
                 * 重新分配成功
                 */
                updateHandle();
                return;
            }

        }
    };

    /**
     * Example: device id "d7" and chosen user "u3" give a POST of {"id":["d7"]} to
     * HttpServer.AddDevicesToUser("u3"), tagged what 1.
     */
    private void updateSubmmit() throws JSONException {

            if (selectUserBean == null) {
                toastError("请选择用户");
                return;
            }

        String url = HttpServer.AddDevicesToUser(selectUserBean.id);
        request = NoHttp.createStringRequest(url, RequestMethod.POST);
        ArrayList<String> ids = new ArrayList<>();
        ids.add(id);
        JSONArray jsonArray = new JSONArray(ids);

        JSONObject jsonObjectAll = new JSONObject();
        jsonObjectAll.put("id", jsonArray);
        String data = jsonObjectAll.toString();

        request.setHeader("X-Druid-Authentication", CamelApp.mInstance.token());
        request.setDefineRequestBodyForJson(data);
        CallServer.getRequestInstance().add(activity, 1, request, updateListener, true, true);
    }

    /**
     * Posts an empty EventDistribute on the default EventBus, then closes this screen.
     */
    private void updateHandle() {
        EventDistribute eventDistribute = new EventDistribute();
        EventBus.getDefault().post(eventDistribute);
        finish();
    }


    // ----------user get ----------//

    //请求数据
    private void getUserList() {
        // Fetches the users with the token header and "-updated_at" as the x-result-sort value.
        // The reply arrives in userListener.
        request = NoHttp.createStringRequest(HttpServer.GetUserList(), RequestMethod.GET);
        request.setHeader("X-Druid-Authentication", CamelApp.mInstance.token());
        request.setHeader("x-result-sort", "-updated_at");
        CallServer.getRequestInstance().add(activity, 0, request, userListener, true, true);

    }

    //结果返回
    HttpListener<String> userListener = new HttpListener<String>() {
        @Override
        public void onSucceed(int what, Response<String> response) {
            int responseCode = response.getHeaders().getResponseCode(); // 响应码
            // Replies that are not 200, and HEAD replies, leave users unchanged.
            if (responseCode != 200) {

                return;
            }
            if (RequestMethod.HEAD == response.request().getRequestMethod()) {
                return;
            }
            String jsonSTr = response.get();
            L.i(jsonSTr);
            // Despite its name, this parses user objects into users.
            handleGroupData(jsonSTr);

        }

        @Override
        public void onFailed(int what, Response<String> response) {

        }
    };

    /**
     * username, address and device_count are optional and default to "", "" and 0. The other eight
     * keys are required: getString throws on a missing one, and the catch ends the loop. Example:
     * among three users, if the second lacks email, only the first is kept.
     */
    private void handleGroupData(String content) {
        try {
            final JSONArray jsonArray = new JSONArray(content);
            for (int i = 0; i < jsonArray.length(); i++) {
                final JSONObject jsonObject = jsonArray.getJSONObject(i);
                UserBean userBean = new UserBean();
                userBean.id = jsonObject.getString("id");
                if (jsonObject.has("username"))
                    userBean.username = jsonObject.getString("username");
                else
                    userBean.username="";
                userBean.updated_at = jsonObject.getString("updated_at");
                if (jsonObject.has("address"))
                    userBean.address = jsonObject.getString("address");
                else
                    userBean.address ="";
                userBean.phone = jsonObject.getString("phone");
                userBean.email = jsonObject.getString("email");
                userBean.role = jsonObject.getString("role");
                userBean.creator_id = jsonObject.getString("creator_id");
                userBean.company_id = jsonObject.getString("company_id");
                userBean.company_name = jsonObject.getString("company_name");
                if (jsonObject.has("device_count"))
                    userBean.device_count = jsonObject.getInt("device_count");
                else
                    userBean.device_count = 0;
                users.add(userBean);
            }
            isReady = true;
        } catch (Exception e) {
        }
    }
}
