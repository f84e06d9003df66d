/*
 * Binds DeviceBean records to rows of the item_error_msg layout for the device error list. Each
 * row shows the device mark, the elapsed time since updated_at, the distance from the phone's
 * position, and a nickname fetched from the server. getView writes the local fields directly and
 * hands the name field to setName. setName shows a placeholder and, for a non-empty id, starts
 * getBioInfo. A successful response goes to handleData, which parses the JSON and replaces the
 * placeholder with the nickname. The caller's list object is kept as given.
 */
package com.brivoro.cattle.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.amap.api.maps.model.LatLng;
import com.brivoro.cattle.R;
import com.brivoro.cattle.app.CamelApp;
import com.brivoro.cattle.entity.BioBean;
import com.brivoro.cattle.entity.DeviceBean;
import com.brivoro.cattle.http.CallServer;
import com.brivoro.cattle.http.HttpListener;
import com.brivoro.cattle.http.HttpServer;
import com.brivoro.cattle.utils.DateUtils;
import com.brivoro.cattle.utils.JSON;
import com.brivoro.cattle.utils.MapUtils;
import com.brivoro.cattle.utils.StringUtils;
import com.brarolio.leaander.LeaAnder;
import com.brarolio.leaander.location.LeaLocation;
import com.yanzhenjie.nohttp.NoHttp;
import com.yanzhenjie.nohttp.RequestMethod;
import com.yanzhenjie.nohttp.rest.Request;
import com.yanzhenjie.nohttp.rest.Response;

import java.util.ArrayList;

import org.json.JSONObject;

/**
 * 设备异常信息
 */
public class AdapterErrorMsg extends BaseAdapter {
    private Context context;
    /**
     * The caller's list, read directly by getCount and getItem; it must not be null when the
     * ListView first asks for a count.
     */
    private ArrayList<DeviceBean> datas;

    public AdapterErrorMsg(Context context, ArrayList<DeviceBean> datas) {
        this.context = context;
        this.datas = datas;
    }

    @Override
    public int getCount() {
        return datas.size();
    }

    @Override
    public Object getItem(int position) {
        return datas.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Row ids equal positions, so an id names a slot, not a device.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        // Inflation happens only without a recycled view; otherwise the ViewHolder stored in the
        // tag is reused and no lookups run.
        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.item_error_msg, parent, false);
            holder = new ViewHolder(convertView);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        DeviceBean lastBean = (DeviceBean) getItem(position);
        // Marks 0 and -1 fall back to default_value after the prefix; e.g. mark 7 shows "设备  7".
        if (lastBean.mark != 0 && lastBean.mark != -1) {
            holder.tv_animal_id.setText("设备  " + lastBean.mark);
        } else {
            holder.tv_animal_id.setText("设备  " + context.getResources().getString(R.string.default_value));
        }
        String time = DateUtils.utc2ZoomTimeDiffer(lastBean.updated_at);
        holder.tv_conn_time.setText(time);
        // Distance is shown only when no coordinate is -1 and none is 200. E.g. latitude -1
        // reaches the outer else, and longitude 200 with a valid latitude reaches the inner else;
        // both show default_value.
        if ((lastBean.latitude != -1 && lastBean.longitude != -1)) {
            if (lastBean.latitude != 200 && lastBean.longitude != 200) {
                // LeaAnder holds the phone's last position; when that is null the distance text is
                // not set.
                LeaLocation mLocation = LeaAnder.instance().leaLocation;
                if (mLocation != null) {
                    LatLng location1 = new LatLng(mLocation.lat, mLocation.lng);
                    LatLng location2 = new LatLng(lastBean.latitude, lastBean.longitude);
                    // The distance is computed between the two LatLng points and formatted by
                    // StringUtils.formatScaleUnit.
                    double distance = MapUtils.distance(location1, location2);
                    holder.tv_distance.setText(StringUtils.formatScaleUnit(distance));
                }
            } else {
                holder.tv_distance.setText(CamelApp.mInstance.getString(R.string.default_value));
            }
        } else {
            holder.tv_distance.setText(CamelApp.mInstance.getString(R.string.default_value));
        }
        // Each bind starts a name lookup, so scrolling back to a row sends another request.
        setName(lastBean.id, holder.tv_name);

        return convertView;
    }

    /**
     * Writing the placeholder before any request keeps a reused row from briefly showing a stale
     * nickname. Without an id no request is made.
     */
    private void setName(String id, final TextView tv_name) {
        if (!StringUtils.isEmpty(id)) {
            tv_name.setText(context.getResources().getText(R.string.default_value));
            getBioInfo(id, tv_name);
        } else {
            tv_name.setText(context.getResources().getText(R.string.default_value));
        }
    }

    /**
     * 按设备获取生物信息
     */
    private void getBioInfo(String id, final TextView tv_name) {
        final String url = HttpServer.GetCamelBioByDevice(id);
        Request<String> request = NoHttp.createStringRequest(url, RequestMethod.GET);
        // The header carries the token from the app instance for the request.
        request.setHeader("X-Druid-Authentication", CamelApp.mInstance.token());

        CallServer.getRequestInstance().add(null, 0, request, new HttpListener<String>() {
            @Override
            public void onSucceed(int what, Response<String> response) {
                int code = response.getHeaders().getResponseCode();
                // The body is parsed only for a 200 reply to a non-HEAD request and only when it
                // is not empty. Any other outcome, including onFailed, keeps the placeholder.
                if (code == 200 && RequestMethod.HEAD != response.request().getRequestMethod()) {
                    String content = response.get();
                    if (!content.isEmpty()) {
                        handleData(content, tv_name);
                    }
                }
            }

            @Override
            public void onFailed(int what, Response<String> response) {

            }
        }, false, false);
    }

    /**
     * Fills a BioBean from the JSON, but only the nickname is shown. Optional keys fall back to
     * "", 0, or -4 for gender. A missing id makes getString throw, and the catch only prints the
     * stack trace, so the placeholder stays.
     */
    private void handleData(String content, TextView tv_name) {
        try {
            BioBean bi = new BioBean();
            JSONObject object = JSON.j().baseparse(content);
            bi.id = object.getString("id");
            bi.device_id = object.has("device_id") ? object.getString("device_id") : "";
            bi.uuid = object.has("uuid") ? object.getString("uuid") : "";
            bi.nickname = object.has("nickname") ? object.getString("nickname") : "";
            bi.birth_date = object.has("birth_date") ? object.optString("birth_date") : "";
            bi.gender = object.has("gender") ? object.optInt("gender") : -4;
            bi.weight = object.has("weight") ? object.optInt("weight") : 0;
            bi.height = object.has("height") ? object.optInt("height") : 0;
            bi.bust = object.has("bust") ? object.optInt("bust") : 0;
            bi.cannon = object.has("cannon") ? object.optInt("cannon") : 0;
            bi.coat_color = object.has("coat_color") ? object.optString("coat_color") : "";
            bi.description = object.has("description") ? object.getString("description") : "";
            bi.sn = object.has("sn") ? object.getString("sn") : "";
            bi.mark = object.has("mark") ? object.getInt("mark") : 0;
            tv_name.setText(bi.nickname);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Caches the row's child views once per inflated row so recycled rows skip the findViewById
     * calls.
     */
    public class ViewHolder {
        public final TextView tv_animal_id;
        public final TextView tv_conn_status;
        public final TextView tv_conn_time;
        public final TextView tv_distance;
        public final TextView tv_name;
        public final TextView tv_name_tips;
        public final ImageView img_conn_status;

        public ViewHolder(View view) {
            tv_animal_id = (TextView) view.findViewById(R.id.tv_animal_id);
            tv_conn_status = (TextView) view.findViewById(R.id.tv_conn_status);
            tv_conn_time = (TextView) view.findViewById(R.id.tv_conn_time);
            tv_distance = (TextView) view.findViewById(R.id.tv_distance);
            tv_name = (TextView) view.findViewById(R.id.tv_name);
            tv_name_tips = (TextView) view.findViewById(R.id.tv_name_tips);
            img_conn_status = (ImageView) view.findViewById(R.id.img_conn_status);
            // Tags the view with this holder, so getView can read it back from a recycled row.
            view.setTag(this);
        }

    }
}
