/*
 * Splash screen that decides where the app starts. If a saved flag says the user logged in before,
 * it logs in again with the stored account and password. On success it saves the returned token
 * and profile, then opens the main screen. A missing flag, missing credentials, a failed request
 * or a parse error send the user to the login screen instead. With no network it goes straight to
 * the main screen without checking. Each path navigates after a one-second delay and finishes this
 * activity.
 */
package com.brivoro.cattle.ui.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import com.brivoro.cattle.R;
import com.brivoro.cattle.app.AppConstant;
import com.brivoro.cattle.app.CamelApp;
import com.brivoro.cattle.entity.V2UserInfoBean;
import com.brivoro.cattle.http.CallServer;
import com.brivoro.cattle.http.HttpListener;
import com.brivoro.cattle.http.HttpServer;
import com.brivoro.cattle.utils.JSON;
import com.brivoro.cattle.utils.JSONUtils;
import com.brivoro.cattle.utils.NetWorkUtils;
import com.brivoro.cattle.utils.StringUtils;
import com.brivoro.cattle.utils.TrackerUtils;
import com.google.gson.JsonObject;
import com.nostra13.universalimageloader.utils.L;
import com.yanzhenjie.nohttp.NoHttp;
import com.yanzhenjie.nohttp.RequestMethod;
import com.yanzhenjie.nohttp.rest.Request;
import com.yanzhenjie.nohttp.rest.Response;

import java.util.List;

import org.json.JSONObject;

/**
 * 导航页
 * 判断是不需要登录；true就登陆申请token
 * false去登陆页
 */

public class LeadActivity extends Activity {
    private static final String TAG = "[LeadActivity.class]";
    private View view;
    /**
     * Read from preferences in loginRequest and written back unchanged in handleData after a
     * successful login.
     */
    private String account = "" ;
    private String pwd = "";
    /**
     * Taken from the first X-Druid-Authentication response header in onSucceed and saved in
     * handleData.
     */
    private String token;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        view = View.inflate(this, R.layout.activity_load, null);
        setContentView(view);
        initData(); // 判断并数据刷新登陆
    }

    /**
     * Left empty so the back key cannot close the splash screen before it navigates.
     */
    @Override
    public void onBackPressed() {
        //退出键失效
    }

    protected void initData() {
        // Defaults to false when nothing is stored, so a fresh install goes to the login screen.
        AppConstant.isLogined = (boolean) CamelApp.mInstance.getSP("X01000A", "_1000_10000", false);
        if (AppConstant.isLogined) {// 需要登录
            loginRequest();
        } else {
            goLogin();
        }
    }

    /**
     * 去登录页
     */
    private void goLogin() {
        // Waits one second before opening the next screen, then finishes this activity so back
        // does not return to the splash.
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                Intent intent = new Intent(LeadActivity.this, LoginActivity.class);
                startActivity(intent);
                finish();
            }
        }, 1000);
    }

    /**
     * 去MainActivity
     */
    private void goMain() {
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                Intent intent = new Intent(LeadActivity.this, MainActivity.class);
                startActivity(intent);
                CamelApp.mInstance.sendTrackerEvent(TrackerUtils.Event.login);
                finish();
            }
        }, 1000);
    }

    /**
     * 网络请求
     */
    private void loginRequest() {
        // Without a network the saved login flag is trusted as is, and the main screen opens with
        // no request.
        if (NetWorkUtils.isNetworkAvailable(this)) {
            account = (String) CamelApp.mInstance.getSP("X01000A", "_1000_10002", "");
            pwd = (String) CamelApp.mInstance.getSP("X01000A", "_1000_10003", "");
            // Empty stored credentials cannot be used for a login, so the user is sent to the
            // login screen.
            if (StringUtils.isEmpty(account) || StringUtils.isEmpty(pwd)){
                goLogin();
            }else {
                Request<String> request = NoHttp.createStringRequest(HttpServer.Login(), RequestMethod.POST);
                JsonObject jsonObject = new JsonObject();
                jsonObject.addProperty("username", account);
                jsonObject.addProperty("password", pwd);
                request.setDefineRequestBodyForJson(jsonObject.toString());
                CallServer.getRequestInstance().add(null, 0, request, httpListener, false, false);
            }
        } else {
            goMain();
        }
    }

    /**
     * HTTP请求回调
     */
    HttpListener<String> httpListener = new HttpListener<String>() {
        @Override
        public void onSucceed(int what, Response<String> response) {
            if (response.getHeaders().getResponseCode() == 200) {
                // A HEAD response has no body, so it is treated as a failed login.
                if (RequestMethod.HEAD == response.request().getRequestMethod()) {
                    goLogin();
                } else {
                    // The token is read before the body is handled, so it is already set when
                    // handleData saves it.
                    List<String> tokens = response.getHeaders().getValues("X-Druid-Authentication");
                    token = tokens.get(0);
                    String jsonSTr = response.get();
                    L.i(jsonSTr);
                    handleData(jsonSTr);
                }
            } else {
                goLogin();
            }
        }
        @Override
        public void onFailed(int what, Response<String> response) {
            goLogin();
        }
    };

    private void handleData(String content) {
        JSONObject jsonObject = JSON.j().baseparse(content);
        V2UserInfoBean user;
        try {
            // If parsing or any save fails, the catch sends the user to login and returns before
            // the login flag or token is written.
            user = JSONUtils.getUserInfoBean(jsonObject);

            CamelApp.mInstance.saveSP("X02000A", "_2000_10009", user.address);
            CamelApp.mInstance.saveSP("X02000A", "_2000_10010", user.latitude+"");
            CamelApp.mInstance.saveSP("X02000A", "_2000_10011", user.longitude+"");

            CamelApp.mInstance.saveSP("X02000A", "_2000_10001", user.id);
            CamelApp.mInstance.saveSP("X02000A", "_2000_10002", user.updated_at);
            CamelApp.mInstance.saveSP("X02000A", "_2000_10003", user.phone);
            CamelApp.mInstance.saveSP("X02000A", "_2000_10004", user.email);
            CamelApp.mInstance.saveSP("X01000A", "_1000_10005", user.role);
            CamelApp.mInstance.saveSP("X02000A", "_2000_10006", user.creator_id);
            CamelApp.mInstance.saveSP("X02000A", "_2000_10007", user.company_id);
            CamelApp.mInstance.saveSP("X02000A", "_2000_10008", user.company_name);

        }catch (Exception e){
            goLogin();
            return;
        }
        // Sets the same flag initData reads, so the next launch tries an automatic login again.
        CamelApp.mInstance.saveSP("X01000A", "_1000_10000", true);

        CamelApp.mInstance.saveSP("X01000A", "_1000_10002", account);
        CamelApp.mInstance.saveSP("X01000A", "_1000_10003", pwd);

        CamelApp.mInstance.saveSP("X01000A", "_1000_10001", token);
        AppConstant.isLogined = true;
        AppConstant.username = account;
        // Called after the role has been saved above.
        AppConstant.isUser = CamelApp.mInstance.roleIsUser();

        setJPush();
        // Push setup runs first, and then the delayed move to MainActivity also sends the login
        // tracker event.
        goMain();
    }

    private void setJPush() {
        CamelApp.mInstance.setJPush();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Records a screen view each time the splash becomes visible.
        CamelApp.mInstance.sendTrackerView("guid");
    }

}
