/*
 * Shows devices as checkable list rows with nickname, mark, a status strip and a header image, so
 * a host screen can pick a set of devices. getView binds each row, keeps the checked rows in the
 * public state map keyed by position, and calls IChoseDevice.choose on every check change so the
 * host can reread that map. Devices whose id appears in lastDeviceBeans start checked, once per
 * id. For the image, getBioLogical sends an authenticated GET per bound row, handleBioData reads
 * the reply, and setHeaderImg hands a download URL to the image loader.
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

public class AdapterFenceDevice extends BaseAdapter {

    private Context context;
    /**
     * The constructor replaces this empty list with the caller's list, so getCount, getItem and
     * getView read the caller's list directly.
     */
    private ArrayList<DeviceBean> arrays = new ArrayList<>();
    private IChoseDevice iChoseDevice;
    private ArrayList<DeviceBean> lastDeviceBeans;
    /**
     * Checked rows keyed by list position. It holds only true values, because unchecking removes
     * the key, so a missing key means unchecked. Keys are indexes into arrays, not device ids.
     */
    public HashMap<Integer, Boolean> state = new HashMap<>(); //控制已选设备项
    /**
     * Ids whose preselection has already been applied. Set.add returns false on a second try, so
     * rebinding the same row does not re-check a device the user has since unchecked.
     */
    private HashSet<String> appliedLastIds = new HashSet<>();

    public AdapterFenceDevice(Context context, ArrayList<DeviceBean> arrays, IChoseDevice iChoseDevice, ArrayList<DeviceBean> lastDeviceBeans) {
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
    public Object getItem(int position) {
        return arrays.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if (convertView == null) {
            convertView = ((LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.item_fence_device, parent, false);
            holder = new ViewHolder(convertView);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        final DeviceBean deviceBean = arrays.get(position);
        // Both 0 and -1 show the default string instead of a number.
        if (deviceBean.mark != 0 && deviceBean.mark != -1)
            holder.tv_mark.setText(deviceBean.mark + "");
        else holder.tv_mark.setText(context.getResources().getString(R.string.default_value));

        View.OnClickListener clickListener = new View.OnClickListener() {
            @Override
            public void onClick(View vv) {
                Intent intent = null;
                boolean isStartIntent = false;
                switch (vv.getId()) {
                }
                if (isStartIntent) {
                    context.startActivity(intent);
                }
            }
        };
        holder.rl_bg.setOnClickListener(clickListener);

        // The listener is attached before setChecked below, so a state change on a recycled
        // checkbox updates this row's position rather than the position the view was last bound
        // to. Example: a view checked for row 2 and rebound to unchecked row 9 fires with position
        // 9.
        holder.cb_select.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                if (b) {
                    state.put(position, b);
                } else {
                    state.remove(position);
                }
                if (iChoseDevice != null)
                    iChoseDevice.choose();
            }
        });
        holder.cb_select.setChecked(state.get(position) == null ? false : true);  //是否选中

        //上次已选的设备设置为选中状态
        if (lastDeviceBeans != null) {
            for (int i = 0; i < lastDeviceBeans.size(); i++) {
                DeviceBean item = lastDeviceBeans.get(i);
                // Matching is by id, and item.id must not be null. setChecked(true) goes through
                // the listener above, which puts this position into state, so after the first
                // application the map alone carries the selection.
                if (item.id.equals(deviceBean.id) && appliedLastIds.add(deviceBean.id)) {
                    holder.cb_select.setChecked(true);
                }
            }
        }

        // Text and color are set in both branches because a recycled view keeps the last row's
        // values.
        if (!StringUtils.isEmpty(deviceBean.nickname)) {
            holder.tv_name.setText(deviceBean.nickname);
            holder.tv_name.setTextColor(context.getResources().getColor(R.color.text_black_3c));
        } else {
            holder.tv_name.setText("无昵称");
            holder.tv_name.setTextColor(context.getResources().getColor(R.color.text_gray_cc));
        }

        // INVISIBLE rather than GONE keeps the row's layout the same whether or not the strip
        // shows.
        if (deviceBean.survive == 6) {
            holder.ll_state.setVisibility(View.VISIBLE);
        } else {
            holder.ll_state.setVisibility(View.INVISIBLE);
        }
        getBioLogical(deviceBean.id, holder.img_header);   //动物生物信息
        return convertView;
    }

    /**
     * Caches the row's child views so findViewById runs only when a row is inflated. The
     * constructor also stores itself as the view's tag.
     */
    public class ViewHolder {
        public final RelativeLayout rl_bg;
        public final CheckBox cb_select;
        public final RoundedImageView img_header;
        public final TextView tv_name;
        public final TextView tv_mark;
        public final LinearLayout ll_state;

        public ViewHolder(View convertView) {
            rl_bg = convertView.findViewById(R.id.rl_bg);
            tv_name = convertView.findViewById(R.id.tv_name);
            tv_mark = convertView.findViewById(R.id.tv_animal_id);
            cb_select = convertView.findViewById(R.id.cb_select);
            img_header = convertView.findViewById(R.id.img_header);
            ll_state = convertView.findViewById(R.id.ll_state);
            convertView.setTag(this);
        }
    }

    /**
     * Host callback fired on each check change. It takes no arguments, so the host reads the
     * public state map.
     */
    public interface IChoseDevice {
        void choose();
    }

    /**
     * Loads one row's header image asynchronously. The result is applied only if the image view is
     * still bound to this request.
     */
    private void getBioLogical(String deviceId, final ImageView imageView) {
        String uri = HttpServer.GetCamelBioByDevice(deviceId);
        final Request<String> request = NoHttp.createStringRequest(uri, RequestMethod.GET);
        // The request is stored on the view under the img_header key. A recycled view gets a newer
        // request here, which lets onSucceed drop stale replies.
        imageView.setTag(R.id.img_header, request);
        request.setHeader("X-Druid-Authentication", CamelApp.mInstance.token());
        HttpListener<String> httpBioListener = new HttpListener<String>() {
            @Override
            public void onSucceed(int what, Response<String> response) {
                int responseCode = response.getHeaders().getResponseCode();
                // Non-200 replies, like failures, leave the image as it was.
                if (responseCode != 200) return;
                // Identity check against the tag: if the view was rebound to another device since
                // this request started, the reply belongs to the old row and is discarded.
                if (imageView.getTag(R.id.img_header) != request) return;
                if (RequestMethod.HEAD == response.request().getRequestMethod()) {
                } else {
                    String content = response.get();
                    // An empty body displays an empty URI, which leaves what is shown to the
                    // loader's options.
                    if (content.isEmpty()) {
                        ImageLoader.getInstance().displayImage("", imageView, CamelApp.imageLoaderOptionsCacheinMD());
                    } else {
                        handleBioData(content, imageView);
                    }
                }
            }

            @Override
            public void onFailed(int what, Response<String> response) {
            }
        };
        CallServer.getRequestInstance().add(null, 0, request, httpBioListener, false, false);
    }

    /**
     * Parses the reply into a BioBean, but only device_id and the first image name are used. Any
     * parse error, including a missing id field, is caught and printed, and the image is left
     * unchanged.
     */
    private void handleBioData(String content, ImageView imageView) {

        try {
            BioBean bioBean = new BioBean();
            JSONObject jsonObject = JSON.j().baseparse(content);
            String id = jsonObject.getString("id");
            bioBean.id = id;
            bioBean.device_id = jsonObject.has("device_id") ? jsonObject.getString("device_id") : "";
            bioBean.uuid = jsonObject.has("uuid") ? jsonObject.getString("uuid") : "";
            bioBean.nickname = jsonObject.has("nickname") ? jsonObject.getString("nickname") : "";
            bioBean.birth_date = jsonObject.has("birth_date") ? jsonObject.optString("birth_date") : "";
            bioBean.gender = jsonObject.has("gender") ? jsonObject.optInt("gender") : -4;
            bioBean.weight = jsonObject.has("weight") ? jsonObject.optInt("weight") : 0;
            bioBean.height = jsonObject.has("height") ? jsonObject.optInt("height") : 0;
            bioBean.bust = jsonObject.has("bust") ? jsonObject.optInt("bust") : 0;
            bioBean.cannon = jsonObject.has("cannon") ? jsonObject.optInt("cannon") : 0;
            bioBean.coat_color = jsonObject.has("coat_color") ? jsonObject.optString("coat_color") : "";
            bioBean.description = jsonObject.has("description") ? jsonObject.getString("description") : "";
            bioBean.sn = jsonObject.has("sn") ? jsonObject.getString("sn") : "";
            bioBean.mark = jsonObject.has("mark") ?jsonObject.getInt("mark"):0;

            // isNull is true both for a missing key and for JSON null, so either case falls
            // through to an empty image name.
            boolean isnull = jsonObject.isNull("images");
            if (!isnull) {
                JSONArray jsonArray = jsonObject.getJSONArray("images");
                if (jsonArray.length() > 0) {
                    for (int i = 0; i < jsonArray.length(); i++) {
                    }
                    Object obj = jsonArray.getString(0);
                    String url = obj.toString();
                    setHeaderImg(bioBean.device_id, url, imageView);
                } else {
                    setHeaderImg(bioBean.device_id, "", imageView);
                }
            } else {
                setHeaderImg(bioBean.device_id, "", imageView);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds the download URL from the device id and image name, and appends the session token as
     * a URL-encoded query parameter, so the token travels in the URL itself.
     */
    private void setHeaderImg(String device_uuid, String url, ImageView img_tips) {
        String imageURL = HttpServer.DownloadIMGFileNew(device_uuid, url) + "?X-Druid-Authentication=" + URLEncoder.encode(CamelApp.mInstance.token());
        ImageLoader.getInstance().displayImage(imageURL, img_tips, CamelApp.imageLoaderOptionsCacheinMD());
    }
}
