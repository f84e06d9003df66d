/*
 * Lists BioBean entries as recycled item_bio rows, each showing the nickname and its bound device
 * mark, with an optional single-choice checkbox. The checked row is kept in the public state map,
 * keyed by position. Each checkbox change rewrites that map, calls the IChoseBio callback and
 * redraws the list, so only one box stays ticked. When no callback is given, every box is hidden.
 * A private pair of methods can fetch a device by id over HTTP and write its mark into a given
 * TextView.
 */
package com.brivoro.cattle.ui.adapter;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.brivoro.cattle.R;
import com.brivoro.cattle.app.CamelApp;
import com.brivoro.cattle.entity.BioBean;
import com.brivoro.cattle.entity.DeviceBean;
import com.brivoro.cattle.http.CallServer;
import com.brivoro.cattle.http.HttpListener;
import com.brivoro.cattle.http.HttpServer;
import com.brivoro.cattle.utils.JSON;
import com.brivoro.cattle.utils.JSONUtils;
import com.yanzhenjie.nohttp.NoHttp;
import com.yanzhenjie.nohttp.RequestMethod;
import com.yanzhenjie.nohttp.rest.Request;
import com.yanzhenjie.nohttp.rest.Response;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONObject;

public class AdapterBio extends BaseAdapter {
    private Context context;
    private ArrayList<BioBean> arrays;
    /**
     * Maps selected positions to true, and a position with no entry counts as unchecked. Keys are
     * list positions, not beans, so an entry stays with the row number if the list changes.
     */
    public HashMap<Integer, Boolean> state = new HashMap<Integer, Boolean>();
    /**
     * May be null. The checkbox is then hidden, and changes are neither reported nor redrawn.
     */
    private IChoseBio iChoseBio;
    public AdapterBio(Context context, ArrayList<BioBean> arrays,IChoseBio iChoseBio) {
        this.context = context;
        this.arrays = arrays;
        this.iChoseBio=iChoseBio;
    }

    public int getCount() {
        return arrays.size();
    }

    public Object getItem(int i) {
        return arrays.get(i);
    }

    public long getItemId(int i) {
        return i;
    }

    public View getView(final int position, View view, ViewGroup viewGroup) {
        ViewHolder holder = null;
        if (view == null) {
            LayoutInflater inflater = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            view = inflater.inflate(R.layout.item_bio, viewGroup, false);
            holder = new ViewHolder(view);
            view.setTag(holder);
        } else {
            holder = (ViewHolder) view.getTag();
        }
        final BioBean bioBean = arrays.get(position);
        holder.img_details.setVisibility(View.VISIBLE);
        holder.tv_name.setText("" + bioBean.nickname);
        // A mark of 0 means no device is bound. Any other mark is shown after the prefix, so mark
        // 12 gives "设备  12".
        if (bioBean.mark == 0) {
            holder.tv_tips.setText("未绑定设备");
        } else {
            holder.tv_tips.setText("设备  " + bioBean.mark);

        }
        View.OnClickListener clickListener = new View.OnClickListener() {
            public void onClick(View v) {
                Intent intent = null;
                boolean isToActivity = false;
                switch (v.getId()) {
                }
                if (isToActivity) {
                    context.startActivity(intent);
                }
            }
        };
        // The callback is fixed at construction, so every row hides its box or none does.
        if (iChoseBio==null) {
            holder.cb_select.setVisibility(View.INVISIBLE);
        }
        // The listener is replaced on each bind so that it writes the current position, not the
        // one a recycled view last held. It must be attached before the setChecked call below,
        // which fires it whenever the box flips.
        holder.cb_select
                .setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView,
                                                 boolean isChecked) {
                        // single selection: keep only the newly checked position
                        if (isChecked) {
                            // Clearing first keeps at most one entry. Unchecking removes the
                            // entry for this position.
                            state.clear();
                            state.put(position, isChecked);
                        } else {
                            state.remove(position);
                        }
                        if (iChoseBio!=null) {
                            iChoseBio.choose();
                            // Redraws every row so that a box ticked earlier shows unchecked after
                            // state.clear().
                            notifyDataSetChanged();
                        }
                    }
                });
        // Restores the box from state. If a recycled box was ticked and this position has no
        // entry, the listener runs with false.
        holder.cb_select.setChecked((state.get(position) == null ? false : true));

        return view;
    }

    public class ViewHolder {

        public final TextView tv_name;

        public final TextView tv_tips;

        public final ImageView img_details;

        public final CheckBox cb_select;

        public ViewHolder(View view) {
            tv_name = (TextView) view.findViewById(R.id.tv_name);
            tv_tips = (TextView) view.findViewById(R.id.tv_tips);
            cb_select = (CheckBox) view.findViewById(R.id.cb_select);
            img_details = (ImageView) view.findViewById(R.id.img_details);
            view.setTag(this);
        }

    }

    /**
     * Sends a GET for this device id with the app token in the authentication header, and queues
     * it on the CallServer queue with what 0. Only a 200 response to a request that is not HEAD
     * reaches handleData. Failures do nothing, so tv_device keeps its text.
     */
    private void getDeviceInfo(String device_id, final TextView tv_device) {
        String url = HttpServer.GetDeviceById(device_id);
        Request<String> request = NoHttp.createStringRequest(url, RequestMethod.GET);
        request.setHeader("X-Druid-Authentication", CamelApp.mInstance.token());

        HttpListener<String> callback = new HttpListener<String>() {
            @Override
            public void onSucceed(int what, Response<String> response) {
                int responseCode = response.getHeaders().getResponseCode();// 服务器响应码
                if (responseCode == 200) {
                    if (RequestMethod.HEAD != response.request().getRequestMethod()) {
                        String baseRes = response.get();
                        handleData(baseRes, tv_device);
                    }
                }
            }

            @Override
            public void onFailed(int what, Response<String> response) {

            }
        };
        CallServer.getRequestInstance().add(null, 0, request, callback, false, false);
    }

    /**
     * Parses the body with JSON.j().baseparse and maps it to a DeviceBean whose mark is shown. Any
     * exception, or a null bean, leaves the text unchanged.
     */
    private void handleData(String baseRes, TextView tv_device) {
        try {
            JSONObject jsonObject = JSON.j().baseparse(baseRes);
            DeviceBean deviceBean  = JSONUtils.getAnimalDevice(jsonObject);
            if (deviceBean!=null) {
                tv_device.setText("设备号：" + deviceBean.mark);
            }
        } catch (Exception e) {
        }
    }

    /**
     * Called after every checkbox change when set, so the owner can read state.
     */
    public interface IChoseBio {
        void choose();
    }


}
