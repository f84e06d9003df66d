/*
 * Handles push broadcasts from the JPush SDK. Every action is logged with its extras, and only a
 * tapped notification leads to navigation. If the notification's extra JSON has no device_id, the
 * message list opens. Otherwise the device is fetched over HTTP, and the reply opens either a map
 * or a no-map animal screen, depending on its coordinates. getDeviceInfo stores the Context in a
 * field so the HTTP listener can start the activity later. Any exception in this flow is swallowed
 * without feedback.
 */
package com.brivoro.cattle.broadcast;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import com.brivoro.cattle.app.CamelApp;
import com.brivoro.cattle.entity.DeviceBean;
import com.brivoro.cattle.http.CallServer;
import com.brivoro.cattle.http.HttpListener;
import com.brivoro.cattle.http.HttpServer;
import com.brivoro.cattle.ui.activity.AnimalInfoMapActivity;
import com.brivoro.cattle.ui.activity.AnimalInfoMapNoActivity;
import com.brivoro.cattle.ui.activity.MessageNewActivity;
import com.brivoro.cattle.utils.JSON;
import com.brivoro.cattle.utils.JSONUtils;
import com.brivoro.cattle.utils.L;
import com.yanzhenjie.nohttp.NoHttp;
import com.yanzhenjie.nohttp.RequestMethod;
import com.yanzhenjie.nohttp.rest.Request;
import com.yanzhenjie.nohttp.rest.Response;

import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

public class MyJPushReceiver extends BroadcastReceiver {
    private static final String TAG = "JIGUANG-MyJPushReceiver";
    /**
     * Set by getDeviceInfo and read by handleDeviceData after the HTTP reply arrives; a later
     * broadcast overwrites it.
     */
    private Context context = null;

    @Override public void onReceive(Context context, Intent intent) {

        try {
            Bundle bundle = intent.getExtras();
            // printBundle runs inside the try, so a null extras bundle ends handling here through
            // the catch.
            L.d(TAG, "[MyReceiver] onReceive - " + intent.getAction() + ", extras: " + printBundle(bundle));

            if ("cn.jpush.android.intent.REGISTRATION".equals(intent.getAction())) {
                String regId = bundle.getString("cn.jpush.android.REGISTRATION_ID");
                L.d(TAG, "[MyJPushReceiver] 接收Registration Id : " + regId);

            } else if ("cn.jpush.android.intent.MESSAGE_RECEIVED".equals(intent.getAction())) {
                L.d(TAG, "[MyJPushReceiver] 接收到推送下来的自定义消息: " + bundle.getString("cn.jpush.android.MESSAGE"));
                processCustomMessage(context, bundle);

            } else if ("cn.jpush.android.intent.NOTIFICATION_RECEIVED".equals(intent.getAction())) {
                L.d(TAG, "[MyJPushReceiver] 接收到推送下来的通知");
                int notifactionId = bundle.getInt("cn.jpush.android.NOTIFICATION_ID");
                L.d(TAG, "[MyJPushReceiver] 接收到推送下来的通知的ID: " + notifactionId);

            } else if ("cn.jpush.android.intent.NOTIFICATION_OPENED".equals(intent.getAction())) {
                L.d(TAG, "[MyJPushReceiver] 用户点击打开了通知");

                // A malformed EXTRA string throws JSONException, which the outer catch swallows,
                // so the tap opens nothing.
                JSONObject json = new JSONObject(bundle.getString("cn.jpush.android.EXTRA"));
                String device_id = json.optString("device_id");
                // optString returns an empty string when device_id is absent, so such
                // notifications fall back to the message list with the original extras attached.
                if (device_id.isEmpty()) {
                    Intent i = new Intent(context, MessageNewActivity.class);
                    i.putExtras(bundle);
                    i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    // setFlags replaces earlier flags, so the intent ends with NEW_TASK and
                    // CLEAR_TOP; CLEAR_TOP reuses an existing MessageNewActivity by clearing the
                    // activities above it.
                    i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);

                    context.startActivity(i);
                } else {
                    getDeviceInfo(device_id, context);
                }

            } else if ("cn.jpush.android.intent.ACTION_RICHPUSH_CALLBACK".equals(intent.getAction())) {
                L.d(TAG, "[MyReceiver] 用户收到到RICH PUSH CALLBACK: " + bundle.getString("cn.jpush.android.EXTRA"));

            } else if ("cn.jpush.android.intent.CONNECTION".equals(intent.getAction())) {
                boolean connected = intent.getBooleanExtra("cn.jpush.android.CONNECTION_CHANGE", false);
                L.w(TAG, "[MyJPushReceiver]" + intent.getAction() + " connected state change to " + connected);
            } else {
                L.d(TAG, "[MyJPushReceiver] Unhandled intent - " + intent.getAction());
            }
        } catch (Exception e) {
        }
    }

    // 打印所有的 intent extra 数据
    private static String printBundle(Bundle bundle) {
        StringBuilder sb = new StringBuilder();
        for (String key : bundle.keySet()) {
            // The notification ID and connection flag are stored as int and boolean, so they need
            // typed getters instead of getString.
            if (key.equals("cn.jpush.android.NOTIFICATION_ID")) {
                sb.append("\nkey:" + key + ", value:" + bundle.getInt(key));
            } else if (key.equals("cn.jpush.android.CONNECTION_CHANGE")) {
                sb.append("\nkey:" + key + ", value:" + bundle.getBoolean(key));
            } else if (key.equals("cn.jpush.android.EXTRA")) {
                // An empty or missing EXTRA adds nothing to the output.
                if (TextUtils.isEmpty(bundle.getString("cn.jpush.android.EXTRA"))) {
                    L.i(TAG, "This message has no Extra data");
                    continue;
                }

                try {
                    JSONObject json = new JSONObject(bundle.getString("cn.jpush.android.EXTRA"));
                    // Each key of the EXTRA JSON becomes its own output line, e.g.
                    // {"device_id":"7"} gives key:cn.jpush.android.EXTRA, value: [device_id - 7].
                    Iterator<String> it = json.keys();

                    while (it.hasNext()) {
                        String myKey = it.next().toString();
                        sb.append("\nkey:" + key + ", value: [" + myKey + " - " + json.optString(myKey) + "]");
                    }
                } catch (JSONException e) {
                    L.e(TAG, "Get message extra JSON error!");
                }

            } else {
                sb.append("\nkey:" + key + ", value:" + bundle.getString(key));
            }
        }
        return sb.toString();
    }

    private void processCustomMessage(Context context, Bundle bundle) {
        String message = bundle.getString("cn.jpush.android.MESSAGE");
        String extras = bundle.getString("cn.jpush.android.EXTRA");
    }

    //////////////////////////////////////////////////////////////////////////////////////////////////////////////
    //  获取设备相关信息

    private void getDeviceInfo(String id, Context context) {
        this.context = context;
        // The request carries the app token in a custom header, and the reply is delivered to
        // httpDeviceListener rather than returned here.
        String url = HttpServer.GetDeviceById(id);
        Request<String> request = NoHttp.createStringRequest(url, RequestMethod.GET);
        request.setHeader("X-Druid-Authentication", CamelApp.mInstance.token());
        CallServer.getRequestInstance().add(null, 0, request, httpDeviceListener, false, false);
    }

    private HttpListener<String> httpDeviceListener = new HttpListener<String>() {
        @Override public void onSucceed(int what, Response<String> response) {
            // Only HTTP 200 replies to non-HEAD requests are parsed; failures and other codes
            // leave the user on the current screen.
            if (response.getHeaders().getResponseCode() == 200 && RequestMethod.HEAD != response.request().getRequestMethod()) {
                String jsonStr = response.get();
                handleDeviceData(jsonStr);
            }
        }

        @Override public void onFailed(int what, Response<String> response) {
        }
    };

    private void handleDeviceData(String content) {
        try {
            // Parsing or mapping errors are swallowed by the catch below, and a null bean also
            // opens nothing.
            JSONObject jsonObject = JSON.j().baseparse(content);
            DeviceBean deviceBean = JSONUtils.getAnimalDevice(jsonObject);
            if (deviceBean != null) {
                Intent intent;
                // All four checks must pass for the map screen: latitude 30.5 with longitude 120.1
                // opens AnimalInfoMapActivity, while a latitude of 0 or a longitude of 200 opens
                // AnimalInfoMapNoActivity.
                if (deviceBean.latitude != 200 && deviceBean.longitude != 200 && deviceBean.latitude != 0 && deviceBean.longitude != 0) {
                    intent = new Intent(context, AnimalInfoMapActivity.class);
                } else {
                    intent = new Intent(context, AnimalInfoMapNoActivity.class);
                }
                intent.putExtra("ActionRequest-DATA", deviceBean);
                // the receiver's context is not an Activity, so a new task is required
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(intent);
            }
        } catch (Exception e) {
        }
    }

}
