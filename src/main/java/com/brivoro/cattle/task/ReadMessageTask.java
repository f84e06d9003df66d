/*
 * Marks one message as read on the server and tells the listener which list position to update.
 * doInBackground queues a PUT with the app token and a JSON body of the message id. Only a 201
 * reply calls readMessage, with the position given to the constructor.
 */
package com.brivoro.cattle.task;

import android.os.AsyncTask;

import com.brivoro.cattle.app.CamelApp;
import com.brivoro.cattle.entity.MessageInfo;
import com.brivoro.cattle.http.CallServer;
import com.brivoro.cattle.http.HttpListener;
import com.brivoro.cattle.http.HttpServer;
import com.yanzhenjie.nohttp.NoHttp;
import com.yanzhenjie.nohttp.RequestMethod;
import com.yanzhenjie.nohttp.rest.Request;
import com.yanzhenjie.nohttp.rest.Response;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class ReadMessageTask extends AsyncTask<Void, Void, Void> {

    private MessageInfo messageInfo;
    /**
     * Returned unchanged in readMessage so the caller can find the row; it is not sent to the
     * server.
     */
    private int position;
    private IReadMessageTask iReadMessageTask;

    public ReadMessageTask(int position, MessageInfo messageInfo, IReadMessageTask iReadMessageTask) {
        this.position = position;
        this.messageInfo = messageInfo;
        this.iReadMessageTask = iReadMessageTask;
    }

    @Override
    protected Void doInBackground(Void... params) {
        selectMethod();
        return null;
    }

    private void selectMethod() {
        try {
            // The id goes into a one-element array, so an id of "a1" gives the body {"id":["a1"]}.
            ArrayList<String> listId = new ArrayList<>();
            listId.add(messageInfo.id);
            JSONArray jsonArray = new JSONArray(listId);
            JSONObject jsonObjectAll = new JSONObject();
            jsonObjectAll.put("id",jsonArray);


            String data = jsonObjectAll.toString();
            String url = HttpServer.NotifyMessage();
            Request<String> request = NoHttp.createStringRequest(url, RequestMethod.PUT);
            request.setHeader("X-Druid-Authentication", CamelApp.mInstance.token());
            request.setDefineRequestBodyForJson(data);
            CallServer.getRequestInstance().add(null, 0, request, selectListener, false, false);
        } catch (Exception e) {

        }
    }

    HttpListener<String> selectListener = new HttpListener<String>() {
        @Override
        public void onSucceed(int what, Response<String> response) {
            // Other status codes and network failures give no callback, so a failed update looks
            // the same to the caller as one still pending.
            if (response.getHeaders().getResponseCode() == 201) {
                iReadMessageTask.readMessage(position);
            }
        }

        @Override
        public void onFailed(int what, Response<String> response) {

        }
    };

    /**
     * Called only on a 201 reply, with the constructor's position.
     */
    public interface IReadMessageTask {
        void readMessage(int position);
    }
}
