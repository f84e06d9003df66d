/*
 * Shows the analysis screen: two tabs switch a non-swiping pager between an activity-level page
 * and a behaviour page, while a cursor image slides under the chosen tab. Start-up requests the
 * ids of unbound ear tags. Tapping the toolbar's filter text requests the group list and, when the
 * reply arrives, builds the filter popup from it. Picking a filter turns the chosen period into
 * UTC start and end strings and passes them, with the unbound ids, to the refresh method of the
 * currently selected page. Network replies come back through two HttpListener fields.
 */
package com.brivoro.cattle.ui.fragment;

import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.support.v4.view.ViewPager;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.brivoro.cattle.R;
import com.brivoro.cattle.app.CamelApp;
import com.brivoro.cattle.entity.DeviceBean;
import com.brivoro.cattle.http.CallServer;
import com.brivoro.cattle.http.HttpListener;
import com.brivoro.cattle.http.HttpServer;
import com.brivoro.cattle.ui.activity.base.BaseFragment;
import com.brivoro.cattle.ui.activity.base.BaseToolbarFragment;
import com.brivoro.cattle.ui.adapter.AdapterScrollPagerFragment;
import com.brivoro.cattle.ui.fragment.analysis.FragmentActivity;
import com.brivoro.cattle.ui.fragment.analysis.FragmentBehavior;
import com.brivoro.cattle.ui.impl.ToolBarClick;
import com.brivoro.cattle.ui.widgets.NoScrollViewPager;
import com.brivoro.cattle.utils.DateUtils;
import com.brivoro.cattle.utils.JSONUtils;
import com.elbelix.library.bean.GroupBean;
import com.elbelix.library.expandtab.ExpandPopTabView;
import com.elbelix.library.expandtab.KeyValueBean;
import com.elbelix.library.expandtab.PopTwoListView;
import com.yanzhenjie.nohttp.NoHttp;
import com.yanzhenjie.nohttp.RequestMethod;
import com.yanzhenjie.nohttp.rest.Request;
import com.yanzhenjie.nohttp.rest.Response;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Acts as the toolbar handler, the pager listener, the popup's selection callback (clickChoose)
 * and its open and close listener (showExpand, hideExpand).
 */
public class AnalysisDataFragment extends BaseChartFragment implements ToolBarClick, ViewPager.OnPageChangeListener, PopTwoListView.OnSelectListener, ExpandPopTabView.ExpandListener {
    private NoScrollViewPager viewPager;
    private ArrayList<BaseFragment> fragments;
    private AdapterScrollPagerFragment adapter;
    private View mView;

    private TextView tv_device;
    private TextView tv_group;
    private FragmentActivity fragmentActivity;
    private FragmentBehavior fragmentBehavior;

    /**
     * Index of the selected page, 0 for activity and 1 for behaviour. Only changteFragment sets
     * it, and refresh uses it to pick which page to reload.
     */
    private int position = 0;

    private ImageView img_anim;

    public static BaseToolbarFragment newInstance() {
        BaseToolbarFragment fragment = new AnalysisDataFragment();
        return fragment;
    }


    private LinearLayout rl_header_pop;//筛选 展示的rl
    private ExpandPopTabView expandableListView;

    @Override
    protected View initView(ViewGroup container) {
        mView = getLayoutInflater().inflate(R.layout.fragment_analysis_home_data, container, false);
        rl_header_pop = (LinearLayout) mView.findViewById(R.id.ll_parent);
        viewPager = (NoScrollViewPager) mView.findViewById(R.id.scrollView);
        //活动量
        mView.findViewById(R.id.ll_device).setOnClickListener(this);
        //行为分析
        mView.findViewById(R.id.ll_group).setOnClickListener(this);

        tv_device = (TextView) mView.findViewById(R.id.tv_device);
        tv_device.setText("活动量分析");
        tv_group = (TextView) mView.findViewById(R.id.tv_group);
        tv_group.setText("行为分析");

        img_anim = (ImageView) mView.findViewById(R.id.img_anim);
        //筛选弹出框
        expandableListView = (ExpandPopTabView) mView.findViewById(R.id.expandableListView);

        return mView;
    }

    /**
     * Relies on initView having run, since it uses viewPager and img_anim.
     */
    @Override
    protected void initData(boolean hasRestoreInstance) {


        //获取未绑定设备
        getUnBindCamel();
        initAnim();

        // The order of this list fixes the page indexes used by changteFragment, onPageSelected
        // and refresh.
        fragments = new ArrayList<>();

        //活动量
        fragmentActivity = new FragmentActivity();
        fragments.add(fragmentActivity);
        //行为分析
        fragmentBehavior = new FragmentBehavior();
        fragments.add(fragmentBehavior);
        adapter = new AdapterScrollPagerFragment(getChildFragmentManager(), fragments);
        viewPager.setNoScroll(true);
        viewPager.setOffscreenPageLimit(0);//设置相邻的界面为多少个
        viewPager.setAdapter(adapter);
        // onPageSelected fires when setCurrentItem changes the page, and that moves the cursor.
        viewPager.setOnPageChangeListener(this);
    }

    /**
     * mapW, offset and screenW are set once in initAnim and reused by onPageSelected.
     */
    int mapW;//动画图片宽度
    int offset;//偏移量
    private int currIndex = 0;//当前页卡编号
    private int screenW;
    private void initAnim() {
        // The cursor bitmap is decoded only to read its width.
        mapW = BitmapFactory.decodeResource(getResources(), R.drawable.cursor).getWidth();

        DisplayMetrics dm = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(dm);
        screenW = dm.widthPixels;
        //默认居左
        offset = (screenW / 2 - mapW) / 2;
        //初始化动画
        Matrix matrix = new Matrix();

        // The matrix moves the drawn image inside img_anim, and the animations in onPageSelected
        // translate the view on top of that shift.
        matrix.postTranslate(offset, 0);

        img_anim.setImageMatrix(matrix);// 设置动画初始位置

    }

    @Override
    protected void initToolBar() {
        // The same bar style is set again in showExpand and hideExpand, which differ from this
        // call only in the colour of the right text.
        setBarStyle(getResources().getDrawable(R.drawable.selector_back_arrow), "分析", "筛选"
                , getResources().getDrawable(R.drawable.icon_bar_add), invisible, visible, visible, gone);

        setToolbarClick(this);
    }

    /**
     * 监听回调
     *
     * @param v
     */
    @Override
    protected void clickListener(View v) {
        switch (v.getId()) {
            case R.id.ll_device:
                //活动量
                changteFragment(0);
                break;
            case R.id.ll_group:
                //行为分析
                changteFragment(1);
                break;
        }
    }

    @Override
    public void leftImgClick() {

    }

    @Override
    public void rightImgClick() {

    }

    //弹出的筛选框
    @Override
    public void rightTextClick() {
        showChooseDialog();
    }

    /**
     * 切换页卡
     *
     * @param index 索引
     */
    public void changteFragment(int index) {

        // position is updated even for an index with no page; in that case both tabs stay grey and
        // the pager doesn't move.
        position = index;

        // Both tabs are reset to grey first so that only the chosen one ends up dark.
        tv_device.setTextColor(getResources().getColor(R.color.text_gray_99));
        tv_group.setTextColor(getResources().getColor(R.color.text_gray_99));

        switch (index) {
            case 0:
                viewPager.setCurrentItem(0);
                tv_device.setTextColor(getResources().getColor(R.color.text_black_3c));
                break;
            case 1:
                viewPager.setCurrentItem(1);
                tv_group.setTextColor(getResources().getColor(R.color.text_black_3c));
                break;
            default:
                break;
        }
    }

    //---------------------------------------ViewPager 监听-----------------------------------------
    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    @Override
    public void onPageSelected(int position) {
        Animation animation = null;
        // one is the distance between the cursor positions of neighbouring tabs: 220 * 2 + 100 =
        // 540 in the example above, which is half the screen. two is twice that, for a third tab.
        int one = offset * 2 + mapW;// 页卡1 -> 页卡2 偏移量
        int two = one * 2;// 页卡1 -> 页卡3 偏移量
        switch (position) {
            case 0:
                if (currIndex == 1) {
                    // TranslateAnimation x values are offsets from the view's laid-out place and
                    // are added to the matrix shift set in initAnim.
                    animation = new TranslateAnimation(one, 0, 0, 0);
                } else if (currIndex == 2) {
                    animation = new TranslateAnimation(two, 0, 0, 0);
                }
                break;
            case 1:
                if (currIndex == 0) {
                    animation = new TranslateAnimation(offset, one, 0, 0);
                } else if (currIndex == 2) {
                    animation = new TranslateAnimation(two, one, 0, 0);
                }
                break;
            case 2:
                if (currIndex == 0) {
                    animation = new TranslateAnimation(offset, two, 0, 0);
                } else if (currIndex == 1) {
                    animation = new TranslateAnimation(one, two, 0, 0);
                }
                break;
        }
        // currIndex still holds the old page while the switch picks the start point, so it is
        // updated only afterwards.
        currIndex = position;
        // setFillAfter keeps the drawn position after the animation ends, because the animation
        // itself does not move the view.
        animation.setFillAfter(true);// True:图片停在动画结束位置
        animation.setDuration(300);
        img_anim.startAnimation(animation);
    }

    @Override
    public void onPageScrollStateChanged(int state) {
    }


    //-------------------------------   筛选框的的样式----------------------------------------------
    public void showChooseDialog() {
        // The popup is rebuilt from a fresh group list on every tap, and only after the request
        // succeeds.
        requestGroup();
    }

    private List<KeyValueBean> mParentLists = new ArrayList<>();
    private List<ArrayList> mChildrenListLists = new ArrayList<>();

    private void initPop(ArrayList<GroupBean> groups) {
        // Cleared first so that repeated builds don't stack duplicate entries.
        mParentLists.clear();
        mChildrenListLists.clear();
        new KeyValueBean();

        // Each parent entry is a column of the popup. Child lists are matched to parents by index,
        // with species first and groups second.
        KeyValueBean bean1 = new KeyValueBean();
        bean1.setKey("1");
        bean1.setValue("品种");
        mParentLists.add(bean1);

        KeyValueBean bean2 = new KeyValueBean();
        bean2.setKey("2");
        bean2.setValue("分组");
        mParentLists.add(bean2);

        KeyValueBean bean3 = new KeyValueBean();
        bean3.setKey("3");
        bean3.setValue("时间");
        mParentLists.add(bean3);


        /**
         * 品种选择
         */
        ArrayList<String> species = new ArrayList<>();
        species.add("全部种类");
        species.add("荷斯坦牛");
        species.add("娟珊牛");
        species.add("爱尔夏牛");
        species.add("中国荷斯坦牛");
        species.add("瑞士褐牛");
        species.add("其他");
        // The species names go in a fixed order, and the first entry stands for every species.
        mChildrenListLists.add(species);

        /**
         * 分组选择
         */
        mChildrenListLists.add(groups);

        addItem(expandableListView, mParentLists, mChildrenListLists);
    }

    public void addItem(ExpandPopTabView expandTabView, List<KeyValueBean> parentLists, List<ArrayList> childrenListLists) {
        try {

            // This fragment is both the popup's selection callback and the tab view's expand
            // listener.
            final PopTwoListView viewPopTwo = new PopTwoListView(activity);
            viewPopTwo.setCallBackAndData(expandTabView, parentLists, childrenListLists, this);

            expandTabView.setExpandListener(this);
            expandTabView.setActivity(activity);
            expandTabView.addItemToExpandTab(viewPopTwo, rl_header_pop);

        } catch (Exception e) {
        }
    }

    @Override
    public void showExpand() {
        setBarStyle(getResources().getDrawable(R.drawable.selector_back_arrow), "分析", "筛选"
                , getResources().getDrawable(R.drawable.icon_bar_add), invisible, visible, visible, gone);
        // While the popup is open the filter text turns yellow, and hideExpand sets it back to
        // white.
        setRightTextColor(activity.getResources().getColor(R.color.yellow_status));
    }

    @Override
    public void hideExpand() {
        setBarStyle(getResources().getDrawable(R.drawable.selector_back_arrow), "分析", "筛选"
                , getResources().getDrawable(R.drawable.icon_bar_add), invisible, visible, visible, gone);
        setRightTextColor(activity.getResources().getColor(R.color.white));
    }


    private HttpListener<String> groupListener = new HttpListener<String>() {
        @Override
        public void onSucceed(int what, Response<String> response) {
            int responseCode = response.getHeaders().getResponseCode();// 响应码
            // Only a 200 reply to a non-HEAD request is parsed; any other reply leaves the popup
            // unbuilt.
            if (responseCode == 200) {
                if (RequestMethod.HEAD != response.request().getRequestMethod()) {
                    // 总结果集
                    Integer.parseInt(response.getHeaders().getValues("X-Result-Count").get(0));
                    String jsonStr = response.get();

                    groupData(jsonStr);
                }
            }
        }

        @Override
        public void onFailed(int what, Response<String> response) {

        }
    };

    private void requestGroup() {

        String url = HttpServer.GroupList();
        // 用请求队列请求
        Request<String> request = NoHttp.createStringRequest(url, RequestMethod.GET);
        // Authentication goes in a request header here, while image URLs carry the token as a
        // query parameter.
        request.setHeader("X-Druid-Authentication", CamelApp.mInstance.token());
        request.setHeader("X-Result-Sort", "-updated_at,-timestamp");
        // Both requests in this class use what = 0. Each has its own listener, so their replies
        // don't get mixed up.
        CallServer.getRequestInstance().add(activity, 0, request, groupListener, false, false);

    }

    /**
     * 分组列表信息
     *
     */
    private ArrayList<GroupBean> arrays;
    private void groupData(String content) {
        arrays = new ArrayList<>();
        try {
            JSONArray jsonArray = new JSONArray(content);
            // A synthetic first group, whose id equals its display name, stands for all devices
            // and comes before the server's groups.
            GroupBean group = new GroupBean();
            group.room_name = "全部设备";
            group.id = "全部设备";
            arrays.add(group);
            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject jsonObject = jsonArray.getJSONObject(i);
                GroupBean groupBean = JSONUtils.getGroupData(jsonObject);
                // Entries that JSONUtils can't turn into a group are skipped instead of ending the
                // list.
                if (groupBean != null) {
                    arrays.add(groupBean);
                }
            }

            // initPop runs only when the whole array has parsed. An exception means the popup is
            // not rebuilt.
            initPop(arrays);

            jsonArray.length();
        } catch (Exception e) {
        }
    }


    // ---------------------------------------------请求未绑定牛耳标----------------------------------
    //获取未绑定设备
    public void getUnBindCamel() {
        // Called once from initData, and the reply fills unBindDevices.
        Request<String> request = NoHttp.createStringRequest(HttpServer.EarIdle(), RequestMethod.GET);
        request.setHeader("X-Druid-Authentication", CamelApp.mInstance.token());
        request.setHeader("x-result-sort", "-updated_at");
        CallServer.getRequestInstance().add(activity, 0, request, httpUnBindListener, false, false);
    }

    //过滤得到的未绑定设备id
    private ArrayList<String> unBindDevices = null;


    HttpListener<String> httpUnBindListener = new HttpListener<String>() {
        @Override
        public void onSucceed(int what, Response<String> response) {
            int responseCode = response.getHeaders().getResponseCode();// 响应码
            if (responseCode == 200) {
                if (RequestMethod.HEAD != response.request().getRequestMethod()) {
                    // 总结果集
                    Integer.parseInt(response.getHeaders().getValues("X-Result-Count").get(0));
                    String jsonStr = response.get();
                    getUnbindDevice(jsonStr);
                }
            }

        }

        @Override
        public void onFailed(int what, Response<String> response) {

        }
    };

    //解析未绑定设备id，解析失败时置空
    private void getUnbindDevice(String content) {
        try {
            JSONArray jsonArray = new JSONArray(content);
            // The list is created before the loop, but any exception, including one from a null
            // device, sets it back to null. Callers therefore see either every id or null, and an
            // empty list when the server sends no tags.
            unBindDevices = new ArrayList<>();
            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject jsonObject = jsonArray.getJSONObject(i);
                DeviceBean device = JSONUtils.getAnimalDevice(jsonObject);
                unBindDevices.add(device.id);

            }

        } catch (Exception ex) {
            unBindDevices = null;
        }
    }

    //-------------------------------------------相关的获取时间-------------------------------------
    @Override
    public void clickChoose(boolean isAll, int speciesType, GroupBean group, int type) {
        // Today's local date, formatted as yyyy-MM-dd, is the base for every period.
        String time = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).format(new Date());

        String start_time = "";
        String end_time = "";
        // type 0 is one day, 1 a week and 2 a month, each running from today to the date DateUtils
        // computes. Any other type leaves both strings empty.
        switch (type) {
            case 0:
                //日
                start_time = DateUtils.localToUtc(time, "yyyy-MM-dd");

                end_time = DateUtils.localToUtc(DateUtils.getNextDay(time), "yyyy-MM-dd");

                break;
            case 1:
                //周
                start_time = DateUtils.localToUtc(time, "yyyy-MM-dd");
                end_time = DateUtils.localToUtc(DateUtils.getOnWeekUtc(time), "yyyy-MM-dd");

                break;
            case 2:
                //月
                start_time = DateUtils.localToUtc(time, "yyyy-MM");
                end_time = DateUtils.localToUtc(DateUtils.getOnMonthUtc(time), "yyyy-MM-dd");

                break;
        }

        refresh(isAll, speciesType, group, type, start_time, end_time);
    }

    /**
     * Only the selected page is reloaded. The other page keeps its old data until it is selected
     * and filtered again.
     */
    private void refresh(boolean isAll, int speciesType, GroupBean group, int type, String time, String end) {
        if (position == 0) {
            fragmentActivity.refresh(isAll, speciesType, group, type, time, end, unBindDevices);
        }
        if (position == 1) {
            fragmentBehavior.refresh(isAll, speciesType, group, type, time, end, unBindDevices);
        }
    }

}
