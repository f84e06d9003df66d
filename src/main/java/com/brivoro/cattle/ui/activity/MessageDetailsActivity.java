/*
 * Shows one message passed in by MessageActivity and sends what the user does with it back to that
 * list over the EventBus. initData reads the MessageInfo and the list position from the Intent
 * extras, fills the views, and at once sends a PUT that marks the message read; a 201 answer posts
 * a SELECT event. Deleting goes through a confirm dialog and a PUT with the same {"id":[...]}
 * body, and a 204 answer posts a DELETE event and closes the screen. Both events carry the
 * position unchanged, and the list subtracts one from it to find its row.
 */
package com.brivoro.cattle.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import com.brivoro.cattle.R;
import com.brivoro.cattle.app.CamelApp;
import com.brivoro.cattle.entity.MessageInfo;
import com.brivoro.cattle.event.EventMsgOpera;
import com.brivoro.cattle.http.CallServer;
import com.brivoro.cattle.http.HttpListener;
import com.brivoro.cattle.http.HttpServer;
import com.brivoro.cattle.ui.activity.base.BaseActivity;
import com.brivoro.cattle.ui.impl.ToolBarClick;
import com.brivoro.cattle.ui.view.BaseTextView;
import com.brivoro.cattle.ui.widgets.dialog.NormalDialog;
import com.brivoro.cattle.utils.DateUtils;
import com.elbelix.library.StatusBarUtil;
import com.yanzhenjie.nohttp.NoHttp;
import com.yanzhenjie.nohttp.RequestMethod;
import com.yanzhenjie.nohttp.rest.Request;
import com.yanzhenjie.nohttp.rest.Response;

import java.util.ArrayList;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MessageDetailsActivity extends BaseActivity implements ToolBarClick {
    private ImageView img_tips;
    private BaseTextView tv_tips;
    private BaseTextView tv_time;
    private BaseTextView tv_header;
    private BaseTextView tv_msg;
    private MessageInfo messageInfo;
    private  Request<String> request = null;
    /**
     * List-view position received from MessageActivity and returned in every event; it defaults to
     * 0 when the extra is missing.
     */
    private int position;
    /**
     * Extra keys MessageActivity uses to pass the message and its position.
     */
    public final static String DATA = "DATA";
    public final static String POSITION = "position";

    @Override
    protected void initView(Bundle savedInstanceState) {
        setContentView(R.layout.activity_msg_details);
        setToolBar();
        img_tips = (ImageView) findViewById(R.id.img_tips);
        tv_tips = (BaseTextView) findViewById(R.id.tv_tips);
        tv_time = (BaseTextView) findViewById(R.id.tv_time);
        tv_header = (BaseTextView) findViewById(R.id.tv_header);
        tv_msg = (BaseTextView) findViewById(R.id.tv_msg);

    }

    @Override
    protected void initToolBar() {
        setBarStyle(getResources().getDrawable(R.drawable.selector_back_arrow),"消息通知","",null,visible,visible,invisible,gone);
        setToolbarClick(this);
        StatusBarUtil.setColor(this, getResources().getColor(R.color.text_black_32), 0);

    }

    @Override
    protected void initData() {
        Intent intent = getIntent();
        // The DATA extra is required: without it messageInfo is null, and messageInfo.level below
        // throws NullPointerException.
        messageInfo = (MessageInfo) intent.getSerializableExtra(DATA);
        position = intent.getIntExtra(POSITION,0);
        setImgTips(img_tips,messageInfo.level);
        String pop = messageInfo.src_name;
        String id = messageInfo.target_str;
        String popHeader = "操作人："+pop;
        // Only type 2 appends the target_str label after the operator name; other types show the
        // operator alone.
        switch (messageInfo.type){
            case 2:
                String idHeader = "  设备编号："+id;
                popHeader = popHeader+idHeader;
                break;
            default:
                break;
        }
        tv_header.setText(popHeader);
        String msg = messageInfo.msg;
        tv_msg.setText(msg);
        // DateUtils formats the same timestamp as a date and as a time, which are joined with a
        // space.
        String date = DateUtils.getUTCDate(messageInfo.timestamp);
        String time = DateUtils.getUTCTime(messageInfo.timestamp);
        String timeText = date +" "+time;
        tv_time.setText(timeText);
        try {
            // Marks the message read every time the screen opens, whether or not it was read
            // already.
            selectMethod();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private void setImgTips(ImageView imgTips, int level) {
        // Levels 0, 1 and 2 each pick an icon and a label, and any other level leaves the layout
        // defaults.
        switch (level){
            case 0:
                imgTips.setImageResource(R.drawable.icon_msg_orange);
                tv_tips.setText(getString(R.string.normal));
                break;
            case 1:
                imgTips.setImageResource(R.drawable.icon_msg_blue);
                tv_tips.setText(getString(R.string.warning));
                break;
            case 2:
                imgTips.setImageResource(R.drawable.icon_msg_red);
                tv_tips.setText(getString(R.string.error));
                break;
            default:
                break;
        }
    }

    @Override
    protected void clickListener(View v) {
        // img_arrow closes the screen and img_right asks to delete.
        switch (v.getId()){
            case R.id.img_arrow:
                finish();
                break;

            case R.id.img_right:
                alertDelete();
                break;

            default:
                break;

        }
    }

    // 返回键
    @Override
    public void leftImgClick() {
        finish();
    }

    // 右侧图标
    @Override
    public void rightImgClick() {

    }

    @Override
    public void rightTextClick() {

    }

    /**
     * Only the confirm button runs deleteMethod; a JSONException is printed and nothing is sent.
     */
    private void alertDelete(){
        NormalDialog dialog = NormalDialog.createDialog(activity);
        NormalDialog.IClickListener clickListener = new NormalDialog.IClickListener() {
            @Override
            public void clickConfirm() {
                try {
                    deleteMethod();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        };
        dialog.setListener(clickListener);
        dialog.setTitle("删除");
        dialog.setContent("确认删除?");
        dialog.setButton("确认");
        dialog.show();
    }

    // 删除请求
    HttpListener<String> deleteListener = new HttpListener<String>() {
        @Override
        public void onSucceed(int what, Response<String> response) {
            int whatCode = response.getHeaders().getResponseCode();
            // Only 204 counts as success. The event is posted before finish, so the list drops the
            // row and lowers its count while this screen closes; other codes leave the screen
            // open.
            if (whatCode == 204) {
                EventMsgOpera eventMsgOpera = new EventMsgOpera();
                eventMsgOpera.type = "DELETE";
                eventMsgOpera.position = position;
                EventBus.getDefault().post(eventMsgOpera);
                finish();
            }
        }

        @Override
        public void onFailed(int what, Response<String> response) {

        }
    };

    /**
     * Sends {"id":[id]} as a PUT to the delete URL with the token header, the same request the
     * list screen sends for a swipe delete.
     */
    private void deleteMethod() throws JSONException {
        ArrayList<String> ids = new ArrayList<>();
        ids.add(messageInfo.id);
        JSONArray jsonArray = new JSONArray(ids);
        JSONObject jsonObjectAll = new JSONObject();
        jsonObjectAll.put("id",jsonArray);
        String data = jsonObjectAll.toString();
        String url = HttpServer.DeleteMessage();
        request = NoHttp.createStringRequest(url, RequestMethod.PUT);
        request.setHeader("X-Druid-Authentication", CamelApp.mInstance.token());
        request.setDefineRequestBodyForJson(data);
        CallServer.getRequestInstance().add(activity,0, request, deleteListener, true, true);
    }


    //将未读设置已经的请求
    HttpListener<String> selectListener = new HttpListener<String>() {
        @Override
        public void onSucceed(int what, Response<String> response) {
            int responseCode = response.getHeaders().getResponseCode();
            // Only 201 posts the SELECT event, which makes the list mark the row "readed"; other
            // codes are ignored and the row stays as it was.
            if (responseCode == 201){
                EventMsgOpera eventMsgOpera = new EventMsgOpera();
                eventMsgOpera.type = "SELECT";
                eventMsgOpera.position = position;
                EventBus.getDefault().post(eventMsgOpera);
            }
        }

        @Override
        public void onFailed(int what, Response<String> response) {

        }
    };

    /**
     * Sends the same body shape as a PUT to the list URL to mark the message read.
     */
    private void selectMethod() throws JSONException {
        ArrayList<String> ids = new ArrayList<>();
        ids.add(messageInfo.id);
        JSONArray jsonArray = new JSONArray(ids);
        JSONObject jsonObjectAll = new JSONObject();
        jsonObjectAll.put("id",jsonArray);
        String data = jsonObjectAll.toString();
        String url = HttpServer.NotifyMessage();
        request = NoHttp.createStringRequest(url, RequestMethod.PUT);
        request.setHeader("X-Druid-Authentication", CamelApp.mInstance.token());
        request.setDefineRequestBodyForJson(data);
        CallServer.getRequestInstance().add(null,0, request, selectListener, false, false);

    }
}
