/*
 * Shows the signed-in user's name, password, address and phone, read from the app's preference
 * store. It also lets the user open UserInfoUpdateActivity to change the password, address or
 * phone, or sign out after a confirm dialog. Each edit row starts the update screen with an
 * OperatType string under "ActionRequest-DATA". The activity registers on the default EventBus in
 * initView and unregisters in onDestroy. In between, EventPwd posts from the update screen reach
 * onEventPwd, which re-reads the address or phone, or signs out after a password change.
 */
package com.brivoro.cattle.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.brivoro.cattle.R;
import com.brivoro.cattle.app.CamelApp;
import com.brivoro.cattle.event.EventPwd;
import com.brivoro.cattle.ui.activity.base.BaseActivity;
import com.brivoro.cattle.ui.impl.ToolBarClick;
import com.brivoro.cattle.ui.widgets.dialog.NormalDialog;
import com.brivoro.cattle.utils.StringUtils;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

public class UserInfoActivity extends BaseActivity implements ToolBarClick {

    private TextView et_user_name;
    private TextView et_user_pwd;
    private TextView et_user_address;
    private TextView et_user_phone;

    @Override
    protected void initView(Bundle savedInstanceState) {
        setContentView(R.layout.activity_user_info);
        setToolBar();
        et_user_name = (TextView) findViewById(R.id.et_user_name);
        et_user_pwd = (TextView) findViewById(R.id.et_user_pwd);
        et_user_address = (TextView) findViewById(R.id.et_user_address);
        et_user_phone = (TextView) findViewById(R.id.et_user_phone);
        findViewById(R.id.ll_pwd_).setOnClickListener(this);
        findViewById(R.id.ll_address_).setOnClickListener(this);
        findViewById(R.id.ll_phone_).setOnClickListener(this);
        findViewById(R.id.btn_submmit).setOnClickListener(this);
        // Paired with the unregister in onDestroy; without it the bus would keep delivering events
        // to, and holding, a destroyed activity.
        EventBus.getDefault().register(this);
    }

    @Override
    protected void onDestroy() {
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

    @Override
    protected void initToolBar() {
        // Only the back arrow and title are shown; both right-hand slots are hidden.
        setBarStyle(getResources().getDrawable(R.drawable.selector_back_arrow), "个人资料", "", null, visible, visible, invisible, gone);
        setToolbarClick(this);
    }

    @Override
    protected void initData() {
        setViewData();
    }

    public void setViewData() {
        // Name and password come from group X01000A with default_value as fallback; address and
        // phone come from X02000A with an empty fallback. The phone is passed through getPhoneNum
        // before it is shown.
        String name = (String) CamelApp.mInstance.getSP("X01000A", "_1000_10002", getString(R.string.default_value));
        String pwd = (String) CamelApp.mInstance.getSP("X01000A", "_1000_10003", getString(R.string.default_value));
        String address = (String) CamelApp.mInstance.getSP("X02000A", "_2000_10009", "");
        String phone = (String) CamelApp.mInstance.getSP("X02000A", "_2000_10003", "");
        phone = StringUtils.getPhoneNum(phone);
        et_user_name.setText(name);
        et_user_pwd.setText(pwd);
        et_user_address.setText(address);
        et_user_phone.setText(phone);
    }

    @Override
    protected void clickListener(View v) {
        // Stays null for the submit button and unknown ids, so only the three edit rows start an
        // activity.
        Intent intent = null;
        switch (v.getId()) {
            case R.id.ll_pwd_:
                intent = new Intent(activity, UserInfoUpdateActivity.class);
                intent.putExtra("ActionRequest-DATA", UserInfoUpdateActivity.OperatType.PWD);
                break;
            case R.id.ll_address_:
                intent = new Intent(activity, UserInfoUpdateActivity.class);
                intent.putExtra("ActionRequest-DATA", UserInfoUpdateActivity.OperatType.ADDRESS);
                break;
            case R.id.ll_phone_:
                intent = new Intent(activity, UserInfoUpdateActivity.class);
                intent.putExtra("ActionRequest-DATA", UserInfoUpdateActivity.OperatType.PHONE);
                break;
            // This button opens the sign-out confirmation; it does not save anything.
            case R.id.btn_submmit:
                alertExit();
                break;
            default:
                break;
        }
        if (intent != null) {
            startActivity(intent);
        }
    }

    /**
     * 提示退出
     */
    private void alertExit() {
        NormalDialog dialog = NormalDialog.createDialog(activity);
        // Only clickConfirm is overridden; confirming the dialog calls exitLogin.
        NormalDialog.IClickListener clickListener = new NormalDialog.IClickListener() {
            @Override
            public void clickConfirm() {
                exitLogin();
            }
        };
        dialog.setListener(clickListener);
        dialog.setTitle("注销");
        dialog.setContent("确认切换账户？");
        dialog.setButton("确认");
        dialog.show();
    }

    /**
     * 退出登录
     */
    private void exitLogin() {
        // Clears CamelApp's cached data, then sends the ReLoginReceiver action through the
        // application context; this activity does not finish itself here.
        CamelApp.mInstance.exitCache();
        Intent intentBroadCoast = new Intent("com.brivoro.cattle.broadcast.login.ReLoginReceiver");
        CamelApp.mInstance.sendBroadcast(intentBroadCoast);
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

    @Subscribe
    public void onEventPwd(EventPwd event) {
        String type = event.type;
        if (type.equals(UserInfoUpdateActivity.OperatType.PWD)) {
            exitLogin();
        }
        //修改地址成功
        if (type.equals(UserInfoUpdateActivity.OperatType.ADDRESS)) {
            String address = (String) CamelApp.mInstance.getSP("X02000A", "_2000_10009", "");
            et_user_address.setText(address);
        }
        //修改电话成功
        if (type.equals(UserInfoUpdateActivity.OperatType.PHONE)) {
            // Formatted with getPhoneNum, the same as in setViewData, so the shown phone looks the
            // same after an update.
            String phone = (String) CamelApp.mInstance.getSP("X02000A", "_2000_10003", "");
            phone = StringUtils.getPhoneNum(phone);
            et_user_phone.setText(phone);
        }
    }

}
