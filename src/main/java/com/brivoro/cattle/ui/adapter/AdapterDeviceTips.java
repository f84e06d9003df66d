/*
 * Binds a list of DeviceBean records to rows of item_animal_devices, showing each device's mark,
 * the time since its last update, its distance from the phone, and an animal nickname. getView
 * fills the fields it can compute at once. It then calls setName, which puts a placeholder in the
 * name field. When the device has an id, getBioInfo sends a GET request, and its success callback
 * passes the body to handleData, which writes the nickname into that same TextView. The
 * constructor keeps the caller's list object itself, so later changes to that list reach the
 * adapter.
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

public class AdapterDeviceTips extends BaseAdapter {
    private Context context;
    /**
     * Backing list read directly by getCount and getItem; a null list fails on the first getCount
     * call.
     */
    private ArrayList<DeviceBean> datas;

    public AdapterDeviceTips(Context context, ArrayList<DeviceBean> datas) {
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
        // The position doubles as the row id, so ids shift when items are inserted or removed.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        // A row is inflated only when the ListView offers no recycled view; a recycled view
        // already carries its ViewHolder in its tag, so the child lookups are not repeated.
        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.item_animal_devices, parent, false);
            holder = new ViewHolder(convertView);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        DeviceBean bean = (DeviceBean) getItem(position);
        // A mark of 0 or -1 shows the default_value string; any other mark follows the prefix,
        // e.g. mark 12 gives "设备  12".
        if (bean.mark != 0 && bean.mark != -1) {
            holder.tv_animal_id.setText("设备  " + bean.mark);
        } else {
            holder.tv_animal_id.setText("设备  " + context.getResources().getString(R.string.default_value));
        }
        // DeviceBean.updated_at is turned into display text by DateUtils, which decides its
        // format.
        String time = DateUtils.utc2ZoomTimeDiffer(bean.updated_at);
        holder.tv_conn_time.setText(time);
        // Distance needs both coordinates to pass two checks: neither is -1 and neither is 200.
        // E.g. latitude 30.5 with longitude 200 passes the outer check and falls to the inner
        // else, which shows default_value.
        if ((bean.latitude != -1 && bean.longitude != -1)) {
            if (bean.latitude != 200 && bean.longitude != 200) {
                // The phone's position comes from the shared LeaAnder instance and may be null, in
                // which case no distance text is written.
                LeaLocation mLocation = LeaAnder.instance().leaLocation;
                if (mLocation != null) {
                    LatLng location1 = new LatLng(mLocation.lat, mLocation.lng);
                    LatLng location2 = new LatLng(bean.latitude, bean.longitude);
                    // MapUtils.distance measures from the phone to the device, and
                    // StringUtils.formatScaleUnit turns the number into display text.
                    double distance = MapUtils.distance(location1, location2);
                    holder.tv_distance.setText(StringUtils.formatScaleUnit(distance));
                }
            } else {
                holder.tv_distance.setText(CamelApp.mInstance.getString(R.string.default_value));
            }
        } else {
            holder.tv_distance.setText(CamelApp.mInstance.getString(R.string.default_value));
        }
        // The name is requested on every bind, so each rebind of a row sends a new request.
        setName(bean.id, holder.tv_name);

        return convertView;
    }

    /**
     * The placeholder is set first, so a recycled row does not show the previous row's nickname
     * while the request runs. An empty id stops at the placeholder.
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
        // The token from the app instance goes in the X-Druid-Authentication header.
        request.setHeader("X-Druid-Authentication", CamelApp.mInstance.token());

        CallServer.getRequestInstance().add(null, 0, request, new HttpListener<String>() {
            @Override
            public void onSucceed(int what, Response<String> response) {
                int code = response.getHeaders().getResponseCode();
                // Only a 200 reply to a non-HEAD request is read, and an empty body is skipped.
                // Those cases and onFailed leave the placeholder in place.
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
     * Only the nickname from the parsed BioBean reaches the screen. Absent keys get defaults
     * (empty string, 0, or -4 for gender), except id: getString throws when id is absent, and the
     * catch prints the exception and leaves the placeholder.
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
     * Holds a row's child views, found once per inflated row and reused when the ListView recycles
     * that row.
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
            // Tags the row with this holder, so getTag on a recycled row returns it.
            view.setTag(this);
        }

    }
}
