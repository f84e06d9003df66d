/*
 * Runs the login screen: it checks the account and password fields, transforms the password with
 * PassWord.getPassword, and posts both as JSON to HttpServer.Login() through CallServer. On a 200
 * reply, httpListener takes the token from the X-Druid-Authentication header and passes the body
 * to handleData. handleData saves the user's details and login values with saveSP, sets the
 * AppConstant login globals, calls setJPush, opens MainActivity and finishes. Also on startup,
 * initData asks for external-storage write permission and calls checkApkCode(false) once it is
 * held. A hidden MultiButton toggles debug mode, and a double back press exits.
 */
package com.brivoro.cattle.ui.activity;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import com.brivoro.cattle.R;
import com.brivoro.cattle.app.AppConstant;
import com.brivoro.cattle.app.CamelApp;
import com.brivoro.cattle.entity.V2UserInfoBean;
import com.brivoro.cattle.http.CallServer;
import com.brivoro.cattle.http.HttpListener;
import com.brivoro.cattle.http.HttpServer;
import com.brivoro.cattle.ui.activity.base.BaseActivity;
import com.brivoro.cattle.ui.impl.ToolBarClick;
import com.brivoro.cattle.ui.view.MultiButton;
import com.brivoro.cattle.ui.widgets.dialog.AlertDialog;
import com.brivoro.cattle.ui.widgets.dialog.PermissionDialog;
import com.brivoro.cattle.utils.JSON;
import com.brivoro.cattle.utils.JSONUtils;
import com.brivoro.cattle.utils.StringUtils;
import com.brivoro.cattle.utils.T;
import com.brivoro.cattle.utils.TrackerUtils;
import com.brivoro.cattle.utils.token.PassWord;
import com.google.gson.JsonObject;
import com.nostra13.universalimageloader.utils.L;
import com.elbelix.library.StatusBarUtil;
import com.yanzhenjie.nohttp.NoHttp;
import com.yanzhenjie.nohttp.RequestMethod;
import com.yanzhenjie.nohttp.rest.Request;
import com.yanzhenjie.nohttp.rest.Response;

import java.util.List;

import org.greenrobot.eventbus.Subscribe;
import org.json.JSONObject;

/**
 * 登录页面
 */

public class LoginActivity extends BaseActivity implements ToolBarClick, TextView.OnEditorActionListener {
    public static final String OTHER_INTENT = "other_intent";
    public static final String TAG = "[LoginActivity.class]";

    private EditText et_account;
    private EditText et_password;
    /**
     * account, password and token are shared across steps: isComponentsEmpty fills the first two,
     * loginRequest replaces password, the listener sets token, and handleData saves all three.
     */
    private String account;
    private String password;
    private String token;
    private static final int REQUEST_CODE = 272;
    /**
     * The request code that onRequestPermissionsResult matches for the storage permission request.
     */
    private static final int REQUEST_CODE_PERMISSION = 273;

    private MultiButton multiButton;
    private TextView tv_debug;


    /**
     * Each login attempt replaces this with a new POST request.
     */
    private Request<String> request = null;

    @Override
    protected void initView(Bundle savedInstanceState) {
        setContentView(R.layout.activity_user_login);
        et_account = (EditText) findViewById(R.id.et_account);
        et_password = (EditText) findViewById(R.id.et_password);
        et_account.setOnEditorActionListener(this);
        et_password.setOnEditorActionListener(this);

        findViewById(R.id.btn_login).setOnClickListener(this);
        findViewById(R.id.tv_forget).setOnClickListener(this);

        multiButton = (MultiButton) findViewById(R.id.multiBtn_debug);
        // The clicked callback registered here is the only way this screen toggles debug mode.
        multiButton.setMultiClickListener(new MultiButton.ClickListener() {
            @Override
            public void clicked(View v) {
                changeDebugMode();
            }
        });
        tv_debug = (TextView) findViewById(R.id.tv_debug);
        // The label starts empty, and initData fills it if debug mode is already on.
        tv_debug.setText("");
    }

    /**
     * Flips AppConstant.AppDebugMode, the label and CamelApp's debug setting together so the three
     * stay in step.
     */
    private void changeDebugMode() {
        if (AppConstant.AppDebugMode) {
            AppConstant.AppDebugMode = false;
            tv_debug.setText("");
            CamelApp.mInstance.setDebug(false);
        } else {
            AppConstant.AppDebugMode = true;
            tv_debug.setText("App Already Entered Debug Mode");
            CamelApp.mInstance.setDebug(true);
        }
    }

    @Override
    protected void initToolBar() {
        //设置状态栏透明
        StatusBarUtil.setTransparent(this);

    }

    @Override
    protected void initData() {
        setToolBar();
        if (AppConstant.AppDebugMode) {
            tv_debug.setText("App Already Entered Debug Mode");
        }
        initPermission();
    }


    /**
     * Returns true when a field is empty. It also stores the trimmed field texts in account and
     * password, which loginRequest then reads. Only the first problem is reported: with both
     * fields empty, only the account warning appears.
     */
    private boolean isComponentsEmpty() {
        boolean isNull = false;
        account = et_account.getText().toString().trim();
        password = et_password.getText().toString().trim();
        if (StringUtils.isEmpty(account)) {
            toastWarring("账号不能为空");
            isNull = true;
        } else if (StringUtils.isEmpty(password)) {
            toastWarring("密码不能为空");
            isNull = true;
        }
        return isNull;
    }

    @Override
    protected void clickListener(View v) {
        switch (v.getId()) {
            case R.id.btn_login:
                loginRequest();
                break;
            case R.id.tv_forget:
                AlertDialog.createDialog(activity).setListener(new AlertDialog.IClickListener() {
                    @Override
                    public void cancle() {
                    }

                    @Override
                    public void clickConfirm() {
                    }
                }).show();
                break;
        }
    }

    /**
     * 登录请求
     */
    private void loginRequest() {
        // isReady is true when a field is empty, so the request is built only when it is false.
        boolean isReady = isComponentsEmpty();
        if (!isReady) {
            request = NoHttp.createStringRequest(HttpServer.Login(), RequestMethod.POST);
            JsonObject jsonObject = new JsonObject();
            // Overwrites the password field with the transformed value. That value is what gets
            // sent and later saved. A retry re-reads the raw text in isComponentsEmpty, so the
            // transform is never applied twice.
            this.password = PassWord.getPassword(account, password);
            jsonObject.addProperty("username", account);
            jsonObject.addProperty("password", password);
            request.setDefineRequestBodyForJson(jsonObject.toString());
            CallServer.getRequestInstance().add(this, 0, request, httpListener, true, true, "登录中...");
        }
    }

    HttpListener<String> httpListener = new HttpListener<String>() {
        @Override
        public void onSucceed(int what, Response<String> response) {
            // Only status codes 200 and 400 get handling. Any other code leaves the screen
            // unchanged with no message.
            int responseCode = response.getHeaders().getResponseCode();

            if (responseCode == 200) {
                // 从请求头中获取Token
                if (RequestMethod.HEAD == response.request().getRequestMethod()) {

                } else {
                    // The token is the first value of this response header. handleData saves it
                    // only if the body parses.
                    List<String> tokens = response.getHeaders().getValues("X-Druid-Authentication");
                    token = tokens.get(0);
                    //从请求体中获取USER的信息
                    String jsonSTr = response.get();
                    L.i(jsonSTr);
                    handleData(jsonSTr);

                }
            }
            // A 400 reply is reported as a wrong account or password.
            if (responseCode == 400) {
                String msg = "账号或密码错误";
                toastError(msg);
            }

        }

        @Override
        public void onFailed(int what, Response<String> response) {
        }
    };

    /**
     * Parses the body into V2UserInfoBean and saves its fields. If any step throws, it shows a
     * failure toast and returns before the login flag, credentials and token are saved. Fields
     * saved before the exception remain stored.
     */
    private void handleData(String content) {
        JSONObject jsonObject = JSON.j().baseparse(content);
        try {
            V2UserInfoBean infoBean = JSONUtils.getUserInfoBean(jsonObject);
            saveSP("X02000A", "_2000_10001", infoBean.id);

            saveSP("X02000A", "_2000_10002", infoBean.updated_at);
            saveSP("X02000A", "_2000_10003", infoBean.phone);
            saveSP("X02000A", "_2000_10004", infoBean.email);
            // The role is saved in the X01000A group with the login values, not in the X02000A
            // group with the other profile fields.
            CamelApp.mInstance.saveSP("X01000A", "_1000_10005", infoBean.role);
            saveSP("X02000A", "_2000_10006", infoBean.creator_id);
            saveSP("X02000A", "_2000_10007", infoBean.company_id);
            saveSP("X02000A", "_2000_10008", infoBean.company_name);
            saveSP("X02000A", "_2000_10009", infoBean.address);
            // Appending "" turns the coordinates into strings for saveSP.
            CamelApp.mInstance.saveSP("X02000A", "_2000_10010", infoBean.latitude + "");
            CamelApp.mInstance.saveSP("X02000A", "_2000_10011", infoBean.longitude + "");
        } catch (Exception e) {
            toastError("登录失败");
            return;
        }

        // These login values are written only after the user info has been saved successfully.
        saveSP("X01000A", "_1000_10000", true);
        saveSP("X01000A", "_1000_10002", account);
        saveSP("X01000A", "_1000_10003", password);
        saveSP("X01000A", "_1000_10001", token);


        // The global login state is set before setJPush and goIntent run.
        AppConstant.isLogined = true;
        AppConstant.username = account;
        AppConstant.isUser = CamelApp.mInstance.roleIsUser();
        setJPush();
        goIntent();
    }


    /**
     * Starts at 0, so the first back press always gives a gap over 2000 ms and shows the hint.
     */
    private long clickTime = 0;
    //需要跳转页面参数,默认为true
    private boolean needIntent = true;

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            exit();
            return true;
        } else return super.onKeyDown(keyCode, event);
    }

    private void exit() {
        // Example: a press at 10000 shows the hint and sets clickTime to 10000. A press at 11500
        // has a gap of 1500, so the activity finishes. A press at 12500 instead has a gap of 2500,
        // so the hint shows again and clickTime resets.
        if ((System.currentTimeMillis() - clickTime) > 2000) {
            T.bottomToast(activity, "再按一次后退键退出程序");
            clickTime = System.currentTimeMillis();
        } else {
            finish();
        }
    }

    /**
     * needIntent starts true and is not reassigned in this class, so MainActivity opens and the
     * login tracker event is sent. finish runs in both branches, so the login screen closes either
     * way.
     */
    private void goIntent() {
        if (needIntent) {
            Intent intent = new Intent(activity, MainActivity.class);
            startActivity(intent);
            CamelApp.mInstance.sendTrackerEvent(TrackerUtils.Event.login);
        }

        finish();
    }

    @Override
    public void leftImgClick() {

    }

    @Override
    public void rightImgClick() {

    }

    @Override
    public void rightTextClick() {

    }


    /**
     * 设置JPush
     */
    private void setJPush() {
        CamelApp.mInstance.setJPush();
    }

    /**
     * 初始化，权限
     */
    private void initPermission() {
        // If the permission is already held, no prompt appears and checkApkCode(false) runs at
        // once.
        int flag = ActivityCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (flag != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, REQUEST_CODE_PERMISSION);
        } else {
            checkApkCode(false);
        }
    }


    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            case REQUEST_CODE_PERMISSION:
                // An empty result array means the request was interrupted, so nothing is done.
                if (grantResults.length == 0) {
                    break;
                }
                switch (grantResults[0]) {
                    case PackageManager.PERMISSION_GRANTED:
                        checkApkCode(false);
                        break;
                    case PackageManager.PERMISSION_DENIED:
                        // True means the user denied without choosing never to be asked again, so
                        // the request is repeated. False means it was denied for good, so the
                        // dialog points the user to the settings.
                        boolean isSecondRequest = ActivityCompat.shouldShowRequestPermissionRationale(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE);
                        if (isSecondRequest) {
                            ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, REQUEST_CODE_PERMISSION);
                        } else if (!isSecondRequest) {
                            permissionRefuse("访问文件权限被禁止，部分功能将无法使用。请在设置中开启该权限");
                        }
                        break;
                }
                break;
        }
    }

    /**
     * 权限被拒绝
     */
    private void permissionRefuse(String msg) {
        // Confirming the dialog calls getAppDetailSettingIntent so the user can grant the
        // permission by hand.
        PermissionDialog dialog = PermissionDialog.createDialog(activity);
        PermissionDialog.IPermissionClickListener clickListener = new PermissionDialog.IPermissionClickListener() {
            @Override
            public void clickConfirm() {
                getAppDetailSettingIntent(activity);
            }
        };
        dialog.setListener(clickListener);
        dialog.setContent(msg);
        dialog.show();
    }

    @Subscribe
    public void getData() {

    }

    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        doWhichOperation(v, actionId);
        return false;
    }

    /**
     * Only DONE or UNSPECIFIED actions from the password field start a login. Actions from the
     * account field are ignored here.
     */
    private void doWhichOperation(TextView view, int actionId) {
        switch (actionId) {
            case EditorInfo.IME_ACTION_UNSPECIFIED:
                if (view.getId() == R.id.et_password) {
                    loginRequest();
                }
                break;
            case EditorInfo.IME_ACTION_DONE:
                if (view.getId() == R.id.et_password) {
                    loginRequest();
                }
                break;
        }

    }

    @Override
    protected void onResume() {
        super.onResume();
        // Sends the login screen view event each time the activity resumes, including returns from
        // the settings screen.
        CamelApp.mInstance.sendTrackerView("login");
    }

}
