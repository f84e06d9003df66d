/*
 * Shows a notification screen with two alert pages, a fence-alert fragment at index 0 and a
 * device-alert fragment at index 1, held in a NoScrollViewPager and switched by two header tabs.
 * Tab clicks go through clickListener to changteFragment, which recolours the tab labels and moves
 * the pager. The pager then calls onPageSelected, which slides the img_anim cursor between the tab
 * positions. initAnim must run before any page change, because it sets offset and mapW, which
 * onPageSelected uses to size each slide.
 */
package com.brivoro.cattle.ui.activity;

import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.TextView;

import com.brivoro.cattle.R;
import com.brivoro.cattle.ui.activity.base.BaseActivity;
import com.brivoro.cattle.ui.activity.base.BaseFragment;
import com.brivoro.cattle.ui.adapter.AdapterScrollPagerFragment;
import com.brivoro.cattle.ui.fragment.error.ErrorDeviceFragment;
import com.brivoro.cattle.ui.fragment.error.ErrorFenceFragment;
import com.brivoro.cattle.ui.impl.ToolBarClick;
import com.brivoro.cattle.ui.widgets.NoScrollViewPager;
import com.elbelix.library.StatusBarUtil;

import java.util.ArrayList;

public class MessageNewActivity extends BaseActivity implements ToolBarClick,
        ViewPager.OnPageChangeListener{

    private NoScrollViewPager viewPager;
    private TextView tv_device, tv_group;
    private int position = 0;
    private ImageView img_anim;

    private AdapterScrollPagerFragment adapter;
    private ArrayList<BaseFragment> fragments;
    /**
     * Page the cursor currently sits under; onPageSelected reads it as the start of the slide and
     * then overwrites it with the new page.
     */
    private int currIndex = 0;//当前页面
    private int screenW;
    /**
     * Width in pixels of the cursor drawable, taken from its decoded bitmap in initAnim.
     */
    int mapW;
    /**
     * Left margin that centres the cursor inside the first half of the screen; set by initAnim and
     * reused by onPageSelected.
     */
    int offset;

    @Override
    protected void initView(Bundle savedInstanceState) {
        setContentView(R.layout.activity_message_new);
        setToolBar();
        viewPager = (NoScrollViewPager) findViewById(R.id.scrollView);
        findViewById(R.id.ll_device).setOnClickListener(this);
        findViewById(R.id.ll_group).setOnClickListener(this);
        tv_device = (TextView) findViewById(R.id.tv_device);
        tv_group = (TextView) findViewById(R.id.tv_group);
        img_anim = (ImageView) findViewById(R.id.img_anim);
        // The tv_device label reads 牧场 and selects page 0, the fence fragment; tv_group reads 设备
        // and selects page 1, the device fragment.
        tv_device.setText("牧场");
        tv_group.setText("设备");
    }

    @Override
    protected void initToolBar() {
        setBarStyle(getResources().getDrawable(R.drawable.selector_back_arrow), "消息通知", "",
                getResources().getDrawable(R.drawable.icon_data_delete), visible, visible, invisible, invisible);
        setToolbarClick(this);
        StatusBarUtil.setColor(this, getResources().getColor(R.color.text_black_32), 0);
    }


    @Override
    protected void initData() {
        // Runs first so that offset and mapW are filled before the page listener below can fire.
        initAnim();
        fragments = new ArrayList<>();
        ErrorFenceFragment errorFenceFragment = new ErrorFenceFragment();
        fragments.add(errorFenceFragment);
        ErrorDeviceFragment errorDeviceFragment = new ErrorDeviceFragment();
        fragments.add(errorDeviceFragment);

        adapter = new AdapterScrollPagerFragment(getSupportFragmentManager(), fragments);
        viewPager.setNoScroll(true);
        // ViewPager raises limits below 1 to 1, so the neighbouring page is still kept alive.
        viewPager.setOffscreenPageLimit(0);
        viewPager.setAdapter(adapter);
        // Registered before changteFragment(0), so every later page change animates the cursor.
        viewPager.setOnPageChangeListener(this);
        changteFragment(0);
    }

    //动画
    private void initAnim() {
        // Decoding the cursor bitmap only to read its width; the bitmap itself is not kept.
        mapW = BitmapFactory.decodeResource(getResources(), R.drawable.cursor).getWidth();
        DisplayMetrics dm = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(dm);
        screenW = dm.widthPixels;
        // Worked example: on a 1080-pixel screen with a 100-pixel cursor, offset is (540 - 100) /
        // 2 = 220, so the cursor spans 220 to 320 and is centred in the left half.
        offset = (screenW / 2 - mapW) / 2;
        Matrix matrix = new Matrix();
        // Shifts the cursor image right by offset inside img_anim so it starts under the first
        // tab.
        matrix.postTranslate(offset, 0);
        img_anim.setImageMatrix(matrix);
    }

    /**
     * 切换模块
     */
    public void changteFragment(int position) {
        this.position = position;
        // Both labels are reset to gray first, so only the chosen one ends dark; a position other
        // than 0 or 1 leaves both gray and the page unchanged.
        tv_device.setTextColor(getResources().getColor(R.color.text_gray_99));
        tv_group.setTextColor(getResources().getColor(R.color.text_gray_99));
        switch (position) {
            case 0:
                // Changing to a different item makes the pager call onPageSelected, which slides
                // the cursor.
                viewPager.setCurrentItem(0);
                tv_device.setTextColor(getResources().getColor(R.color.text_black_3c));
                break;
            case 1:
                viewPager.setCurrentItem(1);
                tv_group.setTextColor(getResources().getColor(R.color.text_black_3c));
                break;
        }

    }

    @Override
    protected void clickListener(View v) {
        switch (v.getId()) {
            case R.id.ll_device:
                changteFragment(0);
                break;
            case R.id.ll_group:
                changteFragment(1);
                break;
        }
    }


    @Override
    public void onPageScrolled(int i, float v, int i1) {

    }

    @Override
    public void onPageSelected(int position) {

        // With offset 220 and a 100-pixel cursor, one is 540, the distance from one tab's cursor
        // place to the next, which is half of a 1080-pixel screen.
        int one = offset * 2 + mapW;// 页卡1 -> 页卡2 偏移量
        int two = one * 2;// 页卡1 -> 页卡3 偏移量

        Animation animation = null;
        switch (position) {
            case 0:
                if (currIndex == 1) {
                    animation = new TranslateAnimation(one, 0, 0, 0);
                } else if (currIndex == 2) {
                    animation = new TranslateAnimation(two, 0, 0, 0);
                }
                break;
            case 1:
                if (currIndex == 0) {
                    // Going from page 0 to page 1 with one = 540 slides the view from 0 to 540
                    // pixels; the X values are relative to the view's own place, and the initial
                    // offset comes from the image matrix.
                    animation = new TranslateAnimation(0, one, 0, 0);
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
        // Updated before the animation starts, so the next call slides from this page.
        currIndex = position;
        animation.setFillAfter(true);// True:图片停在动画结束位置
        animation.setDuration(300);
        img_anim.startAnimation(animation);
    }

    @Override
    public void onPageScrollStateChanged(int i) {

    }

    @Override
    public void leftImgClick() {
        // The back arrow closes the screen.
        finish();
    }

    @Override
    public void rightImgClick() {

    }

    @Override
    public void rightTextClick() {

    }

}
