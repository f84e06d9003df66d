/*
 * Shows and edits the biological profile of one animal tied to a device, together with up to three
 * photos. initData reads the DeviceBean from the intent, getBioInfo fetches the profile,
 * handleData parses it into a BioBean, and initView fills the form fields and a one-row photo
 * grid. The toolbar's save text runs parseResult, which builds a JSON body from the fields and
 * sends it with a PUT in addRequest; on HTTP 200 it posts EventDeviceUpdate and closes the screen.
 * Photos from PhotoPicker arrive in onActivityResult and are uploaded by PublishPicture.
 * Afterwards mHandler, or an EventDeleteBio, fetches again with questImage set, so only the grid
 * is rebuilt. The list ids feeds the grid, both preview screens and the picker limit.
 */
package com.brivoro.cattle.ui.activity;

import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AlertDialog;
import android.text.Editable;
import android.text.Selection;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cc.dagger.photopicker.PhotoPicker;
import cc.dagger.photopicker.picker.PhotoFilter;
import cc.dagger.photopicker.utils.UILImageLoader;

import com.bigkoo.pickerview.TimePickerView;
import com.brivoro.cattle.R;
import com.brivoro.cattle.app.CamelApp;
import com.brivoro.cattle.entity.BioBean;
import com.brivoro.cattle.entity.DeviceBean;
import com.brivoro.cattle.event.EventBio;
import com.brivoro.cattle.event.EventDeleteBio;
import com.brivoro.cattle.event.EventDeviceUpdate;
import com.brivoro.cattle.http.CallServer;
import com.brivoro.cattle.http.HttpListener;
import com.brivoro.cattle.http.HttpServer;
import com.brivoro.cattle.ui.activity.base.BaseActivity;
import com.brivoro.cattle.ui.adapter.AdapterPhotoGrid;
import com.brivoro.cattle.ui.impl.ToolBarClick;
import com.brivoro.cattle.ui.widgets.dialog.PopuBioDown;
import com.brivoro.cattle.ui.widgets.dialog.PopupSpeciesDown;
import com.brivoro.cattle.utils.BitMapUtils;
import com.brivoro.cattle.utils.DateUtils;
import com.brivoro.cattle.utils.FileUtils;
import com.brivoro.cattle.utils.JSON;
import com.brivoro.cattle.utils.StringUtils;
import com.brivoro.cattle.utils.T;
import com.brivoro.cattle.utils.app.SDCardUtils;
import com.yanzhenjie.nohttp.Headers;
import com.yanzhenjie.nohttp.NoHttp;
import com.yanzhenjie.nohttp.RequestMethod;
import com.yanzhenjie.nohttp.download.DownloadListener;
import com.yanzhenjie.nohttp.download.DownloadRequest;
import com.yanzhenjie.nohttp.rest.Request;
import com.yanzhenjie.nohttp.rest.Response;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Date;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Receives the toolbar callbacks, plus the sex and species popup callbacks (sex and click) that
 * write the chosen text into the form.
 */
public class BioEditActivity extends BaseActivity implements ToolBarClick, PopuBioDown.IBioDown, PopupSpeciesDown.ISpeciesDown {

    /**
     * Single-row strip of photo names; setGridView sizes it to one column per entry of ids.
     */
    private GridView gridView;

    /**
     * Serves as the log tag and also as the intent extra key that marks a call from the to-do
     * flow.
     */
    public static final String TAG = "[BioEditActivity.class]";
    private EditText et_bio_name;
    private EditText et_bio_weight;
    private EditText et_bio_height;
    private TextView et_bio_species;
    private EditText et_bio_bust;
    private EditText et_bio_roundtube;
    private EditText et_bio_haircolor;
    private EditText et_bio_remark;
    private DeviceBean deviceBean;
    private TextView et_bio_age;
    private TextView et_bio_sex;
    /**
     * Sex chooser anchored to ll_sex; it exists only when initData found the device extra, and it
     * reports back through sex().
     */
    private PopuBioDown popuBioDown;
    private LinearLayout ll_sex;
    private LinearLayout ll_species;
    private PopupSpeciesDown popupSpeciesDown;

    @Override
    protected void initView(Bundle savedInstanceState) {
        setContentView(R.layout.activity_biological);
        setToolBar();
        // Registration lets onEventDeleteBio receive deletions; onDestroy unregisters so the bus
        // does not keep calling a destroyed screen.
        EventBus.getDefault().register(this);
        et_bio_name = (EditText) findViewById(R.id.et_bio_name);
        // The watcher caps the nickname at ten width units; see textWatcher.
        et_bio_name.addTextChangedListener(textWatcher);
        et_bio_height = (EditText) findViewById(R.id.et_bio_height);
        et_bio_species = (TextView) findViewById(R.id.et_bio_species);
        et_bio_weight = (EditText) findViewById(R.id.et_bio_weight);
        et_bio_age = (TextView) findViewById(R.id.et_bio_age);
        et_bio_age.setOnClickListener(this);
        et_bio_sex = (TextView) findViewById(R.id.et_bio_sex);
        et_bio_bust = (EditText) findViewById(R.id.et_bio_bust);
        et_bio_roundtube = (EditText) findViewById(R.id.et_bio_roundtube);
        et_bio_haircolor = (EditText) findViewById(R.id.et_bio_haircolor);
        et_bio_remark = (EditText) findViewById(R.id.et_bio_remark);
        gridView = (GridView) findViewById(R.id.grid);

        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(
                    AdapterView<?> parent, View v,
                    int position, long id) {

                // Tapping the marker entry opens the picker. Tapping any other entry opens
                // PicScanActivity with the image names only, marker removed.
                if (((String) parent.getItemAtPosition(position)).equals("QUREX1BJQ19JQ09O12")) {
                    pickImage();
                } else {
                    ArrayList<String> cc = new ArrayList<String>();
                    // getBioInfo and handleData append the marker whenever ids has fewer than
                    // three entries, so in that case the last entry is the marker and is dropped.
                    // With three or more entries the marker is dropped only if present. Example:
                    // [a, b, marker] gives [a, b]; [a, b, c] gives all three.
                    if (ids.size() < 3) {
                        for (int c = 0; c < ids.size() - 1; c++) {
                            cc.add(ids.get(c));
                        }
                    } else {
                        if (ids.contains("QUREX1BJQ19JQ09O12")) {
                            for (int c = 0; c < ids.size() - 1; c++) {
                                cc.add(ids.get(c));
                            }
                        } else {

                            for (int c = 0; c < ids.size(); c++) {
                                cc.add(ids.get(c));
                            }
                        }

                    }
                    Intent intent = new Intent(activity,
                            PicScanActivity.class);
                    intent.putExtra("photo_preview_paths", cc);
                    // The tapped position still indexes the copied list correctly, because the
                    // marker always sits after the image names.
                    intent.putExtra("photo_preview_current_item", position);
                    intent.putExtra("photo_preview_camel", deviceBean.id);
                    startActivity(intent);
                }

            }
        });

        findViewById(R.id.rl_photo).setOnClickListener(this);
        findViewById(R.id.rl_bio_age).setOnClickListener(this);
        ll_sex = (LinearLayout) findViewById(R.id.ll_sex);
        ll_sex.setOnClickListener(this);
        ll_species = (LinearLayout) findViewById(R.id.ll_species);
        ll_species.setOnClickListener(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
    }

    @Subscribe
    public void onEventDeleteBio(EventDeleteBio eventDeleteBio) {
        // Setting questImage makes the re-fetch rebuild only the grid, so text the user has typed
        // but not saved is kept.
        questImage = true;
        getBioInfo(deviceBean.id);
    }

    @Override
    protected void initToolBar() {
        // The right-hand text "保存" is the save button and reaches rightTextClick through
        // setToolbarClick.
        setBarStyle(getResources().getDrawable(R.drawable.selector_back_arrow), "生物信息", "保存", getResources().getDrawable(R.drawable.icon_tool_more), visible, visible, visible, gone);
        setToolbarClick(this);
    }

    /**
     * 初始化数据
     */
    private boolean hasTAG=false;
    @Override
    protected void initData() {
        // All loading depends on the serialized DeviceBean under "ActionRequest-DATA"; without it
        // no popups are built and no request is sent.
        if (getIntent().hasExtra("ActionRequest-DATA")) {
            popuBioDown = new PopuBioDown(activity, ll_sex, this);
            popupSpeciesDown = new PopupSpeciesDown(activity, ll_species, this);
            // hasTAG only records that the caller passed the TAG extra; bioAddListener reads it
            // after a successful save.
            if (getIntent().hasExtra(TAG)){//有待办标志
                hasTAG=true;
            }
            deviceBean = (DeviceBean) getIntent().getSerializableExtra("ActionRequest-DATA");
            // questImage is false on the first load, so the response fills every form field as
            // well as the grid.
            questImage = false;
            getBioInfo(deviceBean.id);

        }

    }

    private void getBioInfo(String camel_id) {
        // Adds the marker before the request so the grid offers the picker even if the response
        // carries no images.
        if (ids.size() < 3 && !ids.contains("QUREX1BJQ19JQ09O12")) {
            ids.add("QUREX1BJQ19JQ09O12");
        }
        // The same device URL is used later for the PUT in addRequest, with the session token sent
        // in the auth header.
        String url = HttpServer.GetCamelBioByDevice(camel_id);
        request = NoHttp.createStringRequest(url, RequestMethod.GET);
        request.setHeader("X-Druid-Authentication", CamelApp.mInstance.token());
        CallServer.getRequestInstance().add(activity, 0, request, httpListener, true, true);
    }

    private boolean questImage = false;//是否在更新图片
    /**
     * One listener serves both the first load and the grid refreshes; questImage, not the
     * response, decides how much of the screen initView touches.
     */
    private HttpListener<String> httpListener = new HttpListener<String>() {

        @Override
        public void onSucceed(int what, Response<String> response) {
            int code = response.getHeaders().getResponseCode();
            if (code == HttpURLConnection.HTTP_OK) {
                // 把result中的json字符串解析出来
                if (RequestMethod.HEAD != response.request().getRequestMethod()) {// 不是获取headers。
                    String jsonStr = response.get();
                    // An empty body skips parsing and goes to initView with a new BioBean.
                    if (jsonStr.isEmpty()) {
                        initView(new BioBean());
                    } else {
                        handleData(jsonStr);
                    }

                }
            }
        }

        @Override
        public void onFailed(int what, Response<String> response) {
            response.getHeaders().getResponseCode();
        }

    };

    private ArrayList<String> ids = new ArrayList<>();
    private BioBean bioBean = null;
    /**
     * Copies each known key into a new BioBean; a missing key keeps "" or 0. "id" is read with
     * getString, so a response without it throws, the catch below prints the trace, and the screen
     * stays unchanged.
     */
    private void handleData(String result) {
        try {
            bioBean = new BioBean();
            JSONObject object = JSON.j().baseparse(result);
            String id = object.getString("id");
            bioBean.id = id;
            String device_id = "";
            if (object.has("device_id")) {
                device_id = object.getString("device_id");
            }
            bioBean.device_id = device_id;
            String uuid = "";
            if (object.has("uuid")) {
                uuid = object.getString("uuid");
            }
            bioBean.uuid = uuid;
            String nickname = "";
            if (object.has("nickname")) {
                nickname = object.getString("nickname");
            }
            bioBean.nickname = nickname;
            String birth_date = "";
            if (object.has("birth_date")) {
                birth_date = object.optString("birth_date");
            }
            bioBean.birth_date = birth_date;
            // -4 means gender was absent. initView skips the sex field for it, while 0 is a real
            // value shown as "未知".
            int gender = -4;
            if (object.has("gender")) {
                gender = object.optInt("gender");
            }
            bioBean.gender = gender;
            int weight = 0;
            if (object.has("weight")) {
                weight = object.optInt("weight");
            }
            bioBean.weight = weight;
            int height = 0;
            if (object.has("height")) {
                height = object.optInt("height");
            }
            bioBean.height = height;
            int bust = 0;
            if (object.has("bust")) {
                bust = object.optInt("bust");
            }
            bioBean.bust = bust;
            int cannon = 0;
            if (object.has("cannon")) {
                cannon = object.optInt("cannon");
            }
            bioBean.cannon = cannon;
            String coat_color = "";
            if (object.has("coat_color")) {
                coat_color = object.optString("coat_color");
            }
            bioBean.coat_color = coat_color;
            String description = "";
            if (object.has("description")) {
                description = object.getString("description");
            }
            bioBean.description = description;
            String sn = "";
            if (object.has("sn")) {
                sn = object.getString("sn");
            }
            bioBean.sn = sn;
            int mark = 0;
            if (object.has("mark")) {
                mark = object.getInt("mark");
            }
            bioBean.mark = mark;
            // On refreshes the server's species is ignored, so a species picked in the popup but
            // not yet saved survives the reload.
            if (object.has("species") && !questImage){
                species = object.getInt("species");
            }
            bioBean.species = species;
            // JSONObject.isNull is also true for a missing key, so ids keeps its old contents
            // unless the response has an images array. IMG_COUNT counts only server images, before
            // the marker is added. Example: two names give IMG_COUNT 2 and ids [a, b, marker].
            if (!object.isNull("images")){
                JSONArray array = object.getJSONArray("images");
                ids.clear();
                if (array.length() > 0){
                    for (int i = 0; i < array.length(); i++) {
                        String key = array.getString(i);
                        ids.add(key);
                    }
                }
                IMG_COUNT = ids.size();
            }
            // The marker is appended only below three entries, so a profile with three images
            // shows no add entry.
            if (ids.size() < 3 && !ids.contains("QUREX1BJQ19JQ09O12")) {
                ids.add("QUREX1BJQ19JQ09O12");
            }


            initView(bioBean);

        } catch (Exception e) {

            e.printStackTrace();
        }

    }

    /**
     * Has two modes. While questImage is set it rebuilds the grid and starts image loads.
     * Otherwise it also writes every non-default field into the form. Zero numbers and empty
     * strings leave their fields untouched.
     */
    private void initView(BioBean bioBean) {
        if (this.questImage){//图片更新中
            if (this.ids.size() > 0 ) {
                setGridView();
                for (int i = 0; i < this.ids.size(); i++) {
                    // requestImage refreshes the adapter for files already on disk, or downloads
                    // missing ones; this includes the marker entry.
                    requestImage(ids.get(i), i + i);
                }
            }
        }else {
            //基本信息
            if (!bioBean.nickname.isEmpty()){
                et_bio_name.setText(bioBean.nickname);
            }
            if (bioBean.height != 0){
                et_bio_height.setText("" + bioBean.height);
            }
            // Codes 0, 1 and 2 map to 未知, 雄 and 雌. Any other value leaves the sex field as it is,
            // and parseResult later maps the same texts back to the same codes.
            if (bioBean.gender != -4){
                switch (bioBean.gender){
                    case 0:
                        et_bio_sex.setText("未知");
                        break;
                    case 1:
                        et_bio_sex.setText("雄");
                        break;
                    case 2:
                        et_bio_sex.setText("雌");
                        break;
                }
            }
            if (bioBean.weight != 0){
                et_bio_weight.setText("" + bioBean.weight);
            }
            if (!bioBean.birth_date.isEmpty()){
                et_bio_age.setText(DateUtils.getBirthDayTips(bioBean.birth_date));
                // chooseTime keeps the server's birth_date, so saving without picking a new date
                // sends it back unchanged.
                chooseTime = bioBean.birth_date;
            }
            if (bioBean.bust != 0){
                et_bio_bust.setText("" + bioBean.bust);
            }
            if (bioBean.cannon != 0){
                et_bio_roundtube.setText("" + bioBean.cannon);
            }
            if (!bioBean.coat_color.isEmpty()){
                et_bio_haircolor.setText(bioBean.coat_color);
            }
            if (!bioBean.description.isEmpty()){
                et_bio_remark.setText(bioBean.description);
            }
            // Species is written in both cases; StringUtils turns the numeric code into the label
            // the popup also shows.
            et_bio_species.setText(StringUtils.getCattleSpecies(bioBean.species));
            if (this.ids.size() > 0 ) {
                setGridView();
                for (int i = 0; i < this.ids.size(); i++) {
                    requestImage(ids.get(i), i + i);
                }
            }
        }

    }

    /**
     * Count of images already attached. The picker may add at most 3 - IMG_COUNT. handleData sets
     * it from the server list, and onActivityResult adds each picked batch.
     */
    private int IMG_COUNT = 0;

    private AdapterPhotoGrid adapter = null;

    /**
     * Sizes the grid so that every entry of ids fits in one row of 50 dp cells with 4 dp between
     * them. Example: 3 entries at density 2.0 give a width of 3 * 54 * 2 = 324 px, cells of 100 px
     * and 3 columns.
     */
    private void setGridView() {


        int size = ids.size();
        int length = 50;

        DisplayMetrics dm = new DisplayMetrics();

        getWindowManager().getDefaultDisplay().getMetrics(dm);
        float density = dm.density;

        int gridviewWidth = (int) (size * (length + 4) * density);
        int itemWidth = (int) (length * density);

        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                gridviewWidth, LinearLayout.LayoutParams.FILL_PARENT);
        gridView.setLayoutParams(params);
        gridView.setColumnWidth(itemWidth);
        gridView.setStretchMode(GridView.NO_STRETCH);
        gridView.setNumColumns(size);

        // A new adapter is built on each call over ids and the device id, so the grid shows
        // whatever ids holds at that moment.
        adapter = new AdapterPhotoGrid(activity, deviceBean.id, ids,
                false);
        gridView.setAdapter(adapter);
        adapter.notifyDataSetChanged();


    }

    @Override
    protected void clickListener(View v) {
        Intent scan = null;
        switch (v.getId()) {
            case R.id.ll_species:
                hideSoftKeyboard();
                // The species popup opens 100 ms after the keyboard hide call rather than at once.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {

                        popupSpeciesDown.show();
                    }
                }, 100);
                break;
            // Both the age row and the age text open the same date picker.
            case R.id.rl_bio_age:
                hideSoftKeyboard();
                showToTime();
                break;
            case R.id.et_bio_age:
                hideSoftKeyboard();
                showToTime();
                break;
            case R.id.ll_sex:
                hideSoftKeyboard();
                popuBioDown.show();
                break;
            // Unlike the grid tap, this passes ids unfiltered, marker included, to
            // ImagePreviewActivity.
            case R.id.tv_animal://左上角动物标志
                scan = new Intent(activity, ImagePreviewActivity.class);
                scan.putExtra("photo_preview_paths", ids);
                scan.putExtra("photo_preview_current_item", 0);
                break;
            default:
                break;
        }
        if (scan != null) {
            startActivity(scan);
        }
    }

    /**
     * 左边图标点击回调
     */
    @Override
    public void leftImgClick() {
        finish();
    }

    /**
     * 右边图标点击回调
     */
    @Override
    public void rightImgClick() {

    }

    /**
     * Only NumberFormatException from a numeric field is turned into the 保存失败 toast here; JSON
     * errors are handled inside parseResult.
     */
    @Override
    public void rightTextClick() {
        try {
            parseResult();
        } catch (NumberFormatException e) {
            toastError("保存失败");
        }
    }

    /**
     * 解析结果
     */
    private void parseResult() {
        String name = et_bio_name.getText().toString().trim();
        String age_ = "";
        // chooseTime holds either the server's birth date or the picker's RFC 3339 value; when it
        // is empty, birth_date is left out of the body.
        if (!chooseTime.isEmpty()){
            age_ = chooseTime;
        }
        int weight_ = 0;
        // The numeric fields must hold integer digits within int range, because Integer.parseInt
        // throws otherwise. The exception comes before the JSON is built; rightTextClick catches it
        // and shows 保存失败. A blank field is sent as 0.
        String weight = et_bio_weight.getText().toString().trim();
        if (!weight.isEmpty()) {
            weight_ = Integer.parseInt(weight);
        }

        int height_ = 0;
        String height = et_bio_height.getText().toString().trim();
        if (!height.isEmpty()) {
            height_ = Integer.parseInt(height);
        }

        // -9 marks a sex text that is empty or not one of the three labels, and in that case the
        // gender key is omitted. Example: "雌" becomes 2.
        int gender_ = -9;
        String gender = et_bio_sex.getText().toString().trim();
        if (!gender.isEmpty()) {
            switch (gender) {
                case "雄":
                    gender_ = 1;
                    break;
                case "雌":
                    gender_ = 2;
                    break;
                case "未知":
                    gender_ = 0;
                    break;
            }
        }

        int bust_ = 0;
        String bust = et_bio_bust.getText().toString().trim();
        if (!bust.isEmpty()) {
            bust_ = Integer.parseInt(bust);
        }

        int cannon_ = 0;
        String cannon = et_bio_roundtube.getText().toString().trim();
        if (!cannon.isEmpty()) {
            cannon_ = Integer.parseInt(cannon);
        }
        String coat_color = et_bio_haircolor.getText().toString().trim();  // 皮毛色
        String remark = et_bio_remark.getText().toString().trim(); //描述
        // An error while building the JSON is swallowed, and no request is sent.
        try {
            JSONObject object = new JSONObject();
            object.put("nickname", name);
            if (!age_.isEmpty()){
                object.put("birth_date", age_);
            }
            if (gender_ != -9){
                object.put("gender", gender_);
            }
            object.put("weight", weight_);
            object.put("height", height_);
            object.put("bust", bust_);
            object.put("cannon", cannon_);
            object.put("coat_color", coat_color);
            object.put("description", remark);
            // species is the server value from the first load, or the position last chosen in the
            // species popup.
            object.put("species", species);
            String data = object.toString();
            addRequest(data);

        } catch (Exception e) {

        }


    }

    private Request<String> request = null;

    private void addRequest(String data) {
        // Sends a PUT to the same device URL used by getBioInfo, with the JSON text as the body,
        // and shows "保存中..." while it runs.
        request = NoHttp.createStringRequest(HttpServer.GetCamelBioByDevice(deviceBean.id), RequestMethod.PUT);
        request.setHeader("X-Druid-Authentication", CamelApp.mInstance.token());
        request.setDefineRequestBodyForJson(data);
        CallServer.getRequestInstance().add(this, 0, request, bioAddListener, true, true, "保存中...");

    }

    HttpListener<String> bioAddListener = new HttpListener<String>() {
        @Override
        public void onSucceed(int what, Response<String> response) {
            int code = response.getHeaders().getResponseCode();
            // Only HTTP 200 counts as saved and closes the screen. Any other code, or a transport
            // failure in onFailed, shows 保存失败 and keeps the form open for another try.
            if (code == HttpURLConnection.HTTP_OK) {
                if (RequestMethod.HEAD != response.request().getRequestMethod()) {// 不是获取headers。
                    String jsonStr = response.get();

                    if (!hasTAG){
                        EventBus.getDefault().post(new EventDeviceUpdate());
                    }
                    EventBus.getDefault().post(new EventDeviceUpdate());
                    finish();
                }
            } else {
                String error = "保存失败";
                toastError(error);
            }

        }

        @Override
        public void onFailed(int what, Response<String> response) {
            response.getHeaders().getResponseCode();
            String error = "保存失败";
            toastError(error);
        }
    };

    /**
     * Counts the trimmed nickname in width units. Characters from ' ' to 'z' count one, all others
     * two. At the first character that pushes the total past ten, it cuts the text just before
     * that character. Example: "abc" plus four Chinese characters reaches 11 on the seventh
     * character, so six characters (9 units) remain.
     */
    TextWatcher textWatcher = new TextWatcher() {

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            //一个汉字算两个字符，最多10个字符
            int mTextMaxlenght=0;
            Editable mEdit = et_bio_name.getText();//获取EditText变化的文本
            String mPassword = mEdit.toString().trim();

            int selectionEnd = Selection.getSelectionEnd(mEdit);//光标位置
            for (int i = 0; i < mPassword.length(); i++) {
                char mChar=mPassword.charAt(i);
                if ((mChar >= ' ') && (mChar <= 'z')) {//算一个字符
                    mTextMaxlenght++;
                }else {//算两个字符
                    mTextMaxlenght+=2;
                }
                if (mTextMaxlenght>10){
                    String string=mPassword.substring(0, i);
                    // setText fires this watcher again, but the shortened text fits the limit, so
                    // the second pass changes nothing. Because the count runs on trimmed text,
                    // cutting also drops leading and trailing spaces.
                    et_bio_name.setText(string);//超出长度时截断编辑框内容

                    mEdit = et_bio_name.getText();//获取EditText变化的文本
                    int newLen = mEdit.length();
                    // The old cursor position can lie past the shortened text, so it is clamped to
                    // the new end.
                    if (selectionEnd > newLen) {
                        selectionEnd = mEdit.length();
                    }
                    Selection.setSelection(mEdit, selectionEnd);//设置新光标所在的位置
                    break;


                }

            }

        }

        @Override
        public void afterTextChanged(Editable s) {

        }
    };

    protected static final int REQUEST_STORAGE_READ_ACCESS_PERMISSION = 101;

    /**
     * On API 16 and above, missing read-storage permission shows the rationale dialog and does not
     * open the picker in this call. Otherwise the picker opens in multi mode with camera, three
     * columns, no GIFs, and a cap of 3 - IMG_COUNT. Example: with one image attached, up to two
     * more may be picked.
     */
    private void pickImage() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN &&
                ActivityCompat.checkSelfPermission(activity, Manifest.permission.READ_EXTERNAL_STORAGE)
                        != PackageManager.PERMISSION_GRANTED) {
            requestPermission(Manifest.permission.READ_EXTERNAL_STORAGE, getString(R.string.permission_rationale),
                    REQUEST_STORAGE_READ_ACCESS_PERMISSION);
        } else {
            // Clearing mSelectPath means a cancelled pick leaves it null, so onActivityResult
            // starts no upload and does not change IMG_COUNT.
            mSelectPath = null;
            PhotoPicker.init(new UILImageLoader(activity), null);// 初始化
            PhotoPicker.load()
                    .showCamera(true)   //显示拍照图片
                    .filter(PhotoFilter.build().showGif(false).minSize(1))  // 过滤掉图片
                    .gridColumns(3)     //3列
                    .multi()
                    .maxPickSize(3 - IMG_COUNT)
                    .selectedPaths(mSelectPath)
                    .start(activity);
        }

    }


    /**
     * 请求读取SD卡权限
     *
     * @param permission  权限内容
     * @param rationale   描述
     * @param requestCode 请求码
     */
    protected void requestPermission(final String permission, String rationale, final int requestCode) {
        // The rationale dialog asks the system for the permission only when the user taps OK;
        // cancel just closes it.
        new AlertDialog.Builder(activity)
                .setTitle(R.string.permission_dialog_title)
                .setMessage(rationale)
                .setPositiveButton(R.string.permission_dialog_ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        ActivityCompat.requestPermissions(activity,
                                new String[]{permission},
                                requestCode);
                    }
                })
                .setNegativeButton(R.string.permission_dialog_cancel, null)
                .create().show();
    }

    /**
     * Species popup callback. The position becomes the species code sent on save, and on refreshes
     * handleData leaves it alone.
     */
    @Override
    public void click(int position, String minutes) {
        et_bio_species.setText(minutes);
        species = position;
    }

    /**
     * Only the label is stored; parseResult turns it back into a gender code when saving.
     */
    @Override
    public void sex(int position, String str) {
        et_bio_sex.setText(str);
    }

    private int species = 0;

    private ArrayList<String> mSelectPath;
    /**
     * The upload reads each file from this directory, under the name StringUtils.getPicName gives
     * the picked path, not from the picked path itself.
     */
    private static final String path = SDCardUtils.PHOTOPATHFOM;

    /**
     * 结果回调
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Request code 201 carries the picker result. Each chosen file goes through
        // BitMapUtils.revitionImageSize while the wait dialog shows. An IOException is only
        // printed, and the loop goes on with the next file.
        if (requestCode == 201) {
            if (resultCode == RESULT_OK) {
                mWaitDialog.show();
                // 选择回来的图片的路径
                mSelectPath = data.getStringArrayListExtra("select_result");
                for (int i = 0; i < mSelectPath.size(); i++) {
                    try {
                        BitMapUtils.revitionImageSize(mSelectPath.get(i));
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
                paths_.clear();
                for (int i = 0; i < mSelectPath.size(); i++) {
                    String name = StringUtils.getPicName(mSelectPath.get(i));
                    String path_ = path + "/" + name;
                    paths_.add(path_);
                }
                mWaitDialog.hide();
            }
        }

        // IMG_COUNT grows by the batch size so the next picker cap shrinks. Example: 1 attached
        // plus 2 picked gives 3, so the next cap is 0.
        if (mSelectPath != null) {
            //上传选择的图片
            IMG_COUNT += mSelectPath.size();
            if (mSelectPath.size() > 0) {
                uploadImage(deviceBean.id);
            }

        }
    }

    /**
     * The id is the device id. The upload runs on the shared thread pool so that several
     * PublishPicture tasks do not wait on each other.
     */
    private void uploadImage(String id) {
        if (mSelectPath.size() > 0) {
            PublishPicture publishPicture = new PublishPicture(id, mSelectPath);
            publishPicture.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }

    }

    /**
     * 提交图片
     */
    public class PublishPicture extends AsyncTask<Void, Void, String> {
        /**
         * bioId is the device id that each upload URL is built from; paths holds the picked file
         * paths.
         */
        private String bioId = "";
        private ArrayList<String> paths;

        public PublishPicture(String id, ArrayList<String> paths) {
            this.bioId = id;
            this.paths = paths;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

        }

        @Override
        protected void onPostExecute(String s) {
            // "OK" means every file's request finished without an IOException. Failure shows 上传失败,
            // and EventBio is posted either way.
            if (!"OK".equals(s)) {
                toastError("上传失败");
            }
            EventBus.getDefault().post(new EventBio());
            super.onPostExecute(s);

        }

        @Override
        protected String doInBackground(Void... params) {
            String result = "NO";
            try {
                // The boundary only appears in the Content-Type header; the body written below is
                // the file's raw bytes, copied in 1024-byte chunks.
                String boundary = "*****";

                // One PUT per file, in order. The first IOException skips the remaining files, and
                // result stays "NO".
                for (int i = 0; i < this.paths.size(); i++) {
                    String imgPath = SDCardUtils.PHOTOPATHFOM + "/" + StringUtils.getPicName(paths.get(i));

                    String filename = StringUtils.getPicName(paths.get(i));
                    String url_ = HttpServer.UploadBioImage(bioId, filename);
                    URL url = new URL(url_);
                    HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                    DataOutputStream outputStream = null;
                    FileInputStream fStream = null;
                    InputStream inputStream = null;
                    try {

                        conn.setDoInput(true);
                        conn.setDoOutput(true);
                        conn.setUseCaches(false); // 不使用缓存
                        conn.setRequestMethod("PUT");
                        conn.setRequestProperty("Connection", "Keep-Alive");
                        conn.setRequestProperty("X-Druid-Authentication", CamelApp.mInstance.token());
                        conn.setRequestProperty("Charset", "UTF-8");
                        conn.setRequestProperty("Content-Type", "multipart/form-data;"
                                + "boundary=" + boundary);
                        // 获取流，准备上传
                        outputStream = new DataOutputStream(conn.getOutputStream());
                        fStream = new FileInputStream(imgPath);

                        int bufferSize = 1024;

                        byte[] buffer = new byte[bufferSize];

                        int length = -1;

                        while ((length = fStream.read(buffer)) != -1) {

                            outputStream.write(buffer, 0, length);
                        }

                        fStream.close();

                        outputStream.flush();


                        // 获得服务器的响应
                        int responseCode = conn.getResponseCode();
                        String responseMessage = conn.getResponseMessage();

                        // A 201 response is read from the input stream, any other code from the
                        // error stream. Either body is only logged; the status code does not
                        // change result.
                        if (responseCode == 201) {
                            inputStream = conn.getInputStream();
                        } else {
                            inputStream = conn.getErrorStream();
                        }

                        StringBuffer succ = new StringBuffer();
                        int ss;

                        if (inputStream != null) {
                            while ((ss = inputStream.read()) != -1) {
                                // Each byte is cast straight to a char, so the logged text is
                                // readable only for single-byte content.
                                succ.append((char) ss);
                            }
                        }
                        outputStream.close();
                        Log.i("OK", succ.toString());
                        // Sent after each file, so every upload triggers a grid refresh through
                        // mHandler.
                        mHandler.sendEmptyMessage(1);
                    } finally {
                        FileUtils.closeQuietly(inputStream);
                        FileUtils.closeQuietly(fStream);
                        FileUtils.closeQuietly(outputStream);
                        conn.disconnect();
                    }
                }
                result = "OK";


            } catch (IOException e) {
                Log.e(TAG, "upload failed", e);
            }

            return result;
        }
    }

    /**
     * The no-argument Handler binds to the looper of the thread that builds the activity, so
     * handleMessage runs there and can touch views. Any message, whatever its what, re-fetches the
     * profile in grid-only mode.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            questImage = true;
            getBioInfo(deviceBean.id);
        }
    };

    private ArrayList<String> paths_ = new ArrayList<>();

    private DownloadRequest mDownloadRequest;

    String path_ = SDCardUtils.DOWNLOADPHOTO;

    /**
     * A name already saved in the DOWNLOADPHOTO directory only refreshes the adapter. Otherwise it
     * is downloaded there under the same name with the token header, and MyDownFileListener
     * refreshes the grid when the download finishes.
     */
    private void requestImage(String name, int what) {// 切换到下载模式。
        // 存放目录

        String path = path_ + "/" + name;
        File file = new File(path);
        if (file.exists()) {
            Uri uri = Uri.fromFile(new File(path));
            adapter.notifyDataSetChanged();

        } else {
            String url = HttpServer.DownloadIMGFileNew(deviceBean.id, name);
            mDownloadRequest = NoHttp.createDownloadRequest(url, path_, name, false, true);
            mDownloadRequest.setHeader("X-Druid-Authentication", CamelApp.mInstance.token());
            CallServer.getDownloadInstance().add(0, mDownloadRequest, new MyDownFileListener(what));

        }


    }

    /**
     * arg keeps the what value given at creation, replaced by the one reported on start, error or
     * cancel; only onFinish affects the screen.
     */
    public class MyDownFileListener implements DownloadListener {
        public int arg = 0;

        public MyDownFileListener(int what) {
            this.arg = what;
        }

        @Override
        public void onDownloadError(int what, Exception exception) {
            this.arg = what;

        }

        @Override
        public void onStart(int what, boolean isResume, long rangeSize, Headers responseHeaders, long allCount) {
            this.arg = what;
        }

        @Override
        public void onProgress(int what, int progress, long fileCount, long speed) {
        }

        @Override
        public void onFinish(int what, String filePath) {
            // The adapter reads from the download directory, so a redraw shows the file that was
            // just saved.
            Uri uri = Uri.fromFile(new File(filePath));
            adapter.notifyDataSetChanged();

        }

        @Override
        public void onCancel(int what) {
            this.arg = what;
        }
    }

    /**
     * Holds an RFC 3339 birth date, from the server or the picker; an empty value means no
     * birth_date is sent on save.
     */
    private String chooseTime = "";

    /**
     * Opens a year-month-day picker. A chosen date is formatted by DateUtils.getDayTimeFromDate
     * and converted to RFC 3339. It is accepted only if DateUtils.checkIputTime passes. A rejected
     * date shows a toast and leaves chooseTime and the age text as they were.
     */
    private void showToTime() {

        TimePickerView pvTime = new TimePickerView.Builder(this, new TimePickerView.OnTimeSelectListener() {
            @Override
            public void onTimeSelect(Date date, View v) {
                String timeform = DateUtils.getDayTimeFromDate(date);
                String utcTime = DateUtils.getRFC3339(timeform);
                boolean isOk = DateUtils.checkIputTime(timeform);
                if (isOk) {
                    chooseTime = utcTime;
                    et_bio_age.setText(DateUtils.getBirthDayTips(utcTime));
                } else {
                    T.bottomToast(activity, "选择的时间不合法!");
                }


            }

        })

                .setType(TimePickerView.Type.YEAR_MONTH_DAY)


                .setSubCalSize(20)//确定和取消文字大小
                .setSubmitColor(activity.getResources().getColor(R.color.yellow_status))//确定按钮文字颜色
                .setCancelColor(activity.getResources().getColor(R.color.yellow_status))//取消按钮文字颜色
                .setTextColorCenter(activity.getResources().getColor(R.color.black))//滚轮文字颜色

                .setOutSideCancelable(true)//点击外部dismiss
                .setLineSpacingMultiplier(2.6f)
                .setLabel("年", "月", "日", "", "", "")
                .build();
        // The picker closes on an outside tap without calling onTimeSelect, so cancelling changes
        // nothing.
        pvTime.show();
    }

}
