/*
 * Shows one row per DeviceBean with its mark, the time since its last update and its distance from
 * the current location held by LeaAnder. The name is filled asynchronously. Each bind first resets
 * tv_name to the default value; then getBioInfo fetches the device's bio record and handleData
 * writes the returned nickname into that same TextView.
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

public class AdapterAnimalDevice extends BaseAdapter {
    private Context context;
    private ArrayList<DeviceBean> datas;
    /**
     * The list is kept by reference and read on every getCount and getView call.
     */
    public AdapterAnimalDevice(Context context, ArrayList<DeviceBean> datas) {
        this.context = context;
        this.datas = datas;
    }

    @Override
    public int getCount() {
        return datas.size();
    }

    @Override
    public Object getItem(int i) {
        return datas.get(i);
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public View getView(int position, View view, ViewGroup viewGroup) {
        ViewHolder holder;
        if(view== null){
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            view = inflater.inflate(R.layout.item_animal_devices,viewGroup,false);
            holder = new ViewHolder(view);
            view.setTag(holder);
        }else {
            holder = (ViewHolder) view.getTag();
        }
        DeviceBean deviceBean = datas.get(position);
        // A mark of 0 or -1 shows the prefix followed by the default value. Any other mark is
        // shown after the prefix; for example, mark 7 shows the prefix then 7.
        if(deviceBean.mark == 0||deviceBean.mark==-1){
            holder.tv_animal_id.setText("设备  "+context.getResources().getString(R.string.default_value));
        }else {
            holder.tv_animal_id.setText("设备  "+deviceBean.mark);
        }
        String time = DateUtils.utc2ZoomTimeDiffer(deviceBean.updated_at);
        holder.tv_conn_time.setText(time);
        // If either coordinate equals -1.0 or 200, the default value is shown instead of a
        // distance. Only other coordinates are measured.
        if(deviceBean.latitude==-1.0 || deviceBean.longitude==-1.0){
            holder.tv_distance.setText(CamelApp.mInstance.getString(R.string.default_value));
        }else if((deviceBean.latitude == 200 || deviceBean.longitude ==200)){

            holder.tv_distance.setText(CamelApp.mInstance.getString(R.string.default_value));
        }else {
            // When LeaAnder has no current location, tv_distance is not set during this bind.
            LeaLocation mCurLocation = LeaAnder.instance().leaLocation;
            if(mCurLocation!=null){
                LatLng startLatLng = new LatLng(mCurLocation.lat, mCurLocation.lng);
                LatLng endLatLng = new LatLng(deviceBean.latitude, deviceBean.longitude);
                // The distance between the current location and the device, formatted with a scale
                // and unit by StringUtils.formatScaleUnit.
                double dis = MapUtils.distance(startLatLng, endLatLng);
                holder.tv_distance.setText(StringUtils.formatScaleUnit(dis));
            }
        }
        // Runs on every bind, so each time a row is shown it issues its own bio request.
        setName(deviceBean.id, holder.tv_name);
        return view;
    }
    /**
     * Both branches show the default value first. A non-empty id then also starts the fetch that
     * may replace it with the nickname.
     */
    private void setName(String deviceId, TextView tv_name) {
        if (!StringUtils.isEmpty(deviceId)) {
            tv_name.setText(context.getResources().getText(R.string.default_value));
            getBioInfo(deviceId, tv_name);
        }else {
            tv_name.setText(context.getResources().getText(R.string.default_value));
        }


    }


    /**
     * Sends a GET with the token in the X-Druid-Authentication header. Only a 200 response with a
     * non-empty body reaches handleData; failures leave the default text in place.
     */
    private void getBioInfo(String deviceId, final TextView tv_name) {
        String url = HttpServer.GetCamelBioByDevice(deviceId);
        Request<String> mRequest = NoHttp.createStringRequest(url, RequestMethod.GET);
        mRequest.setHeader("X-Druid-Authentication", CamelApp.mInstance.token());
        HttpListener<String> httpBioListener = new HttpListener<String>() {
            @Override
            public void onSucceed(int what, Response<String> response) {
                int responseCode = response.getHeaders().getResponseCode();
                if (responseCode == 200 && RequestMethod.HEAD != response.request().getRequestMethod()) {
                    String s = response.get();
                    if (!s.isEmpty()) {

                        handleData(s, tv_name);

                    }
                }
            }

            @Override
            public void onFailed(int what, Response<String> response) {

            }
        };
        CallServer.getRequestInstance().add(null, 0, mRequest, httpBioListener, false, false);
    }

    /**
     * Parses the bio record field by field, as the camel-add adapter does, but only the nickname
     * reaches the view. When the nickname key is absent, the default text is replaced by an empty
     * string.
     */
    private void handleData(String data, TextView tv_name) {
        try {
            BioBean bean = new BioBean();
            JSONObject obj = JSON.j().baseparse(data);
            String id = obj.getString("id");
            bean.id = id;

            String device_id = "";
            if (obj.has("device_id")) {
                device_id = obj.getString("device_id");
            }
            bean.device_id = device_id;

            String uuid = "";
            if (obj.has("uuid")) {
                uuid = obj.getString("uuid");
            }
            bean.uuid = uuid;


            String nickname = "";
            if (obj.has("nickname")) {
                nickname = obj.getString("nickname");
            }
            bean.nickname = nickname;
            String birth_date = "";
            if (obj.has("birth_date")) {
                birth_date = obj.optString("birth_date");
            }
            bean.birth_date = birth_date;
            int gender = -4;
            if (obj.has("gender")) {
                gender = obj.optInt("gender");
            }
            bean.gender = gender;
            int weight = 0;
            if (obj.has("weight")) {
                weight = obj.optInt("weight");
            }
            bean.weight = weight;
            int height = 0;
            if (obj.has("height")) {
                height = obj.optInt("height");
            }
            bean.height = height;
            int bust = 0;
            if (obj.has("bust")) {
                bust = obj.optInt("bust");
            }
            bean.bust = bust;
            int cannon = 0;
            if (obj.has("cannon")) {
                cannon = obj.optInt("cannon");
            }
            bean.cannon = cannon;
            String coat_color = "";
            if (obj.has("coat_color")) {
                coat_color = obj.optString("coat_color");
            }
            bean.coat_color = coat_color;

            String description = "";
            if (obj.has("description")) {
                description = obj.getString("description");
            }
            bean.description = description;

            String sn = "";
            if (obj.has("sn")) {
                sn = obj.getString("sn");
            }
            bean.sn = sn;

            int mark = 0;
            if (obj.has("mark")) {
                mark = obj.getInt("mark");
            }
            bean.mark = mark;
            // Reached only if every getString and getInt above succeeded. An exception earlier
            // skips this line and keeps the default text.
            tv_name.setText(nickname);


        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    /**
     * Caches the row's views for reuse. The constructor also stores itself as the view's tag.
     */
    public class ViewHolder{
        public final TextView tv_animal_id;
        public final TextView tv_conn_status;
        public final TextView tv_conn_time;
        public final TextView tv_distance;
        public final TextView tv_name;
        public final TextView tv_name_tips;
        public final ImageView img_conn_status;

        public ViewHolder(View view){
            tv_animal_id = (TextView) view.findViewById(R.id.tv_animal_id);
            tv_conn_status = (TextView) view.findViewById(R.id.tv_conn_status);
            tv_conn_time = (TextView) view.findViewById(R.id.tv_conn_time);
            tv_distance = (TextView) view.findViewById(R.id.tv_distance);
            tv_name = (TextView) view.findViewById(R.id.tv_name);
            tv_name_tips = (TextView) view.findViewById(R.id.tv_name_tips);
            img_conn_status = (ImageView) view.findViewById(R.id.img_conn_status);

            view.setTag(this);
        }
    }
}
