/*
 * Binds a list of DeviceBean rows to checkable views and collects the checked positions in the
 * public state map. Each checkbox change updates state first and then calls the IChoseDevice
 * callback, so the callback can read state to learn the current selection. Devices passed in as
 * lastDeviceBeans are matched by id and checked once per position through the same listener. The
 * header image is loaded with ImageLoader from a URL that carries the session token as a query
 * parameter. getBioLogical, handleBioData and setHeaderImg form a separate chain that fetches a
 * bio record by device id and loads its first image into a given ImageView.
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
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.brivoro.cattle.R;
import com.brivoro.cattle.app.CamelApp;
import com.brivoro.cattle.entity.BioBean;
import com.brivoro.cattle.entity.DeviceBean;
import com.brivoro.cattle.http.CallServer;
import com.brivoro.cattle.http.HttpListener;
import com.brivoro.cattle.http.HttpServer;
import com.brivoro.cattle.ui.widgets.img.RoundedImageView;
import com.brivoro.cattle.utils.JSON;
import com.brivoro.cattle.utils.StringUtils;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.yanzhenjie.nohttp.NoHttp;
import com.yanzhenjie.nohttp.RequestMethod;
import com.yanzhenjie.nohttp.rest.Request;
import com.yanzhenjie.nohttp.rest.Response;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;

import org.json.JSONArray;
import org.json.JSONObject;

public class AdapterAnimalCamelAdd extends BaseAdapter {
    private Context context;
    private ArrayList<DeviceBean> arrays;
    /**
     * Holds checked positions mapped to true. Unchecked positions are removed rather than stored
     * as false, so the presence of a key alone means selected and state.size() is the selected
     * count.
     */
    public HashMap<Integer, Boolean> state = new HashMap<>();
    private IChoseDevice iChoseDevice;
    /**
     * Devices selected earlier. If this is null, no row is pre-checked.
     */
    private ArrayList<DeviceBean> lastDeviceBeans;
    /**
     * Positions already pre-checked from lastDeviceBeans. HashSet.add returns false for a repeat,
     * so each position is seeded at most once, and a later uncheck by the user is not undone when
     * the row is bound again.
     */
    private HashSet<Integer> seededPositions = new HashSet<>();
    /**
     * The lists are kept by reference, so changes the caller makes to them show at the next
     * notifyDataSetChanged.
     */
    public AdapterAnimalCamelAdd(Context context, ArrayList<DeviceBean> arrays, IChoseDevice iChoseDevice, ArrayList<DeviceBean> lastDeviceBeans) {
        this.context = context;
        this.arrays = arrays;
        this.iChoseDevice = iChoseDevice;
        this.lastDeviceBeans = lastDeviceBeans;
    }

    @Override
    public int getCount() {
        return arrays.size();
    }

    @Override
    public Object getItem(int i) {
        return arrays.get(i);
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public View getView(final int position, View view, ViewGroup viewGroup) {
        ViewHolder holder;
        // A view is inflated only when no recycled view is offered. The holder stored as the tag
        // saves the findViewById lookups on reuse.
        if(view == null){
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            view = inflater.inflate(R.layout.item_animal_camel_new_add,viewGroup,false);
            holder = new ViewHolder(view);
            view.setTag(holder);
        }else {
            holder = (ViewHolder) view.getTag();
        }
        DeviceBean camelBean = arrays.get(position);
        // A mark of 0 or -1 shows the default_value string. Any other mark is shown as a number;
        // for example, mark 12 shows "12".
        if (camelBean.mark == 0 || camelBean.mark == -1) {
            holder.tv_animal_id.setText(context.getResources().getString(R.string.default_value));
        } else {
            holder.tv_animal_id.setText("" + camelBean.mark);
        }

        View.OnClickListener onClickListener = new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent intent = null;
                boolean flag = false;
                switch (v.getId()){
                }
                if(flag){
                    context.startActivity(intent);
                }
            }
        };
        holder.rl_bg.setOnClickListener(onClickListener);
        // The new listener must be set before setChecked below. Otherwise a recycled view's old
        // listener, which captured the old position, would fire and put or remove that stale
        // position in state.
        holder.cb_select.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {

                // Unchecking removes the key instead of storing false, which keeps the
                // presence-means-selected rule.
                if (b) {
                    state.put(position, b);
                } else {
                    state.remove(position);
                }
                // The callback may be null. It runs after state is updated, so it sees the new
                // selection.
                if (iChoseDevice != null) {
                    iChoseDevice.choose();
                }

            }
        });

        // Restores this position's checked state on a recycled view. Because the new listener is
        // already attached, any change here only rewrites the same entry in state and calls
        // choose().
        holder.cb_select.setChecked(state.get(position) != null);
        // 获得上次选择的设备
        if (lastDeviceBeans != null) {
            // The first bind of a match calls setChecked(true), which goes through the listener and
            // adds this position to state. Previously chosen devices therefore count as selected
            // without any tap, and can still be unchecked afterwards.
            for (int i = 0; i < lastDeviceBeans.size(); i++) {
                DeviceBean device = lastDeviceBeans.get(i);
                // Rows are matched by device id, not by position. Because of the short-circuit &&,
                // seededPositions.add runs only after a match, so rows that don't match are never
                // marked as seeded.
                if (device.id.equals(camelBean.id) && seededPositions.add(position)) {
                    holder.cb_select.setChecked(true);
                }
            }
        }
        // An empty nickname shows a fixed placeholder text in the text_gray_cc color. A set
        // nickname is shown in text_black_3c.
        if (!StringUtils.isEmpty(camelBean.nickname)) {
            holder.tv_name.setText(camelBean.nickname);
            holder.tv_name.setTextColor(context.getResources().getColor(R.color.text_black_3c));
        } else {
            holder.tv_name.setText("无昵称");
            holder.tv_name.setTextColor(context.getResources().getColor(R.color.text_gray_cc));
        }

        // ll_state is shown only when survive is 6. INVISIBLE is used rather than GONE, so every
        // row keeps the same layout.
        if (camelBean.survive == 6) {
            holder.ll_state.setVisibility(View.VISIBLE);
        } else {
            holder.ll_state.setVisibility(View.INVISIBLE);
        }

        // With no images, an empty URI is passed, which ImageLoader handles with the options'
        // empty-URI image. This also replaces a picture left over from a recycled row.
        if (camelBean.images.size() < 1) {
            ImageLoader.getInstance().displayImage("", holder.img_header, CamelApp.imageLoaderOptionsCacheinMD());
        } else {
            String key = camelBean.images.get(0);
            // Here the token travels URL-encoded in the query string. The NoHttp requests below
            // send it as a header instead.
            String url = HttpServer.DownloadIMGFileNew(camelBean.id, key) + "?X-Druid-Authentication=" + URLEncoder.encode(CamelApp.mInstance.token());
            ImageLoader.getInstance().displayImage(url, holder.img_header, CamelApp.imageLoaderOptionsCacheinMD());

        }
        return view;
    }
    /**
     * Requests the bio record for deviceId with the token header. On a 200 response, a non-empty
     * body goes to handleBioData and an empty body resets the image to the empty-URI image.
     * Failures do nothing, so imageView keeps what it showed.
     */
    private void getBioLogical(String deviceId, final ImageView imageView) {
        String url = HttpServer.GetCamelBioByDevice(deviceId);
        Request<String> mRequest = NoHttp.createStringRequest(url, RequestMethod.GET);
        mRequest.setHeader("X-Druid-Authentication", CamelApp.mInstance.token());
        
        HttpListener<String> httpBioListener = new HttpListener<String>() {
            @Override
            public void onSucceed(int what, Response<String> response) {
                int responseCode = response.getHeaders().getResponseCode();
                if (responseCode == 200 && RequestMethod.HEAD != response.request().getRequestMethod()) {
                    String s = response.get();
                    if (s.isEmpty()) {
                        ImageLoader.getInstance().displayImage("", imageView, CamelApp.imageLoaderOptionsCacheinMD());
                    } else {
                        handleBioData(s, imageView);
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
     * Parses the body into a BioBean, using defaults for absent keys (empty strings, 0, and -4 for
     * gender), then loads the first images entry through setHeaderImg. A missing id, or a mark
     * that cannot be read as an int, throws JSONException. The catch block only logs it, so no
     * image is set.
     */
    private void handleBioData(String data, ImageView imageView) {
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
            // After has(), optString and optInt return "" or 0 for a value they cannot convert,
            // where getString and getInt would throw and end the parse.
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


            // isNull is true both for a missing key and for JSON null, so either case falls back
            // to an empty path.
            boolean isNull = obj.isNull("images");
            if (!isNull) {

                JSONArray array = obj.getJSONArray("images");
                if (array.length() > 0) {
                    for (int i = 0; i < array.length(); i++) {
                    }
                    // Only the first entry of the array is used. The image is addressed by the
                    // record's device_id, not by its id.
                    setHeaderImg(bean.device_id, array.getString(0), imageView);
                } else {
                    setHeaderImg(bean.device_id, "", imageView);
                }
            } else {
                setHeaderImg(bean.device_id, "", imageView);
            }


        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void setHeaderImg(String device_id, String path,
                              ImageView img_tips) {
        // Builds the same tokenized URL form as getView, here from device_id and path. An empty
        // path still produces a request URL.
        String url = HttpServer.DownloadIMGFileNew(device_id, path) + "?X-Druid-Authentication=" + URLEncoder.encode(CamelApp.mInstance.token());
        ImageLoader.getInstance().displayImage(url, img_tips, CamelApp.imageLoaderOptionsCacheinMD());

    }
    /**
     * The constructor also sets itself as the view's tag, so the setTag in getView stores the same
     * holder again.
     */
    public class ViewHolder{
        public final RelativeLayout rl_bg;
        public final CheckBox cb_select;
        public final LinearLayout ll_state;
        public final RoundedImageView img_header;
        public final TextView tv_name;
        public final TextView tv_animal_id;

        public ViewHolder(View view){
            this.rl_bg = (RelativeLayout) view.findViewById(R.id.rl_bg);
            this.cb_select = (CheckBox) view.findViewById(R.id.cb_select);
            this.ll_state = (LinearLayout) view.findViewById(R.id.ll_state);
            this.img_header = (RoundedImageView) view.findViewById(R.id.img_header);
            this.tv_name = (TextView) view.findViewById(R.id.tv_name);
            this.tv_animal_id = (TextView) view.findViewById(R.id.tv_animal_id);
            view.setTag(this);
        }
    }

    /**
     * Called after every checkbox change, including changes made by setChecked during binding, so
     * it can fire while rows are being drawn.
     */
    public interface IChoseDevice {
        public void choose();
    }
}
