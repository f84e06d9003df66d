/*
 * Settings screen that shows the stored zoom-time tip, address and phone, and saves three
 * notification switches to the CamelApp singleton as soon as they change. Row clicks open editing
 * screens, and their results come back as EventBus events: EventZoom re-reads every shown value,
 * while EventPwd refreshes the address or phone, or logs out after a password change. The activity
 * registers with EventBus at the end of initView and unregisters in onDestroy, so events are
 * handled only while the screen exists. Logging out, from the dialog or after a password change,
 * calls exitCache on the application and sends a broadcast with the ReLoginReceiver action.
 */
package com.brivoro.cattle.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.brivoro.cattle.R;
import com.brivoro.cattle.app.CamelApp;
import com.brivoro.cattle.event.EventPwd;
import com.brivoro.cattle.event.EventZoom;
import com.brivoro.cattle.ui.activity.base.BaseActivity;
import com.brivoro.cattle.ui.impl.ToolBarClick;
import com.brivoro.cattle.ui.view.SwitchButton;
import com.brivoro.cattle.ui.widgets.dialog.NormalDialog;
import com.elbelix.library.StatusBarUtil;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

/**
 * 个人设置
 */
public class UserSettingActivity extends BaseActivity implements ToolBarClick {


    private TextView tv_app_time,tv_user_pwd,tv_user_address,tv_user_phone;
    private SwitchButton sb_rec_msg,sb_rec_msg_soke, sb_rec_msg_voice;
    @Override
    protected void initView(Bundle savedInstanceState) {
        // setContentView must come before setToolBar, because setToolBar looks up rl_header in the
        // inflated layout.
        setContentView(R.layout.activity_user_set_);
        setToolBar();
        tv_app_time=(TextView) findViewById(R.id.tv_app_time);
        tv_user_pwd=(TextView) findViewById(R.id.tv_user_pwd);
        tv_user_address=(TextView) findViewById(R.id.tv_user_address);
        tv_user_phone=(TextView)findViewById(R.id.tv_user_phone);
        // Each of these five views reports to BaseActivity.onClick, which passes every click on to
        // clickListener below.
        findViewById(R.id.ll_app_time).setOnClickListener(this);
        findViewById(R.id.ll_address_).setOnClickListener(this);
        findViewById(R.id.ll_phone_).setOnClickListener(this);
        findViewById(R.id.ll_pwd_).setOnClickListener(this);
        findViewById(R.id.btn_submmit).setOnClickListener(this);

        sb_rec_msg=(SwitchButton)findViewById(R.id.sb_rec_msg);
        // Each switch is set from the stored value before its listener is attached, so this
        // initial setChecked does not save or push an update.
        sb_rec_msg.setChecked(CamelApp.mInstance.getMsg_Receive());
        sb_rec_msg.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                CamelApp.mInstance.setMsg_Receive(isChecked);
                CamelApp.mInstance.updateAlertMsg(isChecked);

            }
        });

        sb_rec_msg_soke=(SwitchButton)findViewById(R.id.sb_rec_msg_soke);
        sb_rec_msg_soke.setChecked(CamelApp.mInstance.getVoice_Shock());
        sb_rec_msg_soke.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                CamelApp.mInstance.setVoice_Shock(isChecked);
                // updateNotificationSetting takes both flags (voice first, then shock), so this
                // switch passes the stored voice value along with its own new value.
                CamelApp.mInstance.updateNotificationSetting(CamelApp.mInstance.getVoice_Speek(),isChecked);

            }
        });

        sb_rec_msg_voice=(SwitchButton)findViewById(R.id.sb_rec_msg_voice);
        sb_rec_msg_voice.setChecked(CamelApp.mInstance.getVoice_Speek());
        sb_rec_msg_voice.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView,
                                         boolean isChecked) {
                CamelApp.mInstance.setVoice_Speek(isChecked);
                // Mirror of the shock switch: the new voice value goes first and the stored shock
                // value second.
                CamelApp.mInstance.updateNotificationSetting(isChecked,CamelApp.mInstance.getVoice_Shock());
            }
        });
        // Registering last means no event reaches the subscribers before the text views have been
        // looked up.
        EventBus.getDefault().register(this);
    }

    @Override
    protected void initToolBar() {
        // The back arrow and title are visible, the empty right text is invisible and the right
        // image is gone, so only leftImgClick can fire.
        setBarStyle(getResources().getDrawable(R.drawable.selector_back_arrow), "个人设置", "",null, visible, visible, invisible,gone);
        setToolbarClick(this);
        StatusBarUtil.setColor(this, getResources().getColor(R.color.text_black_32), 0);
    }

    @Override
    protected void initData() {
        setInfo();

    }

    private void setInfo() {
        String tips=CamelApp.mInstance.getZoomTips();
        tv_app_time.setText(tips);
        setUserView();

    }

    public void setUserView()
    {
        String address = (String) CamelApp.mInstance.getSP("X01000A","_1000_10003", getString(R.string.default_value));

        // Address and phone are read from table X02000A. An empty address shows 未设置, but an empty
        // phone is left blank.
        String addr=(String) CamelApp.mInstance.getSP("X02000A","_2000_10009","");
        String phone=(String)CamelApp.mInstance.getSP("X02000A","_2000_10003","");
        if(addr.isEmpty())
        {
            tv_user_address.setText("未设置");
        }
        else
        {
            tv_user_address.setText(addr);
        }

        tv_user_phone.setText(phone);
    }
    /**
     * Fired after the zoom time is chosen elsewhere; re-reads the tip and the user rows.
     */
    @Subscribe
    public void onEventZoom(EventZoom event) {
        setInfo();
    }

    @Override
    protected void clickListener(View v) {
        // Only cases that build an intent start a screen. The submit button shows a confirmation
        // dialog and leaves it null.
        Intent it = null;
        switch (v.getId()) {
            case R.id.btn_submmit:
                alertExit();
                break;
            case R.id.ll_pwd_:

                it = new Intent(activity, UserInfoUpdateActivity.class);
                // One update screen serves both password and phone; the ActionRequest-DATA extra
                // ("PWD" or "PHONE") tells it which field to edit.
                it.putExtra("ActionRequest-DATA","PWD");
                break;
            case R.id.ll_address_:
               it=new Intent(activity, AddressHomeActivity.class);
                break;
            case R.id.ll_phone_:
                it=new Intent(activity,UserInfoUpdateActivity.class);
                it.putExtra("ActionRequest-DATA","PHONE");
                break;

            case R.id.ll_app_time:
                it = new Intent(activity,SelectZoomTimeActivity.class);
                break;
        }

        if(it!=null)
        {
            startActivity(it);
        }

    }

    @Override
    public void leftImgClick() {
        // Back arrow closes this screen; BaseActivity.onClick dispatches it before calling
        // clickListener.
        this.finish();
    }

    @Override
    public void rightImgClick() {

    }

    @Override
    public void rightTextClick() {

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
    }

    /**
     * The three checks are independent ifs on the event's type. type must be non-null, because
     * equals is called on it.
     */
    @Subscribe
    public void onEventPwd(EventPwd eventPwd) {
        String type = eventPwd.type;
        // A password change takes the same logout path as confirming the dialog.
        if (type.equals("PWD")) {
            exitLogin();

        }
        if (type.equals("ADDRESS")) {
            String address=(String) CamelApp.mInstance.getSP("X02000A","_2000_10009","");
            tv_user_address.setText(address.isEmpty() ? "未设置" : address);
        }
        if (type.equals("PHONE"))
        {
            String phone=(String)CamelApp.mInstance.getSP("X02000A","_2000_10003","");
            tv_user_phone.setText(phone);
        }
    }

    private void alertExit()
    {
        // Only confirm has a handler, so dismissing the dialog any other way keeps the user logged
        // in.
        NormalDialog dialog =NormalDialog.createDialog(activity);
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

    private void exitLogin()
    {
        CamelApp.mInstance.exitCache();
        Intent intentBroadCoast = new Intent("com.brivoro.cattle.broadcast.login.ReLoginReceiver");
        CamelApp.mInstance.sendBroadcast(intentBroadCoast);
    }
}
