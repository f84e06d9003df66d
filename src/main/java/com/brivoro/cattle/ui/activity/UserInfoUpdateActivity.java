/*
 * One edit screen serves three operations, picked by the OperatType string passed as
 * "ActionRequest-DATA": changing the address, the phone or the password. initView wires three
 * EditTexts, each with a clear button that is shown only while its trimmed text is non-empty;
 * initData then sets up the fields and toolbar for the type. The toolbar's "保存" text calls
 * rightTextClick, which checks the input and sends a PUT with a JSON body and a token header
 * through CallServer. Address and phone use userUpdate and updateListener; the password uses
 * userPwd and pwdListener. On a 201 reply the screen posts an EventPwd carrying the type, which
 * UserInfoActivity acts on, and then finishes.
 */
package com.brivoro.cattle.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.text.method.NumberKeyListener;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.brivoro.cattle.R;
import com.brivoro.cattle.app.CamelApp;
import com.brivoro.cattle.event.EventPwd;
import com.brivoro.cattle.http.CallServer;
import com.brivoro.cattle.http.HttpListener;
import com.brivoro.cattle.http.HttpServer;
import com.brivoro.cattle.ui.activity.base.BaseActivity;
import com.brivoro.cattle.ui.impl.ToolBarClick;
import com.brivoro.cattle.utils.StringUtils;
import com.brivoro.cattle.utils.token.PassWord;
import com.yanzhenjie.nohttp.NoHttp;
import com.yanzhenjie.nohttp.RequestMethod;
import com.yanzhenjie.nohttp.rest.Request;
import com.yanzhenjie.nohttp.rest.Response;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONObject;

public class UserInfoUpdateActivity extends BaseActivity implements ToolBarClick {

    private ImageView img_input;
    private ImageView img_input1;
    private ImageView img_input2;
    private EditText et_input;
    private EditText et_input1;
    private EditText et_input2;
    private RelativeLayout rl_input;
    private LinearLayout ll_pwd;

    /**
     * initView replaces this default with the intent extra, so callers must pass one of the
     * OperatType values; the switches on type rely on it.
     */
    public String type = OperatType.ADDRESS;
    private Request<String> request;
    /**
     * text and text1 are refreshed both by their watchers and in rightTextClick; text2 is set only
     * by et2TextWatcher, so it stays null until the third field is edited.
     */
    private String text;
    private String text1;
    private String text2;

    @Override
    protected void initView(Bundle savedInstanceState) {
        // Read before any view setup because initData's setViewData and every later request branch
        // switch on it.
        type = getIntent().getStringExtra("ActionRequest-DATA");
        setContentView(R.layout.activity_userinfo_update);
        et_input = (EditText) findViewById(R.id.et_input);
        et_input.addTextChangedListener(etTextWatcher);
        et_input1 = (EditText) findViewById(R.id.et_input1);
        et_input1.addTextChangedListener(et1TextWatcher);
        et_input2 = (EditText) findViewById(R.id.et_input2);
        et_input2.addTextChangedListener(et2TextWatcher);
        img_input = (ImageView) findViewById(R.id.img_input);
        img_input.setOnClickListener(this);
        img_input1 = (ImageView) findViewById(R.id.img_input1);
        img_input1.setOnClickListener(this);
        img_input2 = (ImageView) findViewById(R.id.img_input2);
        img_input2.setOnClickListener(this);
        rl_input = (RelativeLayout) findViewById(R.id.rl_input);
        ll_pwd = (LinearLayout) findViewById(R.id.ll_pwd);
        // initToolBar is left empty; the toolbar style and click target are applied later in
        // setViewData, once type is known.
        setToolBar();
    }

    @Override
    protected void initToolBar() {

    }

    /**
     * Trims on every change, so a field holding only spaces (e.g. "   " becomes "") hides its
     * clear button; INVISIBLE keeps the button's space in the layout.
     */
    private TextWatcher etTextWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            text = et_input.getText().toString().trim();
            if (text.length() > 0) {
                img_input.setVisibility(View.VISIBLE);
            } else {
                img_input.setVisibility(View.INVISIBLE);
            }
        }

        @Override
        public void afterTextChanged(Editable s) {

        }
    };
    /**
     * Same rule for the second field and its clear button; it also keeps text1 current.
     */
    private TextWatcher et1TextWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            text1 = et_input1.getText().toString().trim();
            if (text1.length() > 0) {
                img_input1.setVisibility(View.VISIBLE);
            } else {
                img_input1.setVisibility(View.INVISIBLE);
            }
        }

        @Override
        public void afterTextChanged(Editable s) {

        }
    };
    /**
     * Same rule for the third field; this watcher is the only place text2 is set.
     */
    private TextWatcher et2TextWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            text2 = et_input2.getText().toString().trim();
            if (text2.length() > 0) {
                img_input2.setVisibility(View.VISIBLE);
            } else {
                img_input2.setVisibility(View.INVISIBLE);
            }
        }

        @Override
        public void afterTextChanged(Editable s) {

        }
    };

    private void setViewData() {
        switch (type) {
            //修改密码
            case OperatType.PWD:
                // All three fields mask their input in password mode.
                et_input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                et_input1.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                et_input2.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);

                // ll_pwd is visible only in PWD mode; the address and phone cases hide it and use
                // et_input alone.
                ll_pwd.setVisibility(View.VISIBLE);
                // The third flag shows the "保存" right text, which is what calls rightTextClick.
                setBarStyle(getResources().getDrawable(R.drawable.selector_back_arrow), "修改密码", "保存", null, visible, visible, visible, gone);
                et_input.setHint(R.string.pwd_old);
                et_input1.setHint(R.string.pwd_new);
                et_input2.setHint(R.string.pwd_confirm);
                break;
            //修改住址
            case OperatType.ADDRESS:
                ll_pwd.setVisibility(View.GONE);
                setBarStyle(getResources().getDrawable(R.drawable.selector_back_arrow), "修改地址", "保存", null, visible, visible, visible, gone);
                // Pre-fills the field with the stored address, using the same key UserInfoActivity
                // reads.
                String address = (String) CamelApp.mInstance.getSP("X02000A", "_2000_10009", "");
                et_input.setText(address);
                et_input.setHint(R.string.address);
                break;
            //修改电话
            case OperatType.PHONE:
                ll_pwd.setVisibility(View.GONE);
                et_input.setInputType(InputType.TYPE_CLASS_PHONE);
                setBarStyle(getResources().getDrawable(R.drawable.selector_back_arrow), "修改电话", "保存", null, visible, visible, visible, gone);
                String phone = (String) CamelApp.mInstance.getSP("X02000A", "_2000_10003", "");
                et_input.setText(phone);
                et_input.setHint(R.string.phone);
                // The key listener accepts only the digits 0–9 and reports a phone input type. The
                // LengthFilter then caps the field at 11 characters; setFilters replaces any
                // filters set before.
                et_input.setKeyListener(new NumberKeyListener() {
                    @Override
                    protected char[] getAcceptedChars() {
                        return "1234567890".toCharArray();
                    }

                    @Override
                    public int getInputType() {
                        return InputType.TYPE_CLASS_PHONE;
                    }
                });
                et_input.setFilters(new InputFilter[]{new InputFilter.LengthFilter(11)});

                break;
            default:
                break;
        }
        // Runs after every case, including default, so the toolbar callbacks are wired whatever
        // the type.
        setToolbarClick(this);

    }

    @Override
    protected void initData() {
        setViewData();
    }

    @Override
    protected void clickListener(View v) {
        switch (v.getId()) {
            case R.id.img_input:
                // Emptying the field triggers its watcher, which hides this clear button again.
                et_input.setText(null);
                break;
            case R.id.img_input1:
                et_input1.setText(null);
                break;
            case R.id.img_input2:
                et_input2.setText(null);
                break;
            default:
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
        // Re-reads the first two fields at save time; text2 still comes only from et2TextWatcher.
        text = et_input.getText().toString().trim();
        text1 = et_input1.getText().toString().trim();
        switch (type) {
            //修改地址
            case OperatType.ADDRESS:
                if (StringUtils.isEmpty(text)) {
                    toast("请输入地址");
                    return;
                }
                // Checked on trimmed text, so an address of 31 characters or more is refused and
                // no request is sent.
                if (text.length() > 30) {
                    toast("地址长度太长");
                    return;
                }
                userUpdate();
                break;
            //修改电话
            case OperatType.PHONE:
                // Only emptiness is checked here; the length is already limited to 11 digits by
                // the filter set in setViewData.
                if (StringUtils.isEmpty(text)) {
                    toast("请输入电话号码");
                    return;
                }
                userUpdate();
                break;
            //修改密码
            case OperatType.PWD:
                if (StringUtils.isEmpty(text)) {
                    toast("那个输入密码");
                    return;
                }
                if (StringUtils.isEmpty(text1)) {
                    toast("那个输入新密码");
                    return;
                }
                if (StringUtils.isEmpty(text2)) {
                    toast("那个再输入新密码");
                    return;
                }
                // Example: new "abc" and confirm "abd" produce this toast and no request; when
                // they match, userPwd sends text2 as the new password.
                if (!text1.equals(text2)) {
                    toast("两次密码不相等");
                    return;
                }
                userPwd();

                break;
            default:
                break;
        }
    }

    /**
     * 修改地址，电话
     */
    private void userUpdate() {
        // The body always sends address, phone and email. The stored values fill the two fields
        // not being edited, so only one field changes, e.g. ADDRESS sends {"address": text,
        // "phone": stored phone, "email": stored email}. Any exception while building or queuing
        // the request is caught and nothing else happens.
        try {
            JSONObject jsonObject = new JSONObject();
            String email = (String) getSP("X02000A", "_2000_10004", "");
            String phone = (String) getSP("X02000A", "_2000_10003", "");
            String address = (String) getSP("X02000A", "_2000_10009", "");
            switch (type) {
                //修改地址
                case OperatType.ADDRESS:
                    jsonObject.put("address", text);
                    jsonObject.put("phone", phone);
                    jsonObject.put("email", email);
                    break;
                //修改电话
                case OperatType.PHONE:
                    jsonObject.put("address", address);
                    jsonObject.put("phone", text);
                    jsonObject.put("email", email);
                    break;
                // Any other type leaves the JSON object empty.
                default:
                    break;
            }
            String data = jsonObject.toString();
            String url = HttpServer.UpdateUserInfo();
            request = NoHttp.createStringRequest(url, RequestMethod.PUT);
            // The session token from CamelApp goes into the X-Druid-Authentication header on every
            // update request.
            request.setHeader("X-Druid-Authentication", CamelApp.mInstance.token());
            request.setDefineRequestBodyForJson(data);
            CallServer.getRequestInstance().add(activity, 0, request, updateListener, true, true);
        } catch (Exception e) {
        }
    }

    private HttpListener<String> updateListener = new HttpListener<String>() {
        @Override
        public void onSucceed(int what, Response<String> response) {
            int responseCode = response.getHeaders().getResponseCode();
            // Only a 201 reply changes state; the 200 branch does nothing.
            if (responseCode == 200) {
                if (RequestMethod.HEAD == response.request().getRequestMethod()) {
                } else {
                }
            } else if (responseCode == 201) {
                switch (type) {
                    case OperatType.ADDRESS:
                        // The new value is saved before updateUI posts the event, so
                        // UserInfoActivity reads the updated value when it handles it.
                        saveSP("X02000A", "_2000_10009", text);
                        updateUI();
                        break;
                    case OperatType.PHONE:
                        saveSP("X02000A", "_2000_10003", text);
                        updateUI();
                        break;
                    case OperatType.PWD:
                        exitLogin();
                        break;
                    default:
                        break;
                }
            }
        }

        @Override
        public void onFailed(int what, Response<String> response) {
            int responseCode = response.getHeaders().getResponseCode();
        }
    };

    /**
     * 强制用户退出登录
     */
    private void exitLogin() {
        // Same steps as UserInfoActivity's sign-out: clear CamelApp's cache, then broadcast the
        // ReLoginReceiver action.
        CamelApp.mInstance.exitCache();
        Intent intentBroadCoast = new Intent("com.brivoro.cattle.broadcast.login.ReLoginReceiver");
        CamelApp.mInstance.sendBroadcast(intentBroadCoast);
    }

    /**
     * 电话，地址的修改成功
     */
    private void updateUI() {
        // Posts an EventPwd with the current type so UserInfoActivity refreshes that field, then
        // closes this screen.
        toast("修改成功！");
        EventPwd pwd = new EventPwd();
        pwd.type = type;
        EventBus.getDefault().post(pwd);
        finish();
    }


    /**
     * 修改密码http
     */
    private void userPwd() {
        try {
            JSONObject jsonObject = new JSONObject();
            // The stored user name is an input to PassWord.getPassword; when it is empty the
            // change stops with an error toast before any request is built.
            String name = (String) getSP("X01000A", "_1000_10002", "");
            if (StringUtils.isEmpty(name)) {
                toastError("修改失败");
                return;
            }
            String old_password = PassWord.getPassword(name, text);
            // The new password is derived from text2; after the equality check in rightTextClick
            // it matches text1.
            String password = PassWord.getPassword(name, text2);
            jsonObject.put("old_password", old_password);
            jsonObject.put("password", password);
            String data = jsonObject.toString();
            String url = HttpServer.UpdateUserPwd();
            request = NoHttp.createStringRequest(url, RequestMethod.PUT);
            request.setHeader("X-Druid-Authentication", CamelApp.mInstance.token());
            request.setDefineRequestBodyForJson(data);
            CallServer.getRequestInstance().add(activity, 0, request, pwdListener, true, true);
        } catch (Exception e) {
        }
    }

    private HttpListener<String> pwdListener = new HttpListener<String>() {
        @Override
        public void onSucceed(int what, Response<String> response) {
            int responseCode = response.getHeaders().getResponseCode();
            if (responseCode == 200) {
                if (RequestMethod.HEAD == response.request().getRequestMethod()) {
                } else {
                }
            } else if (responseCode == 201) {
                //修改成功
                EventPwd eventPwd = new EventPwd();
                eventPwd.type = type;
                EventBus.getDefault().post(eventPwd);
                finish();
            }
            // Checked separately from the 200/201 chain; a 400 reply in PWD mode shows the
            // old-password toast and keeps the screen open.
            if (responseCode == 400) {
                if (type.equals(OperatType.PWD)) {
                    toast("原始密码错误");
                }
            }

        }

        @Override
        public void onFailed(int what, Response<String> response) {
        }
    };

    /**
     * 操作的类别
     */
    public interface OperatType {
        String ADDRESS = "ADDRESS";// 地址
        String PHONE = "PHONE"; // 电话
        String PWD = "PWD"; // 密码
    }
}
